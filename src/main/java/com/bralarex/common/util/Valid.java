/*
 * Static string checks that return a plain true or false for null input instead of throwing.
 */
package com.bralarex.common.util;

/**
 * 验证类
 *
 */
public class Valid {
	/**
	 * 验证手机号码
	 * 
	 * @param phone
	 *            手机号
	 * @return 是/否
	 */
	public static boolean mobilePhone(String phone) {
		String regStr = "^([+](86)){0,1}1[3458]{1}[0-9]{9}$";
		// Matches an optional "+86", then 1, one of 3/4/5/8 and nine digits; "+8613812345678"
		// passes, while surrounding spaces fail.
		return (phone != null && !phone.trim().equals("")) ? (phone.replaceAll(regStr,
				"").equals("")) : false;
	}
	
	public static boolean sameStr(String one, String two) {
		return (one != null && two != null) ? one.equals(two) : false;
	}
	
	public static boolean isEmpty(String str) {
		return str == null ? true : str.trim().equals("");
	}
}
