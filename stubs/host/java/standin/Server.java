package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A small HTTP(S) server on the loopback address: each request is logged and handed to {@link #handle}.
 */
abstract class Server {
	/** Requests being answered now, by any stand-in, and when the last answer went out. */
	static final java.util.concurrent.atomic.AtomicInteger busy = new java.util.concurrent.atomic.AtomicInteger();
	static volatile long lastAnswer;
	private HttpServer server;

	void start(int port, boolean https) throws Exception {
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
		if (https) {
			HttpsServer secure = HttpsServer.create(address, 0);
			KeyStore keys = KeyStore.getInstance("PKCS12");
			char[] password = "standin".toCharArray();
			try (FileInputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/standin.p12"))) {
				keys.load(in, password);
			}
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(keys, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(factory.getKeyManagers(), null, null);
			secure.setHttpsConfigurator(new HttpsConfigurator(context));
			server = secure;
		} else {
			server = HttpServer.create(address, 0);
		}
		server.createContext("/", exchange -> {
			busy.incrementAndGet();
			try {
				Request request = new Request(exchange);
				System.out.println("[" + getClass().getSimpleName() + "] " + request.method + " " + exchange.getRequestURI());
				handle(request);
			} catch (Exception e) {
				e.printStackTrace(System.out);
				reply(exchange, 500, "text/plain", String.valueOf(e));
			} finally {
				exchange.close();
				lastAnswer = System.nanoTime();
				busy.decrementAndGet();
			}
		});
		server.start();
	}

	void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	abstract void handle(Request request) throws Exception;

	static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
	}

	/** One request: method, path, and its parameters from the query and a form body. */
	static final class Request {
		final HttpExchange exchange;
		final String method;
		final String path;
		final String body;
		final Map<String, String> params = new LinkedHashMap<>();

		Request(HttpExchange exchange) throws IOException {
			this.exchange = exchange;
			this.method = exchange.getRequestMethod();
			this.path = exchange.getRequestURI().getPath();
			this.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			parse(exchange.getRequestURI().getRawQuery());
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
				parse(body);
			}
		}

		private void parse(String query) {
			if (query == null || query.isEmpty()) {
				return;
			}
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}

		String param(String name) {
			return params.get(name);
		}

		String header(String name) {
			return exchange.getRequestHeaders().getFirst(name);
		}

		void json(int status, String body) throws IOException {
			reply(exchange, status, "application/json", body);
		}

		void html(String body) throws IOException {
			reply(exchange, 200, "text/html", body);
		}
	}
}
