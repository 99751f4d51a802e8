package hk.com.dalnenor.imobility.host;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host fix: Robolectric 4.18.1 can't answer the SDK-sandbox check that SDK 35 runs when a
 * LocalActivityManager (TabActivity) launches a tab's activity. No activity of this app is an SDK
 * sandbox activity.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}
