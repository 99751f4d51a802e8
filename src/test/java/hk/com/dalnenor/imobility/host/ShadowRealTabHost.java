package hk.com.dalnenor.imobility.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host fix: Robolectric's own TabHost shadow only records the tabs and never starts their
 * activities. With this empty shadow the real TabHost runs, so a tab's activity is created as on a
 * device.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

    /** The real TabSpec too, which holds the indicator and content strategies. */
    @Implements(TabHost.TabSpec.class)
    public static class ShadowRealTabSpec {
    }
}
