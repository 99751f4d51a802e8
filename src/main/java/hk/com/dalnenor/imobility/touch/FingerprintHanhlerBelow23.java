/*
 * Handler for versions before API 23 in which every operation does nothing: the context and
 * listeners are ignored, so no callback ever fires, and touch is reported as unsupported.
 */
package hk.com.dalnenor.imobility.touch;

import android.content.Context;

public class FingerprintHanhlerBelow23 extends FingerprintHandler{

    public FingerprintHanhlerBelow23(Context mContext) {

    }

    @Override
    public void setOnAuthenticationSucceededListener(OnAuthenticationSucceededListener context) {

    }

    @Override
    public void setOnAuthenticationFailedListener(OnAuthenticationErrorListener context) {

    }

    @Override
    public void startAuth() {

    }

    @Override
    public void stopAuth() {

    }

    @Override
    public boolean supportTouch() {
        return false;
    }
}
