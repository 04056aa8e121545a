package com.oblanor.erp.host;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Host part: replaces Robolectric's fake TabHost shadow so that real tabs are built. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
