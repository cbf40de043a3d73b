/*
 * Exercises bus route search in the bus cities from the main screen through the selection, result,
 * map, stop and line screens. Partial names first open SelectStartActivity, which lists start
 * candidates and then end candidates. It forwards to LineResultActivity, where the plan count text
 * shows that loading has finished. The helpers wait on started activities and on that text,
 * because each step answers asynchronously. Plan rows carry ClickableSpans over stop and line
 * names; the tests find them by their covered text and click them directly.
 */
package cn.o.bus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.MapView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Bus route search in our cities and the rules it rests on. */
public class RouteSearchTest extends AppTestBase {

	/**
	 * Polls with peek, which leaves the started intent queued so that next can still take it
	 * afterwards.
	 */
	private static Activity awaitNext(Activity from) {
		await(() -> shadowOf(from).peekNextStartedActivity() != null);
		return next(from);
	}

	/**
	 * The cast fails if a different screen opened. The non-empty plan count text marks that the
	 * plans are loaded.
	 */
	private static LineResultActivity awaitPlans(Activity from) {
		LineResultActivity result = (LineResultActivity) awaitNext(from);
		await(() -> text(result, R.id.tvPlanNo).length() > 0);
		return result;
	}

	/** The plan's detail text (row tv03) of the given row. */
	private static Spanned detail(Activity a, int row) {
		// Builds a fresh row view from the adapter instead of reading a laid-out child, so this
		// works whatever rows the list has drawn.
		ListView list = list(a);
		return (Spanned) ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.tv03)).getText();
	}

	/**
	 * Clicks the ClickableSpan whose covered text equals over exactly, passing the list as the
	 * clicked view. A span that only partly overlaps over does not count, and if no span matches
	 * the test fails.
	 */
	private static void tapLink(Activity a, int row, String over) {
		Spanned text = detail(a, row);
		for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
			if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(over)) {
				span.onClick(a.findViewById(R.id.lvList));
				return;
			}
		}
		fail("no link over " + over + " in " + text);
	}

	@Test
	public void routeByNamesListsThePlansAndStoresTheSearch() {
		// Both names are partial, so candidates are chosen twice: the first choice is a start, the
		// second an end.
		SelectStartActivity select = (SelectStartActivity) awaitNext(routeSearch("6", "广州", "广州", "体育"));
		List<String> starts = rows(list(select));
		assertEquals("广州火车站", starts.get(0));
		assertEquals(7, starts.size());
		clickRow(list(select), 0);
		// The same list is refilled with end candidates after a start is picked, so its new first
		// row marks the switch.
		await(() -> rows(list(select)).get(0).equals("体育西路"));
		assertEquals("体育中心", rows(list(select)).get(1));
		clickRow(list(select), 1);
		LineResultActivity result = awaitPlans(select);
		assertEquals("广州火车站", text(result, R.id.tvStartPt));
		assertEquals("体育中心", text(result, R.id.tvEndPt));
		assertEquals("2种", text(result, R.id.tvPlanNo));
		List<String> rows = rows(list(result));
		assertTrue(rows.get(0), rows.get(0).startsWith("10路 在广州火车站上车，乘坐10路（往体育中心方向），经过11站，到体育中心下车"));
		assertTrue(rows.get(1), rows.get(1).startsWith("20路→518路 "));
		// In a bus city the last history field is an http address.
		assertTrue(settings().read("OCNBUS_SEARCH_HISTORY", "").startsWith("广州##广州火车站 到 体育中心##bus##http://"));
	}

	@Test
	public void routeSearchRefusesEmptySameAndUnknownNames() {
		// Empty or blank names are refused on the main screen before any screen or dialog opens;
		// the blank end shows that whitespace counts as empty.
		routeSearch("6", "广州", "", "体育中心");
		assertEquals("请输入起点", toast());
		routeSearch("6", "广州", "体育中心", " ");
		assertEquals("请输入终点", toast());
		assertNull(ShadowDialog.getLatestDialog());

		ShadowToast.reset();
		// Equal names still open the selection screen. The refusal is shown there, and that screen
		// starts nothing after it.
		SelectStartActivity select = (SelectStartActivity) awaitNext(routeSearch("6", "广州", "体育中心", "体育中心"));
		awaitToast();
		assertEquals("起点和终点不能相同", toast());
		assertNull(shadowOf(select).getNextStartedActivity());

		ShadowToast.reset();
		routeSearch("6", "广州", "火星", "体育中心");
		awaitToast();
		assertEquals("未找到起点", toast());
		ShadowToast.reset();
		// An unknown end is reported only after the selection screen has opened for the start.
		awaitNext(routeSearch("6", "广州", "芳村", "火星"));
		awaitToast();
		assertEquals("未找到终点", toast());
	}

	@Test
	public void routeFromMyPositionAtEitherEnd() {
		inCity("6", "广州");
		// The saved position is at 广州东站.
		settings().write("CURRENT_LAT", "23.15");
		settings().write("CURRENT_LNG", "113.3245");
		BusActivity bus = open(BusActivity.class, null);
		type(bus, R.id.etStart, "芳村");
		type(bus, R.id.etEnd, "体育中心");
		// btnChange swaps the texts of the two fields.
		click(bus, R.id.btnChange);
		assertEquals("体育中心", text(bus, R.id.etStart));
		assertEquals("芳村", text(bus, R.id.etEnd));
		// btnAroundSiteEnd makes the end the saved position. It shows as 我的位置, and the plan
		// alights at the stop nearest that position.
		click(bus, R.id.btnAroundSiteEnd);
		click(bus, R.id.btnBusSearch);
		LineResultActivity result = awaitPlans(awaitNext(bus));
		assertEquals("体育中心", text(result, R.id.tvStartPt));
		assertEquals("我的位置", text(result, R.id.tvEndPt));
		assertTrue(rows(list(result)).get(0).endsWith("到广州东站下车"));

		// After the second swap the saved position sits at the start and the end field shows 体育中心
		// again; typing a partial end then brings back the selection screen for the end only.
		click(bus, R.id.btnChange);
		assertEquals("体育中心", text(bus, R.id.etEnd));
		type(bus, R.id.etEnd, "体育");
		click(bus, R.id.btnBusSearch);
		Activity select = awaitNext(bus);
		assertEquals("体育中心", rows(list(select)).get(1));
		clickRow(list(select), 1);
		result = awaitPlans(select);
		assertEquals("我的位置", text(result, R.id.tvStartPt));
		assertEquals("体育中心", text(result, R.id.tvEndPt));
		assertTrue(rows(list(result)).get(0).startsWith("518路 在广州东站上车"));

		// When both ends are the saved position, the search is refused at once with the same-names
		// toast, so nothing needs awaiting.
		click(bus, R.id.btnAroundSiteEnd);
		click(bus, R.id.btnBusSearch);
		assertEquals("起点和终点不能相同", toast());
	}

	@Test
	public void reverseReplansFromEndToStartAndBack() {
		LineResultActivity result = awaitPlans(awaitNext(routeSearch("6", "广州", "公园前", "广州塔")));
		assertEquals("3种", text(result, R.id.tvPlanNo));
		// btn_top_right re-plans with the ends swapped. Each click waits for the start text to
		// change, because the new plans arrive asynchronously.
		click(result, R.id.btn_top_right);
		await(() -> text(result, R.id.tvStartPt).equals("广州塔"));
		assertEquals("公园前", text(result, R.id.tvEndPt));
		assertTrue(rows(list(result)).get(0).contains("在广州塔上车"));
		click(result, R.id.btn_top_right);
		await(() -> text(result, R.id.tvStartPt).equals("公园前"));
		assertTrue(rows(list(result)).get(0).startsWith("观光1线 在公园前上车"));
	}

	@Test
	public void planDialogOpensBothMapsAndSendsTheText() {
		// The partial start matches one point, so the selection screen passes straight on to the
		// plans.
		LineResultActivity result = awaitPlans(awaitNext(routeSearch("6", "广州", "广州火车", "体育中心")));
		clickRow(list(result), 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.tvStartMap).performClick();
		Activity map = next(result);
		assertEquals("上车地图", text(map, R.id.title_text));
		MapView mapView = (MapView) map.findViewById(R.id.bmapView);
		assertEquals("广州火车站", texts(mapView).trim());
		// MapView latitudes are in microdegrees: 23149000 is 23.149°. A difference of 1 is
		// allowed.
		assertEquals(23149000, mapView.getMapCenter().getLatitudeE6(), 1);
		// The top-right button toggles the one MapView between the boarding stop and the alighting
		// stop, and it toggles back again.
		click(map, R.id.btn_top_right);
		assertEquals("下车地图", text(map, R.id.title_text));
		assertEquals("体育中心", texts(mapView).trim());
		assertEquals(23139500, mapView.getMapCenter().getLatitudeE6(), 1);
		click(map, R.id.btn_top_right);
		assertEquals("上车地图", text(map, R.id.title_text));

		clickRow(list(result), 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.tvEndMap).performClick();
		map = next(result);
		assertEquals("下车地图", text(map, R.id.title_text));
		assertEquals("体育中心", texts(map.findViewById(R.id.bmapView)).trim());

		clickRow(list(result), 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.tvSendMsg).performClick();
		Intent sms = shadowOf(result).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		// The SMS body is the plain text of that row's detail, with the link spans dropped.
		assertEquals(detail(result, 1).toString(), sms.getStringExtra("sms_body"));
		assertTrue(sms.getStringExtra("sms_body").startsWith("在广州火车站上车，乘坐20路"));
	}

	@Test
	public void linksInAPlanOpenTheStopAndTheLine() throws Exception {
		LineResultActivity result = awaitPlans(awaitNext(routeSearch("6", "广州", "广州火车", "体育中心")));
		tapLink(result, 0, "体育中心");
		SiteDetailActivity site = (SiteDetailActivity) next(result);
		// The stop's line count loads after the screen opens, so it is awaited before reading.
		await(() -> text(site, R.id.tvLineNo).length() > 0);
		assertEquals("体育中心", text(site, R.id.tvSiteName));
		assertEquals("途经5条线", text(site, R.id.tvLineNo));

		// Each link of a plan lies over its own text, in the order of the tags.
		List<String> links = new ArrayList<String>();
		Spanned transfer = detail(result, 1);
		for (ClickableSpan span : transfer.getSpans(0, transfer.length(), ClickableSpan.class)) {
			links.add(transfer.subSequence(transfer.getSpanStart(span), transfer.getSpanEnd(span)).toString());
		}
		// Spans come back in text order: stop, line, transfer stop, line, end stop.
		assertEquals(Arrays.asList("广州火车站", "20路", "珠江新城", "518路", "体育中心"), links);
		tapLink(result, 1, "518路");
		Activity line = awaitNext(result);
		assertEquals("518路", text(line, R.id.tvLineName));
		assertEquals("客村-广州东站", text(line, R.id.tvStartEnd));

		// A plan whose html also holds other tags, blanks, dots, &nbsp; and a stop linked twice.
		String east = "<a onclick=\"showStation('6026','广州东站','BUS')\">广州东站</a>";
		String sports = "<a onclick=\"showStation('6012','体育中心','BUS')\">体育中心</a>";
		String html = "<p>在 " + east + "&nbsp;上车.</p>乘坐<a onclick=\"showLine('6105')\"><b>518路</b></a>，到"
				+ sports + "下车；在" + sports + "换乘";
		// A hand-built answer is passed straight to handleMsg, which renders it without asking the
		// server.
		JSONObject plan = new JSONObject().put("rankings", "1,1").put("routHtml", "518路").put("html", html);
		result.handleMsg(Message.obtain(null, 5, new JSONObject()
				.put("result", new JSONObject().put("routes", new JSONArray().put(plan))).toString()));
		Spanned fed = detail(result, 0);
		// The p tags, the blank, the dot and &nbsp; are all removed. The line link's inner b tag
		// still yields its text.
		assertEquals("在广州东站上车乘坐518路，到体育中心下车；在体育中心换乘", fed.toString());
		links.clear();
		for (ClickableSpan span : fed.getSpans(0, fed.length(), ClickableSpan.class)) {
			links.add(fed.getSpanStart(span) + ":" + fed.subSequence(fed.getSpanStart(span), fed.getSpanEnd(span)));
		}
		// Span starts are offsets in the cleaned text: 在 is at 0, so 广州东站 starts at 1; 上车乘坐 fill 5
		// to 8, so 518路 starts at 9. The stop linked twice gets a span each time.
		assertEquals(Arrays.asList("1:广州东站", "9:518路", "15:体育中心", "23:体育中心"), links);
	}

	@Test
	public void brtNamesArePickedAndPlansSortedByTheFirstRanking() throws Exception {
		SelectStartActivity select = (SelectStartActivity) awaitNext(routeSearch("6", "广州", "师大暨大", "棠下村"));
		LineResultActivity result = awaitPlans(select);
		// Each BRT name matches a single point, so the selection screen forwards to the plans by
		// itself and finishes.
		assertTrue(select.isFinishing());
		assertEquals("BRT师大暨大", text(result, R.id.tvStartPt));
		assertEquals("Brt棠下村", text(result, R.id.tvEndPt));

		JSONArray routes = new JSONArray();
		for (String rank : new String[] { "3,1", "1,3", "2,2" }) {
			routes.put(new JSONObject().put("rankings", rank));
		}
		// Only the first part of rankings orders the plans: 3,1 / 1,3 / 2,2 come back as 1,3 / 2,2
		// / 3,1.
		JSONArray sorted = result.sortRoutes(routes);
		assertEquals(3, sorted.length());
		for (int i = 0; i < 3; i++) {
			assertTrue(sorted.getJSONObject(i).getString("rankings").startsWith((i + 1) + ","));
		}
	}
}
