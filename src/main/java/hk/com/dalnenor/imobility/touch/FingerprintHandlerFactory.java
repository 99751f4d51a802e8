/*
 * Returns the platform-backed fingerprint handler on API 23 and later, and the do-nothing handler
 * on earlier versions.
 */
package hk.com.dalnenor.imobility.touch;

import android.content.Context;
import android.os.Build;

public class FingerprintHandlerFactory {
    public static FingerprintHandler getCustomFingerprintHandler(Context context) {
        return Build.VERSION.SDK_INT >= 23 ? new FingerprintHandler23(context) : new FingerprintHanhlerBelow23(context);
    }
}
