/*
 * Fetches production tasks for a chosen time window from an HTTP endpoint, shows them in a list,
 * filters them locally as the user types, and opens a detail activity for a tapped task. onCreate
 * binds QueryOrderAdapter to mData and starts the first request. BCHttpService then calls
 * resultHandler, which rebuilds mData from the returned JSONArray, keeps that array in mOrders and
 * sorts rows by sn. Typing rebuilds a filtered list inside mListContainer through a ViewStub and
 * setUIElements. Any tapped row resolves its sn, and startOrderVerify finds the matching raw
 * object in mOrders to pass to TaskTabActivity. The spinner popup changes mSpinnerSelected and
 * fetches again.
 */
package com.oblanor.erp.produce;

import android.app.Activity;
import android.app.AlertDialog;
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

public class QueryProduceTaskActivity extends Activity implements AdapterView.OnItemClickListener,  BCHttpResultInterface {

    /**
     * Log tag used when a request is sent in getProduceTask.
     */
    private final String TAG = "QueryProduceTaskActivity";
    private EditText mSearchName;
    private ImageView mRefreshBtn;
    private ProgressBar mProgressBar;
    /**
     * Adapter over mData for the main list; it is notified after each rebuild in updateDataSrc.
     */
    SimpleAdapter mAdapter = null;

    private ListView mListView;
    LinearLayout mListContainer;
    ViewStub mViewStub;

    /**
     * Display rows built from the last response: each map copies every key of one task object,
     * with created_at already formatted. The main adapter and the search filter both read it.
     */
    ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
    /**
     * Raw array from the last array result, searched by sn in startOrderVerify; it stays null
     * until the first array result arrives.
     */
    private JSONArray mOrders;

    /**
     * Index into mOpts. It starts at 1, so the first fetch and the spinner label use the second
     * option, which getProduceTask sends as time_ago 4.
     */
    private int mSpinnerSelected = 1;
    private LayoutInflater mInflater;
    private Button mSpinner;
    private PopupWindow popupWindow;
    /**
     * Spinner labels; the clicked position becomes mSpinnerSelected.
     */
    private static final String[] mOpts = new String[]{ "今天", "最近7天","最近30天"};

    /**
     * Keys paired by position with mShowIds for FilterAdapter: key i goes to view id i.
     */
    private String[] mShowKeys = new String[] {"code", "name", "created_at"};
    private int[] mShowIds = new int[] {R.id.item_sn, R.id.item_name, R.id.item_time};
    /**
     * Static list backing the filtered list, cleared and refilled on each search; being static, it
     * is shared by every instance of this activity.
     */
    static ArrayList<HashMap<String, Object>> mHistoryData = new ArrayList<HashMap<String, Object>>();
    private ListView mHistoryListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_order_query);
        super.onCreate(savedInstanceState);

        mListView = (ListView)findViewById(R.id.list_view);
        mListView.setOnItemClickListener(this);
        mSearchName = (EditText) findViewById(R.id.search_txt);
        mListContainer = (LinearLayout)findViewById(R.id.list_view_container);

        // QueryOrderAdapter binds code, name and created_at to the three text views and adds a
        // status icon.
        mAdapter = new QueryOrderAdapter(this, mData, R.layout.simple_list_item_order_query,
                new String[] {"code", "name", "created_at"},
                new int[] {R.id.item_sn, R.id.item_name, R.id.item_time});
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        initRefreshBtn();
        // The request is asynchronous; rows appear later through resultHandler. initSpinner must
        // still run before any spinner click, because it sets mInflater and mSpinner.
        getProduceTask(mSpinnerSelected);
        initSearchListener();
        initSpinner();

    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    /**
     * Called from resultHandler. It hides the progress bar and first empties the list and
     * notifies, so stale rows vanish even when the result is not an array. Only a JSONArray fills
     * rows; other JSON types leave the list empty and mOrders unchanged. An empty array shows a
     * toast. An exception during conversion is printed and leaves mData with the rows built so
     * far.
     */
    private void updateDataSrc(JSON data) {
        hideWaiting();

        mData.clear();
        mAdapter.notifyDataSetChanged();
        boolean isArray = (data instanceof JSONArray);

        try {
            if (isArray) {
                mOrders = (JSONArray)data;
                if (!mOrders.isEmpty()) {
                    Iterator itr = mOrders.iterator();
                    while (itr.hasNext()) {
                        HashMap<String, Object> kv = new HashMap<String, Object>();
                        JSONObject item = (JSONObject)itr.next();
                        for (Iterator<String> keyItr = item.keySet().iterator(); keyItr.hasNext();) {
                            String k = keyItr.next();
                            if (k.equals("created_at")) {
                                // Only created_at is reformatted through AbladeApp.getTime; every
                                // other value is copied unchanged.
                                kv.put(k, AbladeApp.getInstance().getTime(item.get(k).toString()));
                                continue;
                            }
                            kv.put(k, item.get(k));
                        }
                        mData.add(kv);
                    }

                    // Sorts descending by string order of sn, not numeric order: "9" comes before
                    // "10" because "9" compares greater than "10".
                    Collections.sort(mData, new Comparator<HashMap<String,Object>>() {
                        @Override
                        public int compare(HashMap<String, Object> o1, HashMap<String, Object> o2) {
                            return o2.get("sn").toString().compareTo(o1.get("sn").toString());
                        }
                    });
                    // Notified after sorting so the list shows the final order.
                    mAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, "生产任务！", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    private void initSearchListener() {
        mSearchName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            // Runs on every edit: it clears the container, filters mData and builds a new list.
            // The query is lowercased and matched against the lowercased code, the pinyin of the
            // name, and the raw name. For example, "AB" becomes "ab" and matches code "XAB1". An
            // empty query matches every row, because indexOf("") returns 0, so clearing the box
            // restores the full list.
            public void afterTextChanged(final Editable s) {
                mListContainer.removeAllViews();

                final ArrayList<HashMap<String, Object>> tempData = new ArrayList<HashMap<String, Object>>();
                // A row without name or code throws here; the exception is printed and tempData
                // keeps only the rows matched before it.
                try{
                    for (HashMap<String, Object> kv : mData){
                        final String ori_c_name = kv.get("name").toString();
                        String c_name = AbladeApp.Ch2Pinyin(ori_c_name);
                        String k = s.toString().toLowerCase();
                        if (kv.get("code").toString().toLowerCase().indexOf(k) != -1 ||  c_name.indexOf(k) != -1
                                || ori_c_name.indexOf(k)!= -1) {
                            tempData.add(kv);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A new ViewStub is built on each edit. The listener must be set before inflate(),
                // because inflate calls it at once with the inflated view, which then receives the
                // filtered rows.
                mViewStub = new ViewStub(QueryProduceTaskActivity.this, R.layout.list_view_container);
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
     * Reads the sn of the tapped row from the adapter's item. If sn is missing, the exception is
     * printed and the tap is ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        try{
            @SuppressWarnings("unchecked")
            String sn = ((HashMap<String, Object>)mListView.getItemAtPosition(position)).get("sn").toString();
            onItemSelected(sn);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    private void onItemSelected(String sn) {
        startOrderVerify(sn);
    }

    /**
     * Copies the filtered rows into mHistoryData, finds R.id.list_view through the activity's view
     * tree and attaches a FilterAdapter with the produce_material row layout. Taps use the same
     * onItemSelected path as the main list. Nothing happens when the inflated view is null.
     */
    private void setUIElements(View v, final ArrayList<HashMap<String, Object>> tmpData) {
        if (null != v) {
            mHistoryData.clear();
            mHistoryData.addAll(tmpData);
            mHistoryListView = (ListView)findViewById(R.id.list_view);
            FilterAdapter adapter = new FilterAdapter(this, mHistoryData,
                    R.layout.simple_list_item_produce_material, mShowKeys, mShowIds);
            mHistoryListView.setAdapter(adapter);
            mHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try{
                        @SuppressWarnings("unchecked")
                        String sn = ((HashMap<String, Object>)mHistoryListView.getItemAtPosition(position)).get("sn").toString();
                        onItemSelected(sn);
                    } catch(Exception e){
                        e.printStackTrace();
                    }
                }
            });
            registerForContextMenu(mHistoryListView);
        }
    }

    /**
     * Static SimpleAdapter whose getView binds code, name, created_at and a status icon itself
     * through a ViewHolder, without calling super.getView.
     */
    private static class FilterAdapter extends SimpleAdapter  {
        static class ViewHolder {
            TextView sn;
            TextView name;
            TextView time;
            ImageView state;
            ImageView arrow;
        }
        private LayoutInflater mInflater;
        private Context mCtxt;
        @SuppressWarnings("unchecked")
        public FilterAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.mInflater = LayoutInflater.from(context);
            this.mCtxt = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A view is inflated only when none is recycled. The holder is cached in the view's
            // tag, so a recycled row skips the findViewById lookups.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.simple_list_item_produce_material, null);

                holder = new ViewHolder();
                holder.sn = (TextView) convertView.findViewById(R.id.item_sn);
                holder.name = (TextView) convertView.findViewById(R.id.item_name);
                holder.time = (TextView)convertView.findViewById(R.id.item_time);
                holder.state = (ImageView)convertView.findViewById(R.id.item_img_state);
                holder.arrow = (ImageView)convertView.findViewById(R.id.image_arrow);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            @SuppressWarnings("unchecked")
            HashMap<String, Object> kv = (HashMap<String, Object>)getItem(position);
            holder.sn.setText(kv.get("code").toString());
            holder.name.setText(kv.get("name").toString());
            holder.time.setText(kv.get("created_at").toString());

            // Status becomes an icon through getImgIdByStatus; status must be present, since
            // toString is called on it.
            int img_id = getImgIdByStatus(kv.get("status").toString());
            holder.state.setBackgroundDrawable(mCtxt.getResources().getDrawable(img_id));
            holder.arrow = (ImageView)convertView.findViewById(R.id.image_arrow);
            return convertView;
        }
    }

    /**
     * Searches mOrders in order for the first object whose sn string equals the given one and
     * sends that object's JSON text as the "data" extra. If none matches, TaskTabActivity starts
     * without the extra.
     */
    private void startOrderVerify(String sn) {
        String data = null;
        for (Object o : mOrders) {
            if (sn.equals(((JSONObject)o).get("sn").toString())){
                data = o.toString();
                break;
            }
        }

        Intent intent = new Intent(this, TaskTabActivity.class);
        if (null != data) {
            intent.putExtra("data", data);
        }
        startActivity(intent);
    }

    /**
     * Maps "0", "1" and "2" to produce_0, produce_1 and produce_2; any other status keeps the
     * order_status_0 drawable. status must be non-null, because equals is called on it.
     */
    static int getImgIdByStatus(String status) {
        int img_id = R.drawable.order_status_0;
        if (status.equals("0")) {
            img_id = R.drawable.produce_0;
        }
        if (status.equals("1")) {
            img_id = R.drawable.produce_1;
        }
        if (status.equals("2")) {
            img_id = R.drawable.produce_2;
        }
        return img_id;
    }

    /**
     * Sets the label to the fixed prefix plus the current option, e.g. index 1 shows the second
     * entry of mOpts.
     */
    public void initSpinner() {
        mInflater = getLayoutInflater();
        mSpinner = (Button)findViewById(R.id.spinner);
        mSpinner.setText("生产： " + mOpts[mSpinnerSelected]);
    }

    /**
     * Builds a new popup on each click, as wide as the button, and flips the arrow icon up. The
     * dismiss listener flips it back. Choosing an option stores its index, relabels the button,
     * fetches again and closes the popup.
     */
    public void onSpinnerClick(View v){
        mSpinner.setCompoundDrawablesWithIntrinsicBounds(null, null,
                getResources().getDrawable(R.drawable.title_tag_up), null);
        View view = mInflater.inflate(R.layout.popup_opt_layout, null);
        popupWindow = new PopupWindow(view, mSpinner.getWidth(),  ViewGroup.LayoutParams.WRAP_CONTENT);
        final ListView list = (ListView) view.findViewById(R.id.list);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,  R.layout.simple_list_item_1, R.id.text1, mOpts);
        list.setAdapter(adapter);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.popmenu_bg));
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                String data = list.getItemAtPosition(position).toString();
                mSpinnerSelected = position;
                mSpinner.setText( "生产： " +data);
                getProduceTask(mSpinnerSelected);
                dismissPopupWindow();
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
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
     * Resets the arrow even when the popup is already closed.
     */
    private void dismissPopupWindow() {
        if (null != popupWindow && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        toggleSpinnerNormal();
    }

    private void initRefreshBtn() {
        mProgressBar = (ProgressBar)findViewById(R.id.refresh_progress);
        mRefreshBtn = (ImageView)findViewById(R.id.refresh_btn);
    }

    /**
     * Swaps the refresh button for the progress bar while a request is pending; hideWaiting swaps
     * them back.
     */
    private void waiting() {
        mProgressBar.setVisibility(View.VISIBLE);
        mRefreshBtn.setVisibility(View.GONE);
    }

    private void hideWaiting() {
        mProgressBar.setVisibility(View.GONE);
        mRefreshBtn.setVisibility(View.VISIBLE);
    }

    /**
     * A null result from getAppid shows an error dialog and sends no request. Otherwise, for
     * example, id 2 is sent as time_ago 3. An id outside 0..2 leaves i at 0.
     */
    private void getProduceTask(int id) {
        JSONObject para = AbladeApp.getInstance().getAppid();
        if (null == para){
            new AlertDialog.Builder(QueryProduceTaskActivity.this).setTitle("网络错误")
            .setNegativeButton("取消", null).setMessage("请重新登录").show();
        } else {
            // Map the spinner option to the server's time_ago code
            int i = 0;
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
            }
            waiting();
            para.put("time_ago", i);
            BCHttpService svc = new BCHttpService("/erp/produce_task.json",
                    BCHttpService.HttpRequestType.GET);
            svc.setCallback(this);
            // Asynchronous; the reply arrives through resultHandler, errorHandler or faultHandler,
            // each of which hides the progress bar.
            svc.send(para);
            Log.d(TAG, "getProduceTask send para " + para);
        }
    }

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
        updateDataSrc(result);
    }

    /**
     * Passes the error text with a fixed network-failure suffix to AlterDialogException;
     * faultHandler does the same for faults.
     */
    @Override
    public void errorHandler(String errorMsg) {
        hideWaiting();
        new AlterDialogException(QueryProduceTaskActivity.this, errorMsg + "操作失败，请检查网络并重试");
    }

    @Override
    public void faultHandler(String faultMsg) {
        hideWaiting();
        new AlterDialogException(QueryProduceTaskActivity.this, faultMsg + "操作失败，请检查网络并重试");
    }
    /**
     * Fetches again with the current time window.
     */
    public void onRefresh(View v) {
        getProduceTask(mSpinnerSelected);
    }

    /**
     * Inner adapter: super.getView binds the three text fields from the from/to arrays, then the
     * row's status sets the item_img_state icon.
     */
    class QueryOrderAdapter extends SimpleAdapter {
        Context mCtxt;
        public QueryOrderAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.mCtxt = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String status = ((HashMap<String, Object>)getItem(position)).get("status").toString();
            int img_id = getImgIdByStatus(status);
            View view = super.getView(position, convertView, parent);
            ImageView st = (ImageView)view.findViewById(R.id.item_img_state);
            st.setBackgroundDrawable(mCtxt.getResources().getDrawable(img_id));
            return view;
        }
    }
}
