/*
 * Wraps the platform FingerprintManager. The constructor builds one callback that forwards system
 * results to whichever listener is set when each event arrives, so listeners may be set before or
 * after startAuth. startAuth makes a fresh cancellation signal and begins a scan if the
 * fingerprint permission is granted. stopAuth cancels that signal and drops it. Errors, help hints
 * and rejected fingers all go to the failure listener.
 */
package hk.com.dalnenor.imobility.touch;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.v4.app.ActivityCompat;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHandler23 extends FingerprintHandler {
    private Context context;

    private FingerprintManager mFingerprintManager = null;
    private CancellationSignal mCancellationSignal;
    private FingerprintManager.AuthenticationCallback mAuthenticationCallback;
    private OnAuthenticationSucceededListener mSucceedListener;
    private OnAuthenticationErrorListener mFailedListener;

    public FingerprintHandler23(Context mContext) {
        context = mContext;

        // The manager and callback are created only on M or later; otherwise both fields stay
        // null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mFingerprintManager = context.getSystemService(FingerprintManager.class);// 指纹管理实例
            mCancellationSignal = new CancellationSignal();
            mAuthenticationCallback = new FingerprintManager.AuthenticationCallback() {

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    if (mFailedListener != null) mFailedListener.onAuthFailed();
                }

                @Override
                public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                    super.onAuthenticationHelp(helpCode, helpString);
                    // Help hints count as failures too, so the failure listener can fire several
                    // times before a success or an error.
                    if (mFailedListener != null) mFailedListener.onAuthFailed();
                }

                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    if (mSucceedListener != null) mSucceedListener.onAuthSucceeded();
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();

                    if (mFailedListener != null) mFailedListener.onAuthFailed();
                }
            };
        }
    }

    @Override
    public void setOnAuthenticationSucceededListener(OnAuthenticationSucceededListener listener) {
        mSucceedListener = listener;
    }

    @Override
    public void setOnAuthenticationFailedListener(OnAuthenticationErrorListener listener) {
        mFailedListener = listener;
    }

    @Override
    public void startAuth() {
        // A new signal is needed for each attempt because stopAuth cancels and clears the previous
        // one, and a cancelled signal would not start a scan.
        mCancellationSignal = new CancellationSignal();
        // Without the permission, the method returns quietly and neither listener is called.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT)
                == PackageManager.PERMISSION_GRANTED) {
            try {
                mFingerprintManager.authenticate(null, mCancellationSignal, 0, mAuthenticationCallback, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void stopAuth() {
        try {
            // A second stopAuth with no startAuth in between finds the signal null; that exception
            // is caught and only logged.
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean supportTouch() throws SecurityException{
        return false;
    }

}
