/*
 * Stand-in for the Umeng user-feedback SDK: startFeedbackActivity() would open Umeng's feedback
 * screen; here it does nothing.
 */
package com.umeng.fb;

import android.content.Context;

public class FeedbackAgent {

	public FeedbackAgent(Context context) {
	}

	public void startFeedbackActivity() {
	}
}
