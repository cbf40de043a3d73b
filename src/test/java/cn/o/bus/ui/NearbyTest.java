/*
 * Checks the Nearby tab's map and list screens in Guangzhou, starting from a position saved in
 * settings as CURRENT_LNG and CURRENT_LAT. The map test fetches the same nearby-stations reply the
 * screen uses and compares each pin's name and point with it, then feeds a GPS fix through the
 * location manager's shadow to see the map recentre. The list test covers the no-fix fallback and
 * a fix far from every stop. AroundSiteActivity.mPopViews is static, so the last test clears it
 * before waiting on it.
 */
package cn.o.bus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** The Nearby tab: stations on the map and in the list. */
public class NearbyTest extends AppTestBase {

	@Test
	public void mapPinsNearbyStationsAndFollowsTheDevice() throws Exception {
		inCity("6", "广州");
		// The saved position the screens start from.
		settings().write("CURRENT_LNG", "113.36502");
		settings().write("CURRENT_LAT", "23.13968");
		ShadowLocationManager gps = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
		// GPS is enabled so the locate button can receive the simulated fix.
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		AroundSiteActivity map = open(AroundSiteActivity.class, null);
		MapView mapView = (MapView) map.findViewById(R.id.bmapView);
		// Points are in E6 units, truncated: 23.13968 × 1E6 gives 23139680.
		assertEquals((int) (23.13968 * 1E6), mapView.getMapCenter().getLatitudeE6());
		assertEquals((int) (113.36502 * 1E6), mapView.getMapCenter().getLongitudeE6());
		assertEquals(16, mapView.getZoomLevel());
		// The same query for the saved position, with dist=3000 and type=map.
		JSONArray stations = new JSONObject(fetch("http://bus-api.example/traffic.shtml?t=json&act=trafficNearbyStations"
				+ "&lng=113.36502&lat=23.13968&cityId=6&dist=3000&type=map")).getJSONArray("popList");
		await(() -> mapView.getChildCount() > 0);
		// Element 0 of popList gets no pin, so there is one bubble fewer than entries, and bubble
		// i-1 matches entry i.
		assertEquals(stations.length() - 1, mapView.getChildCount());
		for (int i = 1; i < stations.length(); i++) {
			View bubble = mapView.getChildAt(i - 1);
			GeoPoint at = ((MapView.LayoutParams) bubble.getLayoutParams()).point;
			assertEquals(stations.getJSONObject(i).getString("name"), ((TextView) bubble.findViewById(R.id.tvSiteName)).getText());
			assertEquals((int) (stations.getJSONObject(i).getDouble("latb") * 1E6), at.getLatitudeE6());
			assertEquals((int) (stations.getJSONObject(i).getDouble("lngb") * 1E6), at.getLongitudeE6());
		}
		assertEquals("天河公园", ((TextView) mapView.getChildAt(0).findViewById(R.id.tvSiteName)).getText());

		mapView.getChildAt(0).performClick();
		Intent detail = shadowOf(map).getNextStartedActivity();
		assertEquals(SiteDetailActivity.class.getName(), detail.getComponent().getClassName());
		// Tapping the first bubble opens entry 1's stop by its id.
		assertEquals(stations.getJSONObject(1).getString("id"), detail.getStringExtra("selectedSiteId"));

		click(map, R.id.btn_top_right);
		// The locate button shows a toast while it waits for a fix.
		assertEquals("正在定位，请稍候…", toast());
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(23.13);
		here.setLongitude(113.33);
		gps.simulateLocation(here);
		shadowOf(Looper.getMainLooper()).idle();
		// The simulated fix recentres the map: 23.13 × 1E6 gives 23130000.
		assertEquals(23130000, mapView.getMapCenter().getLatitudeE6());
		assertEquals(113330000, mapView.getMapCenter().getLongitudeE6());

		// The top-left button switches to the list screen.
		click(map, R.id.btn_top_left);
		assertEquals(AroundSiteListActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void listShowsNearbyStationsAndRelocates() {
		inCity("6", "广州");
		settings().write("CURRENT_LNG", "113.36502");
		settings().write("CURRENT_LAT", "23.13968");
		AroundSiteListActivity screen = open(AroundSiteListActivity.class, null);
		ListView rows = list(screen);
		awaitToast();
		// The list reports the current position by its nearest stop.
		assertEquals("当前位置：广州 天河公园附近", toast());
		assertEquals(7, rows(rows).size());
		assertEquals("天河公园", rows(rows).get(0));
		clickRow(rows, 0);
		Intent detail = shadowOf(screen).getNextStartedActivity();
		assertEquals(SiteDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("天河公园", detail.getStringExtra("siteName"));

		// No fix: the saved position is kept and asked again.
		settings().write("CURRENT_LNG", "113.33");
		ShadowToast.reset();
		click(screen, R.id.btn_top_right);
		// showedToast finds the fallback toast even after the position toast has followed it.
		assertTrue(ShadowToast.showedToast("暂时无法定位，使用默认位置"));
		assertEquals("113.33", settings().read("CURRENT_LNG", ""));
		await(() -> toast().startsWith("当前位置："));

		// A fix far from every stop: saved, and the list empties without an error.
		ShadowLocationManager gps = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location far = new Location(LocationManager.GPS_PROVIDER);
		far.setLatitude(23.30);
		far.setLongitude(113.60);
		// This time a last known fix is available.
		gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, far);
		ShadowToast.reset();
		click(screen, R.id.btn_top_right);
		// The saved values are the shortest string forms of the doubles, so 23.30 reads back as
		// "23.3".
		assertEquals("23.3", settings().read("CURRENT_LAT", ""));
		assertEquals("113.6", settings().read("CURRENT_LNG", ""));
		await(() -> toast() != null && toast().startsWith("当前位置："));
		// No stops lie near the new position, so the list has no rows.
		assertEquals(0, rows(rows).size());
		click(screen, R.id.btn_top_left);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void positionFarFromStopsPinsNothing() {
		inCity("6", "广州");
		settings().write("CURRENT_LNG", "113.60");
		settings().write("CURRENT_LAT", "23.30");
		// Clearing the static field means the wait below ends on this screen's result, not an
		// earlier test's.
		AroundSiteActivity.mPopViews = null;
		AroundSiteActivity map = open(AroundSiteActivity.class, null);
		await(() -> AroundSiteActivity.mPopViews != null);
		// One entry but no pins, consistent with entry 0 never being pinned.
		assertEquals(1, AroundSiteActivity.mPopViews.length);
		assertEquals(0, ((MapView) map.findViewById(R.id.bmapView)).getChildCount());
		// No toast is shown at all.
		assertEquals(null, toast());
	}

	private static String fetch(String url) throws Exception {
		// Reads the whole reply body as UTF-8 and closes the stream.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
