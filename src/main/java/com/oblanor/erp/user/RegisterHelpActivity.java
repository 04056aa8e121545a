/*
 * Shows the static registration help layout, and its back button returns to the previous screen.
 */
package com.oblanor.erp.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.oblanor.erp.R;

public class RegisterHelpActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reg_help);
	}

	public void onBackClick(View v) {
		super.onBackPressed();
	}
}
