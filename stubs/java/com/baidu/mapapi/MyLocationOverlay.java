/* Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves in this old form: a plain replacement that lets the app run. */
package com.baidu.mapapi;

import android.content.Context;

/**
 * The overlay that marks the device's position; the stand-in only keeps whether it is switched on.
 */
public class MyLocationOverlay extends Overlay {
	private boolean myLocation = false;
	private boolean compass = false;

	public MyLocationOverlay(Context context, MapView mapView) {
	}

	public boolean enableMyLocation() {
		myLocation = true;
		return true;
	}

	public void disableMyLocation() {
		myLocation = false;
	}

	public boolean enableCompass() {
		compass = true;
		return true;
	}

	public void disableCompass() {
		compass = false;
	}
}
