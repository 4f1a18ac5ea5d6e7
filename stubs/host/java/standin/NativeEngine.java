package standin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieSyncManager;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.JNIProxy.NativeToJavaFunctions;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.ww.a768.Plumberry_Acres_Android.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the JP game's native engine, whose library is not rebuilt here: the side of JNIProxy
 * that drives the SDK in the JP region. {@link Shadow} puts it behind JNIProxy's native methods
 * (register it with @Config(shadows = NativeEngine.Shadow.class, instrumentedPackages =
 * "com.ralnevan.android")). It answers the SDK's questions (its web host and URLs, the IAB API:
 * JpServer's names in stubs/hosts), keeps what Java sends it (the platform listeners' ids, the
 * user id, the OAuth token), does the social API requests at JpServer, and calls back into Java as
 * the engine does (JNIProxy.callJava, JNIProxy.onCompleteSocialAPIRequest).
 */
public final class NativeEngine {
	public static final String WEB_HOST = "jp-sandbox.games.example";
	private static NativeEngine instance = new NativeEngine();

	/** What Java sent: callNative's, callNativeJPLogin's and sendSocialAPIRequest's messages, in order. */
	public final List<JSONObject> natives = new CopyOnWriteArrayList<>();
	public final List<JSONObject> logins = new CopyOnWriteArrayList<>();
	public final List<JSONObject> socials = new CopyOnWriteArrayList<>();
	/** The platform listeners' ids, which the engine's ON_LOGIN_* calls name. */
	public final List<String> listeners = new ArrayList<>();
	public String userId;
	public String token;
	public String tokenSecret;
	private boolean loggedIn;

	public static NativeEngine get() {
		return instance;
	}

	/**
	 * The JP game starts on ACTIVITY, its host: the game readies the web views' cookies, hands the
	 * SDK its resources (the splash layout, the web dialog's close button, the balance icon) and
	 * initializes it, as apps do; then its engine starts, which initializes the SDK's Java part for
	 * the JP region.
	 */
	public static NativeEngine startGame(Activity activity) {
		Context app = RuntimeEnvironment.getApplication();
		CookieSyncManager.createInstance(activity);
		Ralnevan.registerResources(R.layout.ralnevan_splash_us, R.drawable.ralnevan_close, R.drawable.ralnevan_coin_blue,
				R.drawable.ralnevan_coin_white);
		Ralnevan.initialize(Ralnevan.Region.JP, Ralnevan.ServerMode.SANDBOX, app.getString(R.string.consumerKey),
				app.getString(R.string.consumerSecret), app.getString(R.string.appId), activity);
		instance = new NativeEngine();
		instance.callJava(NativeToJavaFunctions.INITIALIZE_JAVA, "region", Ralnevan.Region.JP.ordinal(),
				"server_mode", Ralnevan.ServerMode.SANDBOX.ordinal(), "consumer_key", app.getString(R.string.consumerKey),
				"consumer_secret", app.getString(R.string.consumerSecret), "app_id", app.getString(R.string.appId),
				"market_code", "amkt");
		return instance;
	}

	/** The engine calls Java: JNIProxy.callJava with the method's code and these keys and values. */
	public void callJava(NativeToJavaFunctions method, Object... keysAndValues) {
		try {
			JSONObject json = new JSONObject().put("method", method.ordinal());
			for (int i = 0; i < keysAndValues.length; i += 2) {
				json.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
			System.out.println("[engine] callJava " + method + " " + json);
			JNIProxy.callJava(json.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The messages of this method (of NativeFunctions, JPLoginFunctions or SocialAPIs) Java sent. */
	public List<JSONObject> calls(Enum<?> method) {
		List<JSONObject> sent = method instanceof JNIProxy.NativeFunctions ? natives
				: method instanceof JNIProxy.JPLoginFunctions ? logins : socials;
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject json : sent) {
			if (json.optInt("method") == method.ordinal()) {
				found.add(json);
			}
		}
		return found;
	}

	private void toListeners(NativeToJavaFunctions method, Object... keysAndValues) {
		for (String id : new ArrayList<>(listeners)) {
			Object[] all = new Object[keysAndValues.length + 2];
			all[0] = "request_id";
			all[1] = id;
			System.arraycopy(keysAndValues, 0, all, 2, keysAndValues.length);
			callJava(method, all);
		}
	}

	private String answerNative(String param) throws JSONException {
		JSONObject json = new JSONObject(param);
		natives.add(json);
		JNIProxy.NativeFunctions method = JNIProxy.NativeFunctions.values()[json.getInt("method")];
		System.out.println("[engine] callNative " + method + " " + param);
		switch (method) {
			case GET_WEB_HOST:
				return WEB_HOST;
			case GET_WEB_URL:
				return "http://sp." + WEB_HOST;
			case GET_SSL_WEB_URL:
				return "https://ssl.sp." + WEB_HOST;
			case GET_IAB_API_URL:
				return "http://iab." + WEB_HOST;
			case ADD_PLATFORM_LISTENER:
				listeners.add(json.getString("request_id"));
				break;
			case REMOVE_PLATFORM_LISTENER:
				listeners.remove(json.optString("request_id"));
				break;
			case LOGIN_DIALOG_ON_CANCEL:
				toListeners(NativeToJavaFunctions.ON_LOGIN_CANCEL);
				break;
			case LOGIN_DIALOG_ON_ERROR:
				JSONObject error = json.getJSONObject("error");
				toListeners(NativeToJavaFunctions.ON_LOGIN_ERROR, "code", error.getInt("code"), "description", error.getString("description"));
				break;
			default:
		}
		return null;
	}

	private String answerJPLogin(String param) throws JSONException {
		JSONObject json = new JSONObject(param);
		logins.add(json);
		JNIProxy.JPLoginFunctions method = JNIProxy.JPLoginFunctions.values()[json.getInt("method")];
		System.out.println("[engine] callNativeJPLogin " + method + " " + param);
		switch (method) {
			case SET_USER_ID:
				userId = json.getString("user_id");
				break;
			case ON_LOGIN_REQUIRED:
				toListeners(NativeToJavaFunctions.ON_LOGIN_REQUIRED);
				break;
			case PARSE_CREDENTIALS_INFO:
				// The credentials of a kept login: Java keeps the token to sign with.
				JSONObject credentials = new JSONObject(json.getString("credentials_info"));
				callJava(NativeToJavaFunctions.ON_SET_AUTH_TOKEN, "token", credentials.getString("token"),
						"token_secret", credentials.getString("token_secret"), "expires_in", credentials.getInt("expires_in"));
				break;
			case ON_TOKEN_UPDATED:
				token = json.getString("token");
				tokenSecret = json.getString("token_secret");
				callJava(NativeToJavaFunctions.ON_SET_AUTH_TOKEN, "token", token, "token_secret", tokenSecret,
						"expires_in", json.getInt("expires_in"));
				if (!loggedIn) {
					loggedIn = true;
					toListeners(NativeToJavaFunctions.ON_LOGIN_COMPLETE, "user_id", userId);
				}
				break;
			case DELETE_USER_SESSION:
				userId = null;
				token = null;
				tokenSecret = null;
				loggedIn = false;
				break;
			default:
		}
		return "{}";
	}

	/** Sends the request to JpServer's social API with the user's token; the answer comes back later. */
	private void takeSocialRequest(String param) throws JSONException {
		JSONObject json = new JSONObject(param);
		socials.add(json);
		String api = JNIProxy.SocialAPIs.values()[json.getInt("method")].name();
		String requestId = json.getString("request_id");
		String bearer = token;
		System.out.println("[engine] sendSocialAPIRequest " + api + " " + param);
		Handler main = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			String reply;
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL("http://sp." + WEB_HOST + "/_api_social?api=" + api).openConnection();
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				connection.setRequestProperty("Authorization", "Bearer " + bearer);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(param.getBytes(StandardCharsets.UTF_8));
				}
				try (InputStream in = connection.getInputStream()) {
					reply = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).put("request_id", requestId).toString();
				}
			} catch (Exception e) {
				reply = "{\"request_id\":\"" + requestId + "\",\"error\":{\"code\":-1,\"description\":\"" + e + "\"}}";
			}
			String answer = reply;
			main.post(() -> {
				System.out.println("[engine] onCompleteSocialAPIRequest " + answer);
				JNIProxy.onCompleteSocialAPIRequest(answer);
			});
		}).start();
	}

	/** JNIProxy's native methods, played by the engine. */
	@Implements(JNIProxy.class)
	public static final class Shadow {
		@Implementation
		public static String callNative(String param) {
			try {
				return instance.answerNative(param);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}

		@Implementation
		public static String callNativeJPLogin(String param) {
			try {
				return instance.answerJPLogin(param);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}

		@Implementation
		public static void sendSocialAPIRequest(String param) {
			try {
				instance.takeSocialRequest(param);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}

		@Implementation
		public static void tick() {
		}
	}
}
