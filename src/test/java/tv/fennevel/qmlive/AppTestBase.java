package tv.fennevel.qmlive;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stub.livestream.LiveStreamServer;
import tv.fennevel.qmlive.dao.HttpRequestHelper;
import tv.fennevel.qmlive.ui.LoginActivity;
import tv.fennevel.qmlive.ui.SettingActivity;

/** The server stand-ins, and the app as a new process finds it: no session, no saved data. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected LiveStreamServer server;
	protected SharedPreferences prefs;

	@Before
	public void startServerAndApp() throws Exception {
		server = LiveStreamServer.start();
		Field instance = HttpRequestHelper.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		HttpRequestHelper.getInstance().clearCookies();
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("QMLive", 0);
	}

	/** Runs the main looper until the condition holds, while requests finish on their own threads. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("condition not met in time");
	}

	/** Waits until every request queued so far is answered and its answer handled: they run in order. */
	protected static void awaitRequests() throws Exception {
		AtomicBoolean answered = new AtomicBoolean();
		HttpRequestHelper.getInstance().makeRequestAsync(LiveStreamServer.HOST + "/", 0, null,
				new HttpRequestHelper.HttpResponseListener() {
					@Override
					public void onHttpResponse(int code, InputStream body) {
						answered.set(true);
					}
				});
		waitFor(answered::get);
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks the view that shows this text, as a user taps it. */
	protected static void tap(View root, String label) {
		View v = find(root, label);
		if (v == null) {
			fail("no view shows " + label);
		}
		v.performClick();
	}

	private static View find(View v, String label) {
		if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), label);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	protected static LoginActivity openLogin() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitFor(() -> ((ImageView) login.findViewById(R.id.iv_captcha)).getBackground() != null);
		return login;
	}

	/** Fills in the three fields and taps the log-in button. */
	protected static void submit(LoginActivity login, String name, String password, String captcha) {
		((EditText) login.findViewById(R.id.et_username)).setText(name);
		((EditText) login.findViewById(R.id.et_password)).setText(password);
		((EditText) login.findViewById(R.id.et_captcha)).setText(captcha);
		login.findViewById(R.id.btn_login).performClick();
	}

	/** Logs in with the captcha shown, and returns the intent of the settings screen it opens. */
	protected Intent logIn(LoginActivity login, String name, String password) throws Exception {
		submit(login, name, password, server.lastCaptcha());
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		return shadowOf(login).getNextStartedActivity();
	}

	/** Logs in and opens the settings screen with what the log-in gave, once its room and user are shown. */
	protected ActivityController<SettingActivity> openSettings(String name, String password) throws Exception {
		return openSettings(logIn(openLogin(), name, password));
	}

	protected static ActivityController<SettingActivity> openSettings(Intent intent) throws Exception {
		ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class, intent).setup();
		awaitRequests();
		return settings;
	}
}
