/*
 * Shows one charge record, passed as a JSON string in the data extra, in three lists: identity
 * fields, amounts and status, and up to two payment lines. onCreate parses the extra with
 * org.json, titles the screen with its order_sn and fills the lists in order, and the payment
 * lines are parsed again with fastjson. If parsing the extra fails, the title and lists are left
 * unset.
 */
package com.oblanor.erp.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryChargeDetailActivity extends Activity {

	private final String TAG = "QueryChargeDetailActivity";
	private ListView mListView1;
	private ListView mListView2;
	private ListView mListView3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_charge_query_detail);
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();  
		String data = intent.getStringExtra("data");
		mListView1 = (ListView) findViewById(R.id.list_view_1);
		mListView2 = (ListView) findViewById(R.id.list_view_2);
		mListView3 = (ListView) findViewById(R.id.list_view_3);
		try {
			mCharge = new JSONObject(data);
			TextView title = (TextView)findViewById(R.id.title_name);
			title.setText(mCharge.getString("order_sn"));
			initList1();
			initList2();
			initList3();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	ArrayList<HashMap<String, String>> mData1 = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> mData2 = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> mData3 = new ArrayList<HashMap<String, String>>();
	private JSONObject mCharge;
	private int[] mShowIds = {R.id.item_title, R.id.item_value};
	
	/**
	 * Adds one title/value row per field. A field missing from the record throws JSONException,
	 * which is caught, and the row is still added without a value.
	 */
	private void initList1() {
		String[] keys_ch = {"订单号", "应收号", "客户名",  "电话"};
		String[] keys_en = {"order_sn", "sn", "c_name",  "mob"};
		for(int i = 0; i < 4; i++) {
			HashMap<String, String> kv = new HashMap<String, String>();
			kv.put("title", keys_ch[i]);
			try {
				kv.put("value", mCharge.getString(keys_en[i]).toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mData1.add(kv);	
		}
		SimpleAdapter adaptor = new SimpleAdapter(
				this, mData1,
				R.layout.simple_list_item, 
				new String[]{"title", "value"}, mShowIds);
		mListView1.setAdapter(adaptor);
		AbladeApp.getInstance().setListViewHeightBasedOnChildren(mListView1, 44);
	}
	
	
	
	private void initList2() {
		String[] keys_ch = {"应收 ", "已收 ", "状态 "};
		String[] keys_en = {"to_pay", "total_pay", "status_show"};
		for(int i = 0; i < 3; i++) {
			HashMap<String, String> kv = new HashMap<String, String>();
			kv.put("title", keys_ch[i]);
			try {
				// Only the status row, index 2, lacks the ￥ prefix.
				if (i == 2) {
					kv.put("value",  mCharge.getString(keys_en[i]).toString());
				} else {
					kv.put("value", "￥" + mCharge.getString(keys_en[i]).toString());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mData2.add(kv);	
		}
		SimpleAdapter adaptor = new SimpleAdapter(
				this, mData2,
				R.layout.simple_list_item, 
				new String[]{"title", "value"}, mShowIds);
		mListView2.setAdapter(adaptor);
		AbladeApp.getInstance().setListViewHeightBasedOnChildren(mListView2, 44);
	}
	
	/**
	 * keys_en names the row fields, and by position binds title, desc and status to the name,
	 * price and desc views.
	 */
	private void initList3() {
		String[] keys_ch = {"定金", "货款"};
		String[] keys_en = {"title", "desc", "status"};
		JSONArray lines;
		try {
			// If the record has no lines, the JSONException is caught and the list gets an adapter
			// over no rows.
			lines = JSONArray.parseArray(mCharge.get("lines").toString());
			// At most two lines are shown, labelled 定金 and 货款 in that order, and any further lines
			// are ignored.
			for(int i = 0; i < 2 && i < lines.size(); i++) {		
				HashMap<String, String> kv = new HashMap<String, String>();
				kv.put("title", keys_ch[i]);
				com.alibaba.fastjson.JSONObject line = JSON.parseObject(lines.get(i).toString());
				String pay = line.get("pay").toString();
				String to_pay = line.get("to_pay").toString();
				kv.put("desc", "￥" + to_pay);
				// A line counts as paid when the two values are equal as strings: pay 500 and
				// to_pay 500 gives 已收取, but 500.0 against 500 gives 未收取. Both keys must be
				// present, since a missing one throws outside the caught JSONException.
				if (pay.equals(to_pay)) {
					kv.put("status", "已收取");
				} else {
					kv.put("status", "未收取");
				}
				mData3.add(kv);	
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}		
		
		SimpleAdapter adaptor = new SimpleAdapter(
				this, mData3,
				R.layout.simple_list_item_charge_detail, 
				keys_en, 
				new int[]{R.id.name, R.id.price, R.id.desc});
		mListView3.setAdapter(adaptor);
		AbladeApp.getInstance().setListViewHeightBasedOnChildren(mListView3, 44);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onBackClick(View v) {
		onBackPressed();
	}

}
