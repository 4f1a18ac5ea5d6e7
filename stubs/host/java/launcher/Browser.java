package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowWebView;

/**
 * The web engine's part, which Robolectric's WebView does not play: when the app tells a web view to
 * load a page, the page is fetched (with the web view's cookies), and the app's own WebViewClient
 * hears the page start and finish, or the load error. The page's links and its bridge calls are
 * played on the user's command.
 */
public class Browser {
	/**
	 * A regex over the raw markup, not a parser as in a web engine: only <a tags with a
	 * double-quoted href are listed.
	 */
	private static final Pattern LINK = Pattern.compile("<a [^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>", Pattern.DOTALL);
	/**
	 * No page script runs here, unlike a real WebView: of a javascript: address only this pattern
	 * is read, a bridge's sendMessage followed by return window.NAME.
	 */
	private static final Pattern ASKED = Pattern.compile("(\\w+)\\.sendMessage\\(.*?return (window\\.[\\w.]+);", Pattern.DOTALL);
	private final Map<WebView, Seen> played = new WeakHashMap<>();
	private final Map<WebView, String> texts = new WeakHashMap<>();

	/** Of one web view: the last address it was told to load, its reloads and goBacks, its page. */
	private static final class Seen {
		String url;
		int reloads;
		int backs;
		String page;
		String html = "";
	}

	/**
	 * Plays what the app told each web view: a new address is a page load (kept in the view's
	 * history); goBack loads the history's page, reload the page again. A javascript: address is
	 * the app's script for the page: of the last one the page finished with, only the page's answer
	 * to the app's bridge is played.
	 */
	void playLoads(List<WebView> webViews) throws Exception {
		for (WebView view : webViews) {
			ShadowWebView web = shadowOf(view);
			Seen seen = played.computeIfAbsent(view, v -> new Seen());
			String url = web.getLastLoadedUrl();
			boolean back = web.getGoBackInvocations() != seen.backs;
			boolean reload = web.getReloadInvocations() != seen.reloads;
			seen.backs = web.getGoBackInvocations();
			seen.reloads = web.getReloadInvocations();
			if (url != null && !url.equals(seen.url)) {
				seen.url = url;
				if (!url.startsWith("javascript:")) {
					if (!url.equals(seen.page)) {
						// the page's own address again replaces its entry, as the web engine does
						web.pushEntryToHistory(url);
					}
					play(view, url);
				}
			} else if (back || reload && seen.page != null) {
				play(view, back ? view.getUrl() : seen.page);
			}
		}
	}

	/** The page's script answers the app's question through the bridge: the value the page sets, else false. */
	private static void answer(WebView view, String script, String html) throws Exception {
		Matcher asked = ASKED.matcher(script);
		Object bridge = asked.find() ? shadowOf(view).getJavascriptInterface(asked.group(1)) : null;
		if (bridge != null) {
			Matcher set = Pattern.compile(Pattern.quote(asked.group(2)) + "\\s*=\\s*(\\w+)").matcher(html);
			String value = set.find() ? set.group(1) : "false";
			System.out.println("[web] the page answers " + asked.group(2) + " = " + value);
			bridge.getClass().getMethod("sendMessage", String.class).invoke(bridge, value);
		}
	}

	private void play(WebView view, String url) throws Exception {
		WebViewClient client = shadowOf(view).getWebViewClient();
		Seen seen = played.get(view);
		seen.page = url;
		seen.html = "";
		System.out.println("[web] loading " + url);
		if (client != null) {
			client.onPageStarted(view, url, null);
		}
		try {
			seen.html = fetch(view, url);
			texts.put(view, text(seen.html));
			if (client != null) {
				client.onPageFinished(view, url);
			}
		} catch (Redirect redirect) {
			redirected(view, client, url, redirect.getMessage());
		} catch (Exception e) {
			texts.put(view, "");
			System.out.println("[web] load error " + e);
			// Every failure, HTTP 400 and up included, gives onReceivedError with ERROR_CONNECT
			// and no onPageFinished; a real WebView reports a status through onReceivedHttpError
			// and still finishes the page.
			if (client != null) {
				client.onReceivedError(view, WebViewClient.ERROR_CONNECT, e.toString(), url);
			}
		}
		String script = shadowOf(view).getLastLoadedUrl();
		if (script.startsWith("javascript:")) {
			seen.url = script;
			answer(view, script, seen.html);
		}
	}

	/**
	 * The server sent the page to an address the connection does not follow (another scheme, such
	 * as ngcore://): the web engine asks the app's client, then follows it unless the client took it.
	 */
	private static void redirected(WebView view, WebViewClient client, String url, String location) {
		System.out.println("[web] redirected to " + location);
		String before = shadowOf(view).getLastLoadedUrl();
		if (client == null || !client.shouldOverrideUrlLoading(view, location)) {
			view.loadUrl(location);
			return;
		}
		String asked = shadowOf(view).getLastLoadedUrl();
		client.onPageFinished(view, url);
		if (!asked.equals(before)) {
			// a script the client runs on the finished page does not stop the load it asked for
			view.loadUrl(asked);
		}
	}

	/** A redirect to LOCATION (the message). */
	private static final class Redirect extends java.io.IOException {
		Redirect(String location) {
			super(location);
		}
	}

	private static String fetch(WebView view, String url) throws Exception {
		if (url.startsWith("file:///android_asset/")) {
			try (InputStream in = view.getContext().getAssets().open(url.substring("file:///android_asset/".length()))) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		String cookie = CookieManager.getInstance().getCookie(url);
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
		for (int i = 1; connection.getHeaderFieldKey(i) != null; i++) {
			if (connection.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
				CookieManager.getInstance().setCookie(url, connection.getHeaderField(i));
			}
		}
		if (connection.getResponseCode() / 100 == 3 && connection.getHeaderField("Location") != null) {
			throw new Redirect(connection.getHeaderField("Location"));
		}
		if (connection.getResponseCode() >= 400) {
			throw new java.io.IOException("HTTP " + connection.getResponseCode());
		}
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The page's words, and its links as "(link) words -> address". */
	private static String text(String html) {
		StringBuilder out = new StringBuilder();
		Matcher links = LINK.matcher(html);
		String body = html.replaceAll("(?s)<(script|style)[^>]*>.*?</\\1>", " ");
		for (String line : body.replaceAll("<[^>]*>", "\n").split("\n")) {
			if (!line.trim().isEmpty()) {
				out.append("    ").append(line.trim()).append('\n');
			}
		}
		while (links.find()) {
			out.append("    (link) ").append(links.group(2).replaceAll("<[^>]*>", "").trim()).append(" -> ").append(links.group(1)).append('\n');
		}
		return out.toString();
	}

	/** The address of the page the web view shows. */
	String pageOf(WebView view) {
		Seen seen = played.get(view);
		return seen == null ? null : seen.page;
	}

	String textOf(WebView view) {
		String text = texts.get(view);
		return text == null ? "" : text;
	}

	/** The user follows a link, or the page navigates, to the given address. */
	void navigate(List<WebView> webViews, String url) {
		if (webViews.isEmpty()) {
			System.out.println("[web] no page on the screen");
			return;
		}
		WebView view = webViews.get(webViews.size() - 1);
		String current = played.containsKey(view) ? played.get(view).page : null;
		if (current != null && current.startsWith("http") && !url.contains(":")) {
			url = URI.create(current).resolve(url).toString();
		}
		WebViewClient client = shadowOf(view).getWebViewClient();
		if (client == null || !client.shouldOverrideUrlLoading(view, url)) {
			view.loadUrl(url);
		}
	}

	/** The page's script calls a bridge method: "name.method [argument]". */
	void callBridge(List<WebView> webViews, String call) throws Exception {
		String[] parts = call.split("\\s+", 2);
		String[] target = parts[0].split("\\.", 2);
		for (int i = webViews.size() - 1; i >= 0; i--) {
			Object bridge = shadowOf(webViews.get(i)).getJavascriptInterface(target[0]);
			if (bridge == null) {
				continue;
			}
			for (Method method : bridge.getClass().getMethods()) {
				if (method.getName().equals(target[1])) {
					Object result = method.getParameterCount() == 0 ? method.invoke(bridge) : method.invoke(bridge, parts.length > 1 ? parts[1] : "");
					System.out.println("[web] " + parts[0] + " returned " + result);
					return;
				}
			}
		}
		System.out.println("[web] no bridge method " + parts[0]);
	}
}
