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

/** The failed credit's resend at the next start, in a process of its own as on a phone. */
@RunWith(RobolectricTestRunner.class)
public class OrphanedCreditTest {
	private final Phone phone = new Phone();
	private String user;

	@Before
	public void setUp() throws Exception {
		StandIns.start();
		user = StandIns.platform.signIn.register("alice", "secret1", "alice@example.com");
	}

	@After
	public void tearDown() {
		phone.close();
		StandIns.stop();
	}

	private void openBank() throws Exception {
		phone.launch();
		phone.command("type Username (new, existing or Plus+) = alice");
		phone.command("type Password (min. 4 characters) = secret1");
		phone.command("tap Log In");
		phone.settle();
		tap("Yes");
		phone.command("page sphybrid:///show_bank_ui");
		phone.settle();
	}

	private void tap(String label) throws Exception {
		phone.command("tap " + label);
		phone.settle();
	}

	@Test
	public void failedCreditIsKeptAndSentAgainAtTheNextStart() throws Exception {
		openBank();
		PlayBilling.get().payNextPurchase();
		StandIns.platformReachable(false);
		tap("$0.99");
		assertTrue(phone.screenText().contains("We will update your mobacoin balance shortly!"));
		assertTrue(phone.find("$4.99", false).isEnabled());
		assertTrue(PlayBilling.get().confirmedOrders.isEmpty());

		StandIns.platformReachable(true);
		phone.command("restart");
		phone.settle();
		assertEquals(100, StandIns.platform.bank.balance(user));
		assertEquals(1, PlayBilling.get().confirmedOrders.size());
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("RalnevanWWNativeSdkOrphanedData", Context.MODE_PRIVATE).getAll().isEmpty());
	}

}
