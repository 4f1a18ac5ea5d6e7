package standin;

/**
 * The game stand-in's create/close transaction APIs, which open and close debit transactions on the
 * platform stand-in.
 */
public final class Transactions {
	private final PlatformServer platform;

	Transactions(PlatformServer platform) {
		this.platform = platform;
	}

	/** Answers the request when its path is one of the transaction APIs; else false. */
	boolean handle(Server.Request request) throws Exception {
		return false;
	}
}
