/*
 * Reads the JSON events that StandIns.platform.signIn collects and compares them, in order, with
 * what a login, a pause and resume, and a bank visit should send. events(from) flattens each event
 * into a short string, so whole sequences can be compared with List.of. Each test launches a fresh
 * Phone, and tearDown closes it before stopping StandIns.
 */
package com.ralnevan.android.usbilling;

import static org.junit.Assert.assertEquals;

import com.ralnevan.android.social.common.Service;

import java.util.ArrayList;
import java.util.List;

import launcher.Phone;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.StandIns;

/** The analytics events that reach the platform stand-in, from the start through a signed-in session. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsHelperTest {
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

	/** Each event after the first FROM as "type", "type:step" or "type:to", with its user id. */
	private static List<String> events(int from) {
		// Each event becomes its type, then ":step" if present, then ":to" if present, then a
		// space and user_id. optLong gives 0 when user_id is missing, which is why events before
		// login end in " 0". For example, type navigation, to Bank and user_id 7 becomes
		// "navigation:Bank 7".
		List<String> seen = new ArrayList<>();
		List<JSONObject> events = StandIns.platform.signIn.events;
		for (JSONObject event : events.subList(from, events.size())) {
			seen.add(event.optString("type") + (event.has("step") ? ":" + event.optString("step") : "")
					+ (event.has("to") ? ":" + event.optString("to") : "") + " " + event.optLong("user_id"));
		}
		return seen;
	}

	@Test
	public void sessionNavigationAndStartupEventsReachTheStandIn() throws Exception {
		String id = StandIns.platform.signIn.register("farmer", "plums", "farmer@example.com");
		phone.command("type Username (new, existing or Plus+) = farmer");
		phone.command("type Password (min. 4 characters) = plums");
		phone.command("tap Log In");
		phone.settle();
		// The game's agreement screen pauses the game, accepting it resumes it.
		phone.command("tap Yes");
		phone.settle();
		// Four events so far, which is why the later check reads from index 4.
		assertEquals(List.of("startup_flow:ReachedLoginSignup 0", "session_start " + id, "session_end " + id,
				"session_start " + id), events(0));
		phone.command("pause");
		phone.command("resume");
		phone.settle();
		Service.showBankUi(() -> { });
		phone.settle();
		// Only the first three events after index 4 are compared, so any later events the bank
		// screen sends don't affect the test.
		assertEquals(List.of("session_end " + id, "session_start " + id, "navigation:Bank " + id), events(4).subList(0, 3));
	}

	@Test
	public void noSessionEventsBeforeSignIn() throws Exception {
		phone.command("pause");
		phone.command("resume");
		phone.command("tap Forgot Password?");
		phone.settle();
		// With no signed-in user, pause and resume add no session events. Only the two
		// startup_flow steps appear, both with user 0.
		assertEquals(List.of("startup_flow:ReachedLoginSignup 0", "startup_flow:LoginReachedForgotPassword 0"), events(0));
	}
}
