/*
 * Carries one app-instance operation chosen from AppInstanceRequestOperation, along with a user
 * id, an old and a new token, and one AppInstance value. The operation is set by the constructor
 * through the base class and can be replaced later. toString renders every field and the operation
 * on tab-indented lines, and prints "null" for any field not yet set.
 */
package hk.com.dalnenor.imobility.gcm.request;

public class AppInstanceRequest extends AppServerRequest<AppServerRequestCommonProperty.AppInstanceRequestOperation> {

	private static final long serialVersionUID = 5027851999130971125L;
	
	private String appServerUserId;
	private String oldToken;
	private String newToken;
	private AppInstance appInstance;
	
	/**
	 * Only the operation is set here; the user id, both tokens and the instance stay null until
	 * their setters run.
	 */
	public AppInstanceRequest(AppServerRequestCommonProperty.AppInstanceRequestOperation operation) {
		super(operation);
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("\n\tAppInstanceRequest [");
		builder.append("\n\tappServerUserId=");
		builder.append(appServerUserId);
		builder.append(", \n\toldToken=");
		builder.append(oldToken);
		builder.append(", \n\tnewToken=");
		builder.append(newToken);
		builder.append(", \n\tappInstance=");
		builder.append(appInstance);
		builder.append(", \n\tgetOperation()=");
		builder.append(getOperation());
		builder.append("\n\t]");
		return builder.toString();
	}
	
	public String getOldToken() {
		return oldToken;
	}

	public void setOldToken(String oldToken) {
		this.oldToken = oldToken;
	}

	public String getAppServerUserId() {
		return appServerUserId;
	}

	public void setAppServerUserId(String appServerUserId) {
		this.appServerUserId = appServerUserId;
	}

	public String getNewToken() {
		return newToken;
	}

	public void setNewToken(String newToken) {
		this.newToken = newToken;
	}

	public AppInstance getAppInstance() {
		return appInstance;
	}

	public void setAppInstance(AppInstance appInstance) {
		this.appInstance = appInstance;
	}
}
