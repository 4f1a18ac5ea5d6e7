package standin;

/**
 * Stand-in for the platform's sign-in and bank service (app-sandbox and bank-sandbox hosts), which
 * is not rebuilt here. It answers the paths that the SDK calls, at https://HOST/1/APP_ID/PATH, from
 * what it was sent and what it holds.
 */
public final class PlatformServer extends Server {
	public final SignIn signIn = new SignIn();
	public final Bank bank = new Bank();
	public final Debits debits = new Debits(bank);

	void start(int port) throws Exception {
		start(port, true);
	}

	@Override
	void handle(Request request) throws Exception {
		if (SupportSite.handle(request)) {
			return;
		}
		// https://HOST/1/APP_ID/PATH
		String[] parts = request.path.split("/", 4);
		String path = parts.length == 4 ? parts[3] : "";
		if (signIn.handle(request, path)) {
			return;
		}
		// the bank's paths answer the user of the request's bank (OAuth2) token
		String user = signIn.userOfOAuth2(request);
		if (path.startsWith("bank/") && user == null) {
			request.json(401, "{\"success\":false,\"error\":401,\"error_msg\":\"bank.errors.unauthorized\"}");
		} else if (!debits.handle(request, path, user) && !bank.handle(request, path, user)) {
			request.json(404, "{\"error\":{\"code\":404,\"message\":\"no such path\"}}");
		}
	}
}
