/*
 * Shows one product for purchase and turns the user's choices into a new cart item. The product
 * arrives as a JSON string in the "data" extra, and its fields fill the labels and the sale price
 * field. A discount picker rewrites the sale price from the product's list price. The buy button
 * reads the price text and both pickers, adds the item to the application-wide cart and moves on
 * to the order entry screen.
 */
package com.oblanor.erp.order;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.R;
import com.oblanor.erp.comp.BCEditText;
import com.oblanor.erp.comp.NumberPicker;
import com.oblanor.erp.comp.NumberPickerInterface;
import com.oblanor.erp.model.CartItem;

public class OrderBuyActivity extends Activity {
    private static String TAG = "OrderBuyActivity";

    private JSONObject mProduct;
    private NumberPicker mBuyNumPicker;
    private NumberPicker mDiscountPicker;
    private BCEditText mSalePrice;
    /**
     * Starting value for the discount picker; 100 means the full list price.
     */
    private int mDiscountValue = 100;
    private int mBuyNumValue    = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        setContentView(R.layout.activity_buy);

        String data = intent.getStringExtra("data");
        mProduct = JSON.parseObject(data);

        setProductDetail();

        Button mBuy = (Button)findViewById(R.id.product_buy);
        mBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CartItem item = new CartItem();

                item.setName(mProduct.getString("name"));

                try {
                    // The stored price is whatever the field holds, whether typed by hand or
                    // written by the discount picker; text that is not a float ends the click
                    // without adding anything.
                    item.setPrice(Float.parseFloat(mSalePrice.getText().toString()));
                } catch (NumberFormatException e) {
                    return;
                }

                item.setDiscount(mDiscountPicker.getValue());
                item.setNum(mBuyNumPicker.getValue());
                item.product = mProduct;
                AbladeApp.getInstance().addCartItem(item);
                Intent intent = new Intent(OrderBuyActivity.this,
                        OrderEntryActivity.class);
                // With no history, the order entry screen is dropped from the back stack once the
                // user leaves it, and this screen finishes as well.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
                finish();
            }
        });

        initBuyNumInput();

        initDiscountInput();
    }

    private void setProductDetail() {
        TextView mType = (TextView) findViewById(R.id.product_type);
        if (mProduct.containsKey("i_type"))
            mType.setText(mProduct.getString("i_type"));

        TextView mName = (TextView) findViewById(R.id.product_name);
        if (mProduct.containsKey("name"))
            mName.setText(mProduct.getString("name"));

        TextView mColor = (TextView) findViewById(R.id.product_color);
        if (mProduct.containsKey("color"))
            mColor.setText(mProduct.getString("color"));

        TextView mSize = (TextView) findViewById(R.id.product_size);
        if (mProduct.containsKey("spec"))
            mSize.setText(mProduct.getString("spec"));

        mSalePrice = (BCEditText)findViewById(R.id.sale_price);
        if (mProduct.containsKey("price"))
            mSalePrice.setText(mProduct.getString("price"));
    }

    private void initDiscountInput() {
        mDiscountPicker = (NumberPicker)findViewById(R.id.buy_discount);
        mDiscountPicker.init(1, 100, mDiscountValue, new NumberPickerInterface()
        {
            @Override
            public void onValueChange(int old_value, int new_value) {
                mDiscountValue = new_value;

                // The discounted price is truncated to cents rather than rounded: a list price of
                // 199.99 with discount 85 gives 16999.15, which is cast to 16999 and becomes
                // 169.99.
                float sale_price = (int) (mProduct.getFloatValue("price") * mDiscountValue) / 100.0f;
                mSalePrice.setText("" + sale_price);
            }
        });
    }

    private void initBuyNumInput() {
        mBuyNumPicker = (NumberPicker) findViewById(R.id.buy_num);
        // No listener is needed because the buy button reads the value with getValue.
        mBuyNumPicker.init(1, 10000, mBuyNumValue, null);
        return;
    }

    public void onBackClick(View v) {
        onBackPressed();
    }


    class DateListener implements DatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                int dayOfMonth) {
        }
    }

}
