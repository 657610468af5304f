package kd.epm.eb.control;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlResult;

/**
 * 预算管控调用相关接口
 */
public interface IBgControlCaller {

	//===============================================请求预算类=============================================

	/**
	 * 关联单据请求预算
	 * @param entityNumber  操作实体编码
	 * @param bizId 业务数据ID
	 * @param operation 操作
	 * @return 请求结果
	 */
	IControlResult requestBudget(String entityNumber,
								 String bizId,
								 String operation);

	/**
	 * 主表单据请求预算
	 *
	 * @param bizObj    业务数据实体
	 * @param operation 操作
	 * @return 请求结果
	 */
	IControlResult requestBudget(DynamicObject bizObj,
								 String operation);

	/**
	 * 用于发布人占用预算
	 * 主表单据请求预算
	 *
	 * @param bizObj    业务数据实体
	 * @param operation 操作
	 * @return 请求结果
	 */
	IControlResult requestBudgetUser(DynamicObject bizObj,
									 String operation);

	/**
	 * 多单据请求预算
	 *
	 * 例如预算分解单，包含分解的预算明细
	 * 以及预算调整单包含调入调出明细
	 *
	 * @param bizObjs   业务数据实体
	 * @param operation 操作
	 * @return 请求结果
	 */
	IControlResult requestBudget(DynamicObject[] bizObjs,
								 String operation);


	/**
	 * 通过negativeMoney请求预算
	 * @param entityNumber  操作实体编码
	 * @param bizId 业务数据ID
	 * @param operation 操作
	 * @return 请求结果
	 */
	IControlResult negativeBudget(String entityNumber,
								 String bizId,
								 String operation);

	/**
	 * 通过negativeMoney校验单据预算
	 * @param bizObj    业务数据实体
	 * @param operation 操作
	 * @return 请求结果
	 */
	IControlResult negativeBudget(DynamicObject bizObj,
								 String operation);



	/**
	 * Same as the two-argument request, with one extra string passed as an extension parameter.
	 */
	IControlResult requestBudget(DynamicObject bizObj,
								 String operation,
								 String extendParam);

	//===============================================占用预算类=============================================

	/**
	 * 占用预算
	 *
	 * @param bizObjMaps 多个单据集合，单据信息字典：{id: 1000, number: "0001", bostype: "ER_ABC"}
	 * @param operation 操作
	 * @param isRelease 是否终止关闭
	 * @return 请求结果
	 */
	IControlResult occupationBudget(List<Map<String, Object>> bizObjMaps,
										String operation,
										Boolean isRelease);

	/**
	 * 占用预算
	 *
	 * @param bizObjMaps 多个单据集合，单据信息字典：{id: 1000, number: "0001", bostype: "ER_ABC"}
	 * @param operation 操作
	 * @param isRelease 是否终止关闭
	 * @param entryMaps 多个单据集合，单据信息字典：{id: 1000, number: "0001", bostype: "ER_ABC"}
	 * @return 请求结果
	 */
	IControlResult occupationBudget(List<Map<String, Object>> bizObjMaps,
									String operation,
									Boolean isRelease,
									List<Map<String, Object>> entryMaps);

	/**
	 * 占用预算
	 *
	 * @param bizObjMaps 多个单据集合，单据信息字典：{id: 1000, number: "0001", bostype: "ER_ABC"}
	 * @param operation 操作
	 * @param isRelease 是否终止关闭
	 * @return 请求结果
	 */
	IControlResult occupationBudget(List<Map<String, Object>> bizObjMaps,
									String operation,
									Boolean isRelease,
									List<Map<String, Object>> entryMaps,
									String entryId,
									boolean isRefresh);

	//===============================================执行预算类=============================================

	/**
	 * 执行预算
	 *
	 * @param bizObjMaps 多个单据集合，单据信息字典：{id: 1000, number: "0001", bostype: "ER_ABC"}
	 * @param operation 操作
	 * @param isRelease 是否终止关闭
	 * @return 请求结果
	 */
	IControlResult executeBudget(List<Map<String, Object>> bizObjMaps,
								 String operation,
								 Boolean isRelease);

	/**
	 * Execute budget for several bills, with entry maps passed alongside the bill maps.
	 */
	IControlResult executeBudget(List<Map<String, Object>> bizObjMaps,
								 String operation,
								 Boolean isRelease,
								 List<Map<String, Object>> entryMaps);

	/**
	 * 执行预算
	 *
	 * @param bizObjMaps 多个单据集合，单据信息字典：{id: 1000, number: "0001", bostype: "ER_ABC", entryId: ""}
	 * @param operation 操作
	 * @param isRelease 是否终止关闭
	 * @return 请求结果
	 */
	IControlResult executeBudget(List<Map<String, Object>> bizObjMaps,
								 String operation,
								 Boolean isRelease,
								 List<Map<String, Object>> entryMaps,
								 String objectField);

	//===============================================其它预算操作类=============================================

	/**
	 * 按照特定逻辑处理预算
	 * @param bizObj 单据实体
	 * @param operation 操作
	 * @return 请求结果
	 */
	IControlResult specialBudget(DynamicObject bizObj,
								 String operation);

	/**
	 * 还回预算
	 * @param entityNumber  操作实体编码
	 * @param bizId 业务数据ID
	 * @param operation 操作
	 */
	void returnBudget(String entityNumber,
					  String bizId,
					  String operation);

	/**
	 * 还回预算
	 *
	 * @param bizObjMaps 多个单据集合，单据信息字典：{id: 1000, number: "0001", bostype: "ER_ABC"}
	 */
	void returnBudget(List<Map<String, Object>> bizObjMaps);


	/**
	 * 关闭预算
	 * @param entityNumber  操作实体编码
	 * @param bizId 业务数据ID
	 * @param operation 操作
	 */
	void closeBudget(String entityNumber,
					 String bizId,
					 String operation);

	/**
	 * 关闭预算
	 *
	 * @param bizObjMaps 多个单据集合，单据信息字典：{id: 1000, number: "0001", bostype: "ER_ABC", entryId: ""}
	 */
	void closeBudget(List<Map<String, Object>> bizObjMaps);

	/**
	 * 关闭预算
	 *
	 * @param bizObjMaps 多个单据集合，单据信息字典：{id: 1000, number: "0001", bostype: "ER_ABC", entryId: ""}
	 * @param operation 操作
	 */
	void closeBudget(List<Map<String, Object>> bizObjMaps, String operation);

	/**
	 * 重新打开预算
	 * @param entityNumber  操作实体编码
	 * @param bizId 业务数据ID
	 * @param operation 操作
	 */
	void reopenBudget(String entityNumber,
					  String bizId,
					  String operation);

	/**
	 * 重新打开预算
	 *
	 * @param bizObjMaps 多个单据集合，单据信息字典：{id: 1000, number: "0001", bostype: "ER_ABC"}
	 */
	void reopenBudget(List<Map<String, Object>> bizObjMaps);
	/**
	 * 预算查询,根据单据实体
	 * @param entityNumber
	 * @param bizId
	 * @return
	 */
	Collection<IBudgetBalance> queryBalance(String entityNumber, String bizId) ;

	/**
	 * Balance query driven by one business entity object instead of entity number and id.
	 */
	Collection<IBudgetBalance> queryBalance(DynamicObject bizObj);

	/**
	 * 预算查询
	 *
	 * @param bizObjMaps 多个单据集合，单据信息字典：{id: 1000, number: "0001", bostype: "ER_ABC"}
	 *                   查询支持多台账
	 * @return 返回余额集合, 注意：多台账下，如果有不同组织，需要重新判断
	 */
	Collection<IBudgetBalance> queryBalance(List<Map<String, Object>> bizObjMaps);


	/**
	 * 预算查询
	 *
	 * @param ledgerIds 台账列表
	 * @return 返回余额集合, 注意：多台账下，如果有不同组织，需要重新判断
	 */
	Collection<IBudgetBalance> queryBalance(Long ledgerId, List<Map<String, String>> queryFields, Collection<String> ledgerIds);

	/**
	 * 是否能超支（一个分录只能一次，否则会重复获取校验结果）
	 * @param bizObj 业务数据实体
	 * @param operation 操作
	 */
	IControlResult isBeyond(DynamicObject bizObj, String operation);


	/**
	 * 释放分录预算
	 * 会直接写本地记录
	 * @param entityNumber
	 * @param bizId
	 * @param entryId
	 * void
	 */
	void releaseEntryBudget(String entityNumber, String bizId, String entryId);


	/**
	 *  回滚预算
	 * @param entityNumber
	 * @param bizIds
	 * @param operation
	 */
	void budgetRollBack(String entityNumber, Set<String> bizIds, String operation);

	/**
	 * 请求结束
	 * @param entityNumber
	 * @param bizIds
	 * @param operation
	 */
	void requestSuccess(String entityNumber, Set<String> bizIds, String operation);

	/**
	 * 根据数据包实体获取自定义控制查询字段
	 * @param entityNumber
	 * @return
	 */
	Set<String> getQueryField(String entityNumber);
}
