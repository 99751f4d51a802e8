/*
 * Request to unbind for one user id with one token string, with the operation chosen from UNBIND,
 * UNBIND_ALL and UNBIND_OTHERS. Both fields start null and change only through setters, and
 * toString shows them together with the operation.
 */
package hk.com.dalnenor.imobility.gcm.request;

public class UnbindingRequest extends AppServerRequest<AppServerRequestCommonProperty.UnbindingRequestOperation> {

	private static final long serialVersionUID = -3396535758255791899L;

	private String appServerUserId;	
	private String token;
	
	/**
	 * The operation is the only constructor argument, so the user id and token must be set
	 * afterwards.
	 */
	public UnbindingRequest(AppServerRequestCommonProperty.UnbindingRequestOperation operation) {
		super(operation);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("\n\tUnbindingRequest [");
		builder.append("\n\tappServerUserId=");
		builder.append(appServerUserId);
		builder.append(", \n\ttoken=");
		builder.append(token);
		builder.append(", \n\tgetOperation()=");
		builder.append(getOperation());
		builder.append("\n\t]");
		return builder.toString();
	}

	public String getAppServerUserId() {
		return appServerUserId;
	}
	public void setAppServerUserId(String appServerUserId) {
		this.appServerUserId = appServerUserId;
	}
	
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
}
