/*
 * Holds process-wide state for the app in one Application instance: base JSON data with branch,
 * user and stock lookups, a cart with one pending edit, cached product types and brands, and
 * helpers for dates, pinyin initials, connectivity and list sizing. onCreate publishes the static
 * instance, then builds the cart, data store, the "cached" preferences and the cache manager
 * before loadData runs. loadData clears memory, restores mUser and rebuilds the brand and type
 * lists, so it needs both the instance and the cache manager in place. Cookies and the image
 * loader are set up last.
 */
package com.oblanor.erp;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCUtil;
import com.oblanor.erp.comp.BetterPersistantCookieStore;
import com.oblanor.erp.comp.CacheManager;
import com.oblanor.erp.model.CartItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

public class AbladeApp extends Application {

	private String TAG = "AbladeApp";
	
	public JSONObject 		mBaseData=null;
	public ArrayList<CartItem> 	mCart=null;
	/**
	 * Holds at most one pending cart change as {action, id}; each post* call overwrites it, and
	 * clearLastCartAction applies and empties it.
	 */
	private JSONObject mCartLastRecord=new JSONObject();
	public HashMap<String, JSON> mDataStore=null;
	
	public JSONArray 		mInvents=null;
	public JSONArray		mVideos=null;

	public boolean isDemo=false;
	
	/**
	 * Static so the static helpers can reach it; loadData restores it from the "mUser" preference
	 * key after clearCacheMemory has emptied it.
	 */
	public static JSONObject 		mUser=null;
	public JSONObject 		m_cur_user=null;
	public JSONArray 		m_stocks=null;
	public JSONArray 		m_branchs=null;
	public JSONArray 		m_users = null;
	
	public ArrayList<String> mProductTypes=new ArrayList<String>(); 
	public ArrayList<String> mProductBrands=new ArrayList<String>();
	public BetterPersistantCookieStore mCookieStore;
	
	
	
	/**
	 * True when no version was stored or the stored version differs from R.string.ver_no; see
	 * loadData.
	 */
	public boolean mIsFirstStart=false;
	public boolean mBaseDataLoaded=false;
	private boolean isLoadCompany=false;
	
	private SharedPreferences mSharedPreferences;
	
	public boolean isLoadCompany() {
		return isLoadCompany;
	}

	public void setLoadCompany(boolean isLoadCompany) {
		this.isLoadCompany = isLoadCompany;
	}

	private static AbladeApp 	mInstance;
	/**
	 * Throws rather than returning null before onCreate has run, so callers never need a null
	 * check.
	 */
	public static AbladeApp getInstance() {
        checkAppCreated();
        return mInstance;
    }
	
	public static CacheManager	mCacheManager;
    
    /** Ensures that the application has been created. */
    public static void checkAppCreated() {
        if (mInstance == null) {
            throw new IllegalStateException("Application not created yet!");
        }
    }
    
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

	@Override
    public void onCreate() {
        super.onCreate();
        // Must come before loadData, because clearCacheMemory calls getInstance and would throw
        // otherwise.
        mInstance=this;
        mCart=new ArrayList<CartItem>();
        
        mDataStore = new HashMap<String,JSON>();
        mSharedPreferences=getSharedPreferences("cached", Context.MODE_PRIVATE);
        // Created before loadData, which calls doLoad and then updateBrandTp, which reads
        // "products" from this manager.
        mCacheManager=new CacheManager(this);
        
        
        loadData();
        restoreCookie();
        
        initImageLoader();
    }

	private void restoreCookie() {
		// Copies the persisted cookies into a plain BasicCookieStore and passes that to BCUtil;
		// mCookieStore keeps the persistent store for later use.
		mCookieStore = new BetterPersistantCookieStore(this);
		CookieStore cookie_store=new BasicCookieStore();
		for (Cookie ck:mCookieStore.getCookies()){
			cookie_store.addCookie(ck);
		}
		BCUtil.restoreCookie(cookie_store);
	}
	
	private String getVersion() {
		return getResources().getString(R.string.ver_no);
	}

	@Override
    public void onLowMemory() {
        super.onLowMemory();
    }

	@Override
    public void onTerminate() {
        super.onTerminate();
    }

	/**
	 * Resolves the branch name to an id, then collects the names of "all_users" entries with that
	 * branch_id. An unknown name resolves to "", so only users whose branch_id is empty would
	 * match.
	 */
	public ArrayList<String> getAllEmployee(String branchname) {
		ArrayList<String> names=new ArrayList<String>();
		try {
		if (mBaseData!=null){
			String branchid=getBranchId(branchname);
			JSONArray users=mBaseData.getJSONArray("all_users");
			for (int i=0;i<users.size();i++){
				JSONObject user=users.getJSONObject(i);
				if (user.getString("branch_id").equals(branchid))
					names.add(user.getString("name"));
			}
		}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return names;
	}

	/**
	 * Returns the "_id" of the first user matching both branch and name; null when there is no
	 * base data or no match.
	 */
	public String getUserid(String branchname, String username) {
		try {
		if (mBaseData!=null){
			String branchid=getBranchId(branchname);
			JSONArray users=mBaseData.getJSONArray("all_users");
			for (int i=0;i<users.size();i++){
				JSONObject user=users.getJSONObject(i);
				if (user.getString("branch_id").equals(branchid)&&user.getString("name").equals(username))
					return user.getString("_id");
			}
		}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getCurrentBranchName() {
		return getBranchName(getCurrentBid());
	}

	public ArrayList<String> getAllBranchName() {
		ArrayList<String> names=new ArrayList<String>();
		try {
		if (mBaseData!=null){
			// Gated on mBaseData but iterates m_branchs, so m_branchs must be filled whenever
			// mBaseData is set; the same holds in the three branch lookups below.
			for (int i=0;i<m_branchs.size();i++){
				names.add(m_branchs.getJSONObject(i).getString("name"));
			}
		}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return names;
	}
	
	public String getBranchName(String bid){
		if (mBaseData==null) return "";
		try {
			for (int i=0;i<m_branchs.size();i++){
				JSONObject br=m_branchs.getJSONObject(i);
				if (br.getString("_id").equals(bid))
					return br.getString("name");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public String getBranchId(String branchname){
		if (mBaseData==null) return "";
		try {
			for (int i=0;i<m_branchs.size();i++){
				JSONObject br=m_branchs.getJSONObject(i);
				if (br.getString("name").equals(branchname))
					return br.getString("_id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	public String getBranchAddr(String bid){
		if (mBaseData==null) return "";
		try {
			for (int i=0;i<m_branchs.size();i++){
				JSONObject br=m_branchs.getJSONObject(i);
				if (br.getString("_id").equals(bid))
					return br.getString("addr");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";	}

	/**
	 * Yields "" when no user is logged in.
	 */
	public String getCurrentBid(){
		return m_cur_user==null?"":m_cur_user.getString("branch_id");
	}
	public String getCurrentCid(){
		return m_cur_user==null?"":m_cur_user.getString("company_id");
	}

	public String getCurUserName() {
		return m_cur_user!=null?m_cur_user.getString("name"):"";
	}

	/**
	 * Reads m_users, not the "all_users" array in mBaseData that getUserid and getUserRole use.
	 */
	public String getUserNameById(String userid) {
		if (m_users==null) return "";
		if (m_users.isEmpty()) return "";
		for (Object user:m_users){
			if (((JSONObject)user).getString("_id").equals(userid))
				return ((JSONObject)user).getString("name");
		}
		return "";
	}
	
	/**
	 * Returns "" when there is no base data or the user list is empty, and null when the user or
	 * the app is not found. Otherwise it returns the trimmed role of the last matching app entry.
	 * getAppid returns null when mUser is null, so mUser must be set before calling this.
	 */
	public String getUserRole(String userid) {
		String _role=null;
		if (mBaseData==null) return "";
		JSONArray users_=mBaseData.getJSONArray("all_users");
		if (users_.isEmpty()) return "";
		
		String curAppid = getAppid().getString("appid");
		
		for (Object user:users_){
			JSONObject jObject=(JSONObject)user;
			if (jObject.getString("_id").equals(userid)){
				JSONArray appObjects=jObject.getJSONArray("apps");
				
				for(Object appObject:appObjects)
				{
					String _appid=((JSONObject)appObject).getString("appid");
					if(_appid!=null)
					{
						if(curAppid.equals(_appid))
							_role=((JSONObject)appObject).getString("role");
					}
				}
			}
		}
		
		if(_role!=null)_role= _role.trim();
		return _role;
	}

	/**
	 * Always false in this build.
	 */
	public boolean isSaleRole(){
		return false;
	}
	
	public String getStockName(String id){
		if (m_stocks==null) return "";
		try {
			for (int i=0;i<m_stocks.size();i++){
				JSONObject stk=m_stocks.getJSONObject(i);
				if (stk.getString("_id").equals(id))
					return stk.getString("name");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	//clear m cart
	public void clearmCart()
	{
		mCart.clear();
	}
	
	// get mcart
	public ArrayList<CartItem> getMcart() {
		return mCart;
	}
	
	/**
	 * Linear search that returns the first item with the id, or null.
	 */
	public CartItem getCartItem(String id){
		for (CartItem item:mCart){
			if (item.getId().equals(id))
				return item;
		}
		return null;
	}
	/**
	 * The item is added at once; the CREATE record only marks it as the last action, and
	 * clearLastCartAction takes no further step for it.
	 */
	public void addCartItem(CartItem item){
		mCart.add(item);
		postAddCartItem(item);
	}
	private void removeCartItem(String id){
		for (int i=0;i<mCart.size();i++){
			CartItem item=mCart.get(i);
			if (item.getId().equals(id)){
				mCart.remove(i);
				break;
			}
		}
	}
	/**
	 * Replaces in place to keep the item's position, and appends when the id is absent.
	 */
	private void updateCartItem(CartItem item){
		for (int i=0;i<mCart.size();i++){
			if (mCart.get(i).getId().equals(item.getId())){
				mCart.remove(i);
				mCart.add(i, item);
				return;
			}
		}
		mCart.add(item);
	}
	
	private void postAddCartItem(CartItem item){
		mCartLastRecord.put("action", Constants.CREATE);
		mCartLastRecord.put("id",item.getId());
	}
	
	/**
	 * Records DELETE only if the id is in the cart; the item stays until clearLastCartAction runs.
	 */
	public void postRemoveCartItem(String id){
		for (int i=0;i<mCart.size();i++){
			CartItem item=mCart.get(i);
			if (item.getId().equals(id)){
				mCartLastRecord.put("action", Constants.DELETE);
				mCartLastRecord.put("id", item.getId());
				break;
			}
		}
	}
	
	/**
	 * Records UPDATE when the id exists. Otherwise the item is appended at once and no record is
	 * written, so the previous record stays.
	 */
	public void postUpdateCartItem(CartItem item){
		for (int i=0;i<mCart.size();i++){
			if (mCart.get(i).getId().equals(item.getId())){
				mCartLastRecord.put("action", Constants.UPDATE);
				mCartLastRecord.put("id", item.getId());
				return;
			}
		}
		mCart.add(item);
	}

	public JSONObject getLastCartAction(){
		return mCartLastRecord;
	}
	
	/**
	 * Leaves the record untouched, returning early, when its id is no longer in the cart. UPDATE
	 * puts the looked-up item back at its own index, DELETE removes the first match, and CREATE
	 * only clears.
	 */
	public void clearLastCartAction(){
		if (mCartLastRecord.containsKey("action")) {
			String id=mCartLastRecord.getString("id");
			CartItem item=this.getCartItem(id);
			
			if (item==null){				
				return;
			}

			switch(mCartLastRecord.getIntValue("action")){
			case Constants.UPDATE:
				this.updateCartItem(item);
				break;
			case Constants.DELETE:
				this.removeCartItem(id);
				break;
			}
		}
		mCartLastRecord.clear();
	}
	
    public String getNowTimeString(){
		return Constants.SIMPLE_DATE_FORMAT.format(new Date());
    }

	/**
	 * Parses ISO-style timestamps with a numeric zone offset and labels them relative to the
	 * device clock, returning "" if parsing fails.
	 */
	public String getTime(String time_with_zone) {
		String s=null;
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		try {
			Date date=sdf.parse(time_with_zone);
			// The labels read "today" and "yesterday" followed by the time.
			String todaySDF = "今天 HH:mm";
			String  yesterDaySDF = "昨天 HH:mm";
			String otherSDF = "MM-dd HH:mm";
			
			Calendar dateCalendar=Calendar.getInstance();
			dateCalendar.setTime(date);
			
			Date now=new Date();
			Calendar targetCalendar=Calendar.getInstance();
			targetCalendar.setTime(now);
			// Only hour and minute are zeroed, so seconds and milliseconds keep their current
			// values. After adding a day, the bound is the coming midnight. Example: at 15:30:20
			// the bound is tomorrow 00:00:20.
			targetCalendar.set(Calendar.HOUR_OF_DAY, 0);
			targetCalendar.set(Calendar.MINUTE, 0);
			targetCalendar.add(Calendar.DATE, 1);
			
			
			// Times at or past that bound get the plain month-day format.
			if (dateCalendar.before(targetCalendar)){
				// Stepping back one day gives today's midnight, so anything after it is "today".
				// One more step back gives yesterday's midnight; anything after that is
				// "yesterday", and anything older is month-day.
				targetCalendar.add(Calendar.DATE, -1);
				if (dateCalendar.after(targetCalendar)){
					SimpleDateFormat sfd=new SimpleDateFormat(todaySDF);
					s=sfd.format(date);
				}else{
					targetCalendar.add(Calendar.DATE, -1);
					if (dateCalendar.after(targetCalendar)){
						SimpleDateFormat sfd=new SimpleDateFormat(yesterDaySDF);
						s=sfd.format(date);
					}else{
						SimpleDateFormat sfd=new SimpleDateFormat(otherSDF);
						s=sfd.format(date);
					}
				}				
				
			}else{
				SimpleDateFormat sfd=new SimpleDateFormat(otherSDF);
				s=sfd.format(date);
			}
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return s==null?"":s;
	}
	/**
	 * Returns "今天" (today) for a date on the current local day, otherwise "MM-dd", or "" when
	 * parsing fails.
	 */
	public String convertZoneDate(String time_with_zone) {
		String date="";
		
		try {
			// The pattern covers only the date and the 'T', so parse reads the leading part and
			// ignores the time and zone that follow; the result is local midnight of that date.
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd'T'");
			Date dt=sdf.parse(time_with_zone);
			SimpleDateFormat dtf=new SimpleDateFormat("yyyy-MM-dd");
			date=dtf.format(dt);
			Calendar now=Calendar.getInstance();
			Date today=now.getTime();
			long l = today.getTime() - dt.getTime();
			int year=now.get(Calendar.YEAR);
			int monthOfYear=now.get(Calendar.MONTH);
			int dayOfMonth=now.get(Calendar.DAY_OF_MONTH);
			
			// Date's year counts from 1900, hence the +1900 to compare with Calendar.YEAR.
			if ((dt.getYear()+1900)==year&&dt.getMonth()==monthOfYear&&dt.getDate()==dayOfMonth)
				return "今天";
			if (dt.after(now.getTime())||dt.before(now.getTime())){
		        String tm=JSON.toJSONStringWithDateFormat(dt,"MM-dd").toString();
		        // fastjson serializes the date as a quoted JSON string, so the first and last
		        // characters, the quotes, are cut off, leaving e.g. 03-15.
		        tm=tm.substring(1, tm.length()-1);
		        return tm;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
        return "";
	}
	/**
	 * Same parse as convertZoneDate but always returns month-day without the "today" check; "" on
	 * parse failure.
	 */
	public String getMMDD(String time_with_zone) {
		String s="";
		try{
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd'T'");
		Date dt=sdf.parse(time_with_zone);
		SimpleDateFormat dtf=new SimpleDateFormat("yyyy-MM-dd");
		String date=dtf.format(dt);
        String tm=JSON.toJSONStringWithDateFormat(dt,"MM-dd").toString();
        s=tm.substring(1, tm.length()-1);
		
		}catch(ParseException e){
			e.printStackTrace();
		}
		return s;
	}
	
	public Drawable getAndroidDrawable(String pDrawableName){
		// getIdentifier returns 0 when no drawable has that name, which is mapped to null.
		int resourceId = getResources().getIdentifier(pDrawableName, "drawable", "com.oblanor.erp");
	    return (resourceId == 0) ? null : getResources().getDrawable(resourceId);
	}
	
	/**
	 * Returns null when no user is loaded; otherwise a fresh object holding the fixed appid.
	 */
	public JSONObject getAppid()
	{
		JSONObject para=new JSONObject();
		if(AbladeApp.mUser==null)
		{
			Log.e(TAG, "no mUser info");
			return null;
		}
		else
		{
			try {
				para.put("appid", "50002");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return para;
		}
	}
	
	/**
	 * Empties the objects in place rather than dropping them, so any code still holding them sees
	 * them empty. getInstance throws if the app has not been created.
	 */
	public static void clearCacheMemory()
	{
		if(AbladeApp.getInstance()!=null&&AbladeApp.mUser!=null)
			{
				getInstance().mUser.clear();
			}
		
		if(AbladeApp.getInstance().mBaseData!=null)
		{
			AbladeApp.getInstance().mBaseData.clear();
		}
		
		if(AbladeApp.getInstance().mCart!=null)
		{
			AbladeApp.getInstance().mCart.clear();
		}
		
		if(AbladeApp.getInstance().mDataStore!=null)
		{
			AbladeApp.getInstance().mDataStore.clear();
		}
		
		if(AbladeApp.getInstance().mInvents!=null)
		{
			AbladeApp.getInstance().mInvents.clear();
		}
	}
	/**
	 * Stores the videos array and the current version, commits them synchronously, then asks the
	 * cache manager to write its own data. The stored version later decides mIsFirstStart.
	 */
	public void cacheData(){
		SharedPreferences.Editor editor=mSharedPreferences.edit();
		if (mBaseData!=null&&mBaseData.getJSONArray("videos")!=null){
			editor.putString("videos", mBaseData.getJSONArray("videos").toJSONString());
		}
		editor.putString("version", getVersion());
		editor.commit();
		mCacheManager.doCache();
	}

	private void loadData() {		
		
		if(mSharedPreferences.contains("version")){
			String version=mSharedPreferences.getString("version", null);
			if (version.equals(getVersion()))
				mIsFirstStart=false;
			else
				mIsFirstStart=true;			
		}else
			mIsFirstStart=true;
		
		// Runs before mUser is read back below, so the restored user is not cleared.
		clearCacheMemory();
		
		// load product
		mCacheManager.doLoad();
		
		if(mSharedPreferences.contains("mUser"))
		{
			mUser =  JSON.parseObject(mSharedPreferences.getString("mUser", null));
			Log.d(TAG, mUser.toJSONString());
		}
		
		updateBrandTp();
		
		// A missing "videos" key gives null from getString and so a null parse result, replaced by
		// an empty array.
		mVideos=JSON.parseArray(mSharedPreferences.getString("videos", null));
		if (mVideos==null)
			mVideos=new JSONArray();
	}

	/**
	 * Switches the shared static SERVER_URL. The demo or server URL is read from preferences, with
	 * a fixed default when the key is absent.
	 */
	public void setDemo(boolean val){
		this.isDemo=val;
		if (val)
			Constants.SERVER_URL=mSharedPreferences.getString("demo_url", "http://demo.example");
		else
			Constants.SERVER_URL=mSharedPreferences.getString("server_url", "http://server.example");
	}

	/**
	 * Builds an initial-letter key. Each char above 128 becomes the first letter of its first
	 * lowercase, toneless pinyin reading, and one with no reading is dropped. Lower chars are
	 * kept, then non-word characters are stripped. Example: "北京 A-1" gives "bj A-1", then "bjA1".
	 */
	public static String Ch2Pinyin( String input )
	{
		StringBuffer pybf = new StringBuffer();
		char[] arr = input.toCharArray();
		HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
		defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		for (int i = 0; i < arr.length; i++)
		{
			if (arr[i] > 128)
			{
				try
				{
					String[] _t = PinyinHelper.toHanyuPinyinStringArray(arr[i], defaultFormat);
					if (_t != null) {
						pybf.append(_t[0].charAt(0));
					}
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
				}
			}
			else
			{
				pybf.append(arr[i]);
			}
		}
		return pybf.toString().replaceAll("\\W", "").trim();
	}
	/**
	 * Rebuilds both lists from the cached "products" array, using map keys to drop duplicates.
	 * List order follows HashMap iteration, not product order. With no products both lists end up
	 * empty.
	 */
	public void updateBrandTp(){
		mProductTypes.clear();
		mProductBrands.clear();
		HashMap<String,String> _tmp_tp=new HashMap<String,String>();
		HashMap<String,String> _tmp_brd=new HashMap<String,String>();
		
		JSONArray products=mCacheManager.getJsonArray("products");
		
		if(products!=null)
		{
			for (Object p:products){
				JSONObject pd=(JSONObject)p;
				String type=BCUtil.getNotNullString(pd.getString("i_type")),
						brand=BCUtil.getNotNullString(pd.getString("brand"));
				if (!_tmp_tp.containsKey(type))_tmp_tp.put(type, "type");
				if (!_tmp_brd.containsKey(brand))_tmp_brd.put(brand, "brand");
			}
			
			mProductBrands.addAll(_tmp_brd.keySet());
			mProductTypes.addAll(_tmp_tp.keySet());
			
			Log.d(TAG, "mProductBrands size "+mProductBrands.size());
		}
		else
		{
			Log.d("initBrandTp ", "null products");
		}
	}
	
	/**
	 * Treats CONNECTING the same as CONNECTED, and a missing network type as not connected.
	 */
	public boolean isConnectedToInternet(){
	    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    NetworkInfo.State mobile = mobileInfo == null ? null : mobileInfo.getState();
	    NetworkInfo.State wifi = wifiInfo == null ? null : wifiInfo.getState();
	    if (mobile==NetworkInfo.State.CONNECTED || mobile==NetworkInfo.State.CONNECTING )
	        return true;	 
	    if (wifi==NetworkInfo.State.CONNECTED || wifi==NetworkInfo.State.CONNECTING)
	    	return true;	 
	    return false;
	}
	/**
	 * Adds 1 before truncating, e.g. 48dp at density 2.0 gives (int)97.0 = 97px.
	 */
	public int Dp2Px(Context context, float dp) 
	{  
        final float scale = context.getResources().getDisplayMetrics().density;  
        return (int) (dp * scale + 1.0f);  
    }
	/**
	 * Assumes every row is heightdp tall, instead of measuring the children. Example: 5 rows of
	 * 40dp at density 2 with a 2px divider gives Dp2Px(200) = 401, plus 10, making 411px.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView, int heightdp)
	{    
        
        ListAdapter listAdapter = listView.getAdapter();   
        if (listAdapter == null) {    
            // pre-condition    
            return;    
        }   
       
        int totalHeight = 0;   
        int number = listAdapter.getCount();   
        totalHeight = Dp2Px(getApplicationContext(),heightdp*number);
        totalHeight += listView.getDividerHeight() * number;    
           
       
        ViewGroup.LayoutParams params = listView.getLayoutParams();   
        params.height = totalHeight;   
        listView.setLayoutParams(params);   
    }

    /**
     * Compares fixed strings, so of the three version checks only isProduceVersion returns true.
     */
    public static boolean isShopVersion(){
		return "50002".equals("210002");
	}
	public static boolean isBaseVersion(){
		return "50002".equals("10001");
	}
    public static boolean isProduceVersion(){
    	return "50002".equals("50002");
    }

	public String getDemoUser() {
		// With the version checks above, this always resolves to Constants.product_demo_user.
		return isShopVersion()?Constants.shop_demo_user:(isBaseVersion()?Constants.demo_user:Constants.product_demo_user);
	}
	public boolean isUserLogged(){
		// Uses the same "cached" preferences as mSharedPreferences; the presence of "UserName" is
		// what counts as logged in.
		SharedPreferences  sp=getSharedPreferences("cached",Context.MODE_PRIVATE);    
        return sp.contains("UserName");
	}
	private void initImageLoader()
	{
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).build();
		ImageLoader.getInstance().init(config);
	}
	
	/*
	 * Return Order model name*/
	public String getModelOrder()
	{
		// The fixed comparison is false, so this returns "SsOrderGoods", and getModelProduct below
		// returns "Shop::Product".
		return "50002".equals("50001")?"HdOrder":"SsOrderGoods";
	}
	
	public String getModelProduct()
	{
		return "50002".equals("50001")?"HdProduct":"Shop::Product";
	}
}
