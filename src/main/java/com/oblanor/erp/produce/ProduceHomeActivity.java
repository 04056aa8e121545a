/*
 * Produce home screen with two gated buttons and a four-page pager that turns itself. Both buttons
 * start their activity only once AbladeApp's mBaseDataLoaded is set; otherwise they show a wait
 * message. A Handler reposts a single runnable every 5 seconds to move the pager along. The
 * runnable and the page listener share mCurrIndex, so a swipe and the timer stay in step. onResume
 * starts the timer and onPause removes it. Back leaves only after a confirmation dialog.
 */
package com.oblanor.erp.produce;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.AboutActivity;
import com.oblanor.erp.R;
import com.oblanor.erp.comp.AlterDialog2Btn;
import com.oblanor.erp.comp.AlterDialogException;
import com.oblanor.erp.order.OrderEntryActivity;

import java.util.ArrayList;

public class ProduceHomeActivity extends Activity {

	private static String TAG = "HomeActivity";

	// 页面参数
	private ViewPager mViewPager;// 页卡内容

	private ImageView mPage0, mPage1, mPage2, mPage3;// 动画图片

	private Intent intent;

	float startX = 0;

	/**
	 * Index of the page now shown, 0 to 3, written by both the runnable and onPageSelected.
	 */
	private int mCurrIndex = 0;

	private Handler handler = new Handler();

	/**
	 * Moves the pager one page forward, wrapping from 3 to 0, then reposts itself 5 s later: from
	 * page 2 it shows 3, and from 3 it shows 0.
	 */
	private Runnable runnable = new Runnable() {

		public void run() {
			// drops any other pending run, so a single chain turns the pages
			handler.removeCallbacks(runnable);

			// ">=" also sends any index above 3 back to 0.
			if (mCurrIndex >= 3) {
				mCurrIndex = 0;
			}

			else {
				mCurrIndex = mCurrIndex + 1;
			}

			// An animated page change fires onPageSelected, which updates the dots and writes the
			// same index back into mCurrIndex.
			mViewPager.setCurrentItem(mCurrIndex, true);
			handler.postDelayed(runnable, 5 * 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_home);

		Log.d(TAG, " onCreate ");

		initBtn();

		initViewer();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Re-inflating replaces the whole view tree, so the buttons and the pager must be wired
		// again on the new views.
		setContentView(R.layout.activity_home);

		initBtn();
		// initViewer calls runnable.run(), which first removes any pending run, so the timer chain
		// does not double.
		initViewer();
	}

	private void initBtn() {

		LinearLayout rootView = (LinearLayout) findViewById(R.id.ly_homeview);

		rootView.setBackgroundResource(R.drawable.homeview_produce);

		Button btn_left = (Button) findViewById(R.id.btn_order);
		Button btn_right = (Button) findViewById(R.id.btn_dashbd);

		// The order screen opens only when base data has finished loading; otherwise a dialog asks
		// the user to wait and nothing starts.
		btn_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// call after base data had loaded!
				if (AbladeApp.getInstance().mBaseDataLoaded) {
					intent = new Intent(ProduceHomeActivity.this,
							OrderEntryActivity.class);
					startActivity(intent);
				}

				else {
					new AlterDialogException(ProduceHomeActivity.this, "正在加载基础数据，请稍等...");
				}

			}
		});

		// dashbd
		btn_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Same base-data gate as the left button, here for the dashboard.
				if (AbladeApp.getInstance().mBaseDataLoaded) {
					intent = new Intent(ProduceHomeActivity.this,
							ProduceDashBoardActivity.class);
					startActivity(intent);
				}

				else {
					new AlterDialogException(ProduceHomeActivity.this, "正在加载基础数据，请稍等...");
				}

			}
		});
	}

	@Override
	protected void onResume() {

		Log.d(TAG, "onResume");

		// The timer restarts 5 s after each resume. If initViewer has already queued a run,
		// whichever fires first removes the other.
		super.onResume();

		// 启动一个handler，开始动画
		handler.postDelayed(runnable, 5000);

	}

	@Override
	protected void onPause() {

		super.onPause();

		// 去掉所有的callback函数
		if (handler != null) {
			handler.removeCallbacks(runnable);
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		Log.d(TAG, "onDestroy");
	}

	@Override
	public void onBackPressed() {

		Log.d(TAG, "onBackPressed");

		// The activity exits only from the dialog's onOk; ProduceHomeActivity.super calls
		// Activity's default back, skipping this override, which would only open the dialog again.
		new AlterDialog2Btn(ProduceHomeActivity.this, null, null, null) {

			@Override
			public void onOk() {
				ProduceHomeActivity.super.onBackPressed();
			}
		};

	}

	/**
	 * Wires the pager and its four indicator dots, and builds four pages from one layout. It then
	 * calls runnable.run() directly, so from index 0 the pager moves straight to page 1 and the
	 * next turn is scheduled.
	 */
	private void initViewer() {

		mViewPager = (ViewPager) findViewById(R.id.intr);// 页卡内容
		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());// 监听页卡切换

		mPage0 = (ImageView) findViewById(R.id.page0);
		mPage1 = (ImageView) findViewById(R.id.page1);
		mPage2 = (ImageView) findViewById(R.id.page2);
		mPage3 = (ImageView) findViewById(R.id.page3);

		// 加载
		LayoutInflater mLi = LayoutInflater.from(this);

		// 生成4个图片
		View view1 = mLi.inflate(R.layout.layout_intr, null);
		View view2 = mLi.inflate(R.layout.layout_intr, null);
		View view3 = mLi.inflate(R.layout.layout_intr, null);
		View view4 = mLi.inflate(R.layout.layout_intr, null);

		final ArrayList<View> views = new ArrayList<View>();

		// 将它们添加到ArrayList中
		views.add(view1);
		views.add(view2);
		views.add(view3);
		views.add(view4);

		// Each page object is the view itself: instantiateItem adds and returns the view, which is
		// why isViewFromObject compares by identity.
		PagerAdapter mPagerAdapter = new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return views.size();
			}

			@SuppressWarnings("deprecation")
			@Override
			public void destroyItem(View container, int position, Object object) {
				// The image is cleared before the page is detached, and instantiateItem sets it
				// again when the page comes back.
				View view = views.get(position % views.size());
				ImageView img = (ImageView) view.findViewById(R.id.img);
				img.setImageBitmap(null);
				((ViewPager) container).removeView(view);
			}

			@Override
			public Object instantiateItem(View container, int position) {

				ImageView img = (ImageView) views.get(position).findViewById(
						R.id.img);

				img.setImageDrawable(getResources()
						.getDrawable(R.drawable.b1));

				// The drawable name is built from the position: page 2 loads "sys_intr_2" through
				// AbladeApp's getAndroidDrawable.
				String drawable_img = "sys_intr_" + position;
				img.setImageDrawable(AbladeApp.getInstance().getAndroidDrawable(
						drawable_img));

				((ViewPager) container).addView(views.get(position));
				return views.get(position);

			}

		};

		mViewPager.setAdapter(mPagerAdapter);

		runnable.run();

	}

	// 响应左右滑动
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int position) {

			// Each case lights the selected dot and dims only the dots it can be reached from.
			// Case 0 dims 1 and 3 because the timer wraps from 3 to 0, and case 3 dims only 2
			// because it is reached from 2.
			switch (position) {
			case 0:

				// 第0个滚动块 是现在的图标
				mPage0.setImageDrawable(getResources().getDrawable(
						R.drawable.page_now));

				// 第1个滚动块 不是现在的图标
				mPage1.setImageDrawable(getResources().getDrawable(
						R.drawable.page));

				// 第3个滚动块 不是现在的图标
				mPage3.setImageDrawable(getResources().getDrawable(
						R.drawable.page));

				break;

			case 1:

				// 第1个滚动块 是现在的图标
				mPage1.setImageDrawable(getResources().getDrawable(
						R.drawable.page_now));

				// 第0个滚动块 不是现在的图标
				mPage0.setImageDrawable(getResources().getDrawable(
						R.drawable.page));

				// 第2个滚动块 不是现在的图标
				mPage2.setImageDrawable(getResources().getDrawable(
						R.drawable.page));

				break;

			case 2:

				// 当前滚动块 设置为 现在的图标
				mPage2.setImageDrawable(getResources().getDrawable(
						R.drawable.page_now));

				// 第1个滚动块 不是现在的图标
				mPage1.setImageDrawable(getResources().getDrawable(
						R.drawable.page));

				// 第3个滚动块 不是现在的图标
				mPage3.setImageDrawable(getResources().getDrawable(
						R.drawable.page));

				break;

			case 3:

				// 第3个滚动块 是现在的图标
				mPage3.setImageDrawable(getResources().getDrawable(
						R.drawable.page_now));

				// 第2个滚动块 不是现在的图标
				mPage2.setImageDrawable(getResources().getDrawable(
						R.drawable.page));

				break;

			}

			// Keeps the timer in step with a swipe, so the next automatic turn goes on from the
			// page now showing.
			mCurrIndex = position;

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}

	/**
	 * Goes through onBackPressed, so the same exit confirmation applies.
	 */
	public void onBackClick(View v) {
		this.onBackPressed();
	}

	public void onAbout(View v) {
		Intent intent = new Intent(ProduceHomeActivity.this, AboutActivity.class);
		startActivity(intent);
	}

}
