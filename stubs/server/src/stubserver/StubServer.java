/*
 * Stands in for the app's web API server (Configuration.SERVER_URL, http://localhost:8089): a
 * small HTTP server (com.sun.net.httpserver + Gson) answering the endpoints that the app's
 * requests in com.zalnorex.qobuz.web call, computed by Api from the catalogue data file
 * (stubserver/catalogue.json on the class path) and from what users did. It also serves the files
 * that its answers point at (audio, images, booklets), receives crash reports, and has a few
 * /debug endpoints for tests. Start it with main (port from args[0] or -Dstub.port, default 8089)
 * or, in-process, with ensureStarted().
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer implements HttpHandler {

	public static final int DEFAULT_PORT = 8089;

	private static final Pattern AUDIO_PATH = Pattern.compile("/file/(\\d+)-(5|6)(-sample)?\\.wav");
	private static final Pattern BOOKLET_PATH = Pattern.compile("/files/booklet-([A-Za-z0-9]+)\\.pdf");

	private static StubServer sInProcess;

	private final HttpServer mServer;
	private final Api mApi;
	/** Audio goes out at this many bytes a second, as over a real network (0: at once); see /debug/audioRate. */
	private volatile int mAudioRate;

	public StubServer(int port) throws IOException {
		mApi = new Api("http://localhost:" + port);
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		mServer.createContext("/", this);
		mServer.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "stub-server");
			thread.setDaemon(true);
			return thread;
		}));
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", DEFAULT_PORT);
		new StubServer(port).start();
		System.out.println("[stub-server] listening on http://localhost:" + port);
	}

	/**
	 * Starts the server once in this process on port 8089, unless something already listens there.
	 * Its threads are daemons, so it never keeps the process alive.
	 */
	public static synchronized void ensureStarted() {
		if (sInProcess != null || isListening(DEFAULT_PORT)) {
			return;
		}
		final StubServer[] server = new StubServer[1];
		final IOException[] failure = new IOException[1];
		// The HTTP dispatcher thread takes its daemon flag from the thread that starts it.
		Thread starter = new Thread(() -> {
			try {
				server[0] = new StubServer(DEFAULT_PORT);
				server[0].start();
			} catch (IOException e) {
				failure[0] = e;
			}
		}, "stub-server-start");
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (server[0] == null) {
			throw new IllegalStateException("stub server could not start on port " + DEFAULT_PORT, failure[0]);
		}
		sInProcess = server[0];
		System.out.println("[stub-server] listening on http://localhost:" + DEFAULT_PORT);
	}

	private static boolean isListening(int port) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	// ------------------------------------------------------------------ requests

	@Override
	public void handle(HttpExchange ex) {
		String path = ex.getRequestURI().getPath();
		int status = 500;
		try {
			if (path.startsWith("/images/")) {
				status = send(ex, 200, "image/png", Media.png(path));
			} else if (path.startsWith("/file/")) {
				status = sendAudio(ex, path);
			} else if (path.startsWith("/files/")) {
				status = sendBooklet(ex, path);
			} else {
				Map<String, String> params = params(ex);
				int code = 200;
				JsonElement body;
				try {
					body = answer(path, params, ex.getRequestHeaders().getFirst("X-User-Auth-Token"));
				} catch (Api.ApiError e) {
					code = e.status;
					body = error(e.status, e.getMessage());
				}
				JsonObject message = mApi.message();
				if (message != null && !path.startsWith("/debug/")) {
					// The headers QobuzRequest.checkHeaders reads: a message to the user.
					for (String field : new String[] {"Id", "Lifetime", "Content", "Type"}) {
						ex.getResponseHeaders().set("X-Notification-" + field, message.get(field.toLowerCase()).getAsString());
					}
				}
				status = send(ex, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				status = send(ex, 500, "application/json; charset=utf-8", error(500, String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8));
			} catch (IOException | RuntimeException ignored) {
				// The answer had already begun; the client sees a broken response.
			}
		} finally {
			ex.close();
			System.out.println("[stub-server] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
		}
	}

	private JsonElement answer(String path, Map<String, String> params, String token) {
		switch (path) {
			case "/crash/report":
				mApi.recordCrash(params);
				return Api.obj("status", "success");
			case "/debug/reports":
				return mApi.reports();
			case "/debug/expireTokens":
				return Api.obj("expired", mApi.expireTokens());
			case "/debug/message":
				return mApi.sendMessage(params.get("id"));
			case "/debug/audioRate":
				mAudioRate = Integer.parseInt(params.get("bytesPerSecond"));
				return Api.obj("status", "success");
			case "/debug/reset":
				mApi.reset();
				mAudioRate = 0;
				return Api.obj("status", "success");
			default:
				return mApi.call(path.substring(1), params, token);
		}
	}

	private static JsonObject error(int status, String message) {
		JsonObject json = new JsonObject();
		json.addProperty("status", "error");
		json.addProperty("code", status);
		json.addProperty("message", message);
		return json;
	}

	/** Audio at /file/<track id>-<format id>[-sample].wav; honours a "Range: bytes=a-b" header. */
	private int sendAudio(HttpExchange ex, String path) throws IOException {
		Matcher m = AUDIO_PATH.matcher(path);
		int seconds = m.matches() ? mApi.audioSeconds(Long.parseLong(m.group(1)), m.group(3) != null) : -1;
		if (seconds < 0) {
			return send(ex, 404, "application/json; charset=utf-8", error(404, "No such file").toString().getBytes(StandardCharsets.UTF_8));
		}
		byte[] wav = Media.wav(Long.parseLong(m.group(1)), seconds);
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher r = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
		if (r == null || !r.matches() || (r.group(1).isEmpty() && r.group(2).isEmpty())) {
			return sendPaced(ex, 200, wav);
		}
		int from, to;
		if (r.group(1).isEmpty()) {
			from = Math.max(0, wav.length - Integer.parseInt(r.group(2)));
			to = wav.length - 1;
		} else {
			from = Integer.parseInt(r.group(1));
			to = r.group(2).isEmpty() ? wav.length - 1 : Math.min(wav.length - 1, Integer.parseInt(r.group(2)));
		}
		if (from >= wav.length || from > to) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + wav.length);
			return send(ex, 416, "audio/wav", new byte[0]);
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + wav.length);
		byte[] part = new byte[to - from + 1];
		System.arraycopy(wav, from, part, 0, part.length);
		return sendPaced(ex, 206, part);
	}

	/**
	 * Sends audio paced to mAudioRate while it is set (a tenth of a second's worth at a time), the
	 * rest at once when it is cleared.
	 */
	private int sendPaced(HttpExchange ex, int status, byte[] body) throws IOException {
		if (mAudioRate <= 0 || "HEAD".equals(ex.getRequestMethod())) {
			return send(ex, status, "audio/wav", body);
		}
		ex.getResponseHeaders().set("Content-Type", "audio/wav");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			int at = 0;
			while (at < body.length) {
				int rate = mAudioRate;
				int chunk = rate > 0 ? Math.min(Math.max(1, rate / 10), body.length - at) : body.length - at;
				out.write(body, at, chunk);
				out.flush();
				at += chunk;
				if (rate > 0) {
					Thread.sleep(100);
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return status;
	}

	private int sendBooklet(HttpExchange ex, String path) throws IOException {
		Matcher m = BOOKLET_PATH.matcher(path);
		String title = m.matches() ? mApi.albumTitle(m.group(1)) : null;
		if (title == null) {
			return send(ex, 404, "application/json; charset=utf-8", error(404, "No such file").toString().getBytes(StandardCharsets.UTF_8));
		}
		return send(ex, 200, "application/pdf", Media.pdf("Booklet - " + title));
	}

	/** Sends a whole answer (no cache headers: the app would serve later requests from its cache). */
	private static int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if ("HEAD".equals(ex.getRequestMethod())) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			ex.sendResponseHeaders(status, -1);
			return status;
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
		return status;
	}

	// ------------------------------------------------------------------ parameters

	/**
	 * Query and body parameters in one map (a later value of a name wins). Multipart bodies are read
	 * leniently: the app's paged POSTs append their next "offset" part after the closing boundary.
	 */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> params = new LinkedHashMap<>();
		formParams(ex.getRequestURI().getRawQuery(), params);
		byte[] body = ex.getRequestBody().readAllBytes();
		if (body.length > 0) {
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			String text = new String(body, StandardCharsets.UTF_8);
			Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
			if (type.startsWith("multipart/form-data") && boundary.find()) {
				multipartParams(text, boundary.group(1), params);
			} else {
				formParams(text, params);
			}
		}
		return params;
	}

	private static void formParams(String encoded, Map<String, String> params) {
		if (encoded == null || encoded.isEmpty()) {
			return;
		}
		for (String pair : encoded.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	private static void multipartParams(String body, String boundary, Map<String, String> params) {
		for (String part : body.split(Pattern.quote("--" + boundary))) {
			int nameAt = part.indexOf("name=\"");
			int headersEnd = part.indexOf("\r\n\r\n");
			if (nameAt < 0 || headersEnd < nameAt) {
				continue;
			}
			String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
			String value = part.substring(headersEnd + 4);
			if (value.endsWith("\r\n")) {
				value = value.substring(0, value.length() - 2);
			}
			params.put(name, value);
		}
	}
}
