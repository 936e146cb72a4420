// Stand-in for Baidu Frontia's social share: hands the content on to Android (an SMS intent for SMS,
// a text send intent otherwise) and tells the listener whether an app took it.
package com.baidu.frontia.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class FrontiaSocialShare {
	private Context context;

	public void setContext(Context context) {
		this.context = context;
	}

	public void setClientId(String mediaType, String clientId) {
		// the media apps' own ids: Android's intents need none
	}

	public void share(FrontiaSocialShareContent content, String mediaType, FrontiaSocialShareListener listener) {
		Intent intent;
		if (FrontiaAuthorization.MediaType.SMS.toString().equals(mediaType)) {
			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
			intent.putExtra("sms_body", content.getTitle() + content.getContent() + content.getLinkUrl());
		} else {
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, content.getTitle());
			intent.putExtra(Intent.EXTRA_TEXT, content.getContent() + content.getLinkUrl());
		}
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
			listener.onSuccess();
		} catch (ActivityNotFoundException e) {
			listener.onFailure(-1, "no app to share with");
		}
	}
}
