/* Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves in this old form: a plain replacement that lets the app run. */
package com.baidu.mapapi;

/**
 * Keeps the map's centre and zoom; the map view lays its children out from them.
 */
public class MapController {
	private final MapView mapView;
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = 12;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		center = point;
		mapView.requestLayout();
	}

	/** Moves to the point at once; the stand-in has no animation. */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	/**
	 * The level is stored as given and not clamped, whereas the SDK's controller keeps it within
	 * the levels the map supports.
	 */
	public int setZoom(int zoomLevel) {
		zoom = zoomLevel;
		mapView.requestLayout();
		return zoom;
	}

	GeoPoint getCenter() {
		return center;
	}

	int getZoom() {
		return zoom;
	}
}
