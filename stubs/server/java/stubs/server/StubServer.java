// Stand-in for the app's web services, used by the tests and the start: one server on 127.0.0.1
// (HTTP port 80, HTTPS port 443) answers every host name the app uses (src/test/hosts points them
// here) by path, from the posts, categories and tournaments in stubs/server/data.json.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The stub server, one per JVM. Its API takes and returns JDK types only: the tests that call it
 * run inside Robolectric's sandbox, which has its own copy of gson.
 */
public final class StubServer {

	static {
		if (System.getProperty("java.awt.headless") == null) {
			System.setProperty("java.awt.headless", "true");
		}
	}

	private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

	/** startDate and endDate of PostDataAsyncTask ("yyyy/MM/dd"). */
	private static final DateTimeFormatter POST_DAY = DateTimeFormatter.ofPattern("uuuu/MM/dd")
			.withResolverStyle(ResolverStyle.STRICT);

	/** Host the posters received with POST /tournaments are served from. */
	private static final String POSTER_HOST = "http://www.cue-news.example";

	private static HttpServer http;
	private static HttpsServer https;
	private static ExecutorService executor;
	private static StubData data;
	private static volatile boolean online = true;
	private static Map<String, List<String>> lastPostFields;
	private static byte[] lastPoster;
	private static final Map<String, byte[]> images = new ConcurrentHashMap<>();

	private StubServer() {
	}

	/**
	 * Starts listening on 127.0.0.1, HTTP on port 80 and HTTPS on 443 (system properties
	 * stubs.http.port and stubs.https.port change them); the HTTPS key pair is the PKCS12 file
	 * named by stubs.tls.keystore (password "changeit"). Loads the data file (system property
	 * stubs.data, default stubs/server/data.json) the first time. Does nothing while started.
	 */
	public static synchronized void start() {
		if (http != null) {
			return;
		}
		try {
			if (data == null) {
				data = load();
			}
			String keystore = System.getProperty("stubs.tls.keystore");
			if (keystore == null) {
				throw new IllegalStateException("system property stubs.tls.keystore (PKCS12 key pair) is not set");
			}
			char[] password = "changeit".toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keystore)) {
				ks.load(in, password);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, password);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);

			executor = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			});
			HttpHandler handler = StubServer::handle;
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stubs.http.port", 80)), 50);
			http.createContext("/", handler);
			http.setExecutor(executor);
			https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stubs.https.port", 443)), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/", handler);
			https.setExecutor(executor);
			http.start();
			https.start();
		} catch (IOException e) {
			stop();
			throw new UncheckedIOException(e);
		} catch (java.security.GeneralSecurityException e) {
			stop();
			throw new IllegalStateException(e);
		}
	}

	/** Stops listening (the app then cannot connect); start() listens again with the same data. */
	public static synchronized void stop() {
		if (http != null) {
			http.stop(0);
		}
		if (https != null) {
			https.stop(0);
		}
		if (executor != null) {
			executor.shutdownNow();
		}
		http = null;
		https = null;
		executor = null;
	}

	/** While offline, every request is answered 503 Service Unavailable. */
	public static void setOnline(boolean isOnline) {
		online = isOnline;
	}

	/**
	 * Reloads the data file: drops the added and posted tournaments, added and removed posts and
	 * received posters, forgets the last POST, and goes back online.
	 */
	public static synchronized void reset() {
		try {
			data = load();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		lastPostFields = null;
		lastPoster = null;
		online = true;
	}

	/**
	 * Adds a post of type "post" or "videos" to the categories (slugs of the data file); date
	 * "yyyy-MM-dd HH:mm:ss", null for now. A post gets an image attachment, a video a YouTube URL.
	 * Returns its id.
	 */
	public static synchronized int addPost(List<String> categorySlugs, String type, String title, String date) {
		StubData d = data();
		for (String slug : categorySlugs) {
			if (d.category(slug) == null) {
				throw new IllegalArgumentException("no category " + slug + " in the data file");
			}
		}
		StubData.Post p = new StubData.Post();
		p.id = d.nextPostId();
		p.type = type;
		p.slug = "post-" + p.id;
		p.title = title;
		p.content = "<p>" + title.replace("&", "&amp;").replace("<", "&lt;") + "</p>";
		p.date = date == null ? StubData.now() : date;
		p.categories.addAll(categorySlugs);
		if (type.equals("videos")) {
			p.urlVideo = "http://www.youtube.com/watch?v=stub" + p.id;
		} else {
			JsonObject attachment = new JsonObject();
			attachment.addProperty("url", "http://www.cuenews.example/wp-content/uploads/stub/post-" + p.id + ".jpg");
			attachment.addProperty("mime_type", "image/jpeg");
			p.attachments.add(attachment);
		}
		d.posts.add(p);
		return p.id;
	}

	/** Gives the post another custom field, one the app does not read. */
	public static synchronized void addCustomField(int postId, String name, String value) {
		for (StubData.Post p : data().posts) {
			if (p.id == postId) {
				p.otherFields.put(name, value);
			}
		}
	}

	/** Removes every post that has the category; returns how many. */
	public static synchronized int removePostsOfCategory(String slug) {
		int removed = 0;
		for (Iterator<StubData.Post> it = data().posts.iterator(); it.hasNext();) {
			if (it.next().categories.contains(slug)) {
				it.remove();
				removed++;
			}
		}
		return removed;
	}

	/**
	 * Adds a tournament written as in the data file, e.g. {"name":"Open","type":"PUNCTUAL",
	 * "whenStartInDays":5,"latitude":48.85,"longitude":2.35} (created today unless createdInDays
	 * says otherwise). Returns its id.
	 */
	public static synchronized int addTournament(String json) {
		StubData d = data();
		StubData.Tournament t = d.tournament(JsonParser.parseString(json).getAsJsonObject());
		d.tournaments.add(t);
		return t.id;
	}

	/** Removes every tournament of the type (PUNCTUAL or REGULAR); returns how many. */
	public static synchronized int removeTournamentsOfType(String type) {
		int before = data().tournaments.size();
		data().tournaments.removeIf(t -> t.type.equals(type));
		return before - data().tournaments.size();
	}

	/** The text fields of the last multipart POST /tournaments (repeated names keep each value), or null. */
	public static synchronized Map<String, List<String>> lastPostFields() {
		return lastPostFields;
	}

	/** The poster bytes of the last multipart POST /tournaments, or null when it had none. */
	public static synchronized byte[] lastPoster() {
		return lastPoster;
	}

	/** Runs the server by hand: java -Dstubs.tls.keystore=target/tls/server.p12 ... stubs.server.StubServer */
	public static void main(String[] args) {
		start();
		System.out.println("Stub server: http://127.0.0.1:" + http.getAddress().getPort()
				+ " and https://127.0.0.1:" + https.getAddress().getPort() + " (Ctrl-C stops it)");
	}

	private static StubData data() {
		if (data == null) {
			try {
				data = load();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return data;
	}

	private static StubData load() throws IOException {
		return StubData.load(Paths.get(System.getProperty("stubs.data", "stubs/server/data.json")));
	}

	// ---- requests

	private static void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			if (!online) {
				send(ex, 503, "text/plain; charset=UTF-8", "service unavailable".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = query(ex.getRequestURI().getRawQuery());
			String method = ex.getRequestMethod();
			if (path.equals("/api/get_category_posts/") || path.equals("/api/get_category_posts")) {
				categoryPosts(ex, query);
			} else if (path.equals("/api/get_category_index/") || path.equals("/api/get_category_index")) {
				JsonObject index;
				synchronized (StubServer.class) {
					index = data().categoryIndex();
				}
				sendJson(ex, 200, index);
			} else if (path.equals("/tournaments") || path.equals("/tournaments/")) {
				if (ex.getRequestHeaders().getFirst("Authorization") == null) {
					sendJson(ex, 401, error("authorization", "Authorization header missing"));
				} else if (method.equals("GET")) {
					getTournaments(ex, query);
				} else if (method.equals("POST")) {
					postTournament(ex, body);
				} else {
					send(ex, 405, "text/plain; charset=UTF-8", "method not allowed".getBytes(StandardCharsets.UTF_8));
				}
			} else if (path.startsWith("/video/") && path.length() > "/video/".length()) {
				// Dailymotion's video API: the thumbnail of the video, an image served here
				String id = path.substring("/video/".length());
				// The fields query is ignored here: Dailymotion answers only the fields asked for,
				// and this always gives thumbnail_large_url alone.
				JsonObject o = new JsonObject();
				o.addProperty("thumbnail_large_url", "http://www.cue-news.example/images/dailymotion/" + id + ".jpg");
				sendJson(ex, 200, o);
			} else {
				byte[] poster;
				synchronized (StubServer.class) {
					poster = data().posters.get(path);
				}
				String lower = path.toLowerCase(Locale.ROOT);
				if (poster != null) {
					send(ex, 200, "image/jpeg", poster);
				} else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
					send(ex, 200, "image/jpeg", image(path, "jpg"));
				} else if (lower.endsWith(".png")) {
					send(ex, 200, "image/png", image(path, "png"));
				} else {
					send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void categoryPosts(HttpExchange ex, Map<String, String> query) throws IOException {
		String slug = query.get("slug");
		String type = query.getOrDefault("post_type", "post");
		int count;
		int page;
		try {
			count = Integer.parseInt(query.getOrDefault("count", "10"));
			page = Integer.parseInt(query.getOrDefault("page", "1"));
		} catch (NumberFormatException e) {
			sendJson(ex, 400, error("count", "count and page must be integers"));
			return;
		}
		JsonObject answer;
		synchronized (StubServer.class) {
			answer = slug == null ? null : data().categoryPosts(slug, type, count, page);
		}
		if (answer == null) {
			JsonObject o = new JsonObject();
			o.addProperty("status", "error");
			o.addProperty("error", "Not found.");
			sendJson(ex, 404, o);
		} else {
			sendJson(ex, 200, answer);
		}
	}

	private static void getTournaments(HttpExchange ex, Map<String, String> query) throws IOException {
		LocalDate from = null;
		if (query.get("from") != null) {
			try {
				from = LocalDate.parse(query.get("from"));
			} catch (DateTimeParseException e) {
				sendJson(ex, 400, error("from", "from must be yyyy-MM-dd"));
				return;
			}
		}
		JsonElement list;
		synchronized (StubServer.class) {
			list = data().tournaments(from);
		}
		sendJson(ex, 200, list);
	}

	/**
	 * POST /tournaments as PostDataAsyncTask sends it: text parts name, description, phone, price,
	 * type (PUNCTUAL or REGULAR), address, creator (per account), repetition and day (regular; day
	 * is sent twice then, the weekday of the start date and the chosen day, the last one counts),
	 * startDate and endDate ("yyyy/MM/dd"), and the file part poster (JPEG). Answers 201 with the
	 * tournament, or 400 with {"errors":{field:message}}; a message that names one of the app's
	 * strings (jab_addtournament_check_*) is shown by the app in its own words.
	 */
	private static void postTournament(HttpExchange ex, byte[] body) throws IOException {
		List<Multipart.Part> parts = Multipart.parse(ex.getRequestHeaders().getFirst("Content-Type"), body);
		if (parts == null) {
			sendJson(ex, 400, error("body", "multipart/form-data expected"));
			return;
		}
		Map<String, List<String>> fields = new LinkedHashMap<>();
		byte[] poster = null;
		for (Multipart.Part part : parts) {
			if (part.filename != null) {
				if ("poster".equals(part.name)) {
					poster = part.data;
				}
			} else if (part.name != null) {
				fields.computeIfAbsent(part.name, k -> new ArrayList<>()).add(part.text());
			}
		}
		synchronized (StubServer.class) {
			lastPostFields = Collections.unmodifiableMap(fields);
			lastPoster = poster;
		}

		Map<String, String> errors = new LinkedHashMap<>();
		String name = required(fields, "name", "jab_addtournament_check_name", errors);
		String description = required(fields, "description", "jab_addtournament_check_desc", errors);
		String price = required(fields, "price", "jab_addtournament_check_price", errors);
		String phone = required(fields, "phone", "jab_addtournament_check_phone", errors);
		String address = required(fields, "address", "jab_addtournament_check_address", errors);
		String type = last(fields, "type");
		if (!"PUNCTUAL".equals(type) && !"REGULAR".equals(type)) {
			errors.put("type", "type must be PUNCTUAL or REGULAR");
		}
		LocalDate start = day(fields, "startDate", errors);
		LocalDate end = day(fields, "endDate", errors);
		String repetition = last(fields, "repetition");
		Integer day = null;
		if ("PUNCTUAL".equals(type) && start == null && !errors.containsKey("startDate")) {
			errors.put("startDate", "jab_addtournament_check_date");
		} else if ("REGULAR".equals(type)) {
			if (!"EACH_WEEK".equals(repetition) && !"EVERY_2_WEEK".equals(repetition)
					&& !"EACH_MONTH".equals(repetition)) {
				errors.put("repetition", "repetition must be EACH_WEEK, EVERY_2_WEEK or EACH_MONTH");
			}
			String dayText = last(fields, "day");
			try {
				day = dayText == null ? null : Integer.valueOf(dayText.trim());
			} catch (NumberFormatException e) {
				day = null;
			}
			if (day == null || day < 1 || day > 7) {
				errors.put("day", "jab_addtournament_check_date");
			}
		}
		if (!errors.isEmpty()) {
			JsonObject o = new JsonObject();
			o.add("errors", GSON.toJsonTree(errors));
			sendJson(ex, 400, o);
			return;
		}

		JsonObject created;
		synchronized (StubServer.class) {
			StubData d = data();
			StubData.Tournament t = new StubData.Tournament();
			t.id = d.nextTournamentId();
			t.name = name;
			t.description = description;
			t.price = price;
			t.phone = phone;
			t.address = address;
			t.type = type;
			if (type.equals("PUNCTUAL")) {
				t.whenStart = start;
				t.whenEnd = end;
			} else {
				t.repetition = repetition;
				t.day = day;
			}
			// The real service geocodes the address; that cannot be done here, so the position is
			// central Paris plus a small offset per id (0.01 degree steps, about 1 km).
			t.latitude = Math.round((48.8566 + 0.01 * (t.id % 10)) * 1e4) / 1e4;
			t.longitude = Math.round((2.3522 + 0.01 * (t.id % 10)) * 1e4) / 1e4;
			t.created = LocalDate.now();
			if (poster != null) {
				String path = "/posters/" + t.id + ".jpg";
				d.posters.put(path, poster);
				t.urlImage = POSTER_HOST + path;
			}
			d.tournaments.add(t);
			created = StubData.tournamentJson(t);
		}
		sendJson(ex, 201, created);
	}

	private static String last(Map<String, List<String>> fields, String name) {
		List<String> values = fields.get(name);
		return values == null || values.isEmpty() ? null : values.get(values.size() - 1);
	}

	private static String required(Map<String, List<String>> fields, String name, String message,
			Map<String, String> errors) {
		String value = last(fields, name);
		if (value == null || value.trim().isEmpty()) {
			errors.put(name, message);
			return null;
		}
		return value;
	}

	private static LocalDate day(Map<String, List<String>> fields, String name, Map<String, String> errors) {
		String value = last(fields, name);
		if (value == null) {
			return null;
		}
		try {
			return LocalDate.parse(value.trim(), POST_DAY);
		} catch (DateTimeParseException e) {
			errors.put(name, "jab_addtournament_check_date");
			return null;
		}
	}

	private static JsonObject error(String field, String message) {
		JsonObject errors = new JsonObject();
		errors.addProperty(field, message);
		JsonObject o = new JsonObject();
		o.add("errors", errors);
		return o;
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> map = new HashMap<>();
		if (rawQuery == null) {
			return map;
		}
		for (String pair : rawQuery.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	private static void sendJson(HttpExchange ex, int status, JsonElement json) throws IOException {
		send(ex, status, "application/json; charset=UTF-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** A placeholder image for the path: one solid colour, picked from the path. */
	private static byte[] image(String path, String format) {
		return images.computeIfAbsent(format + ":" + path, k -> {
			BufferedImage img = new BufferedImage(480, 270, BufferedImage.TYPE_INT_RGB);
			Color color = Color.getHSBColor((path.hashCode() & 0xffff) / 65536f, 0.45f, 0.80f);
			int rgb = color.getRGB();
			for (int y = 0; y < img.getHeight(); y++) {
				for (int x = 0; x < img.getWidth(); x++) {
					img.setRGB(x, y, rgb);
				}
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				ImageIO.write(img, format, bos);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return bos.toByteArray();
		});
	}
}
