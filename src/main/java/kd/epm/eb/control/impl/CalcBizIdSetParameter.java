package kd.epm.eb.control.impl;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.ICalcParameter;

/**
 * Several bills of one entity touched by one request (trace id), for confirming or rolling back
 * what that request wrote.
 */
public class CalcBizIdSetParameter implements ICalcParameter, Serializable {

	private static final long serialVersionUID = 5167052270187430551L;

	private String entityNumber;
	private Set<String> bizIds;
	private String requestId;

	public CalcBizIdSetParameter(String entityNumber, Set<String> bizIds, String requestId) {
		this.entityNumber = entityNumber;
		// A null set becomes an empty one, so getBizId and check need no null test.
		this.bizIds = bizIds == null ? new HashSet<>(1) : bizIds;
		this.requestId = requestId;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public Set<String> getBizIds() {
		return bizIds;
	}

	public String getRequestId() {
		return requestId;
	}

	/**
	 * The first bill id, or null when the set is empty.
	 */
	@Override
	public String getBizId() {
		// For a hash set the iteration order is unspecified, so the "first" id may be any of them.
		return bizIds.isEmpty() ? null : bizIds.iterator().next();
	}

	@Override
	public String getBizNumber() {
		// No bill number is looked up; this returns the same id as getBizId.
		return getBizId();
	}

	@Override
	public boolean check() {
		return StringUtils.isNotEmpty(entityNumber) && !bizIds.isEmpty() && StringUtils.isNotEmpty(requestId);
	}
}
