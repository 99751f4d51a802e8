package hk.com.dalnenor.imobility.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/** Host fix: the real ActivityGroup and TabActivity (their LocalActivityManager) instead of Robolectric's fakes. */
@Implements(ActivityGroup.class)
public class ShadowRealActivityGroup extends ShadowEmbeddedActivity {
}
