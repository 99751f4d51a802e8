/*
 * Reply to a request, holding a result code with a message, a list of AppInstance values, and two
 * int counters named failure and success. The constructor sets the code and message and starts the
 * list empty. The counters start at zero, and the list and counters change only through setters.
 */
package hk.com.dalnenor.imobility.gcm.request;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AppServerResponse implements Serializable {
	
	private static final long serialVersionUID = -3529092453627377811L;
	
	private AppServerRequestCommonProperty.RC rc;
	private String rcMsg;
	private List<AppInstance> appInstanceList;
	private int failure;
	private int success;
	
	public AppServerResponse(AppServerRequestCommonProperty.RC rc, String rcMsg) {
		// Starting with an empty list means getAppInstanceList returns non-null until
		// setAppInstanceList is given null.
		appInstanceList = new ArrayList<AppInstance>();
		this.rc = rc;
		this.rcMsg = rcMsg;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("\n\tAppServerResponse [");
		builder.append("\n\trc=");
		builder.append(rc);
		builder.append(", \n\trcMsg=");
		builder.append(rcMsg);
		builder.append(", \n\tappInstanceList=");
		builder.append(appInstanceList);
		builder.append(", \n\tfailure=");
		builder.append(failure);
		builder.append(", \n\tsuccess=");
		builder.append(success);
		builder.append("\n\t]");
		return builder.toString();
	}

	public AppServerRequestCommonProperty.RC getRc() {
		return rc;
	}

	public void setRc(AppServerRequestCommonProperty.RC rc) {
		this.rc = rc;
	}

	public String getRcMsg() {
		return rcMsg;
	}

	public void setRcMsg(String rcMsg) {
		this.rcMsg = rcMsg;
	}

	/**
	 * Returns the field itself, not a copy, so callers adding to it change this response directly,
	 * including what toString prints.
	 */
	public List<AppInstance> getAppInstanceList() {
		return appInstanceList;
	}

	public void setAppInstanceList(List<AppInstance> appInstanceList) {
		this.appInstanceList = appInstanceList;
	}

	public int getFailure() {
		return failure;
	}

	public void setFailure(int failure) {
		this.failure = failure;
	}

	public int getSuccess() {
		return success;
	}

	public void setSuccess(int success) {
		this.success = success;
	}
}
