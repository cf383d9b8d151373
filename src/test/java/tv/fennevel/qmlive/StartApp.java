package tv.fennevel.qmlive;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.livestream.LiveStreamServer;

/**
 * The start (README): the server stand-ins, then the app as Android starts it, under Robolectric:
 * the launcher activity of the manifest, in QMApplication; prints what its first screen shows.
 * Run alone with -Dtest=StartApp; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		LiveStreamServer.start();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
		AppTestBase.waitFor(() -> ((ImageView) screen.findViewById(R.id.iv_captcha)).getBackground() != null);

		System.out.println("== " + screen.getApplication().getClass().getSimpleName() + " / "
				+ screen.getClass().getSimpleName() + " ==");
		print(screen.getWindow().getDecorView());
	}

	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			System.out.println("[" + v.getClass().getSimpleName() + (v.isFocused() ? ", focused" : "") + "] "
					+ ((TextView) v).getText());
		} else if (v instanceof ImageView && v.getId() == R.id.iv_captcha) {
			System.out.println("[captcha image] " + (v.getBackground() != null ? "shown" : "missing"));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
