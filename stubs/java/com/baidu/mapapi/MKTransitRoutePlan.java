/* Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves in this old form: a plain replacement that lets the app run. */
package com.baidu.mapapi;

import java.util.List;

/**
 * A transit plan: n rides and the n + 1 walks around them.
 */
public class MKTransitRoutePlan {
	private final List<MKLine> lines;
	private final List<MKRoute> walks;

	MKTransitRoutePlan(List<MKLine> lines, List<MKRoute> walks) {
		this.lines = lines;
		this.walks = walks;
	}

	public int getNumLines() {
		return lines.size();
	}

	public MKLine getLine(int index) {
		return lines.get(index);
	}

	public MKRoute getRoute(int index) {
		return walks.get(index);
	}
}
