// Stand-in for the episodes server (http://episodes-server.example/, which can't be had here).
// The app reaches it unchanged through the JVM's http.proxyHost/http.proxyPort settings pointing
// at this server on 127.0.0.1. The catalogue is the data folder beside this file: one folder
// episode_N per episode, holding its page images. Purchases, local deletes and device tokens are
// kept per UDID while the server runs.
package episodes.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EpisodesServer {
	public static final File DATA = new File("stubs/episodes/server/data");
	private static final String IMAGES = "/episodes/";

	private final File data;
	private final HttpServer server;
	private final Map<String, Set<String>> purchases = new HashMap<>();
	private final Map<String, Set<String>> localDeletes = new HashMap<>();
	private final Map<String, String> deviceTokens = new HashMap<>();

	// port 0 takes a free port
	public EpisodesServer(File data, int port) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	// Makes this JVM's HTTP requests to the episodes server go here
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized Set<String> purchases(String udid) {
		return new HashSet<>(set(purchases, udid));
	}

	public synchronized Set<String> localDeletes(String udid) {
		return new HashSet<>(set(localDeletes, udid));
	}

	public synchronized String deviceToken(String udid) {
		return deviceTokens.get(udid);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.startsWith(IMAGES)) {
				File file = new File(data, path.substring(IMAGES.length()));
				if (!file.isFile() || path.contains("..")) {
					send(exchange, 404, new byte[0]);
					return;
				}
				send(exchange, 200, Files.readAllBytes(file.toPath()));
				return;
			}
			JsonObject request = JsonParser.parseReader(new InputStreamReader(
					exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
			JsonObject answer;
			synchronized (this) {
				switch (path) {
				case "/web-services/list-episodes.php":
					answer = listEpisodes(request);
					break;
				case "/web-services/list-episodes-images.php":
					answer = listImages(text(request, "episodeId"));
					break;
				case "/web-services/download-episode.php":
					answer = download(text(request, "udid"), text(request, "episode_num"));
					break;
				case "/web-services/locally_deleted_episodes.php":
					set(localDeletes, text(request, "udid")).add(text(request, "episodeId"));
					answer = answer("0", "Deleted locally.");
					break;
				default:
					send(exchange, 404, new byte[0]);
					return;
				}
			}
			send(exchange, 200, new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			send(exchange, 400, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
		}
	}

	private JsonObject listEpisodes(JsonObject request) {
		String udid = text(request, "udid");
		if (request.has("device_token"))
			deviceTokens.put(udid, text(request, "device_token"));
		JsonArray result = new JsonArray();
		for (int number : episodes()) {
			JsonObject episode = new JsonObject();
			episode.addProperty("episode_number", String.valueOf(number));
			episode.addProperty("status", 1);
			episode.addProperty("downloaded", set(purchases, udid).contains(String.valueOf(number)) ? 1 : 0);
			result.add(episode);
		}
		JsonObject answer = answer("0", "Episodes listed.");
		answer.add("result", result);
		return answer;
	}

	private JsonObject listImages(String episodeId) {
		File[] pages = new File(data, "episode_" + episodeId).listFiles();
		if (pages == null || pages.length == 0)
			return answer("1", "No such episode.");
		Arrays.sort(pages);
		JsonArray result = new JsonArray();
		for (int i = 0; i < pages.length; i++) {
			JsonObject image = new JsonObject();
			image.addProperty("episode_id", episodeId);
			image.addProperty("image_id", String.valueOf(i + 1));
			image.addProperty("image_path", IMAGES.substring(1) + "episode_" + episodeId + "/"
					+ pages[i].getName());
			result.add(image);
		}
		JsonObject answer = answer("0", "Images listed.");
		answer.add("result", result);
		return answer;
	}

	private JsonObject download(String udid, String episode) {
		if (!set(purchases, udid).add(episode))
			return answer("1", "You Have Already Downloaded.");
		return answer("0", "Downloaded.");
	}

	// Episode numbers of the catalogue, in order
	private int[] episodes() {
		String[] names = data.list();
		return Arrays.stream(names == null ? new String[0] : names)
				.filter(name -> name.matches("episode_\\d+"))
				.mapToInt(name -> Integer.parseInt(name.substring("episode_".length())))
				.sorted().toArray();
	}

	private static Set<String> set(Map<String, Set<String>> map, String udid) {
		return map.computeIfAbsent(udid, key -> new HashSet<>());
	}

	private static String text(JsonObject request, String name) {
		if (!request.has(name) || request.get(name).isJsonNull())
			throw new IllegalArgumentException("missing " + name);
		return request.get(name).getAsString();
	}

	private static JsonObject answer(String errorCode, String message) {
		JsonObject answer = new JsonObject();
		answer.addProperty("error_code", errorCode);
		answer.addProperty("response_string", message);
		return answer;
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream output = exchange.getResponseBody()) {
			output.write(body);
		}
	}
}
