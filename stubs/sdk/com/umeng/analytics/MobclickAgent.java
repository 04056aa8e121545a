/*
 * Stand-in for the Umeng analytics SDK: the app reports errors and screen visits through these
 * calls; here they do nothing and send nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onError(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
