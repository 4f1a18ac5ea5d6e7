package com.ralnevan.android.usbilling;

import com.ralnevan.android.us.widgets.USBalanceButton;

import java.util.ArrayList;

/**
 * Tells the balance buttons that the MobaCoin balance has changed, so each fetches it again. A
 * credit or an authorized debit notifies.
 */
public final class BalanceUpdateNotifier {
	private static BalanceUpdateNotifier instance = null;

	private final ArrayList<USBalanceButton.UpdateListener> listeners = new ArrayList<USBalanceButton.UpdateListener>();

	/**
	 * Synchronized, so concurrent first calls share one instance.
	 */
	public static synchronized BalanceUpdateNotifier getInstance() {
		if (instance == null) {
			instance = new BalanceUpdateNotifier();
		}
		return instance;
	}

	/**
	 * Listeners are kept for the life of the process; adding the same one twice notifies it twice.
	 */
	public synchronized void addListener(USBalanceButton.UpdateListener listener) {
		listeners.add(listener);
	}

	public void notifyListeners() {
		ArrayList<USBalanceButton.UpdateListener> copy;
		// Callbacks run on a copy taken under the lock. A listener may then add listeners from
		// onUpdate, and the lock is not held during callbacks.
		synchronized (this) {
			copy = new ArrayList<USBalanceButton.UpdateListener>(listeners);
		}
		for (USBalanceButton.UpdateListener listener : copy) {
			listener.onUpdate();
		}
	}
}
