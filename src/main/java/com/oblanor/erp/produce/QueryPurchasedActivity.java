/*
 * Shows a searchable list of orders fetched over HTTP for a chosen time window, and opens one
 * order in another screen when it is tapped. getOrders sends a GET request with this activity as
 * callback, and resultHandler passes the JSON reply to updateDataSrc. That method rebuilds the
 * display rows in mData, sorts them and keeps the raw array in mOrders for later lookup. Each text
 * change in the search box filters mData into a list inflated into a container. A popup under the
 * spinner button picks the time window and triggers a new fetch.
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
 * Acts as its own list click listener and its own HTTP callback, so every reply or failure from
 * getOrders comes back through resultHandler, errorHandler or faultHandler.
 */
public class QueryPurchasedActivity    extends Activity
        implements AdapterView.OnItemClickListener, BCHttpResultInterface {
  private final String TAG = QueryPurchasedActivity.class.getSimpleName();

  private ListView mHistoryListView;
  private ListView mListView;
  private EditText mSearchName;
  LinearLayout mListContainer;
  ViewStub mViewStub;
  SimpleAdapter mAdapter = null;
  /**
   * Display rows: one map per order, with the JSON fields plus the derived "sn_show" and
   * "stock_s_show" keys and a formatted "created_at".
   */
  ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
  private ProgressBar mProgressBar;
  private ImageView mRefreshBtn;
  private String[] mShowKeys;
  private int[] mShowIds;
  /**
   * Static, so it is shared by every instance of this activity; setUIElements refills it with the
   * current search matches.
   */
  static ArrayList<HashMap<String, Object>> mHistoryData = new ArrayList<HashMap<String, Object>>();

  /**
   * Labels for the time-window popup ("today", "last 7 days", "last 30 days"); getOrders maps the
   * selected index to a request value.
   */
  private final static String[] mOpts = {"今天", "最近7天", "最近30天"};
  private Button mSpinner;
  private LayoutInflater mInflater;
  private PopupWindow popupWindow;
  /**
   * Index into mOpts; the default 1 means the first fetch and the button label use the 7-day
   * option.
   */
  private int mSpinnerSelected = 1;

  /**
   * Raw reply array, kept so startOrderVerify can pass the full JSON of a tapped order; it stays
   * null until the first array reply arrives.
   */
  private JSONArray mOrders;
  /**
   * Order-number key used for sorting, search matching and finding the tapped order in mOrders.
   */
  private String mKey = "sn";

  @Override protected void onCreate(Bundle savedInstanceState) {
    setContentView(R.layout.activity_order_query);
    super.onCreate(savedInstanceState);

    mListView = (ListView) findViewById(R.id.list_view);
    mListView.setOnItemClickListener(this);
    mSearchName = (EditText) findViewById(R.id.search_txt);
    mListContainer = (LinearLayout) findViewById(R.id.list_view_container);

    String[] shownKeys = { "sn_show", "c_name", "created_at" };
    mShowKeys = shownKeys;
    int[] showIds = { R.id.item_sn, R.id.item_name, R.id.item_time };
    mShowIds = showIds;
    // The adapter holds mData itself, so the list updates by changing mData and calling
    // notifyDataSetChanged rather than by building a new adapter.
    mAdapter = new QueryOrderAdapter(this, mData, R.layout.simple_list_item_order_query, mShowKeys, mShowIds);
    mListView.setAdapter(mAdapter);
    mListView.setOnItemClickListener(this);
    initRefreshBtn();
    //update local data source
    getOrders(mSpinnerSelected);
    initSearchListener();
    initSpinner();
  }

  @Override protected void onResume() {
    super.onResume();
  }

  /**
   * Runs for every successful reply: it clears the old rows first, so a non-array reply leaves the
   * list empty and only hides the progress bar.
   */
  private void updateDataSrc(JSON data) {
    hideWaiting();
    mData.clear();
    mAdapter.notifyDataSetChanged();
    boolean isArray = data instanceof JSONArray;
    try {
      if (isArray) {
        mOrders = (JSONArray) data;
        if (!mOrders.isEmpty()) {
          Iterator<Object> itr = mOrders.iterator();
          while (itr.hasNext()) {
            HashMap<String, Object> kv = new HashMap<String, Object>();
            JSONObject item = (JSONObject) itr.next();
            Iterator<String> keyIterator = item.keySet().iterator();
            while (keyIterator.hasNext()) {
              String k = keyIterator.next();
              if (k.equals("created_at")) {
                // Only the formatted time is stored; the continue skips the raw put below, so the
                // row holds the formatted value while the JSON item keeps the original.
                kv.put(k, AbladeApp.getInstance().getTime(item.get(k).toString()));
                continue;
              } else if (k.equals("sn")) {
                // For example an "sn" of 1024 shows as "DHB1024"; no continue here, so the raw
                // "sn" is stored too.
                kv.put("sn_show", "DHB" + item.get(k));
              } else if (k.equals("stock_s")&&"2".equals(item.get(k))){
                kv.put("stock_s_show", "已出库");
              }
              kv.put(k, item.get(k));
            }
            // Writes the derived labels back into the JSON item, so the string that
            // startOrderVerify passes on also carries them.
            item.put("sn_show", kv.get("sn_show"));
            if (kv.containsKey("stock_s_show")) {
              item.put("stock_s_show", kv.get("stock_s_show"));
            }
            mData.add(kv);
          }
          // Sorts by order number in descending string order, not numeric order: "998" comes
          // before "1002" because '9' is greater than '1'.
          Collections.sort(mData, new Comparator<HashMap<String, Object>>() {
            @Override public int compare(HashMap<String, Object> o1, HashMap<String, Object> o2) {
              return o2.get(mKey).toString().compareTo(o1.get(mKey).toString());
            }
          });
          mAdapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, "无销售数据！", Toast.LENGTH_SHORT).show();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // mViewStub is set only after the first search text change. Setting the same text fires
    // afterTextChanged again, which refilters the new mData; setSelection puts the cursor back at
    // the end.
    if (mViewStub != null) {
      // a search list is shown: filter the new orders into it again
      mSearchName.setText(mSearchName.getText().toString());
      mSearchName.setSelection(mSearchName.length());
    }
  }

  private void initSearchListener() {
    mSearchName.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override public void afterTextChanged(Editable s) {
        //remove all viewstubs
        mListContainer.removeAllViews();
        ArrayList<HashMap<String, Object>> tempData = new ArrayList<HashMap<String, Object>>();
        try {
          // A row matches if the typed text occurs in its lowercased order number, in the pinyin
          // form of its name, or in the name as is, and it is added at most once. Empty text
          // matches every row, because indexOf("") returns 0.
          for (HashMap<String, Object> kv : mData) {
            String ori_c_name = kv.get("c_name").toString();
            String c_name = AbladeApp.Ch2Pinyin(ori_c_name);
            String k = s.toString().toLowerCase();
            //匹配订单号
            if (kv.get(mKey).toString().toLowerCase().indexOf(k) != -1) {
              tempData.add(kv);
              continue;
            }
            //匹配名称拼音
            if (c_name.indexOf(k) != -1) {
              tempData.add(kv);
              continue;
            }
            //匹配名称
            if (ori_c_name.indexOf(k) != -1) {
              tempData.add(kv);
              continue;
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        //create viewstub
        mViewStub = new ViewStub(QueryPurchasedActivity.this, R.layout.list_view_container);
        mViewStub.setOnInflateListener(new ViewStub.OnInflateListener() {
          @Override public void onInflate(ViewStub viewStub, View view) {
            setUIElements(view, tempData);
          }
        });
        //add the viewstub
        mListContainer.addView(mViewStub);
        mViewStub.inflate();
      }
    });
  }

  /**
   * Looks up the tapped row's order number and opens that order.
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    try {
      HashMap<String, Object> kv = (HashMap<String, Object>) mListView.getItemAtPosition(position);
      String charge_sn = kv.get(mKey).toString();
      onItemSelected(charge_sn);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void onItemSelected(String sn) {
    startOrderVerify(sn);
  }

  /**
   * Copies the matches into mHistoryData and binds FilterAdapter to the list view found by
   * R.id.list_view. A tap there goes through onItemSelected, the same path as the main list.
   */
  private void setUIElements(View v, final ArrayList<HashMap<String, Object>> tmpData) {
    if (v != null) {
      mHistoryData.clear();
      mHistoryData.addAll(tmpData);
      mHistoryListView = (ListView) findViewById(R.id.list_view);
      FilterAdapter adapter =
          new FilterAdapter(this, mHistoryData, R.layout.simple_list_item_order_query, mShowKeys,
              mShowIds);
      mHistoryListView.setAdapter(adapter);
      mHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
          try {
            HashMap<String, Object> kv =
                (HashMap<String, Object>) mHistoryListView.getItemAtPosition(position);
            String charge_sn = kv.get(mKey).toString();
            onItemSelected(charge_sn);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
      registerForContextMenu(mHistoryListView);
    }
  }

  /**
   * Linear search of mOrders for the JSON object whose "sn" equals the tapped number. If none
   * matches, the screen still opens but without the "data" extra.
   */
  private void startOrderVerify(String sn) {
    String data = null;
    for (Object o : mOrders) {
      if (sn.equals(((JSONObject) o).get(mKey).toString())) {
        data = o.toString();
        break;
      }
    }
    Intent intent = new Intent(this, PurchasedTabActivity.class);
    if (data != null) {
      intent.putExtra("data", data); // pass JSONObject--String
    }
    startActivity(intent);
  }

  /**
   * Lets SimpleAdapter bind the three text fields from mShowKeys to mShowIds, then adds the status
   * image for each row.
   */
  class QueryOrderAdapter extends SimpleAdapter {
    Context mCtxt;

    public QueryOrderAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                             String[] from, int[] to) {
      super(context, data, resource, from, to);
      mCtxt = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      HashMap<String, Object> kv = (HashMap<String, Object>) getItem(position);
      int img_id = getOrderStatusImg(kv);
      View view = super.getView(position, convertView, parent);
      ImageView st = (ImageView) view.findViewById(R.id.item_img_state);
      st.setBackgroundDrawable(mCtxt.getResources().getDrawable(img_id));
      return view;
    }
  }

  /**
   * Picks the status icon: no "verify_s" value gives status 0; a "stock_s" equal to the string "2"
   * gives status 2; anything else gives status 1. The "verify_s" check comes first, so an
   * unverified row shows status 0 even if its stock_s is "2".
   */
  private static int getOrderStatusImg(HashMap<String, Object> kv) {
    int img_id;
    if (kv.get("verify_s") == null) {
      img_id = R.drawable.order_status_0;
    } else if (kv.get("stock_s")!=null && "2".equals(kv.get("stock_s"))) {
      img_id = R.drawable.order_status_2;
    } else {
      img_id = R.drawable.order_status_1;
    }
    return img_id;
  }

  /**
   * Binds rows by hand with a ViewHolder, so a recycled row view reuses its looked-up child views
   * instead of calling findViewById each time.
   */
  private static class FilterAdapter extends SimpleAdapter {
    private LayoutInflater mInflater;
    private Context mCtxt;

    public FilterAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                         String[] from, int[] to) {
      super(context, data, resource, from, to);
      this.mInflater = LayoutInflater.from(context);
      this.mCtxt = context;
    }

    static class ViewHolder {
      TextView sn;
      TextView name;
      TextView time;
      ImageView state;
      ImageView arrow;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      if (convertView == null) {
        convertView = mInflater.inflate(R.layout.simple_list_item_order_query, null);
        holder = new ViewHolder();
        holder.sn = (TextView) convertView.findViewById(R.id.item_sn);
        holder.name = (TextView) convertView.findViewById(R.id.item_name);
        holder.time = (TextView) convertView.findViewById(R.id.item_time);
        holder.state = (ImageView) convertView.findViewById(R.id.item_img_state);
        holder.arrow = (ImageView) convertView.findViewById(R.id.image_arrow);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      HashMap<String, Object> kv = (HashMap<String, Object>) getItem(position);
      // Each row needs non-null "sn_show", "c_name" and "created_at" values, since toString is
      // called on them.
      holder.sn.setText(kv.get("sn_show").toString());
      holder.name.setText(kv.get("c_name").toString());
      holder.time.setText(kv.get("created_at").toString());
      int img_id = getOrderStatusImg(kv);
      holder.state.setBackgroundDrawable(mCtxt.getResources().getDrawable(img_id));
      holder.arrow = (ImageView) convertView.findViewById(R.id.image_arrow);
      return convertView;
    }
  }

  /**
   * Sets the button label from the current window index; mInflater is later used by
   * onSpinnerClick, so this must run first.
   */
  public void initSpinner() {
    mInflater = getLayoutInflater();
    mSpinner = (Button) findViewById(R.id.spinner);
    mSpinner.setText("销售： " + mOpts[mSpinnerSelected]);
  }

  /**
   * Shows the up arrow and a popup list as wide as the button. A fresh PopupWindow is built on
   * each click.
   */
  public void onSpinnerClick(View v) {
    // 显示下拉符号
    mSpinner.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.title_tag_up), null);
    View view = mInflater.inflate(R.layout.popup_opt_layout, null);
    popupWindow = new PopupWindow(view, mSpinner.getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);

    final ListView list = (ListView) view.findViewById(R.id.list);
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, R.id.text1, mOpts) ;
    list.setAdapter(adapter);

    popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popmenu_bg));
    // 获取焦点
    popupWindow.setFocusable(true);
    popupWindow.setOutsideTouchable(true);
    // 添加监听
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        String data = list.getItemAtPosition(arg2).toString();
        // Stores the choice before fetching so a later refresh reuses the same window.
        mSpinnerSelected = arg2;
        mSpinner.setText("销售： " + data);
        getOrders(mSpinnerSelected);
        dismissPopupWindow();
      }
    });
    // 注册popup消失监听，当popup消失时还原下拉按钮
    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
      public void onDismiss() {
        toggleSpinnerNormal();
      }
    });
    popupWindow.showAsDropDown(mSpinner, 0, 0);
  }

  // 还原下拉图标
  private void toggleSpinnerNormal() {
    mSpinner.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.title_tag_down), null);
  }

  // 隐藏下拉框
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
   * Swaps the refresh button for the progress bar while a request is pending; hideWaiting undoes
   * this on reply, error, fault or back.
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
   * With no app id from AbladeApp, only an alert asking the user to log in again is shown and no
   * request is sent. Otherwise the popup index is mapped to the "time_ago" value: 0 sends 1, 1
   * sends 4, 2 sends 3, and any other index sends 0.
   */
  private void getOrders(int id) {
    JSONObject para = AbladeApp.getInstance().getAppid();
    if (para == null) {
      new AlertDialog.Builder(this).setTitle("网络错误").setNegativeButton("取消", null)
          .setMessage("请重新登录")
          .show();
    } else {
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
        default:
          break;
      }
      waiting();
      para.put("time_ago", i);
      // Asynchronous GET; the reply arrives later in resultHandler, errorHandler or faultHandler.
      BCHttpService svc = new BCHttpService("/order_goods.json", BCHttpService.HttpRequestType.GET);
      svc.setCallback(this);
      svc.send(para);
    }
  }

  @Override
  public void onBackPressed() {
    hideWaiting();
    super.onBackPressed();
  }

  /**
   * Hides the progress bar and then leaves the screen through onBackPressed.
   */
  public void onBackClick(View v) {
    hideWaiting();
    onBackPressed();
  }

  @Override public void resultHandler(JSON result) {
    updateDataSrc(result);
  }

  /**
   * On a network error the progress bar is hidden and a dialog asks the user to check the network
   * and retry; the rows already shown are kept.
   */
  @Override public void errorHandler(String errorMsg) {
    hideWaiting();
    new AlterDialogException(this, "操作失败，请检查网络并重试");
  }

  @Override public void faultHandler(String faultMsg) {
    hideWaiting();
    new AlterDialogException(this, "操作失败，请检查网络并重试");
  }

  /**
   * Refetches for the window currently selected in the popup.
   */
  public void onRefresh(View v) {
    getOrders(mSpinnerSelected);
  }
}
