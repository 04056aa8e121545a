package com.oblanor.erp.host;

import android.app.ActivityGroup;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Host part: replaces Robolectric's fake ActivityGroup shadow so that the real LocalActivityManager runs. */
@Implements(ActivityGroup.class)
public class RealActivityGroup extends ShadowActivity {
}
