/*
 * Shows the stock-out records of one product, passed as a JSON string in the "data" extra.
 * onCreate parses it. initHeader then shows the stock time header, initData copies each record
 * into a map, and initList binds those maps to a list through a SimpleAdapter.
 */
package com.oblanor.erp.order;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OrderOutRecordActivity extends Activity
{
    private String[] mShowKeys;
    private int[] mShowIds;
    private JSONObject mProduct;
    private ArrayList<Map<String, Object>> mData;

    /**
     * Parallel arrays: the value under mShowKeys[i] of each record goes into the view with id
     * mShowIds[i] in its list row.
     */
    public OrderOutRecordActivity()
    {
        mShowKeys = new String[] { "code", "name", "out_count" };
        mShowIds = new int[] { R.id.code, R.id.name, R.id.out_count };
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_order_out_recorder);

        String data = this.getIntent().getStringExtra("data");
        mProduct = JSON.parseObject(data);

        mData = new ArrayList<Map<String, Object>>();

        this.initHeader();
        this.initData();
        this.initList();
    }

    private void initHeader()
    {
        TextView tm = (TextView) this.findViewById(R.id.time);
        RelativeLayout desc = (RelativeLayout) this.findViewById(R.id.desc);
        // The header block stays hidden unless the product has a stock_time, which is formatted
        // through getTime.
        desc.setVisibility(View.GONE);
        if (mProduct.containsKey("stock_time"))
        {
            tm.setText(AbladeApp.getInstance().getTime(mProduct.getString("stock_time")));
            desc.setVisibility(View.VISIBLE);
        }
    }

    private void initData()
    {
        // When stock_records is missing, mData stays empty and the list shows no rows.
        JSONArray lines = mProduct.getJSONArray("stock_records");
        if (lines != null)
        {
            Iterator<Object> itr = lines.iterator();
            while (itr.hasNext())
            {
                HashMap<String, Object> kv = new HashMap<String, Object>();

                JSONObject item = (JSONObject) itr.next();

                // All record fields are copied, and then time is overwritten with the getMMDD form
                // of the same value.
                kv.putAll(item);

                kv.put("time", AbladeApp.getInstance().getMMDD(item.getString("time")));

                mData.add(kv);
            }
        }
    }

    private void initList()
    {
        ListView list = (ListView) this.findViewById(R.id.list);
        // The adapter reads mData as initData filled it; onCreate runs initData before this
        // method.
        SimpleAdapter mAdapter = new SimpleAdapter(this, mData, R.layout.simple_list_item_order_stock_record,
                mShowKeys, mShowIds);
        list.setAdapter(mAdapter);
    }

}
