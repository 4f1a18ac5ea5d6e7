package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the game's own server, which is not rebuilt here: the paths named by the app's
 * ...Path settings, at the gameServer setting. A request token is authorized by the signed-in user
 * on the platform stand-in; the session API takes its verifier, asks the platform whose it is and
 * sets a session cookie, which the game's pages need. The agreement's version and the app version
 * the session API reports come from -Dstandin.agreementVersion (empty: the reply has no version)
 * and -Dstandin.appVersion, or from a test setting the fields.
 */
public final class GameServer extends Server {
	static final String COOKIE = "plumberry_session";
	/** Each page: path, title, words, and its links (title, address) in pairs. */
	private static final String[][] PAGES = {
		{"/_nouen_top", "Plumberry Acres", "Good morning, farmer USER! Tap Enter to go to your farm.",
			"My farm", "/_nouen_my", "My info", "/_nouen_my_info", "Harvest festival", "/_nouen_event_top",
			"Shop", "/_nouen_shop", "Friends", "/_nouen_friends", "Help", "/_nouen_help"},
		{"/_nouen_my", "My farm", "USER's fields: plow, sow, water and harvest them.", "Top", "/_nouen_top"},
		{"/_nouen_my_info", "My info", "Farmer USER.", "Top", "/_nouen_top"},
		{"/_nouen_event_top", "Harvest festival", "Bring your best plums to the festival.",
			"Festival FAQ", "/_nouen_event_faq", "Festival rewards", "/_nouen_event_reward", "Top", "/_nouen_top"},
		{"/_nouen_event_faq", "Festival FAQ", "Any crop harvested during the festival counts.", "Festival", "/_nouen_event_top"},
		{"/_nouen_event_reward", "Festival rewards", "The best harvests win a golden plow.", "Festival", "/_nouen_event_top"},
		{"/_nouen_shop", "Shop", "Seeds, tools and decorations for USER's farm.", "Get coins", "sphybrid:///show_bank_ui",
			"Buy plum seeds", "sphybrid:///purchase_item#item_id=plum.seeds&qty=1&cbid=1",
			"Show balance", "sphybrid:///show_balance_button", "Top", "/_nouen_top"},
		{"/_nouen_friends", "Friends", "Visit your neighbours' farms.", "Top", "/_nouen_top"},
		{"/_nouen_help", "Help", "Questions? Write to us.", "Mail support", "mailto:support@games.example", "Top", "/_nouen_top"},
	};

	private final PlatformServer platform;
	public final Transactions transactions;
	public volatile String agreementVersion = System.getProperty("standin.agreementVersion", "1");
	public volatile int appVersion = Integer.getInteger("standin.appVersion", 1);
	/** Session id (the cookie's value) to user id. */
	private final Map<String, String> sessions = new ConcurrentHashMap<>();

	GameServer(PlatformServer platform) {
		this.platform = platform;
		this.transactions = new Transactions(platform, this);
	}

	void start(int port) throws Exception {
		start(port, false);
	}

	@Override
	void handle(Request request) throws Exception {
		if (transactions.handle(request)) {
			return;
		}
		switch (request.path) {
			case "/api/request_token":
				request.json(200, "{\"oauth_token\":\"" + platform.signIn.requestToken() + "\"}");
				return;
			case "/api/session":
				String user = platform.signIn.authorizedUser(request.param("oauth_token"), request.param("verifier"));
				if (user == null || request.param("device_id") == null || request.param("sdk_version") == null
						|| request.param("device_width") == null) {
					request.json(200, "{\"success\":false}");
					return;
				}
				String id = UUID.randomUUID().toString();
				sessions.put(id, user);
				request.exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/");
				request.json(200, "{\"success\":true,\"app_version\":" + appVersion + "}");
				return;
			case "/api/agreement_version":
				String version = agreementVersion;
				request.json(200, version == null || version.isEmpty() ? "{}" : "{\"version\":\"" + version + "\"}");
				return;
			case "/agreement":
				request.html("<html><body><h1>Terms of Service</h1><p>Version " + agreementVersion
						+ ". Play fair, and be kind to other farmers.</p></body></html>");
				return;
			default:
				page(request);
		}
	}

	private void page(Request request) throws Exception {
		String user = userOf(request);
		for (String[] page : PAGES) {
			if (!page[0].equals(request.path)) {
				continue;
			}
			if (user == null) {
				reply(request.exchange, 401, "text/html", "<html><body>Please log in again.</body></html>");
				return;
			}
			StringBuilder html = new StringBuilder("<html><head><script>"
					+ "document.addEventListener('onSPHybridReady', function() {"
					+ (page[0].equals("/_nouen_top") ? " window.sphybrid.enterButton.enabled = true;"
							+ " window.sphybrid.enterButton.addEventListener('touchend', function() {"
							+ " window.sphybrid.enterButton.loadURL('_nouen_my'); });" : "")
					+ " });</script></head><body><h1>").append(page[1]).append("</h1><p>")
					.append(page[2].replace("USER", user)).append("</p>");
			for (int i = 3; i + 1 < page.length; i += 2) {
				html.append("<a href=\"").append(page[i + 1]).append("\">").append(page[i]).append("</a> ");
			}
			request.html(html.append("</body></html>").toString());
			return;
		}
		reply(request.exchange, 404, "text/html", "<html><body>Not found</body></html>");
	}

	String userOf(Request request) {
		String cookies = request.header("Cookie");
		if (cookies != null) {
			for (String cookie : cookies.split(";\\s*")) {
				if (cookie.startsWith(COOKIE + "=")) {
					return sessions.get(cookie.substring(COOKIE.length() + 1));
				}
			}
		}
		return null;
	}
}
