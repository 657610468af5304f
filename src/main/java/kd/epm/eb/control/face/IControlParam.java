/*
 * Declares the state one bill line carries through a budget control check. It joins a budget
 * balance with a control amount and adds the line's property mappings and values, its control
 * type, amendment amounts, budget member JSON, target scheme, beyond-budget, warning and write-off
 * flags, and balance-check settings. Results are worked out through the two calc overloads, and
 * the line is then read by its member and group keys.
 */
package kd.epm.eb.control.face;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.impl.model.BgControlSetting;

/**
 * One line of a bill under budget control: its balance, the amount it asks for and how the
 * control check went.
 */
public interface IControlParam extends IBudgetBalance, IControlAmount {

	void setProps(Map<String, String> props);

	Map<String, String> getProps();

	void setPropValueMap(Map<String, Object> propValueMap);

	Map<String, Object> getPropValueMap();

	void setApplyField(String applyField);

	String getApplyField();

	void setControlType(ControlTypeEnum controlType);

	ControlTypeEnum getControlType();

	void setAmend(BigDecimal amend);

	BigDecimal getAmend();

	/**
	 * getOccValue and getBgMemberJson repeat IControlAmount's declarations; only setBgMemberJson
	 * is new here.
	 */
	BigDecimal getOccValue();

	void setBgMemberJson(String bgMemberJson);

	String getBgMemberJson();

	void setTargetSchemeId(Long targetSchemeId);

	Long getTargetSchemeId();

	void calc(Map<String, BigDecimal> mergeAmends, Map<String, BigDecimal> groupAmends, Map<Long, Set<String>> members, List<Long> oboDims, Set<String> hasOccMembers);

	void calcHasPeriods();

	boolean isFirstPeriod();

	/**
	 * This overload adds a period to the same two amendment maps and takes the member map and key
	 * set under other names.
	 */
	void calc(Map<String, BigDecimal> mergeAmends, Map<String, BigDecimal> groupAmends, String period, Map<Long, Set<String>> oboMemberNumberMap, List<Long> oboDims, Set<String> hasOccMemberKeys);

	void setBeyondBudget(boolean isBeyondBudget);

	boolean isBeyondBudget();

	void setFreeType(boolean isFreeType);

	boolean isFreeType();

	void setBeyondWarning(boolean isBeyondWarning);

	boolean isBeyondWarning();

	void setWriteOffs(boolean isWriteOffs);

	boolean isWriteOffs();

	String getMemberKeyByBudget(boolean ignChangeType);

	String getMemberKeyByBudget();

	Set<String> getParentMemberkeyByBudget(Map<Long, Set<String>> members);

	String getMemberKeyByActual();

	/**
	 * The line to key is passed in as an argument, so an implementation may build the key from
	 * another line; the second overload also takes a control setting.
	 */
	String getGroupKey(IControlParam controlParam, Map<Long, Set<String>> oboMemberNumberMap, List<Long> oboDims, String period);

	void setGroupKeyHasUserDimFlag(boolean groupKeyHasUserDimFlag);

	/**
	 * This flag is read through a get-prefixed getter, unlike the is-prefixed flags around it.
	 */
	boolean getGroupKeyHasUserDimFlag();

	String getGroupKey(BgControlSetting setting, IControlParam controlParam, Map<Long, Set<String>> oboMemberNumberMap, List<Long> oboDims, String period);

	void setAdjustCheckAmend(BigDecimal adjustCheckAmend);

	BigDecimal getAdjustCheckAmend();

	void setBeyondBalanceValue(BigDecimal beyondBalanceValue);

	BigDecimal getBeyondBalanceValue();

	void setBalanceCheckPrecision(Integer balanceCheckPrecision);

	Integer getBalanceCheckPrecision();

	void setBalanceCheckOccupation(boolean isBalanceCheckOccupation);

	boolean isBalanceCheckOccupation();

	void setOccupation(boolean isOccupation);

	boolean isOccupation();

	boolean isCheckNegative(boolean hasOcc);

	/**
	 * getReqKey, getReqAccountOcc, getReqOrgUnitOcc and isOccupation repeat IControlAmount's
	 * declarations; setOccupation above is the setter for that flag.
	 */
	String getReqKey();

	Member getReqAccountOcc();

	Member getReqOrgUnitOcc();

	void setSettingOrg(String orgNumber);

	String getSettingOrg();

	void setEntityNumber(String entityNumber);

	String getEntityNumber();
}
