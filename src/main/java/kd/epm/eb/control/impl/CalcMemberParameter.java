package kd.epm.eb.control.impl;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.epm.eb.control.face.ICalcParameter;

/**
 * Member combinations of a model whose balances are asked for, with the control period types
 * (month, quarter, ...) to query them by.
 */
public class CalcMemberParameter implements ICalcParameter, Serializable {

	private static final long serialVersionUID = -8474905651093137440L;

	private Long modelId;
	private List<Map<String, String>> members;
	private Collection<String> types;
	private boolean hasQuerySetRule;
	private Long bussinessModelId;

	public CalcMemberParameter(Long modelId, List<Map<String, String>> members, Collection<String> types, boolean hasQuerySetRule) {
		// The business model id stays null on this path.
		this(modelId, members, types, hasQuerySetRule, null);
	}

	public CalcMemberParameter(Long modelId, List<Map<String, String>> members, Collection<String> types, boolean hasQuerySetRule, Long bussinessModelId) {
		this.modelId = modelId;
		this.members = members;
		this.types = types;
		this.hasQuerySetRule = hasQuerySetRule;
		this.bussinessModelId = bussinessModelId;
	}

	public Long getModelId() {
		return modelId;
	}

	public List<Map<String, String>> getMembers() {
		return members;
	}

	/**
	 * Period types to query; null means the monthly type.
	 */
	public Collection<String> getTypes() {
		return types;
	}

	public boolean isHasQuerySetRule() {
		return hasQuerySetRule;
	}

	public Long getBussinessModelId() {
		return bussinessModelId;
	}

	/**
	 * Member queries are not tied to a bill: the model id stands for the bill id.
	 */
	@Override
	public String getBizId() {
		// A missing model id gives null, never the text "null".
		return modelId == null ? null : String.valueOf(modelId);
	}

	@Override
	public String getBizNumber() {
		return getBizId();
	}

	@Override
	public boolean check() {
		// A model id of 0 counts as unset, and at least one member combination is required. The
		// period types may be null.
		return modelId != null && modelId != 0L && members != null && !members.isEmpty();
	}
}
