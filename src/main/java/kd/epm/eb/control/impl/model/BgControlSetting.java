package kd.epm.eb.control.impl.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.enums.BgControlPeriodTypeEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.BgDataUtils;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.utils.BgControlUtils;

/**
 * The control rule that applies to a bill line: by which periods the budget is compared
 * (setting and period type), whether exceeding it is allowed, the coefficient on the balance, and
 * for rules in a group the shared account and members.
 */
public class BgControlSetting implements Serializable {

	/**
	 * object is transient, so a deserialized setting has no stored rule and getObject returns
	 * null.
	 */
	private static final long serialVersionUID = -2641786317462133719L;

	private Long id = 0L;
	private BgControlSettingTypeEnum settingType = BgControlSettingTypeEnum.MONTH;
	private BgControlPeriodTypeEnum periodType = BgControlPeriodTypeEnum.MONTH;
	private boolean beyond = false;
	/** share of the budget that may be used; 1 controls at the full budget */
	private BigDecimal coefficient = BigDecimal.ONE;
	private int groupNo = 0;
	private Long groupId = 0L;
	private String groupName = null;
	private String accountNumber = null;
	private String accountName = null;
	private String groupAccountNumber = null;
	private String groupAccountName = null;
	/** dimension id (or "Account") to member number the rule is set on */
	private Map<String, String> memberMap = new LinkedHashMap<>(4);
	/** dimension id to the member numbers the rule lists one by one */
	private Map<Long, Set<String>> oboMemberNumberMap = new HashMap<>(4);
	/** dimensions whose members the rule lists one by one */
	private List<Long> oboDimIds = new ArrayList<>(4);
	private transient DynamicObject object = null;

	/**
	 * The setting of a line no rule matched: monthly, exceeding not allowed.
	 */
	public static BgControlSetting createDefault() {
		// All fields keep their defaults: id 0, coefficient 1, group 0, no members and no
		// one-by-one dimensions.
		return new BgControlSetting();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public BgControlSettingTypeEnum getSettingType() {
		return settingType;
	}

	public void setSettingType(BgControlSettingTypeEnum settingType) {
		this.settingType = settingType;
	}

	public BgControlPeriodTypeEnum getPeriodType() {
		return periodType;
	}

	public void setPeriodType(BgControlPeriodTypeEnum periodType) {
		this.periodType = periodType;
	}

	/**
	 * True when the rule lets a line exceed its budget (a warning only).
	 */
	public boolean isBeyond() {
		return beyond;
	}

	public void setBeyond(boolean beyond) {
		this.beyond = beyond;
	}

	/**
	 * Divisor on the available balance; null for none.
	 */
	public BigDecimal getCoefficient() {
		return coefficient;
	}

	/**
	 * Null is stored as ONE, and the field starts at ONE, so getCoefficient never returns null.
	 */
	public void setCoefficient(BigDecimal coefficient) {
		this.coefficient = coefficient == null ? BigDecimal.ONE : coefficient;
	}

	/**
	 * Number of the rule group; 0 when the rule stands alone.
	 */
	public int getGroupNo() {
		return groupNo;
	}

	public void setGroupNo(int groupNo) {
		this.groupNo = groupNo;
	}

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * The account the rule is set on.
	 */
	public String getAccountNumber() {
		return accountNumber;
	}

	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	/**
	 * The account the group of the rule is controlled on; empty when the rule's own account is.
	 */
	public String getGroupAccountNumber() {
		return groupAccountNumber;
	}

	public void setGroupAccountNumber(String groupAccountNumber) {
		this.groupAccountNumber = groupAccountNumber;
	}

	public String getGroupAccountName() {
		return groupAccountName;
	}

	public void setGroupAccountName(String groupAccountName) {
		this.groupAccountName = groupAccountName;
	}

	/**
	 * The member maps and list are live and filled by callers; the setting never replaces them.
	 */
	public Map<String, String> getMemberMap() {
		return memberMap;
	}

	public Map<Long, Set<String>> getOboMemberNumberMap() {
		return oboMemberNumberMap;
	}

	public List<Long> getOboDimIds() {
		return oboDimIds;
	}

	/**
	 * The stored rule this setting was read from; null for a default setting.
	 */
	public DynamicObject getObject() {
		return object;
	}

	public void setObject(DynamicObject object) {
		this.object = object;
	}

	/**
	 * The member the rule sets for the dimension: the line's own member when the rule lists it one
	 * by one, else the member the rule is set on; null when the rule says nothing of the dimension.
	 */
	public String getMemberNumber(BizModel model, BgControlScheme scheme, Dimension dimension, IControlParam controlParam,
			Map<Long, Set<String>> oboMemberNumberMap) {
		if (dimension == null) {
			return null;
		}
		// The line's member is looked up by the dimension's number, but the one-by-one set is
		// looked up by its id.
		Member member = controlParam == null ? null : controlParam.getMember(true, dimension.getNumber());
		// Uses the map passed in, not this setting's own oboMemberNumberMap.
		Set<String> obo = oboMemberNumberMap == null ? null : oboMemberNumberMap.get(dimension.getId());
		// The one-by-one set wins only when it holds the line's own member; a line outside it
		// falls back to the member the rule is set on.
		if (obo != null && member != null && obo.contains(member.getNumber())) {
			return member.getNumber();
		}
		// memberMap is keyed by text, so dimension id 12 is looked up as "12".
		return memberMap.get(String.valueOf(dimension.getId()));
	}

	/**
	 * Key of the budget the rule compares against for the line, with the group number at the end.
	 */
	public String getKey(BizModel model, BgControlScheme scheme, Collection<Dimension> dimensions, IControlParam controlParam,
			Map<Long, Set<String>> oboMemberNumberMap, List<Long> oboDims, Map<Long, Boolean> hasUserDefinedDimensionMap) {
		String key = BgControlUtils.getMemberKey(controlParam, true, dimensions, BgDataUtils.getIgnDimNumbers(), this,
				controlParam, oboMemberNumberMap, oboDims, hasUserDefinedDimensionMap);
		// Group 2 gives "...@2" and a standalone rule gives "...@0", so the same members under
		// different groups never share a budget key.
		return key + "@" + groupNo;
	}
}
