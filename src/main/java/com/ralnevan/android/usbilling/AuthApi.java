/*
 * Exchanges an OAuth token for a verifier by posting an authorization to oauth/authorize. The
 * request is built with the plain constructor rather than createOAuth2. Its callback maps the JSON
 * reply onto the caller's Auth callback.
 */
package com.ralnevan.android.usbilling;

import com.ralnevan.android.Error;
import com.ralnevan.android.social.common.Auth;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthApi
{
  private static String logTag = "USCommonAuthImpl";

  public static void authorizeToken(final String oauth_token, final Auth.OnAuthorizeTokenComplete callback)
  {
  	String path="oauth/authorize";
	Map<String, String> params = new HashMap<String, String>();
  	params.put("authorize","1");
  	params.put("oauth_token",oauth_token);

  	USSocialPFRequest req = new USSocialPFRequest().setMethod("POST").setPath(path).setParams(params);
  	req.execute(new RequestCallback() {
	  		@Override
			  public void onSuccess(JSONObject response) {                    
			    	try {    				    		   				
						// getBoolean throws when success is missing or not boolean, which ends in
						// the catch as error 500.
						if(response.getBoolean("success"))
						{
							String verifier = response.getString("oauth_verifier");
							callback.onSuccess(verifier);									
						}
						else
						{
							// optInt falls back to 0 when the code is absent, but a missing
							// error_msg still throws into the catch.
							int error = response.optInt("error");
							String error_msg = response.getString("error_msg");
							callback.onError(new Error(error, error_msg));
						}									
			    	} catch (JSONException e) {
			      		e.printStackTrace();
				      	callback.onError(new Error(500, "unable to parse response."));
			    	}    					
			  }
		  
			  @Override
			  public void onError(Error error){
			    	callback.onError(error);
			  }
		  });
  	 }
}
