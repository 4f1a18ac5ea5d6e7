package standin;

/**
 * The platform stand-in's sign-in part: users, sessions and auth tokens, password reset, OAuth
 * authorization and the analytics events.
 */
public final class SignIn {
	/** Answers the request when PATH (after /1/APP_ID/) is one of this part's; else false. */
	boolean handle(Server.Request request, String path) throws Exception {
		return false;
	}
}
