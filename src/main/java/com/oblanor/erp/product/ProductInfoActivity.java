/*
 * Shows one product's fields and images, parsed from the JSON string in the "data" extra. onCreate
 * wires the update button, fills the text fields, sets the gallery adapter and then builds the URL
 * list the adapter reads; initGallery has to run first because initImg notifies the gallery's
 * adapter. The update screen is started with request code 0, and an OK result carrying a "product"
 * extra replaces product and refreshes fields and images. Tapping an image opens
 * ImagePagerActivity at that index over all URLs, and seeColorSizeDetail passes the product's skus
 * to QueryProductColorSizeDetail.
 */
package com.oblanor.erp.product;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCUtil;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.R;
import com.oblanor.erp.comp.ImagePagerActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class ProductInfoActivity extends Activity {

	private JSONObject product;
	private static String TAG = "ProductInfoActivity";
	private TextView mName;
	private TextView mCode;
	private TextView mTp;
	private TextView mPrice;
	private Gallery gallery;
	private TextView mBuyinPrice;
	private TextView mBrand;

	/**
	 * Gallery images are cached in memory and on disk, decoded as RGB_565 and stretched to fill
	 * the view exactly.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();

	/**
	 * URLs the gallery adapter reads; initImg rebuilds the list from the product's images.
	 */
	private ArrayList<String> mImgUrls = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String data = getIntent().getStringExtra("data");
		product = JSON.parseObject(data);

		setContentView(R.layout.activity_product_info);
		initUpdBtn();
		initInfo();
		initGallery();
		initImg();
	}

	private void initInfo() {
		mTp = (TextView) findViewById(R.id.type);
		// Each field is set only when its key exists, so after an update a removed key leaves the
		// earlier text on screen.
		if (product.containsKey("i_type")) {
			mTp.setText(product.getString("i_type"));
		}

		mBrand = (TextView) findViewById(R.id.brand);
		if (product.containsKey("brand")) {
			mBrand.setText(product.getString("brand"));
		}

		mCode = (TextView) findViewById(R.id.code);
		if (product.containsKey("code")) {
			mCode.setText(product.getString("code"));
		}

		mName = (TextView) findViewById(R.id.name);
		if (product.containsKey("name")) {
			mName.setText(product.getString("name"));
		}

		mPrice = (TextView) findViewById(R.id.sale_price);
		if (product.containsKey("price")) {
			mPrice.setText("￥" + product.getString("price"));
		}

		mBuyinPrice = (TextView) findViewById(R.id.buyin_price);
		// The p_price value is preferred, with purchase_price as a fallback; with neither, the
		// field keeps its text.
		if (product.containsKey("p_price")) {
			mBuyinPrice.setText("￥" + product.getString("p_price"));
		} else if(product.containsKey("purchase_price")) {
			mBuyinPrice.setText("￥" + product.getString("purchase_price"));
		}
	}

	public void seeColorSizeDetail(View view) {
		Intent intent = new Intent(this,
				QueryProductColorSizeDetail.class);

		JSONArray skus = product.getJSONArray("skus");
		// A product without skus sends "[]", so the detail screen always gets an array string.
		if (skus == null) {
			skus = new JSONArray();
		}
		intent.putExtra("COLOR_SIZE_OBJECT", skus.toJSONString());
		startActivity(intent);
	}

	private void initUpdBtn() {
		Button btn_update = (Button) findViewById(R.id.right_btn);
		btn_update.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(ProductInfoActivity.this,
						ProductUpdateActivity.class);
				intent.putExtra("data", product.toJSONString());
				// Request code 0 is the one onActivityResult checks.
				startActivityForResult(intent, 0);
			}
		});
	}

	/**
	 * Takes the updated product back from the update screen and reloads its
	 * fields and images.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			String proStr = data.getStringExtra("product");
			product = JSONObject.parseObject(proStr);
			initInfo();
			initImg();
		}

	}

	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onBackClick(View v) {
		onBackPressed();
	}

	private void initImg() {
		JSONArray imgs = product.getJSONArray("images");
		String cid_raw = AbladeApp.getInstance().getCurrentCid();
		// Clearing before the null check means a product without images keeps no URLs from before.
		mImgUrls.clear();
		if (imgs == null)
			return;

		for (Object i : imgs) {
			JSONObject item = ((JSONObject) i);
			String originalImgName = item.getString("name");
			// The extension is everything from the last dot, dot included: "shoe.front.jpg" gives
			// ".jpg" and a name without a dot gives "". The URL is then built from the current cid
			// and the image _id plus that extension, e.g. "5a1.jpg".
			String extension = originalImgName.lastIndexOf(".") < 0 ? "" : originalImgName
					.substring(originalImgName.lastIndexOf("."));
			String url = BCUtil.getImgURL(cid_raw, item.getString("_id")
					+ extension);
			mImgUrls.add(url);
		}

		((BaseAdapter) gallery.getAdapter()).notifyDataSetChanged();
	}

	private void initGallery() {
		gallery = (Gallery) findViewById(R.id.gallery);

		gallery.setAdapter(new ImageGalleryAdapter());

		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				startImagePagerActivity(position);
			}
		});

	}

	private void startImagePagerActivity(int position) {
		Intent intent = new Intent(this, ImagePagerActivity.class);
		// The pager gets every URL plus the tapped index, so it can open on that image.
		String[] array = mImgUrls.toArray(new String[mImgUrls.size()]);
		intent.putExtra("urls", array);
		intent.putExtra("index", position);
		startActivity(intent);
	}

	private class ImageGalleryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mImgUrls.size();
		}

		@Override
		public Object getItem(int position) {
			// Items are plain positions; getView takes the URL from mImgUrls itself.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is reused when given and only inflated otherwise.
			ImageView imageView = (ImageView) convertView;
			if (imageView == null) {
				imageView = (ImageView) getLayoutInflater().inflate(
						R.layout.item_gallery_image, parent, false);
			}
			ImageLoader.getInstance().displayImage(mImgUrls.get(position),
					imageView, options);
			return imageView;
		}
	}
}
