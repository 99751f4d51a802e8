/*
 * Request to bind a user id to a list of AppInstance values, typed to BindingRequestOperation,
 * whose only constant is BIND.
 */
package hk.com.dalnenor.imobility.gcm.request;

import java.util.ArrayList;
import java.util.List;

public class BindingRequest extends AppServerRequest<AppServerRequestCommonProperty.BindingRequestOperation> {

	private static final long serialVersionUID = 2115791315943743898L;
	
	private String appServerUserId;	
	private List<AppInstance> appInstances;
	
	public BindingRequest(AppServerRequestCommonProperty.BindingRequestOperation operation) {
		super(operation);
		// The list starts empty so callers can add instances through getAppInstances without
		// calling the setter first.
		appInstances = new ArrayList<AppInstance>();
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("\n\tBindingRequest [");
		builder.append("\n\tappServerUserId=");
		builder.append(appServerUserId);
		builder.append(", \n\tappInstances=");
		builder.append(appInstances);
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

	/**
	 * Returns the stored list itself rather than a copy, so changes made through it show up in
	 * this request and in its toString output.
	 */
	public List<AppInstance> getAppInstances() {
		return appInstances;
	}
	public void setAppInstances(List<AppInstance> appInstances) {
		this.appInstances = appInstances;
	}
}
