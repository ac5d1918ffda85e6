// Stand-in for the episodes server (https://episodes-server.example/, which can't be had here).
// The app reaches it unchanged through the JVM's https.proxyHost/https.proxyPort settings pointing
// at a tunnel on 127.0.0.1 that hands episodes-server.example:443 on to this HTTPS server. Its
// certificate for that name is made once with the JDK's keytool, and useAsProxy makes this JVM
// trust it. The catalogue is the data folder beside this file: one folder
// episode_N per episode, holding its page images. Purchases, local deletes and device tokens are
// kept per UDID while the server runs.
package episodes.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class EpisodesServer {
	public static final File DATA = new File("stubs/episodes/server/data");
	private static final String IMAGES = "/episodes/";
	private static final String HOST = "episodes-server.example";
	private static final String PASSWORD = "episodes-server";
	private static SSLContext tls;

	private final File data;
	private final HttpsServer server;
	private final ServerSocket tunnel;
	// false sends the images with no content length
	public volatile boolean imageLengths = true;
	private final Map<String, Set<String>> purchases = new HashMap<>();
	private final Map<String, Set<String>> localDeletes = new HashMap<>();
	private final Map<String, String> deviceTokens = new HashMap<>();

	// the tunnel listens on port; 0 takes a free port
	public EpisodesServer(File data, int port) throws IOException {
		this.data = data;
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls()));
		server.createContext("/", this::handle);
		server.start();
		tunnel = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
		daemon(this::acceptTunnels);
	}

	public int port() {
		return tunnel.getLocalPort();
	}

	// Makes this JVM's HTTPS requests to the episodes server go here, trusting its certificate
	public void useAsProxy() throws IOException {
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(port()));
		HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
	}

	public void stop() {
		server.stop(0);
		try {
			tunnel.close();
		} catch (IOException e) {
			// already closed
		}
	}

	// A key and certificate for the server's name, made with keytool on first use
	private static synchronized SSLContext tls() throws IOException {
		if (tls != null)
			return tls;
		File store = File.createTempFile("episodes-server", ".p12");
		store.delete();
		store.deleteOnExit();
		try {
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
					"-genkeypair", "-alias", HOST, "-keyalg", "EC", "-validity", "2",
					"-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-storetype", "PKCS12",
					"-keystore", store.getPath(), "-storepass", PASSWORD).inheritIO().start();
			if (keytool.waitFor() != 0)
				throw new IOException("keytool failed");
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream input = new FileInputStream(store)) {
				keys.load(input, PASSWORD.toCharArray());
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			keyManagers.init(keys, PASSWORD.toCharArray());
			TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
			trustManagers.init(keys);
			SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
			context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
			return tls = context;
		} catch (GeneralSecurityException | InterruptedException e) {
			throw new IOException(e);
		}
	}

	// Answers each CONNECT to the server's name on port 443 and joins it to the HTTPS server
	private void acceptTunnels() {
		while (!tunnel.isClosed()) {
			try {
				Socket client = tunnel.accept();
				daemon(() -> openTunnel(client));
			} catch (IOException e) {
				return;
			}
		}
	}

	private void openTunnel(Socket client) {
		try (Socket from = client) {
			InputStream input = client.getInputStream();
			StringBuilder head = new StringBuilder();
			while (!head.toString().endsWith("\r\n\r\n")) {
				int next = input.read();
				if (next == -1)
					return;
				head.append((char) next);
			}
			OutputStream output = client.getOutputStream();
			// A general HTTPS proxy opens a CONNECT tunnel to any host and port; this one accepts
			// only the episodes server's name on port 443 and answers every other request with
			// 502.
			if (!head.toString().startsWith("CONNECT " + HOST + ":443 ")) {
				output.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n"
						.getBytes(StandardCharsets.US_ASCII));
				return;
			}
			Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
			output.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			daemon(() -> copy(target, client));
			copy(client, target);
		} catch (IOException e) {
			// the client went away
		}
	}

	// Copies one way until either side ends, then closes both
	private static void copy(Socket from, Socket to) {
		try (Socket in = from; Socket out = to) {
			in.getInputStream().transferTo(out.getOutputStream());
		} catch (IOException e) {
			// the other way closed the tunnel
		}
	}

	private static void daemon(Runnable work) {
		Thread thread = new Thread(work);
		thread.setDaemon(true);
		thread.start();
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
				byte[] image = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, imageLengths ? image.length : 0);
				try (OutputStream output = exchange.getResponseBody()) {
					output.write(image);
				}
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
