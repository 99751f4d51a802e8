/*
 * Groups the enums shared by the request and response types: a two-value result code, one
 * operation set for each request kind, and a request-type tag that names which kind a generic JSON
 * request holds.
 */
package hk.com.dalnenor.imobility.gcm.request;

public interface AppServerRequestCommonProperty {

	public enum RC {
		
		SUCCESS, FAIL;
	}
	
	public enum SendNotificationRequestOperation {
		
		SEND_TO_USER, 
		
		SEND_TO_TOPIC;
	}
	
	public enum BindingRequestOperation {
		
		BIND;
	}
	
	public enum UnbindingRequestOperation {
		
		UNBIND, 
		
		UNBIND_ALL,
		
		UNBIND_OTHERS;
	}
	
	public enum AppInstanceRequestOperation {
		
		UPDATE_APP_INSTANCE_TOKEN, 
		
		GET_USER_APP_INSTANCE_LIST,
		
		//Update any property of APP INSTANCE
		UPDATE_APP_INSTANCE;
	}
	
	public enum GenericJSONRequestType {
		APP_INSTANCE_REQUEST,
		BINDING_REQUEST,
		UNBINDING_REQUEST,
		SEND_NOTIFICATION_REQUEST,
		REF_ID_MAPPING_REQUEST;
	}
	
	public enum RefIdMappingRequestOperation {
		GET_ID_WITH_REF_NO,
		GET_ALL_TRADE_BY_USERNAME;
	}
}
