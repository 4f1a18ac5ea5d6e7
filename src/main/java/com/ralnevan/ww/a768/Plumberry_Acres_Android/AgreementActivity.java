/*
 * Shows the agreement page in a full-screen WebView and reports the user's choice to the activity
 * that started it. The caller passes userId and fileVersion extras. Accepting stores fileVersion
 * in shared preferences under the keys AgreementHandler reads, then returns RESULT_OK with userId.
 * Declining returns RESULT_CANCELED. AgreementWebViewClient shows a spinner while the page loads,
 * and the back key steps back through the WebView history before it offers to quit.
 */
package com.ralnevan.ww.a768.Plumberry_Acres_Android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.sphybrid.AppConfig;

public class AgreementActivity extends Activity {
	
	private WebView webView;
	private android.webkit.WebViewClient webViewClient;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView, because window features
		// cannot be changed once content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.agreement);
		//全画面表示	ステータスバーを隠す
		Window window = this.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		
		
		this.webView = (WebView)this.findViewById(R.id.agreementWebview);
		this.webView.setWebChromeClient(new WebChromeClient());
		this.webViewClient = new AgreementWebViewClient(this);
		this.webView.setWebViewClient(this.webViewClient);
		this.webView.loadUrl(AppConfig.getAgreementURL());
		
		// Both extras are read once here and captured by the two button listeners below.
		final String userId = getIntent().getStringExtra("userId");
		final String fileVersion = getIntent().getStringExtra("fileVersion");
		
		ImageButton okButton = (ImageButton)this.findViewById(R.id.agreementYesButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SharedPreferences pref = getSharedPreferences(AgreementHandler.PREF_KEY, Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString(AgreementHandler.PREF_AGREEMENT_VERSION_KEY, fileVersion);
				// commit writes synchronously, so the version is stored before finish runs. The
				// next checkAgreement then finds it equal to the server's version and reports
				// agreed.
				editor.commit();
				
				Intent intent = new Intent();
				intent.putExtra("userId", userId);
				// MainActivity reads userId from this result only for the login request code, and
				// uses it to create the session.
				setResult(Activity.RESULT_OK, intent);
				finish();	
			}
		});
		
		ImageButton cancelButton = (ImageButton)this.findViewById(R.id.agreementNoButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {				
				Intent intent = new Intent();
				// Any non-OK result makes MainActivity finish as well.
				setResult(Activity.RESULT_CANCELED, intent);
				finish();	
			}
		});
		
	}
	
	@Override
	public void onBackPressed() {
		// pass along to the Social Library
		if(!Ralnevan.onBackPressed()) {
			// on back pressed was not handled from Social Library
			// delegate to webview
			if (this.webView.canGoBack()) {
				this.webView.goBack();
			} else {
				// Finishing from this dialog sets no result, so the caller receives
				// RESULT_CANCELED, the same as pressing the decline button.
				new AlertDialog.Builder(this)
				.setTitle("Goodbye")
				.setMessage("Would you like to quit?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						AgreementActivity.this.finish();
					}})
				 .setNegativeButton("No", new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int id) {
						 // Returning only lets the dialog close, and the agreement page stays on
						 // screen.
						 return;
					 }})
				 .show();
			}
			
		}
	}
}
