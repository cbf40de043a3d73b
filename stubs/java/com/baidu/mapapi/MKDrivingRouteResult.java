/* Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves in this old form: a plain replacement that lets the app run. */
package com.baidu.mapapi;

/**
 * A result type of a search the app never starts; only named by the listener.
 */
public class MKDrivingRouteResult {
}
