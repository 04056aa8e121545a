/*
 * Shows the header fields of one sample record passed in as JSON text in the "data" extra, and
 * hands its "specs" and "lines" arrays to two sub-screens. onCreate parses the extra into mSample
 * and fills the views through updateHeadData; every other method reads mSample. When an activity
 * result other than cancelled arrives with a line, onActivityResult replaces that line in
 * mSample's "lines" by _id. updateDataSrc then edits mLineData, recomputes need_pay and redraws
 * the header.
 */
package com.oblanor.erp.produce;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.Constants;
import com.oblanor.erp.R;
import com.oblanor.erp.product.QuerySampleMaterialDetail;
import com.oblanor.erp.product.QuerySampleSpecsDetail;

import java.util.ArrayList;
import java.util.Map;

/**
 * resultHandler only logs the result, and errorHandler and faultHandler only close the progress
 * dialog.
 */
public class SampleDetailActivity extends Activity implements BCHttpResultInterface {

    private static String TAG = "SampleDetailActivity";

    private LayoutInflater mInflater;
    /**
     * Rows for mLineListView; updateDataSrc edits and totals them.
     */
    private ArrayList<Map<String, Object>> mLineData;
    private View mPopView;
    private PopupWindow mPopWindow;
    private ListView mLineListView;
    private SimpleAdapter mAdapter;

    /**
     * Non-null only while a progress dialog is showing; waiting creates it and hideWaiting clears
     * it.
     */
    protected ProgressDialog mDialog;
    private JSONObject mSample;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_produce_sample_detail);

        Intent intent = getIntent();
        try {
            // A parse failure is caught and printed, and onCreate goes on to updateHeadData.
            String str_sample = intent.getStringExtra("data");
            mSample = JSON.parseObject(str_sample);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mLineData = new ArrayList<Map<String, Object>>();

        mInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        updateHeadData();

    }

    /**
     * Called from the layout. Passes the "specs" array as JSON text under COLOR_SIZE_OBJECT, or
     * "[]" if the key is missing, so the target always gets an array string.
     */
    public void seeSpec(View view) {
        Intent intent = new Intent(this, QuerySampleSpecsDetail.class);
        JSONArray skus = mSample.getJSONArray("specs");
        if (skus == null) {
            skus = new JSONArray();
        }
        intent.putExtra("COLOR_SIZE_OBJECT", skus.toJSONString());
        startActivity(intent);
    }

    /**
     * Called from the layout. Passes "lines" under the same extra key that seeSpec uses.
     */
    public void seeMaterials(View view) {
        Intent intent = new Intent(this, QuerySampleMaterialDetail.class);
        JSONArray lines = mSample.getJSONArray("lines");
        if (lines == null) {
            lines = new JSONArray();
        }
        intent.putExtra("COLOR_SIZE_OBJECT", lines.toJSONString());
        startActivity(intent);
    }

    /**
     * Fills the header from mSample. sn gets the same "DY" prefix as the list screen, price gets a
     * currency sign, userid is shown as a user name looked up by the app, and created_at is
     * shortened by getMMDD.
     */
    private void updateHeadData() throws JSONException {
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("单号:DY" + mSample.getString("sn"));

        String create_time_t = mSample.getString("created_at");

        TextView c_name = (TextView) findViewById(R.id.c_name);
        TextView name = (TextView) findViewById(R.id.name);
        TextView price = (TextView) findViewById(R.id.price);
        TextView num = (TextView) findViewById(R.id.num);
        TextView create_time = (TextView) findViewById(R.id.create_time);
        TextView ptn_maker = (TextView) findViewById(R.id.ptn_maker);
        TextView ptn_lathe = (TextView) findViewById(R.id.ptn_lathe);
        TextView userid = (TextView) findViewById(R.id.userid);

        c_name.setText(mSample.getString("c_name"));
        name.setText(mSample.getString("name"));
        price.setText("￥" + mSample.getString("price"));
        num.setText(mSample.getString("num"));

        ptn_lathe.setText(mSample.getString("lathe"));
        ptn_maker.setText(mSample.getString("maker"));

        userid.setText(AbladeApp.getInstance().getUserNameById(mSample.getString("userid")));
        create_time.setText(AbladeApp.getInstance().getMMDD(create_time_t));
    }

    protected final void waiting() {
        // The null check keeps a second dialog from stacking on top of an open one.
        if (mDialog == null) {
            mDialog = ProgressDialog.show(this, "", Constants.loading, true);
        }
    }

    /**
     * Errors while dismissing are printed and ignored. mDialog is reset only if dismiss returns
     * normally.
     */
    private final void hideWaiting() {
        try {
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Finds the first row whose _id string equals line_id. A num of 0 removes the row; otherwise
     * num and price are stored as strings. need_pay is then rebuilt as the sum of num × price over
     * all rows: rows (2, 1.5) and (3, 4.0) give 3.0 + 12.0 = 15.0.
     */
    private void updateDataSrc(String line_id, int num, float price) {

        for (Map<String, Object> kv : mLineData) {
            if (kv.get("_id").toString().equals(line_id)) {
                if (num == 0) {
                    mLineData.remove(kv);
                } else {
                    kv.put("num", "" + num);
                    kv.put("price", "" + price);
                }
                // The loop stops right after the first matching row is changed or removed.
                break;
            }
        }

        float money = 0;
        for (Map<String, Object> kv : mLineData) {
            // Each row must hold num and price as numeric text, or the parse calls throw.
            int n = Integer.parseInt(kv.get("num").toString());
            float p = Float.parseFloat(kv.get("price").toString());
            money += n * p;
        }

        try {
            mSample.put("need_pay", money);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAdapter.notifyDataSetChanged();
        AbladeApp.getInstance().setListViewHeightBasedOnChildren(mLineListView, 46);

        updateHeadData();
    }

    /**
     * Replaces the first entry of "lines" whose _id equals the given line's _id. With no match the
     * array is unchanged.
     */
    public void updateline(JSONObject line) {
        JSONArray lines = mSample.getJSONArray("lines");
        for (int i = 0; i < lines.size(); i++) {
            if (lines.getJSONObject(i).get("_id").equals(line.getString("_id"))) {
                lines.set(i, line);
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_CANCELED) {
            String line_str = data.getStringExtra("data");
            JSONObject line = JSON.parseObject(line_str);
            // updateline runs first so mSample's "lines" stay in step with the rows that
            // updateDataSrc then edits and totals.
            updateline(line);
            updateDataSrc(line.getString("_id"), line.getIntValue("num"), line.getFloatValue("price"));
        }
    }

    /**
     * The first back press closes an open popup and clears it; the activity finishes only when no
     * popup is open.
     */
    @Override
    public void onBackPressed() {
        if (mPopWindow != null) {
            mPopWindow.dismiss();
            mPopWindow = null;
        } else
            super.onBackPressed();
    }

    public void onBackClick(View v) {
        onBackPressed();
    }

    @Override
    public void resultHandler(JSON result) {
        Log.d(TAG, result.toJSONString());
    }

    @Override
    public void errorHandler(String errorMsg) {
        hideWaiting();
    }

    @Override
    public void faultHandler(String faultMsg) {
        hideWaiting();
    }

}
