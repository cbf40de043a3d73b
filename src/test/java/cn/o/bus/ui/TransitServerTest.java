/*
 * Sends HTTP GET requests to the transit server's traffic.shtml and version.shtml pages and checks
 * its answers. These cover point and line matching, two-point and subway plans, nearby stations,
 * empty answers and the version rule. ask puts the act parameter first; get builds the URL with
 * URL-encoded values and reads the body as UTF-8; json parses that body. assertPlans and links
 * make further requests, so every stop or line link in a plan's html is checked against what the
 * server answers for its id.
 */
package cn.o.bus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import transit.TransitServer;

/** The replacement server's own rules, asked through its real endpoints. */
public class TransitServerTest extends AppTestBase {

	@Test
	public void matchingIsFuzzyWithExactNamesFirstAndTheTypeFilter() throws Exception {
		JSONArray points = json("trafficPointFuzzySearch", "name", "广州", "cityId", "6").getJSONArray("pointList");
		// Bus points are listed before subway points, and within the bus points exact and prefix
		// matches for 广州 come first.
		assertEquals("[BUS, BUS, BUS, BUS, SUBWAY, SUBWAY, SUBWAY]", field(points, "type").toString());
		assertEquals("[广州火车站, 广州东站, 广州大剧院, 广州塔]", field(points, "name").subList(0, 4).toString());
		// 黄阁汽车城 comes before 黄阁 on its line: the exact name is moved first.
		points = json("trafficPointFuzzySearch", "name", "黄阁", "cityId", "6", "type", "SUBWAY").getJSONArray("pointList");
		assertEquals("[黄阁, 黄阁汽车城]", field(points, "name").toString());
		points = json("trafficPointFuzzySearch", "name", "体育", "cityId", "6", "type", "BUS").getJSONArray("pointList");
		assertEquals("[BUS, BUS]", field(points, "type").toString());
		// These are the lines through stop 6012, in the server's order.
		assertEquals("[10路, B1路, B1快线, 518路, 209路]",
				field(json("trafficPointSearch", "id", "6012").getJSONArray("lineList"), "name").toString());

		JSONArray lines = json("trafficLineFuzzySearch2", "name", "10路", "diretion", "UP", "cityId", "6").getJSONArray("lineList");
		// Each lineList entry is an array of one line's directions. 10路 gives UP then DOWN, with
		// 12 stations each, and the second entry is 110路, which also contains the name 10路.
		assertEquals(2, lines.length());
		JSONObject up = lines.getJSONArray(0).getJSONObject(0), down = lines.getJSONArray(0).getJSONObject(1);
		assertEquals("10路 6101U 广州火车站 体育中心 12", line(up));
		assertEquals("10路 6101D 体育中心 广州火车站 12", line(down));
		assertEquals("110路", lines.getJSONArray(1).getJSONObject(0).getString("generalName"));
		lines = json("trafficLineFuzzySearch2", "name", "518", "diretion", "DOWN", "cityId", "6").getJSONArray("lineList");
		// Asked for DOWN, 518's first direction is its D id.
		assertEquals("6105D", lines.getJSONArray(0).getJSONObject(0).getString("id"));
		lines = json("trafficLineFuzzySearch2", "name", "观光", "diretion", "UP", "cityId", "6").getJSONArray("lineList");
		assertEquals(1, lines.getJSONArray(0).length());
	}

	@Test
	public void plansAreDirectFirstRankedOneToNAndLinkedTheWayTheClientSplits() throws Exception {
		JSONArray routes = routes("startId", "6001", "startName", "广州火车站", "startType", "BUS", "endId", "6012",
				"endName", "体育中心", "endType", "BUS", "cityId", "6");
		// The direct plan comes first. The transfer plan joins its lines with →.
		assertEquals("[10路, 20路→518路]", field(routes, "routHtml").toString());
		assertPlans(routes, "广州火车站", "体育中心");
		routes = routes("startId", "6004", "startName", "公园前", "endId", "6029", "endName", "广州塔", "cityId", "6");
		assertEquals(3, routes.length());
		assertEquals("观光1线", routes.getJSONObject(0).getString("routHtml"));
		assertPlans(routes, "公园前", "广州塔");
		routes = routes("startId", "6013", "startName", "芳村", "endId", "6012", "endName", "体育中心", "cityId", "6");
		assertEquals(2, routes.length());
		assertTrue(routes.getJSONObject(0).getString("routHtml").contains("→"));
		// Two stops with no connecting plan give an empty routes array, not the bare none answer.
		assertEquals(0, routes("startId", "6013", "endId", "6021", "cityId", "6").length());

		// From a position the plan boards at the stop nearest it; to a position it alights there.
		routes = routes("startLng", "113.36502", "startLat", "23.13968", "endName", "体育中心");
		assertEquals("B1路", routes.getJSONObject(0).getString("routHtml"));
		assertPlans(routes, "天河公园", "体育中心");
		assertPlans(routes("startName", "体育中心", "endLng", "113.36502", "endLat", "23.13968"), "体育中心", "天河公园");

		JSONObject metro = json("trafficSubWaySearch", "startName", "西朗", "endName", "天河客运站", "cityId", "6").getJSONObject("result");
		assertEquals("OK", metro.getString("state"));
		String html = metro.getJSONArray("routes").getJSONObject(0).getString("html");
		assertEquals("地铁1号线→地铁3号线", metro.getJSONArray("routes").getJSONObject(0).getString("routHtml"));
		// Subway plans are checked with the SUBWAY type in their station links.
		assertEquals("[西朗, 体育西路, 天河客运站]", links(html, "SUBWAY").toString());
	}

	/** Rankings 1..N in both parts, the route's ends, and html whose links answer and name what they show. */
	private static void assertPlans(JSONArray routes, String from, String to) throws Exception {
		// first and second collect the two parts of rankings and all collects 1..N. Equal sets
		// mean each part is a permutation of 1..N: three plans ranked 1,2 / 2,3 / 3,1 pass, but
		// 1,1 / 1,2 fails.
		Set<Integer> first = new TreeSet<Integer>(), second = new TreeSet<Integer>(), all = new TreeSet<Integer>();
		for (int i = 0; i < routes.length(); i++) {
			JSONObject r = routes.getJSONObject(i);
			String[] rankings = r.getString("rankings").split(",");
			first.add(Integer.valueOf(rankings[0]));
			second.add(Integer.valueOf(rankings[1]));
			all.add(i + 1);
			JSONObject route = r.getJSONObject("json").getJSONObject("route");
			assertEquals(from, route.getJSONObject("start").getString("name"));
			assertEquals(to, route.getJSONObject("end").getString("name"));
			// The first and last station links in the html must be the plan's two ends.
			List<String> stops = links(r.getString("html"), "BUS");
			assertEquals(from, stops.get(0));
			assertEquals(to, stops.get(stops.size() - 1));
		}
		// Three empty sets would compare equal, so an empty routes array is refused here.
		assertFalse(all.isEmpty());
		assertEquals(all, first);
		assertEquals(all, second);
	}

	/** The names of the station links (checked against their ids), after checking each line link and the text. */
	private static List<String> links(String html, String type) throws Exception {
		// Removing every link leaves the plain text, which must hold no blank, dot or tag.
		String text = html.replaceAll("<a[^<>]*>[^<]*</a>", "");
		assertFalse(html, text.contains(" ") || text.contains(".") || text.contains("<"));
		List<String> stations = new ArrayList<String>();
		Matcher m = Pattern.compile("(<a[^<>]*>)([^<]*)</a>").matcher(html);
		while (m.find()) {
			// Splitting the opening tag on quotes puts the id at 1, the name at 3 and the type at
			// 5 for showStation('6026','广州东站','BUS'). For showLine only the id at 1 exists.
			String[] parts = m.group(1).split("'");
			if (m.group(1).contains("showStation")) {
				assertEquals(type, parts[5]);
				assertEquals(m.group(2), parts[3]);
				JSONArray through = json("trafficPointSearch", "id", parts[1]).getJSONArray("lineList");
				// Each linked station id must have at least one line through it.
				assertTrue(parts[1], through.length() > 0);
				stations.add(parts[3]);
			} else {
				JSONArray line = json("trafficLineSearch2", "id", parts[1], "cityId", "6").getJSONArray("lineList");
				// A line link's text must equal the general name of the first direction the server
				// returns for its id.
				assertEquals(m.group(2), line.getJSONArray(0).getJSONObject(0).getString("generalName"));
			}
		}
		return stations;
	}

	@Test
	public void nearbyStationsLieWithinDistWithTheCentreFirst() throws Exception {
		JSONArray pops = json("trafficNearbyStations", "lng", "113.36502", "lat", "23.13968", "cityId", "6", "dist", "3000",
				"type", "map").getJSONArray("popList");
		// In map mode the first entry is the centre itself. It has no id and carries the asked
		// coordinates in lngb and latb.
		assertFalse(pops.getJSONObject(0).has("id"));
		assertEquals(113.36502, pops.getJSONObject(0).getDouble("lngb"), 1e-9);
		assertEquals(23.13968, pops.getJSONObject(0).getDouble("latb"), 1e-9);
		// 石牌桥 lies 3232 m away, 岗顶 2122 m.
		assertEquals("[天河公园, 华南师范大学, Brt棠下村, BRT师大暨大, 员村, 岗顶, 五山]",
				field(pops, "name").subList(1, pops.length()).toString());
		JSONObject list = json("trafficNearbyStations", "lng", "113.36502", "lat", "23.13968", "cityId", "6", "dist", "1400",
				"type", "list");
		// List mode at 1400 m keeps three stations, given by id. geo names the city and the first
		// station.
		assertEquals("[6023, 6036, 6024]", field(list.getJSONArray("stationList"), "id").toString());
		assertEquals("广州 天河公园附近", list.getString("geo"));
		// A point far from every stop gives an empty station list, not none.
		list = json("trafficNearbyStations", "lng", "113.60", "lat", "23.30", "cityId", "6", "dist", "3000", "type", "list");
		assertEquals(0, list.getJSONArray("stationList").length());
	}

	@Test
	public void noneAndNoExistAnswers() throws Exception {
		// Misses answer the bare text none, which would not parse as JSON, so ask is used instead
		// of json.
		assertEquals("none", ask("trafficPointFuzzySearch", "name", "火星", "cityId", "6"));
		assertEquals("none", ask("trafficPointFuzzySearch", "name", "黄阁", "cityId", "6", "type", "BUS"));
		assertEquals("none", ask("trafficLineFuzzySearch2", "name", "999", "diretion", "UP", "cityId", "6"));
		// Subway searches report unknown names through the state field instead.
		assertEquals("START_NO_EXIST", subway("火星", "体育中心", "6"));
		assertEquals("END_NO_EXIST", subway("西朗", "火星", "6"));
		assertEquals("none", ask("trafficSubWaySearch", "startName", "朝天门", "endName", "大坪", "cityId", "5"));
	}

	@Test
	public void versionRuleAnswersUpdateOnlyForAnOlderVersion() throws Exception {
		// currentVersion is static and shared with every other test, so it is restored in finally
		// even when an assertion fails.
		String current = TransitServer.currentVersion;
		try {
			assertEquals("update", version("v1.5"));
			assertFalse("update".equals(version("v1.9")));
			// Versions compare by their number parts, not as text. Otherwise v1.10 would sort
			// before v1.9, and the next two checks show they do not.
			assertFalse("update".equals(version("v1.10")));
			TransitServer.currentVersion = "v1.10";
			assertEquals("update", version("v1.9"));
			assertFalse("update".equals(version("v2.0")));
		} finally {
			TransitServer.currentVersion = current;
		}
	}

	private static String version(String v) throws Exception {
		return get("version.shtml", "act", "checkVersion", "version", v, "plat", "ANDROID_TRAFFIC");
	}

	private static String subway(String from, String to, String city) throws Exception {
		return json("trafficSubWaySearch", "startName", from, "endName", to, "cityId", city).getJSONObject("result").getString("state");
	}

	private static JSONArray routes(String... params) throws Exception {
		return json("trafficTwoPointSearch", params).getJSONObject("result").getJSONArray("routes");
	}

	private static String line(JSONObject l) throws Exception {
		return l.getString("generalName") + " " + l.getString("id") + " " + l.getString("startStationName") + " "
				+ l.getString("endStationName") + " " + l.getJSONArray("stations").length();
	}

	private static List<String> field(JSONArray array, String key) throws Exception {
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			values.add(array.getJSONObject(i).getString(key));
		}
		return values;
	}

	private static JSONObject json(String act, String... params) throws Exception {
		return new JSONObject(ask(act, params));
	}

	private static String ask(String act, String... params) throws Exception {
		// Puts act and its value first, then copies the caller's name and value pairs after them.
		String[] all = new String[params.length + 2];
		all[0] = "act";
		all[1] = act;
		System.arraycopy(params, 0, all, 2, params.length);
		return get("traffic.shtml", all);
	}

	private static String get(String page, String... params) throws Exception {
		StringBuilder url = new StringBuilder("http://api.transit.example/").append(page).append("?t=json");
		// params must come in name, value pairs. Only the values are URL-encoded, as UTF-8.
		for (int i = 0; i < params.length; i += 2) {
			url.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		// Proxy.NO_PROXY makes the connection ignore any proxy settings.
		HttpURLConnection c = (HttpURLConnection) new URL(url.toString()).openConnection(Proxy.NO_PROXY);
		try (InputStream in = c.getInputStream()) {
			// The whole body is read and decoded as UTF-8, so the Chinese names compare directly
			// with the expected strings.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
