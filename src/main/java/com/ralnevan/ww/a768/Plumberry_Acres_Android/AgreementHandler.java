/*
 * Decides whether the user has accepted the current agreement and opens AgreementActivity when
 * they have not. checkAgreement reads the locally stored accepted version and fetches the server's
 * version through the injected client. It then reports agreed, notAgreed or onError through
 * OnCheckAgreementComplete. showAgreementView starts the activity with a code from
 * AGREEMENT_REQUEST_CODE, and isRequestCode lets the host activity pick out those results in
 * onActivityResult.
 */
package com.ralnevan.ww.a768.Plumberry_Acres_Android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.ralnevan.android.sphybrid.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class AgreementHandler {
	
    
    /**
     * Request codes for startActivityForResult. The caller uses them to tell a login-time
     * agreement, which must start a session on acceptance, from a resume-time one.
     */
    public enum AGREEMENT_REQUEST_CODE{
    	ON_LOGIN(1),
    	ON_RESUME(2);
    	
    	private final int number;

    	AGREEMENT_REQUEST_CODE(int number){
    		this.number = number;
    	}
    	
    	public int getValue() {
            return this.number;
        }

    };
	
	
	/**
	 * Shared preference file and key, written by AgreementActivity on acceptance and read by
	 * checkAgreement.
	 */
	public static final String PREF_KEY = "survivors";
	public static final String PREF_AGREEMENT_VERSION_KEY = "agreedVersion";
	
	private final Activity activity;
	private final AsyncHttpClient client;
	
	public AgreementHandler(AsyncHttpClient client,Activity activity){
		this.activity = activity;
		this.client = client;
	}
	
	public void checkAgreement(final OnCheckAgreementComplete onCheckAgreementComplete){
		
		SharedPreferences pref = this.activity.getSharedPreferences(AgreementHandler.PREF_KEY, Activity.MODE_PRIVATE);
		// This is null when nothing has been accepted yet. The server version from optString is
		// never null, so that case always ends in notAgreed.
		final String agreedVersion = pref.getString(AgreementHandler.PREF_AGREEMENT_VERSION_KEY, null);
		
		this.client.get(AppConfig.getAgreementVersionURL(), new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(String response) {
				
				try{
					JSONObject json = new JSONObject(response);
					// optString yields an empty string when "version" is missing, so such a reply
					// is compared rather than reported as an error. Only a body that is not a JSON
					// object reaches onError.
					String fileVersion = json.optString("version");
					if(fileVersion.equals(agreedVersion)){
						onCheckAgreementComplete.agreed(fileVersion);
					}else{
						onCheckAgreementComplete.notAgreed(fileVersion);
					}
				}catch (JSONException e){
					onCheckAgreementComplete.onError(e);
				}

			}
			@Override
			public void onFailure(Throwable error, String response) {
				// Network and HTTP failures end here, passing on the library's error.
				onCheckAgreementComplete.onError(error);
			}			
		});
	}

	public boolean isRequestCode(int requestCode) {
		
		// Only the values 1 and 2 match.
		if(AGREEMENT_REQUEST_CODE.ON_LOGIN.getValue() == requestCode || AGREEMENT_REQUEST_CODE.ON_RESUME.getValue() == requestCode){
			return true;
		}else{
			return false;
		}
		
	}
	
	public void showAgreementView(AGREEMENT_REQUEST_CODE requestCode,String fileVersion,String userId){
		
		Intent intent = new Intent();
		intent.setClass(this.activity, AgreementActivity.class);
		intent.putExtra("userId", userId);
		intent.putExtra("fileVersion",fileVersion);
		// The result comes back to this.activity's onActivityResult, with requestCode.getValue()
		// as its code.
		this.activity.startActivityForResult(intent,requestCode.getValue());
	}
	
	
	
	public interface OnCheckAgreementComplete{
		
		void notAgreed(String fileVersion);
		void agreed(String fileVersion);
		void onError(Throwable error);
	}
}
