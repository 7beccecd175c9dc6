/*
 * Part of the stand-in for the app's web API server: the JSON endpoints. Every answer is computed
 * from the catalogue data file (stubserver/catalogue.json) and from what users did since the
 * server started (log-ins, favourites, playlists, subscriptions, comments, reports), all kept in
 * memory. Shapes follow the app's request and response classes in com.zalnorex.qobuz.web.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

final class Api {

	/** The secret the app signs track/getFileUrl with (QobuzHttpRequestWrapper). */
	static final String APP_SECRET = "YOUR_APP_SECRET";
	/** Codes of getFileUrl restrictions; the app looks each one up, lower-cased, as a string resource. */
	static final String RESTRICTION_LOSSLESS = "restriction_lossless_not_included";
	static final String RESTRICTION_SAMPLE = "restriction_sample_only";
	static final int SAMPLE_SECONDS = 30;
	private static final long TOKEN_LIFETIME = 30L * 24 * 3600;

	/** An answer other than 200; the server sends {"status":"error","code":status,"message":...}. */
	static final class ApiError extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;

		ApiError(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	/** What one user did: favourites, purchases and subscribed playlists (id -> seconds). */
	private static final class UserState {
		final Map<String, Long> favAlbums = new LinkedHashMap<>();
		final Map<Long, Long> favArtists = new LinkedHashMap<>();
		final Map<Long, Long> favTracks = new LinkedHashMap<>();
		final Map<String, Long> boughtAlbums = new LinkedHashMap<>();
		final Map<Long, Long> boughtTracks = new LinkedHashMap<>();
		final Set<Long> subscriptions = new LinkedHashSet<>();
	}

	private final String mBase;
	private final SecureRandom mRandom = new SecureRandom();
	/** Tokens live only in memory: a restart or POST /debug/expireTokens makes them stale. */
	private final Map<String, Long> mTokens = new HashMap<>();

	private final Map<Long, JsonObject> mUsers = new LinkedHashMap<>();
	private final Map<Long, UserState> mStates = new HashMap<>();
	private final Map<Long, JsonObject> mGenres = new LinkedHashMap<>();
	private final Map<Long, JsonObject> mLabels = new HashMap<>();
	private final Map<Long, JsonObject> mArtists = new LinkedHashMap<>();
	private final Map<String, JsonObject> mAlbums = new LinkedHashMap<>();
	private final Map<Long, JsonObject> mTracks = new LinkedHashMap<>();
	private final Map<Long, JsonObject> mPlaylists = new LinkedHashMap<>();
	private final Map<Long, JsonObject> mRubrics = new LinkedHashMap<>();
	private final Map<String, JsonObject> mArticles = new LinkedHashMap<>();
	private final List<JsonObject> mComments = new ArrayList<>();
	/** The data's messages to users, and the one now sent with every answer (none: null). */
	private final Map<String, JsonObject> mMessages = new LinkedHashMap<>();
	private JsonObject mMessage;
	private JsonArray mStreamingStart, mStreamingEnd, mCrashReports;
	private long mNextPlaylistId, mNextEntryId, mNextCommentId;

	Api(String base) {
		mBase = base;
		reset();
	}

	/** (Re)loads the catalogue and forgets what users did, except their tokens. */
	synchronized void reset() {
		JsonObject data = JsonParser.parseString(readCatalogue().replace("{base}", mBase)).getAsJsonObject();
		mUsers.clear();
		mStates.clear();
		mGenres.clear();
		mLabels.clear();
		mArtists.clear();
		mAlbums.clear();
		mTracks.clear();
		mPlaylists.clear();
		mRubrics.clear();
		mArticles.clear();
		mComments.clear();
		mMessages.clear();
		mMessage = null;
		mStreamingStart = new JsonArray();
		mStreamingEnd = new JsonArray();
		mCrashReports = new JsonArray();
		for (JsonElement e : data.getAsJsonArray("genres")) mGenres.put(id(e), e.getAsJsonObject());
		for (JsonElement e : data.getAsJsonArray("labels")) mLabels.put(id(e), e.getAsJsonObject());
		for (JsonElement e : data.getAsJsonArray("artists")) mArtists.put(id(e), e.getAsJsonObject());
		for (JsonElement e : data.getAsJsonArray("albums")) mAlbums.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
		for (JsonElement e : data.getAsJsonArray("tracks")) mTracks.put(id(e), e.getAsJsonObject());
		for (JsonElement e : data.getAsJsonArray("rubrics")) mRubrics.put(id(e), e.getAsJsonObject());
		for (JsonElement e : data.getAsJsonArray("articles")) mArticles.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
		for (JsonElement e : data.getAsJsonArray("comments")) mComments.add(e.getAsJsonObject());
		for (JsonElement e : data.getAsJsonArray("messages")) mMessages.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
		Map<Long, Integer> positions = new HashMap<>();
		for (JsonElement e : data.getAsJsonArray("playlists")) {
			JsonObject pl = e.getAsJsonObject();
			pl.addProperty("position", positions.merge(pl.get("owner_id").getAsLong(), 1, Integer::sum) - 1);
			mPlaylists.put(id(pl), pl);
		}
		for (JsonElement e : data.getAsJsonArray("users")) {
			JsonObject u = e.getAsJsonObject();
			UserState s = new UserState();
			JsonObject fav = u.getAsJsonObject("favorites"), bought = u.getAsJsonObject("purchases");
			for (JsonElement x : fav.getAsJsonArray("albums")) s.favAlbums.put(str(x.getAsJsonObject(), "id"), at(x));
			for (JsonElement x : fav.getAsJsonArray("artists")) s.favArtists.put(id(x), at(x));
			for (JsonElement x : fav.getAsJsonArray("tracks")) s.favTracks.put(id(x), at(x));
			for (JsonElement x : bought.getAsJsonArray("albums")) s.boughtAlbums.put(str(x.getAsJsonObject(), "id"), at(x));
			for (JsonElement x : bought.getAsJsonArray("tracks")) s.boughtTracks.put(id(x), at(x));
			for (JsonElement x : u.getAsJsonArray("subscriptions")) s.subscriptions.add(x.getAsLong());
			mUsers.put(id(u), u);
			mStates.put(id(u), s);
		}
		mNextPlaylistId = 7100;
		mNextEntryId = 990001;
		mNextCommentId = 5001;
	}

	private static String readCatalogue() {
		try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/catalogue.json")) {
			if (in != null) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			// Standalone run without the data folder on the class path: read it from the project.
			return Files.readString(Paths.get("stubs/server/data/stubserver/catalogue.json"));
		} catch (IOException e) {
			throw new IllegalStateException("catalogue.json not found", e);
		}
	}

	/** From now on every answer carries this message of the data (no id: none); POST /debug/message?id=. */
	synchronized JsonObject sendMessage(String id) {
		if (id != null && !mMessages.containsKey(id)) throw new ApiError(404, "Unknown message " + id);
		mMessage = id == null ? null : mMessages.get(id);
		return obj("message", id);
	}

	/** The message that answers carry now, or null. */
	synchronized JsonObject message() {
		return mMessage;
	}

	// ------------------------------------------------------------------ dispatch

	/** Answers one endpoint ("album/get", ...) or throws ApiError. token = X-User-Auth-Token. */
	synchronized JsonElement call(String endpoint, Map<String, String> p, String token) {
		switch (endpoint) {
			case "user/login": return login(p, token);
			case "user/resetPassword": return resetPassword(p);
			case "album/get": user(token, false); return getAlbum(p);
			case "album/getFeatured": user(token, false); return getFeaturedAlbums(p);
			case "artist/get": user(token, false); return getArtist(p);
			case "artist/getSimilarArtists": user(token, false); return getSimilarArtists(p);
			case "genre/list": user(token, false); return listGenres(p);
			case "catalog/getFeatured": user(token, false); return getFeaturedCatalog(p);
			case "search/getResults": user(token, false); return search(p);
			case "track/get": return track(trackParam(p, "track_id"), true);
			case "track/getFileUrl": return getFileUrl(user(token, true), p);
			case "track/reportStreamingStart": user(token, true); return report(mStreamingStart, p);
			case "track/reportStreamingEnd": user(token, true); return report(mStreamingEnd, p);
			case "article/listRubrics": user(token, false); return obj("rubrics", page(new ArrayList<>(mRubrics.values()), p, 50, this::rubric));
			case "article/listLastArticles": user(token, false); return listLastArticles(p);
			case "article/get": user(token, false); return article(articleParam(p), true);
			case "article/getRelatedContent": user(token, false); return relatedContent(p);
			case "comment/get": return getComments(p);
			case "comment/create": return createComment(user(token, true), p);
			case "favorite/getUserFavorites": return getFavorites(user(token, true), p);
			case "favorite/create": return changeFavorites(user(token, true), p, true);
			case "favorite/delete": return changeFavorites(user(token, true), p, false);
			case "purchase/getUserPurchases": return getPurchases(user(token, true), p);
			case "playlist/getUserPlaylists": return getUserPlaylists(user(token, true), p);
			case "playlist/get": return getPlaylist(user(token, false), p);
			case "playlist/create": return createPlaylist(user(token, true), p);
			case "playlist/delete": return deletePlaylist(user(token, true), p);
			case "playlist/addTracks": return addTracks(user(token, true), p);
			case "playlist/deleteTracks": return deleteTracks(user(token, true), p);
			case "playlist/updateTracksPosition": return updateTracksPosition(user(token, true), p);
			case "playlist/update": return updatePlaylist(user(token, true), p);
			case "playlist/updatePlaylistsPosition": return updatePlaylistsPosition(user(token, true), p);
			case "playlist/subscribe": return subscribe(user(token, true), p, true);
			case "playlist/unsubscribe": return subscribe(user(token, true), p, false);
			default: throw new ApiError(404, "Unknown endpoint " + endpoint);
		}
	}

	/** The user of a token; a missing token is 401 only when required, an unknown one always. */
	private Long user(String token, boolean required) {
		if (token == null || token.isEmpty()) {
			if (required) throw new ApiError(401, "User authentication is required");
			return null;
		}
		Long userId = mTokens.get(token);
		if (userId == null) throw new ApiError(401, "Invalid or expired user_auth_token");
		return userId;
	}

	// ------------------------------------------------------------------ user

	private JsonElement login(Map<String, String> p, String token) {
		JsonObject user = null;
		String newToken = token;
		if (p.containsKey("facebook_user_id")) {
			for (JsonObject u : mUsers.values()) {
				if (p.get("facebook_user_id").equals(str(u, "facebook_user_id"))) user = u;
			}
			if (user == null || blank(p.get("facebook_access_token"))) {
				throw new ApiError(401, "This Facebook account is not linked to a user");
			}
			newToken = null;
		} else if (p.containsKey("username")) {
			user = findUser(p.get("username"), null);
			if (user == null || !md5(str(user, "password")).equalsIgnoreCase(String.valueOf(p.get("password")))) {
				throw new ApiError(401, "Invalid username or password");
			}
			newToken = null;
		} else {
			user = mUsers.get(user(token, true));
		}
		if (newToken == null) {
			newToken = hex(16);
			mTokens.put(newToken, id(user));
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("user_auth_token", newToken);
		answer.addProperty("expires_in", TOKEN_LIFETIME);
		answer.add("user", userJson(user));
		answer.add("device", obj("id", "dev-" + id(user) + "-" + md5(String.valueOf(p.get("device_manufacturer_id"))).substring(0, 8)));
		return answer;
	}

	private JsonElement resetPassword(Map<String, String> p) {
		if (findUser(p.get("username"), p.get("email")) == null) {
			throw new ApiError(404, "No user matches this username or e-mail");
		}
		// Only checks that some user matches the username or e-mail and then answers success; no
		// mail or reset link is sent, unlike the real service.
		return obj("status", "success");
	}

	private JsonObject findUser(String name, String email) {
		for (JsonObject u : mUsers.values()) {
			if (name != null && (name.equalsIgnoreCase(str(u, "login")) || name.equalsIgnoreCase(str(u, "email")))) return u;
			if (email != null && email.equalsIgnoreCase(str(u, "email"))) return u;
		}
		return null;
	}

	private JsonObject userJson(JsonObject u) {
		JsonObject json = u.deepCopy();
		for (String hidden : new String[] {"password", "facebook_user_id", "favorites", "purchases", "subscriptions"}) {
			json.remove(hidden);
		}
		return json;
	}

	// ------------------------------------------------------------------ catalogue

	private JsonElement getAlbum(Map<String, String> p) {
		JsonObject album = albumParam(p, "album_id");
		JsonObject json = album(album, true);
		json.add("tracks", page(albumTracks(str(album, "id")), p, 50, t -> track(t, false)));
		return json;
	}

	private JsonElement getFeaturedAlbums(Map<String, String> p) {
		String type = String.valueOf(p.get("type"));
		List<JsonObject> albums = albumsOfGenres(p.get("genre_id"));
		switch (type) {
			case "new-releases":
				albums.sort(Comparator.comparingLong((JsonObject a) -> -a.get("released_at").getAsLong()));
				break;
			case "editor-picks":
				albums.removeIf(a -> !a.get("editor_pick").getAsBoolean());
				albums.sort(Comparator.comparingLong((JsonObject a) -> -a.get("released_at").getAsLong()));
				break;
			case "best-sellers":
				albums.sort(Comparator.comparingInt((JsonObject a) -> -sales(str(a, "id")))
						.thenComparingDouble(a -> -a.get("popularity").getAsDouble()));
				break;
			case "press-awards":
				albums.removeIf(a -> !a.has("awards"));
				albums.sort(Comparator.comparingLong((JsonObject a) -> -lastAward(a)));
				break;
			default:
				throw new ApiError(400, "Unknown featured type " + type);
		}
		return obj("albums", page(albums, p, 50, a -> album(a, false)));
	}

	private JsonElement getArtist(Map<String, String> p) {
		long artistId = longParam(p, "artist_id");
		JsonObject json = artist(artistId, true);
		String extra = String.valueOf(p.get("extra"));
		if (extra.contains("albums")) {
			json.add("albums", page(artistAlbums(artistId), p, 50, a -> album(a, false)));
		}
		if (extra.contains("tracks")) {
			List<JsonObject> tracks = new ArrayList<>();
			for (JsonObject album : artistAlbums(artistId)) {
				for (JsonObject t : albumTracks(str(album, "id"))) {
					if (t.get("performer_id").getAsLong() == artistId) tracks.add(t);
				}
			}
			json.add("tracks", page(tracks, p, 50, t -> track(t, true)));
		}
		return json;
	}

	private JsonElement getSimilarArtists(Map<String, String> p) {
		long artistId = longParam(p, "artist_id");
		artist(artistId, false);
		List<Long> similar = new ArrayList<>();
		for (JsonElement e : mArtists.get(artistId).getAsJsonArray("similar")) {
			if (e.getAsLong() != artistId && mArtists.containsKey(e.getAsLong())) similar.add(e.getAsLong());
		}
		return obj("artists", page(similar, p, 50, id -> artist(id, false)));
	}

	private JsonElement listGenres(Map<String, String> p) {
		List<JsonObject> genres = new ArrayList<>();
		JsonObject parent = null;
		if (p.containsKey("parent_id")) {
			parent = mGenres.get(longParam(p, "parent_id"));
			if (parent == null) throw new ApiError(404, "Unknown genre " + p.get("parent_id"));
		}
		for (JsonObject g : mGenres.values()) {
			JsonArray path = g.getAsJsonArray("path");
			if (parent == null ? path.size() == 1
					: path.size() == parent.getAsJsonArray("path").size() + 1 && path.get(path.size() - 2).getAsLong() == id(parent)) {
				genres.add(g);
			}
		}
		JsonObject page = page(genres, p, 50, g -> g.deepCopy());
		if (parent != null) {
			JsonObject parentJson = parent.deepCopy();
			parentJson.addProperty("level", parent.getAsJsonArray("path").size() - 1);
			page.add("parent", parentJson);
		}
		return obj("genres", page);
	}

	private JsonElement getFeaturedCatalog(Map<String, String> p) {
		List<JsonObject> albums = albumsOfGenres(p.get("genre_ids"));
		albums.removeIf(a -> !a.get("editor_pick").getAsBoolean());
		albums.sort(Comparator.comparingLong((JsonObject a) -> -a.get("released_at").getAsLong()));
		Set<Long> artistIds = new LinkedHashSet<>();
		for (JsonObject a : albums) artistIds.add(a.get("artist_id").getAsLong());
		Set<Long> genreIds = idList(p.get("genre_ids"));
		List<JsonObject> playlists = new ArrayList<>();
		for (JsonObject pl : mPlaylists.values()) {
			if (!pl.get("is_public").getAsBoolean()) continue;
			boolean matches = genreIds.isEmpty();
			for (JsonElement e : pl.getAsJsonArray("entries")) {
				matches |= inGenres(mAlbums.get(str(entryTrack(e), "album_id")), genreIds);
			}
			if (matches) playlists.add(pl);
		}
		playlists.sort(Comparator.comparingLong((JsonObject pl) -> -pl.get("updated_at").getAsLong()));
		JsonObject answer = new JsonObject();
		answer.add("albums", page(albums, p, 10, a -> album(a, false)));
		answer.add("artists", page(new ArrayList<>(artistIds), p, 10, id -> artist(id, false)));
		answer.add("playlists", page(playlists, p, 10, this::playlist));
		answer.add("articles", page(articlesByDate(null), p, 10, a -> article(a, false)));
		return answer;
	}

	private JsonElement search(Map<String, String> p) {
		String query = String.valueOf(p.getOrDefault("query", "")).trim();
		String q = query.toLowerCase(Locale.ROOT);
		List<Long> artists = new ArrayList<>();
		List<JsonObject> albums = new ArrayList<>(), tracks = new ArrayList<>(), articles = new ArrayList<>();
		Set<String> suggestions = new LinkedHashSet<>();
		String prefix = q.length() >= 3 ? q.substring(0, 3) : null;
		if (!q.isEmpty()) {
			for (JsonObject a : mArtists.values()) {
				if (matches(str(a, "name"), q)) artists.add(id(a));
				else suggest(suggestions, str(a, "name"), prefix);
			}
			for (JsonObject a : mAlbums.values()) {
				if (matches(str(a, "title"), q) || matches(str(mArtists.get(a.get("artist_id").getAsLong()), "name"), q)) albums.add(a);
				else suggest(suggestions, str(a, "title"), prefix);
			}
			for (JsonObject t : mTracks.values()) {
				if (matches(str(t, "title"), q) || matches(str(mArtists.get(t.get("performer_id").getAsLong()), "name"), q)) tracks.add(t);
			}
			for (JsonObject a : articlesByDate(null)) {
				if (matches(str(a, "title"), q)) articles.add(a);
			}
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("query", query);
		JsonArray suggestionArray = new JsonArray();
		for (String s : suggestions) if (suggestionArray.size() < 3) suggestionArray.add(s);
		answer.add("suggestions", suggestionArray);
		answer.add("artists", page(artists, p, 48, id -> artist(id, false)));
		answer.add("albums", page(albums, p, 48, a -> album(a, false)));
		answer.add("tracks", page(tracks, p, 48, t -> track(t, true)));
		answer.add("articles", page(articles, p, 48, a -> article(a, false)));
		return answer;
	}

	private static boolean matches(String text, String q) {
		return text != null && text.toLowerCase(Locale.ROOT).contains(q);
	}

	/** A name is suggested when one of its words starts with the query's first three letters. */
	private static void suggest(Set<String> suggestions, String name, String prefix) {
		if (prefix == null) return;
		for (String word : name.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
			if (word.startsWith(prefix)) suggestions.add(name);
		}
	}

	// ------------------------------------------------------------------ streaming

	private JsonElement getFileUrl(long userId, Map<String, String> p) {
		checkSignature(p, "trackgetFileUrl");
		JsonObject t = trackParam(p, "track_id");
		int asked = p.containsKey("format_id") ? (int) longParam(p, "format_id") : 5;
		if (asked != 5 && asked != 6) throw new ApiError(400, "Unknown format_id " + asked);
		JsonArray restrictions = new JsonArray();
		int format = asked;
		if (asked == 6 && !hasFormatGroup(mUsers.get(userId), 2)) {
			format = 5;
			restrictions.add(obj("code", RESTRICTION_LOSSLESS));
		}
		boolean sample = false;
		if (!t.get("streamable").getAsBoolean() && !bought(userId, t)) {
			if (!t.get("sampleable").getAsBoolean()) throw new ApiError(403, "This track cannot be streamed");
			sample = true;
			restrictions.add(obj("code", RESTRICTION_SAMPLE));
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("track_id", id(t));
		answer.addProperty("format_id", format);
		// The file URL always points back at this server and always names a WAV file, whichever
		// format_id was granted, whereas the real service hands out its own streaming URLs for the
		// encoded format.
		answer.addProperty("url", mBase + "/file/" + id(t) + "-" + format + (sample ? "-sample" : "") + ".wav");
		answer.addProperty("mime_type", "audio/wav");
		answer.addProperty("sample", sample);
		if (restrictions.size() > 0) answer.add("restrictions", restrictions);
		return answer;
	}

	/**
	 * Rebuilds the app's signature: request name, then name+value of every parameter sorted by
	 * name (except request_ts, request_sig, app_id, user_auth_token), then request_ts and the
	 * secret, md5 in lower-case hex. The timestamp is not compared with the server clock: under
	 * Robolectric the app's clock starts near 0.
	 */
	private static void checkSignature(Map<String, String> p, String requestName) {
		String ts = p.get("request_ts"), sig = p.get("request_sig");
		if (blank(ts) || blank(sig)) throw new ApiError(400, "Missing request signature");
		StringBuilder base = new StringBuilder(requestName);
		for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet()) {
			String name = e.getKey();
			if (!name.equals("request_ts") && !name.equals("request_sig") && !name.equals("app_id") && !name.equals("user_auth_token")) {
				base.append(name).append(e.getValue());
			}
		}
		base.append(ts).append(APP_SECRET);
		if (!md5(base.toString()).equals(sig.toLowerCase(Locale.ROOT))) {
			throw new ApiError(400, "Invalid request signature");
		}
	}

	/** Seconds of audio the file URL gives (-1: no such track): the full track or a sample. */
	synchronized int audioSeconds(long trackId, boolean sample) {
		JsonObject t = mTracks.get(trackId);
		if (t == null) return -1;
		int duration = t.get("duration").getAsInt();
		return sample ? Math.min(SAMPLE_SECONDS, duration) : duration;
	}

	private JsonElement report(JsonArray records, Map<String, String> p) {
		JsonElement events;
		try {
			events = JsonParser.parseString(String.valueOf(p.get("events")));
		} catch (RuntimeException e) {
			events = null;
		}
		if (events == null || !events.isJsonArray()) throw new ApiError(400, "events must be a JSON array");
		records.addAll(events.getAsJsonArray());
		return obj("status", "success");
	}

	synchronized void recordCrash(Map<String, String> fields) {
		JsonObject report = new JsonObject();
		for (Map.Entry<String, String> e : fields.entrySet()) report.addProperty(e.getKey(), e.getValue());
		mCrashReports.add(report);
	}

	synchronized JsonObject reports() {
		JsonObject answer = new JsonObject();
		answer.add("streaming_start", mStreamingStart.deepCopy());
		answer.add("streaming_end", mStreamingEnd.deepCopy());
		answer.add("crash_reports", mCrashReports.deepCopy());
		return answer;
	}

	synchronized int expireTokens() {
		int count = mTokens.size();
		mTokens.clear();
		return count;
	}

	synchronized String albumTitle(String albumId) {
		JsonObject album = mAlbums.get(albumId);
		return album == null ? null : str(album, "title");
	}

	// ------------------------------------------------------------------ magazine and comments

	private JsonElement listLastArticles(Map<String, String> p) {
		Set<Long> rubrics = idList(p.get("rubric_ids"));
		return obj("articles", page(articlesByDate(rubrics.isEmpty() ? null : rubrics), p, 10, a -> article(a, false)));
	}

	private JsonElement relatedContent(Map<String, String> p) {
		JsonArray albums = new JsonArray();
		for (JsonElement e : articleParam(p).getAsJsonArray("related_albums")) {
			albums.add(album(mAlbums.get(e.getAsString()), false));
		}
		return obj("albums", albums);
	}

	private JsonElement getComments(Map<String, String> p) {
		String albumId = commentable(p);
		List<JsonObject> comments = new ArrayList<>();
		for (JsonObject c : mComments) if (albumId.equals(str(c, "album_id"))) comments.add(c);
		boolean ascending = "asc".equalsIgnoreCase(p.get("order"));
		comments.sort(Comparator.comparingLong((JsonObject c) -> (ascending ? 1 : -1) * c.get("created_at").getAsLong()));
		return page(comments, p, 10, this::comment);
	}

	private JsonElement createComment(long userId, Map<String, String> p) {
		String albumId = commentable(p);
		String content = String.valueOf(p.getOrDefault("content", "")).trim();
		if (content.isEmpty()) throw new ApiError(400, "content is required");
		JsonObject c = new JsonObject();
		c.addProperty("id", mNextCommentId++);
		c.addProperty("album_id", albumId);
		c.addProperty("user_id", userId);
		c.addProperty("content", content);
		c.addProperty("user_rating", 0);
		c.addProperty("created_at", now());
		mComments.add(c);
		return comment(c);
	}

	private String commentable(Map<String, String> p) {
		if (!"album".equals(p.get("commentable_type"))) throw new ApiError(400, "commentable_type must be album");
		return str(albumParam(p, "commentable_id"), "id");
	}

	// ------------------------------------------------------------------ favourites and purchases

	private JsonElement getFavorites(long userId, Map<String, String> p) {
		UserState s = mStates.get(userId);
		JsonObject answer = new JsonObject();
		answer.add("albums", page(newestFirst(s.favAlbums), p, 50, id -> with(album(mAlbums.get(id), false), "favorited_at", s.favAlbums.get(id))));
		answer.add("artists", page(newestFirst(s.favArtists), p, 50, id -> with(artist(id, false), "favorited_at", s.favArtists.get(id))));
		answer.add("tracks", page(newestFirst(s.favTracks), p, 50, id -> with(track(mTracks.get(id), true), "favorited_at", s.favTracks.get(id))));
		return answer;
	}

	private JsonElement changeFavorites(long userId, Map<String, String> p, boolean add) {
		UserState s = mStates.get(userId);
		List<String> albums = new ArrayList<>();
		for (String id : list(p.get("album_ids"))) albums.add(str(album(id), "id"));
		Set<Long> artists = idList(p.get("artist_ids")), tracks = idList(p.get("track_ids"));
		if (albums.isEmpty() && artists.isEmpty() && tracks.isEmpty()) throw new ApiError(400, "album_ids, artist_ids or track_ids is required");
		for (long id : artists) artist(id, false);
		for (long id : tracks) track(id);
		long now = now();
		for (String id : albums) if (add) s.favAlbums.putIfAbsent(id, now); else s.favAlbums.remove(id);
		for (long id : artists) if (add) s.favArtists.putIfAbsent(id, now); else s.favArtists.remove(id);
		for (long id : tracks) if (add) s.favTracks.putIfAbsent(id, now); else s.favTracks.remove(id);
		return obj("status", "success");
	}

	/** Albums bought, and tracks bought alone or with their album. */
	private JsonElement getPurchases(long userId, Map<String, String> p) {
		UserState s = mStates.get(userId);
		Map<Long, Long> tracks = new LinkedHashMap<>(s.boughtTracks);
		for (Map.Entry<String, Long> e : s.boughtAlbums.entrySet()) {
			for (JsonObject t : albumTracks(e.getKey())) tracks.putIfAbsent(id(t), e.getValue());
		}
		List<String> albums = new ArrayList<>(s.boughtAlbums.keySet());
		albums.sort(Comparator.comparingLong((String id) -> -s.boughtAlbums.get(id)));
		List<Long> trackIds = new ArrayList<>(tracks.keySet());
		trackIds.sort(Comparator.comparingLong((Long id) -> -tracks.get(id)));
		JsonObject answer = new JsonObject();
		answer.add("albums", page(albums, p, 50, id -> with(album(mAlbums.get(id), false), "purchased_at", s.boughtAlbums.get(id))));
		answer.add("tracks", page(trackIds, p, 50, id -> with(track(mTracks.get(id), true), "purchased_at", tracks.get(id))));
		return answer;
	}

	private boolean bought(long userId, JsonObject track) {
		UserState s = mStates.get(userId);
		return s.boughtTracks.containsKey(id(track)) || s.boughtAlbums.containsKey(str(track, "album_id"));
	}

	/** Purchases of the album or of its tracks, over all users. */
	private int sales(String albumId) {
		int count = 0;
		for (UserState s : mStates.values()) {
			if (s.boughtAlbums.containsKey(albumId)) count++;
			for (long trackId : s.boughtTracks.keySet()) if (albumId.equals(str(mTracks.get(trackId), "album_id"))) count++;
		}
		return count;
	}

	// ------------------------------------------------------------------ playlists

	private JsonElement getUserPlaylists(long userId, Map<String, String> p) {
		JsonObject owner = p.containsKey("username") ? findUser(p.get("username"), null) : mUsers.get(userId);
		if (owner == null) throw new ApiError(404, "Unknown user " + p.get("username"));
		List<JsonObject> playlists = new ArrayList<>();
		boolean self = id(owner) == userId;
		for (JsonObject pl : mPlaylists.values()) {
			if (pl.get("owner_id").getAsLong() == id(owner) && (self || pl.get("is_public").getAsBoolean())) playlists.add(pl);
		}
		playlists.sort(Comparator.comparingInt((JsonObject pl) -> pl.get("position").getAsInt()));
		if (self) {
			for (long id : mStates.get(userId).subscriptions) if (mPlaylists.containsKey(id)) playlists.add(mPlaylists.get(id));
		}
		return obj("playlists", page(playlists, p, 50, this::playlist));
	}

	private JsonElement getPlaylist(Long userId, Map<String, String> p) {
		JsonObject pl = playlistParam(p);
		boolean visible = pl.get("is_public").getAsBoolean()
				|| (userId != null && (pl.get("owner_id").getAsLong() == userId || mStates.get(userId).subscriptions.contains(id(pl))));
		if (!visible) throw new ApiError(403, "This playlist is private");
		JsonObject json = playlist(pl);
		if (String.valueOf(p.get("extra")).contains("tracks")) {
			JsonArray entries = pl.getAsJsonArray("entries");
			List<Integer> positions = new ArrayList<>();
			for (int i = 1; i <= entries.size(); i++) positions.add(i);
			json.add("tracks", page(positions, p, 50, i -> entry(entries.get(i - 1).getAsJsonObject(), i)));
		}
		return json;
	}

	private JsonElement createPlaylist(long userId, Map<String, String> p) {
		String name = String.valueOf(p.getOrDefault("name", "")).trim();
		if (name.isEmpty()) throw new ApiError(400, "name is required");
		List<JsonObject> tracks = new ArrayList<>();
		if (p.containsKey("album_id")) tracks.addAll(albumTracks(str(albumParam(p, "album_id"), "id")));
		for (long id : idList(p.get("track_ids"))) tracks.add(track(id));
		int position = 0;
		for (JsonObject pl : mPlaylists.values()) {
			if (pl.get("owner_id").getAsLong() == userId) position = Math.max(position, pl.get("position").getAsInt() + 1);
		}
		JsonObject pl = new JsonObject();
		pl.addProperty("id", mNextPlaylistId++);
		pl.addProperty("owner_id", userId);
		pl.addProperty("name", name);
		pl.addProperty("description", p.getOrDefault("description", ""));
		pl.addProperty("is_public", "1".equals(p.get("is_public")));
		pl.addProperty("is_collaborative", "1".equals(p.get("is_collaborative")));
		pl.addProperty("created_at", now());
		pl.addProperty("updated_at", now());
		pl.addProperty("position", position);
		pl.add("entries", new JsonArray());
		for (JsonObject t : tracks) addEntry(pl, t);
		mPlaylists.put(id(pl), pl);
		return playlist(pl);
	}

	private JsonElement deletePlaylist(long userId, Map<String, String> p) {
		JsonObject pl = playlistParam(p);
		if (pl.get("owner_id").getAsLong() != userId) throw new ApiError(403, "Only the owner can delete this playlist");
		mPlaylists.remove(id(pl));
		for (UserState s : mStates.values()) s.subscriptions.remove(id(pl));
		return obj("status", "success");
	}

	private JsonElement addTracks(long userId, Map<String, String> p) {
		JsonObject pl = editable(userId, p);
		List<JsonObject> tracks = new ArrayList<>();
		for (long id : idList(p.get("track_ids"))) tracks.add(track(id));
		for (JsonObject t : tracks) addEntry(pl, t);
		touch(pl);
		return playlist(pl);
	}

	private JsonElement deleteTracks(long userId, Map<String, String> p) {
		JsonObject pl = editable(userId, p);
		Set<Long> ids = idList(p.get("playlist_track_ids"));
		JsonArray kept = new JsonArray();
		for (JsonElement e : pl.getAsJsonArray("entries")) {
			if (!ids.contains(e.getAsJsonObject().get("playlist_track_id").getAsLong())) kept.add(e);
		}
		pl.add("entries", kept);
		touch(pl);
		return playlist(pl);
	}

	/**
	 * Moves the listed entries, in list order, before the entry at 1-based position insert_before
	 * (the end when there is none); the other entries keep their order.
	 */
	private JsonElement updateTracksPosition(long userId, Map<String, String> p) {
		JsonObject pl = editable(userId, p);
		List<JsonElement> entries = new ArrayList<>();
		pl.getAsJsonArray("entries").forEach(entries::add);
		int before = p.containsKey("insert_before") ? (int) longParam(p, "insert_before") : 1;
		List<JsonElement> moved = new ArrayList<>();
		for (long id : idList(p.get("playlist_track_ids"))) {
			for (JsonElement e : entries) {
				if (e.getAsJsonObject().get("playlist_track_id").getAsLong() == id && !moved.contains(e)) moved.add(e);
			}
		}
		List<JsonElement> rest = new ArrayList<>();
		int insertAt = 0;
		for (int i = 0; i < entries.size(); i++) {
			if (moved.contains(entries.get(i))) continue;
			if (i < before - 1) insertAt++;
			rest.add(entries.get(i));
		}
		rest.addAll(Math.min(insertAt, rest.size()), moved);
		JsonArray reordered = new JsonArray();
		rest.forEach(reordered::add);
		pl.add("entries", reordered);
		touch(pl);
		return obj("status", "success");
	}

	/** Changes the given fields; track_ids is the whole new track list, reusing existing entries. */
	private JsonElement updatePlaylist(long userId, Map<String, String> p) {
		JsonObject pl = editable(userId, p);
		if (p.containsKey("name") && !blank(p.get("name"))) pl.addProperty("name", p.get("name").trim());
		if (p.containsKey("description")) pl.addProperty("description", p.get("description"));
		if (p.containsKey("is_public")) pl.addProperty("is_public", "1".equals(p.get("is_public")));
		if (p.containsKey("is_collaborative")) pl.addProperty("is_collaborative", "1".equals(p.get("is_collaborative")));
		if (p.containsKey("track_ids")) {
			List<JsonObject> tracks = new ArrayList<>();
			for (String id : list(p.get("track_ids"))) tracks.add(track(parseLong(id, "track_ids")));
			List<JsonElement> old = new ArrayList<>();
			pl.getAsJsonArray("entries").forEach(old::add);
			pl.add("entries", new JsonArray());
			for (JsonObject t : tracks) {
				JsonElement reused = null;
				for (JsonElement e : old) if (e.getAsJsonObject().get("track_id").getAsLong() == id(t)) reused = e;
				if (reused != null) {
					old.remove(reused);
					pl.getAsJsonArray("entries").add(reused);
				} else {
					addEntry(pl, t);
				}
			}
		}
		touch(pl);
		return playlist(pl);
	}

	/** The listed playlists of the user come first, in the order given. */
	private JsonElement updatePlaylistsPosition(long userId, Map<String, String> p) {
		List<JsonObject> own = new ArrayList<>();
		for (JsonObject pl : mPlaylists.values()) if (pl.get("owner_id").getAsLong() == userId) own.add(pl);
		own.sort(Comparator.comparingInt((JsonObject pl) -> pl.get("position").getAsInt()));
		List<JsonObject> ordered = new ArrayList<>();
		for (long id : idList(p.get("playlist_ids"))) {
			JsonObject pl = mPlaylists.get(id);
			if (pl == null || !own.contains(pl)) throw new ApiError(404, "Unknown playlist " + id);
			ordered.add(pl);
		}
		for (JsonObject pl : own) if (!ordered.contains(pl)) ordered.add(pl);
		for (int i = 0; i < ordered.size(); i++) ordered.get(i).addProperty("position", i);
		return obj("status", "success");
	}

	private JsonElement subscribe(long userId, Map<String, String> p, boolean subscribe) {
		JsonObject pl = playlistParam(p);
		Set<Long> subscriptions = mStates.get(userId).subscriptions;
		if (subscribe) {
			if (pl.get("owner_id").getAsLong() == userId) throw new ApiError(400, "You own this playlist");
			if (!pl.get("is_public").getAsBoolean()) throw new ApiError(403, "This playlist is private");
			subscriptions.add(id(pl));
		} else {
			subscriptions.remove(id(pl));
		}
		return obj("status", "success");
	}

	/** The owner may edit a playlist, and anybody may edit a collaborative one. */
	private JsonObject editable(long userId, Map<String, String> p) {
		JsonObject pl = playlistParam(p);
		if (pl.get("owner_id").getAsLong() != userId && !pl.get("is_collaborative").getAsBoolean()) {
			throw new ApiError(403, "You cannot change this playlist");
		}
		return pl;
	}

	private void addEntry(JsonObject pl, JsonObject track) {
		JsonObject entry = new JsonObject();
		entry.addProperty("playlist_track_id", mNextEntryId++);
		entry.addProperty("track_id", id(track));
		entry.addProperty("created_at", now());
		pl.getAsJsonArray("entries").add(entry);
	}

	/** updated_at grows on every change, even two in one second (the app compares it). */
	private static void touch(JsonObject pl) {
		pl.addProperty("updated_at", Math.max(now(), pl.get("updated_at").getAsLong() + 1));
	}

	// ------------------------------------------------------------------ entity JSON

	private JsonObject album(JsonObject a, boolean full) {
		String id = str(a, "id");
		JsonObject json = new JsonObject();
		json.addProperty("id", id);
		json.addProperty("title", str(a, "title"));
		String image = str(a, "image");
		json.add("image", images(image, "small", "thumbnail", "large", "back"));
		json.add("artist", artist(a.get("artist_id").getAsLong(), false));
		if (a.has("composer_id")) json.add("composer", artist(a.get("composer_id").getAsLong(), false));
		json.add("label", mLabels.get(a.get("label_id").getAsLong()).deepCopy());
		json.add("genre", mGenres.get(a.get("genre_id").getAsLong()).deepCopy());
		json.add("released_at", a.get("released_at"));
		List<JsonObject> tracks = albumTracks(id);
		int discs = 0, duration = 0;
		for (JsonObject t : tracks) {
			discs = Math.max(discs, t.get("media_number").getAsInt());
			duration += t.get("duration").getAsInt();
		}
		json.addProperty("tracks_count", tracks.size());
		json.addProperty("media_count", discs);
		json.addProperty("duration", duration);
		json.add("popularity", a.get("popularity"));
		json.add("purchasable", a.get("purchasable"));
		json.addProperty("url", mBase + "/#!/album/" + id);
		if (a.has("awards")) json.add("awards", a.get("awards").deepCopy());
		if (full) {
			for (String key : new String[] {"description", "program", "copyright", "recording_information", "goodies"}) {
				if (a.has(key)) json.add(key, a.get(key).deepCopy());
			}
			for (String key : new String[] {"area", "period", "instrument"}) {
				if (a.has(key)) json.add(key, obj("name", str(a, key)));
			}
		}
		return json;
	}

	private JsonObject artist(long id, boolean full) {
		JsonObject a = mArtists.get(id);
		if (a == null) throw new ApiError(404, "Unknown artist " + id);
		JsonObject json = new JsonObject();
		json.addProperty("id", id);
		json.addProperty("name", str(a, "name"));
		json.addProperty("slug", str(a, "slug"));
		json.add("image", images(str(a, "image"), "small", "medium", "large", "extralarge", "mega"));
		json.addProperty("albums_count", artistAlbums(id).size());
		if (full) json.add("biography", a.get("biography").deepCopy());
		return json;
	}

	private JsonObject track(JsonObject t, boolean withAlbum) {
		JsonObject album = mAlbums.get(str(t, "album_id"));
		JsonObject json = new JsonObject();
		json.addProperty("id", id(t));
		json.addProperty("title", str(t, "title"));
		if (t.has("work")) json.addProperty("work", str(t, "work"));
		json.addProperty("performers", str(t, "performers"));
		json.add("performer", artist(t.get("performer_id").getAsLong(), false));
		for (String key : new String[] {"duration", "track_number", "media_number", "streamable", "sampleable", "purchasable"}) {
			json.add(key, t.get(key));
		}
		json.addProperty("copyright", str(album, "copyright"));
		if (withAlbum) json.add("album", album(album, false));
		return json;
	}

	private JsonObject playlist(JsonObject pl) {
		JsonObject json = new JsonObject();
		for (String key : new String[] {"id", "name", "description", "is_public", "is_collaborative", "created_at", "updated_at", "position"}) {
			json.add(key, pl.get(key));
		}
		int duration = 0;
		Set<String> covers = new LinkedHashSet<>();
		for (JsonElement e : pl.getAsJsonArray("entries")) {
			JsonObject t = entryTrack(e);
			duration += t.get("duration").getAsInt();
			if (covers.size() < 4) covers.add(str(mAlbums.get(str(t, "album_id")), "image"));
		}
		json.addProperty("duration", duration);
		json.addProperty("tracks_count", pl.getAsJsonArray("entries").size());
		JsonObject owner = mUsers.get(pl.get("owner_id").getAsLong());
		JsonObject ownerJson = new JsonObject();
		ownerJson.addProperty("id", id(owner));
		ownerJson.addProperty("name", str(owner, "login"));
		json.add("owner", ownerJson);
		JsonArray images = new JsonArray();
		covers.forEach(images::add);
		json.add("images", images);
		return json;
	}

	private JsonObject entry(JsonObject e, int position) {
		JsonObject json = track(entryTrack(e), true);
		json.addProperty("position", position);
		json.add("created_at", e.get("created_at"));
		json.add("playlist_track_id", e.get("playlist_track_id"));
		return json;
	}

	private JsonObject article(JsonObject a, boolean full) {
		JsonObject json = new JsonObject();
		for (String key : new String[] {"id", "title", "abstract", "author", "published_at", "image", "thumbnail", "source"}) {
			json.add(key, a.get(key));
		}
		json.addProperty("category", str(mRubrics.get(a.get("rubric_id").getAsLong()), "title"));
		json.addProperty("url", mBase + "/#!/article/" + str(a, "id"));
		if (full) {
			json.add("content", a.get("content"));
			JsonArray extra = new JsonArray();
			for (JsonElement e : a.getAsJsonArray("related_albums")) {
				JsonObject item = obj("id", e.getAsString());
				item.addProperty("type", "album");
				extra.add(item);
			}
			json.add("extra", extra);
			if (a.has("podcasts")) json.add("podcasts", a.get("podcasts").deepCopy());
		}
		return json;
	}

	private JsonObject rubric(JsonObject r) {
		JsonObject json = r.deepCopy();
		json.addProperty("url", mBase + "/#!/magazine/" + id(r));
		return json;
	}

	private JsonObject comment(JsonObject c) {
		JsonObject json = new JsonObject();
		for (String key : new String[] {"id", "created_at", "content", "user_rating"}) json.add(key, c.get(key));
		json.addProperty("flag", "");
		JsonObject user = mUsers.get(c.get("user_id").getAsLong());
		int count = 0;
		for (JsonObject other : mComments) if (other.get("user_id").getAsLong() == id(user)) count++;
		JsonObject author = new JsonObject();
		author.addProperty("id", id(user));
		author.addProperty("name", str(user, "login"));
		author.addProperty("avatar", str(user, "avatar"));
		author.addProperty("comments_count", String.valueOf(count));
		json.add("author", author);
		return json;
	}

	private static JsonObject images(String url, String... sizes) {
		JsonObject json = new JsonObject();
		// Every size key gets the same URL here, unlike the real service, whose size keys point to
		// images of different sizes.
		for (String size : sizes) json.addProperty(size, url);
		return json;
	}

	// ------------------------------------------------------------------ lookups

	private List<JsonObject> albumTracks(String albumId) {
		List<JsonObject> tracks = new ArrayList<>();
		for (JsonObject t : mTracks.values()) if (albumId.equals(str(t, "album_id"))) tracks.add(t);
		tracks.sort(Comparator.comparingInt((JsonObject t) -> t.get("media_number").getAsInt())
				.thenComparingInt(t -> t.get("track_number").getAsInt()));
		return tracks;
	}

	/** Albums where the artist is the main artist or the composer, newest first. */
	private List<JsonObject> artistAlbums(long artistId) {
		List<JsonObject> albums = new ArrayList<>();
		for (JsonObject a : mAlbums.values()) {
			if (a.get("artist_id").getAsLong() == artistId || (a.has("composer_id") && a.get("composer_id").getAsLong() == artistId)) {
				albums.add(a);
			}
		}
		albums.sort(Comparator.comparingLong((JsonObject a) -> -a.get("released_at").getAsLong()));
		return albums;
	}

	/** Albums whose genre path holds one of the comma-separated ids (all albums for none). */
	private List<JsonObject> albumsOfGenres(String ids) {
		Set<Long> genreIds = idList(ids);
		List<JsonObject> albums = new ArrayList<>();
		for (JsonObject a : mAlbums.values()) if (genreIds.isEmpty() || inGenres(a, genreIds)) albums.add(a);
		return albums;
	}

	private boolean inGenres(JsonObject album, Set<Long> genreIds) {
		for (JsonElement e : mGenres.get(album.get("genre_id").getAsLong()).getAsJsonArray("path")) {
			if (genreIds.contains(e.getAsLong())) return true;
		}
		return false;
	}

	private static long lastAward(JsonObject album) {
		long last = 0;
		for (JsonElement e : album.getAsJsonArray("awards")) last = Math.max(last, e.getAsJsonObject().get("awarded_at").getAsLong());
		return last;
	}

	private List<JsonObject> articlesByDate(Set<Long> rubricIds) {
		List<JsonObject> articles = new ArrayList<>();
		for (JsonObject a : mArticles.values()) {
			if (rubricIds == null || rubricIds.contains(a.get("rubric_id").getAsLong())) articles.add(a);
		}
		articles.sort(Comparator.comparingLong((JsonObject a) -> -a.get("published_at").getAsLong()));
		return articles;
	}

	private static boolean hasFormatGroup(JsonObject user, long group) {
		for (JsonElement e : user.getAsJsonObject("credential").getAsJsonObject("parameters").getAsJsonArray("included_format_group_ids")) {
			if (e.getAsLong() == group) return true;
		}
		return false;
	}

	private JsonObject entryTrack(JsonElement entry) {
		return mTracks.get(entry.getAsJsonObject().get("track_id").getAsLong());
	}

	private JsonObject album(String id) {
		JsonObject album = mAlbums.get(id);
		if (album == null) throw new ApiError(404, "Unknown album " + id);
		return album;
	}

	private JsonObject track(long id) {
		JsonObject track = mTracks.get(id);
		if (track == null) throw new ApiError(404, "Unknown track " + id);
		return track;
	}

	private JsonObject albumParam(Map<String, String> p, String name) {
		if (blank(p.get(name))) throw new ApiError(400, name + " is required");
		return album(p.get(name));
	}

	private JsonObject trackParam(Map<String, String> p, String name) {
		return track(longParam(p, name));
	}

	private JsonObject articleParam(Map<String, String> p) {
		JsonObject article = mArticles.get(String.valueOf(p.get("article_id")));
		if (article == null) throw new ApiError(404, "Unknown article " + p.get("article_id"));
		return article;
	}

	private JsonObject playlistParam(Map<String, String> p) {
		JsonObject pl = mPlaylists.get(longParam(p, "playlist_id"));
		if (pl == null) throw new ApiError(404, "Unknown playlist " + p.get("playlist_id"));
		return pl;
	}

	// ------------------------------------------------------------------ small helpers

	/**
	 * One page of a list: {"offset", "limit", "total", "items"}; offset defaults to 0, a missing or
	 * non-positive limit to defaultLimit.
	 */
	private static <T> JsonObject page(List<T> all, Map<String, String> p, int defaultLimit, Function<T, JsonElement> render) {
		int offset = Math.max(0, (int) optLong(p, "offset", 0));
		int limit = (int) optLong(p, "limit", defaultLimit);
		if (limit <= 0) limit = defaultLimit;
		limit = Math.min(limit, 500);
		JsonArray items = new JsonArray();
		for (int i = offset; i < all.size() && i < offset + limit; i++) items.add(render.apply(all.get(i)));
		JsonObject page = new JsonObject();
		page.addProperty("offset", offset);
		page.addProperty("limit", limit);
		page.addProperty("total", all.size());
		page.add("items", items);
		return page;
	}

	private static <K> List<K> newestFirst(Map<K, Long> stamped) {
		List<K> keys = new ArrayList<>(stamped.keySet());
		keys.sort(Comparator.comparingLong((K k) -> -stamped.get(k)));
		return keys;
	}

	private static JsonObject with(JsonObject json, String key, long value) {
		json.addProperty(key, value);
		return json;
	}

	static JsonObject obj(String key, Object value) {
		JsonObject json = new JsonObject();
		if (value instanceof JsonElement) json.add(key, (JsonElement) value);
		else if (value instanceof Number) json.addProperty(key, (Number) value);
		else json.addProperty(key, String.valueOf(value));
		return json;
	}

	private static List<String> list(String commaList) {
		List<String> items = new ArrayList<>();
		if (commaList != null) {
			for (String item : commaList.split(",")) if (!item.trim().isEmpty()) items.add(item.trim());
		}
		return items;
	}

	private static Set<Long> idList(String commaList) {
		Set<Long> ids = new LinkedHashSet<>();
		for (String item : list(commaList)) ids.add(parseLong(item, "id list"));
		return ids;
	}

	private static long longParam(Map<String, String> p, String name) {
		if (blank(p.get(name))) throw new ApiError(400, name + " is required");
		return parseLong(p.get(name).trim(), name);
	}

	private static long optLong(Map<String, String> p, String name, long fallback) {
		return blank(p.get(name)) ? fallback : parseLong(p.get(name).trim(), name);
	}

	private static long parseLong(String value, String name) {
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			throw new ApiError(400, "Bad value for " + name + ": " + value);
		}
	}

	private static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static long id(JsonElement e) {
		return e.getAsJsonObject().get("id").getAsLong();
	}

	private static long at(JsonElement e) {
		return e.getAsJsonObject().get("at").getAsLong();
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		mRandom.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
