/*
 * Collects a company title, address, contact name and mobile number, checks their lengths, and
 * posts them to the registration endpoint with this activity as the HTTP callback. On success, a
 * custom dialog offers to open LoginActivity with the mobile number and name as extras, which
 * LoginActivity uses to pre-fill the login form. Failures are shown through AlterDialogException
 * with the server message appended.
 */
package com.oblanor.erp.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.base.BCHttpService;
import com.oblanor.erp.R;
import com.oblanor.erp.comp.AlterDialogException;
import com.oblanor.erp.comp.BCEditText;

//注册页
public class RegisterActivity extends Activity implements BCHttpResultInterface {
	private static String TAG = "RegisterActivity";
	/**
	 * These fields are bound in doReg, not onCreate. resultHandler reads mob and name, so it
	 * depends on doReg having run first.
	 */
	BCEditText title;
	BCEditText addr;
	BCEditText name;
	BCEditText mob;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		Log.d(TAG, " onCreate ");
		initBtn();
	}

	private void initBtn() {
		Button reg = (Button) findViewById(R.id.reg);
		Button help = (Button) findViewById(R.id.help);
		help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RegisterActivity.this,
						RegisterHelpActivity.class);
				startActivity(intent);
			}
		});

		reg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doReg();
			}
		});
	}

	private void doReg() {
		title = (BCEditText) findViewById(R.id.title);
		addr = (BCEditText) findViewById(R.id.addr);
		name = (BCEditText) findViewById(R.id.name);
		mob = (BCEditText) findViewById(R.id.mob);

		// The address is sent without any check.
		if (valueCheck()) {
			JSONObject reg = new JSONObject();
			reg.put("addr", addr.getText().toString());
			reg.put("c_mob", mob.getText().toString());
			reg.put("c_name", name.getText().toString());
			reg.put("name", title.getText().toString());

			String url = "/base/init/register_app.json";
			// Here the appid is sent as an integer, whereas the login request sends it as a
			// string.
			reg.put("appid", Integer.parseInt("50002"));
			reg.put("launch_type", 11);
			// The request body has the shape {"info":{addr,c_mob,c_name,name,appid,launch_type}}.
			JSONObject info = new JSONObject();
			info.put("info", reg);

			BCHttpService svc = new BCHttpService(url,
					BCHttpService.HttpRequestType.POST);
			svc.setCallback(this);
			svc.send(info);
		}
	}

	private boolean valueCheck() {
		boolean ret = true;
		String tips = "";
		// Each failing check overwrites tips, so only the last failure is reported. If the title
		// is "A" and the mobile is "123", the dialog shows only the mobile message. The limits are
		// at least two characters for the title and name, and at least five for the mobile.
		if (title.getText().length() < 2) {
			tips = "公司名称不详细";
			ret = false;
		}

		if (name.getText().length() < 2) {
			tips = "姓名不详细";
			ret = false;
		}

		if (mob.getText().length() < 5) {
			tips = "手机号码不完整";
			ret = false;
		}

		if (!ret) {
			new AlertDialog.Builder(this).setTitle("信息不完整")
					.setMessage(tips + " 请补充")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
		}
		return ret;
	}

	public void onBackClick(View v) {
		// This calls the default back handling directly.
		super.onBackPressed();
	}

	@Override
	public void resultHandler(JSON result) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCustomTitle(null);
		// The dialog is shown before its window content is replaced. The custom views exist only
		// after setContentView, so the findViewById lookups must follow it.
		final AlertDialog dialog = builder.show();
		dialog.getWindow().setContentView(R.layout.alter_dialog_info);
		// 填充alter_dialog布局
		((TextView) dialog.findViewById(R.id.title)).setText("注册成功");
		((TextView) dialog.findViewById(R.id.content))
				.setText("\t缺省密码为手机号码后四位\n");

		Button ok = (Button) dialog.findViewById(R.id.btn_ok);
		ok.setText("马上登陆");
		Button cancel = (Button) dialog.findViewById(R.id.btn_cancel);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RegisterActivity.this,
						LoginActivity.class);
				// LoginActivity.loadInfo uses these extras to pre-fill the fields and mark the
				// first login.
				intent.putExtra("mob", mob.getText().toString());
				intent.putExtra("name", name.getText().toString());
				startActivity(intent);
				dialog.dismiss();
				// Finishing removes the registration screen from the back stack.
				finish();
			}
		});
		cancel.setText("返回");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	@Override
	public void errorHandler(String errorMsg) {
		// The message is appended straight after the prefix, with no separator.
		new AlterDialogException(this, "注册失败！请重试" + errorMsg);
	}

	@Override
	public void faultHandler(String faultMsg) {
		new AlterDialogException(this, "注册失败！请重试" + faultMsg);
	}
}
