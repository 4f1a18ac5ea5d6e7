package standin;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the JP platform's web host and IAB API, which are not rebuilt here: plain HTTP on
 * port 80 for the names NativeEngine answers (stubs/hosts). It holds the JP users with their coins
 * (and those named by -Dstandin.jpUsers=ID:COINS,...), their login sessions (a cookie) and OAuth
 * tokens, the coin purchases it credited, a small item catalog and the debit transactions. Pages:
 * the signed login checks the SDK loads hidden (/_sdk_chk_and_auth, /_sdk_auth, /_sdk_chk2), the
 * login page (/_lg), /_logout and the notice page the engine opens in the web dialog (/_notice). A
 * page's answer to the SDK is a redirect to ngcore:///..., as the real pages navigate there. The
 * IAB API (/_api_currency_purchase) credits a Play purchase whose signature Play's key verifies;
 * the engine's social API requests come to /_api_social.
 */
public final class JpServer extends Server {
	private static final String SESSION = "jp_session";
	public volatile String appId = System.getProperty("standin.appId", "plumberry-acres");
	public volatile String consumerKey = System.getProperty("standin.consumerKey", "plumberry-consumer-key");
	public volatile String consumerSecret = System.getProperty("standin.consumerSecret", "plumberry-consumer-secret");
	/** Coins of each JP user, by user id. */
	public final Map<String, Integer> coins = new LinkedHashMap<>();
	/** While set, the IAB API is out of service (HTTP 503). */
	public volatile boolean iabDown;
	/** The order ids of the Play purchases credited. */
	public final Set<String> creditedOrders = new HashSet<>();
	/** Items for sale: id to name and price in coins. */
	private final Map<String, Object[]> items = new LinkedHashMap<>();
	/** Coins of Play's coin products. */
	private final Map<String, Integer> coinProducts = Map.of("jp.coin.100", 100, "jp.coin.500", 500);
	private final Map<String, String> sessions = new HashMap<>();
	/** OAuth token to its secret and user. */
	private final Map<String, String[]> tokens = new HashMap<>();
	private final Map<String, JSONObject> transactions = new LinkedHashMap<>();
	private int lastTransaction;

	JpServer() {
		items.put("sword", new Object[] { "Sword", 30 });
		items.put("seed", new Object[] { "Seed bag", 5 });
		for (String user : System.getProperty("standin.jpUsers", "").split(",")) {
			String[] fields = user.split(":", 2);
			if (fields.length == 2) {
				register(fields[0], Integer.parseInt(fields[1]));
			}
		}
	}

	void start(int port) throws Exception {
		start(port, false);
	}

	/** Registers a JP user with this many coins, as the platform's sign-up does. */
	public synchronized void register(String userId, int coins) {
		this.coins.put(userId, coins);
		System.out.println("[JpServer] user " + userId + " registered with " + coins + " coins");
	}

	@Override
	synchronized void handle(Request request) throws Exception {
		if (SupportSite.handle(request)) {
			return;
		}
		String user = sessions.get(cookies(request).get(SESSION));
		switch (request.path) {
			case "/_sdk_chk_and_auth":
				// The launch check: a signed-in user's credentials come with the answer.
				if (signed(request)) {
					redirect(request, user == null ? "session_callback?please_login=1"
							: "session_callback?user_id=" + user + "&credentialsInfo=" + encode(credentials(user).toString())
									+ "&appInfo=" + encode(appInfo()));
				}
				break;
			case "/_sdk_auth":
				if (signed(request)) {
					JSONObject token = user == null ? null : credentials(user);
					redirect(request, token == null ? "session_callback?please_login=1"
							: "oauth_callback?user_id=" + user + "&oauth_token=" + token.getString("token")
									+ "&oauth_token_secret=" + token.getString("token_secret") + "&oauth_expires_in="
									+ token.getInt("expires_in") + "&app_info=" + encode(appInfo()));
				}
				break;
			case "/_sdk_chk2":
				// The resume check, signed with the user's token.
				if (signed(request)) {
					String[] token = tokens.get(request.param("oauth_token"));
					redirect(request, user != null && token != null && token[1].equals(user)
							? "session_callback?already_login=1&user_id=" + user : "session_callback?please_login=1");
				}
				break;
			case "/_lg":
				login(request);
				break;
			case "/_logout":
				sessions.remove(cookies(request).get(SESSION));
				System.out.println("[JpServer] " + user + " logged out");
				request.html("<html><body>ログアウトしました</body></html>");
				break;
			case "/_notice":
				request.html("<html><body><p>お知らせ</p>"
						+ "<a href=\"ngcore:///webview_api#command=can_execute_onetime_command\">特典を受け取る</a>"
						+ "<a href=\"ngcore:///out#url=" + encode("http://www.example.com/") + "\">外部サイト</a>"
						+ "<a href=\"ngcore:///iab_purchase#order_id=o-" + UUID.randomUUID() + "&product_id=jp.coin.100\">コインを買う</a>"
						+ "</body></html>");
				break;
			case "/_api_currency_purchase":
				request.json(iabDown ? 503 : 200, iabDown ? "{}" : purchase(new JSONObject(request.body)).toString());
				break;
			case "/_api_social":
				String bearer = String.valueOf(request.header("Authorization")).replace("Bearer ", "");
				String[] token = tokens.get(bearer);
				request.json(200, token == null ? error(401, "Invalid token.").toString()
						: social(request.param("api"), token[1], new JSONObject(request.body)).toString());
				break;
			default:
				request.exchange.sendResponseHeaders(404, -1);
		}
	}

	/**
	 * /_lg?sso=begin: the login page, one link per user; sso=login&user_id: that user logs in;
	 * sso=end&token: the portal app's SSO token (an OAuth token of ours) logs its user in.
	 */
	private void login(Request request) throws Exception {
		String user = null;
		if ("login".equals(request.param("sso")) && coins.containsKey(request.param("user_id"))) {
			user = request.param("user_id");
		} else if ("end".equals(request.param("sso")) && tokens.containsKey(request.param("token"))) {
			user = tokens.get(request.param("token"))[1];
		}
		if (user == null) {
			StringBuilder page = new StringBuilder("<html><body><p>ログイン</p>");
			for (String id : coins.keySet()) {
				page.append("<a href=\"/_lg?sso=login&amp;user_id=").append(id).append("\">").append(id).append(" でログイン</a>");
			}
			request.html(page.append("<a href=\"ngcore:///login_cancel\">キャンセル</a></body></html>").toString());
			return;
		}
		String session = UUID.randomUUID().toString();
		sessions.put(session, user);
		System.out.println("[JpServer] " + user + " logged in");
		request.exchange.getResponseHeaders().add("Set-Cookie", SESSION + "=" + session);
		redirect(request, "session_callback?login_complete=1&user_id=" + user);
	}

	/**
	 * Checks the request's OAuth signature (HMAC-SHA1 in hex over the SDK's base string, with the
	 * consumer secret and the token's secret) and the SDK's game cookie; answers 401 when wrong.
	 */
	private boolean signed(Request request) throws Exception {
		TreeMap<String, String> params = new TreeMap<>();
		for (String pair : String.valueOf(request.exchange.getRequestURI().getRawQuery()).split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		String signature = URLDecoder.decode(String.valueOf(params.remove("oauth_signature")), StandardCharsets.UTF_8);
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			query.append(query.length() == 0 ? "" : "&").append(param.getKey()).append('=').append(param.getValue());
		}
		String base = "GET&" + encode("http://" + request.header("Host") + request.path) + "&" + encode(query.toString());
		String[] token = tokens.get(request.param("oauth_token"));
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec((consumerSecret + "&" + (token == null ? "" : token[0])).getBytes(), "HmacSHA1"));
		StringBuilder hex = new StringBuilder();
		for (byte b : mac.doFinal(base.getBytes())) {
			hex.append(String.format("%02x", b));
		}
		String problem = !consumerKey.equals(request.param("oauth_consumer_key")) ? "unknown consumer key"
				: !hex.toString().equals(signature) ? "bad signature"
				: !appId.equals(cookies(request).get("SP_SDK_GAME_ID")) ? "no SDK cookies" : null;
		if (problem != null) {
			System.out.println("[JpServer] refused " + request.path + ": " + problem);
			Server.reply(request.exchange, 401, "text/html", "<html><body>" + problem + "</body></html>");
		}
		return problem == null;
	}

	/** A new OAuth token for the user, as credentialsInfo's JSON. */
	private JSONObject credentials(String user) throws Exception {
		String token = UUID.randomUUID().toString();
		String secret = UUID.randomUUID().toString();
		tokens.put(token, new String[] { secret, user });
		return new JSONObject().put("token", token).put("token_secret", secret).put("expires_in", 3600);
	}

	private String appInfo() throws Exception {
		return new JSONObject().put("app_id", appId).toString();
	}

	/** The IAB API: credits the coins of a Play purchase that Play's key signed, once per order. */
	private JSONObject purchase(JSONObject receipt) throws Exception {
		Signature check = Signature.getInstance("SHA1withRSA");
		check.initVerify(PlayBilling.publicKey());
		check.update(receipt.optString("signed_data").getBytes(StandardCharsets.UTF_8));
		if (!check.verify(Base64.getDecoder().decode(receipt.optString("signature")))) {
			return new JSONObject().put("status", 103);
		}
		String user = receipt.optString("user_id");
		int status = 200;
		JSONArray orders = new JSONObject(receipt.getString("signed_data")).getJSONArray("orders");
		for (int i = 0; i < orders.length(); i++) {
			JSONObject order = orders.getJSONObject(i);
			Integer credit = coinProducts.get(order.optString("productId"));
			if (!appId.equals(receipt.optString("app_id")) || !coins.containsKey(user) || credit == null) {
				return new JSONObject().put("status", 100);
			}
			if (creditedOrders.add(order.getString("orderId"))) {
				coins.put(user, coins.get(user) + credit);
				System.out.println("[JpServer] " + user + " bought " + credit + " coins: " + coins.get(user));
				status = 0;
			}
		}
		return new JSONObject().put("status", status);
	}

	/** The engine's social API requests of the user: the JP balance, an item, debit transactions. */
	private JSONObject social(String api, String user, JSONObject request) throws Exception {
		JSONObject transaction = transactions.get(request.optString("transaction_id"));
		switch (api) {
			case "BANK_JP_BALANCE_GET_BALANCE":
				return new JSONObject().put("balance", coins.get(user)).put("currency", "coin").put("currency_icon", "");
			case "BANK_INVENTORY_GET_ITEM":
				Object[] item = items.get(request.optString("item_id"));
				return item == null ? error(404, "No such item.") : new JSONObject().put("item", item(request.optString("item_id")));
			case "BANK_DEBIT_CREATE_TRANSACTION":
				JSONArray sent = request.getJSONArray("items");
				JSONArray bought = new JSONArray();
				for (int i = 0; i < sent.length(); i++) {
					String id = sent.getJSONObject(i).getJSONObject("item").optString("id");
					if (!items.containsKey(id)) {
						return error(404, "No such item: " + id);
					}
					bought.put(new JSONObject().put("item", item(id)).put("quantity", sent.getJSONObject(i).optInt("quantity")));
				}
				transaction = new JSONObject().put("id", "t" + ++lastTransaction).put("user", user).put("items", bought)
						.put("comment", request.optString("comment")).put("published", String.valueOf(System.currentTimeMillis()));
				transactions.put(transaction.getString("id"), transaction);
				return state(transaction, "new");
			case "BANK_DEBIT_GET_PENDING_TRANSACTIONS":
				JSONArray ids = new JSONArray();
				for (JSONObject each : transactions.values()) {
					if (each.getString("user").equals(user) && each.getString("state").equals("authorized")) {
						ids.put(each.getString("id"));
					}
				}
				return new JSONObject().put("transaction_ids", ids);
			default:
		}
		if (transaction == null || !transaction.getString("user").equals(user)) {
			return error(404, "No such transaction.");
		}
		switch (api) {
			case "BANK_DEBIT_GET_TRANSACTION":
				return new JSONObject().put("transaction", transaction);
			case "BANK_DEBIT_CONTINUE_TRANSACTION":
				// The user pays: the items' price in coins leaves the balance.
				int price = 0;
				for (int i = 0; i < transaction.getJSONArray("items").length(); i++) {
					JSONObject line = transaction.getJSONArray("items").getJSONObject(i);
					price += line.getJSONObject("item").getInt("price") * line.getInt("quantity");
				}
				if (!transaction.getString("state").equals("new") || coins.get(user) < price) {
					return error(402, "Not enough coins.");
				}
				coins.put(user, coins.get(user) - price);
				return state(transaction, "authorized");
			case "BANK_DEBIT_OPEN_TRANSACTION":
				return transaction.getString("state").equals("authorized") ? state(transaction, "open") : error(409, "Not authorized.");
			case "BANK_DEBIT_CLOSE_TRANSACTION":
				return transaction.getString("state").matches("authorized|open") ? state(transaction, "closed") : error(409, "Not authorized.");
			case "BANK_DEBIT_CANCEL_TRANSACTION":
				return transaction.getString("state").equals("new") ? state(transaction, "canceled") : error(409, "Already paid.");
			default:
				return error(501, "Not supported: " + api);
		}
	}

	private JSONObject item(String id) throws Exception {
		return new JSONObject().put("id", id).put("name", items.get(id)[0]).put("price", items.get(id)[1]);
	}

	private static JSONObject state(JSONObject transaction, String state) throws Exception {
		transaction.put("state", state).put("updated", String.valueOf(System.currentTimeMillis()));
		return new JSONObject().put("transaction", transaction);
	}

	private static JSONObject error(int code, String description) throws Exception {
		return new JSONObject().put("error", new JSONObject().put("code", code).put("description", description));
	}

	/** Answers with a redirect to ngcore:///PATH, the SDK's command. */
	private static void redirect(Request request, String path) throws IOException {
		System.out.println("[JpServer] answers ngcore:///" + path);
		request.exchange.getResponseHeaders().set("Location", "ngcore:///" + path);
		request.exchange.sendResponseHeaders(302, -1);
	}

	private static Map<String, String> cookies(Request request) {
		Map<String, String> cookies = new HashMap<>();
		for (String cookie : String.valueOf(request.header("Cookie")).split(";")) {
			String[] kv = cookie.trim().split("=", 2);
			cookies.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		return cookies;
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
