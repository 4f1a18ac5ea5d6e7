/*
 * Checks JPWebDialogController through the JNIProxy calls the engine makes. Loading a page opens
 * the dialog, and ngcore URLs the page goes to come back as WEBVIEW_DIALOG_ON_NG_COMMAND calls.
 * Links without a host go through the out page. Dismissals and load errors are reported back to
 * the engine.
 */
package com.ralnevan.android.jp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.JNIProxy.NativeFunctions;

import launcher.Phone;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import standin.NativeEngine;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeEngine.Shadow.class, instrumentedPackages = "com.ralnevan.android")
public class JPWebDialogControllerTest {
	private static final String NOTICE = "http://sp.jp-sandbox.games.example/_notice";
	private final Phone phone = new Phone();
	private NativeEngine engine;

	@Before
	public void setUp() throws Exception {
		StandIns.start();
		phone.launch(Activity.class);
		engine = NativeEngine.startGame(phone.top().get());
	}

	@After
	public void tearDown() {
		phone.close();
		StandIns.stop();
	}

	@Test
	public void engineOpensTheWebDialogAndHearsItsCommandsAndItsDismissal() throws Exception {
		JNIProxy.loadUrlWebviewDialog(NOTICE);
		phone.settle();
		assertTrue(phone.screenText().contains("お知らせ"));
		// The path gives the command name webview_api, and the part after # is parsed into params,
		// so command=... comes back as params.command.
		phone.command("page ngcore:///webview_api#command=can_execute_onetime_command");
		JSONObject command = engine.calls(NativeFunctions.WEBVIEW_DIALOG_ON_NG_COMMAND).get(0);
		assertEquals("webview_api", command.getString("command"));
		assertEquals("can_execute_onetime_command", command.getJSONObject("params").getString("command"));
		// a command without a fragment (the page's answer to a user not logged in) reaches the engine too
		phone.command("page ngcore:///session_callback?please_login=1");
		assertEquals("session_callback", engine.calls(NativeFunctions.WEBVIEW_DIALOG_ON_NG_COMMAND).get(1).getString("command"));
		// After the commands, the loaded page can still be shown again.
		JNIProxy.showWebviewDialog();
		phone.settle();
		assertTrue(phone.screenText().contains("お知らせ"));
		// a link without a host goes out through the platform's out page
		phone.command("page tel:0123456789");
		// The tel link is URL-encoded into the url parameter of /_sdk_out, as read from the newest
		// web view.
		assertEquals("http://sp.jp-sandbox.games.example/_sdk_out?url=tel%3A0123456789",
				shadowOf(phone.webViews().get(phone.webViews().size() - 1)).getLastLoadedUrl());
		JNIProxy.dismissWebviewDialog();
		phone.settle();
		assertNull(phone.topDialog());
		// once dismissed, there is nothing to show until the engine loads a page again
		JNIProxy.showWebviewDialog();
		phone.settle();
		assertNull(phone.topDialog());
		// showing again dismisses the shown dialog first, then the engine's dismissal
		assertEquals(2, engine.calls(NativeFunctions.WEBVIEW_DIALOG_ON_DISMISS).size());
	}

	@Test
	public void pageThatFailsToLoadReachesTheEngineAsError() throws Exception {
		// A page that does not exist answers HTTP 404, which reaches the engine as the error
		// description.
		JNIProxy.loadUrlWebviewDialog("http://sp.jp-sandbox.games.example/_no_such_page");
		phone.settle();
		JSONObject error = engine.calls(NativeFunctions.WEBVIEW_DIALOG_ON_ERROR).get(0).getJSONObject("error");
		assertEquals("java.io.IOException: HTTP 404", error.getString("description"));
	}
}
