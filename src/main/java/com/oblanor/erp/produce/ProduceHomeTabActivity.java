/*
 * Hosts a three-page swipeable tab screen whose pages are the windows of child activities started
 * through a LocalActivityManager. Tap targets and a sliding indicator are kept in step with the
 * pager. On creation it either logs in with a demo account or goes straight to loading base data.
 * It then chains HTTP calls that fill shared state on the AbladeApp singleton and its cache
 * manager: base data first, then product ids, then only the products the cache reports as needing
 * an update. One ProgressDialog field is shared by all requests, and back navigation returns to
 * the first tab before asking to log out.
 */
package com.oblanor.erp.produce;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.base.BCHttpService;
import com.oblanor.base.BCHttpService.HttpRequestType;
import com.oblanor.base.BCUtil;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.Constants;
import com.oblanor.erp.R;
import com.oblanor.erp.VideoActivity;
import com.oblanor.erp.comp.AlterDialog2Btn;
import com.oblanor.erp.comp.AlterDialogException;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;

/**
 * Implements the HTTP callback interface only for the demo login request; every other request
 * registers its own anonymous callback.
 */
public class ProduceHomeTabActivity extends Activity implements BCHttpResultInterface {
	private static String TAG = "ProduceHomeTabActivity";

	private ImageView mTabImg;// 动画图片
	private ImageView mTab1;//首页切换按钮
	private ImageView mTab2;//功能切换按钮
	private ImageView mTab3;//视频切换按钮
	private TextView t1, t2,t3;//标题
	private ViewPager mTabPager;//页卡内容
	private PopupWindow mPopWindow;//弹出窗口
	/**
	 * Indicator offsets in pixels: zero is the first tab's position, and one, two and three are
	 * multiples of a quarter of the display width set in initTabItem.
	 */
	private int zero = 0;// 动画图片偏移量
	/**
	 * Page index the indicator currently sits at; onPageSelected reads it to pick the animation's
	 * start point and the tab to reset before overwriting it.
	 */
	private int currIndex = 0;// 当前页卡编号
	private int one;// 单个水平动画位移
	private int two;// 两个水平动画位移
	private int three;// 3个水平动画位移

	/**
	 * waiting dismisses any previous dialog before showing a new one, and hideWaiting clears this
	 * field, so onBackPressed can use a non-null value to tell that a request is in progress.
	 */
	private ProgressDialog mDialog;	

	/**
	 * Hosts the three child activities whose windows become pager pages, and is driven by this
	 * activity's create and destroy callbacks.
	 */
	LocalActivityManager manager = null;

	private String demopass = "DEMO_PASSWORD";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_home_tab);
		manager = new LocalActivityManager(this, true);
		// Pages are built from this manager in initTabItem, so it is created and given the saved
		// state first.
		manager.dispatchCreate(savedInstanceState);
		initTabItem();		
		// In demo mode the login request runs first and its success path then calls getBaseData;
		// otherwise base data is fetched directly with the current session.
		if(AbladeApp.getInstance().isDemo)
			doLoginExp(null);
		else
			getBaseData();
		//友盟
		MobclickAgent.onError(this);
		//第一次登陆弹出窗口提示
		if(this.getIntent().hasExtra("isFirst")){
			// Message 0 to popupHandler builds the first-login popup after one second, so the main
			// layout it is shown against is attached to a window by then.
			popupHandler.sendEmptyMessageDelayed(0, 1000);
		}
		//友盟自动检测版本更新
		UmengUpdateAgent.update(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Any dialog still showing on return is dismissed; a later hideWaiting from a callback
		// then finds the field null and does nothing.
		hideWaiting();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {		
		super.onPause();
		
		MobclickAgent.onPause(this);
		hideWaiting();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Passes isFinishing so child activities are destroyed for good only when this one is,
		// then asks the app to cache its data.
		manager.dispatchDestroy(isFinishing());
		AbladeApp.getInstance().cacheData();
	}

	/* ---------------------- Waiting Dialog Functions ----------------------- */
	protected final void waiting() {
		hideWaiting();		
		mDialog = ProgressDialog.show(this, "", Constants.loading,true);
		mDialog.setInverseBackgroundForced(true); 
	}

	private final void hideWaiting() { 
		// Catches any Throwable from dismiss so hiding never interrupts the caller; the field is
		// only cleared when dismiss returns normally.
		try { 
			if (mDialog != null) {
				mDialog.dismiss(); 
				mDialog = null; 
			} 
		} catch (Throwable e) {
			e.printStackTrace(); 
		}
	}
	
	private void procExpLogin(JSON result){
		try {			
			// The login response becomes the app-wide user; a response that is not a JSONObject
			// throws ClassCastException, which is printed, and base data is then never requested.
			AbladeApp.mUser = ((JSONObject)result);			
			getBaseData();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void doLoginExp(String encpassword)
	{	
		String login = AbladeApp.getInstance().getDemoUser();
		
		BCUtil.clearCookie();			

		try {
			// Request body is nested as {"user": {"login": ..., "password": ...}}; the encpassword
			// parameter is not read, and the demopass field is sent instead.
			JSONObject item = new JSONObject();
			item.put("login", login);
			item.put("password", demopass);
			JSONObject user = new JSONObject();
			user.put("user", item);
			
			BCHttpService svc = new BCHttpService("/auth.json", HttpRequestType.POST);
			svc.setCallback(this);
			svc.send(user);		
			waiting();
		} catch(Exception e) {
			e.printStackTrace();
		}		
	}

	/* ---------------------- BCHttpResultInterface -------------------------- */
	@Override
	public void resultHandler(JSON result) {
		// Reached only for the demo login, since every other request sets its own callback.
		hideWaiting();
		procExpLogin(result);	
	}
	
	@Override
	public void errorHandler(String errorMsg) {
		hideWaiting();
		// Error and fault of the login both end in the same retry message, and no further data is
		// requested.
		new AlterDialogException(this, "登陆失败！请重试"); 
	}
	
	@Override
	public void faultHandler(String faultMsg) {
		hideWaiting();
		new AlterDialogException(this, "登陆失败！请重试");
	}
	
	private void getBaseData()
	{
		JSONObject para = AbladeApp.getInstance().getAppid();		
		// Adds type=mobile to the app id parameters before the GET.
		para.put("type", "mobile");
		
		BCHttpService svc = new BCHttpService("/base/init/base_data.json", HttpRequestType.GET);
		svc.setCallback(new BCHttpResultInterface() {
			@Override
			public void resultHandler(JSON result) {	
				hideWaiting();
				JSONObject base_data = (JSONObject)result;
							
				// Each list is stored on the app singleton and customers go into the cache
				// manager; fastjson's getters return null for a missing key, so an absent section
				// leaves that field null. Success then moves the chain on to getProductIds.
				AbladeApp.getInstance().mBaseData = base_data;
				AbladeApp.getInstance().m_cur_user = base_data.getJSONObject("user");	
				AbladeApp.getInstance().m_users = base_data.getJSONArray("all_users");
				AbladeApp.getInstance().m_stocks = base_data.getJSONArray("stock");
				AbladeApp.getInstance().m_branchs = base_data.getJSONArray("branch");
				AbladeApp.mCacheManager.put("customers", base_data.getJSONArray("crm_company"));
				 
				//请求商品
				getProductIds();
			}
			@Override
			public void faultHandler(String faultMsg) {
				hideWaiting();
				new AlterDialogException(ProduceHomeTabActivity.this, "网络异常,请重新登陆");
			}
			@Override
			public void errorHandler(String errorMsg) {
				hideWaiting();
				new AlterDialogException(ProduceHomeTabActivity.this, "网络异常,请重新登陆");
			}
		});
		svc.send(para);	
		waiting();
	}


	/**
	 * 初始化页卡
	 */
	private void initTabItem() {		
		mTabPager = (ViewPager) findViewById(R.id.tabpager);
		mTabPager.setOnPageChangeListener(new MyOnPageChangeListener());
		
		mTab1 = (ImageView) findViewById(R.id.img_home);
		mTab2 = (ImageView) findViewById(R.id.img_function);
		mTab3 = (ImageView) findViewById(R.id.img_video);
		mTabImg = (ImageView) findViewById(R.id.img_tab_now);
		mTab1.setOnClickListener(new MyOnClickListener(0));
		mTab2.setOnClickListener(new MyOnClickListener(1));
		mTab3.setOnClickListener(new MyOnClickListener(2));
		
		t1 = (TextView) findViewById(R.id.tx_home);
		t2 = (TextView) findViewById(R.id.tx_function);
		t3 = (TextView) findViewById(R.id.tx_video);
		t1.setOnClickListener(new MyOnClickListener(0));
		t2.setOnClickListener(new MyOnClickListener(1));
		t3.setOnClickListener(new MyOnClickListener(2));
		
		Display currDisplay = getWindowManager().getDefaultDisplay();
		int displayWidth = currDisplay.getWidth();		
		// Indicator step is a quarter of the screen width; e.g. a 1080-pixel display gives one=270
		// and two=540.
		one = displayWidth / 4; // 设置水平动画平移大小
		two = one * 2;
		three = one * 3;

		
		// Each child activity is started once here, and its decor view is kept for as long as the
		// pager shows it.
		final ArrayList<View> views = new ArrayList<View>();
		
		Intent intent_home = new Intent(this, ProduceHomeActivity.class);
		views.add(getView("HomeActivity", intent_home));
		Intent intent_fun  = new Intent(this, ProduceFunctionActivity.class);
		views.add(getView("FunctionActivity", intent_fun));
		Intent intent_video = new Intent(this, VideoActivity.class);
		views.add(getView("VideoActivity", intent_video));
		
		// The adapter hands back the same prebuilt views, so isViewFromObject compares identity
		// and destroyItem only detaches the view from the pager without touching the child
		// activity.
		PagerAdapter mPagerAdapter = new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}

			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(views.get(position));
			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(views.get(position));
				return views.get(position);
			}
		};
		mTabPager.setAdapter(mPagerAdapter);
	}

	private View getView(String id, Intent intent) {
		// Starts the child activity under this id and returns its window's decor view to use as a
		// page.
		return manager.startActivity(id, intent).getDecorView();
	}

	@Override
	public void onBackPressed() {
		// Back first only dismisses a pending progress dialog; otherwise it closes the popup,
		// returns to tab 0, and asks for confirmation only when already on tab 0.
		if (this.mDialog != null ) {
			hideWaiting();
		} else {
			if(mPopWindow!=null){
				mPopWindow.dismiss();
				mPopWindow=null;
			}
			
			if (mTabPager.getCurrentItem() != 0) {
				mTabPager.setCurrentItem(0);				
			} else {
				// On confirm, doLogout runs and then back2Guide; doLogout itself already ends by
				// calling back2Guide.
				new AlterDialog2Btn(this, null, null, null) {
					@Override
					public void onOk() {					
						ProduceHomeTabActivity.this.doLogout();						
						ProduceHomeTabActivity.this.back2Guide();
					}
				};
			}
		}
	}

	public void onBackClick(View v)
	{
		onBackPressed();
	}

	/**
	 * Fires the logout request without waiting for it: all three callbacks are empty, and the
	 * screen is left straight away whatever the server answers.
	 */
	public void doLogout() {
		JSONObject para = AbladeApp.getInstance().getAppid();		
		BCHttpService svc = new BCHttpService("/logout.json", HttpRequestType.POST);
		svc.setCallback(new BCHttpResultInterface() {

			@Override
			public void resultHandler(JSON result) {

			}
			@Override
			public void faultHandler(String faultMsg) {

			}
			@Override
			public void errorHandler(String errorMsg) {

			}
		});
		svc.send(para);
		hideWaiting();	
		back2Guide();
	}
	
	private void back2Guide()
	{
		AbladeApp.getInstance().clearmCart();
		// Calls the superclass back handling directly, bypassing this class's onBackPressed and
		// its confirmation dialog.
		super.onBackPressed();
		finish();
	}

	/**
	 * 首页标题按钮
	 */
	public class MyOnClickListener implements View.OnClickListener {
		/**
		 * Page index this listener selects when its tab icon or title is tapped.
		 */
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		public void onClick(View v) {
			mTabPager.setCurrentItem(index);
		}
	};
	
	/**
	 * 首次登录提示弹窗
	 */
	private Handler popupHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Message 0 is only sent from onCreate when the launching intent has isFirst; the text
			// pulls the name and mob extras, and a missing extra is concatenated as the word null.
			switch(msg.what){
			case 0:
				Intent intent = getIntent();
				View popView  = ((LayoutInflater) getApplicationContext().
					getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_first_login, null);
				TextView title = (TextView)popView.findViewById(R.id.title);
				TextView body = (TextView)popView.findViewById(R.id.body);
				Button close = (Button)popView.findViewById(R.id.btn_close);
				title.setText(Html.fromHtml("<br/>" +
						"<b>尊敬的 "+intent.getStringExtra("name")+" :</b> <br/><br/>" +
						"&nbsp;&nbsp;&nbsp;&nbsp;欢迎使用青松软件，您可以观看管理视频了解青松系统。"));
				body.setText(Html.fromHtml("<b>您的登陆信息:</b><br/><br/>&nbsp;&nbsp;&nbsp;&nbsp;" +
						"账号:&nbsp;"+intent.getStringExtra("mob")+"<br/>&nbsp;&nbsp;&nbsp;&nbsp;" +
						"密码:&nbsp;手机号码后四位<br/><br/>&nbsp;&nbsp;&nbsp;&nbsp;" +
						"此账号可同时登陆手机和电脑软件,您可以通过电脑进行更多操作。"));
				// Kept in mPopWindow so onBackPressed can dismiss it.
				mPopWindow = new PopupWindow(popView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				mPopWindow.setFocusable(true);
				mPopWindow.setOutsideTouchable(true);
				mPopWindow.showAtLocation((View) findViewById(R.id.main_layout), Gravity.CENTER_HORIZONTAL, 0, 0);
				close.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mPopWindow.dismiss();
					}
				});
				break;
			}
		}
	};
	
	/**
	 * 头标滑动监听器
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int arg0) {
			// The new tab is highlighted, and only the tab being left, known from currIndex, is
			// reset and used as the animation start; e.g. going from 0 to 2 slides the indicator
			// from zero to two, and the middle tab stays unselected.
			Animation animation = null;
			switch (arg0) {
			case 0:
				mTab1.setImageDrawable(getResources().getDrawable(R.drawable.home_s)); //首页选中
				t1.setTextColor(getResources().getColor(R.color.aliceblue));
				if (currIndex == 1) {
					animation = new TranslateAnimation(one, 0, 0, 0);
					mTab2.setImageDrawable(getResources().getDrawable(R.drawable.function));
					t2.setTextColor(getResources().getColor(R.color.whitesmoke));
				}
				else if (currIndex == 2) {
					animation = new TranslateAnimation(two, 0, 0, 0);
					mTab3.setImageDrawable(getResources().getDrawable(R.drawable.video));
					t3.setTextColor(getResources().getColor(R.color.whitesmoke));
				}
				break;
			case 1:
				mTab2.setImageDrawable(getResources().getDrawable(R.drawable.function_s)); //功能选中
				t2.setTextColor(getResources().getColor(R.color.aliceblue));				
				if (currIndex == 0) {
					animation = new TranslateAnimation(zero, one, 0, 0);
					mTab1.setImageDrawable(getResources().getDrawable(R.drawable.home));
					t1.setTextColor(getResources().getColor(R.color.whitesmoke));
				} 
				else if (currIndex == 2) {
					animation = new TranslateAnimation(two, one, 0, 0);
					mTab3.setImageDrawable(getResources().getDrawable(R.drawable.video));
					t3.setTextColor(getResources().getColor(R.color.whitesmoke));
				}
				break;
			case 2:
				mTab3.setImageDrawable(getResources().getDrawable(R.drawable.video_s)); //视频选中
				t3.setTextColor(getResources().getColor(R.color.aliceblue));
				if (currIndex == 0) {
					animation = new TranslateAnimation(zero, two, 0, 0);
					mTab1.setImageDrawable(getResources().getDrawable(R.drawable.home));
					t1.setTextColor(getResources().getColor(R.color.whitesmoke));
				} 
				else if (currIndex == 1) {
					animation = new TranslateAnimation(one, two, 0, 0);
					mTab2.setImageDrawable(getResources().getDrawable(R.drawable.function));
					t2.setTextColor(getResources().getColor(R.color.whitesmoke));
				}
				break;
			}
			// Updated before the animation starts so that the next selection animates from this
			// page.
			currIndex = arg0;
			// setFillAfter keeps the indicator at its end offset, because the animation does not
			// move the view's real layout position.
			animation.setFillAfter(true);		
			animation.setDuration(150); 
			mTabImg.startAnimation(animation);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	
	}

	/*
	 * 更新产品清单
	 */	
	private void getProductIds() {
		waiting();
		JSONObject para = AbladeApp.getInstance().getAppid();		
		// A null app id means no request is sent: an alert asks the user to log in again instead.
		if(para==null){
			new AlertDialog.Builder(this).setTitle("错误").setNegativeButton("取消", null).setMessage("请重新登录").show();
			return;
		}		
		BCHttpService svc = new BCHttpService("/shop/product/get_ids.json", HttpRequestType.GET);
		svc.setCallback(new BCHttpResultInterface() {
			@Override
			public void resultHandler(JSON result) {
				// Base data is marked loaded as soon as the id list arrives, before any product
				// details are fetched.
				AbladeApp.getInstance().mBaseDataLoaded = true;
				hideWaiting();
				
		        // getUpdateIds works out from the server's id list which products to fetch; only a
		        // non-empty result triggers getProduct, otherwise the load chain ends here.
		        JSONArray idsToGet = AbladeApp.mCacheManager.getUpdateIds("products", (JSONArray)result);
				if(!idsToGet.isEmpty()){
					getProduct(idsToGet);
				}
			}
			@Override
			public void faultHandler(String faultMsg) {
				hideWaiting();
				new AlterDialogException(ProduceHomeTabActivity.this,"获取产品失败, "+faultMsg);
			}
			@Override
			public void errorHandler(String errorMsg) {
				hideWaiting();
				new AlterDialogException(ProduceHomeTabActivity.this,"获取产品失败, "+errorMsg);
			}
		});
		svc.send(para);	
	}

	/**
	 * 更新产品
	 */
	private void getProduct(JSONArray ids) {
		waiting();
		JSONObject para = AbladeApp.getInstance().getAppid();		
		BCHttpService svc = new BCHttpService("/shop/product/find_by_ids.json", HttpRequestType.POST);
		// The ids to fetch go in the POST body alongside the app id fields, and the response array
		// is appended to the products cache.
		para.put("ids", ids);
		svc.setCallback(new BCHttpResultInterface() {
			@Override
			public void resultHandler(JSON result) {
				hideWaiting();
				AbladeApp.mCacheManager.addJsonArray("products", (JSONArray)result);
			}
			@Override
			public void errorHandler(String errorMsg) {
				hideWaiting();
				new AlterDialogException(ProduceHomeTabActivity.this,"获取产品失败, "+errorMsg);
			}
			@Override
			public void faultHandler(String faultMsg) {
				hideWaiting();
				new AlterDialogException(ProduceHomeTabActivity.this,"获取产品失败, "+faultMsg);
			}
		});
		svc.send(para);	
	}
	

	/*
	 * 更新客户
	 */
	private void getCompany(){
		// Refreshes customers and then chains getStocks, getBranchs and getAllUser, each step
		// started only from the previous one's success; a failure just hides the dialog and stops
		// the chain.
		JSONObject para = AbladeApp.getInstance().getAppid();
		
		
		String url = "/crm/company.json";
		BCHttpService svc = new BCHttpService(url, HttpRequestType.GET);
		svc.setCallback(new BCHttpResultInterface() {

			@Override
			public void resultHandler(JSON result) {
				hideWaiting();
				
				JSONArray companies = (JSONArray)result;
				
				AbladeApp.mCacheManager.put("customers", companies);
				
				getStocks();
			}

			@Override
			public void errorHandler(String errorMsg) {
				hideWaiting();
			}

			@Override
			public void faultHandler(String faultMsg) {
				hideWaiting();
			}
			
		});
		svc.send(para);
		
		// The dialog is shown after the request is sent, the same order the rest of this chain
		// follows.
		waiting();
	}
	
	/*
	 * 更新仓库
	 */
	private void getStocks(){
		JSONObject para = AbladeApp.getInstance().getAppid();
		
		
		String url = "/base/stock.json";
		BCHttpService svc = new BCHttpService(url, HttpRequestType.GET);
		svc.setCallback(new BCHttpResultInterface() {

			@Override
			public void resultHandler(JSON result) {
				hideWaiting();
				// Replaces the stock list that getBaseData also sets from base_data, then moves on
				// to branches.
				AbladeApp.getInstance().m_stocks = (JSONArray)result;				
				getBranchs();
			}

			@Override
			public void errorHandler(String errorMsg) {
				hideWaiting();
			}

			@Override
			public void faultHandler(String faultMsg) {
				hideWaiting();
			}
			
		});
		svc.send(para);
		
		waiting();
	}
	
	/*
	 * 更新门店
	 */
	private void getBranchs(){
		JSONObject para = AbladeApp.getInstance().getAppid();
		
		
		String url = "/base/branch.json";
		BCHttpService svc = new BCHttpService(url, HttpRequestType.GET);
		svc.setCallback(new BCHttpResultInterface() {

			@Override
			public void resultHandler(JSON result) {
				hideWaiting();				
				// Replaces the branch list from base_data with this response, then moves on to
				// users.
				AbladeApp.getInstance().m_branchs = (JSONArray)result;				
			    getAllUser();
			}

			@Override
			public void errorHandler(String errorMsg) {
				hideWaiting();
			}

			@Override
			public void faultHandler(String faultMsg) {
				hideWaiting();
			}
			
		});
		svc.send(para);
		
		waiting();
	}
	
	/*
	 * 更新用户
	 */
	private void getAllUser(){
		JSONObject para = AbladeApp.getInstance().getAppid();
		
		BCHttpService svc = new BCHttpService("/base/user.json", HttpRequestType.GET);
		svc.setCallback(new BCHttpResultInterface() {
			@Override
			public void resultHandler(JSON result) {		
				hideWaiting();
				
				// Last step of the chain: stores the user list and requests nothing further.
				AbladeApp.getInstance().m_users = (JSONArray)result;
			}

			@Override
			public void errorHandler(String errorMsg) {
				hideWaiting();
			}

			@Override
			public void faultHandler(String faultMsg) {
				hideWaiting();
			}
			
		});
		
		svc.send(para);
		waiting();
	}
	
}
