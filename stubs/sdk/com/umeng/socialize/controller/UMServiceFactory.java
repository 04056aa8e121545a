/*
 * Stand-in for the Umeng social-share SDK: getUMSocialService() hands out a service that only
 * keeps its configuration; shareTo() offers the text to the device's own apps through a plain
 * ACTION_SEND chooser (no network).
 */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Intent;

public class UMServiceFactory {

	public static UMSocialService getUMSocialService(String descriptor, RequestType type) {
		return new UMSocialService();
	}

	public static void shareTo(Activity activity, String content, byte[] image) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, content);
		activity.startActivity(Intent.createChooser(intent, null));
	}
}
