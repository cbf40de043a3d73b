/*
 * Drives the app's screens under Robolectric to check the search history kept in one settings
 * value: each search or opened detail adds an entry, the history screen lists them newest first,
 * and tapping a row reopens the matching screen. The helpers build launch extras and wait for each
 * reply before a screen is read, and stored() splits the raw value into entries so counts and
 * order can be compared. The tests also cover the twenty-entry cap, keeping a repeated search
 * once, and edit mode, whose delete buttons remove an entry from both the list and the stored
 * value.
 */
package cn.o.bus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The search history: every kind of entry, newest first, reopened in its screen; cap, de-duplication, delete. */
public class HistoryTest extends AppTestBase {

	/**
	 * The whole history is one string under this key: entries are joined by "@@" and each entry's
	 * fields by "##", as the prefix checks in keepsTheNewestTwentyAndTheSameSearchOnce show.
	 */
	private static final String KEY = "OCNBUS_SEARCH_HISTORY";

	/**
	 * Takes alternating key/value arguments and puts Integer values in as ints and everything else
	 * as Strings, so an odd-length list or a non-String key throws. For example, bundle("pos", 1)
	 * gives isHistory=false and pos=1, because isHistory is set to false before any pair is added.
	 */
	private static Bundle bundle(Object... kv) {
		Bundle b = new Bundle();
		b.putBoolean("isHistory", false);
		for (int i = 0; i < kv.length; i += 2) {
			if (kv[i + 1] instanceof Integer) {
				b.putInt((String) kv[i], (Integer) kv[i + 1]);
			} else {
				b.putString((String) kv[i], (String) kv[i + 1]);
			}
		}
		return b;
	}


	/** Taps the button and opens the screen it starts once the reply has come. */
	private static Activity follow(Activity a, int button) {
		click(a, button);
		// peekNextStartedActivity leaves the intent queued, so next(a) can still take it.
		await(() -> shadowOf(a).peekNextStartedActivity() != null);
		return next(a);
	}

	/** Opens a stop's detail as the stop lists do and waits until it is stored. */
	private static void openStop(int id, String name) {
		// The id goes in as a String extra, the same type NearbyTest reads back as selectedSiteId.
		Activity site = open(SiteDetailActivity.class, bundle("selectedSiteId", "" + id, "siteName", name));
		// A line-count label starting with 途经 shows the stop's reply has been applied; only after
		// that does the test move on.
		await(() -> text(site, R.id.tvLineNo).startsWith("途经"));
	}

	/**
	 * An empty setting splits into a one-element list holding an empty entry, not an empty list.
	 */
	private static List<String> stored() {
		return Arrays.asList(settings().read(KEY, "").split("@@"));
	}

	@Test
	public void listsEveryKindNewestFirstAndReopensEachWithoutAddingOne() {
		// Each inCity call sets the city prefix for the entries added after it, so the expected
		// rows carry 深圳, then 重庆, then 广州.
		inCity("7", "深圳");
		open(SubWayLineDeatilActivity.class, bundle("pos", 1));
		inCity("5", "重庆");
		Activity a = open(BaiDuBusResultActivity.class, bundle("startName", "朝天门", "endName", "大坪"));
		await(() -> list(a).getAdapter() != null);
		Activity b = open(BaiduLineSearchActivity.class, bundle("strLine", "105"));
		await(() -> text(b, R.id.tvLineName).equals("105路"));
		inCity("6", "广州");
		Activity c = open(LineResultActivity.class, bundle("startId", "6001", "startName", "广州火车站", "startType", "BUS",
				"startX", "12607767", "startY", "2650048", "endId", "6012", "endName", "体育中心", "endType", "BUS",
				"endX", "12615448", "endY", "2648898"));
		await(() -> text(c, R.id.tvPlanNo).equals("2种"));
		// The bus-line and metro searches go through the tabs' own search buttons, so those
		// entries are written by the normal search path.
		BusActivity bus = open(BusActivity.class, null);
		type(bus, R.id.etLine, "518");
		follow(bus, R.id.btnLineSearch);
		openStop(6012, "体育中心");
		MetroActivity metro = open(MetroActivity.class, null);
		type(metro, R.id.etStart, "西朗");
		type(metro, R.id.etEnd, "体育中心");
		follow(metro, R.id.btnMetroSearch);

		// This snapshot is taken before anything is reopened; the last assert compares against it
		// to show that reopening neither adds nor reorders entries.
		String history = settings().read(KEY, "");
		Activity screen = follow(bus, R.id.btnHistory);
		ListView rows = list(screen);
		// Newest first: the metro search made last heads the list, and the subway line opened
		// first ends it.
		assertEquals(Arrays.asList("广州 西朗 到 体育中心", "广州 体育中心", "广州 518路", "广州 广州火车站 到 体育中心",
				"重庆 105", "重庆 朝天门 到 大坪", "深圳 地铁3号线"), rows(rows));
		// The screen class expected for each row index, in the same order as the rows.
		Class<?>[] screens = { SubwayResultActivity.class, SiteDetailActivity.class, LineDetailActivity.class,
				LineResultActivity.class, BaiduLineSearchActivity.class, BaiDuBusResultActivity.class,
				SubWayLineDeatilActivity.class };
		List<Activity> o = new ArrayList<Activity>();
		for (int i = 0; i < 7; i++) {
			// All seven rows are tapped on the same history screen, and next(screen) takes each
			// started activity in turn.
			clickRow(rows, i);
			o.add(next(screen));
			assertTrue(screens[i].isInstance(o.get(i)));
		}
		// Each reopened screen is checked by its content: the plan count, the lines through the
		// stop, the line's ends and its stop count.
		assertEquals("1种", text(o.get(0), R.id.tvPlanNo));
		await(() -> text(o.get(1), R.id.tvLineNo).equals("途经5条线"));
		assertEquals("广州东站-客村", text(o.get(2), R.id.tvStartEnd));
		assertEquals(7, rows(list(o.get(2))).size());
		await(() -> text(o.get(3), R.id.tvPlanNo).equals("2种"));
		// Rows 2 and 3 (the line detail and the bus route result) hide their top-right button when
		// they are reopened from history.
		for (int i = 2; i < 4; i++) {
			assertEquals(View.INVISIBLE, o.get(i).findViewById(R.id.btn_top_right).getVisibility());
		}
		await(() -> text(o.get(4), R.id.tvLineName).equals("105路"));
		await(() -> list(o.get(5)).getAdapter() != null);
		assertTrue(rows(list(o.get(5))).get(0).contains("乘坐105路"));
		assertEquals("地铁3号线", text(o.get(6), R.id.tvLineName));
		// Lets pending work finish, so any late write to the history would show up in the
		// comparison.
		settle();
		assertEquals(history, settings().read(KEY, ""));
	}

	@Test
	public void keepsTheNewestTwentyAndTheSameSearchOnce() {
		// Opens 21 distinct stops, one more than the cap, so the oldest one, S6001, is dropped.
		for (int id = 6001; id <= 6021; id++) {
			openStop(id, "S" + id);
		}
		// Reopening 6010 adds no second entry. The count stays 20 and S6021 stays newest, so the
		// repeat is neither duplicated nor moved to the front.
		openStop(6010, "S6010");
		List<String> stored = stored();
		assertEquals(20, stored.size());
		assertTrue(stored.get(0).startsWith("广州##S6021##busSite##"));
		assertTrue(stored.get(19).startsWith("广州##S6002##busSite##"));
		// The screen shows the same twenty entries in the same order, each as "city name".
		List<String> rows = rows(list(open(HistoryActivity.class, null)));
		assertEquals(20, rows.size());
		assertEquals("广州 S6021", rows.get(0));
		assertEquals("广州 S6002", rows.get(19));
	}

	@Test
	public void editShowsDeleteButtonsThatRemoveTheirEntry() {
		// An empty history gives no rows.
		assertEquals(0, rows(list(open(HistoryActivity.class, null))).size());
		openStop(6001, "广州火车站");
		openStop(6002, "越秀公园");
		openStop(6003, "中山纪念堂");
		// Stored entries are newest first, so stored.get(0) is 中山纪念堂, the one left after the
		// deletes.
		List<String> stored = stored();
		HistoryActivity screen = open(HistoryActivity.class, null);
		ListView rows = list(screen);
		// Outside edit mode, a freshly built row has its delete button gone.
		assertEquals(View.GONE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.btnDelHistory).getVisibility());
		// The top-right button turns edit mode on and switches its background to the done
		// drawable.
		click(screen, R.id.btn_top_right);
		assertEquals(R.drawable.btn_done_bg, shadowOf(screen.findViewById(R.id.btn_top_right).getBackground()).getCreatedFromResId());
		// Rows read 中山纪念堂, 越秀公园, 广州火车站. The first delete of row 1 removes 越秀公园; the list then
		// shifts, so the second removes 广州火车站.
		for (int n = 0; n < 2; n++) {
			// The row view is rebuilt on each pass because the adapter's data changed after the
			// previous delete.
			View delete = rows.getAdapter().getView(1, null, rows).findViewById(R.id.btnDelHistory);
			assertEquals(View.VISIBLE, delete.getVisibility());
			delete.performClick();
		}
		assertEquals(Arrays.asList("广州 中山纪念堂"), rows(rows));
		// Deleting also rewrites the stored setting, not just the list.
		assertEquals(Arrays.asList(stored.get(0)), stored());
		// A second tap leaves edit mode, and the delete buttons are gone again.
		click(screen, R.id.btn_top_right);
		assertEquals(View.GONE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.btnDelHistory).getVisibility());
	}
}
