/*
 * Stand-in for the app's own web backend, which has no host here. A small HTTP server on this
 * machine (the JDK's built-in one) answering the POSTs that BillingManager and IabManager send,
 * and keeping what it was sent. For the start runner and the tests only; not part of the app.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {
	/** Every request in order: its form fields, and its path under "path". */
	private final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** Payloads made by the create URL and not yet deleted. */
	public final Set<String> payloads = Collections.synchronizedSet(new HashSet<String>());
	private final Set<String> recordedTokens = new HashSet<String>();
	private final HttpServer server;

	/** Listens on localhost at port (0 takes a free one). */
	public Backend(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	/** The requests sent to path, oldest first. */
	public List<Map<String, String>> receivedAt(String path) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		synchronized (received) {
			for (Map<String, String> form : received) {
				if (path.equals(form.get("path"))) {
					list.add(form);
				}
			}
		}
		return list;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		form.put("path", path);
		received.add(form);

		String answer;
		if (path.equals("/conf") || path.equals("/subs")) {
			// A receipt is recorded once: its token's first arrival is YES, any later one NO.
			String purchase = form.getOrDefault("purchase", "");
			boolean isNew;
			synchronized (recordedTokens) {
				isNew = recordedTokens.add(jsonString(purchase, "purchaseToken"));
			}
			answer = (isNew ? "YES|" : "NO|") + url("/page/" + jsonString(purchase, "productId"));
		} else if (path.equals("/create")) {
			String payload = form.get("product_id") + "-" + UUID.randomUUID();
			payloads.add(payload);
			answer = "OK:" + payload;
		} else if (path.equals("/delete")) {
			payloads.remove(form.get("dev_payload"));
			answer = "OK";
		} else {
			answer = "<html><body>" + path + "</body></html>";
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String jsonString(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : "";
	}
}
