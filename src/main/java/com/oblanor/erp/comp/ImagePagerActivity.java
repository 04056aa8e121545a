/*
 * Full-screen pager over the image URLs of the "urls" extra, opened at the "index" extra. Each
 * page is an item_pager_image view whose image is loaded through Universal Image Loader, with
 * its "loading" indicator shown until the load ends.
 */
package com.oblanor.erp.comp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.oblanor.erp.R;

public class ImagePagerActivity extends Activity {
	private DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();
	private String[] mUrls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_pager);

		mUrls = getIntent().getStringArrayExtra("urls");
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ImagePagerAdapter());
		pager.setCurrentItem(getIntent().getIntExtra("index", 0));
	}

	private class ImagePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mUrls.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			View page = getLayoutInflater().inflate(R.layout.item_pager_image, (ViewGroup) container, false);
			ImageView image = (ImageView) page.findViewById(R.id.image);
			final View loading = page.findViewById(R.id.loading);
			ImageLoader.getInstance().displayImage(mUrls[position], image, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					loading.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					loading.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					loading.setVisibility(View.GONE);
				}
			});
			((ViewPager) container).addView(page, 0);
			return page;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
	}
}
