/*
 * Checks that the Textdata entry calls and Service.openDocument each show exactly one toast with
 * the not-supported text, once an activity built by Robolectric is set as the current one.
 */
package com.ralnevan.android.social.jp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.ralnevan.android.Ralnevan;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
	/**
	 * Counts toasts before and after the call, so toasts shown earlier don't matter. A call that
	 * shows no toast fails on the count, and so does one that shows two. The newest toast must
	 * also carry the fixed text.
	 */
	private static void assertNotice(Runnable call) {
		int before = ShadowToast.shownToastCount();
		call.run();
		assertEquals(before + 1, ShadowToast.shownToastCount());
		assertEquals("Not supported on this version", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void textdataAndDocumentsShowTheirNotice() {
		// The activity is built through setup() and registered before any call, so each call runs
		// with a current activity in place.
		Ralnevan.setCurrentActivity(Robolectric.buildActivity(Activity.class).setup().get());
		Textdata.TextdataEntry entry = new Textdata.TextdataEntry();
		assertNotice(() -> Textdata.getEntries("diary", new ArrayList<String>(), null));
		assertNotice(() -> Textdata.createEntry("diary", entry, null));
		assertNotice(() -> Textdata.updateEntry("diary", "1", entry, null));
		assertNotice(() -> Textdata.deleteEntry("diary", "1", null));
		assertNotice(() -> Service.openDocument(Service.DocumentType.AGREEMENT, null));
	}
}
