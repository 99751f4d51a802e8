package hk.com.dalnenor.imobility.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/** Host fix: see ShadowRealActivityGroup. */
@Implements(TabActivity.class)
public class ShadowRealTabActivity extends ShadowRealActivityGroup {
}
