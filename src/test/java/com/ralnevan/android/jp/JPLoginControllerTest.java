/*
 * Tests the JP login flow from the engine's start to logout. setUp starts the JP game with taro
 * registered and records every PlatformListener event as a string in heard. Each test drives the
 * login web view through phone.play, page commands and timed waits. The checks cover the JP
 * controllers the engine installs, the splash, the hidden login check and the interactive login,
 * and cancelling with the back key. They also cover refused checks and timeouts that end in the
 * connection alert, token keep-alive and resume rechecks, and logout. Assertions read both heard
 * and the calls the engine got.
 */
package com.ralnevan.android.jp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.ralnevan.android.ConfirmDialogController;
import com.ralnevan.android.Error;
import com.ralnevan.android.JNIProxy.JPLoginFunctions;
import com.ralnevan.android.JNIProxy.NativeFunctions;
import com.ralnevan.android.JNIProxy.NativeToJavaFunctions;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.RalnevanPlatform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.WebDialogController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import launcher.Phone;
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
public class JPLoginControllerTest {
	private final Phone phone = new Phone();
	private final List<String> heard = new ArrayList<>();
	private NativeEngine engine;

	@Before
	public void setUp() throws Exception {
		engine = JpUser.startGame(phone);
		// Errors are recorded with their text, so tests can match the exact code and message.
		Ralnevan.addPlatformListener(new Ralnevan.PlatformListener() {
			public void onLoginRequired() {
				heard.add("required");
			}

			public void onLoginCancel() {
				heard.add("cancel");
			}

			public void onLoginComplete(String userId) {
				heard.add("complete " + userId);
			}

			public void onLoginError(Error error) {
				heard.add("error " + error);
			}

			public void onSplashComplete() {
				heard.add("splash");
			}
		});
	}

	@After
	public void tearDown() {
		phone.close();
		StandIns.stop();
	}

	@Test
	public void engineInitializesJpAndTheSplashEndsInSplashComplete() throws Exception {
		// The engine's JP start is expected to have set all four controller singletons to their JP
		// classes.
		assertTrue(ServerConfig.getInstance() instanceof JPServerConfig);
		assertTrue(LoginController.getInstance() instanceof JPLoginController);
		assertTrue(ConfirmDialogController.getInstance() instanceof AlertDialogProvider);
		assertTrue(WebDialogController.getInstance() instanceof JPWebDialogController);
		View splash = ((JPLoginController) LoginController.getInstance()).splashView;
		assertTrue(splash.isShown());
		// After two seconds of waiting, exactly one splash event is expected, the JP splash alone.
		phone.command("wait 2000");
		assertEquals("the JP splash alone", 1, Collections.frequency(heard, "splash"));
		Ralnevan.hideSplashScreen();
		assertFalse(splash.isShown());
	}

	@Test
	public void loginCheckWithoutSessionReachesTheListenerAsLoginRequired() throws Exception {
		Ralnevan.checkLoginStatus();
		// The check loads off screen in the login dialog's web view; its URL and the
		// SP_SDK_GAME_ID cookie for that URL are checked before the page is played.
		String check = shadowOf(JpUser.loginView()).getLastLoadedUrl();
		assertTrue(check, check.startsWith("http://sp.jp-sandbox.games.example/_sdk_chk_and_auth?"));
		assertTrue(CookieManager.getInstance().getCookie(check).contains("SP_SDK_GAME_ID=plumberry-acres"));
		phone.play(JpUser.loginView());
		// Idling the main looper runs the listener callback posted by the played page.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("required"), heard);
		assertEquals(1, engine.calls(JPLoginFunctions.ON_LOGIN_REQUIRED).size());
	}

	@Test
	public void interactiveLoginHandsTheTokenToTheEngineAndCompletesTheLogin() throws Exception {
		Ralnevan.showLoginDialog();
		phone.settle();
		assertTrue(phone.screenText().contains("taro でログイン"));
		// page opens the login URL as though the user chose taro; after that, no login text may
		// stay on screen.
		phone.command("page /_lg?sso=login&user_id=taro");
		phone.settle();
		assertFalse(phone.screenText().contains("ログイン"));
		// Playing the web view runs the hidden token request that completes the login.
		phone.play(JpUser.loginView());
		assertTrue(heard.contains("complete taro"));
		assertEquals("taro", engine.userId);
		assertEquals("taro", RalnevanPlatform.getInstance().getTag());
		// The token in the first ON_TOKEN_UPDATED call is the one the engine now holds.
		assertEquals(engine.token, engine.calls(JPLoginFunctions.ON_TOKEN_UPDATED).get(0).getString("token"));
	}

	@Test
	public void backKeyOnTheLoginDialogCancelsTheLogin() throws Exception {
		Ralnevan.showLoginDialog();
		phone.settle();
		phone.command("back");
		assertEquals(1, engine.calls(NativeFunctions.LOGIN_DIALOG_ON_CANCEL).size());
		assertEquals(1, Collections.frequency(heard, "cancel"));
	}

	@Test
	public void refusedLoginCheckReachesTheListenerAsLoginErrorAndTheConnectionAlertFollows() throws Exception {
		// A different consumer secret makes the server refuse the check with HTTP 401, which
		// arrives as error -6.
		StandIns.jp.consumerSecret = "another-secret";
		Ralnevan.checkLoginStatus();
		phone.play(JpUser.loginView());
		assertEquals(1, engine.calls(NativeFunctions.LOGIN_DIALOG_ON_ERROR).size());
		assertTrue(heard.contains("error -6:java.io.IOException: HTTP 401"));
		// the check's timeout stays armed after the error
		Thread.sleep(10500);
		shadowOf(Looper.getMainLooper()).idle();
		// The sleep of 10.5 seconds passes the timeout, and the idle runs it; OK on the alert then
		// reports error 500.
		assertTrue(phone.screenText().contains("サーバー接続エラー"));
		phone.command("tap OK");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(heard.contains("error 500:Error.  Request timeout."));
	}

	@Test
	public void loginPageThatDoesNotAnswerTimesOutWithTheConnectionAlert() throws Exception {
		Ralnevan.showLoginDialog();
		WebView view = JpUser.loginView();
		// the page never answers: the web view starts it and nothing more comes
		shadowOf(view).getWebViewClient().onPageStarted(view, shadowOf(view).getLastLoadedUrl(), null);
		Thread.sleep(10500);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(phone.screenText().contains("サーバー接続エラー"));
		// Until the alert is acknowledged the engine gets no error call; the OK tap then sends
		// code 500.
		assertTrue(engine.calls(NativeFunctions.LOGIN_DIALOG_ON_ERROR).isEmpty());
		phone.command("tap OK");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(500, engine.calls(NativeFunctions.LOGIN_DIALOG_ON_ERROR).get(0).getJSONObject("error").getInt("code"));
		assertTrue(heard.contains("error 500:Error.  Request timeout."));
	}

	@Test
	public void tokenIsKeptAliveAndResumeRechecksTheSession() throws Exception {
		JpUser.logIn(phone, "taro");
		String first = engine.token;
		// With expires_in of 2 seconds, a /_sdk_auth refresh is expected to have been loaded
		// within 1.7 seconds, before the token expires.
		engine.callJava(NativeToJavaFunctions.ON_SET_AUTH_TOKEN, "token", first, "token_secret", engine.tokenSecret, "expires_in", 2);
		Thread.sleep(1700);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(JpUser.loginView()).getLastLoadedUrl().contains("/_sdk_auth?"));
		phone.play(JpUser.loginView());
		// Two ON_TOKEN_UPDATED calls, one from the login and one from the refresh, and the refresh
		// gives a new token.
		assertEquals(2, engine.calls(JPLoginFunctions.ON_TOKEN_UPDATED).size());
		assertFalse(first.equals(engine.token));
		// Two resumes load /_sdk_chk2; playing twice gives only one more token update and no
		// second completed login.
		engine.callJava(NativeToJavaFunctions.ON_RESUME_LOGIN);
		engine.callJava(NativeToJavaFunctions.ON_RESUME_LOGIN);
		assertTrue(shadowOf(JpUser.loginView()).getLastLoadedUrl().contains("/_sdk_chk2?"));
		phone.play(JpUser.loginView());
		phone.play(JpUser.loginView());
		assertEquals(3, engine.calls(JPLoginFunctions.ON_TOKEN_UPDATED).size());
		assertEquals(1, Collections.frequency(heard, "complete taro"));
	}

	@Test
	public void keptSessionLogsInAgainUntilTheEngineLogsOut() throws Exception {
		JpUser.logIn(phone, "taro");
		Ralnevan.checkLoginStatus();
		phone.play(JpUser.loginView());
		// With the session kept, the check logs in again: credentials are parsed once and a second
		// token update arrives.
		assertEquals(1, engine.calls(JPLoginFunctions.PARSE_CREDENTIALS_INFO).size());
		assertEquals(2, engine.calls(JPLoginFunctions.ON_TOKEN_UPDATED).size());
		// ON_LOGOUT deletes the user session, so the next check ends in exactly one login
		// required.
		engine.callJava(NativeToJavaFunctions.ON_LOGOUT);
		assertEquals(1, engine.calls(JPLoginFunctions.DELETE_USER_SESSION).size());
		phone.play(JpUser.loginView());
		Ralnevan.checkLoginStatus();
		phone.play(JpUser.loginView());
		assertEquals(1, Collections.frequency(heard, "required"));
		// An SSO response with please_login=1 is expected to reach the listener as login required
		// as well.
		engine.callJava(NativeToJavaFunctions.HANDLE_SSO_RESPONSE, "url", "ngcore:///login_session?please_login=1");
		assertEquals(2, Collections.frequency(heard, "required"));
	}
}
