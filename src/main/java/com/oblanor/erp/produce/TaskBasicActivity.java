/*
 * Shows the fields of one production task received as JSON text in the "data" extra, and opens a
 * color/size detail screen with its "spec_lines". onCreate parses the extra into mProduct and
 * fills the views once through setProductDetail. seeColorSizeDetail reads the same object later,
 * so mProduct is already set when it runs.
 */
package com.oblanor.erp.produce;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.R;
import com.oblanor.erp.product.QueryTaskColorSizeDetail;

import java.util.ArrayList;
import java.util.Map;

public class TaskBasicActivity extends Activity {

    private LayoutInflater mInflater;
    private View mPopView;
    private PopupWindow mPopWindow;
    private static String TAG = "ProduceBasicActivity";
    private JSONObject mProduct;
    private ArrayList<Map<String, Object>> mLineData;

    {
        // The instance initializer creates the list when the activity object is built, before
        // onCreate runs.
        mLineData = new ArrayList<Map<String, Object>>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The content view must be set before setProductDetail, which looks up its views by id.
        setContentView(R.layout.activity_task_basic);
        String data = intent.getStringExtra("data");
        mProduct = JSON.parseObject(data);
        setProductDetail();
    }

    /**
     * Called from the layout. Passes "spec_lines" as JSON text under COLOR_SIZE_OBJECT, or "[]" if
     * the key is missing, so the target always receives an array string.
     */
    public void seeColorSizeDetail(View view) {
        Intent intent = new Intent(this, QueryTaskColorSizeDetail.class);
        JSONArray skus = mProduct.getJSONArray("spec_lines");
        if (skus == null) {
            skus = new JSONArray();
        }
        intent.putExtra("COLOR_SIZE_OBJECT", skus.toJSONString());
        startActivity(intent);
    }

    /**
     * Each view is set only when its key is present in mProduct, so a missing field leaves the
     * text from the layout.
     */
    private void setProductDetail() {

        TextView brand = (TextView) findViewById(R.id.brand);
        TextView name = (TextView) findViewById(R.id.name);
        TextView code = (TextView) findViewById(R.id.code);
        TextView i_type = (TextView) findViewById(R.id.i_type);
        TextView num = (TextView) findViewById(R.id.num);
        TextView produce_start = (TextView) findViewById(R.id.produce_start);
        TextView produce_finish = (TextView) findViewById(R.id.produce_finish);
        TextView num_finished = (TextView) findViewById(R.id.num_finished);
        TextView num_stocked = (TextView) findViewById(R.id.num_stocked);

        if (mProduct.containsKey("brand")) {
            brand.setText(mProduct.getString("brand"));
        }

        if (mProduct.containsKey("name")) {
            name.setText(mProduct.getString("name"));
        }

        if (mProduct.containsKey("code")) {
            code.setText(mProduct.getString("code"));
        }

        if (mProduct.containsKey("i_type")) {
            i_type.setText(mProduct.getString("i_type"));
        }

        if (mProduct.containsKey("num")) {
            num.setText(mProduct.getString("num"));
        }

        if (mProduct.containsKey("start_time")) {
            // Start and end times are shortened with getMMDD, the same helper the sample detail
            // screen uses for created_at.
            produce_start.setText(AbladeApp.getInstance().getMMDD(mProduct.getString("start_time")));
        }

        if (mProduct.containsKey("end_time")) {
            produce_finish.setText(AbladeApp.getInstance().getMMDD(mProduct.getString("end_time")));
        }

        if (mProduct.containsKey("finish_num")) {
            num_finished.setText(mProduct.getString("finish_num"));
        }

        if (mProduct.containsKey("in_num")) {
            num_stocked.setText(mProduct.getString("in_num"));
        }
    }

}
