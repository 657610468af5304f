/*
 * Carries one changed cell value with its timestamp and a map from dimension number to view id;
 * DupontDataService stores these under member-key strings and compares timestamps between them.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.util.Map;

public class ValueDto {

	private Object v;

	private Long t;

	private Map<String, Long> vw;

	public ValueDto() {
	}

	public ValueDto(Object v, long t, Map<String, Long> vw) {
		this.v = v;
		this.t = t;
		this.vw = vw;
	}

	public Object getV() {
		return v;
	}

	public void setV(Object v) {
		this.v = v;
	}

	public Long getT() {
		return t;
	}

	public void setT(Long t) {
		this.t = t;
	}

	public Map<String, Long> getVw() {
		return vw;
	}

	public void setVw(Map<String, Long> vw) {
		this.vw = vw;
	}
}
