/*
 * Covers app start and the screens around it. The splash screen's timing and first-run choice are
 * driven by idling the main looper for set durations. Radio buttons switch the main tab host. The
 * province list has a back bar. For LetterSideBar, a list records setSelection calls instead of
 * scrolling, and a letter indexer turns touch positions into list positions. Saved settings decide
 * which screen the splash opens, so the second splash run writes the first-time flag first.
 */
package cn.o.bus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SectionIndexer;
import android.widget.TabHost;

import cn.o.bus.control.LetterSideBar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** Start, the main tabs, the province list screen and the letter side bar. */
public class StartTest extends AppTestBase {

	@Test
	public void splashOpensCityScreenFirstThenMainTabs() {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Nothing starts during the first 1.9 s. By 2.1 s the first-run path has opened the city
		// screen and the splash is finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(OcnBusActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// With the first-time flag false, the same two-second delay leads to the main tabs
		// instead.
		settings().write("GET_FIRST_TIME_STAT", false);
		splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(MainTabActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void radioButtonsSwitchTheFourTabs() {
		inCity("6", "广州");
		MainTabActivity main = open(MainTabActivity.class, null);
		TabHost tabHost = (TabHost) main.findViewById(android.R.id.tabhost);
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof BusActivity);
		Class<?>[] screens = { BusActivity.class, MetroActivity.class, AroundSiteActivity.class, MoreActivity.class };
		// Walking from the last tab down to the first makes each step a real change, including the
		// last one back to tab 0, which was showing at start.
		for (int i = 3; i >= 0; i--) {
			((RadioButton) main.findViewById(R.id.main_radio).findViewWithTag("radio_button" + i)).setChecked(true);
			// Tab switching is posted to the main looper, so it is idled before the current tab is
			// read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(i, tabHost.getCurrentTab());
			assertTrue(screens[i].isInstance(main.getLocalActivityManager().getCurrentActivity()));
		}
		List<String> tracked = new ArrayList<String>();
		// Page views reach the log under the tracker's tag. Only the presence of the home-screen
		// page view is checked, not the order or the count.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalyticsTracker")) {
			tracked.add(item.msg);
		}
		assertTrue(tracked.toString(), tracked.contains("page /testApplicationHomeScreen"));
	}

	@Test
	public void moreCityListsEveryProvinceWithBackBar() {
		MoreCityActivity screen = open(MoreCityActivity.class, null);
		List<String> rows = rows((ListView) screen.findViewById(R.id.lvMoreCity));
		// The list holds 33 rows, from 北京 first to 澳门 last.
		assertEquals(33, rows.size());
		assertEquals("北京", rows.get(0));
		assertEquals("澳门", rows.get(32));
		assertEquals("更多城市", text(screen, R.id.title_text));
		click(screen, R.id.btn_top_left);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void touchingALetterScrollsTheListToItsSection() {
		final List<Integer> scrolled = new ArrayList<Integer>();
		// setSelection is overridden to record the position, so the test can read which section
		// the bar chose without a real scroll.
		ExpandableListView list = new ExpandableListView(app()) {
			@Override
			public void setSelection(int position) {
				scrolled.add(position);
			}
		};
		LetterSideBar bar = new LetterSideBar(app());
		// Letter codes map to positions by subtracting 'A', so 'N' gives 13.
		bar.setListView(list, new SectionIndexer() {
			public Object[] getSections() {
				return null;
			}

			public int getPositionForSection(int section) {
				return section - 'A';
			}

			public int getSectionForPosition(int position) {
				return position + 'A';
			}
		});
		// An exact 100 by 560 size gives each of the bar's 28 rows 20 px.
		bar.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(560, View.MeasureSpec.EXACTLY));
		bar.layout(0, 0, 100, 560);
		long now = SystemClock.uptimeMillis();
		// Row 15 of 28 is 'N' (y 300 of 560); a touch within 70 px of the left edge does nothing.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 300, 0));
		assertTrue(scrolled.isEmpty());
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 90, 300, 0));
		// Both the down and the up over the letter select it, so position 13 is recorded twice.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 90, 300, 0));
		assertEquals(Arrays.asList('N' - 'A', 'N' - 'A'), scrolled);
		// Once the finger lifts, the shared static showBkg flag is false.
		assertTrue(LetterSideBar.showBkg == false);
	}
}
