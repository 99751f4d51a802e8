/*
 * Forwards each token refresh to the shared WebserviceManager's ws_update_gcm_token call.
 */
package hk.com.dalnenor.imobility.gcm;

import hk.com.dalnenor.imobility.manager.WebserviceManager;

public class InstanceIDListenerServiceImpl {

    public void onTokenRefresh() {

        WebserviceManager.sharedManager().ws_update_gcm_token();
    }
}
