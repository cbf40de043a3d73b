/* Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves in this old form: a plain replacement that lets the app run. */
package com.baidu.mapapi;

/**
 * A start or end of a route search, given by name.
 */
public class MKPlanNode {
	public String name;
}
