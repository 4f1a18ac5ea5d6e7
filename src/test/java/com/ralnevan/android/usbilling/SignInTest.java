/*
 * Drives the login screen through sign-in, sign-up, password reset and restart against StandIns.
 * Results are checked through a PlatformListener, SessionHandler, LoginScreenManager, toasts and
 * ShadowLog. setUp registers farmer but leaves the launch to each test, so a test can add a device
 * account first. completed gathers the user ids from onLoginComplete, but only in tests that call
 * listen() after launch. The other tests check the screen, the session or the toasts instead.
 */
package com.ralnevan.android.usbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;
import android.widget.EditText;

import com.ralnevan.android.Error;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.RalnevanPlatform;
import com.ralnevan.android.us.screens.LoginScreenManager;
import com.ralnevan.android.util.LocalCache;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import launcher.Phone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import standin.StandIns;

/** The US sign-in from the login screen that the start shows, against the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	private final Phone phone = new Phone();
	/**
	 * Filled only by the listener that listen() adds, and stays empty in tests that never call it.
	 */
	private final List<String> completed = new ArrayList<>();
	private String farmer;

	@Before
	public void setUp() throws Exception {
		StandIns.start();
		farmer = StandIns.platform.signIn.register("farmer", "plums", "farmer@example.com");
	}

	@After
	public void tearDown() {
		phone.close();
		StandIns.stop();
	}

	/** Hears the platform's login results, as the game's own listener does. */
	private void listen() {
		// Added after launch and never removed here. Only onLoginComplete records anything; the
		// other callbacks do nothing.
		Ralnevan.addPlatformListener(new Ralnevan.PlatformListener() {
			public void onLoginRequired() {
			}

			public void onLoginCancel() {
			}

			public void onLoginComplete(String userId) {
				completed.add(userId);
			}

			public void onLoginError(Error error) {
			}

			public void onSplashComplete() {
			}
		});
	}

	/**
	 * Types both fields and taps the button, settling only once at the end, so both typed values
	 * are in place before the tap.
	 */
	private void enter(String gamertag, String password, String button) throws Exception {
		phone.command("type Username (new, existing or Plus+) = " + gamertag);
		phone.command("type Password (min. 4 characters) = " + password);
		phone.command("tap " + button);
		phone.settle();
	}

	@Test
	public void logInCompletesAndHidesTheLoginScreen() throws Exception {
		phone.launch();
		listen();
		enter("farmer", "plums", "Log In");
		assertEquals(List.of(farmer), completed);
		assertFalse(LoginScreenManager.getInstance().isVisible());
		assertFalse(LoginScreenManager.getInstance().getView().isShown());
	}

	@Test
	public void signUpConfirmsTheAccountsEmailThenLogsIn() throws Exception {
		// A device account is added before launch, and the test then expects the sign-up email
		// field to be prefilled with that account's name.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("newbie@example.com", "com.google"));
		phone.launch();
		listen();
		enter("newbie", "seeds", "Sign Me Up");
		assertEquals("newbie@example.com", ((EditText) phone.find("Enter email here", true)).getText().toString());
		phone.command("tap OK");
		phone.settle();
		assertEquals(1, completed.size());
		assertEquals("newbie", SessionHandler.getInstance().getUserInfo().gamertag);
		assertFalse(LoginScreenManager.getInstance().isVisible());
	}

	@Test
	public void takenNameOffersSuggestionsThatLeadToTheEmailConfirmation() throws Exception {
		phone.launch();
		// "Farmer" differs from the registered "farmer" only in case, yet suggestions are
		// expected. Farmer2 is picked and becomes the gamertag.
		enter("Farmer", "seeds", "Sign Me Up");
		assertNotNull(phone.find("Farmer1", false));
		assertNotNull(phone.find("Farmer3", false));
		phone.command("tap Farmer2");
		phone.settle();
		phone.command("type Enter email here = farmer2@example.com");
		phone.command("tap OK");
		phone.settle();
		assertEquals("Farmer2", SessionHandler.getInstance().getUserInfo().gamertag);
	}

	@Test
	public void forgotPasswordSendsTheMailAndGoesBack() throws Exception {
		phone.launch();
		phone.command("tap Forgot Password?");
		phone.settle();
		phone.command("type Email Address = farmer@example.com");
		phone.command("tap Send");
		phone.settle();
		assertTrue(ShadowToast.showedToast("Email sent!"));
		// The Send button gone and one screen left show that the reset screen was popped after the
		// reply.
		assertNull(phone.find("Send", false));
		assertEquals(1, LoginScreenManager.getInstance().getNavController().size());
	}

	@Test
	public void laterStartResumesWithTheStoredToken() throws Exception {
		phone.launch();
		enter("farmer", "plums", "Log In");
		phone.command("restart");
		// Checked with no settle after restart: with a stored token, no login screen is pushed.
		assertEquals(0, LoginScreenManager.getInstance().getNavController().size());
		// The game heard onLoginComplete(userId): it asks for its agreement on the user's behalf.
		assertEquals(farmer, phone.top().get().getIntent().getStringExtra("userId"));
		// neither the password nor the auth token is in the requests' log
		String token = LocalCache.get("com.selvolix.plus.session.auth_token.SANDBOX." + RalnevanPlatform.getInstance().getAppId());
		for (String tag : new String[] {"USSocialPFRequest", "OAuth"}) {
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
				assertFalse(item.msg, item.msg.contains("plums") || item.msg.contains(token));
			}
		}
	}

	@Test
	public void loginErrorsKeepTheLoginScreen() throws Exception {
		phone.launch();
		listen();
		enter("farmer", "wrong", "Log In");
		assertTrue(ShadowToast.showedToast("Incorrect Ralnevan name or password."));
		enter("nobody", "plums", "Log In");
		// Two toasts in all: one for the wrong password and one for the unknown name.
		assertEquals(2, ShadowToast.shownToastCount());
		assertTrue(completed.isEmpty());
		assertTrue(phone.find("Log In", false).isShown());
		// A stored token the server no longer knows is dropped, and the login screen is shown.
		enter("farmer", "plums", "Log In");
		// StandIns starts again after a good login, so the platform no longer knows the stored
		// token.
		StandIns.start();
		phone.command("restart");
		assertTrue(phone.find("Log In", false).isShown());
	}

	@Test
	public void signUpChecksShowTheirMessages() throws Exception {
		phone.launch();
		phone.command("tap Sign Me Up");
		phone.settle();
		// One tap on an empty form produces both the name message and the password message.
		assertTrue(ShadowToast.showedToast("Please enter a Ralnevan name."));
		assertTrue(ShadowToast.showedToast("Please enter a password."));
		enter("newbie", "abc", "Sign Me Up");
		assertTrue(ShadowToast.showedToast("Password must be at least 4 characters."));
		enter("newbie", "seeds", "Sign Me Up");
		phone.command("type Enter email here = newbie.example.com");
		phone.command("tap OK");
		phone.settle();
		assertNotNull(phone.find("Please enter a valid email", false));
		phone.command("type Enter email here = farmer@example.com");
		phone.command("tap OK");
		phone.settle();
		assertTrue(ShadowToast.showedToast("That email address is already in use."));
		assertNotNull(phone.find("Enter email here", true));
		// another player takes the name once its check has answered: the sign-up hears the refusal
		int answers = ShadowLog.getLogsForTag("USRegistrationRecord").size();
		phone.command("type Enter email here = newbie@example.com");
		phone.command("tap OK");
		// Polls up to 400 rounds, each advancing the main looper 100 ms and sleeping 25 ms of real
		// time, about 10 s at most, until a new log line appears. If none appears, the loop just
		// ends and the final toast check decides.
		for (int i = 0; i < 400 && ShadowLog.getLogsForTag("USRegistrationRecord").size() == answers; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(25);
		}
		StandIns.platform.signIn.register("newbie", "other", "other@example.com");
		phone.settle();
		assertTrue(ShadowToast.showedToast("That Ralnevan name is already taken."));
	}

	@Test
	public void forgotPasswordForAnUnknownEmailShowsTheError() throws Exception {
		phone.launch();
		phone.command("tap Forgot Password?");
		phone.settle();
		phone.command("type Email Address = nobody@example.com");
		phone.command("tap Send");
		phone.settle();
		assertTrue(ShadowToast.showedToast("No account uses that email address."));
		// The Send button still present shows that the reset screen stays after an error.
		assertNotNull(phone.find("Send", false));
	}
}
