/*
 * Lists the materials of a sample from the JSON array passed in the "COLOR_SIZE_OBJECT" extra.
 * Each element becomes one row of six labelled text fields, and there is no header row.
 */
package com.oblanor.erp.product;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCUtil;
import com.oblanor.erp.R;

import java.util.ArrayList;
import java.util.HashMap;

public class QuerySampleMaterialDetail extends Activity {
    private final String TAG = "QuerySampleMaterialDetail";
    private ListView mListView1;
    private JSONArray currentMaterials;
    ArrayList<HashMap<String, String>> mData1 = new ArrayList<HashMap<String, String>>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_sample_material_detail);
        super.onCreate(savedInstanceState);

        currentMaterials = JSONObject.parseArray(getIntent().getStringExtra("COLOR_SIZE_OBJECT"));

        mListView1 = (ListView) findViewById(R.id.material_list_view);

        initList1();
    }

    /**
     * These ids line up by position with the key array given to the adapter: name, pv_name, spec,
     * unit, num, price.
     */
    private int[] mShowIds = new int[]{R.id.name, R.id.pv_name, R.id.spec, R.id.unit, R.id.num, R.id.price};

    private void initList1() {
        HashMap<String, String> map;

        for (int i = 0; i < currentMaterials.size(); i++) {
            JSONObject jobject = currentMaterials.getJSONObject(i);
            map = new HashMap<String, String>();
            // Name and quantity are concatenated directly after their labels. Supplier, price,
            // unit and spec first pass through BCUtil.getNotNullString.
            map.put("name", "名称:" + jobject.getString("name"));
            map.put("pv_name", "供应商:" + BCUtil.getNotNullString(jobject.getString("pv_name")));
            map.put("num", "数量:" + jobject.getString("num"));
            // The unit price label carries a yuan sign, so a price of 12.5 displays as "单价:￥12.5".
            map.put("price", "单价:￥" + BCUtil.getNotNullString(jobject.getString("price")));
            map.put("unit", "单位:" + BCUtil.getNotNullString(jobject.getString("unit")));
            map.put("spec", "规格:" + BCUtil.getNotNullString(jobject.getString("spec")));
            mData1.add(map);
        }
        // Each row map is bound to its six views through the simple_list_item_sample_materials
        // layout.
        SimpleAdapter mAdapter1 = new SimpleAdapter(this, mData1, R.layout.simple_list_item_sample_materials, new String[]{
                "name", "pv_name", "spec", "unit", "num", "price"}, mShowIds);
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
