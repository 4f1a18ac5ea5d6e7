package standin;

import org.json.JSONObject;

/**
 * The game stand-in's create/close transaction APIs, which open and close debit transactions on the
 * platform stand-in. The user is the game session's (its cookie); an item is the bank's item of that
 * id (the game's own, plum.seeds, is added to the bank's catalogue), and its value times the quantity
 * must not exceed the user's balance (else error 120).
 */
public final class Transactions {
	private static final String CREATE = "/api/create_transaction";
	private static final String CLOSE = "/api/close_transaction";
	private static final String DONE = "/_nouen_shop_comp_by_client";

	private final PlatformServer platform;
	private final GameServer game;

	Transactions(PlatformServer platform, GameServer game) {
		this.platform = platform;
		this.game = game;
		platform.bank.addItem(new Bank.Item("plum.seeds", "Plum seeds", 50, 1, "0"));
	}

	/** Answers the request when its path is one of the transaction APIs; else false. */
	boolean handle(Server.Request request) throws Exception {
		if (!request.path.equals(CREATE) && !request.path.equals(CLOSE) && !request.path.equals(DONE)) {
			return false;
		}
		String user = game.userOf(request);
		if (user == null) {
			request.json(401, failure("errorCode", 401, "Please log in again."));
		} else if (request.path.equals(CREATE)) {
			Bank.Item item = request.param("item_id") == null ? null : platform.bank.item(request.param("item_id"));
			int quantity = parse(request.param("qty"));
			if (item == null || quantity < 1) {
				request.json(200, failure("errorCode", 404, "No such item."));
			} else if (item.value * quantity > platform.bank.balance(user)) {
				request.json(200, failure("errorCode", 120, "Not enough MobaCoin."));
			} else {
				String id = platform.debits.create(user, item, quantity);
				request.json(200, new JSONObject().put("success", true).put("transactionId", id).toString());
			}
		} else if (request.path.equals(CLOSE)) {
			boolean closed = platform.debits.close(user, String.valueOf(request.param("transactionId")));
			request.json(200, closed ? "{\"success\":true}" : failure("errorCode", 400, "The transaction is not authorized."));
		} else {
			Debits.Debit debit = platform.debits.debit(String.valueOf(request.param("transactionId")));
			request.html(debit == null || !debit.user.equals(user) || !debit.state.equals("closed")
					? "<html><body><h1>Shop</h1><p>No such purchase.</p></body></html>"
					: "<html><body><h1>Thank you!</h1><p>" + debit.quantity + " x " + debit.item.name
							+ " are on your farm.</p><a href=\"/_nouen_shop\">Shop</a></body></html>");
		}
		return true;
	}

	private static int parse(String number) {
		try {
			return Integer.parseInt(number);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String failure(String codeKey, int code, String message) throws Exception {
		return new JSONObject().put("success", false).put(codeKey, code).put("errorMessage", message).toString();
	}
}
