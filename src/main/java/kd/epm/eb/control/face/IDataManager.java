/*
 * Declares the shared data holder for a control run. It holds the field-name sets for applied,
 * occupation and execution fields, an optional write-off, source business-unit ids keyed by
 * string, an upstream id, models by Long id, scenario versions, a per-model member cache and the
 * occupations to deduct as negatives.
 */
package kd.epm.eb.control.face;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.model.BizModel;

/**
 * 控制数据管理器标识接口
 */
public interface IDataManager {

	Set<String> getApplyFields();

	Set<String> getOccApplyFields();
	
	Set<String> getExeApplyFields();

	/**
	 * Sits beside getWriteOff so a caller can test for a write-off before reading it.
	 */
	boolean hasWriteOff();

	IWriteOff getWriteOff();

	void setWriteOff(IWriteOff writeOff);

	void setSourceBizUnit(Map<String, HashSet<Long>> sourceBizUnit);

	Map<String, HashSet<Long>> getSourceBizUnit();

	void setUpstreamId(String upstreamId);

	String getUpstreamId();
	Map<Long, BizModel> getModel();
	Map<String,DynamicObject>getScenVersion();
	/**
	 * 模型用户权限维度成员缓存
	 * modelId, loginId, dimNumber, dimMemObj
	 */
	Map<Long, Map<String, Map<String, Member>>> getModelMembers();

	/**
	 * 添加模型用户权限维度成员缓存
	 */
	void addModelMembers(Long modelId, Map<String, Map<String, Member>> userBizDimMemMap);
	/**
	 * 需要扣除负数的占用集合
	 */
	void setNegativeOcc(Set<String> negativeOcc);
	Set<String> getNegativeOcc();

}
