/*
 * Base for typed requests. It holds one operation enum value, whose enum type each subclass fixes
 * through O, and makes every subclass serializable.
 */
package hk.com.dalnenor.imobility.gcm.request;

import java.io.Serializable;

public abstract class AppServerRequest<O extends Enum<?>> implements Serializable {
	
	private static final long serialVersionUID = -1728890863837086022L;
	
	private O operation;
	
	public AppServerRequest(O operation) {
		this.operation = operation;
	}
	
	public O getOperation() {
		return operation;
	}

	public void setOperation(O operation) {
		this.operation = operation;
	}
}
