/*
 * Shows the detail and per-warehouse stock for one product code passed in the Intent, together
 * with the total count passed by the list screen. onCreate reads the code and num extras and then
 * runs initItems, setDetail and setStock in that order, since the last two read the mItems list
 * that initItems fills. The two resulting row lists are then bound to two lists with plain
 * SimpleAdapters, and each row has a "key" label and a "value" text.
 */
package com.oblanor.erp.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ShopQueryInventSidActivity extends Activity {
	private static String TAG = "ShopQueryInventSidActivity";
	private String mCode;
	private String mNum;
	private ListView mListDetail;
	private ListView mListStock;
	SimpleAdapter mAdapter = null;
	ArrayList<HashMap<String, String>> mDataDetail = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> mDataStock = new ArrayList<HashMap<String, String>>();
	private String[] mKeysEn = new String[] { "code", "name", "brand", "i_type" };
	/**
	 * Display labels paired by index with mKeysEn; the two arrays must keep the same length and
	 * order.
	 */
	private String[] mKeysCh = new String[] { "型号", "品名", "品牌", "类别" };
	private String[] mShow = new String[] { "key", "value" };
	private ArrayList<JSONObject> mItems = new ArrayList<JSONObject>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_inventory_sid);

		Intent intent = getIntent();
		mCode = intent.getStringExtra("code");
		mNum = intent.getStringExtra("num");

		try {
			initItems();
			setDetail();
			setStock();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mListDetail = (ListView) findViewById(R.id.list_view_product);
		mListStock = (ListView) findViewById(R.id.list_view_sid);

		SimpleAdapter adapter1 = new SimpleAdapter(
				ShopQueryInventSidActivity.this, mDataDetail,
				R.layout.simple_list_item, mShow, new int[] { R.id.item_title,
						R.id.item_value });
		mListDetail.setAdapter(adapter1);

		SimpleAdapter adapter2 = new SimpleAdapter(
				ShopQueryInventSidActivity.this, mDataStock,
				R.layout.simple_list_item, mShow, new int[] { R.id.item_title,
						R.id.item_value });
		mListStock.setAdapter(adapter2);

	}

	/**
	 * Gathers every mInvents entry whose code equals mCode, so mItems can hold several records for
	 * one code.
	 */
	private void initItems() throws JSONException {
		JSONArray ay = AbladeApp.getInstance().mInvents;

		if (ay.isEmpty()) {
			Log.d(TAG, "no inventory");
		} else {
			Iterator<Object> itr = ay.iterator();
			while (itr.hasNext()) {
				JSONObject item = (JSONObject) itr.next();
				if (item.getString("code").equals(mCode))
					mItems.add(item);
			}
		}
	}

	/**
	 * Detail rows use only the first matching record. A field missing from it, or no match at all,
	 * yields a row with a label but no "value" entry. A last row carries mNum, the total passed in
	 * by the list screen.
	 */
	private void setDetail() throws JSONException {
		// "型号", "品名", "品牌", "类别"
		for (int i = 0; i < mKeysEn.length; i++) {
			HashMap<String, String> kv = new HashMap<String, String>();
			kv.put("key", mKeysCh[i]);
			if (!mItems.isEmpty() && mItems.get(0).containsKey(mKeysEn[i])) {
				kv.put("value", mItems.get(0).get(mKeysEn[i]).toString());
			}
			mDataDetail.add(kv);
		}

		HashMap<String, String> kv = new HashMap<String, String>();
		kv.put("key", "总库存");
		kv.put("value", mNum);
		mDataDetail.add(kv);
	}

	/**
	 * For each matching record, builds stock rows keyed by the warehouse name that
	 * AbladeApp.getStockName returns for each sid.
	 */
	private void setStock() throws JSONException {

		for (JSONObject item : mItems) {
			// The map is reset per record, so one name that appears in two records gives two
			// separate rows.
			HashMap<String, Integer> stocks = new HashMap<String, Integer>();

			// deal with stocks
			if (item.containsKey("invs")) {
				JSONArray invs = item.getJSONArray("invs");
				for (Object i : invs) {
					JSONObject inv = (JSONObject) i;

					String sid = inv.getString("sid");
					String name = AbladeApp.getInstance().getStockName(sid);
					Log.d(TAG, "stock name " + name);
					// Entries whose sids map to the same name are summed; for example, nums "2"
					// and "4" under the same name give one row with 6.
					if (stocks.containsKey(name)) {
						int num = stocks.get(name)
								+ Integer.parseInt(inv.getString("num"));
						stocks.put(name, num);

					} else {
						int num = Integer.parseInt(inv.getString("num"));
						stocks.put(name, num);
					}
				}
			}

			// HashMap iteration order is unspecified, so the order of stock rows is not
			// guaranteed.
			Iterator<Map.Entry<String, Integer>> iter = stocks.entrySet()
					.iterator();

			while (iter.hasNext()) {
				Map.Entry<String, Integer> entry = iter.next();
				Object key = entry.getKey();
				Object val = entry.getValue();

				HashMap<String, String> kv = new HashMap<String, String>();
				kv.put("key", key.toString());
				kv.put("value", "库存:\t" + val.toString());
				mDataStock.add(kv);
			}

		}

		// no stock found;
		if (mDataStock.isEmpty()) {
			HashMap<String, String> kv = new HashMap<String, String>();
			kv.put("key", "无库存信息");
			kv.put("value", "");
			mDataStock.add(kv);
		}
	}

	public void onBackClick(View v) {
		super.onBackPressed();
	}

}
