/*
 * Stand-in for the Umeng social-share SDK: a single-sign-on handler; authorizeCallBack() would
 * finish a login started in another app; here it does nothing.
 */
package com.umeng.socialize.controller;

import android.content.Intent;

public class UMSsoHandler {

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
