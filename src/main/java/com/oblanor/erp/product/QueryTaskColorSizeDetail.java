/*
 * Shows a task's color and size breakdown from the JSON array in the "COLOR_SIZE_OBJECT" extra. A
 * header row comes first, followed by one five-column row per element.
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

public class QueryTaskColorSizeDetail extends Activity {
    private final String TAG = "QueryTaskColorSizeDetail";
    private ListView mListView1;
    private JSONArray currentColorSizeArrays;
    ArrayList<HashMap<String, String>> mData1 = new ArrayList<HashMap<String, String>>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_task_info_color_size);
        super.onCreate(savedInstanceState);

        currentColorSizeArrays = JSONObject.parseArray(getIntent().getStringExtra("COLOR_SIZE_OBJECT"));

        mListView1 = (ListView) findViewById(R.id.task_color_size_list_view);

        initList1();
    }

    /**
     * The ids are matched by position to the keys "code", "color", "spec", "num" and
     * "finish_stock_num" passed to the adapter.
     */
    private int[] mShowIds = new int[]{R.id.code,R.id.color, R.id.spec, R.id.num, R.id.finish_stock_num};

    private void initList1() {
        HashMap<String, String> map;

        map = new HashMap<String, String>();
        map.put("code", "编码");
        map.put("color", "颜色");
        map.put("spec", "尺码");
        map.put("num", "数量");
        // The last header and data column holds two numbers joined by a slash: finished count,
        // then stocked-in count.
        map.put("finish_stock_num", "完工/入库");
        mData1.add(map);

        for (int i = 0; i < currentColorSizeArrays.size(); i++) {
            JSONObject jObject = currentColorSizeArrays.getJSONObject(i);
            map = new HashMap<String, String>();
            map.put("code",jObject.getString("code"));
            map.put("color", jObject.getString("color"));
            map.put("spec", jObject.getString("spec"));
            map.put("num", jObject.getString("num"));
            // The column is built from "finish_num" and "in_num", so an element with finish_num 30
            // and in_num 25 shows "30/25".
            map.put("finish_stock_num", jObject.getString("finish_num")+"/"+jObject.getString("in_num"));
            mData1.add(map);
        }
        // Every map, header included, is rendered through simple_list_item_task_color_size.
        SimpleAdapter mAdapter1 = new SimpleAdapter(this, mData1, R.layout.simple_list_item_task_color_size, new String[]{
                "code","color", "spec", "num", "finish_stock_num"}, mShowIds);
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
