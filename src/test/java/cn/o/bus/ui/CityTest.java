/*
 * Robolectric tests for the city screen, OcnBusActivity, run against the transit server. They
 * cover locating by GPS or at a fallback point, turning that point into a city, and choosing a
 * city from the hot list, the provinces or the search box. They also check what follows a choice:
 * the saved settings and the start of MainTabActivity. Requests are checked through the URLs the
 * request thread logs, which asked() reads back.
 */
package cn.o.bus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import transit.TransitServer;

/** The city screen (OcnBusActivity): locate, hot cities, provinces, search. */
public class CityTest extends AppTestBase {
	/**
	 * Prefix of every logged city request; the act parameter names the query.
	 */
	private static final String API = "http://api.transit.example/shenbian.shtml?t=json&act=";

	@Test
	public void locatesByGpsFixAndTappingTheCityOpensMainTabs() {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(114.06);
		fix.setLatitude(22.54);
		// Only GPS is enabled and it has a known fix, so the screen's coordinates come from that
		// fix; they are saved as strings.
		shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		OcnBusActivity a = open(OcnBusActivity.class, null);
		assertEquals("114.06", settings().read("CURRENT_LNG", null));
		assertEquals("22.54", settings().read("CURRENT_LAT", null));
		// The server resolves these coordinates to 深圳, which becomes the current-city row.
		awaitCity(a, "深圳");
		click(a, R.id.ll_cur_city);
		// Tapping that row chooses 深圳 as id 7.
		assertChosen(a, "7", "深圳");
	}

	@Test
	public void withoutProviderLocatesAtFallbackAndServerDownToastsNetError() {
		// With every provider off, the screen toasts that it cannot locate and saves the fallback
		// point checked below, which the server resolves to 广州.
		for (String provider : locations().getAllProviders()) {
			shadowOf(locations()).setProviderEnabled(provider, false);
		}
		OcnBusActivity a = open(OcnBusActivity.class, null);
		assertTrue(ShadowToast.showedToast(a.getString(R.string.str_cannot_getloc_now)));
		assertEquals("113.36502", settings().read("CURRENT_LNG", null));
		assertEquals("23.13968", settings().read("CURRENT_LAT", null));
		awaitCity(a, "广州");

		// With the server down, every request ends in the net-error toast.
		TransitServer.stop();
		try {
			OcnBusActivity down = open(OcnBusActivity.class, null);
			await(() -> a.getString(R.string.str_net_error).equals(toast()));
			// No city came back, so tapping the row asks the user to wait.
			click(down, R.id.ll_cur_city);
			assertEquals(a.getString(R.string.str_wait_for_locating), toast());
			assertNull(shadowOf(down).getNextStartedActivity());
			// Nor does a province's city list: the province list stays.
			ShadowToast.reset();
			// Row 8 opens the province list; row 0 of that list then asks the server for the
			// province's cities.
			clickRow((ListView) down.findViewById(R.id.lvHotCity), 8);
			clickRow((ListView) down.findViewById(R.id.lv_more_city), 0);
			await(() -> a.getString(R.string.str_net_error).equals(toast()));
			assertEquals("更多城市", text(down, R.id.title_text));
		} finally {
			// Restarted here because startServer runs only once per class.
			TransitServer.start();
		}
	}

	@Test
	public void hotCityOpensMainTabs() {
		OcnBusActivity a = open(OcnBusActivity.class, null);
		ListView hot = (ListView) a.findViewById(R.id.lvHotCity);
		// The last hot row opens the province list instead of choosing a city.
		assertEquals("更多城市...", rows(hot).get(8));
		// Row 3 is 深圳.
		clickRow(hot, 3);
		assertChosen(a, "7", "深圳");
	}

	@Test
	public void provinceListAsksItsCitiesConfirmsAndBackStepsOut() {
		inCity("6", "广州");
		OcnBusActivity a = open(OcnBusActivity.class, null);
		ListView more = (ListView) a.findViewById(R.id.lv_more_city);
		clickRow((ListView) a.findViewById(R.id.lvHotCity), 8);
		assertEquals(View.GONE, a.findViewById(R.id.llMainCity).getVisibility());
		List<String> provinces = rows(more);
		// 33 province rows, compared again after the back steps.
		assertEquals(33, provinces.size());
		clickRow(more, provinces.indexOf("湖北"));
		// Waits until the province's reply replaces the rows.
		await(() -> rows(more).equals(Arrays.asList("武汉")));
		assertTrue(asked().contains(API + "cityList&province=HUBEI"));
		assertEquals("湖北", text(a, R.id.title_text));

		clickRow(more, 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation shows the saved current city and the newly chosen one.
		assertEquals("当前城市：广州\n确定切换到 武汉?", shadowOf(confirm).getMessage().toString());
		// Declining saves nothing and starts no screen.
		press(confirm, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("6", settings().read("CURRENT_CITY_ID", null));
		assertNull(shadowOf(a).getNextStartedActivity());

		// Back steps out one level at a time: cities to provinces, provinces to the main list, and
		// then it finishes the screen.
		back(a);
		assertEquals(provinces, rows(more));
		assertEquals("更多城市", text(a, R.id.title_text));
		back(a);
		assertEquals(View.VISIBLE, a.findViewById(R.id.llMainCity).getVisibility());
		assertEquals(View.GONE, more.getVisibility());
		assertEquals("切换城市", text(a, R.id.title_text));
		back(a);
		assertTrue(a.isFinishing());
	}

	@Test
	public void searchFetchesTheCityListOnceAndConfirmsUnlessAlreadySaved() {
		inCity("6", "广州");
		OcnBusActivity a = open(OcnBusActivity.class, null);
		// The first visit fetches all cities and saves their ids and names as '&'-joined lists in
		// the same order, so the nth id belongs to the nth name (6 with 广州, 7 with 深圳).
		await(() -> settings().read("All_CITY_NAME", null) != null);
		assertTrue(settings().read("All_CITY_ID", null).startsWith("6&7&2&4&"));
		assertTrue(settings().read("All_CITY_NAME", null).startsWith("广州&深圳&北京&上海&"));
		pick(a, "武");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		press(confirm, DialogInterface.BUTTON_POSITIVE);
		assertChosen(a, "207", "武汉");

		// A second visit asks only where the phone is, and picking the saved city needs no dialog.
		ShadowLog.reset();
		// The log was cleared just before, so asked() lists only this visit's requests.
		OcnBusActivity again = open(OcnBusActivity.class, null);
		await(() -> !asked().isEmpty());
		// Only the coordinate lookup is sent; the saved city list is reused.
		assertEquals(Arrays.asList(API + "cityByCoor&lng=113.36502&lat=23.13968"), asked());
		pick(again, "武");
		// Still the same dialog object, so picking the city that is already current shows no new
		// confirmation.
		assertSame(confirm, ShadowAlertDialog.getLatestAlertDialog());
		assertChosen(again, "207", "武汉");
	}

	private static LocationManager locations() {
		return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
	}

	private static void awaitCity(Activity a, String name) {
		await(() -> a.findViewById(R.id.tv_current_cityname).getVisibility() == View.VISIBLE);
		assertEquals(name, text(a, R.id.tv_current_cityname));
		assertEquals(View.GONE, a.findViewById(R.id.ll_locating).getVisibility());
	}

	private static void assertChosen(Activity a, String id, String name) {
		assertEquals(id, settings().read("CURRENT_CITY_ID", null));
		assertEquals(name, settings().read("CURRENT_CITY_NAME", null));
		// A choice also clears the first-run flag.
		assertFalse(settings().read("GET_FIRST_TIME_STAT", true));
		assertEquals(MainTabActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	/** Types into the search box and taps the only name its drop-down offers. */
	private static void pick(Activity a, String typed) {
		AutoCompleteTextView search = (AutoCompleteTextView) a.findViewById(R.id.actv_search_city);
		search.setText(typed);
		// Filtering runs asynchronously, so the test waits for the drop-down adapter to hold the
		// single match.
		await(() -> search.getAdapter().getCount() == 1);
		assertEquals("武汉", search.getAdapter().getItem(0));
		// Robolectric keeps the window hidden, so the drop-down is opened by hand.
		search.showDropDown();
		// mPopup is the view's drop-down window; its row 0 is the match.
		clickRow(((ListPopupWindow) ReflectionHelpers.getField(search, "mPopup")).getListView(), 0);
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void back(Activity a) {
		// Calls onKeyDown directly, skipping dispatch, so the screen's own back handling runs.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** The URLs the app's request thread logged. */
	private static List<String> asked() {
		List<String> urls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ocn")) {
			// Keeps only request lines and strips the prefix, leaving the URL.
			if (item.msg.startsWith("requst url=")) {
				urls.add(item.msg.substring("requst url=".length()));
			}
		}
		return urls;
	}
}
