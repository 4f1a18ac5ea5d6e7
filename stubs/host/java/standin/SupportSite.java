package standin;

/**
 * Stand-in for the maker's websites, which are not rebuilt here: the customer support site
 * (https://support.example/home_mob) and the terms of service and privacy pages
 * (http://www.service.example/terms and /privacy). It shares the platform stand-in's HTTPS port and
 * the JP stand-in's HTTP port (each hands it the requests for these hosts). The support page shows
 * the player's and the device's details that the app sent in the address; the other two pages say
 * what they are.
 */
final class SupportSite {
	/** Answers the request when it is for one of these sites; else false. */
	static boolean handle(Server.Request request) throws Exception {
		String host = request.header("Host");
		if (host != null && host.startsWith("www.service.example")
				&& (request.path.equals("/terms") || request.path.equals("/privacy"))) {
			request.html(request.path.equals("/terms")
					? "<html><body><h1>Terms of Service</h1><p>The terms of service of the maker's games (stand-in page).</p></body></html>"
					: "<html><body><h1>Privacy Policy</h1><p>The privacy policy of the maker's games (stand-in page).</p></body></html>");
			return true;
		}
		if (host == null || !host.startsWith("support.example")) {
			return false;
		}
		if (!request.path.equals("/home_mob")) {
			request.json(404, "{\"error\":\"no such page\"}");
			return true;
		}
		request.html("<html><body><h1>Customer Support</h1>"
				+ "<p>" + text(request, "game") + " " + text(request, "game_version") + "</p>"
				+ "<p>Player: " + text(request, "gamertag") + ", " + text(request, "email") + "</p>"
				+ "<p>Device: " + text(request, "device_type") + ", " + text(request, "device_os") + ", id "
				+ text(request, "device_id") + ", SDK " + text(request, "sdk_version") + "</p>"
				+ "<p>How can we help?</p></body></html>");
		return true;
	}

	private static String text(Server.Request request, String name) {
		return String.valueOf(request.param(name)).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
