/*
 * Lists sample records fetched from the server for a chosen time range, lets the user filter them
 * by text, and opens a detail screen for the tapped record. onCreate binds mAdapter to mData and
 * calls getOrders. The network callback resultHandler passes the JSON array to updateDataSrc,
 * which flattens each object into a map, adds a "DY"-prefixed display number, formats created_at
 * and sorts by sn. Typing in the search box replaces the list with a FilterAdapter over the
 * matching rows. The popup reached through onSpinnerClick changes the time range and requests
 * again. A tap in either list is resolved to an sn, and the record is looked up in mSamples, which
 * holds the latest response.
 */
package com.oblanor.erp.produce;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.base.BCHttpService;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.R;
import com.oblanor.erp.comp.AlterDialogException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own list click listener and as the callback target of BCHttpService, so
 * resultHandler, errorHandler and faultHandler answer the request sent in getOrders.
 */
public class QuerySampleActivity extends Activity implements AdapterView.OnItemClickListener, BCHttpResultInterface {
    private final String TAG = "QueryPurchasedActivity";
    LinearLayout mListContainer;
    ViewStub mViewStub;
    private ListView mListView;
    private EditText mSearchName;
    SimpleAdapter mAdapter = null;
    private ProgressBar mProgressBar;
    private ImageView mRefreshBtn;
    private LayoutInflater mInflater;

    /**
     * Labels for the time-range popup. The chosen index is stored in mSpinnerSelected and mapped
     * to a server code in getOrders, so reordering these labels changes which range is requested.
     */
    private static final String[] mOpts = { "今天", "最近7天", "最近30天" };
    private PopupWindow popupWindow;
    private Button mSpinner;
    /**
     * Backing list shared with mAdapter. updateDataSrc clears and refills it in place, so the
     * adapter keeps the same reference, and the search filter reads its rows.
     */
    ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();

    /**
     * Defaults to index 1, so the first request from onCreate sends time_ago 4.
     */
    private int mSpinnerSelected = 1;
    /**
     * Key that identifies a record: sorting, search matching, tap handling and the lookup in
     * showDetail all read this field.
     */
    private String mKey = "sn";
    /**
     * mShowKeys and mShowIds are parallel, because SimpleAdapter binds the i-th map key to the
     * i-th view id, so both arrays must keep the same length and order.
     */
    private String[] mShowKeys = { "sn_show", "name", "created_at" };
    private int[] mShowIds = { R.id.sn_show, R.id.name, R.id.created_at };
    /**
     * The raw response array is kept so showDetail can pass the record's unflattened JSON to the
     * detail screen.
     */
    private JSONArray mSamples;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.activity_order_query);
        super.onCreate(savedInstanceState);
        mListView = (ListView) findViewById(R.id.list_view);
        mListView.setOnItemClickListener(this);
        mSearchName = (EditText) findViewById(R.id.search_txt);
        mListContainer = (LinearLayout) findViewById(R.id.list_view_container);

        // Stored in a static field so the static FilterAdapter can inflate the same row layout.
        list_item_layout_id = R.layout.simple_list_item_produce_sample;

        mAdapter = new SimpleAdapter(this, mData, list_item_layout_id, mShowKeys, mShowIds);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        // Must run before getOrders, because getOrders calls waiting(), which uses the progress
        // bar and refresh button looked up here.
        initRefreshBtn();
        getOrders(mSpinnerSelected);
        initSearchListener();
        // initSpinner also sets mInflater, which onSpinnerClick needs to build the popup.
        initSpinner();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Replaces the list contents with the records in data. The list is cleared and the adapter
     * notified first, so a non-array result or a parse failure leaves an empty list rather than
     * stale rows. Example: {sn: 12, name: "x", created_at: t} becomes a map with sn 12, sn_show
     * "DY12", name "x" and created_at formatted by getTime.
     */
    private void updateDataSrc(JSON data) {

        hideWaiting();
        mData.clear();
        mAdapter.notifyDataSetChanged();

        // Only a JSONArray is handled; any other JSON value leaves the list empty and mSamples
        // unchanged.
        if (data instanceof JSONArray)
            try {
                mSamples = (JSONArray) data;
                if (!mSamples.isEmpty()) {
                    Iterator itr = mSamples.iterator();
                    while (itr.hasNext()) {
                        HashMap<String, Object> kv = new HashMap<String, Object>();
                        JSONObject item = (JSONObject) itr.next();
                        Iterator _itr = item.keySet().iterator();
                        while (_itr.hasNext()) {
                            String k = (String) _itr.next();
                            // created_at is stored only in its formatted form; continue skips the
                            // raw put below.
                            if (k.equals("created_at")) {
                                kv.put(k, AbladeApp.getInstance().getTime(item.get(k).toString()));
                                continue;
                            } else if (k.equals("sn")) {
                                // sn falls through to the put below, so the map holds the raw sn
                                // for lookups and sn_show for display.
                                kv.put("sn_show", "DY" + item.get(k));
                            }
                            kv.put(k, item.get(k));
                        }
                        mData.add(kv);
                    }
                    // Sorts in descending order by comparing the string forms of the key, so the
                    // order is lexicographic: "9" comes before "10" because '9' is greater than
                    // '1'.
                    Collections.sort(mData, new Comparator<HashMap<String, Object>>() {

                        @Override
                        public int compare(HashMap<String, Object> o1, HashMap<String, Object> o2) {
                            return o2.get(mKey).toString().compareTo(o1.get(mKey).toString());
                        }
                    });
                    // Notified after the sort so the list shows rows in sorted order.
                    mAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, "无销售数据！", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Re-filters on every edit; only afterTextChanged does any work.
     */
    private void initSearchListener() {
        mSearchName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit removes every view in the container, the original list included, and
                // replaces them with a freshly inflated list.
                mListContainer.removeAllViews();
                final ArrayList<HashMap<String, Object>> tempData = new ArrayList<HashMap<String, Object>>();
                try {
                    for (HashMap<String, Object> kv : mData) {
                        String ori_c_name = kv.get("c_name").toString();
                        String c_name = AbladeApp.Ch2Pinyin(ori_c_name);
                        // Only the query is lowercased. It is matched against the lowercased sn,
                        // the pinyin form of c_name and the raw c_name. For example, "AB" becomes
                        // "ab" and matches an sn string containing "Ab".
                        String k = s.toString().toLowerCase();
                        // A record is kept if the query is a substring of any of the three fields.
                        // An empty query matches every record.
                        if ((kv.get(mKey).toString().toLowerCase().indexOf(k) != -1) || (c_name.indexOf(k) != -1) || ori_c_name.indexOf(k) != -1) {
                            tempData.add(kv);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The stub inflates list_view_container. The inflate listener must be set before
                // inflate(), because inflate() is what calls setUIElements with the filtered rows.
                mViewStub = new ViewStub(QuerySampleActivity.this, R.layout.list_view_container);
                mViewStub.setOnInflateListener(new ViewStub.OnInflateListener() {

                    @Override
                    public void onInflate(ViewStub stub, View inflated) {
                        setUIElements(inflated, tempData);
                    }
                });

                mListContainer.addView(mViewStub);
                mViewStub.inflate();

            }
        });

    }

    /**
     * Static, so it is shared by every instance of this activity. setUIElements clears and refills
     * it on each search, and the FilterAdapter reads from it.
     */
    static ArrayList<HashMap<String, Object>> mHistoryData = new ArrayList<HashMap<String, Object>>();
    private ListView mHistoryListView;
    private static int list_item_layout_id;

    /**
     * Resolves the tapped row's map to its sn and opens the detail screen. Any exception is
     * printed and the tap is ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        try {
            HashMap<String, Object> kv = (HashMap<String, Object>) mListView.getItemAtPosition(position);
            String sn = kv.get(mKey).toString();
            onItemSelected(sn);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onItemSelected(String sn) {
        showDetail(sn);
    }

    /**
     * Copies the filtered rows into mHistoryData and binds them to the list view found by id,
     * using a FilterAdapter. The list gets its own click handler, which also resolves a tap to an
     * sn.
     */
    private void setUIElements(View v, ArrayList<HashMap<String, Object>> tmpData) {
        if (v != null) {
            mHistoryData.clear();
            mHistoryData.addAll(tmpData);
            mHistoryListView = (ListView) findViewById(R.id.list_view);
            FilterAdapter adapter = new FilterAdapter(this, mHistoryData, list_item_layout_id, mShowKeys, mShowIds);
            mHistoryListView.setAdapter(adapter);
            mHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    try {
                        HashMap<String, Object> kv = (HashMap<String, Object>) mHistoryListView.getItemAtPosition(position);
                        String sn = kv.get(mKey).toString();
                        onItemSelected(sn);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

            registerForContextMenu(mHistoryListView);
        }
    }

    /**
     * A SimpleAdapter that binds rows itself in getView, reading sn_show, name and created_at from
     * each map instead of using the from/to mapping.
     */
    private static class FilterAdapter extends SimpleAdapter {

        private LayoutInflater mInflater;
        private Context mCtxt;

        public FilterAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            mInflater = LayoutInflater.from(context);
            mCtxt = context;
        }

        static class ViewHolder {
            TextView sn, name, time;
            ImageView arrow;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows are inflated and their child views cached in a ViewHolder set as the tag.
            // Recycled rows reuse the tag, so findViewById is not repeated on each bind.
            if (convertView == null) {
                convertView = mInflater.inflate(list_item_layout_id, null);
                holder = new ViewHolder();
                holder.sn = (TextView) convertView.findViewById(R.id.sn);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.time = (TextView) convertView.findViewById(R.id.create_time);
                holder.arrow = (ImageView) convertView.findViewById(R.id.image_arrow);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Returns the map at this position from the list given to the constructor, which is
            // mHistoryData.
            HashMap<String, Object> kv = (HashMap<String, Object>) this.getItem(position);
            holder.sn.setText(kv.get("sn_show").toString());
            holder.name.setText(kv.get("name").toString());
            holder.time.setText(kv.get("created_at").toString());
            return convertView;
        }
    }

    /**
     * Scans mSamples for the first object whose key, as a string, equals sn, and passes its JSON
     * text as the "data" extra. If nothing matches, the detail screen starts without the extra.
     */
    private void showDetail(String sn) {
        String data = null;
        for (Object o : mSamples) {
            if (sn.equals(((JSONObject) o).get(mKey).toString())) {
                data = o.toString();
                break;
            }
        }
        Intent intent = new Intent(this, SampleDetailActivity.class);
        if (data != null) {
            intent.putExtra("data", data);
        }
        startActivity(intent);
    }

    /**
     * Labels the button with the option at mSpinnerSelected and stores the inflater that the popup
     * needs.
     */
    public void initSpinner() {
        mInflater = getLayoutInflater();
        mSpinner = (Button) findViewById(R.id.spinner);
        mSpinner.setText("打样： " + mOpts[mSpinnerSelected]);

    }

    /**
     * Called from the layout. Each click builds a new popup as wide as the button, listing mOpts.
     * Picking an item stores its index, relabels the button, requests again and closes the popup.
     * The arrow icon points up while the popup is open.
     */
    public void onSpinnerClick(View v) {
        mSpinner.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.title_tag_up), null);
        final View view = mInflater.inflate(R.layout.popup_opt_layout, null);
        popupWindow = new PopupWindow(view, mSpinner.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        final ListView list = (ListView) view.findViewById(R.id.list);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, R.id.text1, mOpts);
        list.setAdapter(adapter);

        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popmenu_bg));
        // Focusable and outside-touchable, so a tap outside closes the popup and fires the dismiss
        // listener below, which restores the arrow.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                String data = list.getItemAtPosition(position).toString();
                mSpinnerSelected = position;
                mSpinner.setText("打样： " + data);
                getOrders(mSpinnerSelected);
                dismissPopupWindow();
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                toggleSpinnerNormal();
            }
        });
        popupWindow.showAsDropDown(mSpinner, 0, 0);
    }

    private void toggleSpinnerNormal() {
        mSpinner.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.title_tag_down), null);
    }

    /**
     * Restores the down arrow even when the popup is not showing.
     */
    private void dismissPopupWindow() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        toggleSpinnerNormal();
    }

    private void initRefreshBtn() {
        mProgressBar = (ProgressBar) findViewById(R.id.refresh_progress);
        mRefreshBtn = (ImageView) findViewById(R.id.refresh_btn);
    }

    /**
     * While a request is pending, the progress bar takes the refresh button's place; hideWaiting
     * swaps them back.
     */
    private void waiting() {
        mProgressBar.setVisibility(ProgressBar.VISIBLE);
        mRefreshBtn.setVisibility(ProgressBar.GONE);
    }

    private void hideWaiting() {
        mProgressBar.setVisibility(ProgressBar.GONE);
        mRefreshBtn.setVisibility(ProgressBar.VISIBLE);
    }

    /**
     * id is a popup index, not a server code. Without an app id from getAppid, an alert asks the
     * user to log in again and no request is sent.
     */
    private void getOrders(int id) {
        JSONObject para = AbladeApp.getInstance().getAppid();
        if (para == null)
            new AlertDialog.Builder(this).setTitle("网络错误").setNegativeButton("取消", null).setMessage("请重新登录").show();
        else {
            // map the spinner position to the server's time_ago code
            int i = 0;
            // Index 0 sends 1, index 1 sends 4, index 2 sends 3, and any other index sends 0.
            switch (id) {
            case 0:
                i = 1;
                break;
            case 1:
                i = 4;
                break;
            case 2:
                i = 3;
                break;
            default:
                break;
            }
            // Shown before sending; every callback path calls hideWaiting.
            waiting();
            para.put("time_ago", i);
            // GET request to the endpoint with para; its result arrives in resultHandler,
            // errorHandler or faultHandler on this activity.
            BCHttpService svc = new BCHttpService("/erp/raw_product.json", BCHttpService.HttpRequestType.GET);
            svc.setCallback(this);
            svc.send(para);
        }
    }

    /**
     * Hides the progress bar so it is not left showing when the user leaves.
     */
    @Override
    public void onBackPressed() {
        hideWaiting();
        super.onBackPressed();
    }

    public void onBackClick(View v) {
        hideWaiting();
        onBackPressed();
    }

    @Override
    public void resultHandler(JSON result) {
        // updateDataSrc also calls hideWaiting, so calling it twice is harmless.
        hideWaiting();
        updateDataSrc(result);
    }

    @Override
    public void errorHandler(String errorMsg) {
        // Errors and faults show the same network-failure dialog.
        hideWaiting();
        new AlterDialogException(this, "操作失败，请检查网络并重试");

    }

    @Override
    public void faultHandler(String faultMsg) {
        hideWaiting();
        new AlterDialogException(this, "操作失败，请检查网络并重试");
    }

    /**
     * Called from the layout; requests again with the current time range.
     */
    public void onRefresh(View v) {
        getOrders(mSpinnerSelected);
    }
}
