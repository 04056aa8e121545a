package com.oblanor.erp.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.R;
import com.oblanor.erp.comp.BCEditText;
import com.oblanor.erp.produce.ProduceHomeTabActivity;
import com.oblanor.erp.user.LoginActivity;

import erpserver.ErpServer;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Base of the screen tests: a fresh server replacement per test, the app pointed at it, and the helpers several tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class ErpCase {
	/** The seed company's id. */
	public static final String COMPANY = "65f000000000000000000c01";

	protected ErpServer server;

	@Before
	public void startServer() throws Exception {
		server = ErpServer.start(0);
		pointAppAt(server);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Writes the server addresses into the app's settings ("cached" preferences). */
	public static void pointAppAt(ErpServer server) {
		RuntimeEnvironment.getApplication().getSharedPreferences("cached", 0).edit()
				.putString("server_url", server.url()).putString("demo_url", server.url())
				.putString("upyun_url", server.url() + "/upyun").commit();
		System.setProperty("upyun.upload_url", server.url() + "/upyun");
	}

	/** Runs the main looper until the condition holds: replies arrive from a real thread. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until the screen's title-bar progress is hidden: its server reply is in. */
	public static void waitForReply(Activity a) {
		waitFor(() -> a.findViewById(R.id.refresh_progress).getVisibility() == View.GONE);
	}

	/** Types a user and password into the login screen and presses its button. */
	public static void signIn(LoginActivity login, String user, String password) {
		((EditText) login.findViewById(R.id.user_et)).setText(user);
		((EditText) login.findViewById(R.id.pw_et)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
	}

	/** Logs in through LoginActivity with a seed account and waits for the home shell's data. */
	public static ProduceHomeTabActivity login(String user, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		signIn(login, user, password);
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		ProduceHomeTabActivity home = next(login);
		waitFor(() -> AbladeApp.getInstance().mBaseDataLoaded && AbladeApp.mCacheManager.getJsonArray("products") != null);
		return home;
	}

	/** Logs in as the seed user 13800000001. */
	public static ProduceHomeTabActivity login() {
		return login("13800000001", "123456");
	}

	/** Starts, as the system would, the activity that {@code from} asked for last. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null)
			throw new AssertionError("no activity started by " + from);
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The class name of the activity asked for last (taken off the list, not started). */
	public static String started(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/** A page of the home shell's pager (0 home, 1 functions), each the window of a hosted activity. */
	public static View page(Activity home, int i) {
		return ((ViewGroup) home.findViewById(R.id.tabpager)).getChildAt(i);
	}

	/** Presses the button with this label on the home shell's functions page and starts the screen it asks for. */
	public static <T extends Activity> T openFunction(Activity home, String label) {
		click(page(home, 1), label);
		return next(home);
	}

	/** The first view under root (depth first) showing exactly this text, or null. */
	public static View find(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View f = find(((ViewGroup) root).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	/** Clicks the view under root showing exactly this text. */
	public static void click(View root, String text) {
		View v = find(root, text);
		if (v == null)
			throw new AssertionError("nothing shows " + text);
		v.performClick();
	}

	/** Clicks the view of the screen showing exactly this text. */
	public static void click(Activity a, String text) {
		click(a.getWindow().getDecorView(), text);
	}

	/** The text of the view with this id under v (a TextView or a BCEditText). */
	public static String text(View v, int id) {
		View t = v.findViewById(id);
		return t instanceof BCEditText ? ((BCEditText) t).getText().toString() : ((TextView) t).getText().toString();
	}

	/** The text of the screen's view with this id (a TextView or a BCEditText). */
	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** Row i of the list as its adapter draws it. */
	public static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	/** The drawable resource a drawable was made from. */
	public static int resId(Drawable d) {
		return shadowOf(d).getCreatedFromResId();
	}

	/** Opens the screen's period drop-down (its [spinner]) and picks entry {@code option}. */
	public static void pickPeriod(Activity a, int option) {
		a.findViewById(R.id.spinner).performClick();
		ListView opts = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.list);
		opts.performItemClick(row(opts, option), option, option);
	}

	/** The labels of the list of the dialog that is open. */
	public static List<String> choices() {
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			r.add(items.getAdapter().getItem(i).toString());
		return r;
	}

	/** Clicks the entry with this label in the list of the dialog that is open. */
	public static void chooseItem(String item) {
		int i = choices().indexOf(item);
		if (i < 0)
			throw new AssertionError("no choice " + item);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
	}

	/** A tap as a finger makes it: down and up at one point of the view, then the click runs. */
	public static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The stored product with this code (the live object). */
	protected JSONObject serverProduct(String code) {
		synchronized (server) {
			for (Object p : server.list("products"))
				if (code.equals(((JSONObject) p).getString("code")))
					return (JSONObject) p;
		}
		return null;
	}

	/** The stored row of a collection with this _id (the live object). */
	protected JSONObject byId(String name, String id) {
		synchronized (server) {
			return server.byId(name, id);
		}
	}

	/** The stored rows of a collection created in the last {@code days} days (today included), newest sn first. */
	protected List<JSONObject> stored(String name, int days) {
		Calendar from = Calendar.getInstance();
		from.set(Calendar.HOUR_OF_DAY, 0);
		from.set(Calendar.MINUTE, 0);
		from.set(Calendar.SECOND, 0);
		from.set(Calendar.MILLISECOND, 0);
		from.add(Calendar.DATE, 1 - days);
		List<JSONObject> res = new ArrayList<JSONObject>();
		synchronized (server) {
			for (Object x : server.data().getJSONArray(name)) {
				JSONObject o = (JSONObject) x;
				if (!new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(o.getString("created_at"), new ParsePosition(0)).before(from.getTime()))
					res.add(o);
			}
		}
		Collections.sort(res, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return b.getString("sn").compareTo(a.getString("sn"));
			}
		});
		return res;
	}
}
