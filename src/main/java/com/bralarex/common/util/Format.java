package com.bralarex.common.util;

import java.util.Locale;

public class Format {
	/** The distance in metres, shown as "850米" under 1 km and "1.2公里" from 1 km. */
	public static String distance(Double metres) {
		if (metres == null)
			return "";
		long m = Math.round(metres);
		if (m < 1000)
			return m + "米";
		return String.format(Locale.US, "%.1f公里", metres / 1000);
	}

	/** A driving licence number with all but its first and last four characters masked. */
	public static String cardNum(String num) {
		if (num == null)
			return "";
		int keep = num.length() > 8 ? 4 : num.length() / 4;
		StringBuilder sb = new StringBuilder(num.substring(0, keep));
		for (int i = keep; i < num.length() - keep; i++)
			sb.append('*');
		return sb.append(num.substring(num.length() - keep)).toString();
	}
}
