/*
 * Edits the quantity and unit price of one order line, which arrives as a JSON string in the
 * "line" extra along with the order id in "post_id". onCreate parses the line, initData fills the
 * labels and price field and wires the update and delete buttons, and initBuyNumInput ties the
 * quantity picker to mBuyNum. An update posts the new num, price and a computed profit. A delete
 * posts to a destroy URL after setting mBuyNum to 0. Both share the progress dialog and the result
 * handlers, which return the edited line with RESULT_OK on success and RESULT_CANCELED on error,
 * fault or back press.
 */
package com.oblanor.erp.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.base.BCHttpService;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.Constants;
import com.oblanor.erp.R;
import com.oblanor.erp.comp.BCEditText;
import com.oblanor.erp.comp.NumberPicker;
import com.oblanor.erp.comp.NumberPickerInterface;

/* Order Product Modify Activity ==> Order Activity 订单产品编辑界面
 * 订单中产品的编辑界面
 * InCome: 订单产品的JSON object (line)
 * */
public class OrderModifyActivity extends Activity implements BCHttpResultInterface
{
    private static String TAG = "OrderModifyActivity";
    // 当前购买数量
    private int mBuyNum;

    private NumberPicker mBuyNumberPicker;
    protected ProgressDialog mDialog;

    /**
     * Order line parsed from the intent; it is read for display and ids, and gets the final price
     * and num before being returned to the caller.
     */
    private JSONObject mLine;

    // current price
    float mCurrentPrice;

    // origin price
    private float mOriginPrice;

    // 数量的原始值
    private int mOriginNum;

    /**
     * Request body of the last update or delete call, rebuilt on each click.
     */
    JSONObject mPostObj;
    private String mPostId;

    private BCEditText mPriceEdit;

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_order_modify);
        Intent intent = getIntent();
        mPostId = intent.getStringExtra("post_id");
        String line = intent.getStringExtra("line");
        try
        {
            // Parsed before initData and initBuyNumInput run, since both read mLine or values
            // taken from it.
            mLine = JSON.parseObject(line);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        this.initData();
        this.initBuyNumInput();
    }

    private void initData()
    {
        TextView name = (TextView) this.findViewById(R.id.order_mod_name);
        TextView code = (TextView) this.findViewById(R.id.order_mod_code);
        TextView brand = (TextView) this.findViewById(R.id.order_mod_brand);
        TextView spec = (TextView) this.findViewById(R.id.order_mod_spec);
        TextView color = (TextView) this.findViewById(R.id.order_mod_color);

        mBuyNumberPicker = (NumberPicker) this.findViewById(R.id.order_mod_num);

        mPriceEdit = (BCEditText) this.findViewById(R.id.order_mod_price);

        try
        {
            if (mLine.containsKey("name"))
            {
                name.setText(mLine.getString("name"));
            }
            if (mLine.containsKey("code"))
            {
                code.setText(mLine.getString("code"));
            }
            if (mLine.containsKey("brand"))
            {
                brand.setText(mLine.getString("brand"));
            }
            if (mLine.containsKey("spec"))
            {
                spec.setText(mLine.getString("spec"));
            }
            if (mLine.containsKey("color"))
            {
                color.setText(mLine.getString("color"));
            }
            if (mLine.containsKey("num"))
            {
                // When num or price is absent the original stays 0, so 0 becomes the baseline the
                // update click compares against.
                mOriginNum = mLine.getIntValue("num");
            }
            // Current values start equal to the originals, so an untouched screen counts as
            // unchanged.
            mBuyNum = mOriginNum;

            if (mLine.containsKey("price"))
            {
                mOriginPrice = mLine.getFloatValue("price");
            }
            mCurrentPrice = mOriginPrice;

            // Shown in Java float string form: 12.5 shows as "12.5" and 12 shows as "12.0".
            mPriceEdit.setText("" + mOriginPrice);

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // 事件绑定 update line
        Button modbtn = (Button) this.findViewById(R.id.order_mod_btn);
        modbtn.setVisibility(View.GONE);
        modbtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A non-numeric price field makes the click do nothing, because parsing fails and
                // the handler returns before any comparison or request.
                try
                {
                    // 获取修改后的值
                    mCurrentPrice = Float.parseFloat(mPriceEdit.getText().toString());

                }
                catch (NumberFormatException e)
                {
                    return;
                }

                // When quantity and price are unchanged the screen leaves through onBackPressed,
                // which reports RESULT_CANCELED, and no request is sent.
                if (mBuyNum == mOriginNum && mOriginPrice == mCurrentPrice)
                {
                    Log.d(TAG, "no modify");
                    onBackPressed();
                }
                else
                {
                    mPostObj = new JSONObject();
                    JSONObject line_obj = new JSONObject();

                    try
                    {
                        mPostObj.put("id", mPostId);
                        mPostObj.put("appid", AbladeApp.getInstance().mUser.getString("cur_app"));
                        // The line id is the incoming line's _id; the same id is used below as the
                        // product cache key.
                        mPostObj.put("line_id", mLine.getString("_id"));

                        // Explicit boxing stores num and price in the JSON as Integer and Float.
                        line_obj.put("num", (Integer) mBuyNum);
                        line_obj.put("price", (Float) mCurrentPrice);

                        // The cost basis defaults to the line's ori_price and is replaced by
                        // purchase_price when the products cache has an entry under this id.
                        float low_price = mLine.getFloatValue("ori_price");
                        JSONObject p = AbladeApp.getInstance().mCacheManager.getJsonObj("products", mLine.getString("_id"));
                        if (p != null)
                        {
                            low_price = p.getFloatValue("purchase_price");
                        }
                         
                        // Profit covers the whole line: price 15, cost 10 and quantity 4 give (15
                        // - 10) * 4 = 20, sent as the string "20.0".
                        float profit = (mCurrentPrice - low_price) * mBuyNum;
                        line_obj.put("profit",""+ profit);
                        mPostObj.put("line", line_obj);

                        // update line网络请求
                        BCHttpService svc = new BCHttpService("/order/update_line.json", BCHttpService.HttpRequestType.POST);
                        svc.setCallback(OrderModifyActivity.this);
                        svc.send(mPostObj);
                        // The dialog is shown after send and is dismissed by whichever result
                        // handler fires, or by a back press.
                        waiting();
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    if (mBuyNum == mOriginNum && mOriginPrice == mCurrentPrice)
                    {
                        Log.d(TAG, "no modify");

                    }
                }
            }
        });

        // 订单产品删除按钮
        Button btnDel = (Button) this.findViewById(R.id.right_btn);
        // Delete asks for confirmation first; only the positive button calls del, and the negative
        // one just closes the dialog.
        btnDel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new AlertDialog.Builder(OrderModifyActivity.this).setTitle(null).setMessage("删除当前产品?")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                OrderModifyActivity.this.del();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        }).show();

            }

        });
    }

    private void del()
    {
        // resultHandler writes this zero quantity back into the returned line, which lets the
        // caller see the product as removed.
        mBuyNum = 0; // 修改数量为0 表示删除当前产品

        // The body starts from the object returned by getAppid, and then the order id is added.
        mPostObj = AbladeApp.getInstance().getAppid();
        try
        {
            mPostObj.put("id", mPostId);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // The line id goes in the path, and the delete method travels in the _method query
        // parameter of a POST.
        BCHttpService svc = new BCHttpService("/order_goods/destroy/" + mLine.getString("_id") + ".json?_method=delete",
                BCHttpService.HttpRequestType.POST);
        svc.setCallback(OrderModifyActivity.this);
        svc.send(mPostObj);
        waiting();
    }

    /**
     * 初始化购买数量的输入框
     */
    private void initBuyNumInput()
    {
        // The picker range is 1 to 100000 and starts at the original quantity; each change is
        // copied into mBuyNum, which the update click compares with mOriginNum.
        mBuyNumberPicker.init(1, 100000, mOriginNum, new NumberPickerInterface()
        {
            @Override
            public void onValueChange(int old_value, int new_value)
            {
                mBuyNum = new_value;
            }
        });
    }

    protected final void waiting()
    {
        Log.d(TAG, "showWaiting");
        // Indeterminate dialog with an empty title, kept in mDialog so hideWaiting can dismiss it.
        mDialog = ProgressDialog.show(this, "", Constants.loading, true); // 提示等待
        // 正在提交数据
    }

    private final void hideWaiting()
    {
        // Calling this again does nothing, because mDialog is cleared after dismissing; any
        // exception from dismiss is logged rather than thrown.
        try
        {
            Log.d(TAG, "dismiss waiting");
            if (mDialog != null)
            {
                mDialog.dismiss();
                mDialog = null;
            }
        }
        catch (Throwable e)
        {
            Log.e(TAG, "[showWaiting]" + e.getMessage());
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed()
    {
        // Any open progress dialog is closed first; leaving this way returns RESULT_CANCELED with
        // an empty intent.
        hideWaiting();
        Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    /**
     * View click handler that behaves the same as the back key.
     */
    public void onBackClick(View v)
    {
        this.onBackPressed();
    }

    /**
     * Tag: NetWork response handlers
     */
    /*
     * (non-Javadoc)
     * @see com.oblanor.base.BCHttpResultInterface#resultHandler(com.alibaba.fastjson.JSON)
     */
    @Override
    public void resultHandler(JSON result)
    {
        Log.d(TAG, result.toJSONString());
        hideWaiting();
        Intent it = new Intent();

        // Writes the edited price and quantity into the incoming line, so the caller gets the
        // line's other fields plus the new values under "data".
        mLine.put("price", mCurrentPrice);
        mLine.put("num", mBuyNum);

        it.putExtra("data", mLine.toJSONString()); // 产品的基本信息
        // 设置返回值 更新当前的数量和价格
        setResult(Activity.RESULT_OK, it);
        finish();
    }

    /*
     * (non-Javadoc)
     * @see com.oblanor.base.BCHttpResultInterface#errorHandler(java.lang.String)
     */
    @Override
    public void errorHandler(String errorMsg)
    {
        // Closes the screen with RESULT_CANCELED and no data, so the edits are not returned.
        hideWaiting();
        Intent it = new Intent();
        setResult(Activity.RESULT_CANCELED, it);
        finish();
    }

    /*
     * (non-Javadoc)
     * @see com.oblanor.base.BCHttpResultInterface#faultHandler(java.lang.String)
     */
    @Override
    public void faultHandler(String faultMsg)
    {
        // Same outcome as errorHandler; the fault message is neither shown nor logged.
        hideWaiting();
        Intent it = new Intent();
        setResult(Activity.RESULT_CANCELED, it);
        finish();
    }
}
