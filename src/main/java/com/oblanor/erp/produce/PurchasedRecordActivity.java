/*
 * Shows the stock record of one order: it parses the order JSON passed as the data extra and fills
 * the stock name, out-of-stock time and status views from it.
 */
package com.oblanor.erp.produce;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.R;

public class PurchasedRecordActivity extends Activity {

	private static String TAG = "ProduceBasicActivity";

	private JSONObject mOrder;
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		setContentView(R.layout.activity_produce_purchased_record);
		//处理订单信息
		String data = intent.getStringExtra("data");
		mOrder = JSON.parseObject(data);
		initOrderLog();
	
	}
	
	private void initOrderLog(){
		//初始化订单日志
		TextView sid = (TextView) findViewById(R.id.sid);
		TextView out_time = (TextView) findViewById(R.id.out_stock_time);
		TextView out_state = (TextView) findViewById(R.id.stock_status_show);
		
		// Each field is optional, and a missing key leaves its view at the layout's text; the sid
		// is turned into a stock name and the time string formatted by the application object
		// before display.
		if(mOrder.containsKey("sid")){
			sid.setText(AbladeApp.getInstance().getStockName(mOrder.getString("sid")));
			
		}
		if (mOrder.containsKey("out_stock_time")) {
			out_time.setText(AbladeApp.getInstance().getTime(mOrder.getString("out_stock_time")));
		}
		if (mOrder.containsKey("stock_s_show")) {
			out_state.setText(mOrder.getString("stock_s_show"));
		}
	}
	
}
