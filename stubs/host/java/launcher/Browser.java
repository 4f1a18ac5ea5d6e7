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

/**
 * The web engine's part, which Robolectric's WebView does not play: when the app tells a web view to
 * load a page, the page is fetched (with the web view's cookies), and the app's own WebViewClient
 * hears the page start and finish, or the load error. The page's links and its bridge calls are
 * played on the user's command.
 */
public class Browser {
	private static final Pattern LINK = Pattern.compile("<a [^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>", Pattern.DOTALL);
	private final Map<WebView, String> played = new WeakHashMap<>();
	private final Map<WebView, String> texts = new WeakHashMap<>();

	void playLoads(List<WebView> webViews) {
		for (WebView view : webViews) {
			String url = shadowOf(view).getLastLoadedUrl();
			String key = url + "#" + shadowOf(view).getReloadInvocations();
			if (url != null && !key.equals(played.get(view))) {
				played.put(view, key);
				play(view, url);
			}
		}
	}

	private void play(WebView view, String url) {
		WebViewClient client = shadowOf(view).getWebViewClient();
		System.out.println("[web] loading " + url);
		if (client != null) {
			client.onPageStarted(view, url, null);
		}
		try {
			texts.put(view, text(fetch(view, url)));
			if (client != null) {
				client.onPageFinished(view, url);
			}
		} catch (Exception e) {
			texts.put(view, "");
			System.out.println("[web] load error " + e);
			if (client != null) {
				client.onReceivedError(view, WebViewClient.ERROR_CONNECT, e.toString(), url);
			}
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
		String current = shadowOf(view).getLastLoadedUrl();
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
