/*
 * Screen for creating a product. Image picks arrive in onActivityResult, are compressed to JPEG
 * files and appended to the inherited mImgUrls. onCreateProduct posts the form fields and image
 * metadata as JSON, then shows the waiting dialog. On success the reply is cached, and then either
 * onAddOk runs at once or an UploadTask sends the local files; the task's result reaches
 * onUploadFinish, which then calls onAddOk. Request errors show a dialog and hide the waiting
 * dialog.
 */
package com.oblanor.erp.product;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.base.BCHttpService;
import com.oblanor.base.BCUtil;
import com.oblanor.base.UploadActivity;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.R;
import com.oblanor.erp.comp.AlterDialogException;
import com.oblanor.erp.comp.BCEditText;

import java.io.File;
import java.util.List;

/**
 * ProductAddActivity class for add a product
 */
public class ProductAddActivity extends UploadActivity {

	@SuppressWarnings("unused")
	private static String TAG = "ProductAddActivity";
	private BCEditText mCode;
	private BCEditText mName;
	private BCEditText mBuyinPrice;
	private BCEditText mPrice;
	private EditText mTp;
	private EditText mBrand;
	@SuppressWarnings("unused")
	private PopupWindow popupWindow;
	/**
	 * Product object returned by the create request; onAddOk uses it to choose between the
	 * product's info screen and the product list.
	 */
	private JSONObject newProduct;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_add);
		initInfo();
		this.init(null);
	}

	@Override
	protected void onDelOK(JSONObject jo) {

	}

	/**
	 * receive images from local or camera
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 serves both gallery and camera: a gallery pick carries a content Uri in
		// the intent, a camera capture does not.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			String fileAdd = "";
			// 如果是调用相册
			if (data != null && data.getData() != null) {
				// 得到图片的全路径
				Uri _uri = data.getData();
				// Resolves the content Uri to a file path through the MediaStore DATA column; an
				// empty cursor leaves fileAdd as "", and a null path is caught by the check below.
				Cursor cursor = getContentResolver().query(_uri,
						new String[] { MediaStore.Images.Media.DATA }, null,
						null, null);
				if (cursor != null) {
					if (cursor.moveToFirst())
						fileAdd = cursor.getString(0);
					cursor.close();
				}

			} else {
				// With no intent data, the path is rebuilt from the inherited capture directory
				// and currentCaptureFile.
				fileAdd = oblanorPathStr + File.separator
						+ currentCaptureFile.getName();
			}
			if (fileAdd != null && !"".equals(fileAdd)) {
				// 取出文件名
				String fileName = fileAdd
						.substring(fileAdd.lastIndexOf("/") + 1);
				// For "/sdcard/DCIM/a.png", fileName is "a.png" and the compressed copy becomes
				// oblanorTargetPathStr + "/a.png.jpg".
				String afterCompressFile = oblanorTargetPathStr + File.separator
						+ fileName + ".jpg";
				if (BCUtil.getJPEG(fileAdd, afterCompressFile)) {
					mImgUrls.add("file://" + afterCompressFile);
				}
				((BaseAdapter) this.gallery.getAdapter()).notifyDataSetChanged();
			}
		}
	}

	private void initInfo() {
		mTp = ((EditText) findViewById(R.id.type));
		mBrand = ((EditText) findViewById(R.id.brand));
		mCode = ((BCEditText) findViewById(R.id.code));
		mName = ((BCEditText) findViewById(R.id.name));
		mPrice = ((BCEditText) findViewById(R.id.sale_price));
		mBuyinPrice = ((BCEditText) findViewById(R.id.buyin_price));

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	/**
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Back while the waiting dialog exists only hides the dialog; it leaves the screen open.
		if (this.mDialog != null) {
			this.hideWaiting();
		} else {
			super.onBackPressed();
		}
	}

	// command listener
	public void onBackClick(View v) {
		this.onBackPressed();
	}

	public void onCreateProduct(View v) {
		try {
			// Collect product info
			JSONObject product = new JSONObject();
			product.put("price", mPrice.getText().toString());
			product.put("cid", AbladeApp.getInstance().getCurrentCid());
			product.put("purchase_price", mBuyinPrice.getText().toString());
			product.put("name", mName.getText().toString());
			product.put("code", mCode.getText().toString());
			product.put("i_type", mTp.getText().toString());
			product.put("brand", mBrand.getText().toString());
			// image array
			JSONArray imgs = new JSONArray();
			String isDemo;
			// The image "type" is the inverse of the demo flag: a demo app sends "0" and any other
			// sends "1".
			if (AbladeApp.getInstance().isDemo)
				isDemo = "0";
			else
				isDemo = "1";
			// Index counts up before each put, so the first image gets 1 and the third gets 3.
			int index = 0;
			for (String imgURL : this.mImgUrls) {
				String imgName = imgURL.substring(imgURL.lastIndexOf("/") + 1);
				JSONObject jImgObject = new JSONObject();
				jImgObject.put("name", imgName);
				jImgObject.put("type", isDemo);
				index++;
				jImgObject.put("index", index); // the index is the order seq
												// from 1
				// add image size
				jImgObject.put("size",
						new File(imgURL.substring(imgURL.lastIndexOf("///") + 2)).length());
				imgs.add(jImgObject);
			}
			product.put("images", imgs);

			// service send-off !!!
			BCHttpService svc = new BCHttpService(
					"/shop/product.json?appid=YOUR_APP_ID",
					BCHttpService.HttpRequestType.POST);
			// service body
			JSONObject body = AbladeApp.getInstance().getAppid();
			body.put(AbladeApp.getInstance().getModelProduct(), product);
			// callback
			svc.setCallback(new BCHttpResultInterface() {
				// callback
				@Override
				public void resultHandler(JSON result) {
					JSONObject jo = (JSONObject) result;
					// update model object
					AbladeApp.getInstance().mCacheManager.updateObj("products",
							jo);
					newProduct = jo;
					JSONArray imgs = jo.getJSONArray("images");
					// With no local images, or no image entries in the reply, nothing is uploaded
					// and the screen goes straight to onAddOk.
					if (mImgUrls.isEmpty() || imgs == null
							|| imgs.isEmpty()) {
						onAddOk();
						return;
					}
					mDialog.setMessage("正在上传图片...");
					// The task pairs the local URLs with the server's image entries, and its
					// result string arrives in onUploadFinish.
					UploadActivity.UploadTask uploadTask = new UploadTask(mImgUrls, imgs);
					uploadTask.execute();
				}

				@Override
				public void errorHandler(String errorMsg) {
					new AlterDialogException(ProductAddActivity.this, "操作失败 \t"
							+ errorMsg + "请重试");
					hideWaiting();
				}

				@Override
				public void faultHandler(String faultMsg) {
					new AlterDialogException(ProductAddActivity.this, "操作失败 \t"
							+ faultMsg + "请重试");
					hideWaiting();
				}
			});
			// send off
			svc.send(body);
			waiting();
		} catch (Exception ex) {
			ex.printStackTrace();
			hideWaiting();
		}
	}

	/**
	 * DismissPopupWindow
	 */
	private void dismissPopupWindow() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	public void onProdcutType(View v) {
		List<String> list = AbladeApp.getInstance().mProductTypes;
		// The type names become the dialog items, and the picked index writes that name into the
		// type field; an empty list gives a dialog with no choices.
		final CharSequence[] array = list.toArray(new String[list.size()]);
		AlertDialog dialog = new AlertDialog.Builder(ProductAddActivity.this)
				.setTitle("请选择产品类型")// 设置对话框标题
				.setItems(array, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mTp.setText(array[which]);
					}
				}).create();
		dialog.show();
	}

	public void onProdcutBrand(View v) {
		List<String> list = AbladeApp.getInstance().mProductBrands;
		final CharSequence[] array = list.toArray(new String[list.size()]);
		AlertDialog dialog = new AlertDialog.Builder(ProductAddActivity.this)
				.setTitle("请选择产品品牌")// 设置对话框标题
				.setItems(array, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mBrand.setText(array[which]);
					}
				}).create();
		dialog.show();
	}

	private void onAddOk() {
		Toast.makeText(this, "创建成功", 300).show();
		Intent target = null;
		// With a product reply, opens its info screen with the reply's JSON. Without one, returns
		// to the product list, and FLAG_ACTIVITY_CLEAR_TOP clears the activities above an existing
		// list screen.
		if (this.newProduct != null) {
			target = new Intent(this, ProductInfoActivity.class);
			target.putExtra("data", newProduct.toJSONString());
		} else {
			target = new Intent(this, ProductMainActivity.class);
			target.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		startActivity(target);
		finish();
	}

	@Override
	protected void onUploadFinish(String result) {
		this.hideWaiting();
		// Only the exact string "ok" counts as success. Any other result shows an error dialog and
		// keeps this screen open, even though the create request has already succeeded.
		if ("ok".equals(result)) {
			this.onAddOk();
		} else {
			new AlertDialog.Builder(this).setTitle("错误")
					.setNegativeButton("取消", null).setMessage("上传文件失败").show();
		}
	}
}
