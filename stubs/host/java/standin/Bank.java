/*
 * Keeps per-user coin balances, a catalogue of coin packs and the set of already credited order
 * ids, and answers the bank/balance, bank/items and bank/credit paths while holding this object's
 * lock, so reading a balance and then raising it in a credit cannot interleave with another
 * request. A credit goes through only when the receipt's data verifies as SHA1withRSA against the
 * billing public key and lists an order for the requested pack that was not credited before. It
 * then adds the pack's value times the quantity (1 when absent) to the user's balance.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The platform stand-in's bank part: balances per user, the coin packs (items) and credits. A
 * credit carries Play's signed purchase data, which must name the item and an order not credited
 * before, signed with Play's key; it raises the user's balance by the item's value. The user of a
 * request is the one its OAuth2 token ("Authorization: bearer: TOKEN") was given to at sign-in.
 * -Dstandin.balances=USER_ID:COINS,... gives users a starting balance.
 */
public final class Bank {
	/** An item of the catalogue; product 0 is MobaCoin, so product 0's items are the coin packs. */
	public static final class Item {
		public final String sku;
		public final String name;
		public final int value;
		public final int product;
		public final String price;

		public Item(String sku, String name, int value, int product, String price) {
			this.sku = sku;
			this.name = name;
			this.value = value;
			this.product = product;
			this.price = price;
		}
	}

	private final Map<String, Item> items = new LinkedHashMap<>();
	private final Map<String, Integer> balances = new HashMap<>();
	private final Set<String> creditedOrders = new HashSet<>();
	private int lastTransaction;

	Bank() {
		addItem(new Item("com.ralnevan.mobacoin.100", "100 MobaCoin", 100, 0, "0.99"));
		addItem(new Item("com.ralnevan.mobacoin.550", "550 MobaCoin", 550, 0, "4.99"));
		addItem(new Item("com.ralnevan.mobacoin.1200", "1200 MobaCoin", 1200, 0, "9.99"));
		addItem(new Item("com.ralnevan.mobacoin.2600", "2600 MobaCoin", 2600, 0, "19.99"));
		addItem(new Item("com.ralnevan.mobacoin.7000", "7000 MobaCoin", 7000, 0, "49.99"));
		addItem(new Item("com.ralnevan.mobacoin.15000", "15000 MobaCoin", 15000, 0, "99.99"));
		for (String balance : System.getProperty("standin.balances", "").split(",")) {
			String[] fields = balance.split(":");
			if (fields.length == 2) {
				setBalance(fields[0], Integer.parseInt(fields[1]));
			}
		}
	}

	public synchronized void addItem(Item item) {
		items.put(item.sku, item);
	}

	public synchronized Item item(String sku) {
		return items.get(sku);
	}

	public synchronized int balance(String user) {
		return balances.getOrDefault(user, 0);
	}

	public synchronized void setBalance(String user, int balance) {
		balances.put(user, balance);
	}

	/** Answers the signed-in USER's request when PATH (after /1/APP_ID/) is one of this part's; else false. */
	boolean handle(Server.Request request, String path, String user) throws Exception {
		if (!path.startsWith("bank/balance") && !path.startsWith("bank/items") && !path.equals("bank/credit")) {
			return false;
		}
		synchronized (this) {
			if (path.equals("bank/balance")) {
				request.json(200, new JSONObject().put("success", true).put("balance", balance(user)).put("currency", "MobaCoin")
						.put("currency_icon", "https://bank-sandbox.games.example/images/mobacoin.png").toString());
			} else if (path.equals("bank/items")) {
				JSONArray list = new JSONArray();
				String product = request.param("product_id");
				for (Item item : items.values()) {
					if (product == null || product.equals(String.valueOf(item.product))) {
						list.put(json(item).put("currency", "USD").put("origin_price", item.price)
								.put("display_origin_price", "$" + item.price));
					}
				}
				request.json(200, new JSONObject().put("success", true).put("items", list).toString());
			} else if (path.startsWith("bank/items/")) {
				Item item = items.get(path.substring("bank/items/".length()));
				if (item == null) {
					request.json(404, "{\"success\":false,\"error\":404,\"error_msg\":\"bank.errors.item_not_found\"}");
				} else {
					request.json(200, new JSONObject().put("success", true).put("item", json(item)).toString());
				}
			} else {
				credit(request, user);
			}
		}
		return true;
	}

	private static JSONObject json(Item item) throws Exception {
		return new JSONObject().put("sku", item.sku).put("display_name", item.name).put("value", item.value)
				.put("description", item.name).put("image_url", "");
	}

	/** POST bank/credit {"item":{"sku","quantity"},"receipt":"{\"data\":..,\"signature\":..}",..}. */
	private void credit(Server.Request request, String user) throws Exception {
		JSONObject body = new JSONObject(request.body);
		JSONObject wanted = body.optJSONObject("item");
		String receipt = body.optString("receipt", "");
		if (wanted == null || receipt.isEmpty()) {
			failure(request, "bank.errors.parameter_missing");
			return;
		}
		Item item = items.get(wanted.optString("sku"));
		if (item == null || item.product != 0) {
			failure(request, "bank.errors.invalid_item");
			return;
		}
		JSONObject purchase = new JSONObject(receipt);
		String data = purchase.optString("data");
		String orderId = null;
		if (signedByPlay(data, purchase.optString("signature"))) {
			JSONArray orders = new JSONObject(data).optJSONArray("orders");
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				if (item.sku.equals(order.optString("productId")) && !creditedOrders.contains(order.optString("orderId"))) {
					orderId = order.optString("orderId");
				}
			}
		}
		if (orderId == null) {
			failure(request, "bank.errors.invalid_payment");
			return;
		}
		creditedOrders.add(orderId);
		int balance = balance(user) + item.value * wanted.optInt("quantity", 1);
		balances.put(user, balance);
		System.out.println("[Bank] credit " + item.sku + " order " + orderId + " to user " + user + ": balance " + balance);
		request.json(200, new JSONObject().put("success", true).put("transaction_id", "credit." + (++lastTransaction))
				.put("balance", balance).toString());
	}

	private static boolean signedByPlay(String data, String signature) {
		try {
			Signature check = Signature.getInstance("SHA1withRSA");
			check.initVerify(PlayBilling.publicKey());
			check.update(data.getBytes(StandardCharsets.UTF_8));
			return check.verify(Base64.getDecoder().decode(signature));
		} catch (Exception e) {
			return false;
		}
	}

	private static void failure(Server.Request request, String message) throws Exception {
		request.json(200, new JSONObject().put("success", false).put("error", 400).put("error_msg", message).toString());
	}
}
