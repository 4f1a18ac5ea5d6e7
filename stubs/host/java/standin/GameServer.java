package standin;

/**
 * Stand-in for the game's own server, which is not rebuilt here: the paths named by the app's
 * ...Path settings, at the gameServer setting.
 */
public final class GameServer extends Server {
	private final PlatformServer platform;
	public final Transactions transactions;

	GameServer(PlatformServer platform) {
		this.platform = platform;
		this.transactions = new Transactions(platform);
	}

	void start(int port) throws Exception {
		start(port, false);
	}

	@Override
	void handle(Request request) throws Exception {
		if (!transactions.handle(request)) {
			request.html("<html><body>Not found</body></html>");
		}
	}
}
