/*
 * Launches the app on its login screens with StandIns running, then follows the links and the back
 * key. The checks cover which URL the newest WebView loaded and how many screens
 * LoginScreenManager's NavController holds. Each test gets a fresh Phone, and tearDown closes it
 * before stopping StandIns.
 */
package com.ralnevan.android.us.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.util.List;

import launcher.Phone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.StandIns;

/** The login screens' navigation: the terms and privacy pages and the back key. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {
	private final Phone phone = new Phone();

	@Before
	public void setUp() throws Exception {
		StandIns.start();
		phone.launch();
	}

	@After
	public void tearDown() {
		phone.close();
		StandIns.stop();
	}

	/**
	 * Reads the last WebView in the phone's list, taken to be the page just opened. With no
	 * WebView, get(-1) throws and the test fails.
	 */
	private String page() {
		List<WebView> shown = phone.webViews();
		return shadowOf(shown.get(shown.size() - 1)).getLastLoadedUrl();
	}

	@Test
	public void termsAndPrivacyLinksOpenTheWebPageScreen() throws Exception {
		phone.command("type Username (new, existing or Plus+) = newbie");
		phone.command("type Password (min. 4 characters) = seeds");
		// Sign Me Up with a new name and a valid password leads to the screen holding both links.
		phone.command("tap Sign Me Up");
		phone.settle();
		phone.command("tap Terms of Service");
		phone.settle();
		assertEquals("http://www.service.example/terms", page());
		assertTrue(phone.screenText().contains("The terms of service of the maker's games"));
		// Back must return to the screen with the privacy link; otherwise the next tap finds
		// nothing.
		phone.command("back");
		phone.settle();
		phone.command("tap Privacy Policy");
		phone.settle();
		assertEquals("http://www.service.example/privacy", page());
		assertTrue(phone.screenText().contains("The privacy policy of the maker's games"));
	}

	@Test
	public void backPopsAPushedLoginScreenButNotTheLast() throws Exception {
		StandIns.platform.signIn.register("farmer", "plums", "farmer@example.com");
		NavController screens = LoginScreenManager.getInstance().getNavController();
		phone.command("tap Forgot Password?");
		phone.settle();
		// Two screens: the login screen plus the pushed forgot-password screen.
		assertEquals(2, screens.size());
		// Back before the reset's reply: the reply's own pop then meets the last screen.
		phone.command("type Email Address = farmer@example.com");
		phone.command("tap Send");
		phone.command("back");
		phone.settle();
		assertEquals(1, screens.size());
		assertTrue(phone.find("Log In", false).isShown());
		// A second back with only one screen left must keep the count at 1 rather than pop the
		// last screen.
		phone.command("back");
		phone.settle();
		assertEquals(1, screens.size());
		// Not the platform's: the game asks whether to quit.
		assertNotNull(phone.find("Would you like to quit?", false));
	}
}
