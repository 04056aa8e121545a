/*
 * Shows the About screen and handles its buttons: back, share, an info page, rating in a market
 * app, dialing and feedback. onCreate sets up a Umeng social controller with a Sina SSO handler,
 * and onActivityResult passes matching results back to that handler so an SSO login started from
 * this screen can finish.
 */
package com.oblanor.erp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.oblanor.erp.comp.AlterDialog2Btn;
import com.umeng.fb.FeedbackAgent;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.UMSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;

import java.util.List;

public class AboutActivity extends Activity {
	UMSocialService mController;
	String rate_url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// The controller is kept in a field because onActivityResult later reads the SSO handler
		// set on its config here.
		mController = UMServiceFactory.getUMSocialService("weibo", RequestType.SOCIAL);
		mController.getConfig().setSinaSsoHandler(new SinaSsoHandler());
	}

	public void onBackClick(View v) {
		onBackPressed();
	}

	public void onShare(View v) {
		// Opens the Umeng share UI with a fixed text; the null last argument means no image is
		// attached.
		UMServiceFactory.shareTo(this, "推荐一个好工具， 百草进销存, http://www.erp-home.example",  null);
	}

	public void onInfo(View v) {
		Intent intent = new Intent(this, AboutInfoActivity.class);
		startActivity(intent);
	}

	/**
	 * Builds a market URI from this package name and the version code string, with a browser page
	 * as fallback when no market app can handle it.
	 */
	public void onRate(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Written to the field on every call, not a local, because the anonymous onOk below reads
		// it later, after the dialog is answered.
		rate_url = Constants.rate_url;
		String url = "market://details?id=" + this.getPackageName() + "&vcode=" + getResources().getString(R.string.ver_code);
		// Shop builds swap in their own version code and their own fallback page, replacing both
		// defaults set above.
		if (AbladeApp.isShopVersion()) {
			url = "market://details?id=" + this.getPackageName() + "&vcode=" + getResources().getString(R.string.shop_ver_code);
			rate_url = "http://apk.hiapk.com/html/2013/08/1709718.html";
		}
		intent.setData(Uri.parse(url));
		// MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which is what
		// startActivity needs, so an empty list means starting the intent would fail.
		List<ResolveInfo> resolveInfo = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (resolveInfo.isEmpty()) {
			new AlterDialog2Btn(this, null, null, "您没有安装任何市场， 通过浏览器进行评价?") {
				@Override
				public void onOk() {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(rate_url));
					startActivity(intent);
				}
			};
		} else {
			startActivity(intent);
		}
	}

	public void onCall(View v) {
		Uri uri = Uri.parse("tel:400-000-0000");
		// ACTION_DIAL only opens the dialer with the number filled in; the user still places the
		// call.
		Intent it = new Intent(Intent.ACTION_DIAL, uri);
		startActivity(it);
	}
	public void onFeedBack (View v) {
		FeedbackAgent agent = new FeedbackAgent(this);
		agent.startFeedbackActivity();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/** 使用SSO授权必须添加如下代码 */
		UMSsoHandler sinaSsoHandler = mController.getConfig().getSinaSsoHandler();
		// Only results with this request code reach the SSO handler; all others fall through
		// untouched.
		if (sinaSsoHandler != null && requestCode == 64132) {
			sinaSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
}
