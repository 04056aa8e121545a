/*
 * Lists the cached products of one category and lets the user search them and open one for
 * purchase. initData copies the category kind and title from the intent into the shared Constants
 * fields, keeps products whose type or brand equals the title, and sorts them by code for the main
 * list. Typing in the search box filters those rows by code, name or the name's pinyin, and swaps
 * a freshly inflated list into a container, with the static mHistoryData as its rows. A tap on
 * either list looks the product up again by id and opens the buy screen, or the purchase screen in
 * the produce version.
 */
package com.oblanor.erp.order;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCUtil;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.Constants;
import com.oblanor.erp.R;
import com.oblanor.erp.comp.IndexAdapter;
import com.oblanor.erp.produce.PurchaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderCategoryActivity extends Activity
        implements AdapterView.OnItemClickListener {
    private static String TAG = "OrderCategoryActivity";

    private ListView               mListView;
    private EditText               mSearchName;
    SimpleAdapter mAdapter = null;
    /**
     * Rows for the main list, rebuilt by every initData call; each map carries code, id, name and
     * value, the last holding the price.
     */
    ArrayList<HashMap<String, Object>> mData =
            new ArrayList<HashMap<String, Object>>();

    private ListView                                    mHistoryListView;
    /**
     * Because this list is static, the search result rows are shared by every instance of this
     * activity and replaced on each search.
     */
    static ArrayList<HashMap<String, Object>> mHistoryData =
            new ArrayList<HashMap<String, Object>>();

    LinearLayout                              mListContainer;
    ViewStub                                  mViewStub;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_category);
        initData(intent);
        initList();
        initSearch();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent rebuilds the whole screen: the content view is set again, so any search
        // text and result list are dropped before the data is reloaded.
        setContentView(R.layout.activity_order_category);
        initData(intent);
        initList();
        initSearch();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    private void initList() {
        mListView = (ListView) findViewById(R.id.list_view);
        // Each row map feeds its code, name and value keys into the matching text views of the
        // row.
        mAdapter = new IndexAdapter(this, mData,
                        R.layout.simple_list_item_order,
                        new String[] {"code", "name", "value"},
                        new int[] {R.id.item_code, R.id.item_name, R.id.item_value},
                        "code");
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mAdapter.notifyDataSetChanged();
    }

    private void initSearch() {
        mSearchName = (EditText)findViewById(R.id.search_txt);
        mListContainer = (LinearLayout)findViewById(R.id.list_view_container);

        mSearchName.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Each text change discards the previous result list before a new one is built, so
                // at most one is shown.
                mListContainer.removeAllViews();

                final ArrayList<HashMap<String, Object>> tempData =
                        new ArrayList<HashMap<String, Object>>();
                try {
                    for (HashMap<String, Object> kv : mData) {
                        String ori_name = BCUtil.getNotNullString(kv.get("name")).toLowerCase();
                        String name = AbladeApp.Ch2Pinyin(ori_name);
                        // An empty query matches every row, since indexOf of an empty string
                        // returns 0.
                        String k = s.toString().toLowerCase();
                        // A row is kept when the lowercased query appears in its code, in its
                        // lowercased name, or in the Ch2Pinyin form of that name.
                        if (BCUtil.getNotNullString(kv.get("code")).toLowerCase().indexOf(k) != -1
                                || name.indexOf(k) != -1
                                || ori_name.indexOf(k) != -1) {
                            tempData.add(kv);
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                }

                mViewStub = new ViewStub(OrderCategoryActivity.this,
                        R.layout.list_view_container);
                mViewStub.setOnInflateListener(new ViewStub.OnInflateListener() {
                    @Override
                    public void onInflate(ViewStub stub, View inflated) {
                        setUIElements(inflated, tempData);
                    }
                });

                mListContainer.addView(mViewStub);
                // Inflating replaces the stub with the container layout and fires onInflate, which
                // passes the filtered rows to setUIElements.
                mViewStub.inflate();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }
        });
    }

    private void initData(Intent intent) {
        if (intent.hasExtra("type")) {
            // Extras overwrite the static category and title only when present, so a launch
            // without them reuses the values left by the previous one.
            Constants.category = intent.getStringExtra("type");
        }
        if (intent.hasExtra("title")) {
            Constants.title = intent.getStringExtra("title");
        }

        // Products come from the cache as one JSON array, and each element is cast to JSONObject.
        JSONArray products = AbladeApp.getInstance().mCacheManager.getJsonArray("products");

        mData.clear();
        for (Object p : products) {
            JSONObject pd = (JSONObject)p;
            HashMap<String, Object> kv = new HashMap<String, Object>();
            String type = BCUtil.getNotNullString(pd.getString("i_type"));
            String brand = BCUtil.getNotNullString(pd.getString("brand"));
            // && binds tighter than ||: with category "brand" and title "X", only products whose
            // brand is "X" pass, and a category other than "i_type" or "brand" leaves the list
            // empty.
            if (Constants.category.equals("i_type") && type.equals(Constants.title)
                    || Constants.category.equals("brand") && brand.equals(Constants.title)) {
                kv.put("code", pd.getString("code"));
                kv.put("id", pd.getString("_id"));
                kv.put("name", pd.getString("name"));
                kv.put("value", pd.getString("price"));
                mData.add(kv);
            }
        }

        Collections.sort(mData, new Comparator<HashMap<String, Object>>() {
            @Override
            public int compare(HashMap<String, Object> o1, HashMap<String, Object> o2) {
                // Codes compare as strings, so "A10" sorts before "A9".
                return o1.get("code").toString().compareTo(o2.get("code").toString());
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View v,
            int position, long id) {
        try {
            // The row map is read back from the list and its "id" is passed on; any failure here,
            // such as a bad cast, is only logged.
            onItemSelected(((HashMap<String, String>)mListView
                    .getItemAtPosition(position)).get("id"));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void onItemSelected(String id) {
        Intent intent = new Intent(this, OrderBuyActivity.class);
        // The produce version opens the purchase screen instead of the buy screen, with the same
        // extras.
        if (AbladeApp.isProduceVersion()) {
            intent = new Intent(this, PurchaseActivity.class);
        }
        JSONObject obj = AbladeApp.getInstance().mCacheManager.getJsonObj("products", id);

        Log.d(TAG, "onItemSelected id:" + id);
        // If the id is no longer in the cache, the screen is started without a "data" extra.
        if (obj != null)
            intent.putExtra("data", obj.toJSONString());
        startActivity(intent);
    }

    private void setUIElements(View v, ArrayList<HashMap<String, Object>> tmpData) {
        if (v != null) {
            // The static list is emptied and refilled, so its contents always match the latest
            // search.
            mHistoryData.clear();
            mHistoryData.addAll(tmpData);
            // The list is looked up through the activity, so the first view with this id anywhere
            // in the window is used.
            mHistoryListView = (ListView) findViewById(R.id.list_view);

            FilterAdapter adapter = new FilterAdapter(this, mHistoryData,
                    R.layout.simple_list_item_order,
                    new String[] {"code", "name", "value"},
                    new int[] {R.id.item_code, R.id.item_name, R.id.item_value});
            mHistoryListView.setAdapter(adapter);

            mHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    try {
                        HashMap<String, String> kv = (HashMap<String, String>)
                                mHistoryListView.getItemAtPosition(position);
                        onItemSelected(kv.get("id"));
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            });

            registerForContextMenu(mHistoryListView);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onBackClick(View v) {
        Log.d(TAG, "on back click");
        onBackPressed();
    }

    /**
     * Binds each result row by hand, setting code, name, price and a fixed currency sign, and
     * reuses recycled rows through a ViewHolder kept in the row's tag.
     */
    private static class FilterAdapter extends SimpleAdapter {
        private LayoutInflater mInflater;

        public FilterAdapter(Context context,
                List<? extends Map<String, ?>> data, int resource, String[] from,
                int[] to) {
            super(context, data, resource, from, to);

            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            // A ViewHolder keeps references to children views to avoid
            // unnecessary calls
            // to findViewById() on each row.
            if (convertView == null) {
                // No parent is passed, so the row is inflated without layout parameters from the
                // list.
                convertView = mInflater.inflate(R.layout.simple_list_item_order, null);

                holder = new ViewHolder();
                holder.code = (TextView)convertView.findViewById(R.id.item_code);
                holder.name = (TextView)convertView.findViewById(R.id.item_name);
                holder.value = (TextView)convertView.findViewById(R.id.item_value);
                holder.symbol = (TextView)convertView.findViewById(R.id.symbol);
                holder.img = (ImageView) convertView.findViewById(R.id.image_arrow);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // The item is the map at this position in the adapter's data list, which here is
            // mHistoryData.
            HashMap<String, String> kv = (HashMap<String, String>)getItem(position);

            holder.code.setText(kv.get("code"));
            holder.name.setText(kv.get("name"));
            holder.value.setText(kv.get("value"));
            holder.img = (ImageView) convertView.findViewById(R.id.image_arrow);
            holder.symbol.setText("￥");

            return convertView;
        }

        static class ViewHolder {
            TextView code;
            TextView name;
            TextView value;
            TextView symbol;
            ImageView img;
        }
    }
}
