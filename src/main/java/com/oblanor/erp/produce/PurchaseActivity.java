/*
 * Lets the user put one product into the cart: it reads the product JSON from the intent, shows
 * its type, name and price, and offers size and color choices drawn from the product's skus list.
 * onCreate must run setProductDetail before initOptions, because that is where mSkus is set, and
 * initOptions before initColor and initSpec, which read the sets it fills. The discount picker
 * rewrites the sale price as it changes. The buy button builds a CartItem from the current fields,
 * adds it to the application cart and moves on to order entry.
 */
package com.oblanor.erp.produce;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.R;
import com.oblanor.erp.comp.AlterDialogException;
import com.oblanor.erp.comp.BCEditText;
import com.oblanor.erp.comp.NumberPicker;
import com.oblanor.erp.comp.NumberPickerInterface;
import com.oblanor.erp.model.CartItem;
import com.oblanor.erp.order.OrderEntryActivity;

import java.util.HashSet;
import java.util.Set;

public class PurchaseActivity extends Activity {
	private static String TAG = "PurchaseActivity";
	private JSONObject mProduct;
	private BCEditText mSalePrice; // 销售价
	private NumberPicker mDiscountPicker; // 折扣
	private NumberPicker mBuyNumPicker; // 购买数量
	/**
	 * Percent of the list price, from 1 to 100; 100 means no discount.
	 */
	private int mDiscountValue = 100; // 折扣值
	private int mBuyNumValue = 1;
	private TextView mSize; // 大小控制
	private TextView mColor; // 颜色
	/**
	 * Distinct colors and specs across all skus; being HashSets, the order shown in the dialogs
	 * and the default picked first follow hash order, not the skus order.
	 */
	private Set<String> mColors;
	private Set<String> mSpecs;
	private JSONArray mSkus = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mColors = new HashSet<String>();
		mSpecs = new HashSet<String>();
		Intent intent = getIntent();

		setContentView(R.layout.activity_purchase);
		// 处理产品信息
		String data = intent.getStringExtra("data");
		mProduct = JSON.parseObject(data);

		Button mBuy = (Button) findViewById(R.id.product_buy);
		mBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Both choices must be non-empty before a cart item is built.
				if (mSize.getText().toString().equals("")) {
					new AlterDialogException(PurchaseActivity.this, "请选择大小");
				} else if (mColor.getText().toString().equals("")) {
					new AlterDialogException(PurchaseActivity.this, "请选择颜色");
				} else {
					CartItem item = new CartItem();
					item.setName(mProduct.getString("name"));
					
					try {
						// The price comes from the edit box, so a manual edit or the discounted
						// value is what gets stored; text that does not parse as a float ends the
						// click with no message and nothing added.
						item.setPrice(Float.parseFloat(mSalePrice.getText().toString()));
					} catch (NumberFormatException e) {
						return;
					}
					
					item.setDiscount(mDiscountPicker.getValue());
					item.setNum(mBuyNumPicker.getValue());
					item.product = mProduct;
					
					item.setColor( mColor.getText().toString());
					item.setSpec( mSize.getText().toString());
					
					AbladeApp.getInstance().addCartItem(item);
					
					Intent intent = new Intent(PurchaseActivity.this, OrderEntryActivity.class);
					// With NO_HISTORY the order entry screen is not kept on the back stack once
					// left, and finish removes this screen as well.
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(intent);
					finish();
				}

			}
		});
		setProductDetail();
		
		initBuyNumInput();
		initDiscountInput();
		initOptions();
		initColor();
		initSpec();
	}
	
	private void setProductDetail() {

		TextView mType = (TextView) findViewById(R.id.product_type);
		if (mProduct.containsKey("i_type")) {
			mType.setText(mProduct.getString("i_type"));
		}

		TextView mName = (TextView) findViewById(R.id.product_name);
		if (mProduct.containsKey("name")) {
			mName.setText(mProduct.getString("name"));
		}

		mSalePrice = (BCEditText) findViewById(R.id.sale_price);
		if (mProduct.containsKey("price")) {
			mSalePrice.setText(mProduct.getString("price"));
		}
		if(mProduct.containsKey("skus")){
			mSkus = mProduct.getJSONArray("skus");
		}
	}

	// 折扣
	private void initDiscountInput() {
		mDiscountPicker = (NumberPicker) findViewById(R.id.buy_discount);
		mDiscountPicker.init(1, 100, mDiscountValue, new NumberPickerInterface() {
			@Override
			public void onValueChange(int old_value, int new_value) {
				mDiscountValue = new_value;
				// The list price is multiplied by the percent, truncated to an int, then divided
				// by 100: price 99.9 at 85 gives 8491.5, truncated to 8491, shown as 84.91. The
				// base is always the product's list price, never the current box text.
				float sale_price = (int) (mProduct.getFloatValue("price") * mDiscountValue) / 100f;
				mSalePrice.setText("" + sale_price);
			}
		});

	}

	private void initBuyNumInput() {
		mBuyNumPicker = (NumberPicker) findViewById(R.id.buy_num);
		// No change listener; the value is read straight from the picker when buying.
		mBuyNumPicker.init(1, 10000, mBuyNumValue, null);
	}

	/**
	 * Scans every sku and collects the colors of those whose spec equals the given one; it
	 * requires mSkus to be set and each sku to carry a spec string.
	 */
	private Set<String> getColorBySpec(String spec) {

		Set<String> returnColors = new HashSet<String>();
		for (Object j : mSkus) {
			JSONObject jj = (JSONObject) j;

			if (jj.getString("spec").equals(spec)){
				returnColors.add(jj.getString("color"));
			}
		}
		return returnColors;
	}

	private Set<String> getSpecByColor(String color) {

		Set<String> returnSpecs = new HashSet<String>();
		for (Object j : mSkus) {
			JSONObject jj = (JSONObject) j;

			if (jj.getString("color").equals(color)){
				returnSpecs.add(jj.getString("spec"));
			}
		}

		return returnSpecs;
	}

	private void initOptions() {

		// Without skus both sets stay empty, so size and color get no default.
		if (mSkus != null) {

			for (Object j : mSkus) {

				JSONObject jj = (JSONObject) j;
				mSpecs.add(jj.getString("spec"));
				mColors.add(jj.getString("color"));
			}
		}
	}

	private void initSpec() {


		mSize = (TextView) findViewById(R.id.product_size);

		if (!mSpecs.isEmpty()) {
			// Takes the first spec in set order as the default size.
			mSize.setText(mSpecs.iterator().next());
		}
		mSize.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Built on each click, so the sizes are those left for the chosen color.
				final CharSequence[] array = mSpecs.toArray(new String[mSpecs.size()]);
				AlertDialog dialog = new AlertDialog.Builder(PurchaseActivity.this).setTitle(null)
						.setItems(array, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								mSize.setText(array[which]);
								// Narrows mColors to the colors offered for the chosen spec.
								mColors = getColorBySpec(mSize.getText().toString());
								
							}
						}).create();
				dialog.show();
			}
		});

		
	}

	private void initColor() {

		mColor = (TextView) findViewById(R.id.product_color);
		
		// Uses the same first spec as initSpec, since both walk the same unchanged set, so the
		// default color is one that exists for the default size; a non-empty mSpecs also means
		// mSkus was set.
		if (!mSpecs.isEmpty()) {
			String firstSelectedSize = mSpecs.iterator().next();
			Set<String> firstSelectColorSet = getColorBySpec(firstSelectedSize);
			if(!firstSelectColorSet.isEmpty()){
				mColor.setText( firstSelectColorSet.iterator().next() );
			}
		}
		
		mColor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Built on each click, so the colors are those left for the chosen size.
				final CharSequence[] array = mColors.toArray(new String[mColors.size()]);
				AlertDialog dialog = new AlertDialog.Builder(PurchaseActivity.this).setTitle(null)
						.setItems(array, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								mColor.setText(array[which]);
								mSpecs = getSpecByColor(mColor.getText().toString());
								
							}
						}).create();
				dialog.show();
			}
		});

	}

	class DateListener implements DatePickerDialog.OnDateSetListener {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		}
	}

	public void onBackClick(View v) {
		onBackPressed();
	}
}
