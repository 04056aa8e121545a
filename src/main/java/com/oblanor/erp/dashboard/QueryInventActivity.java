/*
 * Lists the inventory rows from the app-wide mInvents array whose field named by the "key" extra
 * equals the "value" extra, merging rows with the same code into one and summing their "num".
 * onCreate reads the extras, initDataSrc fills mData, and a CommonSimpleAdapter binds mData to the
 * list. Each edit of the search box filters mData and inflates a fresh list container through a
 * ViewStub, whose inflate callback binds the matches to a FilterAdapter over the static
 * mHistoryData. Tapping a row in either list opens QueryInventSidActivity with that row's code.
 */
package com.oblanor.erp.dashboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.R;
import com.oblanor.erp.comp.CommonSimpleAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class QueryInventActivity extends Activity implements AdapterView.OnItemClickListener {
	
	final private String TAG = "InventQueryActivity";
	private EditText  mSearchName; //搜索关键字
	private ListView mListView;
	SimpleAdapter mAdapter = null;
	ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	/**
	 * Parallel to mShowIds: the value under each key goes into the view with the id at the same
	 * index.
	 */
	private String[] mShowKeys = new String[] { "code", "name", "num" };
	private int[] mShowIds = new int[] { R.id.item_code, R.id.item_name, R.id.item_num };
	
	private ListView mHistoryListView; // 搜索历史显示框
	LinearLayout mListContainer;
	/**
	 * Static, so every instance of this activity shares one list; setUIElements clears and refills
	 * it on each search.
	 */
	static ArrayList<HashMap<String, Object>> mHistoryData = new ArrayList<HashMap<String, Object>>();
	ViewStub mViewStub;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_inventory_query);
		super.onCreate(savedInstanceState);
		
		// init ListView
		mListView = (ListView) findViewById(R.id.list_view);
		mListView.setOnItemClickListener(this);
		Intent it = this.getIntent();
		
		String key = it.getStringExtra("key");
		Log.d(TAG, "key " + key);
		String value = it.getStringExtra("value");
		Log.d(TAG, "value " + value);
		
		mSearchName = (EditText) findViewById(R.id.search_txt); 	// get search textview 
		mListContainer = (LinearLayout) findViewById(R.id.list_view_container);
		 
		// mData must be filled before the adapter is built, because the adapter is given this same
		// list.
		initDataSrc(key, value);
		mAdapter = new CommonSimpleAdapter(this, mData, R.layout.simple_list_item_inventory_query, mShowKeys, mShowIds);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		initSearchListener();	//init search listener
	}
	
	/**
	 * If value is null, value.equals throws NullPointerException, which the catch below swallows,
	 * so mData stays empty.
	 */
	private void initDataSrc(String key, String value){
		try {
			JSONArray ay = AbladeApp.getInstance().mInvents;
			if (!ay.isEmpty()){
				mData.clear();	
				ArrayList<HashMap<String, Object>> tmpData = new ArrayList<HashMap<String, Object>>();
				for (Iterator<Object> itr = ay.iterator() ; itr.hasNext(); ) {
					JSONObject item = (JSONObject) itr.next();
					if (value.equals(item.getString(key))){
						HashMap<String, Object> kv = new HashMap<String, Object>();
						// Copies every field of the JSON item into a new map, so the merge below
						// edits only this copy and not mInvents.
						kv.putAll(item);
						tmpData.add(kv);
					}
				}
				// Sorting by code puts rows with the same code next to each other, which the
				// single-pass merge below needs.
				Collections.sort(tmpData, new Comparator<HashMap<String, Object>>() {
		            public int compare(HashMap<String, Object> arg0, HashMap<String, Object> arg1) {
		                return arg0.get("code").toString().compareTo(arg1.get("code").toString());
		            }
		        });
				
				if (tmpData.isEmpty()){
					Toast.makeText(this, "无数据！", Toast.LENGTH_SHORT).show();
					return;
				}
				// Merge example: sorted rows A(num 2), A(num 3), B(num 1) give mData = [A with num
				// 5, B with num 1]; prev is the row already in mData, so putting the sum on it
				// updates the shown row. A "num" that is not an integer throws
				// NumberFormatException, caught below, leaving only the rows added so far.
				HashMap<String, Object> prev = tmpData.get(0);
				mData.add(prev);
				for (int i = 1 ; i < tmpData.size(); i++){
					HashMap<String, Object> kv = tmpData.get(i);
					if (prev.get("code").toString().equals(kv.get("code").toString())){
						int num = Integer.parseInt(prev.get("num").toString());
						int cnum = Integer.parseInt(kv.get("num").toString()); 
						prev.put("num", num+cnum);
					}else{
						mData.add(kv);
						prev = kv;
					}
				}
			}else{
				Toast.makeText(this, "无数据！", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	
	}
	
	/**
	 * 初始化搜索框的监听器
	 * 
	 */
	private void initSearchListener() {		
		//查询edittext输入变化
		mSearchName.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// Drops the previously inflated list so only the latest result is shown.
				mListContainer.removeAllViews();
				final ArrayList<HashMap<String, Object>> tempData = new  ArrayList<HashMap<String, Object>>();
				
				try{
						for(HashMap<String, Object> kv : mData){
							// The code is lowercased before matching, while the pinyin form and
							// the original name are matched as they are. An empty search text
							// matches every row, because indexOf("") returns 0.
							String k = s.toString().toLowerCase();
							String ori_name = kv.get("name").toString();
							String name = AbladeApp.Ch2Pinyin(ori_name);
							if (kv.get("code").toString().toLowerCase().indexOf(k) !=-1|| 
									name.indexOf(k) !=-1 ||
									ori_name.indexOf(k) != -1){
								tempData.add(kv);
							}
						}
					
				}catch (Exception e){
						// A row without "code" or "name" throws here and ends the loop, so only
						// rows matched before it are kept.
						Log.d(TAG, e.getMessage());
				}
				
				// A new ViewStub is built on each change, because a ViewStub can be inflated only
				// once.
				mViewStub = new ViewStub(QueryInventActivity.this, R.layout.list_view_container);
				mViewStub
					.setOnInflateListener(new ViewStub.OnInflateListener() {

					// Runs inside inflate() below, passing in the inflated layout together with
					// this change's matches.
					public void onInflate(ViewStub stub, View inflated) {
						setUIElements(inflated, tempData);
						}

					});

				// ViewStub.inflate needs a parent to replace itself in, and throws
				// IllegalStateException without one.
				mListContainer.addView(mViewStub); // must add ViewStub first
				mViewStub.inflate();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		
 
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
			try{
				@SuppressWarnings("unchecked")
				HashMap<String, String> kv = (HashMap<String, String>) mListView.getItemAtPosition(position);
				Log.d("onclick", kv.entrySet().iterator().next().getValue());
				String key = kv.get("code").toString();
				// Opens the detail screen for the tapped row's code.
				onItemSelected(key);
				
				}catch (Exception e){
					Log.e(TAG, e.getMessage());
				}
	}
	
	private void onItemSelected(String code){
		Intent intent = new Intent(this, QueryInventSidActivity.class);
		intent.putExtra("code", code);
		startActivity(intent);
	}
	
	
	/**
	 * Binds code, name and num by hand through a cached ViewHolder instead of SimpleAdapter's own
	 * binding.
	 */
	private static class FilterAdapter extends SimpleAdapter {

		public FilterAdapter(Context context, List<? extends Map<String, ?>> data,
				int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			mInflater = LayoutInflater.from(context);
		}

		private LayoutInflater mInflater;

		static class ViewHolder {
			TextView code;
			TextView name;
			TextView num;
			ImageView arrow;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Inflates a row only when there is no recycled view; otherwise it reuses the holder
			// stored in the view's tag, which saves repeated findViewById calls.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.simple_list_item_inventory_query, null);
				
				holder = new ViewHolder();
				holder.code = (TextView) convertView.findViewById(R.id.item_code);
				holder.name = (TextView) convertView.findViewById(R.id.item_name);
				holder.num = (TextView) convertView.findViewById(R.id.item_num);
				holder.arrow = (ImageView) convertView.findViewById(R.id.image_arrow);
				convertView.setTag(holder);
			} else{
				holder = (ViewHolder) convertView.getTag();
			}

			@SuppressWarnings("unchecked")
			HashMap<String, Object> kv = (HashMap<String, Object>) getItem(position);
			holder.code.setText(kv.get("code").toString());
			holder.name.setText(kv.get("name").toString());
			holder.num.setText(kv.get("num").toString());
			holder.arrow = (ImageView) convertView.findViewById(R.id.image_arrow);
			return convertView;
		}
	}
	
	private void setUIElements(View v, ArrayList<HashMap<String, Object>> tmpData){
		// Nothing happens when the inflate callback gets no view.
		if (v==null)
			return ;
		mHistoryData.clear();
		mHistoryData.addAll(tmpData);
		/* init搜索历史List */
		mHistoryListView = (ListView) findViewById(R.id.list_view);
		FilterAdapter adapter = new FilterAdapter(this, mHistoryData, R.layout.simple_list_item_inventory_query, mShowKeys, mShowIds);
		mHistoryListView.setAdapter(adapter);
		mHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1,
									int position, long arg3) {
				try{
					@SuppressWarnings("unchecked")
					HashMap<String, Object> kv = (HashMap<String, Object>) mHistoryListView.getItemAtPosition(position);
				
					String key = kv.get("code").toString();
					onItemSelected(key);
				}catch (Exception e){
					Log.e(TAG, e.getMessage());
				}
			}
		});
	
		registerForContextMenu(mHistoryListView);
	}
	
	/**
	 * Calls the default back handling, which finishes the activity.
	 */
	public void onBackClick(View v){
		super.onBackPressed();
	}
}
