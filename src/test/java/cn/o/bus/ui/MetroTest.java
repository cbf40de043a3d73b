/*
 * Exercises the Metro tab under Robolectric: a city without a metro, the two-wheel station picker,
 * searches and their result links, the line list with line and station details, and the line map
 * for every metro city. drag() builds touch sequences whose timing makes them either a drag or a
 * fling. drawnCentre() reads what a wheel shows by drawing it onto a canvas and taking the text
 * drawn nearest its middle. Plan steps are clickable spans, which link() finds and taps by their
 * text. GZsubWayData is the reference for the list and map checks, so those follow the data rather
 * than fixed names.
 */
package cn.o.bus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cn.o.bus.data.GZsubWayData;
import cn.o.bus.data.OcnBusConstants;
import cn.o.bus.wheelview.WheelView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Metro tab: no-metro city, station picker, search, line and station details, line map. */
public class MetroTest extends AppTestBase {

	@Test
	public void cityWithoutMetroShowsNoticeButCityAndHistoryWork() {
		// 杭州 has no metro here: the notice shows and the picker stays closed, but the city and
		// history buttons still start their screens.
		inCity("173", "杭州");
		MetroActivity metro = open(MetroActivity.class, null);
		assertEquals(View.VISIBLE, metro.findViewById(R.id.tvNoMetro).getVisibility());
		assertEquals("都市圈地铁-杭州", text(metro, R.id.btnSelCity));
		click(metro, R.id.btnSelStart);
		assertNull(ShadowDialog.getLatestDialog());
		click(metro, R.id.btnSelCity);
		assertEquals(OcnBusActivity.class.getName(), shadowOf(metro).getNextStartedActivity().getComponent().getClassName());
		click(metro, R.id.btnHistory);
		assertEquals(HistoryActivity.class.getName(), shadowOf(metro).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wheelsPickLineThenStationIntoTheFields() {
		inCity("6", "广州");
		MetroActivity metro = open(MetroActivity.class, null);
		Dialog picker = picker(metro, R.id.btnSelStart);
		WheelView line = (WheelView) picker.findViewById(R.id.wvMetroLine);
		WheelView site = (WheelView) picker.findViewById(R.id.wvMetroSite);
		// Dragging three rows up settles on the fourth line (airport line) and refills the stations.
		drag(line, -144, 1000);
		assertEquals(3, line.getCurrentItem());
		// One row down on the cyclic station wheel wraps to the last station, shown cut.
		drag(site, 48, 1000);
		// Wrapping one row below index 0 lands on index 12, so this line has 13 stations; the
		// drawn label is shortened with "..".
		assertEquals(12, site.getCurrentItem());
		assertEquals("机场南(1号..", drawnCentre(site));
		// Confirming copies the full station name, not the shortened label, into the field and
		// closes the picker.
		click(picker, R.id.btn_datetime_sure);
		assertEquals("机场南(1号航站楼)", text(metro, R.id.etStart));
		assertFalse(picker.isShowing());

		picker = picker(metro, R.id.btnSelEnd);
		line = (WheelView) picker.findViewById(R.id.wvMetroLine);
		site = (WheelView) picker.findViewById(R.id.wvMetroSite);
		// A fast fling runs on after the finger lifts and stops at the last line; only then are
		// the stations refilled.
		drag(line, -96, 10);
		assertEquals("西朗", drawnCentre(site));
		// Advancing the main looper's clock three seconds lets the fling animation run to its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(8, line.getCurrentItem());
		assertEquals("魁奇路", drawnCentre(site));
		click(picker, R.id.btn_datetime_sure);
		assertEquals("魁奇路", text(metro, R.id.etEnd));

		picker = picker(metro, R.id.btnSelStart);
		// Moving the station wheel and then cancelling leaves the start field as it was.
		drag(picker.findViewById(R.id.wvMetroSite), -48, 1000);
		click(picker, R.id.btn_datetime_cancel);
		assertEquals("机场南(1号航站楼)", text(metro, R.id.etStart));

		// btnChange swaps the two fields. Clearing the start field brings its voice button back.
		click(metro, R.id.btnChange);
		assertEquals("魁奇路", text(metro, R.id.etStart));
		assertEquals("机场南(1号航站楼)", text(metro, R.id.etEnd));
		click(metro, R.id.btnStartClear);
		assertEquals("", text(metro, R.id.etStart));
		assertEquals(View.VISIBLE, metro.findViewById(R.id.btnStartVoice).getVisibility());
	}

	@Test
	public void searchShowsPlansWithStationAndLineLinks() {
		inCity("6", "广州");
		MetroActivity metro = open(MetroActivity.class, null);
		Activity result = search(metro, "西朗", "天河客运站");
		assertTrue(result instanceof SubwayResultActivity);
		assertEquals("西朗", text(result, R.id.tvStartPt));
		ListView plans = list(result);
		// The plan-count label is built from the adapter count; for example, two plans show "2种".
		assertEquals(plans.getAdapter().getCount() + "种", text(result, R.id.tvPlanNo));
		View plan = plans.getAdapter().getView(0, null, plans);
		assertEquals("地铁1号线→地铁3号线", ((TextView) plan.findViewById(R.id.tv01)).getText().toString());
		// A completed search is stored as city##start 到 end##subway##…, at the front of the
		// history.
		assertTrue(settings().read("OCNBUS_SEARCH_HISTORY", "").startsWith("广州##西朗 到 天河客运站##subway##"));

		TextView steps = (TextView) plan.findViewById(R.id.tv03);
		// Tapping a station link opens its stop detail, whose list later fills with three rows.
		link(steps, "体育西路");
		Activity site = next(result);
		assertEquals("体育西路", text(site, R.id.tvSiteName));
		await(() -> rows(list(site)).size() == 3);
		// A line link starts its detail only after a reply, hence the wait before next().
		link(steps, "地铁3号线");
		await(() -> shadowOf(result).peekNextStartedActivity() != null);
		Activity line = next(result);
		assertTrue(line instanceof LineDetailActivity);
		assertEquals("地铁3号线", text(line, R.id.tvLineName));
	}

	@Test
	public void linksLandOnTheirTextPastBlanksDotsTagsAndRepeats() {
		// The same station link appears twice, to check that each repeat gets its own span.
		String station = "<a onclick=\"showStation('S6','公园前','SUBWAY')\">公园前</a>";
		// The html holds a space, a period, a newline and a bold tag. The rendered text drops all
		// of them, and the bold line name gets no link.
		String html = "<p>乘 <a onclick=\"showLine('L1')\">地铁1号线</a> 到" + station + "站.\n在" + station
				+ "换乘<b>地铁2号线</b></p>";
		Bundle extras = new Bundle();
		extras.putBoolean("isHistory", true);
		// Quotes and the newline are escaped so the html stays one JSON string value; the reply
		// arrives in the extras, so the list is read straight after opening with no wait.
		extras.putString("res", "{\"result\":{\"routes\":[{\"routHtml\":\"地铁1号线→地铁2号线\",\"html\":\""
				+ html.replace("\"", "\\\"").replace("\n", "\\n") + "\"}]}}");
		ListView plans = list(open(SubwayResultActivity.class, extras));
		TextView steps = (TextView) plans.getAdapter().getView(0, null, plans).findViewById(R.id.tv03);
		Spanned text = (Spanned) steps.getText();
		assertEquals("乘地铁1号线到公园前站在公园前换乘地铁2号线", text.toString());
		ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
		assertEquals(3, links.length);
		// Offsets in the rendered text: 乘 is 0, 地铁1号线 runs 1–5, 到 is 6, 公园前 runs 7–9, 站 is 10, 在
		// is 11, and the second 公园前 runs 12–14.
		int[] starts = { 1, 7, 12 };
		for (int i = 0; i < 3; i++) {
			assertEquals(starts[i], text.getSpanStart(links[i]));
			assertEquals(i == 0 ? "地铁1号线" : "公园前", text.subSequence(starts[i], text.getSpanEnd(links[i])).toString());
		}
	}

	@Test
	public void searchRefusesEmptySameAndUnknownNames() {
		inCity("6", "广州");
		MetroActivity metro = open(MetroActivity.class, null);
		// The cases run in order: empty start, an end of one space (treated as empty), identical
		// names, then an unknown start and an unknown end.
		String[][] cases = { { "", "", "请输入起点" }, { "西朗", " ", "请输入终点" }, { "西朗", "西朗", "起点和终点不能相同" },
				{ "火星", "西朗", "未找到起点" }, { "西朗", "火星", "未找到终点" } };
		for (String[] c : cases) {
			// The toast shadow is reset so each case reads only its own toast.
			ShadowToast.reset();
			type(metro, R.id.etStart, c[0]);
			type(metro, R.id.etEnd, c[1]);
			click(metro, R.id.btnMetroSearch);
			awaitToast();
			assertEquals(c[2], toast());
		}
		// No case starts a screen or writes to the history.
		assertNull(shadowOf(metro).getNextStartedActivity());
		assertEquals("", settings().read("OCNBUS_SEARCH_HISTORY", ""));
	}

	@Test
	public void lineListOpensLineAndStationDetails() throws Exception {
		inCity("6", "广州");
		MetroActivity metro = open(MetroActivity.class, null);
		click(metro, R.id.btnLine);
		ListView lines = (ListView) metro.findViewById(R.id.lvLineList);
		// The list shows GZsubWayData's line names exactly and in its order.
		assertEquals(Arrays.asList(GZsubWayData.getInstance("6").getArrLine()), rows(lines));
		clickRow(lines, 0);
		Activity line = next(metro);
		assertEquals("地铁1号线", text(line, R.id.tvLineName));
		assertEquals("西朗-广州东站", text(line, R.id.tvStartEnd));
		assertEquals("首班车:06:20", text(line, R.id.tvFirstBus));
		assertEquals("末班车:23:00", text(line, R.id.tvLastBus));
		ListView stations = list(line);
		assertEquals("体育西路", rows(stations).get(13));
		// A subway-line entry stores the city id and line index after its type, here "6,0".
		assertTrue(settings().read("OCNBUS_SEARCH_HISTORY", "").startsWith("广州##地铁1号线##subwayLine##6,0"));

		clickRow(stations, 13);
		Activity site = next(line);
		// Idling the main looper lets the station screen's posted work fill its views before they
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("体育西路", text(site, R.id.title_text));
		assertEquals(View.VISIBLE, site.findViewById(R.id.tvLine2).getVisibility());
		JSONObject exit = GZsubWayData.getInstance("6").getJsArrExits(0, 13).getJSONObject(0);
		String exits = texts(site.findViewById(R.id.llExits));
		assertTrue(exits, exits.contains(exit.getString("name") + " " + exit.getJSONArray("nodePlaces").getJSONObject(0).getString("name")));
		click(site, R.id.tvLine2);
		assertEquals("地铁3号线", text(next(site), R.id.tvLineName));

		// Row 1, 坑口, has no exits and no second line, so the notice shows and the line-2 label is
		// gone.
		clickRow(stations, 1);
		site = next(line);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("坑口", text(site, R.id.title_text));
		assertEquals(View.VISIBLE, site.findViewById(R.id.tvNoExits).getVisibility());
		assertEquals(View.GONE, site.findViewById(R.id.tvLine2).getVisibility());
	}

	@Test
	public void lineListAndMapFollowEveryMetroCity() throws Exception {
		inCity("6", "广州");
		// A controller keeps one tab instance, so it can be paused and resumed after each city
		// switch.
		ActivityController<MetroActivity> tab = Robolectric.buildActivity(MetroActivity.class).setup();
		MetroActivity metro = tab.get();
		// The line-map view is chosen once and stays shown across the city changes.
		click(metro, R.id.btnLineMap);
		assertEquals(View.VISIBLE, metro.findViewById(R.id.llLineMapSearch).getVisibility());
		for (String id : OcnBusConstants.metroCityIds) {
			inCity(id, "城市" + id);
			// Pausing and resuming makes the tab load the newly chosen city's lines and map.
			tab.pause().resume();
			GZsubWayData data = GZsubWayData.getInstance(id);
			assertTrue(id, data.getArrLine().length > 0);
			assertEquals(id, Arrays.asList(data.getArrLine()), rows((ListView) metro.findViewById(R.id.lvLineList)));
			assertFalse(((WebView) metro.findViewById(R.id.webView)).getSettings().getBlockNetworkImage());
			String url = shadowOf((WebView) metro.findViewById(R.id.webView)).getLastLoadedUrl();
			assertTrue(url, url.endsWith("act=subwayMap&cityId=" + id));
			String page;
			// The page is fetched from the address the web view last loaded. Every line must
			// appear as an h2 and every station as an li.
			try (InputStream in = new URL(url).openStream()) {
				page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			for (int pos = 0; pos < data.getArrLine().length; pos++) {
				assertTrue(page, page.contains("<h2>" + data.getArrLine()[pos] + "</h2>"));
				for (String station : data.getStation(pos)) {
					assertTrue(station, page.contains("<li>" + station + "</li>"));
				}
			}
		}
	}

	/**
	 * Fills both fields, taps search and returns the screen started once the reply arrives;
	 * peeking leaves the intent for next(metro).
	 */
	private static Activity search(MetroActivity metro, String start, String end) {
		type(metro, R.id.etStart, start);
		type(metro, R.id.etEnd, end);
		click(metro, R.id.btnMetroSearch);
		await(() -> shadowOf(metro).peekNextStartedActivity() != null);
		return next(metro);
	}

	/**
	 * The picker is whatever dialog was shown last after the tap, so it is null when no dialog has
	 * opened.
	 */
	private static Dialog picker(MetroActivity metro, int button) {
		click(metro, button);
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * After the click, idling the main looper lets the dialog's handlers finish before anything is
	 * asserted.
	 */
	private static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Down, four moves of dy/4 each step ms apart, up: 1000 ms steps are a drag, 10 ms a fling. */
	private static void drag(View wheel, float dy, long step) {
		// Event times are offsets from now. With step 1000 the lift comes at t+4000 and with step
		// 10 at t+40, so the same distance lifts far faster in the 10 ms case.
		long t = SystemClock.uptimeMillis();
		float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Steps 1–4 move by dy/4, dy/2, 3dy/4 and dy, and step 5 lifts at dy; for example, dy =
		// -144 ends 144 px above the middle.
		for (int i = 1; i <= 5; i++) {
			int action = i < 5 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + i * step, action, x, y + dy * Math.min(i, 4) / 4, 0));
		}
	}

	/** The label the wheel draws in its centre row (rows are drawn top to bottom). */
	private static String drawnCentre(View wheel) {
		// Draws into an offscreen bitmap so the canvas shadow records each text call with its
		// position.
		Canvas canvas = new Canvas(Bitmap.createBitmap(wheel.getWidth(), wheel.getHeight(), Bitmap.Config.ARGB_8888));
		wheel.draw(canvas);
		ShadowCanvas shadow = shadowOf(canvas);
		float centre = wheel.getHeight() / 2f;
		for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
			// A label within 24 px of the middle, half a 48 px row, counts as the centre row; the
			// first such label found is returned.
			if (Math.abs(shadow.getDrawnTextEvent(i).y - centre) < 24) {
				return shadow.getDrawnTextEvent(i).text;
			}
		}
		// Null when no text was drawn near the middle.
		return null;
	}

	/** Taps the link whose text is the given one. */
	private static void link(TextView view, String text) {
		Spanned spanned = (Spanned) view.getText();
		for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
			// Matches the whole span text exactly, and for repeated text the first span found is
			// tapped.
			if (spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().equals(text)) {
				span.onClick(view);
				return;
			}
		}
		// The message includes the whole text, so a missing link is easy to diagnose.
		throw new AssertionError("no link " + text + " in " + spanned);
	}
}
