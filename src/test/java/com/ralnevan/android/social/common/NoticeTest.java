/*
 * Checks that each social call not supported yet shows its toast. assertNotice runs a call and
 * expects exactly one new toast with the given text. Most calls show Not supported for now. The
 * friend picker, called directly or as the open_friend_picker command from a game URL, shows
 * Comming soon!.
 */
package com.ralnevan.android.social.common;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Rect;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;
import com.ralnevan.android.sphybrid.command.CommandExecutorImpl;
import com.ralnevan.android.sphybrid.command.OpenFriendPickerCommand;

import java.util.ArrayList;
import java.util.HashMap;

import launcher.Phone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
	private final Phone phone = new Phone();

	@After
	public void tearDown() {
		phone.close();
		StandIns.stop();
	}

	private static void assertNotice(String text, Runnable call) {
		// Counting from before the call leaves out toasts shown earlier.
		int before = ShadowToast.shownToastCount();
		call.run();
		assertEquals(before + 1, ShadowToast.shownToastCount());
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unsupportedSocialCallsShowTheirNotice() {
		// The calls run with a fully set-up activity as the current one.
		Ralnevan.setCurrentActivity(Robolectric.buildActivity(Activity.class).setup().get());
		String notice = "Not supported for now";
		// Callbacks are null; only the toast is checked.
		assertNotice(notice, () -> People.getUser("1", null, null));
		assertNotice(notice, () -> People.getCurrentUser(null, null));
		assertNotice(notice, () -> People.getUsers(new ArrayList<String>(), null, null));
		assertNotice(notice, () -> People.getFriends("1", null, null, null));
		assertNotice(notice, () -> People.getFriendsWithGame("1", null, null, null));
		assertNotice(notice, () -> Appdata.getEntries(new ArrayList<String>(), null));
		assertNotice(notice, () -> Appdata.updateEntries(new HashMap<String, String>(), null));
		assertNotice(notice, () -> Appdata.deleteEntries(new ArrayList<String>(), null));
		assertNotice(notice, () -> Blacklist.checkBlacklist("g", "terms", null, null));
		assertNotice(notice, () -> Profanity.checkProfanity("text", null));
		assertNotice(notice, () -> Service.openUserProfile("1", null));
		assertNotice(notice, () -> Service.getBalanceImage(new Rect(0, 0, 10, 10)));
		assertNotice(notice, () -> Service.launchPortalApp(null));
		assertNotice("Comming soon!", () -> Service.openFriendPicker(3, null));
		assertNotice("Not supported for now", () -> Ralnevan.showLogoutDialog(null));
	}

	@Test
	public void friendPickerCommandFromGameUrl() throws Exception {
		StandIns.start();
		phone.launch();
		// The executor is bound to the launched WebGameFrameworkActivity and knows only the
		// commands registered on it.
		CommandExecutorImpl executor = new CommandExecutorImpl((WebGameFrameworkActivity) phone.top().get());
		executor.register("/open_friend_picker", new OpenFriendPickerCommand());
		assertNotice("Comming soon!", () -> {
			try {
				// The URL's path picks the registered command; the min=2 query is passed along,
				// but only the toast is checked.
				executor.execute("sphybrid:///open_friend_picker?min=2");
			} catch (Exception e) {
				// Runnable cannot throw checked exceptions, so any failure is rethrown as an
				// AssertionError.
				throw new AssertionError(e);
			}
		});
	}
}
