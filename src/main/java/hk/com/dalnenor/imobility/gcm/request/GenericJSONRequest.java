/*
 * Wraps a request body kept as a JSON string, tagged with a GenericJSONRequestType that names
 * which kind of request it holds, together with userId and compId strings. Unlike the typed
 * requests it has no operation enum. All four values are passed to the constructor and any of them
 * may be replaced later through setters.
 */
package hk.com.dalnenor.imobility.gcm.request;

import java.io.Serializable;

public class GenericJSONRequest implements Serializable {

	private static final long serialVersionUID = 2352934600019414269L;

	/**
	 * These fields have no access modifier, so other classes in this package can read and write
	 * them directly without going through the setters.
	 */
	AppServerRequestCommonProperty.GenericJSONRequestType requestType;
	String requestJSON;
	String userId;
	String compId;
	
	public GenericJSONRequest(AppServerRequestCommonProperty.GenericJSONRequestType requestType
			,String requestJSON, String userId, String compId) {
		this.requestType = requestType;
		this.requestJSON = requestJSON;
		this.userId = userId;
		this.compId = compId;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("\n\tGenericJSONRequest [");
		builder.append("\n\trequestType=");
		builder.append(requestType);
		builder.append(", \n\trequestJSON=");
		builder.append(requestJSON);
		builder.append(", \n\tuserId=");
		builder.append(userId);
		builder.append(", \n\tcompId=");
		builder.append(compId);
		builder.append("]");
		return builder.toString();
	}
	
	public AppServerRequestCommonProperty.GenericJSONRequestType getRequestType() {
		return requestType;
	}

	public void setRequestType(AppServerRequestCommonProperty.GenericJSONRequestType requestType) {
		this.requestType = requestType;
	}

	public String getRequestJSON() {
		return requestJSON;
	}

	public void setRequestJSON(String requestJSON) {
		this.requestJSON = requestJSON;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getCompId() {
		return compId;
	}

	public void setCompId(String compId) {
		this.compId = compId;
	}
}
