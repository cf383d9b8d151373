/*
 * Tests of the data layer: the JSON request builders, how UserInfo, RoomInfo and PopsubInfo read
 * JSON, and how HttpRequestHelper keeps the session cookie and reports a request that gets no
 * answer. The helper is run against the server from the test base, and its answers are awaited
 * with waitFor.
 */
package tv.fennevel.qmlive.dao;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

import stub.livestream.LiveStreamServer;
import tv.fennevel.qmlive.AppTestBase;
import tv.fennevel.qmlive.ui.LoginActivity;
import tv.fennevel.qmlive.utils.InputStreamDecoder;

public class DaoTest extends AppTestBase {
	@Test
	public void buildersWriteTheMethodAndEscapedParameters() throws Exception {
		// Quotes and backslashes must come back unchanged, and the older JSONBuilder must produce
		// the same string.
		JSONObject login = JSONParameterBuilder.makeLoginRequestParams("a\"b\\c", "p\"w", "1234");
		assertEquals("login", login.getString("m"));
		assertEquals("a\"b\\c", login.getJSONObject("p").getString("name"));
		assertEquals("p\"w", login.getJSONObject("p").getString("password"));
		assertEquals(login.toString(), JSONBuilder.makeLoginParams("a\"b\\c", "p\"w", "1234").toString());

		JSONObject update = JSONParameterBuilder.makeUpdateRoomInfoRequestParams("标题\"", "intro", "slug", "3");
		assertEquals("room.update", update.getString("m"));
		// The exact string fixes the key order as title, intro, slug, categoryId, with the quote
		// escaped.
		assertEquals("{\"title\":\"标题\\\"\",\"intro\":\"intro\",\"slug\":\"slug\",\"categoryId\":\"3\"}",
				update.getJSONObject("p").toString());

		assertEquals("{\"m\":\"room.viewSecretKey\"}", JSONParameterBuilder.makeGetStreamKeyParams().toString());
		assertEquals("{\"m\":\"login.logout\"}", JSONParameterBuilder.makeLogoutRequestParams().toString());
		// Requesting categories sends an empty array as p.
		assertEquals(0, JSONParameterBuilder.makeGetCategoryRequestParams().getJSONArray("p").length());
		assertEquals("7", JSONParameterBuilder.makeGetRoomInfoRequestParams("7").getJSONObject("p").get("roomId"));

		// The heartbeat has no method field, and each number arrives as a string, for example
		// 1700000000 as "1700000000".
		JSONObject heartbeat = JSONParameterBuilder.makeHeartBeatForPopsubServer("p\"1", "501", 2, 1, 1700000000);
		assertFalse(heartbeat.has("m"));
		assertEquals("p\"1", heartbeat.get("pid"));
		assertEquals("2", heartbeat.get("os"));
		assertEquals("1", heartbeat.get("ver"));
		assertEquals("1700000000", heartbeat.get("timestamp"));
	}

	@Test
	public void parsingLeavesAbsentOrNullFieldsEmpty() throws Exception {
		// A numeric uid is read as "10001", while a JSON null and an absent key both become "". A
		// null object leaves every field "".
		UserInfo user = new UserInfo(new JSONObject("{\"uid\":10001,\"nick\":null}"));
		assertEquals("10001", user.getUid());
		assertEquals("", user.getNick());
		assertEquals("", user.getAvatar());
		assertEquals("", new UserInfo(null).getUid());

		RoomInfo room = new RoomInfo(new JSONObject("{\"rid\":501,\"title\":\"t\",\"slug\":null}"));
		assertEquals("501", room.getRid());
		assertEquals("t", room.getTitle());
		assertEquals("", room.getSlug());
		assertEquals("", room.getIntro());
		assertEquals("", room.getCategoryId());

		// A bad "type" stops the parsing: what came before it stays, the rest keeps its defaults.
		PopsubInfo popsub = new PopsubInfo(new JSONObject(
				"{\"room\":\"501\",\"text\":\"hi\",\"type\":\"gift\",\"time\":5,\"user\":{\"nick\":\"n\"}}"));
		// The text read before the bad type is kept, while time after it stays 0 and the nick
		// stays "". The last line shows that an extra key in user does not stop the nick from
		// being read.
		assertEquals("501", popsub.getRoomId());
		assertEquals("hi", popsub.getText());
		assertEquals(0, popsub.getType());
		assertEquals(0, popsub.getTime());
		assertEquals("", popsub.getUserNick());
		assertEquals("n", new PopsubInfo(new JSONObject("{\"user\":{\"nick\":\"n\",\"uman\":3}}")).getUserNick());
	}

	/** Runs one request through the helper and returns its code and JSON body. */
	private static Object[] request(String url, int type, JSONObject body) throws Exception {
		// The listener may run on another thread, so the answer goes through an AtomicReference
		// and the test waits until it is set.
		AtomicReference<Object[]> answer = new AtomicReference<Object[]>();
		HttpRequestHelper.getInstance().makeRequestAsync(url, type, body, new HttpRequestHelper.HttpResponseListener() {
			@Override
			public void onHttpResponse(int code, InputStream in) {
				answer.set(new Object[] { code, InputStreamDecoder.getJSONFromStream(in) });
			}
		});
		waitFor(() -> answer.get() != null);
		return answer.get();
	}

	@Test
	public void helperSendsTheKnownSessionKeepsTheFirstOneAndGivesMinusOneWithoutAnswer() throws Exception {
		logIn(openLogin(), "alice", "alice123");
		String loggedIn = HttpRequestHelper.getInstance().getCookies();

		// A new process that knows only the saved session id sends it along, and the server knows it.
		startServerAndApp();
		// Only the session id string is carried over to the new helper.
		HttpRequestHelper.getInstance().setCookies(loggedIn);
		String api = LiveStreamServer.HOST + "/api/v1";
		Object[] key = request(api, HttpRequestHelper.HTTP_REQUEST_TYPE_POST, JSONParameterBuilder.makeGetStreamKeyParams());
		assertEquals(200, key[0]);
		assertTrue(((JSONObject) key[1]).getJSONObject("data").has("secretKey"));
		// The server knew the session and sent no new cookie, so the helper keeps the one it had.
		assertEquals(loggedIn, HttpRequestHelper.getInstance().getCookies());

		// Cleared, it takes the session that the next POST's answer sets, which is not logged in.
		HttpRequestHelper.getInstance().clearCookies();
		// With no cookie sent, the server creates a session and names it in Set-Cookie, and the
		// helper takes it. That session is not logged in, so the answer has no data.
		key = request(api, HttpRequestHelper.HTTP_REQUEST_TYPE_POST, JSONParameterBuilder.makeGetStreamKeyParams());
		assertFalse(((JSONObject) key[1]).has("data"));
		String fresh = HttpRequestHelper.getInstance().getCookies();
		assertFalse(fresh.isEmpty() || fresh.equals(loggedIn));

		// Nothing is expected to answer on port 1 of localhost, and the test expects -1 as the
		// code and a null body.
		Object[] none = request("http://localhost:1/", HttpRequestHelper.HTTP_REQUEST_TYPE_GET, null);
		assertEquals(-1, none[0]);
		assertNull(none[1]);
	}
}
