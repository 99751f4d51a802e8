package hk.com.dalnenor.imobility.gcm.request;

public interface GCMMessageProperty {

	/**
	 * Delivery priority of a push message, as the push service names it.
	 */
	public enum Priority {
		
		normal, high;
	}
}
