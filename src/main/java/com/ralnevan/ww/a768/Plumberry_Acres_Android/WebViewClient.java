/*
 * Game WebView client that maps page commands to handlers and ties sound and music to page loads.
 * registerCommand binds request paths to command objects in the framework's CommandExecutor.
 * onPageStarted hides the balance button, then picks a sound effect and a music track from the URL
 * path using MainActivity's AudioPlayer. Load errors replace the page with a bundled error page.
 */
package com.ralnevan.ww.a768.Plumberry_Acres_Android;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import com.ralnevan.android.sphybrid.WGFWebViewClient;
import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;
import com.ralnevan.android.sphybrid.command.CommandExecutor;
import com.ralnevan.android.sphybrid.command.ReauthorizeCommand;
import com.ralnevan.android.sphybrid.command.ShowBankUICommand;
import com.ralnevan.ww.a768.Plumberry_Acres_Android.command.LoadGameServer;
import com.ralnevan.ww.a768.Plumberry_Acres_Android.command.PurchaseItem;
import com.ralnevan.ww.a768.Plumberry_Acres_Android.command.ShowBalanceButton;
import com.ralnevan.ww.a768.Plumberry_Acres_Android.util.AudioPlayer;

public class WebViewClient extends WGFWebViewClient {
	private static String TAG = "WebViewClient";
	
	public WebViewClient(WebGameFrameworkActivity activity) {
		super(activity);
	}

	protected void registerCommand(CommandExecutor commandExecutor) {
		Log.d(TAG, "registerCommand");
		// PurchaseItem gets its own AsyncRequest, so its requests carry the common device and app
		// fields.
		commandExecutor.register("/purchase_item", new PurchaseItem(new AsyncRequest(this.activity)));
		commandExecutor.register("/show_bank_ui", new ShowBankUICommand());
		commandExecutor.register("/show_balance_button", new ShowBalanceButton());
		commandExecutor.register("/reauthorize", new ReauthorizeCommand());
		// Both paths map to separate LoadGameServer instances that share the same behaviour.
		commandExecutor.register("/load_gameserver", new LoadGameServer());
		commandExecutor.register("/enter_button_load_url", new LoadGameServer());
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		Log.i(TAG, "##### load started: " + url);
		this.activity.getGameViewController().hideBalanceButton();
		super.onPageStarted(view, url, favicon);
		
		// The cast requires this client's activity to be MainActivity. MainViewController passes
		// in the activity that created it through createGameViewController.
		AudioPlayer audioPlayer = ((MainActivity)activity).getAudioPlayer();
		
		Uri uri = Uri.parse(url);
		String path = uri.getPath();
		Log.i(TAG, "##### load started: " + path);
		// ページのパスに応じて効果音とBGMを切り替える
		if ("/_nouen_my_info".equals(path)) {
			// This effect plays on top of whichever track the branch below starts.
			audioPlayer.playSound(R.raw.se_001);
		}
		// Putting the constant first in equals sends a URL with no path, where getPath returns
		// null, to the bgm_001 branch.
		if ("/_nouen_event_top".equals(path) || "/_nouen_event_faq".equals(path)
				|| "/_nouen_event_reward".equals(path)) {
			audioPlayer.startMusic(activity, R.raw.bgm_002);
		} else {
			// Every other path, including the effect path above, gets bgm_001, and startMusic is
			// called on every page start.
			audioPlayer.startMusic(activity, R.raw.bgm_001);
		}
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		Log.i(TAG, "##### load finished: " + url);
		super.onPageFinished(view, url);
		view.requestFocus();
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Log.i(TAG, "**** should load: " + url);
		return super.shouldOverrideUrlLoading(view, url);
	}
	
	@Override
	public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
		Log.i(TAG, "**** call onRecievedError description:" + description);

		// Every error, whatever its code, loads the error page into the game WebView.
		showNetWorkErrorPage();
	}
	
	public void showNetWorkErrorPage() {
		// This load starts a new page, so onPageStarted runs again for it. Its path is not an
		// event path, so it starts bgm_001.
		this.activity.getGameViewController().getWebView().loadUrl("file:///android_asset/sphybrid/us/webview/error.html");
	}
}
