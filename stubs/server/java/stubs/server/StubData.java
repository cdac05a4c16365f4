// Stand-in for the app's web services, used by the tests and the start: the posts, categories and
// tournaments the stub server answers with, read from stubs/server/data.json, and the JSON answers
// built from them in the shapes the app reads (JSonTools).
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the categories, posts and tournaments the stub server answers with, read once by load from
 * a JSON file, and builds the JSON answers from them. Tournament dates in the file are day offsets
 * counted from the day the file is loaded, so the same file gives dates near each run. The
 * server's calls add to and remove from these lists and the posters map directly, so what it
 * answers changes until the file is loaded again.
 */
final class StubData {

	static final DateTimeFormatter POST_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	static final class Category {
		int id;
		String slug;
		String title;
		String description;
		int parent;
	}

	static final class Post {
		int id;
		String type;
		String slug;
		String title;
		String content;
		String date;
		List<String> categories = new ArrayList<>();
		JsonArray attachments = new JsonArray();
		String urlVideo;
		String mobileTitle;
		/** Further custom fields, name to value, as a blog adds its own. */
		Map<String, String> otherFields = new LinkedHashMap<>();
	}

	static final class Tournament {
		int id;
		String name;
		String address;
		String type;
		Integer day;
		LocalDate whenStart;
		LocalDate whenEnd;
		String repetition;
		String price;
		String phone;
		double latitude;
		double longitude;
		String description;
		String urlImage;
		LocalDate created;
	}

	final List<Category> categories = new ArrayList<>();
	final List<Post> posts = new ArrayList<>();
	final List<Tournament> tournaments = new ArrayList<>();
	/** Posters received with POST /tournaments, by path. */
	final Map<String, byte[]> posters = new HashMap<>();

	static StubData load(Path file) throws IOException {
		StubData data = new StubData();
		JsonObject root;
		try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			root = JsonParser.parseReader(reader).getAsJsonObject();
		}
		for (JsonElement e : root.getAsJsonArray("categories")) {
			JsonObject o = e.getAsJsonObject();
			Category c = new Category();
			c.id = o.get("id").getAsInt();
			c.slug = o.get("slug").getAsString();
			c.title = o.get("title").getAsString();
			c.description = string(o, "description", "");
			c.parent = o.has("parent") ? o.get("parent").getAsInt() : 0;
			data.categories.add(c);
		}
		for (JsonElement e : root.getAsJsonArray("posts")) {
			JsonObject o = e.getAsJsonObject();
			Post p = new Post();
			p.id = o.get("id").getAsInt();
			p.type = o.get("type").getAsString();
			p.slug = o.get("slug").getAsString();
			p.title = o.get("title").getAsString();
			p.content = o.get("content").getAsString();
			p.date = o.get("date").getAsString();
			for (JsonElement s : o.getAsJsonArray("categories")) {
				p.categories.add(s.getAsString());
			}
			if (o.has("attachments")) {
				p.attachments = o.getAsJsonArray("attachments");
			}
			p.urlVideo = string(o, "urlVideo", null);
			p.mobileTitle = string(o, "mobileTitle", null);
			data.posts.add(p);
		}
		for (JsonElement e : root.getAsJsonArray("tournaments")) {
			data.tournaments.add(data.tournament(e.getAsJsonObject()));
		}
		return data;
	}

	/**
	 * A tournament in the data file's form: dates as day offsets from today (whenStartInDays,
	 * whenEndInDays, createdInDays; absent = none, created today); without an id it gets the next
	 * free one.
	 */
	Tournament tournament(JsonObject o) {
		LocalDate today = LocalDate.now();
		Tournament t = new Tournament();
		t.id = o.has("id") ? o.get("id").getAsInt() : nextTournamentId();
		t.name = o.get("name").getAsString();
		t.address = string(o, "address", "");
		t.type = o.get("type").getAsString();
		t.day = o.has("day") && !o.get("day").isJsonNull() ? o.get("day").getAsInt() : null;
		t.whenStart = offset(o, "whenStartInDays", today);
		t.whenEnd = offset(o, "whenEndInDays", today);
		t.repetition = string(o, "repetition", null);
		t.price = string(o, "price", "");
		t.phone = string(o, "phone", "");
		t.latitude = o.get("latitude").getAsDouble();
		t.longitude = o.get("longitude").getAsDouble();
		t.description = string(o, "description", "");
		t.urlImage = string(o, "urlImage", null);
		LocalDate created = offset(o, "createdInDays", today);
		t.created = created == null ? today : created;
		return t;
	}

	int nextTournamentId() {
		int max = 0;
		for (Tournament t : tournaments) {
			max = Math.max(max, t.id);
		}
		return max + 1;
	}

	int nextPostId() {
		int max = 0;
		for (Post p : posts) {
			max = Math.max(max, p.id);
		}
		return max + 1;
	}

	Category category(String slug) {
		for (Category c : categories) {
			if (c.slug.equals(slug)) {
				return c;
			}
		}
		return null;
	}

	int postCount(String slug) {
		int n = 0;
		for (Post p : posts) {
			if (p.categories.contains(slug)) {
				n++;
			}
		}
		return n;
	}

	/**
	 * get_category_posts: the posts of the category and type, newest first, page {@code page}
	 * (1-based) of {@code count} posts (count -1: all); null when there is no such category.
	 */
	JsonObject categoryPosts(String slug, String type, int count, int page) {
		Category category = category(slug);
		if (category == null) {
			return null;
		}
		List<Post> matching = new ArrayList<>();
		for (Post p : posts) {
			if (p.categories.contains(slug) && p.type.equals(type)) {
				matching.add(p);
			}
		}
		matching.sort(Comparator.comparing((Post p) -> p.date).thenComparingInt(p -> p.id).reversed());
		int pages;
		List<Post> shown;
		if (count < 0) {
			pages = matching.isEmpty() ? 0 : 1;
			shown = page == 1 ? matching : new ArrayList<>();
		} else {
			pages = count == 0 ? 0 : (matching.size() + count - 1) / count;
			int from = Math.min(matching.size(), Math.max(0, (page - 1) * count));
			shown = matching.subList(from, Math.min(matching.size(), from + count));
		}
		JsonArray array = new JsonArray();
		for (Post p : shown) {
			array.add(postJson(p));
		}
		JsonObject o = new JsonObject();
		o.addProperty("status", "ok");
		o.addProperty("count", shown.size());
		o.addProperty("pages", pages);
		o.add("category", categoryJson(category));
		o.add("posts", array);
		return o;
	}

	/** get_category_index: every category. */
	JsonObject categoryIndex() {
		JsonArray array = new JsonArray();
		for (Category c : categories) {
			array.add(categoryJson(c));
		}
		JsonObject o = new JsonObject();
		o.addProperty("status", "ok");
		o.addProperty("count", categories.size());
		o.add("categories", array);
		return o;
	}

	private JsonObject categoryJson(Category c) {
		JsonObject o = new JsonObject();
		o.addProperty("id", c.id);
		o.addProperty("slug", c.slug);
		o.addProperty("title", c.title);
		o.addProperty("description", c.description);
		o.addProperty("parent", c.parent);
		o.addProperty("post_count", postCount(c.slug));
		return o;
	}

	private JsonObject postJson(Post p) {
		JsonObject o = new JsonObject();
		o.addProperty("id", p.id);
		o.addProperty("type", p.type);
		o.addProperty("slug", p.slug);
		o.addProperty("url", "http://www.cuenews.example/" + p.slug + "/");
		o.addProperty("status", "publish");
		o.addProperty("title", p.title);
		o.addProperty("content", p.content);
		o.addProperty("date", p.date);
		o.addProperty("modified", p.date);
		JsonArray cats = new JsonArray();
		for (String slug : p.categories) {
			Category c = category(slug);
			if (c != null) {
				cats.add(categoryJson(c));
			}
		}
		o.add("categories", cats);
		o.add("tags", new JsonArray());
		// Author, tags, comments, comment_count and status are the same for every post here and
		// are not read from the data file, and modified only repeats date; a live blog gives each
		// post its own values.
		JsonObject author = new JsonObject();
		author.addProperty("id", 1);
		author.addProperty("slug", "redaction");
		author.addProperty("name", "Rédaction");
		author.addProperty("first_name", "");
		author.addProperty("last_name", "");
		author.addProperty("nickname", "redaction");
		author.addProperty("url", "");
		author.addProperty("description", "");
		o.add("author", author);
		o.add("comments", new JsonArray());
		o.add("attachments", p.attachments.deepCopy());
		o.addProperty("comment_count", 0);
		// JSonTools.loadCustomFields reads url-video and mobile_title and skips the others
		JsonObject custom = new JsonObject();
		if (p.urlVideo != null) {
			JsonArray a = new JsonArray();
			a.add(p.urlVideo);
			custom.add("url-video", a);
		}
		if (p.mobileTitle != null) {
			JsonArray a = new JsonArray();
			a.add(p.mobileTitle);
			custom.add("mobile_title", a);
		}
		for (Map.Entry<String, String> field : p.otherFields.entrySet()) {
			JsonArray a = new JsonArray();
			a.add(field.getValue());
			custom.add(field.getKey(), a);
		}
		o.add("custom_fields", custom);
		return o;
	}

	/** GET /tournaments: all tournaments, or those created on or after {@code from}. */
	JsonArray tournaments(LocalDate from) {
		JsonArray array = new JsonArray();
		for (Tournament t : tournaments) {
			if (from == null || !t.created.isBefore(from)) {
				array.add(tournamentJson(t));
			}
		}
		return array;
	}

	static JsonObject tournamentJson(Tournament t) {
		JsonObject o = new JsonObject();
		o.addProperty("id", t.id);
		o.addProperty("name", t.name);
		o.addProperty("address", t.address);
		o.addProperty("type", t.type);
		o.add("day", t.day == null ? JsonNull.INSTANCE : new JsonPrimitive(t.day));
		o.add("whenStart", t.whenStart == null ? JsonNull.INSTANCE : new JsonPrimitive(t.whenStart.toString()));
		o.add("whenEnd", t.whenEnd == null ? JsonNull.INSTANCE : new JsonPrimitive(t.whenEnd.toString()));
		o.add("repetition", t.repetition == null ? JsonNull.INSTANCE : new JsonPrimitive(t.repetition));
		o.addProperty("price", t.price);
		o.addProperty("phone", t.phone);
		o.addProperty("latitude", t.latitude);
		o.addProperty("longitude", t.longitude);
		o.addProperty("description", t.description);
		o.add("urlImage", t.urlImage == null ? JsonNull.INSTANCE : new JsonPrimitive(t.urlImage));
		return o;
	}

	static String now() {
		return LocalDateTime.now().format(POST_DATE);
	}

	private static String string(JsonObject o, String name, String absent) {
		return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : absent;
	}

	private static LocalDate offset(JsonObject o, String name, LocalDate today) {
		return o.has(name) && !o.get(name).isJsonNull() ? today.plusDays(o.get(name).getAsLong()) : null;
	}
}
