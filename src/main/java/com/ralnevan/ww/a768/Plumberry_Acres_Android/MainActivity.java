/*
 * Hosts the game and puts an agreement check between login and session creation. The login
 * override asks AgreementHandler for the agreement state. It then either creates the session
 * through the framework's onLoginComplete or opens AgreementActivity, whose result in
 * onActivityResult creates the session or closes the app. Each resume re-checks the agreement when
 * getLastCreateDate is non-null. Background music follows pause and resume, and a tracking session
 * runs from creation to destruction.
 */
package com.ralnevan.ww.a768.Plumberry_Acres_Android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ralnevan.android.ads.TrackingReceiver;
import com.ralnevan.android.sphybrid.GameViewController;
import com.ralnevan.android.sphybrid.LoginSessionHandler;
import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;
import com.ralnevan.ww.a768.Plumberry_Acres_Android.AgreementHandler.AGREEMENT_REQUEST_CODE;
import com.ralnevan.ww.a768.Plumberry_Acres_Android.util.AudioPlayer;

public class MainActivity extends WebGameFrameworkActivity {
	private static final String TAG = "MainActivity";
	
	private AgreementHandler agreementHandler;
	private ForceUpdateHandler forceUpdateHandler;
    private TrackingReceiver mTrackingReceiver = null;
    /**
     * Shared with WebViewClient through getAudioPlayer, which switches the sound and music for
     * each page.
     */
    private final AudioPlayer audioPlayer = new AudioPlayer();
    
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// sound
		audioPlayer.loadSound(this, R.raw.se_001);
		audioPlayer.loadSound(this, R.raw.se_002);
		audioPlayer.loadSound(this, R.raw.se_003);
		audioPlayer.loadSound(this, R.raw.se_004);
		audioPlayer.loadSound(this, R.raw.se_005);
		audioPlayer.loadSound(this, R.raw.se_006);
		
		// The agreement check uses AsyncRequest, so its version request carries the common device
		// and app fields.
		this.agreementHandler = new AgreementHandler(new AsyncRequest(this),this);
		this.forceUpdateHandler = new ForceUpdateHandler(this);
		
		//　Trackingのセットアップとセッションスタート
		TrackingReceiver.configure(this);
		startSession();
		
	}
        
    @Override
    public void onLoginComplete(final String userId) {
    	
    	// Overrides the framework callback, so super.onLoginComplete runs only through
    	// createSession, after the agreement is confirmed.
    	this.agreementHandler.checkAgreement(new AgreementHandler.OnCheckAgreementComplete() {
			
			@Override
			public void notAgreed(String fileVersion) {
				MainActivity.this.agreementHandler.showAgreementView(AGREEMENT_REQUEST_CODE.ON_LOGIN,fileVersion,userId);
			}
			
			@Override
			public void agreed(String fileVersion) {
				MainActivity.this.createSession(userId);
			}

			@Override
			public void onError(Throwable error) {
				// A failed check ends the login as a failed session does: the error is shown.
				Log.e(TAG, error.toString());
				// The check error is wrapped with code 500 and passed to the framework's
				// onLoginError.
				MainActivity.this.onLoginError(new com.ralnevan.android.Error(500, error.toString()));
			}
		});
    	
    }
    
    /**
     * The agreed callback and onActivityResult both enter the framework's session creation through
     * this one method.
     */
    public void createSession(String userId){
    	super.onLoginComplete(userId);
    }
    
    @Override
    public GameViewController createGameViewController() {
    	return new MainViewController(this);
    }
    
    @Override
    protected LoginSessionHandler createLoginSessionHandler() {
    	return new LoginSessionHandler(new AsyncRequest(this),this);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	audioPlayer.stopMusic();
    }
    
    @Override
	public void onResume() {
    	// The check is asynchronous, so super.onResume and the music restart run before its answer
    	// arrives. Errors here are only logged and do not block the game.
    	if(loginSessionHandler.getLastCreateDate() != null){
    		
    		this.agreementHandler.checkAgreement(new AgreementHandler.OnCheckAgreementComplete() {
    			
    			@Override
    			public void notAgreed(String fileVersion) {
    				// No userId is passed, and onActivityResult creates no session for this code
    				// on acceptance.
    				MainActivity.this.agreementHandler.showAgreementView(AGREEMENT_REQUEST_CODE.ON_RESUME,fileVersion,null);
    			}
    			
    			@Override
    			public void agreed(String fileVersion) {
    			}
    			
    			@Override
    			public void onError(Throwable error) {
    				Log.e(TAG, error.toString());
    			}
    		});
    	}
    	
    	super.onResume();
    	audioPlayer.restartMusic(this);
	}
    
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Results with other request codes are handled only by the super call above.
		if(this.agreementHandler.isRequestCode(requestCode)){
			if(resultCode == RESULT_OK){
				
				if(requestCode == AGREEMENT_REQUEST_CODE.ON_LOGIN.getValue()){
					String userId = data.getStringExtra("userId");
					this.createSession(userId);
				}
			}else{
				// Any non-OK result ends this activity. That includes a decline and leaving
				// AgreementActivity through its quit dialog, which sets no result.
				this.finish();
			}
		}
	}
    
  //　Tracking 開始
    protected void startSession() {
    	 // The null check means repeated calls start only one tracking session. stopSession resets
    	 // the field, so a later call can start a new one.
    	 if (mTrackingReceiver == null) {
             mTrackingReceiver = new TrackingReceiver();
             mTrackingReceiver.sendTrackingOnLaunch(this, getIntent());
             mTrackingReceiver.startSession(this, getIntent());
         }
	}
    
  //　Tracking 終了
	protected void stopSession() {
        if (mTrackingReceiver != null) {
            mTrackingReceiver.stopSession(this);
            mTrackingReceiver = null;
        }
	}
	
	@Override
	public void onDestroy(){
		// Tracking終了
		stopSession();
		// Tracking stops before super.onDestroy, and the audio player is released only after it.
		super.onDestroy();
		audioPlayer.onDestroy();
	}
	
	
	public ForceUpdateHandler getForceUpdateHandler() {
		return forceUpdateHandler;
	}
	
	public AudioPlayer getAudioPlayer() {
		return audioPlayer;
	}
}
