/*
 * Adds the batch fields to the inherited control parameter: the ids of many bills of one entity,
 * the model and business model they are checked against, and the control schemes by group.
 * QueryMappingsImpl fills one per batch and builds one per bill.
 */
package kd.epm.eb.control.impl;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.control.face.IBatchControlParameter;
import kd.epm.eb.control.impl.model.BgControlScheme;

/**
 * Control parameter for many bills of one entity against one model (and business model).
 */
public class BatchControlParameter extends ControlParameter implements IBatchControlParameter {

	private static final long serialVersionUID = 1493052917326105316L;

	/**
	 * Never null through the setter, which turns null into an empty set.
	 */
	private Set<String> bizIds = new HashSet<>(16);
	/**
	 * Zero stands for no id; QueryMappingsImpl skips a business model id of null or zero.
	 */
	private Long bizModelId = 0L;
	private Long bussModelId = 0L;
	/**
	 * Null until set.
	 */
	private Map<String, Collection<BgControlScheme>> schemes = null;

	@Override
	public void setBizIds(Set<String> bizIds) {
		this.bizIds = bizIds == null ? new HashSet<>(1) : bizIds;
	}

	@Override
	public Set<String> getBizIds() {
		return bizIds;
	}

	@Override
	public void setBizModelId(Long bizModelId) {
		this.bizModelId = bizModelId;
	}

	@Override
	public Long getBizModelId() {
		return bizModelId;
	}

	@Override
	public void setBussModelId(Long bussModelId) {
		this.bussModelId = bussModelId;
	}

	@Override
	public Long getBussModelId() {
		return bussModelId;
	}

	@Override
	public Map<String, Collection<BgControlScheme>> getSchemes() {
		return schemes;
	}

	@Override
	public void setSchemes(Map<String, Collection<BgControlScheme>> schemes) {
		this.schemes = schemes;
	}
}
