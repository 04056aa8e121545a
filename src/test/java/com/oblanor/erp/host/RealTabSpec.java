package com.oblanor.erp.host;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;

/** Host part: replaces Robolectric's fake TabSpec shadow. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
