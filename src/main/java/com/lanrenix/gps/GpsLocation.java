/*
 * Obtains the device's latitude and longitude through Android's LocationManager and keeps them as
 * both Double and String values. setLocation must run first, because it fills locMan and provider,
 * which requestLoc and removeLoc then use. It uses GPS when that provider is enabled, otherwise
 * the best enabled fine-accuracy provider, and falls back to a coarse provider when no last known
 * fix exists. The listener callbacks update only the Double fields. The strings returned by getLat
 * and getLng change only at the end of a setLocation call.
 */
package com.lanrenix.gps;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

public class GpsLocation {
	private Context context = null;
	private Double lat, lng;
	private String strlat = null;
	private String strlng = null;
	private Location loc = null;
	private LocationManager locMan = null;
	/**
	 * Minimum time between updates in milliseconds, 1000 * 4 = 4000 ms.
	 */
	private final int MIN_TIME = 1000 * 4;
	/**
	 * Minimum movement in metres before an update is delivered.
	 */
	private final int MIN_DISTANCE = 10;
	private boolean isGpsEnabled = false;
	private String provider = null;
	/**
	 * Toast text shown when no location service or provider is available.
	 */
	private final String NO_SERVICE = "没有可用的定位服务，定位失败";
	/**
	 * Toast text shown while the app waits for a first fix.
	 */
	private final String LOCATING = "正在等待定位";
	/**
	 * Switches its own registration between the "gps" and "network" providers as they are enabled
	 * or disabled.
	 */
	private GpsListener gpsListener = new GpsListener();
	/**
	 * Registered by setLocation and requestLoc, and removed by removeLoc, so the same instance
	 * must be used for all three.
	 */
	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			Log.w("kison", "now location changed");
			if (location != null) {
				lat = location.getLatitude();
				lng = location.getLongitude();
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.w("kison", "now provider disable");
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.w("kison", "now provider enable");
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.w("kison", "now provider status changed" + status);
		}
	};

	public GpsLocation(Context context) {
		this.context = context;
	}

	public void setLocation() {
		locMan = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		if (locMan == null) {
			Toast.makeText(context, NO_SERVICE, Toast.LENGTH_SHORT).show();
			return;
		}
		// When GPS is on, it is chosen directly and the criteria below are not consulted.
		isGpsEnabled = locMan.isProviderEnabled(LocationManager.GPS_PROVIDER);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
		if (isGpsEnabled) {
			provider = LocationManager.GPS_PROVIDER;
		} else {
			// With enabledOnly set to true, only an enabled provider name or null comes back.
			provider = locMan.getBestProvider(criteria, true);
			if (provider == null) {
				Toast.makeText(context, NO_SERVICE, Toast.LENGTH_LONG).show();
				return;
			}
		}
		if (provider != null){
			// The last fix may be null or stale, so updates are registered as well to refresh lat
			// and lng later.
			loc = locMan.getLastKnownLocation(provider);
			locMan.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, locationListener);
		}else if(provider == null){
			Toast.makeText(context, "没有可用的定位服务，定位失败",Toast.LENGTH_LONG).show();
			return;
		}
		
		if (loc != null) {
			lat = loc.getLatitude();
			lng = loc.getLongitude();
			Log.i("GpsLocation", "GPS!!");
		} else {
				// No last known fix from the fine provider: fall back to a coarse one
				criteria.setAccuracy(Criteria.ACCURACY_COARSE);
				// A second lookup with coarse accuracy, which may choose a network-based provider.
				provider = locMan.getBestProvider(criteria, true);
				
				criteria.setAltitudeRequired(false);
				criteria.setBearingRequired(false);
				criteria.setCostAllowed(true);
				criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
				
				loc = locMan.getLastKnownLocation(provider);
				if (loc != null) {
					lat = loc.getLatitude();
					lng = loc.getLongitude();
					Log.i("GpsLocation", "NET WORK!!");
				}else{
					// With no cached fix from either provider, the method can only wait for the
					// listener, so the strings stay null for now.
					locMan.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE,locationListener);
					Toast.makeText(context, LOCATING, Toast.LENGTH_LONG).show();
				}
		} 
		// Both values must be known. On a first run with no fix at all, getLat and getLng keep
		// returning null.
		if (lat != null && lng != null){
			setLoc(String.valueOf(lat),String.valueOf(lng));
		}
		
	}
	/**
	 * Needs setLocation to have run first, since it reuses locMan and provider.
	 */
	public void requestLoc(){
		locMan.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, locationListener);
	}
	/**
	 * Stops the updates that setLocation or requestLoc registered; the screen that made this
	 * object calls it when it is destroyed.
	 */
	public void removeLoc(){
		locMan.removeUpdates(locationListener);
	}
	private void setLoc(String strLat,String strLng){
		this.strlat = strLat;
		this.strlng = strLng;
	}
	public String getLat(){
		return this.strlat;
	}
	public String getLng(){
		return this.strlng;
	}
	/**
	 * Listens to one provider and moves its registration to the other when that provider goes
	 * away.
	 */
	private class GpsListener implements LocationListener {
		public void onLocationChanged(Location location) {
			String provider = location.getProvider();
			// The cached fix is used only as a non-null check; the coordinates come from the
			// delivered location.
			loc = locMan.getLastKnownLocation(provider);
			if (loc != null) {
				lat = location.getLatitude();
				lng = location.getLongitude();
			}
		}

		public void onProviderDisabled(String provider) {
			// If "gps" was disabled, it registers for "network" when that is on; if any other
			// provider was disabled, it registers for "gps" when that is on.
			if ("gps".equals(provider))
				try {
					if (locMan.isProviderEnabled("network")) {
						locMan.requestLocationUpdates("network", MIN_TIME,
								MIN_DISTANCE, gpsListener);
					}
				} catch (Exception e) {
					Log.i("ocn", e.getMessage());
				}
			else {
				try {
					if (locMan.isProviderEnabled("gps")) {
						locMan.requestLocationUpdates("gps", MIN_TIME,
								MIN_DISTANCE, gpsListener);
					}
				} catch (Exception e) {
					Log.i("ocn", e.getMessage());
				}
			}
			// Reads the last fix of the provider that was just disabled, which may still hold a
			// usable position.
			loc = locMan.getLastKnownLocation(provider);
			if (loc != null) {
				lat = loc.getLatitude();
				lng = loc.getLongitude();
			}
		}

		public void onProviderEnabled(String provider) {
			// Both branches do the same thing: they register for the provider that was just
			// enabled.
			if ("gps".equals(provider))
				try {
					locMan.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE,
							gpsListener);
				} catch (Exception e) {
					Log.i("ocn", e.getMessage());
				}

			else {
				try {
					locMan.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE,
							gpsListener);
				} catch (Exception e) {
					Log.i("ocn", e.getMessage());
				}
			}
			loc = locMan.getLastKnownLocation(provider);
			if (loc != null) {
				lat = loc.getLatitude();
				lng = loc.getLongitude();
			}
		}

		public void onStatusChanged(String provider, int status,
				Bundle extras) {
		}
	}
}
