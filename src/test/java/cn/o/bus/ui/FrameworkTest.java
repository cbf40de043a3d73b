/*
 * Robolectric tests for framework pieces that the screens rely on. They check that CommonAdapter
 * shows each item as a row and that the Server request thread survives a URL that is no URI. They
 * also check that GpsLocation switches to the network fix once GPS is off, and that OcnBusActivity
 * releases its location updates when destroyed.
 */
package cn.o.bus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import cn.o.bus.data.OcnBusConstants;

import com.lanrenix.adapter.CommonAdapter;
import com.lanrenix.gps.GpsLocation;
import com.lanrenix.interf.Interfaces;
import com.lanrenix.net.Server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

/** The framework's list adapter, request thread and location helper. */
public class FrameworkTest extends AppTestBase {

	@Test
	public void listAdapterShowsEachItem() {
		ListView list = new ListView(app());
		list.setAdapter(new CommonAdapter(app(), Arrays.asList("一号线", "二号线")));
		// rows() reads the text of each row, so every string item shows as one row.
		assertEquals(Arrays.asList("一号线", "二号线"), rows(list));
	}

	@Test
	public void aUrlThatIsNoUriGetsNoReplyAndLaterRequestsStillRun() {
		// Synchronized because replies arrive on the request thread while the test thread reads
		// them.
		final List<String> replies = Collections.synchronizedList(new ArrayList<String>());
		Interfaces.IServerResponse listener = (reqId, isOK, res) -> replies.add(reqId + ":" + res);
		// The | character makes the formatted URL an invalid URI, so its reply carries a null
		// result; request 2, sent after it, is still answered, and in order.
		Server.getInstance().sendReq(1, String.format(OcnBusConstants.CheckVersionApi, "v1.0|beta"), listener);
		Server.getInstance().sendReq(2, String.format(OcnBusConstants.CheckVersionApi, "v1.0"), listener);
		await(() -> replies.size() == 2);
		// Only the result text is checked, not isOK.
		assertEquals("1:null", replies.get(0));
		assertEquals("2:update", replies.get(1));
	}

	@Test
	public void gpsTurnedOffGivesWayToTheNetworkFix() {
		ShadowLocationManager phone = phone();
		phone.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		phone.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 23.1));
		GpsLocation gps = new GpsLocation(app());
		// setLocation reads the providers again on each call; with GPS off it takes the network
		// fix, and latitude comes back as a string.
		gps.setLocation();
		assertEquals("23.1", gps.getLat());
		phone.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		phone.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		phone.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 22.5));
		gps.setLocation();
		assertEquals("22.5", gps.getLat());
	}

	@Test
	public void closingTheCityScreenStopsItsLocationUpdates() {
		phone().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ActivityController<OcnBusActivity> city = Robolectric.buildActivity(OcnBusActivity.class).setup();
		// Opening the city screen registers at least one update listener; destroying it must leave
		// none.
		assertFalse(phone().getLocationUpdateListeners().isEmpty());
		city.destroy();
		assertTrue(phone().getLocationUpdateListeners().isEmpty());
	}

	private static ShadowLocationManager phone() {
		return shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
	}

	private static Location fix(String provider, double lat) {
		Location fix = new Location(provider);
		fix.setLatitude(lat);
		// Longitude is fixed, so only latitude differs between fixes.
		fix.setLongitude(113.3);
		return fix;
	}
}
