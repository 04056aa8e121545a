/*
 * Collects a customer and shows the shared cart so an order can be passed on for commit. The cart
 * list is rebuilt from AbladeApp.mCart on every resume. Changes made in OrderCreateActivity,
 * opened from the list header, or in CartItemModifyActivity, opened by tapping a row, therefore
 * appear on return. onAddress opens CrmMainActivity for a result whose extras fill the customer
 * fields and the hidden address and exid. The Next button checks the inputs, totals the rows and
 * starts OrderCommitActivity with everything as extras, while the adapter animates the row named
 * by the app's last cart action, then clears that action and rebuilds the list.
 */
package com.oblanor.erp.order;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.Constants;
import com.oblanor.erp.R;
import com.oblanor.erp.comp.AlterDialogException;
import com.oblanor.erp.comp.BCEditText;
import com.oblanor.erp.crm.CrmMainActivity;
import com.oblanor.erp.model.CartItem;
import com.oblanor.erp.produce.OrderCommitActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderEntryActivity extends Activity {
	private static String TAG = "OrderEntryActivity";
    private EditText mClient;
    private BCEditText mMemto;
    private Button mBtnAdd, mBtnNext;
    private ListView mListView;
    private SimpleAdapter mAdapter;
    /**
     * Row maps with string values under "name", "price", "num", "del" and "id"; the adapter keeps
     * this same list instance, so it is only cleared and refilled, never replaced.
     */
    private ArrayList<Map<String, String>> mData;
    private BCEditText mMobile;
	private BCEditText mContacter;
	/**
	 * mItemSum, totalNum and sumPrice are filled by updateSummary just before doNext sends them
	 * on.
	 */
	private int mItemSum;
	private String totalNum;
	private String sumPrice;
	/**
	 * mExid and mAddress are set only from the CRM result and stay null until one arrives.
	 */
	private String mExid;
	private String mAddress;
    private String mDate = "";
    
    /**
     * Runs the delayed cart refresh after a row animation.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_entry);
        mData = new ArrayList<Map<String, String>>();
        initCustomer();
        initList();
    }
    
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only the intent is stored here; the list itself is refreshed by onResume.
		setIntent(intent);
		Log.d(TAG, "onNewIntent");
	}   
	
	@Override
	protected void onResume() {
		super.onResume();
		// updateDataSrc needs mBtnNext, which initList has already set during onCreate.
		updateDataSrc();
	}
    
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}  	
	
	public void onBackClick(View v) {
		onBackPressed();
	}	
	
	private void initCustomer() {
	    initEditText();
	}
	
	public void onAddress(View v) {
	    Intent intent = new Intent(this, CrmMainActivity.class);
	    startActivityForResult(intent, 0);
	}
    
    private void initList() {
        mListView = (ListView) findViewById(R.id.list);

        mAdapter = new AnimationAdapter(
                this, mData, R.layout.simple_list_item_order_entry,

                new String[] { "name", "price", "num"},
                new int[] { R.id.name, R.id.price, R.id.num});
        // The header view is added before setAdapter, which ListView requires on older Android
        // versions; this call also assigns mBtnNext.
        initListFooter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, final View v, int position, long id){
            	@SuppressWarnings("unchecked")
            	HashMap<String, String> kv = (HashMap<String, String>)mListView.getItemAtPosition(position);
            	try
            	{
            		String uuid = kv.get("id");
            		// Rows without an id open nothing.
            		if (uuid != null) {
         	    		Intent intent = new Intent(OrderEntryActivity.this, CartItemModifyActivity.class);
         	    		intent.putExtra("id", uuid);
         	    		startActivity(intent);
            		}
            	}
            	catch(Exception e) {
            		e.printStackTrace();
            	}
            }
        });
        AbladeApp.getInstance().setListViewHeightBasedOnChildren(mListView, 47);
    }

	private void updateDataSrc() {
		mData.clear();
		for (CartItem item : AbladeApp.getInstance().mCart) {
			Map<String, String> kv = new HashMap<String, String>();
			kv.put("name", item.getName());
			kv.put("price", "" + item.getPrice());
			kv.put("num", "" + item.getNum());
			kv.put("del", "false");
			kv.put("id", item.getId());
			mData.add(kv);
		}
		mAdapter.notifyDataSetChanged();
		AbladeApp.getInstance().setListViewHeightBasedOnChildren(mListView, 46);
		// Next is hidden while the cart is empty.
		if (mData.isEmpty()) {
			mBtnNext.setVisibility(View.INVISIBLE);
		} else {
			mBtnNext.setVisibility(View.VISIBLE);
		}
	}
	
    private class AnimationAdapter extends SimpleAdapter {

        public AnimationAdapter(Context context, List<? extends Map<String, ?>> data,
                int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }
      
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // true when this row is the item of the last cart action
            boolean isShow = false;
            Animation animation = AnimationUtils.loadAnimation(OrderEntryActivity.this, 
                    R.anim.fade_in);
            // A last-action object without "action" leaves every row unanimated.
            JSONObject operate = AbladeApp.getInstance().getLastCartAction();
            if(operate.containsKey("action")){
            	@SuppressWarnings("unchecked")
				Map<String, String> kv = (Map<String, String>)getItem(position);
            	String id = operate.getString("id");
            	// Only the row whose "id" matches the last action's id animates; all others return
            	// unchanged.
            	if(!kv.get("id").equals(id)){
            		return view;
            	}
            	isShow = true;
                // Actions 0 and 1 slide the row in from the left, 2 slides it out to the right,
                // and any other value keeps the fade-in.
                switch(operate.getInteger("action")) {
                case Constants.CREATE:
                    animation = AnimationUtils.loadAnimation(OrderEntryActivity.this, 
                            R.anim.slide_left_in);
                    break;
                case Constants.UPDATE:
                    animation = AnimationUtils.loadAnimation(OrderEntryActivity.this, 
                            R.anim.slide_left_in);
                    break;
                case Constants.DELETE:
                    animation = AnimationUtils.loadAnimation(OrderEntryActivity.this, 
                            R.anim.slide_right_out);
                    break;
			default:
				break;
                }
            }
            if (isShow) {
                view.startAnimation(animation);
                // After 300 ms the last action is cleared and the rows are rebuilt, so the next
                // getView finds no action and the row animates only once; without the clear, every
                // redraw would replay it.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AbladeApp.getInstance().clearLastCartAction();
                        updateDataSrc();
                        mAdapter.notifyDataSetChanged();
                    }
                }, 300);
            }
            return view;
        }
    }
	
	private void initListFooter() {
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View btngroup = layoutInflater.inflate(R.layout.activity_order_entry_header, null, false);
		mBtnAdd = (Button) btngroup.findViewById(R.id.btn_add);
		mListView.addHeaderView(btngroup);
		mBtnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OrderEntryActivity.this, OrderCreateActivity.class);
				startActivity(intent);	
			}
		});
		
		// The Next button lives in the activity layout, not in the header.
		mBtnNext = (Button) findViewById(R.id.btn_submit_order);
		mBtnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    if (mData.isEmpty()) {
			        Toast.makeText(
                        OrderEntryActivity.this, "您没有选择产品!", 
                        Toast.LENGTH_SHORT).show();
			    } else {
			        doNext();
			    }
			}
		});
	}
	
	private void doNext() {
		if (valueCheck()) {
		    // Totals are computed only after validation passes, from the rows as they are now.
		    updateSummary();
			Intent intent = new Intent(this, OrderCommitActivity.class);
			intent.putExtra("c_name", mClient.getText().toString());
			intent.putExtra("addr", mAddress);
			intent.putExtra("totalNum", totalNum);
			intent.putExtra("sumPrice", sumPrice);
			intent.putExtra("mob", mMobile.getText().toString());
			intent.putExtra("contacter", mContacter.getText().toString());
			intent.putExtra("memo", mMemto.getText().toString());
			intent.putExtra("exid", mExid);
			startActivity(intent);
		}
	}
	
	private void updateSummary()
	{
		if(mData != null)
		{
			StringBuffer sb = new StringBuffer();
			mItemSum = 0;
            double totalMoney = 0.0d;
			Log.d(TAG, "update summary");
            for (Map<String, String> kv : mData)
            {
                try
                {
                	// A row whose num fails to parse adds nothing; a row whose price fails still
                	// adds its num to mItemSum but no money.
                	mItemSum += Integer.parseInt(kv.get("num"));
                    float per_price = Float.parseFloat(kv.get("price")); // 获得值
                    totalMoney += per_price * Integer.parseInt(kv.get("num"));
                }
                catch (NumberFormatException e)
                {
                }
            }
            
            // round to two decimals
            int tmp = (int)(totalMoney * 100.0 + 0.5);
            // For 12.345 the sum becomes (int)(1234.5 + 0.5) = 1235, then 12.35.
            totalMoney = (double)tmp / 100.0;	
			
			sb.append(mItemSum);
			totalNum = sb.toString();
			// sumPrice uses double's string form, so 10 becomes "10.0" and 12.5 stays "12.5".
			sumPrice = "" + totalMoney;
		}
	}
    
	private void initEditText() {
        mClient = (EditText) findViewById(R.id.order_client_name);
	    mMobile = (BCEditText) findViewById(R.id.order_client_mobile);
	    mMemto = (BCEditText) findViewById(R.id.order_client_memto);
	    mContacter =  (BCEditText) findViewById(R.id.contacter);
	    
	    mMemto.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener () {
	          @Override
	          public void onFocusChange(View v, boolean hasFocus) {
	             
	             // Focus grows the memo to three lines and shows its clear button only when it
	             // already has text; losing focus shrinks it to one line and hides the button.
	             if (hasFocus) {
	            	 mMemto.getEditText().setMinLines(3);
	            	 if(mMemto.getText().length() > 0)
	            	     mMemto.setClearBtnVisible(true);
	            	 else
	            		 mMemto.setClearBtnVisible(false);	 
	             } else {
	            	 mMemto.getEditText().setMinLines(1);
	            	 mMemto.setClearBtnVisible(false);
	             }
	          }
	       }
	    );	    
	}
	
	private boolean valueCheck() {
		boolean ret = true;
		String tips = "";
		// A mobile number needs at least 5 characters and a name at least 1. Both checks always
		// run, and when both fail the name label overwrites the mobile one, so the dialog names
		// only the name field.
		if (mMobile.getText().length() < 5) {
			tips = "手机号码";
			ret = false;
		}
		if (mClient.getText().length() < 1) {
			tips = "姓名";
			ret = false;
		}
		if (!ret) {
			new AlterDialogException(this, "信息不完整, 请补充" + tips);
		}
		return ret;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "on activity end");
	    super.onActivityResult(requestCode, resultCode, data);
	    // The request code is ignored; on RESULT_OK each extra that is present overwrites its
	    // field, and missing ones leave the old value.
	    if(resultCode == RESULT_OK) { 
	    	if (data.hasExtra("mob")) {
	    		mMobile.setText(data.getStringExtra("mob"));
	    	}   	
	    	if (data.hasExtra("c_name")) {
	    		mClient.setText(data.getStringExtra("c_name"));
	    	}    	
	    	if (data.hasExtra("addr")) {
	    		mAddress = data.getStringExtra("addr");
	    	}
			if (data.hasExtra("contacter")) {
				mContacter.setText(data.getStringExtra("contacter"));
			}
			if (data.hasExtra("exid")) {
				mExid = data.getStringExtra("exid");
			}	    	
	   }
	}	
}
