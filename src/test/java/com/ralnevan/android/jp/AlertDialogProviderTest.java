/*
 * Drives AlertDialogProvider from the engine side, with the native engine shadowed and started on
 * a bare activity. Each test sends a NativeToJavaFunctions call with key-value arguments. It then
 * checks the dialogs or toasts on screen and the NativeFunctions calls the engine got back. The
 * delegate string tells which dialog gave each answer.
 */
package com.ralnevan.android.jp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.ralnevan.android.JNIProxy.NativeFunctions;
import com.ralnevan.android.JNIProxy.NativeToJavaFunctions;

import launcher.Phone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import standin.NativeEngine;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeEngine.Shadow.class, instrumentedPackages = "com.ralnevan.android")
public class AlertDialogProviderTest {
	private final Phone phone = new Phone();
	private NativeEngine engine;

	@Before
	public void setUp() throws Exception {
		phone.launch(Activity.class);
		engine = NativeEngine.startGame(phone.top().get());
	}

	@After
	public void tearDown() {
		phone.close();
	}

	@Test
	public void confirmDialogSendsOneOkEvenWhenTappedTwice() throws Exception {
		// Arguments go as alternating keys and values; the delegate d1 is expected back with the
		// OK callback.
		engine.callJava(NativeToJavaFunctions.SHOW_CONFIRM_DIALOG, "title", "確認", "message", "保存しました", "ok_text", "OK",
				"delegate", "d1");
		phone.settle();
		assertTrue(phone.screenText().contains("保存しました"));
		View ok = phone.find("OK", false);
		// Clicked twice before settling, yet only one CONFIRM_DIALOG_ON_CLICK_OK is expected, and
		// the dialog must be gone.
		ok.performClick();
		ok.performClick();
		phone.settle();
		assertNull(phone.topDialog());
		assertEquals(1, engine.calls(NativeFunctions.CONFIRM_DIALOG_ON_CLICK_OK).size());
		assertEquals("d1", engine.calls(NativeFunctions.CONFIRM_DIALOG_ON_CLICK_OK).get(0).getString("delegate"));
	}

	@Test
	public void yesNoDialogSendsTheTappedAnswerAndTheBackKeyAnswersNo() throws Exception {
		engine.callJava(NativeToJavaFunctions.SHOW_CONFIRM_YES_NO_DIALOG, "title", "確認", "message", "送りますか", "yes_text", "はい",
				"no_text", "いいえ", "delegate", "d2");
		phone.settle();
		phone.command("tap はい");
		phone.settle();
		engine.callJava(NativeToJavaFunctions.SHOW_CONFIRM_YES_NO_DIALOG, "title", "確認", "message", "送りますか", "yes_text", "はい",
				"no_text", "いいえ", "delegate", "d3");
		phone.settle();
		// The back key on the second dialog counts as No, so d2 gets the one Yes and d3 the one
		// No.
		phone.command("back");
		phone.settle();
		assertEquals("d2", engine.calls(NativeFunctions.CONFIRM_DIALOG_ON_CLICK_YES).get(0).getString("delegate"));
		assertEquals(1, engine.calls(NativeFunctions.CONFIRM_DIALOG_ON_CLICK_YES).size());
		assertEquals("d3", engine.calls(NativeFunctions.CONFIRM_DIALOG_ON_CLICK_NO).get(0).getString("delegate"));
		assertEquals(1, engine.calls(NativeFunctions.CONFIRM_DIALOG_ON_CLICK_NO).size());
	}

	@Test
	public void portalAppAndUserProfileCallsReachTheService() throws Exception {
		// Toasts are counted from before the calls, so only the toasts of these two calls are
		// compared.
		int before = ShadowToast.shownToastCount();
		engine.callJava(NativeToJavaFunctions.LAUNCH_PORTAL_APP, "callback", "c1");
		engine.callJava(NativeToJavaFunctions.OPEN_USER_PROFILE, "user_id", "taro", "callback", "c2");
		phone.settle();
		// Each of the two calls shows one toast, the last one reading Not supported for now.
		assertEquals(before + 2, ShadowToast.shownToastCount());
		assertEquals("Not supported for now", ShadowToast.getTextOfLatestToast());
	}
}
