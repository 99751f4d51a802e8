/*
 * Declares callbacks for request outcomes, in success and failure pairs for JSONObject replies,
 * JSONArray replies and raw byte responses. Every callback carries a call id, and the JSON
 * callbacks also carry an int action tag and, on failure, an error code.
 */
package hk.com.dalnenor.imobility.manager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callbacks for the results of web service requests.
 */
public interface WebserviceManagerInterface {

	public void  actionSucceeded(int actionTag, JSONObject jsonObject, int callId); 
	
	public void  actionFailed(int actionTag, String errorCode, int callId, JSONObject jsonObject);
	
	public void  actionSucceededForReceiveJSONArray (int actionTag, JSONArray jsonArray, int callId); 
	
	public void  actionFailedForReceiveJSONArray (int actionTag, String errorCode, int callId, JSONArray jsonArray);
		
	public void  responseReceiveSucceeded(byte[] responseBytes,int callId); 
	
	public void  responseReceiveFailed(String actionTag, int callId);
	
}
