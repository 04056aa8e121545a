/*
 * Lists the "stock_records" of a production task, passed as a JSON string in the "data" extra, as
 * rows of time, name and quantity. It uses the same screen layout as the material list, with its
 * own row layout. onCreate parses the string, initData turns each record into a map and reformats
 * its time, and initList then binds those maps to the list view.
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
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TaskMaterialRecordActivity extends Activity {

	// product dictionary
	private JSONObject mProduct;
	private static String TAG = "ProduceBasicActivity";
	private ArrayList<Map<String, Object>> mData;

	/**
	 * "time" is shown in the R.id.date view; keys and ids pair by position.
	 */
	private String[] mShowKeys = new String[] { "time", "name", "num" };
	private int[] mShowIds = new int[] {
	R.id.date, R.id.name, R.id.num, };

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
		JSONArray lines = mProduct.getJSONArray("stock_records");
		if (lines != null) {
			for (Iterator<Object> itr = lines.iterator(); itr.hasNext();) {
				HashMap<String, Object> kv = new HashMap<String, Object>();
				JSONObject item = (JSONObject) itr.next();
				kv.putAll(item);
				// putAll copies the raw record first, so this put replaces only "time" with the
				// value returned by getMMDD, and every other field reaches the row unchanged.
				kv.put("time", AbladeApp.getInstance().getMMDD(item.getString("time")));
				mData.add(kv);
			}
		}
	}

	private void initList() {
		ListView list = (ListView) this.findViewById(R.id.list);
		// Material record adapter
		SimpleAdapter adapter = new SimpleAdapter(this, mData,
				R.layout.simple_list_item_produce_material_record, mShowKeys,
				mShowIds);
		list.setAdapter(adapter);
	}
}
