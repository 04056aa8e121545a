/*
 * Checks the logged-in home shell under Robolectric with ErpCase's server: three ViewPager pages
 * hosted as child activities in the shell's manager, the tab strip and its sliding indicator, and
 * the function and video pages. It also covers leaving through a confirm dialog, the About
 * screens, and what a newly created AbladeApp restores from the cookie store and cache. The static
 * helpers at the end read a tab's image and colour, the indicator's position after its animation,
 * and the session cookie. accepted() asks the server over plain HTTP whether it still takes that
 * session.
 */
package com.oblanor.erp.produce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Matrix;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.oblanor.base.BCUtil;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.AboutActivity;
import com.oblanor.erp.AboutInfoActivity;
import com.oblanor.erp.Constants;
import com.oblanor.erp.R;
import com.oblanor.erp.VideoActivity;
import com.oblanor.erp.host.ErpCase;
import com.oblanor.erp.order.OrderEntryActivity;
import com.oblanor.erp.product.ProductMainActivity;
import com.oblanor.erp.user.LoginActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 3: the home shell, exit, About, and what AbladeApp restores when it is created anew. */
public class HomeShellTest extends ErpCase {

	@Test
	public void threePagesTabsAndTheirButtons() {
		ProduceHomeTabActivity home = login();
		ViewPager pager = (ViewPager) home.findViewById(R.id.tabpager);
		int width = home.getWindowManager().getDefaultDisplay().getWidth();
		assertEquals(3, pager.getAdapter().getCount());
		Activity homePage = home.manager.getActivity("HomeActivity");
		assertTrue(homePage instanceof ProduceHomeActivity);
		// The home page's decor view is the pager's first child, so the child activity is embedded
		// in the pager rather than started on its own.
		assertTrue(pager.getChildAt(0) == homePage.getWindow().getDecorView());

		homePage.findViewById(R.id.btn_order).performClick();
		assertEquals(OrderEntryActivity.class.getName(), started(home));
		homePage.findViewById(R.id.btn_dashbd).performClick();
		assertEquals(ProduceDashBoardActivity.class.getName(), started(home));

		home.findViewById(R.id.tx_function).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertTab(home, R.id.img_function, R.drawable.function_s, R.id.tx_function, R.color.aliceblue);
		assertTab(home, R.id.img_home, R.drawable.home, R.id.tx_home, R.color.whitesmoke);
		// Page 1 leaves the indicator at a quarter of the display width and page 2 at half, within
		// half a pixel; on a 480 px display that is 120 and 240.
		assertEquals(width / 4, indicatorX(home), 0.5);
		Activity functions = home.manager.getActivity("FunctionActivity");
		List<String> opened = new ArrayList<String>();
		// Each labelled button is clicked in turn and its started class recorded, so the
		// comparison below also checks the order.
		for (String b : new String[] { "订单", "财务", "生产", "打样", "产品", "关于" }) {
			click(functions, b);
			opened.add(started(home));
		}
		assertEquals(Arrays.asList(QueryPurchasedActivity.class.getName(), ProduceFinanceActivity.class.getName(),
				QueryProduceTaskActivity.class.getName(), QuerySampleActivity.class.getName(),
				ProductMainActivity.class.getName(), AboutActivity.class.getName()), opened);

		home.findViewById(R.id.img_video).performClick();
		assertEquals(2, pager.getCurrentItem());
		assertTab(home, R.id.img_video, R.drawable.video_s, R.id.tx_video, R.color.aliceblue);
		assertEquals(width / 2, indicatorX(home), 0.5);
		VideoActivity videos = (VideoActivity) home.manager.getActivity("VideoActivity");
		ListView list = (ListView) videos.findViewById(R.id.list);
		assertEquals(0, list.getAdapter().getCount());
		videos.findViewById(R.id.refresh_btn).performClick();
		JSONArray seed;
		synchronized (server) {
			// The seed videos are copied under the lock; refresh has already filled the list, and
			// row 1 must match the seed's second entry.
			seed = (JSONArray) server.data().getJSONArray("videos").clone();
		}
		assertEquals(seed.size(), list.getAdapter().getCount());
		View row = row(list, 1);
		assertEquals(seed.getJSONObject(1).getString("name"), text(row, R.id.name));
		assertEquals(seed.getJSONObject(1).getString("type"), text(row, R.id.type));
		// Clicking row 1 starts a view intent on the video's addr; it is read from the shell's
		// shadow, as child activities start through their parent.
		list.performItemClick(row, 1, 1);
		Intent play = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(seed.getJSONObject(1).getString("addr"), play.getDataString());
		assertEquals("video/mp4", play.getType());
	}

	@Test
	public void backConfirmsThenLogsOut() {
		ProduceHomeTabActivity home = login();
		String session = session();
		assertTrue(accepted(session));
		home.onBackPressed();
		// Back only opens the confirm dialog; ok finishes the shell, and the session is polled
		// until the server no longer accepts it.
		assertFalse(home.isFinishing());
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出吗？", text(confirm.getWindow().getDecorView(), R.id.content));
		confirm.findViewById(R.id.btn_ok).performClick();
		assertTrue(home.isFinishing());
		waitFor(() -> !accepted(session));
	}

	@Test
	public void aboutRunsEachHandler() {
		ProduceHomeTabActivity home = login();
		click(home.manager.getActivity("HomeActivity"), "关于");
		AboutActivity about = next(home);
		assertNotNull(find(about.getWindow().getDecorView(), about.getString(R.string.ver_no)));

		click(about, "分享");
		Intent share = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		// Share wraps a send intent in a chooser; the text of the inner intent must carry the site
		// link.
		assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("http://www.erp-home.example"));

		click(about, "评分"); // no market app here: offers the browser
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_ok).performClick();
		assertEquals(Constants.rate_url, shadowOf(about).getNextStartedActivity().getDataString());

		click(about, "电话");
		Intent call = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:400-000-0000", call.getDataString());

		// Only clicked: the test checks that this handler runs without an exception, nothing more.
		click(about, "反馈");

		click(about, "介绍");
		AboutInfoActivity info = next(about);
		info.findViewById(R.id.weblink).performClick();
		Intent web = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.erp-home.example", web.getDataString());
	}

	@Test
	public void sessionAndProductsSurviveANewApp() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		signIn(login, "13800000001", "123456");
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		ActivityController<ProduceHomeTabActivity> shell = Robolectric.buildActivity(ProduceHomeTabActivity.class,
				shadowOf(login).getNextStartedActivity()).setup();
		// The shell's product download runs in the background, so the cache is polled before its
		// contents are saved for comparison.
		waitFor(() -> AbladeApp.mCacheManager.getJsonArray("products") != null);
		String session = session();
		String products = AbladeApp.mCacheManager.getJsonArray("products").toJSONString();
		shell.pause().stop().destroy(); // the system ends the shell, which caches the data
		BCUtil.clearCookie(); // and the process: what it held in memory is gone

		AbladeApp app = (AbladeApp) Instrumentation.newApplication(AbladeApp.class,
				RuntimeEnvironment.getApplication().getBaseContext());
		// newApplication attaches the app but does not call onCreate, so it is called here;
		// getInstance must then return the new app.
		app.onCreate();
		assertTrue(AbladeApp.getInstance() == app);
		assertEquals(session, session());
		assertTrue(accepted(session));
		assertEquals(products, AbladeApp.mCacheManager.getJsonArray("products").toJSONString());
		assertFalse(app.mProductBrands.isEmpty());
	}

	static void assertTab(Activity a, int img, int drawable, int title, int color) {
		assertEquals(drawable, resId(((ImageView) a.findViewById(img)).getDrawable()));
		assertEquals(a.getResources().getColor(color), ((TextView) a.findViewById(title)).getCurrentTextColor());
	}

	/** Where the tab indicator's animation leaves it. */
	static float indicatorX(Activity a) {
		Animation move = a.findViewById(R.id.img_tab_now).getAnimation();
		// Initializing with zero sizes and a start time of 0, then sampling at 1000 ms, gives the
		// translation the animation has reached by then.
		move.initialize(0, 0, 0, 0);
		move.setStartTime(0);
		Transformation t = new Transformation();
		move.getTransformation(1000, t);
		float[] v = new float[9];
		t.getMatrix().getValues(v);
		// MTRANS_X picks the x offset out of the 3×3 matrix values.
		return v[Matrix.MTRANS_X];
	}

	/** The app's session cookie. */
	static String session() {
		for (Cookie c : BCUtil.getCookie().getCookies())
			if (c.getName().equals("_erp_session"))
				return c.getValue();
		// Null when no cookie named _erp_session exists.
		return null;
	}

	/** Whether the server still answers a call made with this session. */
	boolean accepted(String session) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/base/init/base_data.json").openConnection();
			c.setRequestProperty("Cookie", "_erp_session=" + session);
			// A call counts as rejected when the body contains a JSON status of 401; an I/O
			// failure fails the test rather than counting as rejected.
			return !new String(c.getInputStream().readAllBytes(), "UTF-8").contains("\"status\":401");
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
}
