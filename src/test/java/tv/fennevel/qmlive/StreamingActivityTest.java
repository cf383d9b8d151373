/*
 * Robolectric tests of the streaming screen with the popsub (comments) server from the test base.
 * They cover connecting, viewers' comments and gifts, the start and stop hints with the duration,
 * a push address that is not rtmp, reconnecting after the server goes down, emptying the list, and
 * trimming a full list. Each screen is opened from the intent that the settings screen's start
 * button sends. Viewers are raw sockets that send newline-ended JSON. Rows are read by asking the
 * adapter for their views and checking the colour spans of their text. After each test,
 * leaveTheScreen destroys the screen and waits until room 501 has no clients, so the next test's
 * count of one holds.
 */
package tv.fennevel.qmlive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import tv.fennevel.qmlive.dao.JSONParameterBuilder;
import tv.fennevel.qmlive.dao.PopsubReceiver;
import tv.fennevel.qmlive.ui.PopsubListAdapter;
import tv.fennevel.qmlive.ui.SettingActivity;
import tv.fennevel.qmlive.ui.StreamingActivity;

public class StreamingActivityTest extends AppTestBase {
	/**
	 * ARGB colours as the tests expect them: GREEN for the connected and reconnecting rows, RED
	 * for the live-start and disconnected rows, NICK for a comment's nickname, and WHITE for
	 * comment text and the duration row.
	 */
	private static final int GREEN = 0xff18f02c, RED = 0xffff4c34, WHITE = 0xffffffff, NICK = 0xff00fff0;

	/** A viewer: a client of the popsub server in a room. */
	private static class Viewer implements AutoCloseable {
		/**
		 * The socket stays open for the viewer's lifetime, and while it is open the server counts
		 * it as a client of its room.
		 */
		private final Socket socket;

		Viewer(String room) throws IOException {
			socket = new Socket(PopsubReceiver.POPSUB_SERVER_HOST, PopsubReceiver.POPSUB_SERVER_PORT);
			// Joining is a heartbeat with pid "viewer" and the room; the 1, 1 and 0 are os, ver
			// and timestamp, in the builder's order of arguments.
			send(JSONParameterBuilder.makeHeartBeatForPopsubServer("viewer", room, 1, 1, 0));
		}

		void say(int type, String text) throws Exception {
			// The comment travels as a JSON string under chat.json, not as a nested object. Type 0
			// shows as "nick：text" and type 1 as a thank-you for a gift.
			JSONObject popsub = new JSONObject().put("type", type).put("text", text)
					.put("user", new JSONObject().put("nick", "观众"));
			send(new JSONObject().put("chat", new JSONObject().put("json", popsub.toString())));
		}

		private void send(JSONObject line) throws IOException {
			OutputStream out = socket.getOutputStream();
			// One JSON object per line in UTF-8; the flush makes the server see it at once.
			out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}

	/**
	 * Set by openStreaming and read by leaveTheScreen, so every test must open the screen through
	 * openStreaming.
	 */
	private ActivityController<StreamingActivity> controller;

	@After
	public void leaveTheScreen() throws Exception {
		// Some tests destroy the screen themselves, so it is only destroyed here if it is not
		// destroyed yet.
		if (!controller.get().isDestroyed()) {
			controller.pause().stop().destroy();
		}
		waitFor(() -> server.popsub().clientsInRoom("501") == 0);
	}

	/** Opens the streaming screen as the settings screen's start does, once the comments are connected. */
	private ActivityController<StreamingActivity> openStreaming(String pushUrl) throws Exception {
		// Goes through alice's settings screen and its start button, so the intent carries the
		// same room, push address and stream parameters that the app sends.
		SettingActivity settings = openSettings("alice", "alice123").get();
		settings.findViewById(R.id.btn_start).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(settings).getNextStartedActivity();
		// A given address replaces the one from settings; null keeps it.
		if (pushUrl != null) {
			intent.putExtra("push_url", pushUrl);
		}
		controller = Robolectric.buildActivity(StreamingActivity.class, intent).setup();
		// Waits for both the success row and exactly one client in room 501, so that later client
		// counts start from a known state.
		waitFor(() -> shown(controller.get()).contains("弹幕服务器连接成功！") && server.popsub().clientsInRoom("501") == 1);
		return controller;
	}

	private static ListView list(StreamingActivity streaming) {
		return streaming.findViewById(R.id.lv_popsub);
	}

	/** The texts of the comment list, as its rows show them. */
	private static List<String> shown(StreamingActivity streaming) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list(streaming).getAdapter().getCount(); i++) {
			texts.add(row(streaming, i).getText().toString());
		}
		return texts;
	}

	private static TextView row(StreamingActivity streaming, int position) {
		// A null convertView makes the adapter build a fresh row for each call.
		return (TextView) list(streaming).getAdapter().getView(position, null, list(streaming));
	}

	/** The colour of the row's text at that index. */
	private static int colour(StreamingActivity streaming, String text, int index) {
		// indexOf finds the first row with exactly that text, and index is a character offset into
		// it. For "观众：你好", offset 0 lies in the nickname and offset 3 at "你" in the comment.
		int position = shown(streaming).indexOf(text);
		Spanned spanned = (Spanned) row(streaming, position).getText();
		return spanned.getSpans(index, index + 1, ForegroundColorSpan.class)[0].getForegroundColor();
	}

	@Test
	public void viewersCommentsAndGiftsAppearInTheList() throws Exception {
		StreamingActivity streaming = openStreaming(null).get();
		assertEquals(GREEN, colour(streaming, "弹幕服务器连接成功！", 0));
		// The viewer in room 502 checks that comments from another room never reach this list.
		// Waiting for the gift row, which is sent last, gives the earlier lines time to arrive
		// before the exact list is compared.
		try (Viewer viewer = new Viewer("501"); Viewer elsewhere = new Viewer("502")) {
			waitFor(() -> server.popsub().clientsInRoom("501") == 2 && server.popsub().clientsInRoom("502") == 1);
			elsewhere.say(0, "别的房间");
			viewer.say(0, "你好");
			viewer.say(1, "火箭");
			waitFor(() -> shown(streaming).contains("感谢 观众 送给主播 火箭 ！"));
		}
		assertEquals(List.of("弹幕服务器连接成功！", "观众：你好", "感谢 观众 送给主播 火箭 ！"), shown(streaming));
		assertEquals(NICK, colour(streaming, "观众：你好", 0));
		assertEquals(WHITE, colour(streaming, "观众：你好", 3));
	}

	@Test
	public void startAndStopAddTheirHintsAndTheDuration() throws Exception {
		StreamingActivity streaming = openStreaming(null).get();
		tap(streaming.getWindow().getDecorView(), "开始推流");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(RED, colour(streaming, "直播开始啦！", 0));

		// Sleeping 1100 ms makes the run last just over a second, shown as "本次直播总计1秒".
		Thread.sleep(1100);
		tap(streaming.getWindow().getDecorView(), "停止推流");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("弹幕服务器连接成功！", "直播开始啦！", "直播结束啦！", "本次直播总计1秒"), shown(streaming));
		assertEquals(WHITE, colour(streaming, "本次直播总计1秒", 0));

		// Starting and stopping at once takes under a second. Its duration row is row 6: rows 0 to
		// 3 came before, then the new start and end rows at 4 and 5.
		tap(streaming.getWindow().getDecorView(), "开始推流");
		tap(streaming.getWindow().getDecorView(), "停止推流");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("本次直播总计钟", shown(streaming).get(6));
	}

	@Test
	public void aPushAddressThatIsNotRtmpIsAnErrorAndStartsNothing() throws Exception {
		StreamingActivity streaming = openStreaming("http://up.livestream.example/live/10001").get();
		tap(streaming.getWindow().getDecorView(), "开始推流");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("推流地址无效：http://up.livestream.example/live/10001", toast());
		assertEquals(List.of("弹幕服务器连接成功！"), shown(streaming));
	}

	@Test
	public void aLostServerIsRetriedAndLeavingStopsAll() throws Exception {
		StreamingActivity streaming = openStreaming(null).get();
		// The server is listening again in the finally block even if the wait fails, so the tests
		// that follow have a server.
		server.popsub().stop();
		try {
			waitFor(() -> shown(streaming).contains("连接弹幕服务器失败，正在重试..."));
		} finally {
			server.popsub().listen();
		}
		// A last index above 0 means a second success row came after the first one.
		waitFor(() -> shown(streaming).lastIndexOf("弹幕服务器连接成功！") > 0 && server.popsub().clientsInRoom("501") == 1);
		assertEquals(List.of("弹幕服务器连接成功！", "弹幕服务器已断开！", "正在重新连接弹幕服务器..."), shown(streaming).subList(0, 3));
		assertEquals(RED, colour(streaming, "弹幕服务器已断开！", 0));
		assertEquals(GREEN, colour(streaming, "正在重新连接弹幕服务器...", 0));

		// Destroying the screen here makes leaveTheScreen skip its own destroy.
		controller.pause().stop().destroy();
		waitFor(() -> server.popsub().clientsInRoom("501") == 0);
	}

	@Test
	public void listeningAgainEmptiesTheListView() throws Exception {
		// Stopping and restarting the adapter's listening must leave the ListView with no rows.
		PopsubListAdapter adapter = (PopsubListAdapter) list(openStreaming(null).get()).getAdapter();
		adapter.stopListening();
		adapter.startListening();
		assertEquals(0, list(controller.get()).getCount());
	}

	@Test
	public void aFullListDropsItsOldestHalf() throws Exception {
		StreamingActivity streaming = openStreaming(null).get();
		try (Viewer viewer = new Viewer("501")) {
			waitFor(() -> server.popsub().clientsInRoom("501") == 2);
			// With the success row plus 255 comments the list holds 256. One more leaves 129: rows
			// 第128条 to 第256条. So the success row and 第1条 to 第127条, the 128 oldest, were dropped.
			for (int i = 1; i <= 255; i++) {
				viewer.say(0, "第" + i + "条");
			}
			waitFor(() -> list(streaming).getAdapter().getCount() == 256);
			viewer.say(0, "第256条");
			waitFor(() -> shown(streaming).contains("观众：第256条"));
		}
		assertEquals(129, list(streaming).getAdapter().getCount());
		assertEquals("观众：第128条", shown(streaming).get(0));
	}
}
