/*
 * Shows one order on a screen with two tabs. It parses the "data" extra only to build the title
 * from the order's "sn". The raw string is passed on to two embedded activities: a detail tab
 * (PurchasedVerifyActivity) and a record tab (PurchasedRecordActivity). After the tabs are added,
 * it restyles their indicators.
 */
package com.oblanor.erp.produce;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.erp.R;

public class PurchasedTabActivity extends TabActivity {
    private TabHost tabHost;
    private static String TAG = "ProducePurchasedTabActivity";

    private String data;
    private JSONObject mToVerifiedOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_verify_tab);

        // 获取传入的订单数据
        data = getIntent().getStringExtra("data");
        // Parsed once here and read only by initTitle. The child tabs receive the raw string and
        // parse it themselves.
        mToVerifiedOrder = JSON.parseObject(data);


        tabHost = getTabHost();
        Intent intent_detail = new Intent().setClass(this, PurchasedVerifyActivity.class);
        intent_detail.putExtra("data", data);
        // The tag "order_info", like "order_log" below, is the id that onTabChanged later
        // receives.
        TabHost.TabSpec tab1 = tabHost.newTabSpec("order_info")
                .setIndicator("订单详情")
                .setContent(intent_detail);

        tabHost.addTab(tab1);

        Intent intent_record = new Intent(this, PurchasedRecordActivity.class);
        intent_record.putExtra("data", data);

        TabHost.TabSpec tab2 = tabHost.newTabSpec("order_log")
                .setIndicator("订单记录")
                .setContent(intent_record);

        tabHost.addTab(tab2);

        TabWidget tabWidget = tabHost.getTabWidget();


        // Runs after both addTab calls, so it visits both indicators.
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            View child = tabWidget.getChildAt(i);

            // The cast to RelativeLayout.LayoutParams below relies on the default indicator
            // placing its title inside a RelativeLayout.
            TextView tv = (TextView) child.findViewById(android.R.id.title);
            tv.setTextColor(this.getResources().getColor(R.color.black));

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv.getLayoutParams();
            // A value of 0 removes the bottom alignment, so the centring rule on the next line
            // takes effect.
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);


            // LayoutParams heights are in pixels, so this is not scaled by screen density.
            child.getLayoutParams().height = 70;
            child.setBackgroundDrawable(getResources().getDrawable(R.drawable.radio_btn));
        }

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabid) {
                Log.d(TAG, "tabid " + tabid);
                if(tabid.equals("order_log")) {
                    // TODO 暂时为什么都不干
                }
            }
        });

        initTitle();
    }

    /**
     * 初始化页面标题
     */
    private void initTitle() {
        TextView title = (TextView) findViewById(R.id.title_name);

        try {
            // Only JSONException is caught, so errors of any other type still propagate out of
            // onCreate.
            title.setText("订单: DHB" + mToVerifiedOrder.getString("sn"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * 处理返回点击事件
     */
    public void onBackClick(View v) {
        // The public View-parameter signature fits an android:onClick attribute in a layout, and
        // it goes through the normal back handling.
        onBackPressed();
    }

}
