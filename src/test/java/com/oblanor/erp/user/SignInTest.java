/*
 * Drives the sign-in flows under Robolectric against ErpCase's server: logging in from the guide
 * screen, the demo login, wrong passwords and registration. Each test then checks what the app
 * loaded into AbladeApp's user state and cache. The guide picture is touched at heights worked out
 * from mScnHeight to choose an action, and each started activity is taken with next. Server
 * replies come on another thread, so results are polled with waitFor. Remembered credentials are
 * checked by building new LoginActivity instances, which fill their fields from the "cached"
 * shared preferences.
 */
package com.oblanor.erp.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSONObject;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.GuideActivity;
import com.oblanor.erp.R;
import com.oblanor.erp.comp.BCEditText;
import com.oblanor.erp.host.ErpCase;
import com.oblanor.erp.produce.ProduceHomeTabActivity;

import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Issue 3: log in, experience, register, from GuideActivity against the server replacement. */
public class SignInTest extends ErpCase {
	@Test
	public void loginFromGuideLoadsDataAndRemembersPassword() {
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		// Midway between mScnHeight / 3 + 80 and mScnHeight * 2 / 3 - 20; with a height of 900
		// that is (380 + 580) / 2 = 480, the login band.
		touch(guide, (guide.mScnHeight / 3 + 80 + guide.mScnHeight * 2 / 3 - 20) / 2);
		assertTrue(guide.isFinishing());
		LoginActivity login = next(guide);
		// The user field starts empty on a first run.
		assertEquals("", text(login, R.id.user_et));
		signIn(login, "13800000001", "123456");
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		next(login);
		// Product data is loaded after the next screen opens, so the test waits for the cache to
		// hold it.
		waitFor(() -> AbladeApp.mCacheManager.getJsonArray("products") != null);
		assertEquals("王建国", AbladeApp.getInstance().m_cur_user.getString("name"));
		// The app's user list must match the seed company's users on the server in number.
		assertEquals(serverIds("users").size(), AbladeApp.getInstance().m_users.size());
		assertEquals(serverIds("products"), cachedProductIds());

		// A new login screen fills in both fields from the credentials saved at the last login.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("13800000001", text(again, R.id.user_et));
		assertEquals("123456", text(again, R.id.pw_et));
	}

	@Test
	public void passwordKeptOnlyWhileRememberIsChecked() {
		login();
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("123456", text(again, R.id.pw_et));
		((CheckBox) again.findViewById(R.id.cb_save)).setChecked(false);
		again.findViewById(R.id.login_btn).performClick();
		waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("cached", 0).contains("PassWord"));
		LoginActivity third = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("13800000001", text(third, R.id.user_et));
		assertEquals("", text(third, R.id.pw_et));
	}

	@Test
	public void wrongPasswordShowsServerMessage() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		signIn(login, "13800000001", "654321");
		// ProgressDialog is an AlertDialog too, so it is excluded; otherwise the wait could end on
		// the progress dialog instead of the error.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("用户名或密码错误", shadowOf(error).getMessage().toString());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void experienceLogsIntoDemoAccount() {
		PausedExecutorService held = new PausedExecutorService();
		// AsyncTasks are held on a paused executor, so the home screen opens before any server
		// data has loaded.
		ShadowPausedAsyncTask.overrideExecutor(held);
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		// A touch at one third of the screen height chooses the demo login.
		touch(guide, guide.mScnHeight / 3);
		ProduceHomeTabActivity home = next(guide);
		// the server has not answered yet: the home page's buttons ask to wait
		View page = page(home, 0);
		page.findViewById(R.id.btn_order).performClick();
		assertEquals("正在加载基础数据，请稍等...", text(ShadowAlertDialog.getLatestAlertDialog(), R.id.content));
		page.findViewById(R.id.btn_dashbd).performClick();
		assertEquals("正在加载基础数据，请稍等...", text(ShadowAlertDialog.getLatestAlertDialog(), R.id.content));
		assertNull(shadowOf(home).getNextStartedActivity());

		// The default executor is restored before the held tasks run, so any tasks they start run
		// normally.
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.runAll();
		waitFor(() -> AbladeApp.mCacheManager.getJsonArray("products") != null);
		assertTrue(AbladeApp.getInstance().isDemo);
		assertEquals("product-demo@erp-demo.example", AbladeApp.mUser.getString("login"));
		assertEquals("体验用户", AbladeApp.getInstance().m_cur_user.getString("name"));
		assertEquals(serverIds("products"), cachedProductIds());
	}

	@Test
	public void registerThenFirstLoginShowsWelcome() {
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		// A touch near the bottom edge chooses registration.
		touch(guide, guide.mScnHeight - 20);
		RegisterActivity reg = next(guide);
		reg.findViewById(R.id.help).performClick();
		assertEquals(RegisterHelpActivity.class.getName(), started(reg));

		int companies = serverCount("companies");
		// Each case fills the fields and presses reg; the server's company count must not change
		// afterwards.
		assertEquals("公司名称不详细 请补充", tip(reg, "", "张三", "13912345678"));
		assertEquals("姓名不详细 请补充", tip(reg, "新星制衣厂", "", "13912345678"));
		assertEquals("手机号码不完整 请补充", tip(reg, "新星制衣厂", "张三", "1391"));
		assertEquals(companies, serverCount("companies"));

		fill(reg, "新星制衣厂", "张三", "13912345678");
		((BCEditText) reg.findViewById(R.id.addr)).setText("广州市白云区");
		reg.findViewById(R.id.reg).performClick();
		waitFor(() -> serverCount("companies") > companies && ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_ok) != null);
		Dialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("注册成功", text(done, R.id.title));
		JSONObject user;
		synchronized (server) {
			// Companies are appended, so the new one sits at the index equal to the earlier count.
			JSONObject company = server.data().getJSONArray("companies").getJSONObject(companies);
			assertEquals("新星制衣厂", company.getString("name"));
			assertEquals("广州市白云区", company.getString("addr"));
			user = (JSONObject) server.data().getJSONArray("users").stream()
					.filter(u -> "13912345678".equals(((JSONObject) u).getString("login"))).findFirst().get();
			// cid ties the new user to the new company.
			assertEquals(company.getString("_id"), user.getString("cid"));
		}
		assertEquals("张三", user.getString("name"));

		done.findViewById(R.id.btn_ok).performClick();
		LoginActivity login = next(reg);
		assertEquals("13912345678", text(login, R.id.user_et));
		// The login screen comes filled with the new mobile number and, as its password, the
		// number's last four digits.
		assertEquals("5678", text(login, R.id.pw_et));
		login.findViewById(R.id.login_btn).performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		next(login);
		waitFor(() -> AbladeApp.getInstance().mBaseDataLoaded);
		assertEquals("张三", AbladeApp.getInstance().m_cur_user.getString("name"));
		// The welcome popup appears after a delay, so the main looper is run one second ahead.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		PopupWindow welcome = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(welcome.isShowing());
		assertTrue(text(welcome, R.id.title).contains("张三"));
		assertTrue(text(welcome, R.id.body).contains("13912345678"));
		welcome.getContentView().findViewById(R.id.btn_close).performClick();
		assertFalse(welcome.isShowing());
	}

	/** A touch on the guide picture at the height y of the centre line, then the guide's delay. */
	static void touch(GuideActivity guide, int y) {
		guide.findViewById(R.id.guide_view).dispatchTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, guide.mScnWidth / 2, y, 0));
		// 1200 ms lets the guide's delayed start run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
	}

	static void fill(RegisterActivity reg, String title, String name, String mob) {
		((BCEditText) reg.findViewById(R.id.title)).setText(title);
		((BCEditText) reg.findViewById(R.id.name)).setText(name);
		((BCEditText) reg.findViewById(R.id.mob)).setText(mob);
	}

	/** RegisterActivity's tip for the given fields. */
	static String tip(RegisterActivity reg, String title, String name, String mob) {
		fill(reg, title, name, mob);
		reg.findViewById(R.id.reg).performClick();
		// Returns the message of the alert that the press showed.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static String text(Dialog d, int id) {
		return text(d.getWindow().getDecorView(), id);
	}

	static String text(PopupWindow p, int id) {
		return text(p.getContentView(), id);
	}

	int serverCount(String list) {
		synchronized (server) {
			return server.data().getJSONArray(list).size();
		}
	}

	/** The ids of the seed company's rows in a server list. */
	Set<String> serverIds(String list) {
		Set<String> ids = new TreeSet<String>();
		synchronized (server) {
			for (Object p : server.data().getJSONArray(list))
				if (COMPANY.equals(((JSONObject) p).getString("cid")))
					ids.add(((JSONObject) p).getString("_id"));
		}
		return ids;
	}

	static Set<String> cachedProductIds() {
		Set<String> ids = new TreeSet<String>();
		// Callers wait for the cache to hold products first, because the loop needs a non-null
		// array.
		for (Object p : AbladeApp.mCacheManager.getJsonArray("products"))
			ids.add(((JSONObject) p).getString("_id"));
		return ids;
	}
}
