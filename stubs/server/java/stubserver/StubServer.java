// Part of the stand-in for the app's real backend server (no real backend is available).
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP front of the stand-in server: form handlers under ServiceHandler/, the upload handler and
 * the file URLs (server-api.md sections 1 and 4). Binds 127.0.0.1 only.
 */
public final class StubServer {
	private static final Pattern HANDLER = Pattern.compile("/ServiceHandler/([A-Za-z0-9_]+)\\.ashx");
	private static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9._-]+");
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

	private final HttpServer server;
	private final ExecutorService executor;
	private final Store store;
	private final Map<String, Handler> handlers = new HashMap<String, Handler>();

	private StubServer(HttpServer server, ExecutorService executor, Store store) {
		this.server = server;
		this.executor = executor;
		this.store = store;
	}

	/** Loads the seed (Store.load()) and starts serving on 127.0.0.1:port (0 = any free port). */
	public static StubServer start(int port) throws IOException {
		return start(port, Store.load());
	}

	public static StubServer start(int port, Store store) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		ExecutorService executor = Executors.newFixedThreadPool(8);
		final StubServer s = new StubServer(http, executor, store);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				s.serve(ex);
			}
		});
		http.setExecutor(executor);
		http.start();
		return s;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Stops serving and deletes the generated/uploaded files. */
	public void stop() {
		server.stop(0);
		executor.shutdownNow();
		delete(store.rootDir());
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}

	public Store store() {
		return store;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		StubServer s = start(port);
		System.out.println("Stand-in server running at http://127.0.0.1:" + s.port() + "/ (files in "
				+ s.store().rootDir() + ")");
	}

	// ---- routing ----

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			Matcher m = HANDLER.matcher(path);
			if (m.matches()) {
				if ("UploadFile".equals(m.group(1))) {
					upload(ex);
				} else {
					form(ex, m.group(1));
				}
			} else if (path.startsWith("/FetchFile/temporary/0/")) {
				file(ex, new File(store.imageDir(), name(path, "/FetchFile/temporary/0/")), imageType(path));
			} else if (path.startsWith("/FileDown/")) {
				file(ex, new File(store.resourceDir(), name(path, "/FileDown/")), "application/octet-stream");
			} else if (path.startsWith("/FetchFile/phonevideo/0/")) {
				file(ex, new File(store.voiceDir(), name(path, "/FetchFile/phonevideo/0/")), "audio/3gpp");
			} else if (path.startsWith("/VedioPlay/")) {
				plainResource(ex, name(path, "/VedioPlay/"));
			} else if (path.startsWith("/hls/")) {
				plainResource(ex, name(path, "/hls/"));
			} else if (path.startsWith("/FetchFile/AndroidPak/android")) {
				String apk = Store.str(store.record("version"), "VersionRes");
				ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + apk + "\"");
				file(ex, new File(store.apkDir(), SAFE_NAME.matcher(apk).matches() ? apk : ""),
						"application/vnd.android.package-archive");
			} else {
				send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Throwable t) {
			t.printStackTrace();
			try {
				send(ex, 500, "text/plain; charset=utf-8", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
			} catch (IOException ignored) {
				// response already started
			}
		} finally {
			ex.close();
		}
	}

	/** Last path part after the prefix if it is a plain file name, else "" (served as 404). */
	private static String name(String path, String prefix) {
		String n = path.substring(prefix.length());
		return SAFE_NAME.matcher(n).matches() && !n.startsWith(".") ? n : "";
	}

	// ---- form handlers ----

	private void form(HttpExchange ex, String name) throws Exception {
		Map<String, String> params = new LinkedHashMap<String, String>();
		decodeForm(ex.getRequestURI().getRawQuery(), params);
		String contentType = ex.getRequestHeaders().getFirst("Content-Type");
		if (contentType == null || !contentType.toLowerCase().startsWith("multipart/")) {
			decodeForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), params);
		}
		String method = params.get("method");
		System.out.println(ex.getRequestMethod() + " " + name + " " + params);
		Handler h = handler(name);
		JsonObject reply = null;
		if (h != null && method != null) {
			synchronized (store) {
				reply = h.handle(method, params, store);
			}
		}
		if (reply == null) {
			reply = Store.obj("result", "fail", "Status", 0);
		}
		sendJson(ex, reply);
	}

	private synchronized Handler handler(String name) {
		if (handlers.containsKey(name)) {
			return handlers.get(name);
		}
		Handler h = null;
		try {
			Class<?> c = Class.forName("stubserver." + name);
			if (Handler.class.isAssignableFrom(c)) {
				h = (Handler) c.getDeclaredConstructor().newInstance();
			}
		} catch (ClassNotFoundException e) {
			h = null;
		} catch (ReflectiveOperationException e) {
			e.printStackTrace();
		}
		handlers.put(name, h);
		return h;
	}

	static void decodeForm(String text, Map<String, String> into) throws UnsupportedEncodingException {
		if (text == null || text.length() == 0) {
			return;
		}
		for (String pair : text.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
	}

	private static void sendJson(HttpExchange ex, JsonObject reply) throws IOException {
		ex.getResponseHeaders().set("Cache-Control", "no-cache, no-store");
		send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(status, head ? -1 : body.length == 0 ? -1 : body.length);
		if (!head && body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	// ---- upload (section 4.1) ----

	private void upload(HttpExchange ex) throws Exception {
		Map<String, String> query = new LinkedHashMap<String, String>();
		decodeForm(ex.getRequestURI().getRawQuery(), query);
		String contentType = ex.getRequestHeaders().getFirst("Content-Type");
		Multipart.Part part = Multipart.find(contentType, readAll(ex.getRequestBody()), "filename0");
		System.out.println("UPLOAD " + query + " " + (part == null ? "no part filename0" : part.fileName + " " + part.data.length + " bytes"));
		if (part == null || part.data.length == 0) {
			ex.getResponseHeaders().set("Cache-Control", "no-cache, no-store");
			send(ex, 400, "application/json; charset=utf-8", "{\"result\":\"fail\"}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String ext = SampleFiles.extension(part.fileName == null ? "" : part.fileName);
		if (!ext.matches("[a-z0-9]{1,5}") || ext.contains("error")) {
			ext = "";
		}
		String stored;
		synchronized (store) {
			if ("-12".equals(query.get("filetype"))) {
				stored = store.saveVoice(part.data, "3gp");
				voiceRow(query, stored);
			} else {
				stored = store.saveImage(part.data, ext.length() > 0 ? ext : "jpg");
			}
		}
		sendJson(ex, Store.obj("fileName", stored));
	}

	/** Creates the Q&A note (resType=answer) or reply (resType=reply) of a voice upload. */
	private void voiceRow(Map<String, String> query, String voice) {
		String type = Store.param(query, "resType");
		int userId = Store.intParam(query, "userid", Store.intParam(query, "userId", 0));
		if ("answer".equals(type)) {
			store.insert("notes", Store.obj("ResId", Store.intParam(query, "resId", 0), "UserId", userId,
					"Content", "", "Uploadpic", "", "PhoneVideo", voice, "CreateTime", store.now()));
		} else if ("reply".equals(type)) {
			store.insert("replies", Store.obj("NoteId", Store.intParam(query, "answerId", 0), "UserId", userId,
					"Content", "", "Uploadpic", "", "PhoneVideo", voice, "CreateTime", store.now()));
		}
	}

	// ---- files (sections 4.2 - 4.4) ----

	private static String imageType(String path) {
		String ext = SampleFiles.extension(path);
		if (ext.equals("jpg") || ext.equals("jpeg")) {
			return "image/jpeg";
		}
		return ext.equals("gif") ? "image/gif" : ext.equals("bmp") ? "image/bmp" : "image/png";
	}

	/** Serves a file honouring a single "Range: bytes=a-b" (206 / 416); 404 if absent. */
	private static void file(HttpExchange ex, File f, String type) throws IOException {
		if (!f.isFile() || f.getName().length() == 0) {
			send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		long total = f.length();
		long from = 0;
		long to = total - 1;
		int status = 200;
		Headers h = ex.getResponseHeaders();
		h.set("Content-Type", type);
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null) {
			Matcher m = RANGE.matcher(range.trim());
			if (m.matches() && (m.group(1).length() > 0 || m.group(2).length() > 0)) {
				if (m.group(1).length() == 0) {
					from = Math.max(0, total - Long.parseLong(m.group(2)));
				} else {
					from = Long.parseLong(m.group(1));
					if (m.group(2).length() > 0) {
						to = Math.min(to, Long.parseLong(m.group(2)));
					}
				}
				if (from >= total || from > to) {
					h.set("Content-Range", "bytes */" + total);
					ex.sendResponseHeaders(416, -1);
					return;
				}
				status = 206;
				h.set("Accept-Ranges", "bytes");
				h.set("Content-Range", "bytes " + from + "-" + to + "/" + total);
			}
			// an unparseable Range is ignored: full 200 without Accept-Ranges
		} else {
			h.set("Accept-Ranges", "bytes");
		}
		long length = to - from + 1;
		if ("HEAD".equals(ex.getRequestMethod())) {
			h.set("Content-Length", String.valueOf(length));
			ex.sendResponseHeaders(status, -1);
			return;
		}
		ex.sendResponseHeaders(status, length == 0 ? -1 : length);
		if (length == 0) {
			return;
		}
		RandomAccessFile in = new RandomAccessFile(f, "r");
		OutputStream out = ex.getResponseBody();
		try {
			in.seek(from);
			byte[] buf = new byte[16384];
			long left = length;
			while (left > 0) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, left));
				if (n < 0) {
					break;
				}
				out.write(buf, 0, n);
				left -= n;
			}
		} finally {
			in.close();
			out.close();
		}
	}

	/** VedioPlay/<ResName> and hls/<ResName>: the resource unwrapped (its plain image or video). */
	private void plainResource(HttpExchange ex, String name) throws IOException {
		File f = new File(store.resourceDir(), name);
		if (name.length() == 0 || !f.isFile()) {
			send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(ex, 200, name.endsWith(".flv") ? "video/x-flv" : imageType(name), unwrap(Files.readAllBytes(f.toPath())));
	}

	/** Inverse of Store.wrap: skip 3 bytes, then keep 1020 of every 1024-byte block. */
	static byte[] unwrap(byte[] w) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(w.length);
		for (int off = 3; off < w.length; off += 1024) {
			int n = Math.min(1024, w.length - off);
			out.write(w, off, n == 1024 ? 1020 : n);
		}
		return out.toByteArray();
	}
}
