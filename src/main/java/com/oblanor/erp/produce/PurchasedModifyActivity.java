/*
 * Edits the quantity and price of one existing order line, or deletes it, through the order
 * service. The line's JSON and the order id come from the intent. initData fills the views and
 * remembers the original quantity and price, so a submit with nothing changed just closes. A
 * change or a delete sends a POST whose reply arrives in resultHandler, errorHandler or
 * faultHandler. A progress dialog covers the wait, and every exit path hides it before finishing,
 * returning OK with the updated line JSON on success or canceled otherwise.
 */
package com.oblanor.erp.produce;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.base.BCHttpService;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.Constants;
import com.oblanor.erp.R;
import com.oblanor.erp.comp.BCEditText;
import com.oblanor.erp.comp.NumberPicker;
import com.oblanor.erp.comp.NumberPickerInterface;

public class PurchasedModifyActivity extends Activity implements BCHttpResultInterface {

	private static String TAG = "OrderModifyActivity";

	private JSONObject mOrder;
	/**
	 * Original values from the line, kept to detect whether anything changed; mBuyNum and
	 * mCurrentPrice hold the edited ones.
	 */
	private int mOriginNum;
	private int mBuyNum;
	private float mOriginPrice;
	private String mPostId;
	protected ProgressDialog mDialog;
	private NumberPicker mBuyNumberPicker;
	private BCEditText mPriceEdit;
	float mCurrentPrice; 
	
	// 交易数据
	JSONObject mPostObj;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_modify);

		Intent intent = getIntent();

		mPostId = intent.getStringExtra("post_id");
		String line = intent.getStringExtra("line");
		
		try {
			mOrder = JSON.parseObject(line);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		initData();
		// 购买数量输入框
		initBuyNumInput();
	}

	private void initData() {

		TextView contacter = (TextView) findViewById(R.id.contacter);
		
		TextView code = (TextView) findViewById(R.id.order_mod_code);
		TextView brand = (TextView) findViewById(R.id.order_mod_brand);
		TextView spec = (TextView) findViewById(R.id.order_mod_spec);
		TextView color = (TextView) findViewById(R.id.order_mod_color);
		
		mBuyNumberPicker = (NumberPicker) findViewById(R.id.order_mod_num);
		
		mPriceEdit = (BCEditText) findViewById(R.id.order_mod_price);

		try {
			if(mOrder.containsKey("username")){
				contacter.setText(mOrder.getString("name"));
			}
			if(mOrder.containsKey("code")){
				code.setText(mOrder.getString("code"));
			}
			if (mOrder.containsKey("brand")) {
				brand.setText(mOrder.getString("brand"));
			}
			if (mOrder.containsKey("spec")) {
				spec.setText(mOrder.getString("spec"));
			}
			if (mOrder.containsKey("color")) {
				color.setText(mOrder.getString("color"));
			}

			if (mOrder.containsKey("num")) {
				mOriginNum = mOrder.getIntValue("num");
			}
			// When the line has no num, mOriginNum stays 0 and so does the starting quantity.
			mBuyNum = mOriginNum;
			if (mOrder.containsKey("price")) {
				mOriginPrice = mOrder.getFloatValue("price");
			}
			mCurrentPrice = mOriginPrice;
			mPriceEdit.setText(""+mOriginPrice);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Button modbtn = (Button) findViewById(R.id.order_mod_btn);
		modbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				try {
					// The edit box is read again at submit time; text that does not parse ends the
					// click silently with no request.
					mCurrentPrice = Float.parseFloat(mPriceEdit.getText().toString());
				} catch (NumberFormatException e) {
					return;
				}
				
				// Exact float comparison works for an untouched box, because its text came from
				// the same float and parses back to it.
				if (mBuyNum == mOriginNum && mOriginPrice == mCurrentPrice) {
					Log.d(TAG, "no modify");
					onBackPressed();
				} else {
					mPostObj = new JSONObject();
					JSONObject line_obj = new JSONObject();

					try {
						// 订单号
						mPostObj.put("id", mPostId);
						mPostObj.put("appid", AbladeApp.getInstance().mUser.getString("cur_app"));

						// The line is identified by its _id; the new values go under line as num,
						// price and profit.
						mPostObj.put("line_id", mOrder.getString("_id"));
						line_obj.put("num", mBuyNum);
						line_obj.put("price", mCurrentPrice);
						// 获取产品的进价
						float low_price1 = mOrder.getFloatValue("ori_price");
						JSONObject p = AbladeApp.getInstance().mCacheManager.getJsonObj("products", mOrder.getString("_id"));
						if(p !=null){
							low_price1 = p.getFloatValue("purchase_price");
						}
					
						// 计算毛利
						float profit1 = (mCurrentPrice - low_price1) * mBuyNum;

						line_obj.put("profit", ""+profit1);
						mPostObj.put("line", line_obj);

						BCHttpService svc = new BCHttpService("/order/update_line.json",
								BCHttpService.HttpRequestType.POST);
						svc.setCallback(PurchasedModifyActivity.this);
						svc.send(mPostObj);
						// The spinner is shown after sending; the callbacks hide it.
						waiting();

					} catch (JSONException e) {
						e.printStackTrace();
					}

					if (mBuyNum == mOriginNum && mOriginPrice == mCurrentPrice) {
						Log.d(TAG, "no modify");
					}
				}

			}
		});

		Button btnDel = (Button) findViewById(R.id.right_btn);
		btnDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(PurchasedModifyActivity.this)
						.setTitle(null)
						.setMessage("删除当前产品")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {

								// 更新数量为0
								mBuyNum = 0;
								mPostObj = new JSONObject();
								try {
									mPostObj.put("id", mPostId);
									mPostObj.put("appid", AbladeApp.getInstance().mUser.getString("cur_app"));
									mPostObj.put("line_id", mOrder.getString("_id"));
								} catch (JSONException e) {
									e.printStackTrace();
								}

								BCHttpService svc = new BCHttpService(
										"/order/delete_line.json",
										BCHttpService.HttpRequestType.POST);
								svc.setCallback(PurchasedModifyActivity.this);
								svc.send(mPostObj);
								waiting();
							}
						})
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).show();

			}
		});
	}

	private void initBuyNumInput() {
		
		// Quantity ranges from 1 to 100000, starting at the line's original quantity.
		mBuyNumberPicker.init(1, 100000, mOriginNum, new NumberPickerInterface() {
			@Override
			public void onValueChange(int old_value, int new_value) {
				mBuyNum = new_value;
			}
		});
	}

	protected final void waiting() {
		Log.d(TAG, "showWaiting");
		// Indeterminate dialog; the reference is kept so hideWaiting can dismiss it.
		mDialog = ProgressDialog.show(this, "", Constants.loading, true);
	}

	/**
	 * Clears mDialog after dismissing, so a second call does nothing; any error from dismiss is
	 * logged and swallowed.
	 */
	private final void hideWaiting() {
		try {
			Log.d(TAG, "dismiss waiting");
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}

		} catch (Throwable e) {
			Log.e(TAG, "[showWaiting]" + e.getMessage());
		}
	}


	@Override
	public void onBackPressed() {
		hideWaiting();

		Intent intent = new Intent();
		// RESULT_CANCELED tells the caller nothing changed.
		setResult(RESULT_CANCELED, intent);
		finish();
	}
	
	public void onBackClick(View v) {
		onBackPressed();
	}

	@Override
	public void resultHandler(JSON result) {

		Log.d(TAG, result.toJSONString());
		hideWaiting();

		Intent it = new Intent();
		Bundle bundle = new Bundle();
		// Writes the sent values into the local line copy so the caller can refresh without
		// reloading.
		mOrder.put("price", mCurrentPrice);
		mOrder.put("num", mBuyNum);
		
		bundle.putString("data", mOrder.toJSONString());

		it.putExtras(bundle);
		setResult(RESULT_OK, it);
		finish();

	}

	@Override
	public void errorHandler(String errorMsg) {
		// Error and fault end like back does: hide the dialog, return canceled and close.
		hideWaiting();

		Intent it = new Intent();
		setResult(RESULT_CANCELED, it);
		finish();
	}

	@Override
	public void faultHandler(String faultMsg) {
		hideWaiting();
		Intent it = new Intent();
		setResult(RESULT_CANCELED, it);
		finish();
	}

}
