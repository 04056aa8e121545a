/*
 * Shows the specification entries of a sample as a two-column list, from the JSON array in the
 * "COLOR_SIZE_OBJECT" extra. A fixed header row comes first, followed by one row per entry.
 */
package com.oblanor.erp.product;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.erp.R;

import java.util.ArrayList;
import java.util.HashMap;

public class QuerySampleSpecsDetail extends Activity {
    private final String TAG = "QuerySampleSpecsDetail";
    private ListView mListView1;
    private JSONArray currentSpecs;
    ArrayList<HashMap<String, String>> mData1 = new ArrayList<HashMap<String, String>>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_sample_specs_detail);
        super.onCreate(savedInstanceState);

        // Each element of this array must itself be an array with at least two items, not an
        // object.
        currentSpecs = JSONObject.parseArray(getIntent().getStringExtra("COLOR_SIZE_OBJECT"));

        mListView1 = (ListView) findViewById(R.id.spec_list_view);

        initList1();
    }

    private int[] mShowIds = new int[]{R.id.item_title, R.id.item_value};

    private void initList1() {
        HashMap<String, String> map;

        map = new HashMap<String, String>();
        map.put("title", "部位");
        map.put("value", "描述");
        mData1.add(map);
        for (int i = 0; i < currentSpecs.size(); i++) {
            // Item 0 of each entry fills the title column and item 1 the value column. An entry of
            // ["领口", "圆领"] therefore becomes one row with those two texts.
            JSONArray jArray = currentSpecs.getJSONArray(i);
            map = new HashMap<String, String>();
            map.put("title", jArray.getString(0));
            map.put("value", jArray.getString(1));
            mData1.add(map);
        }
        // The color-size row layout is reused here, so its two text views must keep the ids
        // item_title and item_value.
        SimpleAdapter mAdapter1 = new SimpleAdapter(this, mData1, R.layout.simple_list_item_color_size, new String[]{
                "title", "value"}, mShowIds);
        mListView1.setAdapter(mAdapter1);
        mAdapter1.notifyDataSetChanged();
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
