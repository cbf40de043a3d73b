/*
 * Base for Robolectric tests that drive the app's real screens. It starts the transit server once
 * per class and resets the app's singletons before each test. Its helpers set the city, open
 * screens, follow the intents they start, and pump the main looper until replies arrive. Helpers
 * that click idle the main looper afterwards, so any work posted on the main thread runs before
 * the test checks the result.
 */
package cn.o.bus.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrenix.framecode.SettingManager;
import com.lanrenix.net.Server;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import transit.TransitServer;

/**
 * Drives the real screens against the replacement server. The app keeps its settings and its
 * request thread in singletons, which outlive Robolectric's per-test application, so each test
 * starts them afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Runs only once per class, so a test that stops the server has to start it again itself.
	 */
	@BeforeClass
	public static void startServer() {
		TransitServer.start();
	}

	@Before
	public void freshSingletons() throws Exception {
		// Nulls each class's static _self field so that the next getInstance builds a new object
		// bound to this test's application.
		for (Class<?> c : new Class<?>[] { SettingManager.class, Server.class }) {
			Field self = c.getDeclaredField("_self");
			self.setAccessible(true);
			self.set(null, null);
		}
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	protected static SettingManager settings() {
		return SettingManager.getInstance(app());
	}

	protected static void inCity(String id, String name) {
		settings().write("CURRENT_CITY_ID", id);
		settings().write("CURRENT_CITY_NAME", name);
	}

	protected static <T extends Activity> T open(Class<T> cls, Bundle extras) {
		Intent intent = new Intent(app(), cls);
		if (extras != null) {
			intent.putExtras(extras);
		}
		// setup drives create, start, postCreate, resume and visible, so the screen is fully shown
		// when it is returned.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Opens the screen that the given one started last; fails when it started none. */
	protected static Activity next(Activity from) {
		// Robolectric removes the intent it returns, so each started screen can be taken only
		// once; the class named in its component is then built with that same intent and its
		// extras.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until the condition holds (replies arrive from other threads). */
	protected static void await(BooleanSupplier condition) {
		// 200 rounds of 50 ms, giving up after about 10 s. Each round first runs the queued
		// main-thread work, so replies posted by the request thread take effect before the
		// condition is checked.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			sleep(50);
		}
		fail("timed out");
	}

	/** Lets pending replies arrive when nothing visible is awaited. */
	protected static void settle() {
		// A fixed 10 rounds, about half a second, with no condition to stop early.
		for (int i = 0; i < 10; i++) {
			sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected static void awaitToast() {
		await(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Unlike click, this does not idle the main looper.
	 */
	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** The screen's list (lvList). */
	protected static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.lvList);
	}

	/** Types both names on the Bus tab of the given city and presses search. */
	protected static BusActivity routeSearch(String cityId, String cityName, String start, String end) {
		inCity(cityId, cityName);
		BusActivity bus = open(BusActivity.class, null);
		type(bus, R.id.etStart, start);
		type(bus, R.id.etEnd, end);
		click(bus, R.id.btnBusSearch);
		return bus;
	}

	/** The text of each row, read from the adapter's views (their TextViews joined by a space). */
	protected static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		Adapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// getView with no view to reuse builds fresh rows; trim drops the trailing space that
			// texts leaves. For example, a row with TextViews 1路 and 5站 gives "1路 5站".
			rows.add(texts(adapter.getView(i, null, list)).trim());
		}
		return rows;
	}

	protected static void clickRow(ListView list, int position) {
		// The position also serves as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String texts(View view) {
		StringBuilder out = new StringBuilder();
		// Only visible TextViews contribute, each followed by a space; the children of a group are
		// walked whatever the group's own visibility.
		if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
			out.append(((TextView) view).getText()).append(' ');
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			out.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return out.toString();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can still see it.
			Thread.currentThread().interrupt();
		}
	}
}
