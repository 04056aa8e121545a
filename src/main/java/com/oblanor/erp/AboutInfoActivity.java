/*
 * Shows a static info page whose weblink button opens the product website in a browser, plus a
 * back action.
 */
package com.oblanor.erp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class AboutInfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_info);
		Button link = (Button)findViewById(R.id.weblink);
		// The link opens through ACTION_VIEW, so whichever browser the system picks handles the
		// URL.
		link.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.erp-home.example");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
	}
	public void onBackClick(View v) {
		onBackPressed();
	}
}
