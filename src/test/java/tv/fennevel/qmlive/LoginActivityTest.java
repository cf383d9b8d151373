/*
 * Robolectric tests of the log-in screen against the local LiveStreamServer set up by AppTestBase.
 * They cover the captcha, the hint for each failed log-in, saving the session and opening
 * settings, skipping log-in with a saved session, coming back from settings, the update download
 * and DownloadUtil's reports. Requests finish on their own threads, so most checks poll with
 * waitFor while the main looper runs.
 */
package tv.fennevel.qmlive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import com.baidu.download.DownloadUtil;

import tv.fennevel.qmlive.dao.HttpRequestHelper;
import tv.fennevel.qmlive.dao.UserInfo;
import tv.fennevel.qmlive.ui.LoginActivity;
import tv.fennevel.qmlive.ui.SettingActivity;

public class LoginActivityTest extends AppTestBase {
	@Test
	public void openingShowsACaptchaThatATapRenews() throws Exception {
		LoginActivity login = openLogin();
		assertNull(toast());
		ImageView captcha = login.findViewById(R.id.iv_captcha);
		Drawable first = captcha.getBackground();
		captcha.performClick();
		// The check is on object identity: a tap must put a new Drawable on the captcha, not just
		// redraw the old one.
		waitFor(() -> captcha.getBackground() != first);
	}

	@Test
	public void openingWithoutNetworkSaysSo() {
		Context app = RuntimeEnvironment.getApplication();
		// No active network info at all; the hint is checked right after setup without waiting, so
		// it must appear during setup.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(LoginActivity.class).setup();
		assertEquals("请检查网络状态！", toast());
	}

	@Test
	public void eachWrongLogInHasItsOwnHintAndANewCaptcha() throws Exception {
		LoginActivity login = openLogin();
		submit(login, "", "", "");
		// Empty fields are refused before any request: the toast is there at once and the loading
		// animation stays hidden.
		assertEquals("用户名密码不能为空！", toast());
		assertEquals(View.GONE, login.findViewById(R.id.loading_anim).getVisibility());

		expectHint(login, "alice", "alice123", "wrong", "验证码不正确！");
		// server.lastCaptcha() is read only after the previous expectHint saw the captcha renewed,
		// so it gives the captcha now on screen.
		expectHint(login, "nobody", "alice123", server.lastCaptcha(), "该用户不存在！");
		expectHint(login, "alice", "bad", server.lastCaptcha(), "密码错误！");

		// With HTTP stopped the log-in fails with the busy hint; the finally block restarts
		// listening even if the wait fails.
		server.stopHttp();
		try {
			submit(login, "alice", "alice123", server.lastCaptcha());
			waitFor(() -> "服务器繁忙，请稍候再试!".equals(toast()));
		} finally {
			server.listen();
		}
		// No failed log-in writes any preference.
		assertEquals(0, prefs.getAll().size());
	}

	private void expectHint(LoginActivity login, String name, String password, String captcha, String hint)
			throws Exception {
		ImageView image = login.findViewById(R.id.iv_captcha);
		Drawable before = image.getBackground();
		submit(login, name, password, captcha);
		// Waits for both the hint and a new captcha image, the image compared by identity.
		waitFor(() -> hint.equals(toast()) && image.getBackground() != before);
	}

	@Test
	public void loggingInSavesTheSessionAndOpensSettingsWithTheUser() throws Exception {
		Intent settings = logIn(openLogin(), "alice", "alice123");
		assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
		UserInfo user = (UserInfo) settings.getSerializableExtra("user_info");
		assertEquals("10001", user.getUid());
		assertEquals("爱丽丝", user.getNick());
		assertEquals("alice", prefs.getString("username", ""));
		// The username and session id are saved, the password is not, and the saved session equals
		// the helper's cookies.
		assertFalse(prefs.contains("password"));
		assertFalse(prefs.getString("sessionid", "").isEmpty());
		assertEquals(HttpRequestHelper.getInstance().getCookies(), prefs.getString("sessionid", ""));
	}

	@Test
	public void aSavedSessionGoesStraightToSettingsWithTheSavedUser() throws Exception {
		Intent intent = logIn(openLogin(), "bob", "bob456");
		// The settings screen runs its whole lifecycle to destroy before the new process is
		// simulated.
		Robolectric.buildActivity(SettingActivity.class, intent).setup().pause().stop().destroy();

		// A new process: only the saved preferences are left.
		startServerAndApp();
		((QMApplication) RuntimeEnvironment.getApplication()).setLogInState(false);
		// With the helper reset and the log-in state cleared, the log-in screen starts settings at
		// once and passes no user_info extra.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
		assertNull(next.getSerializableExtra("user_info"));

		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, next).setup().get();
		// Settings must then fetch the saved user's nickname and room number itself.
		waitFor(() -> text(settings, R.id.tv_nickname).equals("鲍勃") && text(settings, R.id.tv_roomnumber).equals("房间号：502"));
	}

	@Test
	public void backFromSettingsStaysAfterLogOutAndClosesOtherwise() throws Exception {
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity login = controller.get();
		waitFor(() -> ((ImageView) login.findViewById(R.id.iv_captcha)).getBackground() != null);

		// Log-out is reached by tapping the view that shows that label; the log-in screen must
		// then stay open with its username field showing that string resource again.
		backFromSettings(controller, settings -> tap(settings.getWindow().getDecorView(), "退出登录"));
		assertFalse(login.isFinishing());
		assertEquals(login.getString(R.string.input_username), text(login, R.id.et_username));

		// Back is pressed twice on settings; after this path the log-in screen finishes and starts
		// nothing new.
		backFromSettings(controller, settings -> {
			settings.onBackPressed();
			settings.onBackPressed();
		});
		assertTrue(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	/** Logs in, leaves the settings screen by the action, and returns as Android does: restart, result, resume. */
	private void backFromSettings(ActivityController<LoginActivity> controller, Consumer<SettingActivity> leave)
			throws Exception {
		LoginActivity login = controller.get();
		Intent intent = logIn(login, "alice", "alice123");
		// The log-in screen is paused and stopped, as it would be while settings covers it.
		controller.pause().stop();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
		leave.accept(settings);
		waitFor(settings::isFinishing);

		Drawable captcha = ((ImageView) login.findViewById(R.id.iv_captcha)).getBackground();
		controller.restart();
		// The result code and intent that settings set are handed back between restart and resume,
		// in the order Android uses.
		shadowOf(login).receiveResult(intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		controller.resume();
		// A new captcha shows the log-in screen reloaded it after coming back.
		waitFor(() -> ((ImageView) login.findViewById(R.id.iv_captcha)).getBackground() != captcha);
	}

	@Test
	public void updateAsksFirstThenDownloadsAndTellsWhenDone() throws Exception {
		LoginActivity login = openLogin();
		View screen = login.getWindow().getDecorView();
		DownloadManager dm = (DownloadManager) login.getSystemService(Context.DOWNLOAD_SERVICE);

		tap(screen, "检查更新");
		// Moves the main looper's clock on by 1.6 seconds, so delayed work posted by the update
		// check runs and its dialog appears.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btn_cancel).performClick();
		assertFalse(dialog.isShowing());
		// Cancel closes the dialog and queues no download.
		assertEquals(0, shadowOf(dm).getRequestCount());

		tap(screen, "检查更新");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		assertEquals("开始下载更新", toast());
		assertEquals(1, shadowOf(dm).getRequestCount());
		DownloadManager.Request request = shadowOf(dm).getRequest(0);
		// The single request is checked only by the prefix of its address.
		assertTrue(shadowOf(request).getUri().toString().startsWith("http://www.livestream.example/"));

		// Marking it successful and sending the completion broadcast must bring the done toast and
		// remove the request, leaving none.
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		login.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("新版本下载完成", toast());
		assertEquals(0, shadowOf(dm).getRequestCount());
	}

	@Test
	public void downloadUtilReportsEachFinishedOrFailedTaskOnce() {
		Context app = RuntimeEnvironment.getApplication();
		ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
		List<String> events = new ArrayList<String>();
		DownloadUtil util = new DownloadUtil(app);
		util.setListener(new DownloadUtil.DownloadEventListener() {
			@Override
			public void onDownloadCompleted(long taskId) {
				events.add("done " + taskId);
			}

			@Override
			public void onDownloadFailed(long taskId) {
				events.add("failed " + taskId);
			}
		});
		// Three tasks whose states are set next: one finished, one failed, one still running.
		long done = util.execDownloadTask("http://www.livestream.example/a.zip", "a.zip", false);
		long failed = util.execDownloadTask("http://www.livestream.example/b.zip", "b.zip", true);
		long running = util.execDownloadTask("http://www.livestream.example/c.zip", "c.zip", true);
		shadowOf(dm.getRequest(done)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		shadowOf(dm.getRequest(failed)).setStatus(DownloadManager.STATUS_FAILED);
		shadowOf(dm.getRequest(running)).setStatus(DownloadManager.STATUS_RUNNING);

		DownloadUtil.DownloadBroadcastReceiver receiver = util.new DownloadBroadcastReceiver();
		// The broadcast comes twice, yet each finished or failed task is reported once, and only
		// the running request stays with the manager.
		receiver.onReceive(app, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		receiver.onReceive(app, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		assertEquals(List.of("done " + done, "failed " + failed), events);
		assertEquals(1, dm.getRequestCount());
	}
}
