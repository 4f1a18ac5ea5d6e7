/*
 * HTTP client that adds the same device and app fields to every GET and POST it sends. Each
 * overridden call creates an empty RequestParams when given null, appends the common fields and
 * hands off to AsyncHttpClient. The two-argument get routes through the three-argument one, so it
 * gets the fields too. Package info is read once, in the constructor.
 */
package com.ralnevan.ww.a768.Plumberry_Acres_Android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class AsyncRequest extends AsyncHttpClient {

    private static final String TAG = "AsyncRequest";
	private PackageInfo packageInfo;
	
	public AsyncRequest(Context context){
		
		super();
		
		try {
			// On failure packageInfo stays null. addCommonParams then leaves out versionName but
			// still sends the other fields.
			this.packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "package info cannot be found.");
		}
	}

    public void get(String url, AsyncHttpResponseHandler responseHandler) {
        get(url, null, responseHandler);
    }

    public void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
    	
    	if(params == null){
    		params = new RequestParams();
    	}
    	this.addCommonParams(params);
        super.get(url, params, responseHandler);
    }

    public void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
    	if(params == null){
    		params = new RequestParams();
    	}
    	this.addCommonParams(params);
        super.post(url, params, responseHandler);
    }
    
    /**
     * For example, a call with params {id=5} on a device where package info loaded sends id,
     * versionName, platform=A, deviceName and platformVersion.
     */
    private void addCommonParams(RequestParams params){

    	// package information
    	if(this.packageInfo != null){
    		params.put("versionName", this.packageInfo.versionName);
    	}
    	
    	// device and OS version
    	params.put("platform", "A");
    	params.put("deviceName", Build.DEVICE);
    	params.put("platformVersion", Build.VERSION.RELEASE);
    }
}
