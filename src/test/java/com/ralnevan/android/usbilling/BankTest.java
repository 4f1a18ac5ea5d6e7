/*
 * Exercises the coin bank screen, ServiceHostActivity, opened either from the game's page or
 * through Service, with StandIns supplying the balance and PlayBilling the store. setUp registers
 * alice but does not launch. Each test calls play() or openBank() to log in first, so it can
 * change the balance or reachability before or after launch. The helpers tap and settle, search
 * ShadowLog by tag, and walk the view tree for widgets of a class. OrphanedCreditTest builds this
 * class directly and reuses its fields, setUp, tearDown, openBank and tap, which is why those are
 * package-visible.
 */
package com.ralnevan.android.usbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.us.widgets.UIImageButton;
import com.ralnevan.android.us.widgets.USBalanceButton;
import com.ralnevan.ww.a768.Plumberry_Acres_Android.MainActivity;

import java.util.ArrayList;
import java.util.List;

import launcher.Phone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import standin.PlayBilling;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BankTest {
	/**
	 * Package-visible, like user, so OrphanedCreditTest can share this Phone and the registered
	 * id.
	 */
	final Phone phone = new Phone();
	String user;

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

	/** Logs in on the login screen and accepts the agreement: the game's top page. */
	private void play() throws Exception {
		phone.launch();
		phone.command("type Username (new, existing or Plus+) = alice");
		phone.command("type Password (min. 4 characters) = secret1");
		phone.command("tap Log In");
		phone.settle();
		phone.command("tap Yes");
		phone.settle();
	}

	/**
	 * Returns the top activity cast to ServiceHostActivity. If the page command opened anything
	 * else, the cast throws ClassCastException.
	 */
	ServiceHostActivity openBank() throws Exception {
		play();
		phone.command("page sphybrid:///show_bank_ui");
		phone.settle();
		return (ServiceHostActivity) phone.top().get();
	}

	void tap(String label) throws Exception {
		phone.command("tap " + label);
		phone.settle();
	}

	private static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Depth-first, parent before children, so results follow the tree's order. The arrow test
	 * relies on that order when it takes index 0 and 1. A view that is not a ViewGroup adds at
	 * most itself and stops.
	 */
	private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			views(((ViewGroup) view).getChildAt(i), type, found);
		}
		return found;
	}

	@Test
	public void balanceButtonShowsTheBalanceAndOpensTheBank() throws Exception {
		StandIns.platform.bank.setBalance(user, 250);
		play();
		phone.command("page sphybrid:///show_balance_button");
		phone.settle();
		assertTrue(logged("USBalanceButton", "balance=250"));

		// The first USBalanceButton in the tree is clicked directly, since a tap command needs a
		// label.
		views(phone.top().get().getWindow().getDecorView(), USBalanceButton.class, new ArrayList<>()).get(0).performClick();
		phone.settle();
		assertEquals(ServiceHostActivity.class, phone.top().get().getClass());
	}

	@Test
	public void bankShowsTheBalanceAndThePacksThreeToAPage() throws Exception {
		StandIns.platform.bank.setBalance(user, 250);
		ServiceHostActivity bank = openBank();
		// A hidden spinner means the packs loaded. In the unreachable case below, the spinner
		// stays visible.
		assertEquals(View.INVISIBLE, bank.navigator.getHostView().getSpinner().getVisibility());
		assertTrue(phone.find("250", false).isShown());
		// Two getParent steps reach the page that holds a price. $0.99 and $9.99 share one page,
		// while $19.99 sits on the next, laid out at or past the window's right edge until the
		// forward arrow is clicked.
		View first = (View) phone.find("$0.99", false).getParent().getParent();
		assertSame(first, phone.find("$9.99", false).getParent().getParent());
		View second = (View) phone.find("$19.99", false).getParent().getParent();
		assertNotSame(first, second);
		assertTrue(second.getLeft() >= bank.getWindow().getDecorView().getWidth());

		// get(0) acts as the back arrow, hidden on the first page, and get(1) as the forward
		// arrow. After one click the first shows and the second hides, so the second page is also
		// the last.
		List<UIImageButton> arrows = views(bank.getWindow().getDecorView(), UIImageButton.class, new ArrayList<>());
		assertFalse(arrows.get(0).isShown());
		arrows.get(1).performClick();
		phone.settle();
		assertTrue(arrows.get(0).isShown());
		assertFalse(arrows.get(1).isShown());
		assertTrue(second.getLeft() < bank.getWindow().getDecorView().getWidth());
	}

	@Test
	public void bankWaitsWithItsSpinnerWhileThePacksCannotLoad() throws Exception {
		play();
		StandIns.platformReachable(false);
		phone.command("page sphybrid:///show_bank_ui");
		phone.settle();
		ServiceHostActivity bank = (ServiceHostActivity) phone.top().get();
		assertEquals(View.VISIBLE, bank.navigator.getHostView().getSpinner().getVisibility());
		assertNotNull(phone.find("loading...", false));
		// Zero screens in the bank's NavController: nothing is pushed while the packs cannot load.
		assertEquals(0, bank.navigator.getNavController().size());

		tap("Back To Game");
		assertEquals(MainActivity.class, phone.top().get().getClass());
	}

	@Test
	public void unpaidPurchaseChangesNothingAndTheButtonsWorkAgain() throws Exception {
		play();
		// "Get MobaCoin" in the dialog for a balance too small for an item opens the bank.
		new GetCoinsClickListener().onClick(null, DialogInterface.BUTTON_POSITIVE);
		phone.settle();
		// No settle between the tap and the check, so the other price buttons are seen disabled
		// while the purchase runs. No payment was queued with payNextPurchase, so after settle the
		// buttons work again and the balance stays 0.
		phone.command("tap $0.99");
		assertFalse(phone.find("$4.99", false).isEnabled());
		phone.settle();

		assertTrue(phone.find("$4.99", false).isEnabled());
		assertNull(phone.topDialog());
		assertEquals(0, StandIns.platform.bank.balance(user));
		assertTrue(PlayBilling.get().confirmedOrders.isEmpty());
	}

	@Test
	public void paidPurchaseIsCreditedConfirmedAndShown() throws Exception {
		StandIns.platform.bank.setBalance(user, 250);
		play();
		phone.command("page sphybrid:///show_balance_button");
		phone.command("page sphybrid:///show_bank_ui");
		phone.settle();
		// Queued before the tap so the store answers this purchase with a payment. The $0.99 pack
		// then takes 250 to 350.
		PlayBilling.get().payNextPurchase();
		tap("$0.99");

		assertEquals(350, StandIns.platform.bank.balance(user));
		assertTrue(phone.screenText().contains("The purchase succeeded.  Your mobacoin balance has been updated!"));
		assertTrue(phone.find("350", false).isShown());
		assertTrue(phone.find("$4.99", false).isEnabled());
		assertEquals(1, PlayBilling.get().confirmedOrders.size());
		assertTrue(logged("USBalanceButton", "balance=350"));
	}

	@Test
	public void customerSupportOpensTheSupportPageWithTheUsersDetails() throws Exception {
		ServiceHostActivity bank = openBank();
		tap("Customer Support");
		// The support page is pushed onto the bank's stack, giving 2 screens. Back pops it to 1
		// and shows the packs again.
		assertTrue(bank.navigator.getNavController().size() == 2);
		String page = phone.screenText();
		// The user's name and email are form-encoded in the query, with @ written as %40 and the
		// space in the game name as +.
		assertTrue(page, page.contains("support.example/home_mob?gamertag=alice&email=alice%40example.com&game=Plumberry+Acres&game_version=1.0"));

		phone.command("back");
		phone.settle();
		assertEquals(1, bank.navigator.getNavController().size());
		assertTrue(phone.find("$0.99", false).isShown());
	}

	@Test
	public void backToGameReturnsAndRunsTheCallersOnDismiss() throws Exception {
		play();
		// The event count is taken before the visit, so only events from the trip are inspected
		// below.
		int events = StandIns.platform.signIn.events.size();
		// A one-element array lets the anonymous listener increment it. Exactly one dismiss is
		// expected.
		final int[] dismissed = {0};
		Service.showBankUi(new Service.OnDialogComplete() {
			@Override
			public void onDismiss() {
				dismissed[0]++;
			}
		});
		phone.settle();
		assertEquals(ServiceHostActivity.class, phone.top().get().getClass());

		tap("Back To Game");
		assertEquals(MainActivity.class, phone.top().get().getClass());
		assertEquals(1, dismissed[0]);
		for (org.json.JSONObject event : StandIns.platform.signIn.events.subList(events, StandIns.platform.signIn.events.size())) {
			assertFalse("the trip to the bank neither ends nor starts the session: " + event, event.getString("type").startsWith("session"));
		}
	}
}
