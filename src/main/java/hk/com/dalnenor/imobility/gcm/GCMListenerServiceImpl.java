/*
 * Holds a message-received callback whose body is empty.
 */
package hk.com.dalnenor.imobility.gcm;

public class GCMListenerServiceImpl {
    public void onMessageReceived() {
    }
}
