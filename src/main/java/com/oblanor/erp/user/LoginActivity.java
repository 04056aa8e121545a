/*
 * Signs a user in against the server's auth endpoint and then opens the production home screen. On
 * create, the widgets are bound first and the fields are then pre-filled, either from the "mob"
 * extra sent after registration or from the private "cached" preferences. A login click posts the
 * credentials while a progress dialog is shown. On success the returned JSON becomes the app's
 * current user, the login details are saved to the same preferences, and the home activity
 * replaces this one. Fault and error callbacks hide the dialog and show the message in an alert.
 */
package com.oblanor.erp.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.base.BCHttpService;
import com.oblanor.base.BCUtil;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.Constants;
import com.oblanor.erp.GuideActivity;
import com.oblanor.erp.R;
import com.oblanor.erp.produce.ProduceHomeTabActivity;

public class LoginActivity extends Activity {
	private static String TAG = "LoginActivity";
	private EditText mUserid;
	private EditText mPassword;
	private CheckBox cb_save;
	private ProgressDialog mDialog;

	boolean mIsPwdRemember = false;
	/**
	 * True only when the activity was started with a "mob" extra, and it decides whether gotoHome
	 * forwards the first-login extras.
	 */
	private boolean isFirstLogin = false;
	private String mUserName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		Log.d(TAG, " onCreate ");

		// initCtrl must run before loadInfo, because loadInfo writes into the views that initCtrl
		// looks up.
		initCtrl();
		loadInfo(); // 初始化登录信息
	}

	private void initCtrl() {
		mUserid = (EditText) findViewById(R.id.user_et);
		mPassword = (EditText) findViewById(R.id.pw_et);

		cb_save = (CheckBox) findViewById(R.id.cb_save);
		Button login = (Button) findViewById(R.id.login_btn);
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click with an empty user id does nothing, and the password field is not
				// checked here.
				if (mUserid.getText().toString().length() > 0) {
					doLogin();
				}
			}
		});

		Button register = (Button) findViewById(R.id.register_btn);
		register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,
						RegisterActivity.class);
				startActivity(intent);
			}
		});
	}

	// dialog show waiting
	protected final void waiting() {
		Log.d(TAG, "showWaiting");
		// The dialog is kept in mDialog so that hideWaiting can dismiss it later.
		mDialog = ProgressDialog.show(this, "", Constants.loading, true);
		mDialog.setIndeterminate(true);
		mDialog.setInverseBackgroundForced(true);
	}

	private final void hideWaiting() {
		try {
			Log.d(TAG, "dismiss waiting");
			// Clearing the reference makes repeated calls, such as a back press after a callback
			// has run, do nothing.
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
		} catch (Throwable e) {
			Log.e(TAG, "[showWaiting]" + e.getMessage());
		}
	}

	private void procAuthSucc(JSON result) {
		try {
			// Any user already held is cleared from the cache before the new result replaces it.
			if (AbladeApp.getInstance().mUser != null) {
				AbladeApp.clearCacheMemory();
			}
			// This cast assumes the result is a JSONObject; a ClassCastException would only be
			// printed, leaving the progress dialog shown. mUser must be set before saveLoginInfo,
			// which serialises it.
			AbladeApp.getInstance().mUser = (JSONObject) result;
			hideWaiting();
			saveLoginInfo();
			gotoHome();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void doLogin() {
		waiting();

		AbladeApp.getInstance().setDemo(false);

		try {
			// The request body has the shape {"user":{"appid":"50002","login":id,"password":pw}}.
			JSONObject item = new JSONObject();
			item.put("appid", "50002");
			item.put("login", mUserid.getText().toString());
			item.put("password", mPassword.getText().toString());
			JSONObject user = new JSONObject();
			user.put("user", item);

			BCUtil.clearCookie();
			BCHttpService svc = new BCHttpService("/auth.json",
					BCHttpService.HttpRequestType.POST);

			svc.setCallback(new BCHttpResultInterface() { // callback
						@Override
						public void resultHandler(JSON result) {
							procAuthSucc(result);
						}

						@Override
						public void faultHandler(String faultMsg) {
							hideWaiting();
							new AlertDialog.Builder(LoginActivity.this)
									.setTitle("错误")
									.setNegativeButton("取消", null)
									.setMessage(faultMsg).show();
						}

						@Override
						public void errorHandler(String errorMsg) {
							hideWaiting();
							new AlertDialog.Builder(LoginActivity.this)
									.setTitle("错误")
									.setNegativeButton("取消", null)
									.setMessage(errorMsg).show();
						}
					});
			svc.send(user);
		} catch (Exception e) {
			Log.d(TAG, e.getMessage());
		}
	}

	/*
	 * 加载Login信息
	 */
	private void loadInfo() {
		Log.d(TAG, "loadInfo");

		Intent intent = getIntent();
		// RegisterActivity's "log in now" button sends this extra. The default password is the
		// number's last four characters, so "13800001234" gives "1234". Registration accepts only
		// numbers of at least five characters, so the substring always has four characters to
		// take.
		if (intent.hasExtra("mob")) { // 首登信息
			Log.d(TAG, "is first login");
			String mob = intent.getStringExtra("mob");
			mUserid.setText(mob);
			mPassword.setText(mob.substring(mob.length() - 4)); // 缺省
			isFirstLogin = true;
			mUserName = intent.getStringExtra("name");
		} else {
			SharedPreferences preferences = getSharedPreferences(
                    "cached", Activity.MODE_PRIVATE);
			mUserid.setText(preferences.getString("UserName", null));
			// If nothing has been saved, Remember defaults to true. A missing saved password then
			// sets the field to null, which leaves it empty.
			cb_save.setChecked(preferences.getBoolean("Remember", true));

			if (cb_save.isChecked()) {
				mPassword.setText(preferences.getString("PassWord", null));
			} else {
				mPassword.setText(null);
			}
		}
	}

	/**
	 * Writes to the same "cached" file that loadInfo reads. Unticking the checkbox removes any
	 * stored password, and commit writes synchronously.
	 */
	private void saveLoginInfo() {
		mIsPwdRemember = cb_save.isChecked();
		SharedPreferences agPreferences = getSharedPreferences(
                "cached", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = agPreferences.edit();
		String userName = mUserid.getText().toString();
		String passWord = mPassword.getText().toString();

		editor.putString("UserName", userName);
		if (mIsPwdRemember)
			editor.putString("PassWord", passWord);
		else
			editor.remove("PassWord");
		editor.putBoolean("Remember", mIsPwdRemember);
		// mUser is non-null here because procAuthSucc sets it just before this call.
		editor.putString("mUser", AbladeApp.getInstance().mUser.toJSONString());
		editor.commit();

		Log.d(TAG, "save info " + userName);
	}

	@Override
	public void onBackPressed() {
		hideWaiting();
		Intent intent = new Intent(LoginActivity.this, GuideActivity.class);
		// CLEAR_TOP reuses an existing GuideActivity in the task and drops the activities above
		// it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * This takes a View, which matches the signature of onClick handlers declared in layouts.
	 */
	public void onBackClick(View v) {
		onBackPressed();
	}

	private void gotoHome() {
		Intent intent = new Intent(this, ProduceHomeTabActivity.class);
		// The name and mobile are forwarded only after a registration-driven login.
		if (isFirstLogin) {
			intent.putExtra("isFirst", true);
			intent.putExtra("name", mUserName);
			intent.putExtra("mob", mUserid.getText().toString());
		}
		startActivity(intent);
		finish();
	}
}
