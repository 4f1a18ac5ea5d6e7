/*
 * Drives purchase_item pages through the Phone against StandIns.platform. The assertions check the
 * bank balance, the debit state, the dialog text and the javascript: URL the page last received.
 * Each test starts from a registered, logged-in farmer: setUp registers the user, launches the
 * phone and taps through login and the agreement. tearDown closes the phone before stopping
 * StandIns. The third test calls the Debit, Inventory and USSocialPFRequest entry points directly
 * and gathers their callbacks into lists. Those lists are checked only after settle, so the order
 * of arrival is never asserted.
 */
package com.ralnevan.android.sphybrid.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.webkit.WebView;

import com.ralnevan.android.bank.Debit;
import com.ralnevan.android.bank.Inventory;
import com.ralnevan.android.bank.ItemData;
import com.ralnevan.android.usbilling.RequestCallback;
import com.ralnevan.android.usbilling.ServiceHostActivity;
import com.ralnevan.android.usbilling.USSocialPFRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import launcher.Phone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import standin.Bank;
import standin.StandIns;

/** Spending coins from the game's shop page: purchase_item, pending transactions, the bank's debit calls (jobs 1-6). */
@RunWith(RobolectricTestRunner.class)
public class PurchaseItemCommandTest {
	/**
	 * The page command used by most purchases: one plum.seeds with callback id 1. That id is the
	 * first argument the dispatchCompleteEvent checks look for.
	 */
	private static final String BUY = "page sphybrid:///purchase_item#item_id=plum.seeds&qty=1&cbid=1";
	private final Phone phone = new Phone();
	private Bank.Item seeds;
	private String user;

	@Before
	public void setUp() throws Exception {
		StandIns.start();
		user = StandIns.platform.signIn.register("farmer", "plums", "farmer@games.example");
		seeds = StandIns.platform.bank.item("plum.seeds");
		phone.launch();
		// The last "tap Yes" accepts the agreement shown after login, leaving the game's page
		// ready for page commands.
		run("type Username (new, existing or Plus+) = farmer", "type Password (min. 4 characters) = plums", "tap Log In", "tap Yes");
	}

	@After
	public void tearDown() {
		phone.close();
		StandIns.stop();
	}

	/**
	 * Settles after every command, unlike a bare phone.command. Because of this, a sequence such
	 * as BUY then "tap No" finds the confirm dialog already on screen.
	 */
	private void run(String... commands) throws Exception {
		for (String command : commands) {
			phone.command(command);
			phone.settle();
		}
	}

	private boolean shows(String text) {
		return phone.screenText().contains(text);
	}

	/** The script the app last gave the game's page. */
	private String pageCallback() {
		// Scans every WebView and keeps the last javascript: URL found. A view whose newest load
		// is not a script leaves the earlier match in place. With no match it returns an empty
		// string, so the contains checks fail with that empty text as their message.
		String last = "";
		for (WebView view : phone.webViews()) {
			String url = shadowOf(view).getLastLoadedUrl();
			last = url != null && url.startsWith("javascript:") ? url : last;
		}
		return last;
	}

	@Test
	public void confirmedPurchaseIsAuthorizedClosedAndShown() throws Exception {
		StandIns.platform.bank.setBalance(user, 120);
		run("page sphybrid:///show_balance_button");
		// BUY is sent without a settle, so the progress dialog can be caught before the reply
		// replaces it with the confirm dialog.
		phone.command(BUY);
		assertTrue(phone.topDialog() instanceof ProgressDialog);
		phone.settle();
		assertTrue(phone.screenText(), shows("Would you like to purchase Plum seeds for 50 MobaCoin?"));
		assertTrue(shows("Balance: 120 MobaCoin"));
		run("tap Yes");

		// Index 0 is the only debit so far. After Yes the balance is 120 - 50 = 70, and the
		// balance button's log must show that same 70.
		String id = StandIns.platform.debits.ids().get(0);
		assertEquals(70, StandIns.platform.bank.balance(user));
		assertTrue(ShadowLog.getLogsForTag("USBalanceButton").stream().anyMatch(item -> item.msg.contains("balance=70")));
		assertEquals("closed", StandIns.platform.debits.state(id));
		assertTrue(phone.screenText(), shows("1 x Plum seeds are on your farm."));
		// The debit's id must appear in the shop completion URL on screen, tying the platform's
		// transaction to the page.
		assertTrue(shows("_nouen_shop_comp_by_client?transactionId=" + id + "]"));
	}

	@Test
	public void declinedTooPoorAndFailedPurchasesCancelAndTellThePage() throws Exception {
		// No on the confirm dialog: cancelled, the page hears 400
		StandIns.platform.bank.setBalance(user, 50);
		// A balance of exactly 50 covers the price of 50, so the confirm dialog appears and it is
		// No that cancels the debit.
		run(BUY, "tap No");
		assertEquals("canceled", StandIns.platform.debits.state(StandIns.platform.debits.ids().get(0)));
		assertTrue(pageCallback(), pageCallback().contains("dispatchCompleteEvent(1,400,"));

		// the balance falls before Yes: the platform refuses, cancelled, the page hears 500
		run(BUY);
		// The balance drops while the confirm dialog is still open. ids().get(1) is this second
		// debit.
		StandIns.platform.bank.setBalance(user, 10);
		run("tap Yes");
		assertEquals("canceled", StandIns.platform.debits.state(StandIns.platform.debits.ids().get(1)));
		assertTrue(pageCallback(), pageCallback().contains("dispatchCompleteEvent(1,500,"));

		// the game server's error for an unknown item: the error dialog, the page hears it
		run("page sphybrid:///purchase_item#item_id=golden.plow&qty=1&cbid=2");
		assertTrue(shows("Invalid purchase method. Try buying it again."));
		assertTrue(pageCallback(), pageCallback().contains("dispatchCompleteEvent(2,404,"));
		run("tap OK");

		// too few coins (the game server's 120): the page hears it, the dialog's button opens the bank
		run(BUY);
		assertTrue(shows("Sorry, you don't have enough MobaCoins."));
		assertTrue(pageCallback(), pageCallback().contains("dispatchCompleteEvent(1,120,"));
		run("tap Get MobaCoin");
		assertEquals(ServiceHostActivity.class, phone.top().get().getClass());
	}

	@Test
	public void reauthorizeCancelsPendingAndTheBankCallsAnswer() throws Exception {
		// A debit created directly on the platform for a quantity of 2. getTransaction must report
		// it as "open 1", so the quantity does not multiply the item entries.
		String open = StandIns.platform.debits.create(user, seeds, 2);
		List<Object> heard = new ArrayList<>();
		Debit.getTransaction(open, new Debit.OnProcessTransactionComplete() {
			public void onSuccess(Debit.Transaction tex) { heard.add(tex.getState() + " " + tex.getItems().size()); }
			public void onError(com.ralnevan.android.Error error) { heard.add(error); }
		});
		Debit.getPendingTransactions(new Debit.OnGetTransactionIdsComplete() {
			public void onSuccess(ArrayList<String> ids) { heard.add(ids); }
			public void onError(com.ralnevan.android.Error error) { heard.add(error); }
		});
		Inventory.getItem("plum.seeds", new Inventory.OnGetItemComplete() {
			public void onSuccess(ItemData item) { heard.add(item.getName() + " " + item.getPrice()); }
			public void onError(com.ralnevan.android.Error error) { heard.add(error); }
		});
		// Called with an empty list and a null callback. The only effect asserted is the toast
		// that follows.
		Debit.createTransaction(new ArrayList<>(), "seeds", null);
		phone.settle();
		// The three answers are checked by membership because the requests may finish in any
		// order.
		assertTrue(heard.toString(), heard.contains("open 1") && heard.contains(List.of(open)) && heard.contains("Plum seeds 50"));
		assertEquals("Comming soon!", ShadowToast.getTextOfLatestToast());

		// reauthorize must cancel the debit still open from above.
		run("page sphybrid:///reauthorize");
		assertEquals("canceled", StandIns.platform.debits.state(open));

		String other = StandIns.platform.debits.create(user, seeds, 1);
		Debit.cancelTransaction(other, new Debit.OnProcessTransactionComplete() {
			public void onSuccess(Debit.Transaction tex) { heard.add("cancelled " + tex.getId()); }
			public void onError(com.ralnevan.android.Error error) { heard.add(error); }
		});
		phone.settle();
		assertTrue(heard.toString(), heard.contains("cancelled " + other));
		assertEquals("canceled", StandIns.platform.debits.state(other));

		// a debit of an item with no name, a path the platform lacks, then a session the platform
		// has forgotten: each caller hears its error
		String nameless = StandIns.platform.debits.create(user, new Bank.Item("plum.nameless", null, 5, 1, "0"), 1);
		List<Integer> codes = new ArrayList<>();
		Debit.getTransaction(nameless, new Debit.OnProcessTransactionComplete() {
			public void onSuccess(Debit.Transaction tex) { }
			public void onError(com.ralnevan.android.Error error) { codes.add(error.getCode()); }
		});
		USSocialPFRequest.createOAuth2().setPath("bank/nothing").send(new RequestCallback() {
			public void onError(com.ralnevan.android.Error error) { codes.add(error.getCode()); }
		});
		phone.settle();
		// Runs only after the first two failures have settled, so their codes are already in
		// before StandIns is started again.
		StandIns.start();
		Debit.getPendingTransactions(new Debit.OnGetTransactionIdsComplete() {
			public void onSuccess(ArrayList<String> ids) { }
			public void onError(com.ralnevan.android.Error error) { codes.add(error.getCode()); }
		});
		phone.settle();
		// Sorted before comparing because the codes come from separate callbacks. Only the set
		// 401, 404, 500 is checked, not which call produced which code.
		Collections.sort(codes);
		assertEquals(List.of(401, 404, 500), codes);
	}
}
