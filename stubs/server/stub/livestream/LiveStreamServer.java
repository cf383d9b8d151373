/*
 * Serves an in-memory web API over HTTP on port 80, with accounts read from a tab-separated file
 * whose first row is skipped and keyed by name. Each request first gets a session from the
 * qunmintv cookie, or a new one sent back in Set-Cookie. GET /token/captcha stores a random
 * four-digit code in that session and records it as the last captcha. POST /api/v1 picks a method
 * by the body's "m", with "p" as parameters. A login clears the session's captcha whether or not
 * it succeeds, and checks the captcha, then the name, then the password. start() builds one
 * instance per JVM, together with its popsub server, and later calls return that same instance.
 */
package stub.livestream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the livestream web API at http://www.livestream.example (port 80), which can't be
 * had here: sessions in the cookie "qunmintv", captcha images, log-in and log-out, stream keys,
 * rooms and avatars, for the accounts of stubs/server/accounts.tsv. All state lives in memory.
 * Started with its popsub server by main(), or by tests through start().
 */
public class LiveStreamServer {
	public static final String HOST = "http://www.livestream.example";
	private static final String SESSION_COOKIE = "qunmintv";
	private static final Pattern ROOM_PATH = Pattern.compile("/json/rooms/([^/]+)/info\\.json");
	private static final Pattern AVATAR_PATH = Pattern.compile("/avatar/([^/]+)\\.png");
	/** Which segments of a seven-segment digit are lit: top, upper right, lower right, bottom, lower left, upper left, middle. */
	private static final int[] SEGMENTS = { 0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f };

	static class Account {
		String uid, name, password, nick, rid, title, intro, slug, categoryId, streamKey;
	}

	static class Session {
		String captcha;
		Account user;
	}

	private static LiveStreamServer sRunning = null;

	private final SecureRandom mRandom = new SecureRandom();
	private final Map<String, Account> mAccounts = new ConcurrentHashMap<String, Account>();
	private final Map<String, Session> mSessions = new ConcurrentHashMap<String, Session>();
	private volatile String mLastCaptcha = null;
	private HttpServer mHttpServer;
	private PopsubServer mPopsubServer;

	public LiveStreamServer(String accountsFile) throws IOException {
		List<String> lines = Files.readAllLines(Paths.get(accountsFile), StandardCharsets.UTF_8);
		for (String line : lines.subList(1, lines.size())) {
			String[] f = line.split("\t", -1);
			Account a = new Account();
			a.uid = f[0]; a.name = f[1]; a.password = f[2]; a.nick = f[3]; a.rid = f[4];
			a.title = f[5]; a.intro = f[6]; a.slug = f[7]; a.categoryId = f[8];
			mAccounts.put(a.name, a);
		}
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Web API on port 80, popsub on port " + PopsubServer.PORT + "; Ctrl-C stops them.");
	}

	/** Starts the web API and the popsub server once in this JVM, and returns the web API. */
	public static synchronized LiveStreamServer start() throws IOException {
		if (sRunning == null) {
			LiveStreamServer server = new LiveStreamServer("stubs/server/accounts.tsv");
			server.listen();
			server.mPopsubServer = new PopsubServer();
			server.mPopsubServer.listen();
			sRunning = server;
		}
		return sRunning;
	}

	/** Starts answering on port 80 (again, after stopHttp()). */
	public void listen() throws IOException {
		mHttpServer = HttpServer.create(new InetSocketAddress(80), 0);
		mHttpServer.createContext("/", this::handle);
		mHttpServer.start();
	}

	/** Stops answering on port 80, as a server that is down. */
	public void stopHttp() {
		mHttpServer.stop(0);
	}

	public PopsubServer popsub() {
		return mPopsubServer;
	}

	/** The code of the captcha image issued last. */
	public String lastCaptcha() {
		return mLastCaptcha;
	}

	/** Whether the session is logged in. */
	public boolean loggedIn(String sessionId) {
		Session session = mSessions.get(sessionId);
		return session != null && session.user != null;
	}

	/** The title of the user's room as it is now. */
	public String roomTitle(String name) {
		return mAccounts.get(name).title;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String sessionId = findSession(ex);
			Session session = mSessions.get(sessionId);
			String path = ex.getRequestURI().getPath();
			Matcher room = ROOM_PATH.matcher(path);
			Matcher avatar = AVATAR_PATH.matcher(path);
			if ("GET".equals(ex.getRequestMethod()) && path.equals("/token/captcha")) {
				session.captcha = String.format("%04d", mRandom.nextInt(10000));
				mLastCaptcha = session.captcha;
				System.out.println("captcha " + session.captcha + " for session " + sessionId);
				send(ex, 200, "image/png", drawCaptcha(session.captcha));
			} else if ("POST".equals(ex.getRequestMethod()) && path.equals("/api/v1")) {
				JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				JSONObject p = body.optJSONObject("p");
				sendJson(ex, call(session, body.getString("m"), p == null ? new JSONObject() : p));
			} else if ("GET".equals(ex.getRequestMethod()) && room.matches() && findByUid(room.group(1)) != null) {
				Account a = findByUid(room.group(1));
				JSONObject info = new JSONObject().put("rid", a.rid).put("title", a.title).put("intro", a.intro)
						.put("slug", a.slug).put("categoryId", a.categoryId);
				sendJson(ex, info);
			} else if ("GET".equals(ex.getRequestMethod()) && avatar.matches() && findByUid(avatar.group(1)) != null) {
				send(ex, 200, "image/png", drawAvatar(avatar.group(1)));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (JSONException e) {
			send(ex, 400, "text/plain", ("bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", "server error".getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * The session of the request: of all qunmintv values in its Cookie headers, a logged-in one
	 * first, then any known one; else a new session, given in Set-Cookie.
	 */
	private String findSession(HttpExchange ex) {
		String known = null;
		List<String> headers = ex.getRequestHeaders().get("Cookie");
		if (headers != null) {
			for (String header : headers) {
				for (String cookie : header.split(";")) {
					String[] kv = cookie.trim().split("=", 2);
					if (kv.length == 2 && kv[0].equals(SESSION_COOKIE) && mSessions.containsKey(kv[1])) {
						if (mSessions.get(kv[1]).user != null) {
							return kv[1];
						}
						known = known == null ? kv[1] : known;
					}
				}
			}
		}
		if (known == null) {
			known = Long.toHexString(mRandom.nextLong()) + Long.toHexString(mRandom.nextLong());
			mSessions.put(known, new Session());
			ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + known + "; Path=/");
		}
		return known;
	}

	private JSONObject call(Session session, String method, JSONObject p) throws JSONException {
		switch (method) {
		case "login": {
			boolean captchaOk = session.captcha != null && session.captcha.equalsIgnoreCase(p.optString("captcha"));
			session.captcha = null;
			Account a = mAccounts.get(p.optString("name"));
			if (!captchaOk) {
				return error(400, "captcha", "验证码错误");
			} else if (a == null) {
				return error(404, "name", "用户不存在");
			} else if (!a.password.equals(p.optString("password"))) {
				return error(403, "password", "密码错误");
			}
			session.user = a;
			JSONObject user = new JSONObject().put("uid", a.uid).put("nick", a.nick)
					.put("avatar", HOST + "/avatar/" + a.uid + ".png");
			return new JSONObject().put("code", 200).put("data", user);
		}
		case "login.logout":
			session.user = null;
			return new JSONObject().put("code", 200);
		case "room.viewSecretKey":
			if (session.user == null) {
				return error(401, "login", "请先登录");
			}
			synchronized (session.user) {
				if (session.user.streamKey == null) {
					session.user.streamKey = Long.toHexString(mRandom.nextLong());
				}
			}
			return new JSONObject().put("code", 200).put("data", new JSONObject().put("secretKey", session.user.streamKey));
		case "room.update":
			if (session.user == null) {
				return error(401, "login", "请先登录");
			}
			session.user.title = p.optString("title", session.user.title);
			session.user.intro = p.optString("intro", session.user.intro);
			session.user.slug = p.optString("slug", session.user.slug);
			session.user.categoryId = p.optString("categoryId", session.user.categoryId);
			return new JSONObject().put("code", 200);
		default:
			return error(404, "m", "未知的方法：" + method);
		}
	}

	private static JSONObject error(int code, String field, String message) throws JSONException {
		return new JSONObject().put("code", code).put("error", new JSONObject().put(field, message));
	}

	private Account findByUid(String uid) {
		for (Account a : mAccounts.values()) {
			if (a.uid.equals(uid)) {
				return a;
			}
		}
		return null;
	}

	/** The digits as seven-segment figures, dark on light. */
	private static byte[] drawCaptcha(String code) throws IOException {
		BufferedImage image = new BufferedImage(24 * code.length() + 8, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(new Color(0x20, 0x30, 0x80));
		for (int i = 0; i < code.length(); i++) {
			int s = SEGMENTS[code.charAt(i) - '0'], x = 8 + 24 * i, y = 6;
			int[][] bars = { { x, y, 14, 3 }, { x + 13, y, 3, 14 }, { x + 13, y + 14, 3, 14 }, { x, y + 25, 14, 3 },
					{ x - 2, y + 14, 3, 14 }, { x - 2, y, 3, 14 }, { x, y + 13, 14, 3 } };
			for (int b = 0; b < 7; b++) {
				if ((s & (1 << b)) != 0) {
					g.fillRect(bars[b][0], bars[b][1], bars[b][2], bars[b][3]);
				}
			}
		}
		g.dispose();
		return png(image);
	}

	/** A square in a colour of the user's own. */
	private static byte[] drawAvatar(String uid) throws IOException {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(Color.HSBtoRGB((uid.hashCode() % 360) / 360f, 0.6f, 0.8f)));
		g.fillRect(0, 0, 64, 64);
		g.dispose();
		return png(image);
	}

	private static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static void sendJson(HttpExchange ex, JSONObject json) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
