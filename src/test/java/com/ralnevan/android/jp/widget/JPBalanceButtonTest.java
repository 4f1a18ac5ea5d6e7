/*
 * Checks the JP balance button and the bank calls against taro's 500 coins after login. One test
 * creates and continues a debit for two swords and expects the button to show the lower balance.
 * The other expects an item lookup to answer and an unknown transaction to fail.
 */
package com.ralnevan.android.jp.widget;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;

import com.ralnevan.android.Error;
import com.ralnevan.android.bank.Debit;
import com.ralnevan.android.bank.Inventory;
import com.ralnevan.android.bank.ItemData;
import com.ralnevan.android.jp.JpUser;
import com.ralnevan.android.social.common.Service;

import java.util.ArrayList;
import java.util.List;

import launcher.Phone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import standin.NativeEngine;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeEngine.Shadow.class, instrumentedPackages = "com.ralnevan.android")
public class JPBalanceButtonTest {
	private final Phone phone = new Phone();
	private final List<String> answers = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		JpUser.startGame(phone);
		JpUser.logIn(phone, "taro");
	}

	@After
	public void tearDown() {
		phone.close();
		StandIns.stop();
	}

	/**
	 * Each outcome goes into answers as id and state, as cancel, or as error text, so a whole flow
	 * is checked with one list comparison.
	 */
	private Debit.OnProcessTransactionWithDialogComplete paid() {
		return new Debit.OnProcessTransactionWithDialogComplete() {
			public void onSuccess(Debit.Transaction transaction) {
				answers.add(transaction.getId() + " " + transaction.getState());
			}

			public void onCancel() {
				answers.add("cancel");
			}

			public void onError(Error error) {
				answers.add("error " + error);
			}
		};
	}

	@Test
	public void balanceButtonShowsTheEnginesBalanceAndFollowsADebit() throws Exception {
		// 150 by 50 is the button's size, also used for its layout parameters.
		JPBalanceButton button = (JPBalanceButton) Service.getBalanceButton(150, 50);
		phone.top().get().addContentView(button, new FrameLayout.LayoutParams(150, 50));
		phone.settle();
		// balance is the text shown, taken from taro's 500 starting coins.
		assertEquals("500", button.balance);
		Debit.BillingItem swords = new Debit.BillingItem();
		swords.setItem(new ItemData());
		swords.getItem().setId("sword");
		swords.setQuantity(2);
		ArrayList<Debit.BillingItem> items = new ArrayList<>();
		items.add(swords);
		// The new transaction gets id t1 in state new; continuing it authorizes it.
		Debit.createTransaction(items, "two swords", paid());
		phone.settle();
		Debit.continueTransaction("t1", paid());
		phone.settle();
		// update fetches the balance again: 440 is 500 minus 60 for the two swords.
		button.update();
		phone.settle();
		assertEquals(List.of("t1 new", "t1 authorized"), answers);
		assertEquals("440", button.balance);
	}

	@Test
	public void unknownItemsAndTransactionsComeBackAsErrors() throws Exception {
		Inventory.getItem("seed", new Inventory.OnGetItemComplete() {
			public void onSuccess(ItemData item) {
				answers.add(item.getName() + " " + item.getPrice());
			}

			public void onError(Error error) {
				answers.add("error " + error);
			}
		});
		phone.settle();
		Debit.continueTransaction("t9", paid());
		phone.settle();
		// seed is known as Seed bag at price 5; t9 was never created, so it comes back as 404.
		assertEquals(List.of("Seed bag 5", "error 404:No such transaction."), answers);
	}
}
