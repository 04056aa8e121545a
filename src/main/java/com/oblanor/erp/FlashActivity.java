/*
 * Shows four swipeable intro pages in a ViewPager with four dot indicators, then hands off to
 * GuideActivity. onCreate inflates the same page layout four times and shows the start button only
 * on the last copy. An inline PagerAdapter attaches each page when the pager needs it and detaches
 * it and clears its image when the pager drops it. MyOnPageChangeListener updates the dots as the
 * selection changes.
 */
package com.oblanor.erp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * @ClassName: 启动画面
 * @Description: 分页展示引导图片
 */
public class FlashActivity extends Activity {
	private final static String TAG = FlashActivity.class.getSimpleName();
	// 定义ViewPager对象
	private ViewPager mViewPager;

	// 底部小点图片
	private ImageView mPage0;
	private ImageView mPage1;
	private ImageView mPage2;
	private ImageView mPage3;

	// 记录当前选中位置
	private int currIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flash);
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		mPage0 = (ImageView) findViewById(R.id.page0);
		mPage1 = (ImageView) findViewById(R.id.page1);
		mPage2 = (ImageView) findViewById(R.id.page2);
		mPage3 = (ImageView) findViewById(R.id.page3);

		LayoutInflater mLi = LayoutInflater.from(this);
		View view1 = mLi.inflate(R.layout.layout_flash, null);
		View view2 = mLi.inflate(R.layout.layout_flash, null);
		View view3 = mLi.inflate(R.layout.layout_flash, null);
		View view4 = mLi.inflate(R.layout.layout_flash, null);
		// Only the fourth page shows the start button, so the user must swipe to the end before
		// leaving this screen.
		view4.findViewById(R.id.btn_start).setVisibility(View.VISIBLE);

		@SuppressWarnings("unchecked")
		// 放入集合
		final ArrayList<View> views = new ArrayList<View>();
		views.add(view1);
		views.add(view2);
		views.add(view3);
		views.add(view4);

		// 填充ViewPager的数据适配器
		PagerAdapter mPagerAdapter = new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				// Pages are returned as their own keys from instantiateItem, so identity
				// comparison is enough.
				return arg0 == arg1;
			}

			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				// With four pages the modulo leaves any position from 0 to 3 unchanged.
				View v = views.get(position % views.size());
				ImageView img = (ImageView) v.findViewById(R.id.img);
				// Clearing the image when a page leaves the pager drops its bitmap while the view
				// object itself is kept for reuse.
				img.setImageBitmap(null);
				((ViewPager) container).removeView(v);
			}

			@Override
			public Object instantiateItem(View container, int position) {
				ImageView img = (ImageView) views.get(position).findViewById(R.id.img);
				// The drawable set from b1 is replaced right below by the one named "b" plus the
				// position, for example "b2" for position 2.
				img.setImageDrawable(getResources().getDrawable(R.drawable.b1));
				String drawable_img = "b" + position;
				img.setImageDrawable(AbladeApp.getInstance().getAndroidDrawable(drawable_img));
				((ViewPager) container).addView(views.get(position));
				return views.get(position);
			}
		};
		mViewPager.setAdapter(mPagerAdapter);
	}
    @Override
    protected void onDestroy() {
        mViewPager.destroyDrawingCache();
        super.onDestroy();
    }
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int arg0) {
			// Only the new page and its neighbours are updated, which covers a one-page swipe; for
			// example, selecting page 2 lights dot 2 and dims dots 1 and 3.
			switch (arg0) {
				case 0:
					mPage0.setImageDrawable(getResources().getDrawable(
							R.drawable.page_now));
					mPage1.setImageDrawable(getResources().getDrawable(
							R.drawable.page));
					break;
				case 1:
					mPage1.setImageDrawable(getResources().getDrawable(
							R.drawable.page_now));
					mPage0.setImageDrawable(getResources().getDrawable(
							R.drawable.page));
					mPage2.setImageDrawable(getResources().getDrawable(
							R.drawable.page));
					break;
				case 2:
					mPage2.setImageDrawable(getResources().getDrawable(
							R.drawable.page_now));
					mPage1.setImageDrawable(getResources().getDrawable(
							R.drawable.page));
					mPage3.setImageDrawable(getResources().getDrawable(
							R.drawable.page));
					break;
				case 3:
					mPage3.setImageDrawable(getResources().getDrawable(
							R.drawable.page_now));
					mPage2.setImageDrawable(getResources().getDrawable(
							R.drawable.page));
					break;
			}
			currIndex = arg0;
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}
	/**
	 * Finishing after starting GuideActivity keeps back from returning to the intro.
	 */
	public void startbutton(View v) {
		Intent intent = new Intent(this, GuideActivity.class);
		startActivity(intent);
		finish();
	}
}
