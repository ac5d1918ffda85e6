// Stand-in for Twitter's API (a sign-in service that can't be had here): answers the OAuth 1.0a
// token requests and records each posted status. useAsTwitterApi() points twitter4j's own URL
// settings (system properties) at it. Opening the authorization URL approves at once and redirects
// to the app's callback with a verifier, as Twitter does after the user approves.
package twitter.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterServer {
	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	private final HttpServer server;
	private final String screenName;
	private final Map<String, String> callbacks = new HashMap<>();
	private final Map<String, String> verifiers = new HashMap<>();
	private final Map<String, String> accessTokens = new HashMap<>();
	private final List<String> statuses = new ArrayList<>();

	public TwitterServer(int port, String screenName) throws IOException {
		this.screenName = screenName;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void useAsTwitterApi() {
		System.setProperty("twitter4j.restBaseURL", baseUrl() + "1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", baseUrl() + "oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", baseUrl() + "oauth/authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", baseUrl() + "oauth/access_token");
	}

	public void stop() {
		server.stop(0);
	}

	// The statuses posted so far, as "screen name: text"
	public synchronized List<String> statuses() {
		return new ArrayList<>(statuses);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> oauth = new HashMap<>();
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		Matcher matcher = OAUTH_PARAM.matcher(header == null ? "" : header);
		while (matcher.find())
			oauth.put(matcher.group(1), decode(matcher.group(2)));
		// The OAuth signature, nonce, timestamp and consumer key are read along with the other
		// parameters but never checked, whereas Twitter rejects a request whose signature does not
		// verify.
		oauth.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String token = oauth.get("oauth_token");
		switch (exchange.getRequestURI().getPath()) {
		case "/oauth/request_token":
			String requestToken = UUID.randomUUID().toString();
			callbacks.put(requestToken, oauth.get("oauth_callback"));
			send(exchange, 200, "oauth_token=" + requestToken + "&oauth_token_secret="
					+ UUID.randomUUID() + "&oauth_callback_confirmed=true");
			break;
		case "/oauth/authorize":
			Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
			String callback = callbacks.get(query.get("oauth_token"));
			if (callback == null) {
				send(exchange, 401, "unknown request token");
				break;
			}
			String verifier = UUID.randomUUID().toString();
			verifiers.put(query.get("oauth_token"), verifier);
			exchange.getResponseHeaders().add("Location", callback + "?oauth_token="
					+ query.get("oauth_token") + "&oauth_verifier=" + verifier);
			send(exchange, 302, "");
			break;
		case "/oauth/access_token":
			if (token == null || !oauth.getOrDefault("oauth_verifier", "").equals(verifiers.remove(token))) {
				send(exchange, 401, "not authorized");
				break;
			}
			String accessToken = UUID.randomUUID().toString();
			accessTokens.put(accessToken, screenName);
			// user_id is always 1 here, where Twitter returns the account's own id.
			send(exchange, 200, "oauth_token=" + accessToken + "&oauth_token_secret="
					+ UUID.randomUUID() + "&user_id=1&screen_name=" + screenName);
			break;
		case "/1.1/statuses/update.json":
			String user = accessTokens.get(token);
			String text = oauth.get("status");
			if (user == null || text == null) {
				send(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
				break;
			}
			// Duplicate and over-long statuses are recorded too; Twitter refuses a status that
			// repeats a recent one or passes its length limit.
			statuses.add(user + ": " + text);
			// The id is the count of statuses posted here, and the reply carries only id and text
			// rather than Twitter's full tweet object.
			send(exchange, 200, "{\"id\":" + statuses.size() + ",\"text\":\""
					+ text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
			break;
		default:
			send(exchange, 404, "");
		}
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> values = new HashMap<>();
		for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0)
				values.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
		}
		return values;
	}

	private static String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream output = exchange.getResponseBody()) {
			output.write(bytes);
		}
	}
}
