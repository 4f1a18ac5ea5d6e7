/*
 * Checks how a Play coin purchase reaches the player's balance, under Robolectric with the native
 * engine shadowed. setUp starts the JP game with taro holding 500 coins and logs him in, and
 * buyCoinsOnPlay drives a 100-coin purchase. The tests then read taro's coin count in StandIns.jp
 * and the orphaned-receipt preferences. A post that fails is expected to stay as one orphaned
 * entry until the engine's orphaned-receipt check sends it again.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralnevan.android.JNIProxy.NativeToJavaFunctions;
import com.ralnevan.android.iab.RalnevanBillingService;
import com.ralnevan.android.jp.JpUser;

import launcher.Phone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import standin.NativeEngine;
import standin.PlayBilling;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeEngine.Shadow.class, instrumentedPackages = "com.ralnevan.android")
public class PurchaseControllerTest {
	private final Phone phone = new Phone();
	private NativeEngine engine;

	@Before
	public void setUp() throws Exception {
		engine = JpUser.startGame(phone);
		JpUser.logIn(phone, "taro");
	}

	@After
	public void tearDown() {
		phone.close();
		StandIns.stop();
	}

	/** The user buys 100 coins on Play's buy page; Play then reports the purchase to the app. */
	private void buyCoinsOnPlay() throws Exception {
		RalnevanBillingService billing = new RalnevanBillingService();
		billing.setContext(phone.top().get());
		PlayBilling.get().payNextPurchase();
		billing.requestPurchase("jp.coin.100");
		// Settled twice before unbinding, so that the purchase report has been handled before the
		// tests read coins and preferences.
		phone.settle();
		phone.settle();
		billing.unbind();
	}

	private int orphaned() {
		// Counts every entry in the top activity's RalnevanNativeSdkOrphanedData preferences; zero
		// means no receipt is waiting to be sent again.
		return phone.top().get().getSharedPreferences("RalnevanNativeSdkOrphanedData", Context.MODE_PRIVATE).getAll().size();
	}

	@Test
	public void playPurchaseIsPostedToTheIabApi() throws Exception {
		buyCoinsOnPlay();
		// 600 is taro's 500 starting coins plus the 100 just bought.
		assertEquals(600, (int) StandIns.jp.coins.get("taro"));
		assertEquals(0, orphaned());
	}

	@Test
	public void failedPostIsKeptAndTheEnginesCheckOffersToSendItAgain() throws Exception {
		StandIns.jp.iabDown = true;
		buyCoinsOnPlay();
		// With the IAB API down, the network-error dialog appears; tapping キャンセル and then OK
		// leaves exactly one stored receipt.
		assertTrue(phone.screenText().contains("ネットワークエラー"));
		phone.command("tap キャンセル");
		phone.settle();
		phone.command("tap OK");
		phone.settle();
		assertEquals(1, orphaned());
		// Once the API is back, the engine's CHECK_ORPHANED_RECEIPT call is expected to raise the
		// 送信確認 prompt, and tapping 送信 posts the kept receipt and empties the store.
		StandIns.jp.iabDown = false;
		engine.callJava(NativeToJavaFunctions.CHECK_ORPHANED_RECEIPT);
		phone.settle();
		assertTrue(phone.screenText().contains("送信確認"));
		phone.command("tap 送信");
		phone.settle();
		assertEquals(600, (int) StandIns.jp.coins.get("taro"));
		assertEquals(0, orphaned());
	}
}
