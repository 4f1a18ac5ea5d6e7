/*
 * Exercises the Ralnevan facade under Robolectric. It covers the activity stack behind
 * getCurrentActivity, the platform's readiness and splash flag after launch, and adding and
 * removing platform listeners. It also covers password login with the listener's events, the
 * session analytics sent on pause and resume, and the conversions of the ServerMode, Region and
 * MarketCode enums. Every test closes the phone and stops StandIns in tearDown.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import launcher.Phone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class RalnevanTest {
	private final Phone phone = new Phone();

	@After
	public void tearDown() {
		phone.close();
		StandIns.stop();
	}

	@Test
	public void activityStackKeepsTheCurrentActivity() {
		// Records whatever was current before the test, since popping both pushed activities
		// should return to it.
		Activity below = ActivityStack.getInstance().topActivity();
		Activity first = Robolectric.buildActivity(Activity.class).get();
		Activity second = Robolectric.buildActivity(Activity.class).get();
		Ralnevan.pushActivity(first);
		Ralnevan.pushActivity(second);
		assertSame(second, Ralnevan.getCurrentActivity());
		// Popping an activity below the top removes it without changing the current one.
		Ralnevan.popActivity(first);
		assertSame("the top stays current", second, Ralnevan.getCurrentActivity());
		Ralnevan.popActivity(second);
		assertSame("the first was taken out from below the top", below, Ralnevan.getCurrentActivity());
		// After setCurrentActivity(second), popping first, which is already gone, is expected to
		// leave below as current.
		Ralnevan.setCurrentActivity(second);
		assertSame(second, Ralnevan.getCurrentActivity());
		Ralnevan.popActivity(first);
		assertSame(below, Ralnevan.getCurrentActivity());
	}

	@Test
	public void facadeReportsThePlatformOnceStarted() throws Exception {
		StandIns.start();
		phone.launch();
		assertTrue(Ralnevan.isReady());
		// Once launched, the facade is expected to report version 1.0 and the RALNEVAN market.
		assertEquals("1.0", Ralnevan.getSdkVersion());
		assertEquals(Ralnevan.MarketCode.RALNEVAN, Ralnevan.getMarketCode());
		Ralnevan.tick();
		Ralnevan.registerTick();
		// tick and registerTick are only called here; the check that follows is on splashShown.
		assertTrue(RalnevanPlatform.getInstance().splashShown);
	}

	@Test
	public void removedListenerHearsNothing() throws Exception {
		StandIns.start();
		phone.launch();
		final List<String> heard = new ArrayList<>();
		Ralnevan.PlatformListener listener = new Ralnevan.PlatformListener() {
			public void onLoginRequired() {
			}

			public void onLoginCancel() {
			}

			public void onLoginComplete(String userId) {
			}

			public void onLoginError(Error error) {
			}

			public void onSplashComplete() {
				heard.add("splash");
			}
		};
		Ralnevan.addPlatformListener(listener);
		// The first notification reaches the listener and the one after removal does not, so
		// exactly one splash is recorded.
		RalnevanPlatform.getInstance().notifySplashComplete();
		Ralnevan.removePlatformListener(listener);
		RalnevanPlatform.getInstance().notifySplashComplete();
		assertEquals(1, heard.size());
	}

	/** Records what the platform tells the game. */
	static final class Heard implements Ralnevan.PlatformListener {
		/**
		 * Each event is kept as a word, with the user id or error code appended, so tests compare
		 * plain strings.
		 */
		final List<String> events = new ArrayList<>();

		public void onLoginRequired() {
			events.add("required");
		}

		public void onLoginCancel() {
			events.add("cancel");
		}

		public void onLoginComplete(String userId) {
			events.add("complete " + userId);
		}

		public void onLoginError(Error error) {
			events.add("error " + error.getCode());
		}

		public void onSplashComplete() {
		}
	}

	/** The analytics events the stand-in got since the first FROM, sorted (they travel in parallel). */
	private List<String> analytics(int from) throws Exception {
		// Takes the type of each event from index from to the end, then sorts them so the
		// comparison does not depend on arrival order.
		List<String> types = new ArrayList<>();
		for (org.json.JSONObject event : StandIns.platform.signIn.events.subList(from, StandIns.platform.signIn.events.size())) {
			types.add(event.getString("type"));
		}
		java.util.Collections.sort(types);
		return types;
	}

	@Test
	public void loginWithPasswordAndLifecycleReports() throws Exception {
		StandIns.start();
		// register returns the new user's id, which the completed login is expected to report.
		String id = StandIns.platform.signIn.register("farmer", "secret", "farmer@example.com");
		phone.launch();
		Heard heard = new Heard();
		Ralnevan.addPlatformListener(heard);
		// A wrong password must make the first event an error.
		Ralnevan.loginWithUsernameAndPassword("farmer", "wrong");
		phone.settle();
		assertTrue(heard.events.toString(), heard.events.get(0).startsWith("error"));
		Ralnevan.loginWithUsernameAndPassword("farmer", "secret");
		phone.settle();
		assertEquals("complete " + id, heard.events.get(heard.events.size() - 1));

		// before marks how many analytics events exist already, so only those from the pause and
		// resume below are compared.
		int before = StandIns.platform.signIn.events.size();
		Ralnevan.onPause();
		Ralnevan.onResume();
		phone.settle();
		assertEquals(List.of("session_end", "session_start"), analytics(before));
		// markPending is expected to make the next pause/resume pair send nothing, so of the three
		// calls only the last pause adds a session_end: two ends and one start in total.
		RalnevanPlatform.getInstance().markPending();
		Ralnevan.onPause();
		Ralnevan.onResume();
		Ralnevan.onPause();
		phone.settle();
		assertEquals("the pending mark skips one pair", List.of("session_end", "session_end", "session_start"), analytics(before));
	}

	@Test
	public void enumConversions() {
		// UNKNOWN is left out of the round trip; it maps to -1, and an unlisted number such as 9
		// maps back to UNKNOWN.
		for (Ralnevan.ServerMode mode : Ralnevan.ServerMode.values()) {
			if (mode != Ralnevan.ServerMode.UNKNOWN) {
				assertSame(mode, Ralnevan.ServerMode.fromInt(mode.toInt()));
			}
		}
		assertEquals(2, Ralnevan.ServerMode.RESERVED0.toInt());
		assertEquals(-1, Ralnevan.ServerMode.UNKNOWN.toInt());
		assertSame(Ralnevan.ServerMode.UNKNOWN, Ralnevan.ServerMode.fromInt(9));
		for (Ralnevan.Region region : Ralnevan.Region.values()) {
			assertSame(region, Ralnevan.Region.fromString(region.toString()));
		}
		// An unlisted region such as us falls back to JP.
		assertSame(Ralnevan.Region.JP, Ralnevan.Region.fromString("us"));
		// The padded upper-case " AMKT " still gives GOOGLE_ANDROID_MARKET, whose text is amkt;
		// mbga, any other text and null all fall back to RALNEVAN.
		assertSame(Ralnevan.MarketCode.GOOGLE_ANDROID_MARKET, Ralnevan.MarketCode.fromString(" AMKT "));
		assertEquals("amkt", Ralnevan.MarketCode.GOOGLE_ANDROID_MARKET.toString());
		assertSame(Ralnevan.MarketCode.RALNEVAN, Ralnevan.MarketCode.fromString("mbga"));
		assertSame(Ralnevan.MarketCode.RALNEVAN, Ralnevan.MarketCode.fromString("other"));
		assertSame(Ralnevan.MarketCode.RALNEVAN, Ralnevan.MarketCode.fromString(null));
	}
}
