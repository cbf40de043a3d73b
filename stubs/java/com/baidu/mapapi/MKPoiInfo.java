/* Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves in this old form: a plain replacement that lets the app run. */
package com.baidu.mapapi;

/**
 * A place: ePoiType 1 is a bus stop, 2 a bus line.
 */
public class MKPoiInfo {
	public String uid;
	public String name;
	public int ePoiType;
}
