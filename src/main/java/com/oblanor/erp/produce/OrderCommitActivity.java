/*
 * Collects delivery details for the cart and submits it as one order. Intent extras prefill the
 * client name, address and totals, plus the mobile, memo, contacter and exid values that are only
 * stored; the date field starts on today. doCommit builds an order header and one line per cart
 * item that has a matching SKU, posts them, and shows a progress dialog. On success the screen
 * shows a toast, opens PurchasedTabActivity with the server response and clears the cart. On error
 * it shows a dialog and keeps both the screen and the cart for another try.
 */
package com.oblanor.erp.produce;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.base.BCHttpService;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.Constants;
import com.oblanor.erp.R;
import com.oblanor.erp.comp.AlterDialogException;
import com.oblanor.erp.comp.BCEditText;
import com.oblanor.erp.model.CartItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 订单提交界面
 */
public class OrderCommitActivity extends Activity implements BCHttpResultInterface
{
    private static String TAG = "OrderCommitActivity";

    private Button mBtnCommit;
    private TextView mClient;
    private BCEditText mAddress;
    private TextView sumPrice;
    private TextView totalNum;

    /**
     * Delivery date as year-month-day without zero padding; each date pick replaces it.
     */
    private String mDate = "";
    /**
     * Stays empty when the intent has no mob, which makes doCommit fail at Long.parseLong.
     */
    private String mMob = "";
    private String mMemo = "";
    private String mContacter = "";
    /**
     * The exid from the intent, sent as-is in the header; empty when the extra is absent.
     */
    private String mExid = "";

    private TextView mDatePicker;
    private Calendar mCalendar;

    protected ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_order_commit);

        // initBtn only finds the commit button; initEditText finds the fields the click reads,
        // before any click can happen.
        this.initBtn();
        this.initEditText();
    }

    private void initEditText()
    {
        mClient = (TextView) this.findViewById(R.id.order_client_name);
        mAddress = (BCEditText) this.findViewById(R.id.order_client_address);
        totalNum = (TextView) this.findViewById(R.id.summary);
        sumPrice = (TextView) this.findViewById(R.id.sumPrice);
        // Each extra is optional; a missing one leaves the layout's text or the empty-string
        // default in place.
        Intent it = this.getIntent();
        if (it.hasExtra("c_name"))
        {
            mClient.setText(it.getStringExtra("c_name"));
        }
        if (it.hasExtra("addr"))
        {
            mAddress.setText(it.getStringExtra("addr"));
        }
        if (it.hasExtra("totalNum"))
        {
            totalNum.setText(it.getStringExtra("totalNum"));
        }
        if (it.hasExtra("sumPrice"))
        {
            sumPrice.setText(it.getStringExtra("sumPrice"));
        }
        if (it.hasExtra("mob"))
        {
            mMob = it.getStringExtra("mob");
        }
        if (it.hasExtra("memo"))
        {
            mMemo = it.getStringExtra("memo");
        }
        if (it.hasExtra("contacter"))
        {
            mContacter = it.getStringExtra("contacter");
        }
        if (it.hasExtra("exid"))
        {
            mExid = it.getStringExtra("exid");
        }
        this.initDatePicker();
    }

    private void initBtn()
    {
        mBtnCommit = (Button) this.findViewById(R.id.btn_commit);
        mBtnCommit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                doCommit();
            }
        });
    }

    private void initDatePicker()
    {
        // 日期选择器
        mDatePicker = (TextView) this.findViewById(R.id.order_client_delivery_time);
        mCalendar = Calendar.getInstance();

        int year = mCalendar.get(Calendar.YEAR);
        int monthOfYear = mCalendar.get(Calendar.MONTH);
        int dayOfMonth = mCalendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero based, hence the + 1: month index 2 with day 5 gives "-3-5" after
        // the year.
        mDate = String.valueOf(year) + "-" + (monthOfYear + 1) + "-" + dayOfMonth;

        mDatePicker.setText(mDate);

        mDatePicker.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog opens on the date captured when initDatePicker ran, not on the last
                // date picked.
                new DatePickerDialog(OrderCommitActivity.this, new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                    {
                        mDate = String.valueOf(year) + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                        mDatePicker.setText(mDate);
                    }
                }, year, monthOfYear, dayOfMonth).show();
            }
        });

    }

    /**
     * 提交订单
     */
    private void doCommit()
    {
        try
        {
            // 组织数据
            // 组织订单的数据(header)
            JSONObject header = new JSONObject();
            header.put("userid", AbladeApp.getInstance().mUser.getString("userid"));
            // A blank or non-numeric mobile throws here; the catch below turns that into the
            // failure dialog, and no request is sent.
            header.put("mob", Long.parseLong(mMob));
            header.put("c_name", mClient.getText().toString());
            header.put("username", mContacter);
            header.put("contacter", mContacter);
            header.put("addr", mAddress.getText().toString());
            header.put("bid", AbladeApp.getInstance().getCurrentBid());
            header.put("memo", mMemo);
            // 客户渠道 / 添加渠道
            header.put("pvid", AbladeApp.getInstance().getCurrentCid());
            // 关联地址id
            header.put("exid", mExid);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Parsing and formatting again pads the unpadded mDate, so "-3-5" becomes "-03-05";
            // the same catch handles a parse failure.
            header.put("send_time", sdf.format(sdf.parse(mDate)));

            // 订单产品列表
            JSONObject json_body = AbladeApp.getInstance().getAppid();
            // The header is stored inside the object from getAppid, under the key returned by
            // getModelOrder.
            json_body.put(AbladeApp.getInstance().getModelOrder(), header);
            JSONArray lines = new JSONArray();
            for (CartItem it : AbladeApp.getInstance().mCart)
            {
                // 组织订单产品列表
                JSONObject line = new JSONObject();

                // Cart items whose spec and color match no SKU are left out of lines without
                // notice.
                JSONObject selectSKU = this.selectedSKU(it.getSpec(), it.getColor(), it.product);

                if (selectSKU != null)
                {
                    if (selectSKU.containsKey("code"))
                    {
                        line.put("code", selectSKU.getString("code"));
                    }
                    if (it.product.containsKey("pcode"))
                    {
                        line.put("pcode", it.product.getString("pcode"));
                    }
                    line.put("color", it.getColor());
                    if (it.product.containsKey("name"))
                    {
                        line.put("name", it.product.getString("name"));
                    }
                    if (it.product.containsKey("brand"))
                    {
                        line.put("brand", it.product.getString("brand"));
                    }
                    line.put("spec", it.getSpec());
                    if (it.product.containsKey("i_type"))
                    {
                        line.put("i_type", it.product.getString("i_type"));
                    }
                    if (it.product.containsKey("ori_price"))
                    {
                        // getIntValue drops any fraction, so an ori_price of 19.9 is sent as 19.
                        line.put("ori_price", it.product.getIntValue("ori_price"));
                    }
                    line.put("discount", it.getDiscount());
                    line.put("price", it.getPrice());

                    // Profit here is per unit: a price of 120 less an integer p_price of 80 gives
                    // 40, and it is not multiplied by num.
                    line.put("profit", it.getPrice() - it.product.getIntValue("p_price"));

                    line.put("num", it.getNum());

                    lines.add(line);
                }
            }

            json_body.put("lines", lines);

            // The request goes out before the dialog is shown; the callbacks on this activity
            // close the dialog.
            BCHttpService svc = new BCHttpService("/order_goods.json?appid=50002", BCHttpService.HttpRequestType.POST);
            svc.setCallback(this);
            svc.send(json_body);

            this.waiting();

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            new AlterDialogException(this, "订单提交失败, 请检查手机号码和订单信息");
        }
    }

    /**
     * 查找与规格和颜色匹配的SKU, 没有则返回null
     */
    private JSONObject selectedSKU(String size, String color, JSONObject product)
    {
        // Walks skus in order and returns the first entry whose spec and color both equal the
        // arguments; when none match it returns null explicitly, since the loop variable holds the
        // last entry checked.
        JSONArray skus = product.getJSONArray("skus");
        JSONObject selectedSKU = null;

        for (Object i : skus)
        {
            selectedSKU = ((JSONObject) i);
            if (selectedSKU.getString("spec").equals(size) && selectedSKU.getString("color").equals(color))
            {
                return selectedSKU;
            }
        }
        return null;
    }

    /**
     * 网络请求提示框
     */
    protected final void waiting()
    {
        // Kept in mDialog so that hideWaiting and onBackPressed can tell a request is pending.
        mDialog = ProgressDialog.show(this, "", Constants.loading, true); // 提示等待
                                                                          // 正在提交数据
        mDialog.setIndeterminate(true);
    }

    private final void hideWaiting()
    {
        try
        {
            // Clearing mDialog after dismiss lets the next back press leave the screen.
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
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed()
    {
        // While a request is pending, back only closes the dialog and the screen stays open; the
        // response handlers still run when the response arrives.
        if (mDialog != null)
        {
            this.hideWaiting();
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Event Process
     */
    public void onBackClick(View v)
    {
        this.onBackPressed();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.oblanor.base.BCHttpResultInterface#resultHandler(com.alibaba.fastjson
     * .JSON)
     */
    @Override
    public void resultHandler(JSON result)
    {
        this.hideWaiting();
        Toast toast = Toast.makeText(this.getApplicationContext(), "订单提交成功", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.show();

        // The server response is passed on as a JSON string in "data"; the cart is cleared only
        // here, after success, and then this screen finishes.
        Intent it = new Intent(this, PurchasedTabActivity.class);
        it.putExtra("data", result.toJSONString());
        this.startActivity(it);
        AbladeApp.getInstance().clearmCart();
        this.finish();
    }

    /*
     * (non-Javadoc)
     * @see com.oblanor.base.BCHttpResultInterface#errorHandler(java.lang.String)
     */
    @Override
    public void errorHandler(String errorMsg)
    {
        this.hideWaiting();
        // The screen stays open with the cart intact, so the user can correct the fields and
        // commit again.
        new AlterDialogException(this, "网络异常 " + errorMsg);
    }

    /*
     * (non-Javadoc)
     * @see com.oblanor.base.BCHttpResultInterface#faultHandler(java.lang.String)
     */
    @Override
    public void faultHandler(String faultMsg)
    {
        this.hideWaiting();
        // Handled the same way as errorHandler, with the fault text after the prefix.
        new AlterDialogException(this, "网络异常 " + faultMsg);
    }

}
