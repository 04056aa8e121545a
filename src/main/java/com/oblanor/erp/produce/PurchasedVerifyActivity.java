/*
 * Shows one order's header and line items for review and lets the user confirm it. The order JSON
 * comes from the "data" extra, and its "lines" are copied into maps that feed a SimpleAdapter.
 * Tapping a line opens PurchasedModifyActivity with that line. The edited line then comes back
 * through onActivityResult, which replaces it in the JSON, updates or removes the row, recomputes
 * the total and redraws the header. The verify button POSTs verify_s 2, and a successful callback
 * switches to a read-only list in which taps open a detail popup instead. Orders already carrying
 * verify_s "2" enter that read-only state during onCreate.
 */
package com.oblanor.erp.produce;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.base.BCHttpService;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.Constants;
import com.oblanor.erp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PurchasedVerifyActivity extends Activity implements BCHttpResultInterface {
    private static String TAG = "OrderToVerifyActivity";

    private LayoutInflater mInflater;

    private PopupWindow mPopWindow;
    private View mPopView;

    private JSONObject mToVerifiedOrder;

    /**
     * These keys are matched by position with the three view ids passed to both adapters.
     */
    private String[] mLineShowKeys = {
            "name",
            "price",
            "num"
    };

    private ListView mLineListView;
    /**
     * One map per order line, copied from the JSON. It is not linked to mToVerifiedOrder, so
     * updateDataSrc and updateline each have to change their own copy.
     */
    private ArrayList<Map<String, Object>> mLineData;
    private SimpleAdapter mAdapter;

    private Button verifyBtn;

    /**
     * Non-null only while the spinner is showing. waiting and hideWaiting use null to mark "no
     * dialog".
     */
    protected ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_produce_pruchased_verify);

        Intent intent = getIntent();

        try {
            mToVerifiedOrder = JSON.parseObject(intent.getStringExtra("data"));

        } catch (Exception e) {
            e.printStackTrace();
        }

        mLineData = new ArrayList<Map<String, Object>>();

        mInflater = (LayoutInflater) getApplicationContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);

        // This must come first, because it looks up mLineListView and verifyBtn. initListListener
        // then sets a listener on that list, and procVerifySucc hides that button.
        initLineList();

        initListListener();
        initHeaderSection();

        // 判断订单的状态
        if (mToVerifiedOrder.containsKey("verify_s")) {
            try {
                // Compares the value's text, so both a numeric 2 and the string "2" count as
                // verified.
                if (mToVerifiedOrder.get("verify_s").toString().equals("2")) {
                    // 说明该订单已经确认成功了
                    procVerifySucc();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Called at start and again after every line edit, so need_pay shows the total that
     * updateDataSrc recomputed.
     */
    private void updateHeadData() throws JSONException {
        if (mToVerifiedOrder.getString("send_time") != null) {
            String send_time_t = mToVerifiedOrder.getString("send_time");
            TextView send_time = (TextView) findViewById(R.id.send_time);
            send_time.setText(AbladeApp.getInstance().getMMDD(send_time_t));
        }
        String create_time_t = mToVerifiedOrder.getString("created_at");
        TextView c_name = (TextView) findViewById(R.id.c_name);
        TextView addr = (TextView) findViewById(R.id.addr);
        TextView mob = (TextView) findViewById(R.id.mob);

        c_name.setText(mToVerifiedOrder.getString("c_name"));
        addr.setText(mToVerifiedOrder.getString("addr"));
        mob.setText(mToVerifiedOrder.getString("mob"));

        TextView userid = (TextView) findViewById(R.id.userid);
        TextView create_time = (TextView) findViewById(R.id.create_time);
        TextView need_pay = (TextView) findViewById(R.id.need_pay);

        userid.setText(AbladeApp.getInstance().getUserNameById(mToVerifiedOrder.getString("userid")));

        create_time.setText(AbladeApp.getInstance().getTime(create_time_t));
        need_pay.setText("￥" + mToVerifiedOrder.getString("price"));
    }

    /**
     * 初始化订单头信息
     */
    private void initHeaderSection() {
        try {

            updateHeadData();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 向数据源列表中添加数据
     */
    private void updateLineData() throws JSONException {
        // Clearing first means repeated calls rebuild the list rather than appending duplicates.
        mLineData.clear();

        JSONArray lines = mToVerifiedOrder.getJSONArray("lines");

        for (int i = 0; i < lines.size(); i++) {
            Map<String, Object> kv = new HashMap<String, Object>();

            // Copies the line's entries into a fresh HashMap. The row cast in the click listeners
            // depends on this type.
            kv.putAll(lines.getJSONObject(i));
            mLineData.add(kv);
        }
    }

    /**
     * 初始化订单项列表
     */
    private void initLineList() {
        try {

            updateLineData();

            mLineListView = (ListView) findViewById(R.id.to_verified_list_view);

            verifyBtn = (Button) findViewById(R.id.btn_verify_order);

            // to control the verifyBtn
            initVerifyBtn();


            // Editable row layout. setVerifiedList reuses the same data and keys with a read-only
            // row layout.
            mAdapter = new SimpleAdapter(
                    this,
                    mLineData,
                    R.layout.simple_list_item_purchased,
                    mLineShowKeys,
                    new int[]{
                            R.id.item_name,
                            R.id.item_price,
                            R.id.item_number,
                    }
            );

            mLineListView.setAdapter(mAdapter);

            // The list's height is set from its rows, so this is repeated after every data change
            // and adapter swap.
            AbladeApp.getInstance().setListViewHeightBasedOnChildren(mLineListView, 46);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the editing listener from initListListener. After verification, a tap shows a
     * detail popup instead of opening the modify screen.
     */
    private void setVerifiedList() {
        try {

            mAdapter = null;

            mAdapter = new SimpleAdapter(
                    this,
                    mLineData,
                    R.layout.simple_list_item_verified_order,
                    mLineShowKeys,
                    new int[]{
                            R.id.item_name,
                            R.id.item_price,
                            R.id.item_number,
                    }
            );

            mLineListView.setAdapter(mAdapter);

        } catch (Exception e) {
            e.printStackTrace();
        }

        mLineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                try {
                    // Positions below getHeaderViewsCount belong to header views, not data rows.
                    if (position >= mLineListView.getHeaderViewsCount()) {

                        HashMap<String, Object> kv = (HashMap<String, Object>) mLineListView.getItemAtPosition(position);
                        showItemDetail(kv);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        AbladeApp.getInstance().setListViewHeightBasedOnChildren(mLineListView, 46);
    }


    private void showItemDetail(HashMap<String, Object> kv) {

        // Any open popup is closed first, so only one exists at a time. A null mPopWindow is what
        // onBackPressed checks.
        if (mPopWindow != null) {
            mPopWindow.dismiss();
            mPopWindow = null;
        }

        final HashMap<String, Object> item = kv;
        mPopView = mInflater.inflate(R.layout.popup_verified_detail_layout, null);


        Button cnf = (Button) mPopView.findViewById(R.id.item_detail_cnf);
        cnf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPopWindow != null) {
                    mPopWindow.dismiss();
                    mPopWindow = null;

                }
            }
        });



        // 初始化弹出层数据
        TextView name = (TextView) mPopView.findViewById(R.id.item_detail_name);
        TextView code = (TextView) mPopView.findViewById(R.id.item_detail_code);
        TextView spec = (TextView) mPopView.findViewById(R.id.item_detail_spec);
        TextView color = (TextView) mPopView.findViewById(R.id.item_detail_color);
        TextView price = (TextView) mPopView.findViewById(R.id.item_detail_price);
        TextView num = (TextView) mPopView.findViewById(R.id.item_detail_number);

        try {


            // Each field is filled only when its key exists; otherwise the layout's default text
            // stays.
            if (item.containsKey("name")) {
                name.setText(item.get("name").toString());
            }

            if (item.containsKey("code")) {
                code.setText(item.get("code").toString());
            }
            if (item.containsKey("spec")) {
                spec.setText(item.get("spec").toString());
            }
            if (item.containsKey("color")) {
                color.setText(item.get("color").toString());
            }
            if (item.containsKey("price")) {
                price.setText("￥" + item.get("price").toString());
            }
            if (item.containsKey("num")) {
                num.setText(item.get("num").toString());
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }


        // show popWindow
        mPopWindow = new PopupWindow(mPopView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopWindow.setFocusable(true);
        mPopWindow.setOutsideTouchable(true);
        mPopWindow.setAnimationStyle(R.style.AnimationPopup);
        mPopWindow.showAtLocation((View) findViewById(R.id.order_to_verify_main), Gravity.CENTER_HORIZONTAL, 0, 0);

    }


    /**
     * 注册点击事件，主要用来进行弹出编辑窗口
     */
    private void initListListener() {
        // Matches the tapped row to the order's JSON line by "_id". It sends the order id and that
        // line's JSON to the modify screen. If no line matches, the "line" extra is simply absent.
        // The result arrives in onActivityResult.
        mLineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    if (position >= mLineListView.getHeaderViewsCount()) {
                        // The cast assumes "_id" is stored as a string in the row map.
                        String _id = (String) ((HashMap<String, Object>) mLineListView.getItemAtPosition(position)).get("_id");
                        Intent intent = new Intent(PurchasedVerifyActivity.this, PurchasedModifyActivity.class);

                        intent.putExtra("post_id", mToVerifiedOrder.getString("_id"));

                        JSONArray lines = mToVerifiedOrder.getJSONArray("lines");

                        for (int i = 0; i < lines.size(); i++) {
                            // equals succeeds only when the JSON value is a String, like the _id
                            // taken from the row.
                            if (lines.getJSONObject(i).get("_id").equals(_id)) {
                                intent.putExtra("line", lines.getJSONObject(i).toString());
                                break;
                            }
                        }

                        startActivityForResult(intent, 0);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sets the click handler, then clears the cart once during setup; the clear does not depend on
     * any click.
     */
    private void initVerifyBtn() {
        verifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                JSONObject body = AbladeApp.getInstance().getAppid();

                try {
                    body.put("id", mToVerifiedOrder.getString("_id"));
                    body.put("resource", "SsOrderGoods");

                    // Sends 2, the same value that onCreate treats as already verified.
                    body.put("verify_s", 2);


                    BCHttpService svc = new BCHttpService("/verify/verify.json", BCHttpService.HttpRequestType.POST);

                    // The reply goes to resultHandler, errorHandler or faultHandler on this
                    // activity, and each of them dismisses the spinner.
                    svc.setCallback(PurchasedVerifyActivity.this);

                    svc.send(body);

                    // Shown after send is called; a JSONException thrown before this point means
                    // no spinner appears.
                    waiting();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        AbladeApp.getInstance().clearmCart();
    }

    protected final void waiting() {
        // The null check stops repeated taps from stacking dialogs.
        if (mDialog == null) {
            mDialog = ProgressDialog.show(this, "", Constants.loading, true);
        }
    }

    private final void hideWaiting() {
        try {
            // Any error from dismiss is caught and printed, so callers such as onDestroy and
            // procVerifySucc carry on.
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
        // Dismissed before destruction so the dialog does not outlive the activity window.
        hideWaiting();
        super.onDestroy();
    }

    /**
     * 更新数据源列表中的相应数据
     */
    private void updateDataSrc(String line_id, int num, float price) {
        // Finds the row by _id. A num of 0 removes it; otherwise num and price are stored as
        // strings. The break right after remove is needed, because continuing the for-each over a
        // modified list would throw ConcurrentModificationException.
        for (Map<String, Object> kv : mLineData) {
            if (kv.get("_id").toString().equals(line_id)) {
                if (num == 0) {
                    mLineData.remove(kv);
                } else {
                    kv.put("num", "" + num);
                    kv.put("price", "" + price);
                }
                break;
            }
        }

        // 更新总金额信息
        float money = 0;

        // The total is the sum of num × price. For example, rows (2, "3.5") and (1, "10") give 7.0
        // + 10.0 = 17.0. A num that is not an integer string, such as "2.0", makes parseInt throw,
        // and nothing here catches it.
        for (Map<String, Object> kv : mLineData) {
            int n = Integer.parseInt(kv.get("num").toString());
            float p = Float.parseFloat(kv.get("price").toString());

            money += n * p;
        }

        try {
            // Stored as a float; updateHeadData reads it back with getString for the need_pay
            // label.
            mToVerifiedOrder.put("price", money);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mAdapter.notifyDataSetChanged();
        AbladeApp.getInstance().setListViewHeightBasedOnChildren(mLineListView, 46);

        // Refreshes the header so the new total appears.
        updateHeadData();
    }

    /**
     * Replaces the matching line in the order JSON, so the next tap on that row sends the edited
     * version to the modify screen. Without a matching _id, the order stays unchanged.
     */
    public void updateline(JSONObject line) {
        // update the mToVerifiedOrder

        JSONArray lines = mToVerifiedOrder.getJSONArray("lines");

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
        // Any result except RESULT_CANCELED is treated as an edited line, and requestCode is not
        // checked. The returned intent must carry the line JSON under "data".
        if (resultCode != RESULT_CANCELED) {
            // 说明是从修改返回来的
            String line_str = data.getStringExtra("data");
            JSONObject line = JSON.parseObject(line_str);

            // 将返回数据更新到本地
            updateline(line);
            // 更新listview的数据显示
            updateDataSrc(line.getString("_id"), line.getIntValue("num"), line.getFloatValue("price"));
        }
    }

    /**
     * 订单确认成功后的界面UI处理。比如隐藏验证按钮，锁定修改按钮等。
     */
    private void procVerifySucc() {
        // Reached both from onCreate for already-verified orders and from resultHandler.
        // hideWaiting does nothing when no dialog is showing.
        hideWaiting();
        verifyBtn.setVisibility(View.GONE);

        // list 不再是修改
        setVerifiedList();

        AbladeApp.getInstance().clearmCart();
    }

    @Override
    public void onBackPressed() {
        // 如果有弹出窗口则直接关闭弹出窗口
        if (mPopWindow != null) {
            mPopWindow.dismiss();
            mPopWindow = null;
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public void resultHandler(JSON result) {
        String data = result.toJSONString();

        Log.d(TAG, data);

        procVerifySucc();
    }

    @Override
    public void errorHandler(String errorMsg) {
        // Only the spinner is removed. The button stays visible, so the user can try again.
        hideWaiting();
    }

    @Override
    public void faultHandler(String faultMsg) {
        // Handled the same way as errorHandler.
        hideWaiting();
    }
}
