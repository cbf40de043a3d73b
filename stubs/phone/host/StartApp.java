/* The phone for the start command (no app code): Robolectric launches the manifest's launcher activity
 * with the replacement server up, waits out the splash, follows each screen the app starts, and prints
 * the screen it reaches. The phone's storage (the app's settings) is kept in target/phone between runs,
 * so a city saved once is still saved next time. -Dtap="text,text" taps those texts in turn, as a user
 * would. Run it with: mvn -q test -Dtest=StartApp */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.o.bus.ui.SplashActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import transit.TransitServer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
	private static final File SAVED = new File("target/phone/shared_prefs");

	@Test
	public void start() throws Exception {
		TransitServer.start();
		File prefs = new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs");
		copy(SAVED, prefs);
		Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Robolectric's main looper runs on a fake clock here, so idleFor moves it two seconds
		// ahead at once and main-thread tasks posted with delays of up to two seconds run without
		// real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		screen = follow(screen);
		for (String text : System.getProperty("tap", "").split(",")) {
			if (!text.isEmpty()) {
				tap(screen, text);
				screen = follow(screen);
			}
		}
		System.out.println(describe(screen));
		copy(prefs, SAVED);
	}

	/** Waits for server replies, then opens the screen the current one started, if any. */
	private static Activity follow(Activity screen) throws Exception {
		settle();
		Intent next = shadowOf(screen).getNextStartedActivity();
		if (next == null || next.getComponent() == null) {
			return screen;
		}
		Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		Activity started = Robolectric.buildActivity(cls, next).setup().get();
		settle();
		return started;
	}

	private static void settle() throws InterruptedException {
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void tap(Activity screen, String text) {
		View view = find(current(screen).getWindow().getDecorView(), text);
		if (view == null) {
			throw new IllegalArgumentException("nothing shows \"" + text + "\"");
		}
		// Unlike a finger on a screen, no touch events are sent. The nearest list row holding the
		// text gets performItemClick; otherwise the nearest clickable view on the way up gets
		// performClick; if neither is found, nothing happens.
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			ViewParent parent = v.getParent();
			if (parent instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) parent;
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				return;
			}
			if (v.isClickable()) {
				v.performClick();
				return;
			}
		}
	}

	private static View find(View view, String text) {
		if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** A tab host shows its current tab's activity in a window of its own. */
	private static Activity current(Activity screen) {
		if (screen instanceof ActivityGroup) {
			Activity tab = ((ActivityGroup) screen).getLocalActivityManager().getCurrentActivity();
			return tab == null ? screen : tab;
		}
		return screen;
	}

	private static String describe(Activity screen) {
		StringBuilder out = new StringBuilder("screen: " + screen.getClass().getName());
		if (current(screen) != screen) {
			out.append(" / tab ").append(current(screen).getClass().getName());
		}
		texts(screen.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("\n  ").append(((TextView) view).getText());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts(((ViewGroup) view).getChildAt(i), out);
		}
	}

	private static void copy(File from, File to) throws java.io.IOException {
		File[] files = from.listFiles();
		to.mkdirs();
		for (int i = 0; files != null && i < files.length; i++) {
			Files.copy(files[i].toPath(), new File(to, files[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
