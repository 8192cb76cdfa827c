/*
 * A stand-in for the app's own server (its API, upload and media hosts), which can't be had here.
 * Tests start it in-process and the README's start command runs it (main). It keeps users,
 * passwords, tokens, stories, upload tickets and files in memory and under a data folder, and
 * computes every answer from what it was sent. One port serves the three hosts by path prefix:
 * {base}/v1 (API), {base}/slidelegend (upload host), {base}/storage (media files).
 */
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

	public static final String API_PATH = "/v1";
	public static final String UPLOAD_PATH = "/slidelegend";
	public static final String MEDIA_PATH = "/storage";
	public static final String PAGE_PATH = "/story";

	public static final String SEED_USERNAME = "demo";
	public static final String SEED_PASSWORD = "demo-pass";
	public static final String SEED_EMAIL = "demo@example.com";

	static final long TOKEN_SECONDS = 30L * 24 * 3600;
	/** Social sign-in of an identity that no account holds / that its account unlinked. */
	static final String NOT_LINKED = "103.3", UNLINKED = "103.4";
	static final String[] NETWORK_TYPES = { "facebook", "vkontakte", "instagram", "tumblr", "twitter" };

	static final ObjectMapper JSON = new ObjectMapper();
	private static final SecureRandom RANDOM = new SecureRandom();

	/** Everything that survives a restart; written to state.json after each change. */
	public static class State {
		public Map<String, ObjectNode> users = new TreeMap<>();
		public Map<String, ObjectNode> tokens = new HashMap<>();
		public TreeMap<Long, ObjectNode> stories = new TreeMap<>();
		public Map<String, ObjectNode> tickets = new HashMap<>();
		public long nextStoryId = 1, nextSlideId = 1, nextNetworkId = 1;
	}

	/** An error answer: meta.code other than "200" with error_type / error_message. */
	static class Fail extends Exception {
		final String code, type;

		Fail(String code, String type, String message) {
			super(message);
			this.code = code;
			this.type = type;
		}
	}

	final File dataDir, mediaDir, uploadDir, stateFile;
	State state = new State();
	private final HttpServer http;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final String baseUrl;
	final Api api = new Api(this);

	private StubServer(File dataDir, int port) throws IOException {
		this.dataDir = dataDir;
		mediaDir = new File(dataDir, "media");
		uploadDir = new File(dataDir, "uploads");
		stateFile = new File(dataDir, "state.json");
		mediaDir.mkdirs();
		uploadDir.mkdirs();
		if (stateFile.isFile())
			state = JSON.readValue(stateFile, State.class);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(executor);
		baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/** Binds a free port on 127.0.0.1 and keeps its state under dataDir. */
	public static StubServer start(File dataDir) throws IOException {
		return start(dataDir, 0);
	}

	public static StubServer start(File dataDir, int port) throws IOException {
		StubServer server = new StubServer(dataDir, port);
		server.http.start();
		return server;
	}

	public String baseUrl() {
		return baseUrl;
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	/** The seed: one user and one track in the audio collection. Loading it twice changes nothing. */
	public synchronized void seed() throws IOException {
		if (!state.users.containsKey(SEED_USERNAME))
			newUser(SEED_USERNAME, SEED_EMAIL, SEED_PASSWORD);
		File track = new File(mediaDir, "00bg/seed-tone.wav");
		if (!track.isFile()) {
			Media.writeTone(track, 440, 3);
			ObjectNode info = JSON.createObjectNode().put("author", "Stand-in").put("genre", "Test tone").put("song", "A 440 Hz");
			JSON.writeValue(new File(track.getPath() + ".json"), info);
		}
		save();
	}

	/** Start command: StubServer [dataDir] [port]. */
	public static void main(String[] args) throws IOException {
		File dir = new File(args.length > 0 ? args[0] : "target/stub-server");
		StubServer server = start(dir, args.length > 1 ? Integer.parseInt(args[1]) : 0);
		server.seed();
		System.out.println("Stand-in server at " + server.baseUrl() + " (data in " + dir + ")");
		System.out.println("Point the app at it with -Dzaldaro.server=" + server.baseUrl());
		System.out.println("Seed user: " + SEED_USERNAME + " / " + SEED_PASSWORD);
	}

	// ---------------------------------------------------------------------------------------------
	// HTTP plumbing

	/** One request: method, path below its host prefix, query, headers and body. */
	static class Call {
		final HttpExchange exchange;
		final String method, path;
		final Map<String, String> query;
		final byte[] body;

		Call(HttpExchange exchange, String path) throws IOException {
			this.exchange = exchange;
			this.method = exchange.getRequestMethod();
			this.path = path;
			this.query = decodeForm(exchange.getRequestURI().getRawQuery());
			this.body = exchange.getRequestBody().readAllBytes();
		}

		String header(String name) {
			return exchange.getRequestHeaders().getFirst(name);
		}

		Map<String, String> form() {
			return decodeForm(new String(body, StandardCharsets.UTF_8));
		}

		JsonNode json() throws Fail {
			try {
				return JSON.readTree(body);
			} catch (IOException e) {
				throw new Fail("400", "InvalidRequest", "The body is not JSON: " + e.getMessage());
			}
		}

		/** The token from the Bearer header, or else from the access_token query. */
		String token() {
			String auth = header("Authorization");
			if (auth != null && auth.startsWith("Bearer "))
				return auth.substring(7).trim();
			return query.get("access_token");
		}
	}

	static Map<String, String> decodeForm(String text) {
		Map<String, String> map = new LinkedHashMap<>();
		if (text == null || text.isEmpty())
			return map;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith(MEDIA_PATH + "/")) {
				Media.serve(exchange, mediaDir, path.substring(MEDIA_PATH.length() + 1));
			} else if (path.startsWith(UPLOAD_PATH + "/")) {
				Call call = new Call(exchange, path.substring(UPLOAD_PATH.length() + 1));
				if (call.path.equals("upload"))
					send(exchange, 200, "application/json", api.uploadChunk(call));
				else
					answer(call, () -> api.upload(call));
			} else if (path.startsWith(API_PATH + "/")) {
				Call call = new Call(exchange, path.substring(API_PATH.length() + 1));
				answer(call, () -> api.route(call));
			} else if (path.startsWith(PAGE_PATH + "/")) {
				send(exchange, 200, "text/html; charset=utf-8", api.storyPage(path.substring(PAGE_PATH.length() + 1)));
			} else {
				Call call = new Call(exchange, path);
				answer(call, () -> {
					throw new Fail("404", "UnknownMethod", "No such host path: " + call.path);
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	interface Handler {
		JsonNode run() throws Fail, IOException;
	}

	/** Runs a handler under the state lock and writes its JSON, or the meta of its Fail. */
	private void answer(Call call, Handler handler) throws IOException {
		JsonNode result;
		int status = 200;
		try {
			synchronized (this) {
				result = handler.run();
			}
		} catch (Fail f) {
			ObjectNode meta = JSON.createObjectNode().put("code", f.code).put("error_type", f.type).put("error_message", f.getMessage());
			result = JSON.createObjectNode().set("meta", meta);
			status = f.code.matches("\\d{3}") ? Integer.parseInt(f.code) : 400;
		}
		send(call.exchange, status, "application/json; charset=utf-8", JSON.writeValueAsBytes(result));
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// state helpers shared by Api

	synchronized void save() throws IOException {
		File tmp = new File(dataDir, "state.json.tmp");
		JSON.writerWithDefaultPrettyPrinter().writeValue(tmp, state);
		Files.move(tmp.toPath(), stateFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	ObjectNode newUser(String username, String email, String password) {
		String salt = randomHex(8);
		ObjectNode user = JSON.createObjectNode();
		user.put("username", username).put("email", email).put("salt", salt).put("password_hash", hash(salt, password));
		user.putNull("profile_picture");
		ObjectNode settings = user.putObject("settings");
		settings.putObject("privacy").put("permission_to_follow_required", false);
		settings.putObject("notifications").put("send_to_email", true);
		user.putArray("social_networks");
		user.putArray("unlinked");
		state.users.put(username, user);
		return user;
	}

	static boolean checkPassword(ObjectNode user, String password) {
		return password != null && hash(user.path("salt").asText(), password).equals(user.path("password_hash").asText());
	}

	static String hash(String salt, String password) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		StringBuilder hex = new StringBuilder();
		for (byte x : b)
			hex.append(String.format("%02x", x));
		return hex.toString();
	}

	/** The media URL of a stored name, under its hashed path (ids starting "00bg/" as they are). */
	String mediaUrl(String name) {
		return baseUrl + MEDIA_PATH + "/" + Media.hashedPath(name);
	}

	/** The part named in a multipart/form-data body: {name, bytes}, or null when there is none. */
	static Object[] firstPart(String contentType, byte[] body) {
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
		if (!m.find())
			return null;
		byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		if (start < 0)
			return null;
		int headersStart = start + delimiter.length + 2;
		int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
		if (headersEnd < 0)
			return null;
		String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
		Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
		int dataStart = headersEnd + 4;
		int dataEnd = indexOf(body, ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1), dataStart);
		if (!name.find() || dataEnd < 0)
			return null;
		byte[] data = new byte[dataEnd - dataStart];
		System.arraycopy(body, dataStart, data, 0, data.length);
		return new Object[] { name.group(1), data };
	}

	static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/** Writes bytes into an upload file at start and cuts it there: a resumed upload goes on from start. */
	static void writeAt(File file, long start, byte[] data) throws IOException {
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			raf.setLength(start);
			raf.seek(start);
			raf.write(data);
		}
	}
}
