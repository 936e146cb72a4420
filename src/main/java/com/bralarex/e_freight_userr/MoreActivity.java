/*
 * Runs a share screen that posts a link and image through Frontia social share. initShare
 * initialises Frontia, sets the WeChat client id, and sets the link and bitmap once on a single
 * content object. Each of the four share buttons then fills in the title and content and calls
 * doShare with its media type. ShareListener reports success or failure with an alert. getLocation
 * asks LocationManager for the best provider under fixed criteria and returns that provider's last
 * known fix.
 */
package com.bralarex.e_freight_userr;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;

import com.baidu.frontia.Frontia;
import com.baidu.frontia.api.FrontiaAuthorization;
import com.baidu.frontia.api.FrontiaSocialShare;
import com.baidu.frontia.api.FrontiaSocialShareContent;
import com.baidu.frontia.api.FrontiaSocialShareListener;
import com.bralarex.common.CommonActivity;

public class MoreActivity extends CommonActivity<MoreActivity> {
    private FrontiaSocialShare mSocialShare;
    /**
     * One content object serves all four buttons. Each click overwrites the title and content,
     * while the link and image set in initShare stay the same.
     */
    private FrontiaSocialShareContent mImageContent = new FrontiaSocialShareContent();
    public Context myContext=null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
        initShare();
        findViewById(R.id.btnReturn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                pullOutActivity();
                // Leaving uses the push_right animations.
                overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
            }
        });
        myContext =this;
    }

    private void initShare() {
        Frontia.init(getApplicationContext(), getRes(R.string.baidu_api_key));
        mSocialShare = Frontia.getSocialShare();
        // Frontia is given this activity as its context, so share UI and callbacks are tied to it.
        mSocialShare.setContext(this);

        // 设置微信好友分享需要
        mSocialShare.setClientId(FrontiaAuthorization.MediaType.WEIXIN.toString(), getRes(R.string.weixin_api_key));
        mImageContent.setLinkUrl(getRes(R.string.share_url));
        // The bitmap is decoded once here and reused for every share.
        mImageContent.setImageData(BitmapFactory.decodeResource(getResources(), R.drawable.e_client));

        findViewById(R.id.weixin_fenxiang).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For the WeChat timeline, share_weixin_content becomes the title and share_title
                // becomes the content. The other three buttons use share_title and share_content.
                mImageContent.setTitle(getRes(R.string.share_weixin_content));
                mImageContent.setContent(getRes(R.string.share_title));
                doShare(FrontiaAuthorization.MediaType.WEIXIN_TIMELINE.toString());
            }
        });
        findViewById(R.id.xinlang_fenxiang).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Weibo, QQ Weibo and SMS buttons set the same title and content and differ
                // only in media type.
                mImageContent.setTitle(getRes(R.string.share_title));
                mImageContent.setContent(getRes(R.string.share_content));
                doShare(FrontiaAuthorization.MediaType.SINAWEIBO.toString());
            }
        });
        findViewById(R.id.tengxun_fenxiang).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mImageContent.setTitle(getRes(R.string.share_title));
                mImageContent.setContent(getRes(R.string.share_content));
                doShare(FrontiaAuthorization.MediaType.QQWEIBO.toString());
            }
        });
        findViewById(R.id.sms_fenxiang).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mImageContent.setTitle(getRes(R.string.share_title));
                mImageContent.setContent(getRes(R.string.share_content));

                doShare(FrontiaAuthorization.MediaType.SMS.toString());
            }
        });
    }

    private void doShare(String mediaName) {
        // Each share gets a new ShareListener, so its result alert belongs to that share only.
        mSocialShare.share(mImageContent, mediaName, new ShareListener());
    }

    private class ShareListener implements FrontiaSocialShareListener {

        @Override
        public void onSuccess() {
            alert("分享成功");
        }

        @Override
        public void onFailure(int errCode, String errMsg) {
            alert("分享失败");
        }

        /**
         * Cancelling a share shows nothing; only success and failure alert the user.
         */
        @Override
        public void onCancel() {
        }
    }
    //获取当前位置
    private Location getLocation()
    {
        // 这取得系统定位服务
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // 让系统自动选一个最合适的提供者
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);	//不要求海拔信息
        criteria.setBearingRequired(false);		//不要求方位信息
        criteria.setCostAllowed(true);			//是否允许付费
        criteria.setPowerRequirement(Criteria.POWER_LOW); 	//耗电量要求
        // Passing false lets getBestProvider return a matching provider even when it is disabled.
        String provider = locationManager.getBestProvider(criteria,false);
        // 取得定位信息
        return locationManager.getLastKnownLocation(provider);
    }
}
