/* Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves in this old form: a plain replacement that lets the app run. */
package com.baidu.mapapi;

/**
 * A bus line's detail: its name, first and last bus, and its stations as the steps of its route.
 */
public class MKBusLineResult {
	private final String busName;
	private final String startTime;
	private final String endTime;
	private final MKRoute busRoute;

	MKBusLineResult(String busName, String startTime, String endTime, MKRoute busRoute) {
		this.busName = busName;
		this.startTime = startTime;
		this.endTime = endTime;
		this.busRoute = busRoute;
	}

	public String getBusName() {
		return busName;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public MKRoute getBusRoute() {
		return busRoute;
	}

	public MKStep getStation(int index) {
		return busRoute.getStep(index);
	}
}
