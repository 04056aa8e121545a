/*
 * Landing screen after the intro: one full-screen image is split into tap zones for trying the
 * demo, logging in and registering. getAction maps a touch to a zone using the screen size read in
 * onCreate; startAnimation then slides two half images apart, and a delayed Runnable opens the
 * next screen. topClass records the chosen target, so later touches are ignored until onResume
 * resets it.
 */
package com.oblanor.erp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.oblanor.erp.produce.ProduceHomeTabActivity;
import com.oblanor.erp.user.LoginActivity;
import com.oblanor.erp.user.RegisterActivity;

public class GuideActivity extends Activity {
	private final static String TAG = GuideActivity.class.getSimpleName();
	// 显示链接图片
	private ImageView mGuideView;
	private ImageView mUp;
	private ImageView mDown;

	public int  mScnWidth;
	public int  mScnHeight;
	/**
	 * Equals GuideActivity.class only while no choice is in progress; onTouch checks it to drop
	 * repeat taps.
	 */
	private Class topClass;
	/**
	 * Half-width in pixels of the centre column that holds all three tap zones.
	 */
	final int RADIUS = 80;

	final static int CLICK_NULL = 0;
	final static int CLICK_EXP = 1;
	final static int CLICK_LOG = 2;
	final static int CLICK_REG = 3;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		mGuideView = (ImageView) findViewById(R.id.guide_view);
		mUp = (ImageView)findViewById(R.id.up);
		mDown = (ImageView)findViewById(R.id.down);
		getWindSz();

		mGuideView.setOnTouchListener(new MyOnTouchListener());
		topClass = GuideActivity.class;
	}

	@Override
	public void onBackPressed() {
		finish();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Resetting here lets a user coming back from RegisterActivity, which does not finish this
		// screen, tap again and see the full image once more.
		topClass = GuideActivity.class;
		mGuideView.setVisibility(View.VISIBLE);
		mGuideView.setOnTouchListener(new MyOnTouchListener());
		mUp.setVisibility(View.INVISIBLE);
		mDown.setVisibility(View.INVISIBLE);
		mUp.setImageBitmap(null);
		mDown.setImageBitmap(null);
	}
	@Override
	protected void onPause () {
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mGuideView.setImageBitmap(null);
		mUp.setImageBitmap(null);
		mDown.setImageBitmap(null);
		// Clears the app-wide first-start flag when this screen is destroyed.
		AbladeApp.getInstance().mIsFirstStart = false;
	}
    public static double getScreenPhysicalSize(Activity ctx) {
        DisplayMetrics dm = new DisplayMetrics();
        ctx.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Diagonal in pixels divided by 160 times the density scale gives inches; for 480x800 at
        // density 1.5: about 932.9 / 240 ≈ 3.89.
        double diagonalPixels = Math.sqrt(Math.pow(dm.widthPixels, 2) + Math.pow(dm.heightPixels, 2));
        return diagonalPixels / (DisplayMetrics.DENSITY_DEFAULT * dm.density);
    }
    public static boolean isTablet(Context context) {
        // Masks out the size bits of screenLayout and treats LARGE and XLARGE as tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
    public static int dipToPX(Context ctx, float dip) {
       // The int cast truncates; 10 dip at density 1.5 gives 15 px, and 10.5 dip gives 15 rather
       // than 16.
       return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                   dip,
                   ctx.getResources().getDisplayMetrics());
    }
	class MyOnTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The zone is computed first, but nothing acts on it once a choice is pending.
			int act = getAction(event.getX(), event.getY());
			if (topClass != GuideActivity.class)	 {
				return true;
			}
			switch (act) 	{
				case CLICK_EXP:
					topClass = ProduceHomeTabActivity.class;
					AbladeApp.getInstance().setDemo(true);
					startAnimation(CLICK_EXP);
					// Both demo and login close this screen after their delay, while register
					// leaves it on the back stack.
					new Handler().postDelayed(new Runnable(){
						@Override
						public void run() {
							onExpLogin();
							finish();
						}
					}, 1000);
					break;
				case CLICK_REG:
					startAnimation(CLICK_REG);
					topClass = RegisterActivity.class;
					AbladeApp.getInstance().setDemo(false);
					new Handler().postDelayed(new Runnable(){
						@Override
						public void run() {
							Intent intent = new Intent(GuideActivity.this, RegisterActivity.class);
							startActivity(intent);
						}
					}, 1200);
					break;
				case CLICK_LOG:
					topClass = LoginActivity.class;
					AbladeApp.getInstance().setDemo(false);
					startAnimation(CLICK_LOG);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(GuideActivity.this, LoginActivity.class);
							startActivity(intent);
							finish();
						}
					}, 1000);
					break;
				default: break;
			}
			// Returning false lets the view's own touch handling run after this listener.
			return false;
		}
	}
		private void startAnimation(int click) {
			String icon_res = "first_login_";
			// Image names join the prefix, the click code and a suffix, for example
			// "first_login_1up" for the demo choice.
			String up_img = icon_res + click + "up";
			String down_img = icon_res + click + "down";
			mGuideView.setVisibility(View.INVISIBLE);
			mUp.setImageDrawable(AbladeApp.getInstance().getAndroidDrawable(up_img));
			mDown.setImageDrawable(AbladeApp.getInstance().getAndroidDrawable(down_img));
			mUp.setVisibility(View.VISIBLE);
			mDown.setVisibility(View.VISIBLE);
			// The top half slides up and the bottom half slides down, each by 80% of its own
			// height, opening the picture from the middle.
			Animation translateAniIUp = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, -0.8f);

			Animation translateAniIDown = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0.8f);
			// Demo moves the top half longer, register moves the bottom half longer, and login
			// moves both for the same time; each next screen starts after 1000 or 1200 ms, before
			// the longer slide ends.
			if (click == CLICK_EXP) {
				translateAniIUp.setDuration(1600L);
				translateAniIDown.setDuration(1200L);
			} else if (click == CLICK_LOG) {
				translateAniIUp.setDuration(1200L);
				translateAniIDown.setDuration(1200L);
			} else {
				translateAniIUp.setDuration(1200L);
				translateAniIDown.setDuration(1600L);
			}
			mUp.startAnimation(translateAniIUp);
			mDown.startAnimation(translateAniIDown);

		}
		private void recycleDrawable() {
			mUp.setImageBitmap(null);
			mDown.setImageBitmap(null);
		}

		private int getAction(float x, float y) {
			// Only the centre column counts. On a 480x800 screen x must lie strictly between 160
			// and 320; y between 40 and 346 means demo, y between 346 and 513 means login, and any
			// other y, including y up to 40 and exactly 346, means register.
			if (x > mScnWidth/2 - RADIUS && x < mScnWidth/2 + RADIUS) {
				if (y > 40 && y < mScnHeight/3 + RADIUS) {
					return CLICK_EXP;
				} else if (y > mScnHeight/3 + RADIUS && y < mScnHeight * 2/3 - 20) {
					return CLICK_LOG;
				} else {
					return CLICK_REG;
				}
			}
			return CLICK_NULL;
		}

		private void onExpLogin() {
			Intent intent = new Intent(GuideActivity.this, ProduceHomeTabActivity.class);
			startActivity(intent);
		}
		
		private void getWindSz() {
			Display display = getWindowManager().getDefaultDisplay();  
			// Read once in onCreate, so the zones keep the size from creation time.
			mScnWidth  = display.getWidth();
			mScnHeight = display.getHeight();
		}
}
