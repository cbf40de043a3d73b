/*
 * Runs the app's screens under Robolectric for city 5, which is not one of the bus cities, and
 * checks the map-based route and line searches. Each test chooses the city first, then opens a
 * screen. Results arrive after the screen has started, so each test waits until the result list
 * has an adapter before reading rows. The search history setting is checked as one record of city,
 * query, search kind and a last field, joined with '##'.
 */
package cn.o.bus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Searches in a city outside our bus cities, through the map SDK stand-in. */
public class OtherCityTest extends AppTestBase {



	/**
	 * Returns the drawable resource id that the view's background was inflated from, read through
	 * its Robolectric shadow, so a test can tell which button style is shown.
	 */
	private static int background(Activity a, int id) {
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void otherCityLookAndRouteSearch() {
		inCity("5", "重庆");
		// setup() runs create, start and resume, so the first layout already reflects city 5.
		ActivityController<BusActivity> controller = Robolectric.buildActivity(BusActivity.class).setup();
		BusActivity bus = controller.get();
		assertEquals(View.GONE, bus.findViewById(R.id.btnSite).getVisibility());
		assertEquals(R.drawable.btn_other_city_line_bg, background(bus, R.id.btnLine));
		inCity("6", "广州");
		// Setting another city does not by itself restyle an open screen; the pause and resume
		// cycle makes it read the city again.
		controller.pause().resume();
		assertEquals(View.VISIBLE, bus.findViewById(R.id.btnSite).getVisibility());
		assertEquals(R.drawable.btn_line_bg, background(bus, R.id.btnLine));

		Activity result = next(routeSearch("5", "重庆", "解放碑", "沙坪坝"));
		assertTrue(result instanceof BaiDuBusResultActivity);
		// Until the search answers, the list has no adapter, so an empty read here would mean the
		// answer has not come yet.
		await(() -> list(result).getAdapter() != null);
		List<String> rows = rows(list(result));
		assertEquals(1, rows.size());
		assertEquals("方案1 步行0米到解放碑站上车，乘坐105路， 到上清寺站下车，"
				+ "步行0米到上清寺站上车，乘坐261路， 到沙坪坝站下车，步行0米到沙坪坝", rows.get(0));
		// For this city the last field of the record is null, while a bus-city search stores an
		// http address there.
		assertEquals("重庆##解放碑 到 沙坪坝##baiduBus##null", settings().read("OCNBUS_SEARCH_HISTORY", ""));

		Activity none = next(routeSearch("5", "重庆", "观音", "南坪"));
		awaitToast();
		assertEquals("抱歉，未找到结果", toast());
		// When no plan is found, the result screen still opens but its list never gets an adapter;
		// only the toast reports the miss.
		assertNull(list(none).getAdapter());
	}

	@Test
	public void lineSearchShowsTheFirstBusLineFound() {
		inCity("5", "重庆");
		BusActivity bus = open(BusActivity.class, null);
		click(bus, R.id.btnLine);
		type(bus, R.id.etLine, "105");
		click(bus, R.id.btnLineSearch);
		Activity line = next(bus);
		assertTrue(line instanceof BaiduLineSearchActivity);
		await(() -> list(line).getAdapter() != null);
		assertEquals("105路", text(line, R.id.tvLineName));
		assertEquals("首班车:06:30", text(line, R.id.tvFirstBus));
		assertEquals("末班车:22:00", text(line, R.id.tvLastBus));
		List<String> stops = rows(list(line));
		assertEquals(8, stops.size());
		assertEquals("朝天门", stops.get(0));
		assertEquals("重庆##105##baiduBusLine##null", settings().read("OCNBUS_SEARCH_HISTORY", ""));

		// The stop 观音桥 comes first among the POIs; the line after it is the one shown.
		type(bus, R.id.etLine, "观音桥");
		click(bus, R.id.btnLineSearch);
		Activity ring = next(bus);
		await(() -> list(ring).getAdapter() != null);
		assertEquals("观音桥环线", text(ring, R.id.tvLineName));

		// A line number with no match still opens a screen, and then shows the same not-found
		// toast.
		type(bus, R.id.etLine, "999");
		click(bus, R.id.btnLineSearch);
		next(bus);
		awaitToast();
		assertEquals("抱歉，未找到结果", toast());
	}

	@Test
	public void sendFromOtherCityPlanStartsSmsWithThatPlan() {
		Activity result = next(routeSearch("5", "重庆", "朝天门", "大坪"));
		await(() -> list(result).getAdapter() != null);
		// The SMS body must be the row text with its plan-number prefix removed, so the prefix is
		// cut off here for comparison.
		String plan = rows(list(result)).get(0).substring("方案1 ".length());
		clickRow(list(result), 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.tvStartMap).performClick();
		dialog.findViewById(R.id.tvEndMap).performClick();
		// For this city's plans the start-map and end-map entries only close the dialog; neither
		// starts a screen.
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(result).getNextStartedActivity());

		// Each row click builds a new dialog, so the latest dialog is fetched again instead of
		// reusing the closed one.
		clickRow(list(result), 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.tvSendMsg).performClick();
		Intent sms = shadowOf(result).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The recipient part of smsto: is empty, so the plan text goes out with no number filled
		// in.
		assertEquals("smsto:", sms.getDataString());
		assertEquals(plan, sms.getStringExtra("sms_body"));
		assertTrue(plan.startsWith("步行0米到朝天门站上车，乘坐105路"));
	}
}
