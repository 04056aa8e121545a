/*
 * Stand-in for the Umeng social-share SDK: a service's configuration, holding its Sina Weibo
 * single-sign-on handler.
 */
package com.umeng.socialize.bean;

import com.umeng.socialize.controller.UMSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;

public class SocializeConfig {
	private SinaSsoHandler mSinaSsoHandler;

	public void setSinaSsoHandler(SinaSsoHandler handler) {
		mSinaSsoHandler = handler;
	}

	public UMSsoHandler getSinaSsoHandler() {
		return mSinaSsoHandler;
	}
}
