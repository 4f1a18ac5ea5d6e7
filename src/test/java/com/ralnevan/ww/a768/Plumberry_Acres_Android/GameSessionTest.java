/*
 * Covers the path from login to the game session: the terms agreement, the stored agreement
 * version, restarts, a forced update and a server that is down. Every test registers the same user
 * and logs in through logIn, then steps the app with run. Both helpers and TOP are static so
 * GamePagesTest can drive the same flow.
 */
package com.ralnevan.ww.a768.Plumberry_Acres_Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.CookieManager;

import launcher.Phone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.StandIns;

/** The game session after login, the agreement before it and the forced update (jobs 1-3). */
@RunWith(RobolectricTestRunner.class)
public class GameSessionTest {
	/**
	 * The top page's address; its cookies in CookieManager carry the game session.
	 */
	static final String TOP = "http://game-sandbox.games.example:18080/_nouen_top";
	private final Phone phone = new Phone();

	@Before
	public void setUp() throws Exception {
		StandIns.start();
		StandIns.platform.signIn.register("farmer", "plums", "farmer@games.example");
	}

	@After
	public void tearDown() {
		phone.close();
		StandIns.stop();
	}

	static void run(Phone phone, String... commands) throws Exception {
		for (String command : commands) {
			phone.command(command);
			// Settling after each command lets the next command act on the screen that command
			// produced.
			phone.settle();
		}
	}

	static void logIn(Phone phone) throws Exception {
		phone.launch();
		// The field labels must match the login screen's text exactly for the type commands to
		// find them.
		run(phone, "type Username (new, existing or Plus+) = farmer", "type Password (min. 4 characters) = plums", "tap Log In");
	}

	private String agreed() {
		// Reads the agreement version the app stored, or null if nothing is stored.
		return phone.top().get().getSharedPreferences(AgreementHandler.PREF_KEY, Activity.MODE_PRIVATE)
				.getString(AgreementHandler.PREF_AGREEMENT_VERSION_KEY, null);
	}

	@Test
	public void loginAgreedOpensTheTopPageWithTheSession() throws Exception {
		logIn(phone);
		assertEquals(AgreementActivity.class, phone.top().get().getClass());
		assertTrue(phone.screenText().contains("Terms of Service"));
		run(phone, "tap Yes");
		assertEquals("1", agreed());
		assertTrue(phone.screenText(), phone.screenText().contains("[web " + TOP + "]"));
		assertTrue(phone.screenText().contains("Good morning, farmer 10001!"));
		assertTrue(CookieManager.getInstance().getCookie(TOP).startsWith("plumberry_session="));
		// The login button must be gone once the session is open.
		assertTrue(phone.find("Log In", false) == null);
		run(phone, "restart");
		// The stored session and agreement skip both login and the terms screen on restart.
		assertEquals(MainActivity.class, phone.top().get().getClass());
		assertTrue(phone.screenText().contains("Good morning, farmer 10001!"));

		// the stored session signs in, but the agreement check finds the game server down
		StandIns.gameDown();
		run(phone, "restart");
		assertTrue(phone.screenText(), phone.screenText().contains("Unable to connect to service."));
		run(phone, "tap Exit");
		assertTrue(phone.finished());
	}

	@Test
	public void agreementWithoutVersionChangedOnResumeOrDeclined() throws Exception {
		StandIns.game.agreementVersion = null;
		logIn(phone);
		assertEquals(AgreementActivity.class, phone.top().get().getClass());
		run(phone, "tap Yes");
		// A server that reports no agreement version still gets an agreement recorded, stored as
		// the empty string.
		assertEquals("", agreed());
		assertTrue(phone.screenText().contains("[web " + TOP + "]"));

		run(phone, "pause", "resume");
		// Resuming with an unchanged version keeps MainActivity on top.
		assertEquals(MainActivity.class, phone.top().get().getClass());
		StandIns.game.agreementVersion = "2";
		run(phone, "pause", "resume");
		// A new server version ("2") makes resume show the terms again, and declining finishes the
		// app.
		assertEquals(AgreementActivity.class, phone.top().get().getClass());
		run(phone, "tap No");
		assertTrue(phone.finished());
	}

	@Test
	public void newerAppVersionAsksForTheUpdateAndExitCloses() throws Exception {
		// A server app version of 2 is newer than the app's own, so agreeing leads to the update
		// screen instead of the game.
		StandIns.game.appVersion = 2;
		logIn(phone);
		run(phone, "tap Yes");
		assertTrue(phone.screenText().contains("Download Update"));
		run(phone, "tap Exit");
		assertTrue(phone.finished());
	}

	@Test
	public void gameServerDownShowsTheErrorAndExitCloses() throws Exception {
		logIn(phone);
		// Stopping the servers after login but before "Yes" makes the agreement step fail.
		StandIns.stop();
		run(phone, "tap Yes");
		assertTrue(phone.screenText().contains("Unable to connect to service."));
		run(phone, "tap Exit");
		assertTrue(phone.finished());
	}
}
