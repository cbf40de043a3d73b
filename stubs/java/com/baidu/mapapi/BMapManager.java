/* Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves in this old form: a plain replacement that lets the app run. */
package com.baidu.mapapi;

import android.content.Context;

/**
 * The SDK's engine: init with a key, start and stop, and the location manager. The stand-in
 * checks no key.
 */
public class BMapManager {
	private final MKLocationManager locationManager;

	public BMapManager(Context context) {
		locationManager = new MKLocationManager(context);
	}

	/**
	 * Never calls the listener, through which the SDK reports key and network failures.
	 */
	public boolean init(String strKey, MKGeneralListener listener) {
		return true;
	}

	public boolean start() {
		return true;
	}

	public boolean stop() {
		return true;
	}

	public MKLocationManager getLocationManager() {
		return locationManager;
	}
}
