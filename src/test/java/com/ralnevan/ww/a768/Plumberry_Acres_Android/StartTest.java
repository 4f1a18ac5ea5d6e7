/*
 * Checks the first launch with no stored session. The app must stay on MainActivity and, after its
 * splashes, show a visible login form with a username field and a sign-up option.
 */
package com.ralnevan.ww.a768.Plumberry_Acres_Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import launcher.Phone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private final Phone phone = new Phone();

	@Before
	public void setUp() throws Exception {
		StandIns.start();
	}

	@After
	public void tearDown() {
		phone.close();
		StandIns.stop();
	}

	@Test
	public void startWithoutSessionShowsSplashesThenLogin() throws Exception {
		phone.launch();
		assertEquals(MainActivity.class, phone.top().get().getClass());
		View login = phone.find("Log In", false);
		assertNotNull("login screen", login);
		// Finding the button is not enough; isShown proves it is visible, with every ancestor
		// visible, once the splashes are done.
		assertTrue(login.isShown());
		assertNotNull(phone.find("Username (new, existing or Plus+)", true));
		assertNotNull(phone.find("Sign Me Up", false));
	}
}
