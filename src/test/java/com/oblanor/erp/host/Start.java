/*
 * Starts an ErpServer on the port from the system property port (0 when unset) and points the app
 * at it through ErpCase. It then builds the activity that the package manager resolves as the
 * launcher for com.oblanor.erp and runs the main looper's pending work. The window's decor view is
 * drawn into an ARGB bitmap and written as PNG to target/screen.png. Each visible, non-empty
 * TextView text is printed depth-first, and finally the server is stopped.
 */
package com.oblanor.erp.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import erpserver.ErpServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the server replacement, points the app at it, launches the
 * manifest's launcher activity under Robolectric, saves a screenshot and prints the visible texts.
 * Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		ErpServer server = ErpServer.start(Integer.getInteger("port", 0));
		System.out.println("server replacement at " + server.url());
		ErpCase.pointAppAt(server);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.oblanor.erp");
		// The class comes from the launch intent's component, so whichever activity the manifest
		// marks as launcher is built; setup() takes it through create, start, resume and visible.
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		// The decor view must already have a size from setup; a zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(activity.getClass().getName() + " shown; screenshot target/screen.png; texts:");
		printTexts(root);
		server.stop();
	}

	private static void printTexts(View view) {
		// An invisible or gone view ends the walk for its whole subtree, so a VISIBLE child inside
		// a hidden group is never printed.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
