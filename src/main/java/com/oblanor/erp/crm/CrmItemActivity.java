/*
 * Collects a new customer's name, mobile, address and contact from four text fields and posts
 * them, with the logged-in user's cid, to "/crm/company.json" under the "Crm::Company" key of the
 * app-id body. A progress dialog stays up until one of the three callbacks arrives. On success the
 * returned record is added to the "customers" cache and the screen finishes; on error or fault an
 * error dialog is shown and the form stays open.
 */
package com.oblanor.erp.crm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.base.BCHttpService;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.Constants;
import com.oblanor.erp.R;
import com.oblanor.erp.comp.AlterDialogException;
import com.oblanor.erp.comp.BCEditText;

public class CrmItemActivity extends Activity implements BCHttpResultInterface {

	private final String TAG = "CrmItemActivity";
	private ProgressDialog mDialog;

	private JSONObject mCustomer;
	private BCEditText c_name, mob, addr, contacter;

	private Button mCreate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_item);
		initBtn();
	}

	private void initBtn() {
		mCreate = (Button) findViewById(R.id.btn_create);
		c_name = (BCEditText) findViewById(R.id.c_name);
		mob = (BCEditText) findViewById(R.id.mob);
		addr = (BCEditText) findViewById(R.id.addr);
		contacter = (BCEditText) findViewById(R.id.contacter);

		mCreate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// A fresh object on every tap, so values from an earlier attempt are not carried
				// into this request.
				mCustomer = new JSONObject();
				mCustomer.put("c_name", c_name.getText().toString());
				mCustomer.put("mob", mob.getText().toString());
				mCustomer.put("addr", addr.getText().toString());
				mCustomer.put("contacter", contacter.getText().toString());

				mCustomer.put("cid", AbladeApp.getInstance().mUser.getString("cid"));

				JSONObject body = AbladeApp.getInstance().getAppid();
				BCHttpService svc = new BCHttpService("/crm/company.json", BCHttpService.HttpRequestType.POST);
				body.put("Crm::Company", mCustomer);
				svc.setCallback(CrmItemActivity.this);

				// post客户到服务器
				svc.send(body);

				// The dialog is shown right after sending; every callback calls hideWaiting, which
				// does nothing when no dialog is open.
				waiting();

			}
		});

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void resultHandler(JSON result) {
		hideWaiting();

		Log.d(TAG, result.toJSONString());
		// The reply is cast to a single JSONObject and cached under "customers", where the list
		// screen's onResume reads it back.
		AbladeApp.getInstance().mCacheManager.addObj("customers", (JSONObject) result);

		finish();

	}

	@Override
	public void errorHandler(String errorMsg) {
		hideWaiting();
		new AlterDialogException(this, "操作失败" + errorMsg);
	}

	@Override
	public void faultHandler(String faultMsg) {
		hideWaiting();
		new AlterDialogException(this, "操作失败 " + faultMsg);
	}

	public void onBackClick(View v) {
		onBackPressed();
	}

	private void waiting() {
		Log.d(TAG, "showWaiting");
		mDialog = ProgressDialog.show(this, "", Constants.loading, true);
		mDialog.setIndeterminate(true);
		mDialog.setInverseBackgroundForced(true);
	}

	/**
	 * mDialog is nulled after dismissing so a second call does nothing; any Throwable from dismiss
	 * is logged, not rethrown.
	 */
	private void hideWaiting() {
		try {
			Log.d(TAG, "dismiss waiting");
			if (null != mDialog) {
				mDialog.dismiss();
				mDialog = null;
			}
		} catch (Throwable e) {
			Log.e(TAG, "[showWaiting]" + e.getMessage());
		}
	}

}
