/*
 * Weixin share entry point that hands intent handling entirely to the Frontia share base class.
 */
package com.bralarex.e_freight_userr.wxapi;

import com.baidu.frontia.activity.share.FrontiaWeixinShareActivity;

public class WXEntryActivity extends FrontiaWeixinShareActivity {
	@Override
	protected boolean handleIntent() {
		return super.handleIntent();
	}
}
