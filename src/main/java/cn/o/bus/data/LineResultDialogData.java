/*
 * Plain holder for a route's start and end coordinates and names, plus an SMS text. Each setter
 * fills one group at once, and getters return the stored values unchanged. The coordinate fields
 * stay null until the matching setter runs, so callers that unbox them must set both groups first.
 */
package cn.o.bus.data;

/**
 * LineResultDialog使用的起终点信息及短信内容
 */
public class LineResultDialogData {
	/**
	 * Null until setStartInfo runs; LineResultDialog unboxes this, so it must be set before a map
	 * click.
	 */
	private Double startLatb = null;
	private Double startLngb = null;
	private Double endLatb = null;
	private Double endLngb = null;
	private String startName;
	private String endName;
	private String smsContent;

	public void setStartInfo(Double startLatb, Double startLngb, String startName) {
		this.startLatb = startLatb;
		this.startLngb = startLngb;
		this.startName = startName;
	}

	public void setEndInfo(Double endLatb, Double endLngb, String endName) {
		this.endLatb = endLatb;
		this.endLngb = endLngb;
		this.endName = endName;
	}

	public void setSmsContent(String smsContent) {
		this.smsContent = smsContent;
	}

	public Double getStartLatb() {
		return startLatb;
	}

	public Double getStartLngb() {
		return startLngb;
	}

	public Double getEndLatb() {
		return endLatb;
	}

	public Double getEndLngb() {
		return endLngb;
	}

	public String getStartName() {
		return startName;
	}

	public String getEndName() {
		return endName;
	}

	public String getSmsContent() {
		return smsContent;
	}
}
