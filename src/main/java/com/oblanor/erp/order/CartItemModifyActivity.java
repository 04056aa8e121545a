/*
 * Lets the user change the quantity and unit price of one cart item, or delete it. onCreate looks
 * the item up in the application-wide cart by the "id" extra. initData then fills the product
 * labels and wires both buttons, and initBuyNumInput seeds the quantity picker. The original count
 * and price are kept beside the live values so the modify button can tell whether anything
 * changed. Changes and deletions are handed to the application object to post, and the screen then
 * closes.
 */
package com.oblanor.erp.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.R;
import com.oblanor.erp.comp.AlterDialog2Btn;
import com.oblanor.erp.comp.BCEditText;
import com.oblanor.erp.comp.NumberPicker;
import com.oblanor.erp.comp.NumberPickerInterface;
import com.oblanor.erp.model.CartItem;

public class CartItemModifyActivity extends Activity {
    private static String TAG = "CartItemModifyActivity";
    private JSONObject mProduct;

    private CartItem    mItem;
    private NumberPicker       mNumberInput;
    private BCEditText mPriceEdit;
    private int         mBuyNum;
    private int         mOriginNum;
    private float       mCurrentPrice;
    private float       mOriginPrice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order_modify);

        Intent intent = getIntent();
        String id = intent.getStringExtra("id");

        try {
            mItem = AbladeApp.getInstance().getCartItem(id);
            // With no matching item, onCreate returns here after the layout is set, so the labels
            // stay empty and neither the buttons nor the picker get listeners.
            if (mItem == null)
                return;
            mProduct = mItem.product;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        initData();

        initBuyNumInput();
    }

    private void initData() {
        TextView name = (TextView)findViewById(R.id.order_mod_name);
        TextView code = (TextView)findViewById(R.id.order_mod_code);
        TextView brand = (TextView)findViewById(R.id.order_mod_brand);
        TextView spec = (TextView)findViewById(R.id.order_mod_spec);
        TextView color = (TextView)findViewById(R.id.order_mod_color);
        mNumberInput = (NumberPicker)findViewById(R.id.order_mod_num);
        mPriceEdit = (BCEditText)findViewById(R.id.order_mod_price);

        try {
            if (mProduct.containsKey("name"))
                name.setText(mProduct.getString("name"));
            if (mProduct.containsKey("code"))
                code.setText(mProduct.getString("code"));
            if (mProduct.containsKey("brand"))
                brand.setText(mProduct.getString("brand"));
            if (mProduct.containsKey("spec"))
                spec.setText(mProduct.getString("spec"));
            if (mProduct.containsKey("color"))
                color.setText(mProduct.getString("color"));

            // The original and working copies both start from the item; mBuyNum then follows the
            // picker, and mCurrentPrice is re-read from the price field on click.
            mOriginNum = mItem.getNum();
            mBuyNum = mOriginNum;
            mCurrentPrice = mItem.getPrice();
            mOriginPrice = mCurrentPrice;
            // Appending a float gives its Float.toString form, so a price of 10 shows as "10.0".
            mPriceEdit.setText(new StringBuilder().append(mCurrentPrice).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Button modbtn = (Button)findViewById(R.id.order_mod_btn);
        modbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Text that does not parse as a float ends the click through the catch below,
                    // with nothing saved and the screen left open, even if the quantity was
                    // changed.
                    mCurrentPrice = Float.parseFloat(mPriceEdit.getText().toString());
                    // This uses exact float equality: retyping "10.0" as "10" still counts as
                    // unchanged, but any other difference, however small, triggers an update.
                    if (mBuyNum == mOriginNum && mOriginPrice == mCurrentPrice) {
                        Log.d(TAG, "no modify");
                        onBackPressed();
                        return;
                    }
                    mItem.setNum(mBuyNum);
                    mItem.setPrice(mCurrentPrice);
                } catch (NumberFormatException e) {
                    return;
                }

                AbladeApp.getInstance().postUpdateCartItem(mItem);
                finish();
            }
        });

        Button btnDel = (Button)findViewById(R.id.right_btn);
        btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is created with a confirmation message; only onOk acts, removing the
                // item by its id and closing the screen.
                new AlterDialog2Btn(CartItemModifyActivity.this, null, null, "删除当前产品?") {
                    @Override
                    public void onOk() {
                        // Remove the item from the cart
                        AbladeApp.getInstance().postRemoveCartItem(mItem.getId());
                        finish();
                    }
                };
            }
        });
    }

    private void initBuyNumInput() {
        // The quantity is limited to 1 through 100000 and starts at the stored count; each change
        // is copied into mBuyNum, which the modify button compares with mOriginNum.
        mNumberInput.init(1, 100000, mOriginNum, new NumberPickerInterface() {
            @Override
            public void onValueChange(int old_value, int new_value) {
                mBuyNum = new_value;
            }
        });
        return;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onBackClick(View v) {
        onBackPressed();
    }
}
