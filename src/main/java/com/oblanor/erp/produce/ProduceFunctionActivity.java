/*
 * Produce module's function menu: each public method taking a View starts one activity with an
 * explicit intent that carries no extras. None of them finishes this screen, so Back from the
 * target returns here.
 */
package com.oblanor.erp.produce;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.oblanor.erp.AboutActivity;
import com.oblanor.erp.R;
import com.oblanor.erp.product.ProductMainActivity;

public class ProduceFunctionActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_function_produce);

		initBtn();
	}

	private void initBtn() {

	}

	public void onClickOrder(View v) {

		Intent intent = new Intent(this, QueryPurchasedActivity.class);
		startActivity(intent);
	}

	public void onClickFinance(View v) {

		Intent intent = new Intent(this, ProduceFinanceActivity.class);
		startActivity(intent);
	}

	public void onClickProduce(View v) {

		Intent intent = new Intent(this, QueryProduceTaskActivity.class);
		startActivity(intent);
	}

	public void onClickCharge(View v) {

		Intent intent = new Intent(this, QuerySampleActivity.class);
		startActivity(intent);
	}

	public void onClickBaseData(View v) {

		// Base data opens ProductMainActivity from the product package, not an activity of this
		// one.
		Intent intent = new Intent(this, ProductMainActivity.class);
		startActivity(intent);
	}

	public void onClickAbout(View v) {

		Intent intent = new Intent(this, AboutActivity.class);
		startActivity(intent);
	}

}
