package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The platform stand-in's debit transactions: created for the game server, authorized or cancelled by
 * the app.
 */
public final class Debits {
	/** A debit of QUANTITY of an item for a user; state open, authorized, canceled or closed. */
	static final class Debit {
		final String id;
		final String user;
		final Bank.Item item;
		final int quantity;
		String state = "open";

		Debit(String id, String user, Bank.Item item, int quantity) {
			this.id = id;
			this.user = user;
			this.item = item;
			this.quantity = quantity;
		}
	}

	private final Bank bank;
	private final Map<String, Debit> debits = new LinkedHashMap<>();
	/** Ids stay unique across stand-in restarts in one process, as the app caches debits by id. */
	private static int lastId;

	Debits(Bank bank) {
		this.bank = bank;
	}

	/** Opens a debit for the game server; its id. */
	public synchronized String create(String user, Bank.Item item, int quantity) {
		Debit debit = new Debit("debit." + (++lastId), user, item, quantity);
		debits.put(debit.id, debit);
		System.out.println("[Debits] " + debit.id + " opened: " + quantity + " x " + item.sku + " for user " + user);
		return debit.id;
	}

	synchronized Debit debit(String id) {
		return debits.get(id);
	}

	/** The ids of the debits, oldest first. */
	public synchronized List<String> ids() {
		return new ArrayList<>(debits.keySet());
	}

	/** The debit's state; null when there is none. */
	public synchronized String state(String id) {
		return debits.containsKey(id) ? debits.get(id).state : null;
	}

	/** Closes an authorized debit of the user for the game server; false when there is none. */
	synchronized boolean close(String user, String id) {
		Debit debit = debits.get(id);
		if (debit == null || !debit.user.equals(user) || !debit.state.equals("authorized")) {
			return false;
		}
		debit.state = "closed";
		return true;
	}

	/** Answers the signed-in USER's request when PATH (after /1/APP_ID/) is one of this part's; else false. */
	boolean handle(Server.Request request, String path, String user) throws Exception {
		if (!path.equals("bank/debit") && !path.startsWith("bank/debit/")) {
			return false;
		}
		synchronized (this) {
			if (path.equals("bank/debit")) {
				JSONArray pending = new JSONArray();
				for (Debit debit : debits.values()) {
					if (debit.user.equals(user) && debit.state.equals("open")) {
						pending.put(debit.id);
					}
				}
				request.json(200, new JSONObject().put("success", true).put("transactions", pending).toString());
				return true;
			}
			Debit debit = debits.get(path.substring("bank/debit/".length()));
			if (debit == null || !debit.user.equals(user)) {
				failure(request, 404, "bank.errors.transaction_not_found");
			} else if (request.method.equals("GET")) {
				int value = debit.item.value * debit.quantity;
				request.json(200, new JSONObject().put("success", true).put("transaction", new JSONObject()
						.put("id", debit.id).put("state", debit.state).put("item", new JSONObject().put("sku", debit.item.sku)
								.put("display_name", debit.item.name).put("value", -value).put("quantity", debit.quantity))).toString());
			} else if (!debit.state.equals("open")) {
				failure(request, 400, "bank.errors.transaction_not_open");
			} else if ("authorize".equals(request.param("state"))) {
				int balance = bank.balance(user) - debit.item.value * debit.quantity;
				if (balance < 0) {
					failure(request, 400, "bank.errors.insufficient_balance");
					return true;
				}
				bank.setBalance(user, balance);
				debit.state = "authorized";
				System.out.println("[Debits] " + debit.id + " authorized: balance " + balance);
				state(request, debit);
			} else if ("cancel".equals(request.param("state"))) {
				debit.state = "canceled";
				System.out.println("[Debits] " + debit.id + " canceled");
				state(request, debit);
			} else {
				failure(request, 400, "bank.errors.invalid_state");
			}
		}
		return true;
	}

	private static void state(Server.Request request, Debit debit) throws Exception {
		request.json(200, new JSONObject().put("success", true).put("transaction_id", debit.id).put("state", debit.state).toString());
	}

	private static void failure(Server.Request request, int status, String message) throws Exception {
		request.json(status, new JSONObject().put("success", false).put("error", status).put("error_msg", message).toString());
	}
}
