package kd.epm.eb.control.impl.model;

import java.util.Map;

import kd.epm.eb.common.model.Member;

/**
 * Result of mapping one bill member: member[0] for the budget side, member[1] for the actual
 * side, and what the mapping matched (null when no mapping applied).
 */
public class BgItemMappingMember {

	/**
	 * Always two long. Either element is null when it was passed as null, and the final array can
	 * still have its elements replaced.
	 */
	public final Member[] member;

	public final Map<String, String> mapping;

	public BgItemMappingMember(Member budgetMember, Member actualMember, Map<String, String> mapping) {
		this.member = new Member[]{budgetMember, actualMember};
		this.mapping = mapping;
	}
}
