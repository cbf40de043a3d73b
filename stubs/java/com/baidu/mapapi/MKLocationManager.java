/* Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves in this old form: a plain replacement that lets the app run. */
package com.baidu.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands Android's locations to the SDK's listeners: the last known one at once, then each update
 * the enabled providers report.
 */
public class MKLocationManager {
	private final LocationManager system;
	private final Map<LocationListener, android.location.LocationListener> forwards = new HashMap<LocationListener, android.location.LocationListener>();

	MKLocationManager(Context context) {
		system = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void requestLocationUpdates(final LocationListener listener) {
		if (listener == null || forwards.containsKey(listener)) {
			return;
		}
		android.location.LocationListener forward = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		forwards.put(listener, forward);
		Location last = null;
		for (String provider : system.getProviders(true)) {
			system.requestLocationUpdates(provider, 1000, 0, forward);
			if (last == null) {
				last = system.getLastKnownLocation(provider);
			}
		}
		if (last != null) {
			listener.onLocationChanged(last);
		}
	}

	public void removeUpdates(LocationListener listener) {
		android.location.LocationListener forward = forwards.remove(listener);
		if (forward != null) {
			system.removeUpdates(forward);
		}
	}
}
