/* Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves in this old form: a plain replacement that lets the app run. */
package com.baidu.mapapi;

import java.util.List;

public class MKPoiResult {
	private final List<MKPoiInfo> pois;

	MKPoiResult(List<MKPoiInfo> pois) {
		this.pois = pois;
	}

	public int getNumPois() {
		return pois.size();
	}

	public MKPoiInfo getPoi(int index) {
		return pois.get(index);
	}
}
