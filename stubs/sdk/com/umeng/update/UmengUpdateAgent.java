/*
 * Stand-in for the Umeng update-check SDK: update() would ask the Umeng server for a newer app
 * version; here it does nothing.
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	public static void update(Context context) {
	}
}
