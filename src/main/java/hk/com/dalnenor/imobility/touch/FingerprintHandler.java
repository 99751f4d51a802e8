/*
 * Defines the contract for fingerprint authentication: callers register a success listener and a
 * failure listener, start or stop an attempt, and ask whether touch is supported.
 */
package hk.com.dalnenor.imobility.touch;

public abstract class FingerprintHandler {

    public interface OnAuthenticationErrorListener {
        void onAuthFailed();
    }

    public interface OnAuthenticationSucceededListener {
        void onAuthSucceeded();
    }

    public abstract boolean supportTouch();

    public abstract void setOnAuthenticationSucceededListener(OnAuthenticationSucceededListener context);

    public abstract void setOnAuthenticationFailedListener(OnAuthenticationErrorListener context);

    public abstract void startAuth();

    public abstract void stopAuth();
}
