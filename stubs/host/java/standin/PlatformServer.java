package standin;

/**
 * Stand-in for the platform's sign-in and bank service (app-sandbox and bank-sandbox hosts), which
 * is not rebuilt here. It answers the paths that the SDK calls, at https://HOST/1/APP_ID/PATH, from
 * what it was sent and what it holds.
 */
public final class PlatformServer extends Server {
	public final SignIn signIn = new SignIn();
	public final Bank bank = new Bank(signIn);
	public final Debits debits = new Debits(signIn, bank);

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
		if (!signIn.handle(request, path) && !debits.handle(request, path) && !bank.handle(request, path)) {
			request.json(404, "{\"error\":{\"code\":404,\"message\":\"no such path\"}}");
		}
	}
}
