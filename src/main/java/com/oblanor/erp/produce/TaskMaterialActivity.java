/*
 * Shows the "lines" array of a production task, passed as a JSON string in the launching intent's
 * "data" extra, as a list. onCreate parses the string, initData copies each array element into a
 * plain map in mData, and initList binds mData to the list view through a SimpleAdapter. initData
 * must run before initList so the adapter starts with the filled list.
 */
package com.oblanor.erp.produce;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.erp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TaskMaterialActivity extends Activity {

	// product dictionary
	private JSONObject mProduct;
	private static String TAG = "ProduceMaterialActivity";
	private ArrayList<Map<String, Object>> mData;

	/**
	 * Keys and view ids pair by position: "code" fills R.id.code, "unit" fills R.id.unit, so both
	 * arrays must keep the same length and order.
	 */
	private String[] mShowKeys = new String[] { "code", "name", "num", "unit" };
	private int[] mShowIds = new int[] {
	R.id.code, R.id.name, R.id.num, R.id.unit, };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		setContentView(R.layout.activity_produce_material);
		String data = intent.getStringExtra("data");
		mProduct = JSON.parseObject(data);
		mData = new ArrayList<Map<String, Object>>();
		initData();
		initList();
	}

	private void initData() {
		// A task without "lines" gives null here, which leaves mData empty and the list blank.
		JSONArray lines = mProduct.getJSONArray("lines");
		if (lines != null) {
			for (Iterator<Object> itr = lines.iterator(); itr.hasNext();) {
				HashMap<String, Object> kv = new HashMap<String, Object>();
				// Each element must be a JSON object; any other element type makes this cast
				// throw.
				JSONObject item = (JSONObject) itr.next();
				kv.putAll(item);
				mData.add(kv);
			}
		}
	}

	private void initList() {
		ListView list = (ListView) this.findViewById(R.id.list);
		// Produce material adapter
		SimpleAdapter adapter = new SimpleAdapter(this, mData,
				R.layout.simple_list_item_produce_material, mShowKeys,
				mShowIds);
		list.setAdapter(adapter);
	}
}
