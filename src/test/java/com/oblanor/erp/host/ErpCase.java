package com.oblanor.erp.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.R;
import com.oblanor.erp.produce.ProduceHomeTabActivity;
import com.oblanor.erp.user.LoginActivity;

import erpserver.ErpServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Base of the screen tests: a fresh server replacement per test, the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ErpCase {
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

	/** Logs in through LoginActivity with a seed account and waits for the home shell's data. */
	public static ProduceHomeTabActivity login(String user, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.user_et)).setText(user);
		((EditText) login.findViewById(R.id.pw_et)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		ProduceHomeTabActivity home = next(login);
		waitFor(() -> AbladeApp.getInstance().mBaseDataLoaded && AbladeApp.mCacheManager.getJsonArray("products") != null);
		return home;
	}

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
}
