/*
 * Hosts SDK screens in a full-screen activity without a title, driven by the launching intent's
 * extras. For the bank UI action it shows the host's controls and loads inventory items; once they
 * arrive it hides the controls and pushes a bank screen built from them. Back pops the navigation
 * stack until one screen is left, then finishes. For the bank UI action only, it returns the
 * caller's callback index as an OK result.
 */
package com.ralnevan.android.usbilling;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.ralnevan.android.RalnevanPlatform;
import com.ralnevan.android.us.screens.BankScreen;
import com.ralnevan.android.us.screens.CredentialHostScreen;
import com.ralnevan.android.util.Logger;

import java.util.ArrayList;

public class ServiceHostActivity extends Activity{
    private String action;
    CredentialHostScreen navigator;
    /**
     * Value of the action extra that opens the bank screen.
     */
    public static String bankUiAction = "showBankUI";
    /**
     * Read from the intent and echoed back in the result so the caller can match it; 0 when the
     * extra is absent.
     */
    private int callbackIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before any content is set, so the window is configured
        // before the screen host is created.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
       
        navigator = CredentialHostScreen.create(this);

        // The launching intent must carry extras with an action string; without them these lines
        // throw.
        Bundle extras = this.getIntent().getExtras();
        this.action = extras.getString("action");
        this.callbackIndex = extras.getInt("callbackIndex");
        Logger.debug("ServiceHostActivity", "action = " + action);
        if (action.equals(bankUiAction)) {
        	navigator.showControls();
    		InventoryItems.getItems(new InventoryItems.ItemListCallback() {
    			@Override
    			public void onItemsLoaded(ArrayList<ItemInfo> items) {
    				navigator.hideControls();
    				navigator.getNavController().push(new BankScreen(ServiceHostActivity.this, items));
    			}
    		});
        }
        
		// Shown at once for every action; for the bank action the item list arrives later through
		// the callback.
		navigator.show();
    }

    @Override
    public void onPause() {
    	Logger.verbose("ServiceHostActivity", "onPause called");
        super.onPause();
		// Forwards the pause to the platform after the activity's own handling.
		RalnevanPlatform.getInstance().onPause();
    }

    @Override
    public void onResume() { 
    	Logger.verbose("ServiceHostActivity", "onResume called");
        super.onResume();
    }

    @Override
    public void onStop() { 
		Logger.verbose("ServiceHostActivity", "onStop called");
        super.onStop();
    }

    @Override
	public void onRestart() {
		super.onRestart();
		Logger.verbose("ServiceHostActivity", "onRestart called");
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
		Logger.verbose("ServiceHostActivity", "onBackPressed");		
		// Back leaves the activity only from the last screen; with two screens, for example, it
		// returns to the first.
		if (navigator.getNavController().size() > 1) {
			navigator.getNavController().pop();
		}
		else {
			finishWithResult();
		}
	}
	
	public final void finishWithResult() {
        // Other actions finish without setting a result, which Android reports to the caller as
        // cancelled.
        if (action.equals(bankUiAction)) {
    		Intent intentData = new Intent();
    		intentData.putExtra("callbackIndex",this.callbackIndex);
    		this.setResult(RESULT_OK, intentData);
        }
    	this.finish();
	}
}
