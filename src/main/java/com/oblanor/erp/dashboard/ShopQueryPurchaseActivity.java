/*
 * Lists purchase charge records fetched from the "/charge.json" service for a chosen time range,
 * and lets the user search them and open one in a detail screen. onCreate binds QueryOrderAdapter
 * to mData and starts a fetch; resultHandler then calls updateDataSrc, which keeps the raw
 * JSONArray in mCharges and copies each record into mData sorted by order_sn. Typing in the search
 * box filters mData into a newly inflated list backed by the static mHistoryData and
 * FilterAdapter. A tap on either list finds the raw record in mCharges by order_sn and passes it
 * to QueryChargeDetailActivity. The spinner popup changes the range and fetches again, with the
 * progress bar shown until a callback arrives.
 */
package com.oblanor.erp.dashboard;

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
import android.view.ViewStub.OnInflateListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.base.BCHttpService;
import com.oblanor.base.BCHttpService.HttpRequestType;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.R;
import com.oblanor.erp.comp.AlterDialogException;
import com.oblanor.erp.comp.CommonSimpleAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopQueryPurchaseActivity extends Activity implements OnItemClickListener, BCHttpResultInterface {
  private final String TAG = "ShopQueryPurchaseActivity";
  private LayoutInflater mInflater;
  private ListView mListView;
  private ProgressBar mProgressBar;
  private ImageView mRefreshBtn;
  private PopupWindow popupWindow;
  SimpleAdapter mAdapter = null;
  /**
   * Rows shown by the main list; it is cleared and refilled in place on every result so mAdapter
   * keeps pointing at the same list.
   */
  ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
  private boolean mDataFetched = true;
  private Button mSpinner;
  private static final String[] mOpts = new String[] { "今天", "最近7天", "最近30天" };
  /**
   * Index into mOpts; starting at 1 makes the first load request the seven-day range and label the
   * button with mOpts[1].
   */
  private int mSpinnerSelected = 1;
  /**
   * Parallel to mShowIds: order_sn goes to item_sn, c_name to item_name and to_pay to item_time.
   */
  private String[] mShowKeys = new String[] { "order_sn", "c_name", "to_pay" };
  private int[] mShowIds = new int[] { R.id.item_sn, R.id.item_name, R.id.item_time };
  private EditText mSearchName;
  /**
   * Static so it is shared by every instance of this activity; it is cleared and refilled on each
   * search.
   */
  static ArrayList<HashMap<String, Object>> mHistoryData = new ArrayList<HashMap<String, Object>>();
  private ListView mHistoryListView;
  LinearLayout mListContainer;
  ViewStub mViewStub;
  private JSONArray mCharges;
  /**
   * Static because FilterAdapter is a static nested class and can only reach static members of the
   * outer class.
   */
  private static int mListItemId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setContentView(R.layout.activity_charge_query);
    super.onCreate(savedInstanceState);

    mListView = (ListView) findViewById(R.id.list_view);
    mListView.setOnItemClickListener(ShopQueryPurchaseActivity.this);
    mSearchName = (EditText) findViewById(R.id.search_txt);
    mListContainer = (LinearLayout) findViewById(R.id.list_view_container);

    mListItemId = R.layout.simple_list_item_charge_query;
    mAdapter = new QueryOrderAdapter(ShopQueryPurchaseActivity.this, mData, mListItemId, mShowKeys, mShowIds);
    mListView.setAdapter(mAdapter);

    mListView.setOnItemClickListener(this);

    initSearchListener();
    initRefreshBtn();
    initSpinner();

    getCharges(this.mSpinnerSelected);
  }

  @Override
  protected void onResume() {
    super.onResume();
    Log.d(TAG, "onResume");
  }

  @SuppressWarnings("unchecked")
  private void updateDataSrc(JSON result) {
    try {
      // Clearing and notifying first empties the list on screen even when the response has no
      // records and the method returns early.
      mData.clear();
      mAdapter.notifyDataSetChanged();
      // Only a JSONArray replaces mCharges; any other result leaves the previously stored array to
      // be listed again, and any exception on the way is caught and printed below.
      if (result instanceof JSONArray) {
        mCharges = (JSONArray) result;
        if (mCharges.isEmpty()) {
          Log.d(TAG, "no charge");
          return;
        }
      }

      for (Object charge : mCharges) {

        HashMap<String, Object> kv = new HashMap<String, Object>();
        JSONObject item = (JSONObject) charge;
        // Each record is copied into a plain HashMap so the adapters can read its fields by key.
        kv.putAll(item);

        mData.add(kv);
      }
      Log.d(TAG, "size: " + mData.size());
      Collections.sort(mData, new Comparator<HashMap<String, Object>>() {

        public int compare(HashMap<String, Object> o1, HashMap<String, Object> o2) {
          // Order numbers are compared as strings, so "10" sorts before "9".
          return o1.get("order_sn").toString().compareTo(o2.get("order_sn").toString());
        }
      });
      mAdapter.notifyDataSetChanged();
    } catch (Exception e) {
      e.printStackTrace();

    }
  }

  private void initSearchListener() {
    mSearchName.addTextChangedListener(new TextWatcher() {

      public void afterTextChanged(final Editable s) {
        // The whole list area is discarded on every keystroke and rebuilt below from the filtered
        // rows.
        mListContainer.removeAllViews();

        final ArrayList<HashMap<String, Object>> tempData = new ArrayList<HashMap<String, Object>>();

        try {
          for (HashMap<String, Object> kv : mData) {
            String ori_name = kv.get("c_name").toString();
            String c_name = AbladeApp.Ch2Pinyin(ori_name);

            // A row matches when the lowercased query occurs in the lowercased order number, in
            // the pinyin form of c_name, or in c_name itself; an empty query matches every row
            // because indexOf("") is 0.
            String k = s.toString().toLowerCase();
            if (kv.get("order_sn").toString().toLowerCase().indexOf(k) != -1 || c_name.indexOf(k) != -1
              || ori_name.indexOf(k) != -1) {
              tempData.add(kv);
            }
          }
        } catch (Exception e) {
          // A failing row ends the scan, so rows already matched are still shown.
          Log.d(TAG, e.getMessage());
        }

        // Rebuild the list area and show the filtered entries once it is inflated
        mViewStub = new ViewStub(ShopQueryPurchaseActivity.this, R.layout.list_view_container);

        mViewStub.setOnInflateListener(new OnInflateListener() {

          public void onInflate(ViewStub stub, View inflated) {
            ShopQueryPurchaseActivity.this.setUIElements(inflated, tempData);
          }
        });

        mListContainer.addView(mViewStub);

        // Inflating triggers onInflate, which binds tempData to the new list through
        // setUIElements.
        mViewStub.inflate();
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    });
  }

  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    try {
      @SuppressWarnings("unchecked")
      HashMap<String, String> kv = (HashMap<String, String>) mListView.getItemAtPosition(position);
      Log.d("onclick", kv.get("order_sn"));
      String order_sn = kv.get("order_sn").toString();
      startChargeDetail(order_sn);
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
    }
  }

  /**
   * Copies the filtered rows into mHistoryData, binds them with FilterAdapter to the list_view
   * found in the activity, and gives that list its own tap handler that opens the same detail
   * screen.
   */
  private void setUIElements(View v, ArrayList<HashMap<String, Object>> tmpData) {
    if (v != null) {
      mHistoryData.clear();
      mHistoryData.addAll(tmpData);

      mHistoryListView = (ListView) ShopQueryPurchaseActivity.this.findViewById(R.id.list_view);
      FilterAdapter adapter = new FilterAdapter(ShopQueryPurchaseActivity.this, mHistoryData, mListItemId, mShowKeys,
        mShowIds);
      mHistoryListView.setAdapter(adapter);
      mHistoryListView.setOnItemClickListener(new OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          try {
            @SuppressWarnings("unchecked")
            HashMap<String, String> kv = (HashMap<String, String>) mHistoryListView.getItemAtPosition(position);
            String order_sn = kv.get("order_sn").toString();
            Log.d("onclick", order_sn);
            startChargeDetail(order_sn);
          } catch (Exception e) {
            Log.e(TAG, e.getMessage());
          }
        }
      });

      registerForContextMenu(mHistoryListView);
    }
  }

  /**
   * Scans mCharges linearly for the record whose order_sn equals charge_sn and sends it as a JSON
   * string under the "data" extra; with no match the detail screen starts without that extra.
   */
  private void startChargeDetail(String charge_sn)
  {
    String data = null;
    for (Object charge : mCharges) {
      if (charge_sn.equals(((JSONObject)charge).get("order_sn"))) {
        data = charge.toString();
        break;
      }
    }

    Intent intent = new Intent(this, QueryChargeDetailActivity.class);

    if (data != null) {
      intent.putExtra("data", data);
    }

    startActivity(intent);
  }

  private void getCharges(int id) {
    JSONObject para = AbladeApp.getInstance().getAppid();

    // Map the selected spinner option to the server's time_ago code
    int time_ago = 0;
    // For example, the default selection 1 sends time_ago 4, option 0 sends 1, option 2 sends 3,
    // and any other index leaves 0.
    switch (id) {
    case 0:
      time_ago = 1;
      break;
    case 1:
      time_ago = 4;
      break;
    case 2:
      time_ago = 3;
      break;
    default:
      break;
    }

    para.put("time_ago", time_ago);

    BCHttpService svc = new BCHttpService("/charge.json", HttpRequestType.GET);
    svc.setCallback(this);
    svc.send(para);
    // The progress bar stays visible until resultHandler, errorHandler or faultHandler calls
    // hideWaiting.
    waiting();
  }

  private void initRefreshBtn() {
    mProgressBar = (ProgressBar) findViewById(R.id.refresh_progress);
    mRefreshBtn = (ImageView) findViewById(R.id.refresh_btn);
  }

  /**
   * waiting and hideWaiting swap the progress bar and the refresh icon so only one of them is
   * visible at a time.
   */
  private void waiting() {
    mProgressBar.setVisibility(View.VISIBLE);
    mRefreshBtn.setVisibility(View.GONE);
  }

  private void hideWaiting() {
    mProgressBar.setVisibility(View.GONE);
    mRefreshBtn.setVisibility(View.VISIBLE);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    Log.d(TAG, "onDestroy");
  }

  private void initSpinner() {
    mInflater = getLayoutInflater();

    mSpinner = (Button) findViewById(R.id.spinner);
    mSpinner.setText("财务: " + mOpts[mSpinnerSelected]);
  }

  /**
   * Flips the arrow on the button up and opens a dropdown of mOpts as wide as the button.
   */
  public void onSpinnerClick(View v) {
    mSpinner.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources()
      .getDrawable(R.drawable.title_tag_up), null);

    View view = mInflater.inflate(R.layout.popup_opt_layout, null);
    popupWindow = new PopupWindow(view, mSpinner.getWidth(), WindowManager.LayoutParams.WRAP_CONTENT);

    final ListView list = (ListView) view.findViewById(R.id.list);
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, R.id.text1, mOpts);
    list.setAdapter(adapter);

    // Being focusable and outside-touchable lets a tap outside the popup dismiss it, which fires
    // the dismiss listener that restores the arrow.
    popupWindow.setFocusable(true);
    popupWindow.setOutsideTouchable(true);
    popupWindow.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.popmenu_bg));
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        String data = list.getItemAtPosition(position).toString();
        // The chosen position becomes the new range and is fetched at once.
        mSpinnerSelected = position;

        mSpinner.setText("财务: " + data);
        getCharges(mSpinnerSelected);

        dismissPopupWindow();
      }
    });

    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

      public void onDismiss() {
        toggleSpinnerNormal();
      }
    });

    popupWindow.showAsDropDown(mSpinner, 0, 0);
  }

  private void toggleSpinnerNormal() {
    mSpinner.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.title_tag_down),
      null);
  }

  private void dismissPopupWindow() {
    if (popupWindow != null && popupWindow.isShowing()) {
      popupWindow.dismiss();
    }
    // The arrow is reset even when the popup was not showing.
    toggleSpinnerNormal();
  }

  @Override
  public void onBackPressed() {
    // Restores the refresh icon before the activity is left.
    hideWaiting();
    super.onBackPressed();
  }

  public void onBackClick(View v) {
    this.onBackPressed();
  }

  /**
   * Binds filtered rows with a ViewHolder cached in each row's tag, so reused rows skip the
   * findViewById lookups.
   */
  private static class FilterAdapter extends SimpleAdapter {

    static class ViewHolder {

      TextView sn;
      TextView name;
      TextView symbol;
      TextView time;
      ImageView state;
      ImageView arrow;
    }

    private LayoutInflater mInflater;
    private Context mCtxt;

    public FilterAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
      super(context, data, resource, from, to);
      mInflater = LayoutInflater.from(context);
      mCtxt = context;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;

      if (convertView == null) {

        // Uses the static mListItemId, the same row layout as the main list.
        convertView = mInflater.inflate(mListItemId, null);

        holder = new ViewHolder();
        holder.sn = (TextView) convertView.findViewById(R.id.item_sn);
        holder.name = (TextView) convertView.findViewById(R.id.item_name);
        holder.time = (TextView) convertView.findViewById(R.id.item_time);
        holder.state = (ImageView) convertView.findViewById(R.id.item_img_state);
        holder.arrow = (ImageView) convertView.findViewById(R.id.image_arrow);
        holder.symbol = (TextView) convertView.findViewById(R.id.symbol);

        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      HashMap<String, Object> kv = (HashMap<String, Object>) getItem(position);

      holder.sn.setText(kv.get("order_sn").toString());
      holder.name.setText(kv.get("c_name").toString());
      holder.symbol.setText("￥");
      // The amount to_pay goes into the item_time view after a fixed currency sign.
      holder.time.setText(kv.get("to_pay").toString());

      int img_id = R.drawable.pay_status0;

      // Status "1" selects pay_status1, "2" selects pay_status2, and any other value keeps
      // pay_status0; a row without a status field throws here.
      String status = kv.get("status").toString();

      if (status.equals("1")) {
        img_id = R.drawable.pay_status1;
      } else if (status.equals("2")) {
        img_id = R.drawable.pay_status2;
      }

      holder.state.setBackgroundDrawable(mCtxt.getResources().getDrawable(img_id));
      holder.arrow = (ImageView) convertView.findViewById(R.id.image_arrow);

      return convertView;
    }

  }

  public void resultHandler(JSON result) {
    hideWaiting();
    updateDataSrc(result);
    if (mHistoryListView != null) // a search shows its own list: filter the new data again
      mSearchName.setText(mSearchName.getText().toString());
  }

  public void errorHandler(String errorMsg) {
    hideWaiting();
    // Both failure callbacks build the same dialog with a fixed message asking the user to check
    // the network and retry.
    AlterDialogException ade = new AlterDialogException(ShopQueryPurchaseActivity.this, "操作失败，请检查网络并重试");
  }

  public void faultHandler(String faultMsg) {
    hideWaiting();
    AlterDialogException ade = new AlterDialogException(ShopQueryPurchaseActivity.this, "操作失败，请检查网络并重试");
  }

  /**
   * Lets the base adapter bind mShowKeys to mShowIds, then sets the status icon with the same
   * status mapping as FilterAdapter.
   */
  class QueryOrderAdapter extends CommonSimpleAdapter {

    Context mCtxt;

    public QueryOrderAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
      int[] to) {
      super(context, data, resource, from, to);
      mCtxt = context;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      HashMap<String, Object> kv = (HashMap<String, Object>) getItem(position);

      int img_id = R.drawable.pay_status0;
      String status = kv.get("status").toString();

      if (status.equals("1")) {
        img_id = R.drawable.pay_status1;

      } else if (status.equals("2")) {
        img_id = R.drawable.pay_status2;

      }

      // The status image is applied after the base view is built so it lands on the row actually
      // returned, whether new or reused.
      View view = super.getView(position, convertView, parent);

      ImageView st = (ImageView) view.findViewById(R.id.item_img_state);
      st.setBackgroundDrawable(mCtxt.getResources().getDrawable(img_id));

      return view;
    }
  }

  public void onRefresh(View v) {
    Log.d(TAG, "onRefresh");
    // Fetches again with the current range; the response replaces mData and reapplies any active
    // search through resultHandler.
    getCharges(mSpinnerSelected);
  }
}
