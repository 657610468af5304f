/*
 * Declares the parameter object that a control implementation receives, as
 * AbstractCloseBudgetImpl's constructor shows. It combines the document context (entity number,
 * bill id and number, entry ids, the DynamicObject with its row maps, write-off rows and the
 * operation) with the collaborators a run uses: the control manager holding the flags, the data
 * manager, the result object, the algorithm parameter and BizUnitUtils. The remaining members are
 * boolean switches and value maps, each with a getter and a setter.
 */
package kd.epm.eb.control.face;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.control.utils.BizUnitUtils;

/**
 * 控制参数
 */
public interface IControlParameter {

	/**
	 * 设置全局参数包id
	 */
	void setGlobalId(long globalId);

	/**
	 * 获取全局参数包id
	 */
	long getGlobalId();

	/**
	 * 设置算法参数
	 */
	void setCalcParameter(ICalcParameter calcParameter);

	/**
	 * 获取算法参数
	 */
	ICalcParameter getCalcParameter();

	/**
	 * 获取控制管理器
	 */
	IControlManager getControlManager();

	/**
	 * 获取数据管理器
	 */
	IDataManager getDataManager();

	/**
	 * 获取管控执行返回结果
	 */
	IControlResult getResult();

	/**
	 * 获取业务工具对象
	 */
	BizUnitUtils getBizUtils();

	/**
	 * 获取实体标识
	 */
	String getEntityNumber();

	/**
	 * 获取业务单据id
	 */
	String getBizId();

	/**
	 * 获取业务单据编号
	 */
	String getBizNumber();

	/**
	 * 获取分录id
	 */
	String getEntryId();

	/**
	 * 获取所有分录id
	 */
	List<String> getEntryIdArr();

	/**
	 * 获取业务编号
	 */
	String getBizNo();

	/**
	 * 设置业务编号
	 */
	void setBizNo(String bizNo);

	/**
	 * 获取业务单据动态对象
	 */
	DynamicObject getBizObj();

	/**
	 * 获取业务单据动态行信息
	 */
	List<Map<String,Object>> getBizObjMaps();

	/**
	 * 获取核销单据动态行信息
	 */
	LinkedHashMap<String, List<Map<String,Object>>> getWriteoffMaps();

	/**
	 * 获取动作标识
	 */
	String getOperation();

	/**
	 * 设置动作标识
	 */
	void setOperation(String operation);

	boolean isHasShareQuery();

	void setHasShareQuery(boolean hasShareQuery);

	boolean isHasAdjustCheck();

	void setHasAdjustCheck(boolean hasAdjustCheck);

	/**
	 * Adjust values and submit values are both String-to-BigDecimal maps that can be replaced
	 * whole.
	 */
	Map<String, BigDecimal> getAdjustValueMap();

	void setAdjustValueMap(Map<String, BigDecimal> adjustValueMap);

	Map<String, BigDecimal> getSubmitValueMap();

	void setSubmitValueMap(Map<String, BigDecimal> submitValueMap);

	boolean isHasQueryActControlRule();

	void setHasQueryActControlRule(boolean hasQueryActControlRule);

	boolean isCheckIdempotent();

	void setCheckIdempotent(boolean checkIdempotent);

	boolean isHasQueryActControlRuleByBudOcc();

	void setHasQueryActControlRuleByBudOcc(boolean hasQueryActControlRuleByBudOcc);

	void setNotFillPeriod(boolean notFillPeriod);

	boolean isNotFillPeriod();

	void setNeedMappingData(boolean needMappingData);

	boolean isNeedMappingData();


    void setQueryCentralized(boolean queryCentralized);

    boolean isQueryCentralized();

	/**
	 * A separate value from IBudgetBalance's defaultZero, since neither interface refers to the
	 * other.
	 */
	void setDefaultZero(boolean defaultZero);

	boolean isDefaultZero();

	public void setApplier(String applier);

	public String getApplier();
}
