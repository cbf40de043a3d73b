/* Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves in this old form: a plain replacement that lets the app run. */
package com.baidu.mapapi;

import java.util.List;

public class MKTransitRouteResult {
	private final List<MKTransitRoutePlan> plans;

	MKTransitRouteResult(List<MKTransitRoutePlan> plans) {
		this.plans = plans;
	}

	public int getNumPlan() {
		return plans.size();
	}

	public MKTransitRoutePlan getPlan(int index) {
		return plans.get(index);
	}
}
