/*
 * Stand-in for the Umeng social-share SDK: the Sina Weibo single-sign-on handler (does nothing).
 */
package com.umeng.socialize.sso;

import com.umeng.socialize.controller.UMSsoHandler;

public class SinaSsoHandler extends UMSsoHandler {
}
