/*
 * Robolectric tests of the settings screen against the server from the test base. They cover the
 * room info shown on opening, a room that cannot be had, stream parameters from list dialogs and
 * presets, editing the room title, the how-to hint, log-out, the double back press, and how start
 * picks a push address. Each test opens the screen with openSettings, clicks views, then checks
 * texts, dialogs, toasts, saved preferences and the next started activity. Work that finishes
 * later is awaited with waitFor, or by idling the main looper, before anything is asserted.
 */
package tv.fennevel.qmlive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import tv.fennevel.qmlive.dao.HttpRequestHelper;
import tv.fennevel.qmlive.dao.UserInfo;
import tv.fennevel.qmlive.ui.LoginActivity;
import tv.fennevel.qmlive.ui.SettingActivity;
import tv.fennevel.qmlive.ui.StreamingActivity;

public class SettingActivityTest extends AppTestBase {
	/**
	 * A regular expression, not a literal: the dots and the question mark are escaped, and the key
	 * is one or more lowercase hex digits because the stream key is random. 10001 is the uid that
	 * the last test gives alice.
	 */
	private static final String PUSH_URL_OF_ALICE = "rtmp://up\\.livestream\\.example/live/10001\\?key=[0-9a-f]+";

	@Test
	public void openingShowsUserRoomAndRoundAvatarAndFetchesTheKey() throws Exception {
		ActivityController<SettingActivity> controller = openSettings("alice", "alice123");
		SettingActivity settings = controller.get();
		assertEquals("爱丽丝", text(settings, R.id.tv_nickname));
		assertEquals("爱丽丝的直播间", text(settings, R.id.tv_room_discript));
		assertEquals("房间号：501", text(settings, R.id.tv_roomnumber));
		// The avatar only counts as shown if a bitmap was set as the view's background; the avatar
		// the server draws is 64 pixels wide.
		Bitmap avatar = ((BitmapDrawable) settings.findViewById(R.id.iv_avatar).getBackground()).getBitmap();
		assertEquals(64, avatar.getWidth());

		// The key is only expected in the preferences once the screen has been paused and stopped,
		// so the screen is left before "stream_url" is read.
		controller.pause().stop();
		assertTrue(prefs.getString("stream_url", "").matches(PUSH_URL_OF_ALICE));
	}

	@Test
	public void aRoomThatCantBeHadSendsTheUserBackToLogIn() throws Exception {
		// UserInfo(null) starts with empty fields, and uid 99999 belongs to no account, so the
		// server answers the room request with 404.
		UserInfo stranger = new UserInfo(null);
		stranger.setUid("99999");
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
				new Intent().putExtra("user_info", stranger)).setup().get();
		// The screen finishes only after the failed request returns, so the toast and the result
		// are read after waiting for isFinishing.
		waitFor(settings::isFinishing);
		assertEquals("获取房间信息失败，请重新登录！", toast());
		// The failure sets the same has_logout flag that log-out sets.
		assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("has_logout", false));
	}

	@Test
	public void streamParametersFromListsAndPresetsAreKeptAndSent() throws Exception {
		ActivityController<SettingActivity> controller = openSettings("alice", "alice123");
		SettingActivity settings = controller.get();
		// choose picks by position in the list dialog. Position 2 of the bitrate list gives 1500,
		// position 0 of the resolution list gives 640x480, and position 1 of the frame-rate list
		// gives 18, as the next assertion checks.
		choose(settings, R.id.tv_bitrate_value, 2);
		choose(settings, R.id.tv_resolution_value, 0);
		choose(settings, R.id.tv_framerate_value, 1);
		assertShown(settings, "1500", "640x480", "18");

		// A preset replaces all three values at once: 标清 gives 800, 640x480 and 15, while 超清 gives
		// 1500, 1920x1080 and 18.
		tap(settings.getWindow().getDecorView(), "标清");
		assertShown(settings, "800", "640x480", "15");
		tap(settings.getWindow().getDecorView(), "超清");
		assertShown(settings, "1500", "1920x1080", "18");

		// A new screen opened with the same intent still shows the last preset, so the choices
		// outlive the destroyed activity.
		controller.pause().stop().destroy();
		settings = openSettings(settings.getIntent()).get();
		assertShown(settings, "1500", "1920x1080", "18");

		settings.findViewById(R.id.btn_start).performClick();
		// Idling the main looper runs the work the click posted, so the started intent exists when
		// it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent streaming = shadowOf(settings).getNextStartedActivity();
		assertEquals(StreamingActivity.class.getName(), streaming.getComponent().getClassName());
		assertEquals("501", streaming.getStringExtra("room_id"));
		assertTrue(streaming.getStringExtra("push_url").matches(PUSH_URL_OF_ALICE));
		// The shown "1920x1080" is sent split into two int extras, res_w and res_h.
		assertEquals(1920, streaming.getIntExtra("res_w", 0));
		assertEquals(1080, streaming.getIntExtra("res_h", 0));
		assertEquals(18, streaming.getIntExtra("frame_rate", 0));
		assertEquals(1500, streaming.getIntExtra("bitrate", 0));
	}

	/**
	 * Relies on the click opening its dialog at once, so that the latest dialog is the one with
	 * this value's list.
	 */
	private static void choose(Activity settings, int valueId, int index) {
		settings.findViewById(valueId).performClick();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lv_select_list);
		shadowOf(list).performItemClick(index);
	}

	private static void assertShown(Activity settings, String bitrate, String resolution, String frameRate) {
		assertEquals(bitrate, text(settings, R.id.tv_bitrate_value));
		assertEquals(resolution, text(settings, R.id.tv_resolution_value));
		assertEquals(frameRate, text(settings, R.id.tv_framerate_value));
	}

	@Test
	public void anEditedRoomTitleIsShownAndSentWhenTheScreenIsLeft() throws Exception {
		ActivityController<SettingActivity> controller = openSettings("carol", "carol789");
		SettingActivity settings = controller.get();
		TextView title = settings.findViewById(R.id.tv_room_discript);

		// Cancel must drop the edit: the title keeps its old text.
		title.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_dialog_text)).setText("不会保存");
		dialog.findViewById(R.id.btn_cancel).performClick();
		assertEquals("卡罗唱歌", title.getText().toString());

		title.performClick();
		dialog = ShadowDialog.getLatestDialog();
		// The dialog opens pre-filled with the current title.
		assertEquals("卡罗唱歌", ((EditText) dialog.findViewById(R.id.et_dialog_text)).getText().toString());
		((EditText) dialog.findViewById(R.id.et_dialog_text)).setText("今晚唱新歌");
		dialog.findViewById(R.id.btn_confirm).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("今晚唱新歌", title.getText().toString());

		// The title is only sent to the server when the screen is left. The test polls the
		// server's copy for carol, then checks that a fresh screen shows it.
		controller.pause().stop().destroy();
		waitFor(() -> server.roomTitle("carol").equals("今晚唱新歌"));
		assertEquals("今晚唱新歌", text(openSettings(settings.getIntent()).get(), R.id.tv_room_discript));
	}

	@Test
	public void howToOpensAHintThatCloses() throws Exception {
		SettingActivity settings = openSettings("alice", "alice123").get();
		tap(settings.getWindow().getDecorView(), "如何直播");
		Dialog hint = ShadowDialog.getLatestDialog();
		assertTrue(hint.isShowing());
		assertTrue(((TextView) hint.findViewById(R.id.tv_hint_message)).getText().toString().startsWith("直播期间"));
		hint.findViewById(R.id.btn_confirm).performClick();
		assertFalse(hint.isShowing());
	}

	@Test
	public void logOutEndsTheSessionEverywhere() throws Exception {
		SettingActivity settings = openSettings("alice", "alice123").get();
		// The helper's cookie string is the server's session id, so the test can ask the server
		// whether that session is logged in.
		String session = HttpRequestHelper.getInstance().getCookies();
		assertTrue(server.loggedIn(session));

		tap(settings.getWindow().getDecorView(), "退出登录");
		waitFor(settings::isFinishing);
		assertFalse(server.loggedIn(session));
		assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("has_logout", false));
		// After log-out the saved session id is set to "" rather than removed, because the default
		// null would fail this check.
		assertEquals("", prefs.getString("sessionid", null));
		assertEquals("", HttpRequestHelper.getInstance().getCookies());
		assertFalse(((QMApplication) RuntimeEnvironment.getApplication()).getLogInState());
	}

	@Test
	public void backTwiceWithinASecondCloses() throws Exception {
		SettingActivity settings = openSettings("alice", "alice123").get();
		// The first press only shows a toast. After waiting 1100 ms, longer than a second, the
		// next press counts as a first press again. A third press within the second finishes the
		// screen.
		settings.onBackPressed();
		assertEquals("再次按下返回键将退出应用！", toast());
		Thread.sleep(1100);
		settings.onBackPressed();
		assertFalse(settings.isFinishing());
		settings.onBackPressed();
		assertTrue(settings.isFinishing());
		// The default true means the test passes only if has_logout was explicitly set to false.
		assertFalse(shadowOf(settings).getResultIntent().getBooleanExtra("has_logout", true));
	}

	@Test
	public void startWithoutAKeyFetchesItFirstOrFallsBackToTheSavedAddress() throws Exception {
		// The user is built by hand rather than by logging in, with the uid, nick and avatar that
		// a log-in for alice would give.
		UserInfo alice = new UserInfo(null);
		alice.setUid("10001");
		alice.setNick("爱丽丝");
		alice.setAvatar("http://www.livestream.example/avatar/10001.png");
		Intent intent = new Intent().putExtra("user_info", alice);

		// This session is not logged in, so no key can be had: the saved address is used.
		prefs.edit().putString("stream_url", "rtmp://up.livestream.example/live/10001?key=saved").commit();
		SettingActivity settings = openSettings(intent).get();
		settings.findViewById(R.id.btn_start).performClick();
		// The fallback comes after the key request fails, so the test waits. peek leaves the
		// intent queued for getNextStartedActivity.
		waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
		assertEquals("未获取到有效的推流地址，已使用上次推流的地址！", toast());
		assertEquals("rtmp://up.livestream.example/live/10001?key=saved",
				shadowOf(settings).getNextStartedActivity().getStringExtra("push_url"));

		// Once the session is logged in, the key is fetched on start.
		SettingActivity again = openSettings(intent).get();
		// The test relies on a log-in through LoginActivity making the helper's shared session
		// logged in, so that start on the screen opened before it can now fetch the key.
		LoginActivity login = openLogin();
		logIn(login, "alice", "alice123");
		again.findViewById(R.id.btn_start).performClick();
		waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
		assertTrue(shadowOf(again).getNextStartedActivity().getStringExtra("push_url").matches(PUSH_URL_OF_ALICE));
	}
}
