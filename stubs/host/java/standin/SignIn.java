package standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The platform stand-in's sign-in part: users, sessions and auth tokens, password reset, OAuth
 * authorization and the analytics events. It holds the registered users (and those named by
 * -Dstandin.users=GAMERTAG:PASSWORD:EMAIL,...), and the tokens it gave each sign-in: the auth token
 * the app keeps to resume, the OAuth1 access token it signs with and the OAuth2 token of the bank.
 * Signed requests must carry the app's consumer key (-Dstandin.consumerKey, else strings.xml's).
 */
public final class SignIn {
	/** A registered user; the id is numeric, as the app's analytics needs. */
	static final class User {
		final String id;
		final String gamertag;
		final String email;
		final String password;

		User(String id, String gamertag, String email, String password) {
			this.id = id;
			this.gamertag = gamertag;
			this.email = email;
			this.password = password;
		}
	}

	public volatile String consumerKey = System.getProperty("standin.consumerKey", "plumberry-consumer-key");
	/** The analytics events received, in order. */
	public final List<JSONObject> events = new CopyOnWriteArrayList<>();

	private final Map<String, User> users = new HashMap<>();
	private final Map<String, User> authTokens = new HashMap<>();
	private final Map<String, User> accessTokens = new HashMap<>();
	private final Map<String, User> oauth2Tokens = new HashMap<>();
	/** Request tokens given to the game server, and for each authorized one its verifier and user. */
	private final Map<String, String> verifiers = new HashMap<>();
	private final Map<String, User> authorizers = new HashMap<>();
	private int lastId = 10000;

	SignIn() {
		for (String user : System.getProperty("standin.users", "").split(",")) {
			String[] fields = user.split(":", 3);
			if (fields.length == 3) {
				register(fields[0], fields[1], fields[2]);
			}
		}
	}

	/** Registers a user as the sign-up does; returns the user's id. */
	public synchronized String register(String gamertag, String password, String email) {
		User user = new User(String.valueOf(++lastId), gamertag, email, password);
		users.put(gamertag.toLowerCase(Locale.ROOT), user);
		System.out.println("[SignIn] user " + user.id + " registered: " + gamertag + " <" + email + ">");
		return user.id;
	}

	/** Answers the request when PATH (after /1/APP_ID/) is one of this part's; else false. */
	boolean handle(Server.Request request, String path) throws Exception {
		if (path.equals("analytics/events")) {
			JSONArray sent = new JSONObject(request.body).getJSONArray("events");
			for (int i = 0; i < sent.length(); i++) {
				events.add(sent.getJSONObject(i));
				System.out.println("[SignIn] analytics event " + sent.getJSONObject(i));
			}
			request.json(200, "{\"success\":true}");
			return true;
		}
		if (!List.of("session", "users", "users/validate", "users/reset_password", "oauth/authorize").contains(path)) {
			return false;
		}
		Map<String, String> oauth = oauthHeader(request);
		// Only the consumer key is compared. oauth_signature, oauth_timestamp and oauth_nonce go
		// unchecked, unlike an OAuth 1.0 provider, which rejects a request whose signature does
		// not verify.
		if (!consumerKey.equals(oauth.get("oauth_consumer_key"))) {
			request.json(401, failure(401, "Invalid consumer key."));
			return true;
		}
		synchronized (this) {
			switch (path) {
				case "session":
					session(request);
					break;
				case "users":
					create(request);
					break;
				case "users/validate":
					validate(request);
					break;
				case "users/reset_password":
					User owner = byEmail(request.param("email"));
					System.out.println("[SignIn] password reset for " + request.param("email") + (owner == null ? ": unknown" : ": mail sent"));
					request.json(200, owner == null ? failure(108, "No account uses that email address.") : "{\"success\":true}");
					break;
				default:
					authorize(request, accessTokens.get(oauth.get("oauth_token")));
			}
		}
		return true;
	}

	/** POST session: with gamertag and password, or with the auth token of an earlier sign-in. */
	private void session(Server.Request request) throws Exception {
		String authToken = request.param("auth_token");
		User user;
		if (authToken != null) {
			user = authTokens.get(authToken);
			if (user == null) {
				request.json(200, failure(100, "Your session has expired. Please log in again."));
				return;
			}
		} else {
			user = users.get(String.valueOf(request.param("gamertag")).toLowerCase(Locale.ROOT));
			if (user == null || !user.password.equals(request.param("password"))) {
				request.json(200, failure(101, "Incorrect Ralnevan name or password."));
				return;
			}
		}
		request.json(200, signedIn(user));
	}

	/** POST users: the sign-up, which signs the new user in. */
	private void create(Server.Request request) throws Exception {
		String gamertag = request.param("user[gamertag]");
		String password = request.param("user[password]");
		if (gamertag == null || password == null || users.containsKey(gamertag.toLowerCase(Locale.ROOT))) {
			request.json(200, failure(105, "That Ralnevan name is already taken."));
		} else if (byEmail(request.param("user[email]")) != null) {
			request.json(200, failure(106, "That email address is already in use."));
		} else if (!password.equals(request.param("user[password_confirmation]"))) {
			request.json(200, failure(107, "Password confirmation does not match."));
		} else {
			register(gamertag, password, request.param("user[email]"));
			request.json(200, signedIn(users.get(gamertag.toLowerCase(Locale.ROOT))));
		}
	}

	/** POST users/validate field=gamertag|email: a taken gamertag comes back with three free ones. */
	private void validate(Server.Request request) throws Exception {
		String value = String.valueOf(request.param("value"));
		if (!"gamertag".equals(request.param("field"))) {
			request.json(200, byEmail(value) == null ? "{\"success\":true}" : failure(106, "That email address is already in use."));
			return;
		}
		if (!users.containsKey(value.toLowerCase(Locale.ROOT))) {
			request.json(200, "{\"success\":true}");
			return;
		}
		List<String> suggestions = new ArrayList<>();
		String base = value.length() > 12 ? value.substring(0, 12) : value;
		for (int i = 1; suggestions.size() < 3; i++) {
			if (!users.containsKey((base + i).toLowerCase(Locale.ROOT))) {
				suggestions.add(base + i);
			}
		}
		request.json(200, new JSONObject(failure(105, "That Ralnevan name is already taken."))
				.put("suggestions", new JSONArray(suggestions)).toString());
	}

	/** POST oauth/authorize: the signed-in user (by the request's access token) approves a request token. */
	private void authorize(Server.Request request, User user) throws Exception {
		String token = request.param("oauth_token");
		if (user == null) {
			request.json(401, failure(401, "Invalid access token."));
		} else if (!"1".equals(request.param("authorize")) || token == null || !verifiers.containsKey(token)) {
			request.json(200, failure(400, "Unknown request token."));
		} else {
			String verifier = UUID.randomUUID().toString();
			verifiers.put(token, verifier);
			authorizers.put(token, user);
			request.json(200, new JSONObject().put("success", true).put("oauth_verifier", verifier).toString());
		}
	}

	/** A new request token, as the game server hands out for the user to authorize. */
	synchronized String requestToken() {
		String token = UUID.randomUUID().toString();
		verifiers.put(token, null);
		return token;
	}

	/** The id of the user who authorized the request token with this verifier, once; else null. */
	synchronized String authorizedUser(String token, String verifier) {
		if (token == null || verifier == null || !verifier.equals(verifiers.get(token))) {
			return null;
		}
		verifiers.remove(token);
		return authorizers.remove(token).id;
	}

	/**
	 * The id of the user whom the request's OAuth2 token ("Authorization: bearer: TOKEN", the
	 * session's oauth2_token) was given to; null when none. The bank asks it.
	 */
	synchronized String userOfOAuth2(Server.Request request) {
		String header = request.header("Authorization");
		User user = header != null && header.startsWith("bearer: ") ? oauth2Tokens.get(header.substring(8)) : null;
		return user == null ? null : user.id;
	}

	/** Signs the user in: new tokens, and the reply the app's SessionHandler reads. */
	private String signedIn(User user) throws Exception {
		String authToken = UUID.randomUUID().toString();
		String accessToken = UUID.randomUUID().toString();
		String oauth2Token = UUID.randomUUID().toString();
		authTokens.put(authToken, user);
		accessTokens.put(accessToken, user);
		oauth2Tokens.put(oauth2Token, user);
		System.out.println("[SignIn] user " + user.id + " (" + user.gamertag + ") signed in");
		return new JSONObject().put("success", true).put("user_id", user.id).put("auth_token", authToken)
				.put("oauth_token", accessToken).put("oauth_secret", UUID.randomUUID().toString())
				.put("oauth2_token", oauth2Token)
				.put("profile", new JSONObject().put("gamertag", user.gamertag).put("email", user.email)).toString();
	}

	private User byEmail(String email) {
		for (User user : users.values()) {
			if (user.email.equalsIgnoreCase(String.valueOf(email))) {
				return user;
			}
		}
		return null;
	}

	/** The fields of an "Authorization: OAuth k="v",..." header, decoded. */
	private static Map<String, String> oauthHeader(Server.Request request) {
		Map<String, String> fields = new HashMap<>();
		String header = request.header("Authorization");
		if (header != null && header.startsWith("OAuth ")) {
			for (String field : header.substring(6).split(",")) {
				String[] kv = field.trim().split("=", 2);
				if (kv.length == 2) {
					fields.put(kv[0], URLDecoder.decode(kv[1].replace("\"", ""), StandardCharsets.UTF_8));
				}
			}
		}
		return fields;
	}

	private static String failure(int error, String message) throws Exception {
		return new JSONObject().put("success", false).put("error", error).put("error_msg", message).toString();
	}
}
