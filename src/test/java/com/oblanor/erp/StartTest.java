/*
 * Checks the first-run flash screen: four pager pages, a visible start button once the last page
 * is shown, and that pressing it finishes the screen and launches the guide with its guide view
 * visible.
 */
package com.oblanor.erp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.oblanor.erp.host.ErpCase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends ErpCase {
	@Test
	public void fourPagesThenStartOpensGuide() {
		FlashActivity flash = Robolectric.buildActivity(FlashActivity.class).setup().get();
		ViewPager pager = (ViewPager) flash.findViewById(R.id.viewpager);
		assertEquals(4, pager.getAdapter().getCount());
		// Jumps to the last page without animation; neighbouring pages may also be children, so
		// the loop keeps whichever one's button is visible.
		pager.setCurrentItem(3, false);
		waitFor(() -> pager.getChildCount() > 0);
		View start = null;
		for (int i = 0; i < pager.getChildCount(); i++) {
			View b = pager.getChildAt(i).findViewById(R.id.btn_start);
			if (b.getVisibility() == View.VISIBLE)
				start = b;
		}
		assertTrue("start button on page four", start != null);
		start.performClick();
		assertTrue(flash.isFinishing());
		GuideActivity guide = next(flash);
		assertEquals(View.VISIBLE, guide.findViewById(R.id.guide_view).getVisibility());
	}
}
