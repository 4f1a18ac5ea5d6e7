package standin;

/**
 * The platform stand-in's bank part: balances per user, the coin packs (items) and credits.
 */
public final class Bank {
	private final SignIn signIn;

	Bank(SignIn signIn) {
		this.signIn = signIn;
	}

	/** Answers the request when PATH (after /1/APP_ID/) is one of this part's; else false. */
	boolean handle(Server.Request request, String path) throws Exception {
		return false;
	}
}
