/*
 * Edits one product that arrives as a JSON string in the "data" extra, using the product object
 * this activity inherits. It fills the edit fields from that object, and Save posts the edited
 * values to the shop update endpoint. A confirmed delete posts the product's id to the
 * batch-destroy endpoint. A successful update replaces the product with the server's returned copy
 * and stores it in the app cache. A successful update or delete then returns to
 * ProductMainActivity. Back either dismisses the waiting indicator or leaves with the product JSON
 * as the result.
 */
package com.oblanor.erp.product;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.base.BCHttpService;
import com.oblanor.base.UploadActivity;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.R;
import com.oblanor.erp.comp.AlterDialogException;
import com.oblanor.erp.comp.BCEditText;

public class ProductUpdateActivity extends UploadActivity {
	private static String TAG = "ProductUpdateActivity";
	private String mid;
	private BCEditText mName, mPrice, mCode, mTp, mBuyinPrice, mBrand;

	protected ProgressDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String data = getIntent().getStringExtra("data");
		this.product = JSON.parseObject(data);
		setContentView(R.layout.activity_product_update);
		initInfo();
		init(product);
	}

	/**
	 * When product is null this returns at once, so mid and every edit field stay unset.
	 */
	private void initInfo() {
		if (this.product == null) {
			return;
		}
		// mid is the path segment of the update URL and the single id sent for deletion.
		mid = product.getString("_id");
		mTp = (BCEditText) this.findViewById(R.id.type);
		if (product.containsKey("i_type"))
			mTp.setText(product.getString("i_type"));

		mBrand = (BCEditText) this.findViewById(R.id.brand);
		if (product.containsKey("brand"))
			mBrand.setText(product.getString("brand"));
		mCode = (BCEditText) this.findViewById(R.id.code);
		if (product.containsKey("code"))
			mCode.setText(product.getString("code"));
		mName = (BCEditText) this.findViewById(R.id.name);
		if (product.containsKey("name"))
			mName.setText(product.getString("name"));
		mPrice = (BCEditText) this.findViewById(R.id.sale_price);
		if (product.containsKey("price"))
			mPrice.setText(product.getString("price"));
		mBuyinPrice = (BCEditText) this.findViewById(R.id.buyin_price);
		// The purchase price is read from "purchase_price" first, falling back to "p_price".
		// sendUpdate always writes it back under "p_price".
		if (product.containsKey("purchase_price"))
			mBuyinPrice.setText(product.getString("purchase_price"));
		else if (product.containsKey("p_price"))
			mBuyinPrice.setText(product.getString("p_price"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}


	@Override
	protected void onDelOK(JSONObject result) {
		onUpdateOk(result);
	}

	@Override
	public void onBackPressed() {
		// While mDialog is non-null, back only hides the waiting indicator. Otherwise the activity
		// closes with RESULT_OK and the current product JSON under "product".
		if (mDialog != null) {
			hideWaiting();
		} else {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("product",
					this.product.toJSONString());
			setResult(RESULT_OK, returnIntent);
			super.onBackPressed();
		}
	}

	public void onBackClick(View v) {
		onBackPressed();
	}

	private void onUpdateOk(JSONObject result) {
		// The product is replaced only when "op_result" is the string "true". In that case the
		// first element of "ref_object" becomes the product and is written into the "products"
		// cache. Images are reloaded in every case, and any exception there, such as a missing
		// "images" array, is only logged.
		if (result != null
				&& result.containsKey("op_result")) {
			if (result.getString("op_result")
					.equals("true")) {
				this.product = result.getJSONArray(
						"ref_object").getJSONObject(0);
				AbladeApp.getInstance().mCacheManager.updateObj(
						"products", this.product);
			}
		}
		try {
			initImg(product.getJSONArray("images"));
		} catch (Exception e) {
			Log.d(TAG, e.getMessage());
		}

	}

	private void allFinish() {
		Intent it = new Intent(ProductUpdateActivity.this,
				ProductMainActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP reuses an existing ProductMainActivity in the task and removes
		// the activities above it. finish() then closes this screen as well.
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(it);
		finish();
	}

	private void onDeleteOk() {
		// The product leaves the local cache only after the server reports success, so a failed
		// delete leaves the cache untouched.
		AbladeApp.getInstance().mCacheManager.deleteObj("products",
				this.product);
		Intent it = new Intent(ProductUpdateActivity.this,
				ProductMainActivity.class);
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(it);
		finish();
	}

	public void onDeleteProduct(View v) {
		// Only the positive button sends the delete. The negative listener does nothing, so that
		// button just dismisses the dialog.
		new AlertDialog.Builder(this)
				.setTitle(null)
				.setMessage("删除当前产品?")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								sendDelProduct();
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	private void sendDelProduct() {
		try {
			// The request body starts from the object returned by getAppid() and adds "ids" as a
			// one-element array holding mid.
			JSONObject body = AbladeApp.getInstance().getAppid();
			Log.d(TAG, "type " + mid);
			JSONArray ids = new JSONArray();
			ids.add(mid);
			body.put("ids", ids);
			BCHttpService svc = new BCHttpService(
					"/base/product/batch_destroy.json",
					BCHttpService.HttpRequestType.POST);
			svc.setCallback(new BCHttpResultInterface() {
				@Override
				public void resultHandler(JSON result) {
					// Every callback hides the waiting indicator before acting, so the dialog
					// never stays up after a reply.
					hideWaiting();
					onDeleteOk();
				}

				@Override
				public void faultHandler(String faultMsg) {
					hideWaiting();
					new AlterDialogException(ProductUpdateActivity.this, "操作失败 \t"
							+ faultMsg + "请重试");
				}

				@Override
				public void errorHandler(String errorMsg) {
					hideWaiting();
					new AlterDialogException(ProductUpdateActivity.this, "操作失败 \t"
							+ errorMsg + "请重试");
				}
			});
			svc.send(body);
			Log.d(TAG, "send " + body.toJSONString());
			// The waiting indicator is shown after the request is handed to svc.send.
			waiting();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void sendUpdate() {
		try {
			// The six text fields are sent as typed, without validation, together with the current
			// cid. They are nested under the key returned by getModelProduct(), and the top-level
			// body also carries "id".
			JSONObject attrs = new JSONObject();
			attrs.put("price", mPrice.getText().toString());
			attrs.put("cid", AbladeApp.getInstance().getCurrentCid());
			attrs.put("p_price", mBuyinPrice.getText()
					.toString());
			attrs.put("name", mName.getText().toString());
			attrs.put("code", mCode.getText().toString());
			attrs.put("i_type", mTp.getText().toString());
			attrs.put("brand", mBrand.getText().toString());
			String url = "/shop/product/update/" + this.mid
					+ ".json";
			BCHttpService svc = new BCHttpService(url,
					BCHttpService.HttpRequestType.POST);
			JSONObject body = AbladeApp.getInstance().getAppid();
			body.put(AbladeApp.getInstance().getModelProduct(), attrs);
			body.put("id", this.mid);

			svc.setCallback(new BCHttpResultInterface() {
				@Override
				public void resultHandler(JSON result) {
					// The reply is cast to JSONObject for onUpdateOk, and allFinish then returns
					// to the product list.
					onUpdateOk((JSONObject) result);
					ProductUpdateActivity.this.allFinish();
				}

				@Override
				public void errorHandler(String errorMsg) {
					new AlterDialogException(ProductUpdateActivity.this, "操作失败 \t"
							+ errorMsg + "请重试");
					hideWaiting();
				}

				@Override
				public void faultHandler(String faultMsg) {
					new AlterDialogException(ProductUpdateActivity.this, "操作失败 \t"
							+ faultMsg + "请重试");
					hideWaiting();
				}
			});
			svc.send(body);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void onSave(View v) {
		sendUpdate();
	}

	@Override
	protected void onUploadFinish(String result) {
		hideWaiting();
		if ("ok".equals(result)) {
			if (product != null) {
				initImg(product.getJSONArray("images"));
			}
		} else {
			new AlertDialog.Builder(ProductUpdateActivity.this).setTitle("错误")
					.setNegativeButton("取消", null).setMessage("上传文件失败").show();
		}
	}
}
