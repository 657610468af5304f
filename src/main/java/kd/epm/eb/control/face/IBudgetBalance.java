/*
 * Declares the contract for one budget-control request line. It carries the document identity (biz
 * id, ref biz id, number, entry id and sequence), the business model, the business time and the
 * dimension members for each side. The side is chosen by a boolean flag that the javadoc below
 * defines as true for budget and false for actual. Next to these inputs sit amount slots and
 * read-only totals for budget, actual, occupation and execution, plus builders that turn the
 * member selection into lookup keys. The adjust-check methods form a parallel set of values with
 * their own getters and setters.
 */
package kd.epm.eb.control.face;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.impl.model.BgControlSetting;

public interface IBudgetBalance {
	/*
	 * 设置是否查询预算
	 */
	void setQueryBudget(boolean queryBudget);
	
	boolean isQueryBudget();
	
	void setBizId(String bizId);
	
	String getBizId();

	void setRefBizId(String refBizId);
	
	String getRefBizId();

	void setBizNumber(String bizNumber);

	String getBizNumber();
	
	/**
	 * No setter is declared, so callers only read the statistics object that the instance
	 * supplies.
	 */
	LogStats getStats();
	
	void setBizModel(BizModel bizModel);
	
	BizModel getBizModel();

	/**
	 * Takes the model as an argument rather than reading the one stored through setBizModel.
	 */
	boolean checkBizModel(BizModel model);

	void setBizTime(Date bizTime) ;
	
	Date getBizTime();
	
	/**
	 * 根据预算类型设置组织
	 * 
	 * @param bgFlag
	 *            true为预算，false为实际
	 * 
	 */
	void setOrgUnitObj(boolean bgFlag, BizOrgUnit orgUnit);
	
	/**
	 * 根据预算类型取组织
	 * 
	 * @param bgFlag
	 *            true为预算；false为实际
	 * 
	 */
	BizOrgUnit getOrgUnitObj(boolean bgFlag);
	
	/**
	 * 设置请求单据所属组织
	 */
	void setReqOrgUnitObj(BizOrgUnit orgUnit);

	BizOrgUnit getReqOrgUnitObj();

	
	/**
	 * 根据预算类型设置科目
	 * 
	 * @param bgFlag
	 *            true为预算，false为实际
	 * 
	 */
	void setAccountObj(boolean bgFlag, DynamicObject account);
	
	/**
	 * 根据预算类型取科目
	 * 
	 * @param bgFlag
	 *            true为预算；false为实际
	 * 
	 */
	DynamicObject getAccountObj(boolean bgFlag);
	
	/**
	 * 设置请求单据科目
	 */
	void setReqAccountObj(DynamicObject account);

	DynamicObject getReqAccountObj();
	
	/**
	 * Member-level counterpart of setOrgUnitObj: it uses the same bgFlag selector but stores a
	 * dimension Member rather than a BizOrgUnit; setAccount mirrors setAccountObj in the same way.
	 */
	void setOrgUnit(boolean bgFlag, Member orgUnit);
	
	Member getOrgUnit(boolean bgFlag);
	
	void setAccount(boolean bgFlag, Member account);
	
	Member getAccount(boolean bgFlag);
	
	void setReqMember(Member reqMember);
	
	/**
	 * The setter takes only the member while this getter takes a dimension string, so request
	 * members are read back one dimension at a time.
	 */
	Member getReqMember(String dim);
	
	void setMappingData(String dim, Map<String, String> mappingData);

	Map<String, String> getMappingData(String dim);
	
	/**
	 * Gives one flag across all dimensions, whereas the mapping maps are stored and read per
	 * dimension string.
	 */
	boolean hasMappingData();
	/**
	 * 根据预算类型设置维度成员
	 * 
	 * @param bgFlag
	 *            true为预算；false为实际
	 * 
	 */
	void setMember(boolean bgFlag, Member member);
	
	/**
	 * Reads by side and a number string, while setMember takes only the side and the member.
	 */
	Member getMember(boolean bgFlag, String num);
	
	void setProp(String key, String value);
	
	String getProp(String key);
	
	/**
	 * Takes no bgFlag, so budget and actual share one record of number strings.
	 */
	void setHasNoneMember(String num);
	
	boolean hasNoneMember(String num);
	
	/**
	 * Budget-side and actual-side periods come back as lists of string lists, one method per side,
	 * instead of through a bgFlag.
	 */
	List<List<String>> getBgPeriod();
	
	List<List<String>> getAcPeriod();

	/**
	 * These dimension getters take the same bgFlag selector as the documented organisation and
	 * account accessors above.
	 */
	Member getYear(boolean bgFlag);

	Member getPeriod(boolean bgFlag);

	Member getCurrency(boolean bgFlag);

	Member getChangeType(boolean bgFlag);

	Member getScenario(boolean bgFlag);

	Member getVersion(boolean bgFlag);

	Member getAuditTrail(boolean bgFlag);

	Member getMetric(boolean bgFlag);
	
	/**
	 * There are three ways to obtain the full period number: per side, by calculation, or by
	 * accumulation with a byCarry switch. Only the accumulated form can be set directly, through
	 * setFullPeriodNumberByAdd.
	 */
	String getFullPeriodNumber(boolean bgFlag) ;
	
	String getFullPeriodNumberByCalc();

	String getFullPeriodNumberByAdd(boolean byCarry);
	void setFullPeriodNumberByAdd(String summaryPeriodNumber);
	
	/**
	 * Budget, occupation, execute and actual-changes totals each have a String-keyed overload as
	 * well as a no-argument form. Real budget and actual have only the no-argument form.
	 */
	BigDecimal getBudget();
	BigDecimal getBudget(String num);
	BigDecimal getRealBudget();
	BigDecimal getActual();
	BigDecimal getOccupation();
	BigDecimal getOccupation(String num);
	BigDecimal getExecute();
	BigDecimal getExecute(String num);
	BigDecimal getActualChanges();
	BigDecimal getActualChanges(String num);

	/**
	 * These are plain read/write slots for the line's amount, occupation amount, execution amount,
	 * balance and limit balance, each with its own getter and setter.
	 */
	void setAmount(BigDecimal amount);
	BigDecimal getAmount();	
	void setOccAmount(BigDecimal occ_amount);
	BigDecimal getOccAmount();
	void setExeAmount(BigDecimal exe_amount);
	BigDecimal getExeAmount();
	void setBalance(BigDecimal balance);
	BigDecimal getBalance();
	void setLimitBalance(BigDecimal limitBalance);
	BigDecimal getLimitBalance();
	
	void setAdjustCheckBeyond(boolean isAdjustCheckBeyond);

	boolean getAdjustCheckBeyond();

	Map<String, BigDecimal>  getBudgetValues();
	/**
	 * Actual values carry one more level of string keys than budget values, which map straight to
	 * BigDecimal.
	 */
	Map<String, Map<String, BigDecimal>> getActualValues();

	void setSetting(BgControlSetting setting);
	
	BgControlSetting getSetting();

	List<BgControlSetting> getActParentGroupSetting();
		
	String getMemberKey(boolean bgFlag, Collection<Dimension> dataRuleDims);
	
	/**
	 * The overload adds a filter switch; both build a key from the members of the given dimensions
	 * on the chosen side.
	 */
	String getMemberKey(boolean bgFlag, boolean filter,
			Collection<Dimension> bgRuleDims);
	
	String getBgDataKey(Collection<Dimension> dataRuleDims, IControlParam param, Map<Long,Boolean> periodMap);

	/**
	 * The long form adds the control setting, drop-down members keyed by Long id, a drop-down
	 * period list and the same Long-to-Boolean period map. getAcDataKey has the same two shapes.
	 */
	String getBgDataKey(Collection<Dimension> dataRuleDims, BgControlSetting controlSetting, IControlParam param,
			Map<Long, Set<String>> dropDownMap, List<Long> dropDownPeriod, Map<Long,Boolean> periodMap);

	String getAcDataKey(Collection<Dimension> dataRuleDims, IControlParam param, Map<Long,Boolean> periodMap);
	String getAcDataKey(Collection<Dimension> dataRuleDims, BgControlSetting controlSetting, IControlParam param,
			Map<Long, Set<String>> dropDownMap, List<Long> dropDownPeriod, Map<Long,Boolean> periodMap);

	String getCtrlKey();

	String getCtrlKeyByOcc();

	String getAcMemberKey();

	Map<String, Object> toMap();

	/**
	 * Rule settings are grouped under Integer keys, and the whole map can be replaced through the
	 * setter.
	 */
	Map<Integer, List<BgControlSetting>> getGroupRuleMap();

	void setGroupRuleMap(Map<Integer, List<BgControlSetting>> groupRuleMap);

	Map<String, BgData> getExtBgData();
	Map<String, BgData> getExtBgOcData();
	
	Map<String, BgData> getExtAcData();	

	public BgControlScheme getControlScheme();

	public void setControlScheme(BgControlScheme scheme);
	public boolean isOnlyCheck();
	public BigDecimal getBudgetOccupation();
	Map<String,BigDecimal>  getBudgetOccupationValues();

	public BigDecimal getBudgetOccupation(String num);
	public String getEntryId();

	public void setEntryId(String entryId);
	public Integer getEntrySeq();

	public void setEntrySeq(Integer entrySeq) ;

	/**
	 * Writes one key and value with a Long index, while the getter returns the whole request as a
	 * fastjson JSONObject.
	 */
	public void setReqObj(String key, String value, Long index);

	
	JSONObject getReqObj();
	
	/**
	 * The adjust-check slots repeat the main ones (flag, balance, budget, amount, occupation and
	 * its per-key values) so that an adjustment check keeps its figures apart from the normal
	 * line.
	 */
	void setAdjustCheckFlag(boolean isAdjustCheck);
	boolean getAdjustCheckFlag();
	void setAdjustCheckBalance(BigDecimal adjustCheckBalance);
	BigDecimal getAdjustCheckBalance();
	void setAdjustCheckBudget(BigDecimal adjustCheckBalance);
	BigDecimal getAdjustCheckBudget();

	public BigDecimal getAdjustCheckOccupation();

	BigDecimal getAdjustCheckBudgetOccupation() ;
	Map<String, BigDecimal > getAdjustCheckBudgetOccupationValues();

	public Map<String, BgData> getExtAdjustCheckBgOcData();

	public void setAddBalance(BigDecimal addBalance);
	/**
	 * 获取累计余额
	 */
	public BigDecimal getAddBalance();
	/**
	 * 是否为累计控制
	 */
	boolean isAddup();

	public Set<String> getHasActualPeriods();
	
	void setEbByModel(boolean ebByModel);
	
	boolean isEbByModel();
	void setAdjustCheckAmount(BigDecimal amount);
	BigDecimal getAdjustCheckAmount();
	void setAdjustCheckNoDefaultSetting(boolean isNoDefaultSetting);
	boolean getAdjustCheckNoDefaultSetting();

	boolean isMonthAddUp();
	boolean isCheckPermission();
	void setCheckPermission(boolean checkPermission);
	public void setQueryBalanceAndBudOccFlag(boolean queryBalanceAndBudOccFlag);
	public boolean getQueryBalanceAndBudOccFlag();
	public boolean isOccMatch();
	public void setOccMatch(boolean occMatch);
	public boolean isExeMatch();
	public void setExeMatch(boolean exeMatch);
	public void setAdjustCheckTotalFlag(boolean is_total) ;
	public boolean getAdjustCheckTotalFlag() ;
	public void setNeedLog(boolean needLog) ;
	public boolean isNeedLog();

	Set<String> getQueryUserDefDims();

	/**
	 * Declared here and again on IControlParameter; nothing in these interfaces links the two
	 * values.
	 */
	boolean isDefaultZero();

	void setDefaultZero(boolean defaultZero);
}
