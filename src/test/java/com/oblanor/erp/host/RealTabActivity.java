package com.oblanor.erp.host;

import android.app.TabActivity;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Host part: replaces Robolectric's fake TabActivity shadow so that the real TabActivity runs. */
@Implements(TabActivity.class)
public class RealTabActivity extends ShadowActivity {
}
