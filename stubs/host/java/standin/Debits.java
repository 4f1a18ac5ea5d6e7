package standin;

/**
 * The platform stand-in's debit transactions: created for the game server, authorized or cancelled by
 * the app.
 */
public final class Debits {
	private final SignIn signIn;
	private final Bank bank;

	Debits(SignIn signIn, Bank bank) {
		this.signIn = signIn;
		this.bank = bank;
	}

	/** Answers the request when PATH (after /1/APP_ID/) is one of this part's; else false. */
	boolean handle(Server.Request request, String path) throws Exception {
		return false;
	}
}
