/*
 * No-op base for request callbacks; subclasses override just the outcome they need.
 */
package com.ralnevan.android.usbilling;

import com.ralnevan.android.Error;

import org.json.JSONObject;

public class RequestCallback {

    public void onSuccess(JSONObject data) {
        // empty method
    }

    public void onError(Error error) {
        // empty method
    }
}
