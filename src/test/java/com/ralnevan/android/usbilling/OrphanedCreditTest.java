/*
 * Reuses a BankTest instance for its phone, registered user and helpers, so setUp and tearDown
 * just delegate to it. The test pays for the $0.99 pack while the platform is unreachable, then
 * restores reachability and restarts the phone. After the restart, the credit must land (0 + 100),
 * the store order must be confirmed only then, and the RalnevanWWNativeSdkOrphanedData preferences
 * must be left empty.
 */
package com.ralnevan.android.usbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import launcher.Phone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.PlayBilling;
import standin.StandIns;

/** The failed credit's resend at the next start, in a process of its own as on a phone: BankTest's user and steps. */
@RunWith(RobolectricTestRunner.class)
public class OrphanedCreditTest {
	/**
	 * A plain instance that JUnit does not run itself, so its setUp and tearDown run only through
	 * the delegations below.
	 */
	private final BankTest bank = new BankTest();
	private final Phone phone = bank.phone;

	@Before
	public void setUp() throws Exception {
		bank.setUp();
	}

	@After
	public void tearDown() {
		bank.tearDown();
	}

	@Test
	public void failedCreditIsKeptAndSentAgainAtTheNextStart() throws Exception {
		bank.openBank();
		PlayBilling.get().payNextPurchase();
		StandIns.platformReachable(false);
		bank.tap("$0.99");
		assertTrue(phone.screenText().contains("We will update your mobacoin balance shortly!"));
		assertTrue(phone.find("$4.99", false).isEnabled());
		assertTrue(PlayBilling.get().confirmedOrders.isEmpty());

		StandIns.platformReachable(true);
		phone.command("restart");
		phone.settle();
		assertEquals(100, StandIns.platform.bank.balance(bank.user));
		assertEquals(1, PlayBilling.get().confirmedOrders.size());
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("RalnevanWWNativeSdkOrphanedData", Context.MODE_PRIVATE).getAll().isEmpty());
	}
}
