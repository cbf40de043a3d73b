/*
 * Checks the Bus tab's line and stop searches in Guangzhou. Blank or unknown input gives a toast,
 * a name matching several lines opens a chooser, an exact name opens the line detail, and a stop
 * leads on to its lines. search() taps a button and returns the screen started once the reply
 * arrives, while expectToast() taps and waits for one exact toast. Each test ends by reading the
 * history setting to confirm which entries were written and which one is newest.
 */
package cn.o.bus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;

/** Bus line search and stop search on the Bus tab, in Guangzhou. */
public class LineStopTest extends AppTestBase {

	/** Taps the search button and opens the screen it starts once the reply has come. */
	private static Activity search(Activity bus, int button) {
		click(bus, button);
		// Peeking leaves the intent queued for next(bus).
		await(() -> shadowOf(bus).peekNextStartedActivity() != null);
		return next(bus);
	}

	/**
	 * The wait matches the exact text, so an older toast that is still the latest does not end it
	 * early.
	 */
	private static void expectToast(Activity bus, int button, String text) {
		click(bus, button);
		await(() -> text.equals(toast()));
	}


	@Test
	public void lineSearchOpensTheLineWithBothDirectionsAndItsStops() {
		inCity("6", "广州");
		BusActivity bus = open(BusActivity.class, null);
		// btnLine switches to line mode before its search button is used.
		click(bus, R.id.btnLine);
		expectToast(bus, R.id.btnLineSearch, "请输入线路名称");
		type(bus, R.id.etLine, "99路");
		expectToast(bus, R.id.btnLineSearch, "未找到该线路");

		// "B1" matches two lines, so a chooser list opens instead of a detail, and picking row 1
		// opens B1快线.
		type(bus, R.id.etLine, "B1");
		Activity select = search(bus, R.id.btnLineSearch);
		assertEquals(Arrays.asList("B1路", "B1快线"), rows(list(select)));
		clickRow(list(select), 1);
		assertEquals("B1快线", text(next(select), R.id.tvLineName));

		type(bus, R.id.etLine, "518");
		Activity line = search(bus, R.id.btnLineSearch);
		assertEquals("518路", text(line, R.id.tvLineName));
		assertEquals("广州东站-客村", text(line, R.id.tvStartEnd));
		assertEquals("首班车:06:30", text(line, R.id.tvFirstBus));
		assertEquals("末班车:22:00", text(line, R.id.tvLastBus));
		assertEquals("途经7站", text(line, R.id.tvPassBusNo));
		assertEquals("票　价:2元", text(line, R.id.tvPrice));
		assertEquals(Arrays.asList("广州东站", "体育中心", "天河城", "珠江新城", "广州大剧院", "广州塔", "客村"), rows(list(line)));
		// The top-right button reverses the direction, swapping the ends and the stop order; a
		// second tap restores the first direction.
		click(line, R.id.btn_top_right);
		assertEquals("客村-广州东站", text(line, R.id.tvStartEnd));
		assertEquals("客村", rows(list(line)).get(0));
		click(line, R.id.btn_top_right);
		assertEquals("广州东站", rows(list(line)).get(0));
		clickRow(list(line), 1);
		Activity site = next(line);
		assertTrue(site instanceof SiteDetailActivity);
		await(() -> text(site, R.id.tvLineNo).equals("途经5条线"));
		assertEquals("体育中心", text(site, R.id.tvSiteName));

		// 观光1线 has no reverse line, so the same button toasts instead of flipping.
		type(bus, R.id.etLine, "观光");
		line = search(bus, R.id.btnLineSearch);
		assertEquals("观光1线", text(line, R.id.tvLineName));
		click(line, R.id.btn_top_right);
		assertEquals("该线路没有反向线路", toast());
		// The last line opened heads the history and the earlier ones are still present. The
		// message argument prints the whole history if an assert fails.
		String history = settings().read("OCNBUS_SEARCH_HISTORY", "");
		assertTrue(history, history.startsWith("广州##观光1线##busLine##{"));
		assertTrue(history, history.contains("广州##518路##busLine##"));
		assertTrue(history, history.contains("广州##B1快线##busLine##"));
	}

	@Test
	public void stopSearchListsBusStopsAndOpensTheirLines() {
		inCity("6", "广州");
		BusActivity bus = open(BusActivity.class, null);
		// btnSite switches to stop mode, with its own field and search button.
		click(bus, R.id.btnSite);
		expectToast(bus, R.id.btnSiteSearch, "请输入站点名称");
		type(bus, R.id.etSite, "火星");
		expectToast(bus, R.id.btnSiteSearch, "未找到该站点");

		// A partial name lists every stop that contains it.
		type(bus, R.id.etSite, "广州");
		Activity select = search(bus, R.id.btnSiteSearch);
		assertEquals(Arrays.asList("广州火车站", "广州东站", "广州大剧院", "广州塔"), rows(list(select)));
		clickRow(list(select), 1);
		Activity site = next(select);
		assertEquals("广州东站", text(site, R.id.tvSiteName));
		await(() -> text(site, R.id.tvLineNo).equals("途经2条线"));
		assertEquals(Arrays.asList("518路", "209路"), rows(list(site)));
		clickRow(list(site), 1);
		await(() -> shadowOf(site).peekNextStartedActivity() != null);
		Activity line = next(site);
		assertEquals("209路", text(line, R.id.tvLineName));
		// The line opened from the stop is newest, and the stop itself is stored with its detail
		// query ending in its id.
		String history = settings().read("OCNBUS_SEARCH_HISTORY", "");
		assertTrue(history, history.startsWith("广州##209路##busLine##"));
		assertTrue(history, history.contains("@@广州##广州东站##busSite##http://bus.transit.example/traffic.shtml?act=trafficPointSearch&t=json&id=6026"));
	}
}
