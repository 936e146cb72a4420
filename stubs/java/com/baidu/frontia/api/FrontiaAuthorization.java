// Stand-in for Baidu Frontia's FrontiaAuthorization: only its MediaType names are used.
package com.baidu.frontia.api;

import java.util.Locale;

public class FrontiaAuthorization {
	public enum MediaType {
		WEIXIN, WEIXIN_TIMELINE, SINAWEIBO, QQWEIBO, SMS;

		@Override
		public String toString() {
			return name().toLowerCase(Locale.US);
		}
	}
}
