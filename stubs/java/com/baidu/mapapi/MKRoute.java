/* Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves in this old form: a plain replacement that lets the app run. */
package com.baidu.mapapi;

import java.util.List;

/**
 * A stretch of a plan: its length in metres and its steps.
 */
public class MKRoute {
	private final int distance;
	private final List<MKStep> steps;

	MKRoute(int distance, List<MKStep> steps) {
		this.distance = distance;
		this.steps = steps;
	}

	public int getDistance() {
		return distance;
	}

	public int getNumSteps() {
		return steps.size();
	}

	MKStep getStep(int index) {
		return steps.get(index);
	}
}
