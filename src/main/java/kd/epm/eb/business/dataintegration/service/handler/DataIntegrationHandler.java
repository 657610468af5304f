/*
 * Defines the shared steps of one data-integration run for a scheme, and subclasses fill in
 * reading, converting and saving. Call setDataIntegration and setModelCacheHelper before init.
 * init then stores the action id, loads the member mapping and the range filter, marks the main
 * log as in progress, deletes old detail logs and returns an empty custom context. afterSaveData
 * writes the counts to the main log, and finish stores the buffered detail logs, marks the run as
 * succeeded and can dump diagnostic state. The main log id is looked up lazily from the action id,
 * so init must assign actionId before markLogStatus runs.
 */
package kd.epm.eb.business.dataintegration.service.handler;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataintegration.entity.AbstractDataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMap;
import kd.epm.eb.business.dataintegration.entity.IntegrationExecStatus;
import kd.epm.eb.business.dataintegration.entity.MemberMapPPO;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationContext;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationCusContext;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.business.easupgrade.utils.IntegrationLogHelper;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.orm.EbIntegrationLog;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.LogSignHelper;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.metadata.KDCell;

/**
 * 数据集成模板类 存放共性方法并提供模板方法供子类处理
 */
public abstract class DataIntegrationHandler {

	protected final static Log log = LogFactory.getLog(DataIntegrationHandler.class);

	/**	明细日志最大缓存数量 超过该阈值后进行入库	 */
	protected final static int maxDetailLogSize = 500;

	/**	数据集成方案实体	 */
	private AbstractDataIntegration dataIntegration;

	/**	模型相关缓存帮助类	 */
	private IModelCacheHelper modelCacheHelper;

	/**	集成成员匹配关系	 */
	private Map<Long, MemberMapPPO> memberMap;

	/**	eas member number -> 集成后成员集合	 */
	private Map<String, List<Member>> memberFilters;

	/**	映射关系 */
	private Map<String, DataIntegrationDimMap> dimMap;

	/**	明细日志对象缓存	 */
	private List<DynamicObject> detailLogObjs = new LinkedList<>();

	/**	binding log id */
	private Long actionId;

	/**	主日志ID */
	private Long mainLogId;

	/**
	 * Set in init from the "logAllMapData" sign of the "DataIntegrationHandler" log group, and
	 * false until init runs; subclasses read it to decide whether to log every mapped row.
	 */
	protected boolean logAllMapData = false;
	/**
	 * 设置执行条件及前置条件
	 * @param globalContext 全局上下文
	 * @return IntegrationCusContext 子类上下文
	 */
	public IntegrationCusContext init(IntegrationContext globalContext) {

		//设置binding log id
		actionId = globalContext.getExecuteCondition().getActionId();

		//设置成员对应关系
		loadRefMemberMap();

		//设置筛选成员
		this.loadMembFilterByRange(globalContext);

		//将当前日志状态设置为进行中
		this.markLogStatus(IntegrationExecStatus.ING);

		//删除之前的详细日志
		IntegrationLogHelper.delDetailLogByIntegration(getDataIntegration().getId());

		logAllMapData = LogSignHelper.needLog("DataIntegrationHandler", "logAllMapData");

		// The base returns a new context with default counts; subclasses that need their own
		// context type override init.
		return new IntegrationCusContext();
	}


	/**
	 * 设置本次执行的筛选条件中指定的成员
	 */
	private void loadMembFilterByRange(IntegrationContext globalContext) {
		// Replaces any earlier filter map, built from the scheme, the model cache and the global
		// context, so the cache helper must already be set.
		this.memberFilters = EASDataIntegrationUtil.parserMemberFilter(this.getDataIntegration(), getModelCacheHelper(), globalContext);
	}

	/**
	 * 加载对应的成员关系
	 */
	private void loadRefMemberMap() {
		// Reads the field directly, so the scheme must be set before init or the helper gets null.
		this.memberMap = EASDataIntegrationUtil.loadRefMemberMap(dataIntegration);
	}

	/**
	 * 读取数据
	 * @param globalContext 全局上下文
	 * @param cusContext 子类上下文
	 * @return boolean 是否读取成功
	 */
	public boolean readData(IntegrationContext globalContext, IntegrationCusContext cusContext) {
		// The default step reports a successful read; only subclasses that override it can fail.
		return true;
	}


	/**
	 * 开始转换数据
	 * @param globalContext 全局上下文
	 * @param cusContext 子类上下文
	 */
	public void convertData(IntegrationContext globalContext, IntegrationCusContext cusContext) {
	}

	/**
	 * 将数据保存到中间表
	 * @param globalContext 全局上下文
	 * @param cusContext 子类上下文
	 * @param schemeNumber 方案number
	 */
	public void saveData(IntegrationContext globalContext, IntegrationCusContext cusContext, String schemeNumber) {
	}

	/**
	 * 保存数据完成后
	 * @param globalContext 全局上下文
	 * @param cusContext 子类上下文
	 */
	public void afterSaveData(IntegrationContext globalContext, IntegrationCusContext cusContext) {
		// Resolves lazily and is 0 when no main log matches the scheme, and 0 is then the id
		// passed to the update.
		Long mainLogId = this.getMainLogId();
		IntegrationLogHelper.updateLogInfo(mainLogId,
				new String[]{"fsuccesscount", "ffailcount", "fisynccount", "fmodifydatefield"},
				new Object[]{cusContext.getSuccessCnt(), cusContext.getFailCnt(), cusContext.getSynCount(), TimeServiceHelper.now()});
	}

	/**
	 * 收尾
	 * @param globalContext 全局上下文
	 * @param cusContext 子类上下文
	 */
	public void finish(IntegrationContext globalContext, IntegrationCusContext cusContext) {
		// The true flag stores the buffer whatever its size, so every detail row is saved before
		// the status shows success.
		this.checkAndSaveDetLog(true);
		this.markLogStatus(IntegrationExecStatus.SUSS);

		handleLog(globalContext, cusContext);
	}

	/**
	 * 处理日志
	 * @param globalContext 全局上下文
	 * @param cusContext 子类上下文
	 */
	public void handleLog(IntegrationContext globalContext, IntegrationCusContext cusContext) {
        // Diagnostic output is on only when the group's signs include "logAllParam"; otherwise
        // nothing is serialized.
        Set<String> logSigns = LogSignHelper.getLogSignByGropNum("DataIntegrationHandler");

        if(logSigns.contains("logAllParam")) {
            String sign = "logAllParam";
            Map<String, Object> logData = new HashMap<>();
            // selDataToLog can be overridden, so subclasses add their own state to the same JSON
            // map before the context is put in.
            selDataToLog(sign, logData);
            logData.put("cusContext", cusContext);
            String logStr = SerializationUtils.toJsonString(logData);
            CommonServiceHelper.handleLog(log, "DataIntegrationHandler"+ "_" + sign, logStr);
        }

	}

	/**
	 * 设置数据集成实体
	 * @param dataIntegration 数据集成实体
	 */
	public void setDataIntegration(AbstractDataIntegration dataIntegration) {
		this.dataIntegration = dataIntegration;
	}

	/**
	 * 获取数据集成实体
	 * @return AbstractDataIntegration
	 */
	public AbstractDataIntegration getDataIntegration() {
		return dataIntegration;
	}

	/**
	 * 获取当前模型ID
	 * @return Long
	 */
	public Long getModelId() {
		// Throws NullPointerException if no scheme has been set.
		return getDataIntegration().getModelid();
	}

	/**
	 * 获取字段值并且转型
	 * @param row 行数据
	 * @param param 上下文
	 * @param fieldStr 字段名称
	 * @return key-value 字段对
	 */
	public Pair<String, String> getFieldValueNotNull(Object row, IntegrationCusContext param, String fieldStr) {
		Pair<String, String> fieldValue = getFieldValue(row, param, fieldStr);
		// Callers never get null: for example DefaultIntegrationHandler always returns null, so
		// "amount" gives the pair ("amount", "").
		if (fieldValue == null) {
			fieldValue = new Pair<>(fieldStr, "");
		}
		return fieldValue;
	}

	/**
	 * 获取字段值
	 * @param row 行数据
	 * @param param 上下文
	 * @param fieldStr 字段名称
	 * @return key-value 字段对
	 */
	abstract Pair<String, String> getFieldValue(Object row, IntegrationCusContext param, String fieldStr);

	public IModelCacheHelper getModelCacheHelper() {
		return modelCacheHelper;
	}

	public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
		this.modelCacheHelper = modelCacheHelper;
	}

	public Map<Long, MemberMapPPO> getMemberMap() {
		// Created empty on first access, so callers get a usable map even before init has loaded
		// the mapping.
		if (memberMap == null) {
			memberMap = new HashMap<>(16);
		}
		return memberMap;
	}

	public Map<String, List<Member>> getMemberFilters() {
		if (memberFilters == null) {
			memberFilters = new HashMap<>(16);
		}
		return memberFilters;
	}

	public Map<String, DataIntegrationDimMap> getDimMap() {
		// Built only once and keyed by dimension target; when two maps share a target, the later
		// one overwrites the earlier. If no scheme is set on the first call, the empty map stays
		// cached and is not rebuilt.
		if (dimMap == null) {
			dimMap = new HashMap<>(16);
			if(dataIntegration != null){
				dataIntegration.getFirstDimMap().forEach(map -> dimMap.put(map.getDimtarget(), map));
			}
		}
		return dimMap;
	}

	public Long getActionId() {
		return actionId;
	}

	/**
	 * 将当前日志标记为指定状态
	 */
	protected void markLogStatus(IntegrationExecStatus execStatus) {
		IntegrationLogHelper.markLogStatus(getMainLogId(), execStatus);
	}

	/**
	 * 添加明细日志
	 * @param logInfo 日志文本信息
	 * @param rowData 行数据
	 * @param cusContext 自定义上下文
	 */
	protected void addDetailLog(String logInfo, Object rowData, IntegrationCusContext cusContext) {
		// With no target, datajson holds only the source text and has no "source:" prefix.
		addDetailLog(logInfo, rowData, null, cusContext);
	}

	/**
	 * 添加明细日志
	 * @param logInfo 日志文本信息
	 * @param rowData 源行数据
	 * @param targetData 目标数据
	 * @param cusContext 上下文
	 */
	protected void addDetailLog(String logInfo, Object rowData, Object targetData, IntegrationCusContext cusContext) {
		Long mainLogId = this.getMainLogId();
		Long integrationId = this.getDataIntegration().getId();

		DynamicObject logDetail = BusinessDataServiceHelper.newDynamicObject("eb_integration_logdet");
		logDetail.set("integration", integrationId);
		logDetail.set("logid", mainLogId);
		// Keeps only the first 200 characters, so a 250-character message is stored as its first
		// 200.
		if (logInfo != null && logInfo.length() > 200) {
			logInfo = logInfo.substring(0, 200);
		}
		logDetail.set("failmsg", logInfo);
		if (targetData == null) {
			logDetail.set("datajson", rowData2Str(rowData));
		} else {
			// The stored form is "source:<row>,target:<target>", with each part turned into text
			// by rowData2Str.
			logDetail.set("datajson", "source:" + rowData2Str(rowData) + ",target:" + rowData2Str(targetData));
		}
		logDetail.set("createdatefield", new Date());
		// The id is generated here because the rows are saved in batches later, not one at a time.
		logDetail.set("id", GlobalIdUtil.genGlobalLongId());
		detailLogObjs.add(logDetail);
		// Rows are only buffered until the list passes 500, so the 501st entry triggers a batch
		// save.
		this.checkAndSaveDetLog(false);
	}

	/**
	 * 将rowData 转换成 字符串
	 * @param rowData 待转换的数据
	 * @return String 转换后的字符
	 */
	private String rowData2Str(Object rowData) {
		String result = null;
		// Strings pass through unchanged, KDCell uses its display text, lists recurse, and any
		// other object is written as JSON.
		if (rowData instanceof String) {
			result = (String) rowData;
		} else if (rowData instanceof KDCell) {
			result = ((KDCell) rowData).toShowStr();
		} else if (rowData instanceof List) {
			StringBuilder sb = new StringBuilder();
			sb.append('[');

			for (Object obj : (List<?>) rowData) {
				sb.append(this.rowData2Str(obj)).append(',');
			}

			// The trailing comma becomes the closing bracket, so ["a","b"] builds "[a,b," and then
			// becomes "[a,b]"; an empty list leaves only "[" and gets "]" appended, giving "[]".
			if (sb.length() > 1) {
				sb.setCharAt(sb.length() - 1, ']');
			} else {
				sb.append(']');
			}

			result = sb.toString();
		} else {
			result = SerializationUtils.toJsonString(rowData);
		}

		return result;
	}

	/**
	 * 校验是否需要将日志入库
	 */
	protected void checkAndSaveDetLog(boolean isEnd) {
		// When isEnd is true, an empty buffer is also passed to save.
		if (isEnd || detailLogObjs.size() > maxDetailLogSize) {
			SaveServiceHelper.save(detailLogObjs.toArray(new DynamicObject[0]));
			// Clearing after each save keeps rows from being saved twice by a later flush.
			detailLogObjs.clear();
		}
	}

	/**
	 * 获取当前主日志ID
	 * @return Long 当前主日志ID
	 */
	protected Long getMainLogId() {
		// The lookup runs once per handler; a cached value, including 0, is returned without
		// querying again, and a null action id leaves the result null.
		if (mainLogId == null && actionId != null) {
			Long integrationSchemeId = this.getDataIntegration().getId();

			// 遍历对应的日志
			List<EbIntegrationLog> logPjByAction = IntegrationLogHelper.getLogPjByAction(actionId);

			for (EbIntegrationLog logObj : logPjByAction) {
				// The first log of the action that belongs to this scheme wins.
				if (logObj.getIntegrationidLong().equals(integrationSchemeId)) {
					mainLogId = logObj.getIdLong();
					break;
				}
			}

			// 不存在时置为0
			if (mainLogId == null) {
				// Caching 0 stops repeated lookups when the action has no log for this scheme.
				mainLogId = 0L;
			}
		}
		return mainLogId;
	}

	/**
	 * A caller that already knows the main log id can set it here and skip the action lookup.
	 */
	public void setMainLogId(Long mainLogId) {
		this.mainLogId = mainLogId;
	}

	/**
	 * 根据传入的上下文参数重新设置总计数量信息
	 * @param cusContext 子类上下文
	 */
	public void selDataCountInfo(IntegrationCusContext cusContext) {
		int failCnt = cusContext.getFailCnt();
		int successCnt = cusContext.getSuccessCnt();
		List sourceRowData = cusContext.getSourceRowData();
		List targetRowData = cusContext.getTargetRowData();
		int sourceDataCount = sourceRowData == null ? 0 : sourceRowData.size();
		int targetDataCount = targetRowData == null ? 0 : targetRowData.size();
		int div = cusContext.getSourceDataCountDiv();
		// Integer division: with 10 source rows, 16 target rows and a divisor of 2, the target
		// becomes 8, so success grows by 8 and failure by 2. A divisor of 5 rows over 2 gives 2.
		// The divisor must not be zero.
		targetDataCount /= div;

		successCnt += targetDataCount;
		failCnt += sourceDataCount - targetDataCount;

		cusContext.setFailCnt(failCnt);
		cusContext.setSuccessCnt(successCnt);
		// The sync count grows by the raw source row count only when the context asks for it.
		if (cusContext.isCalculateSynCount()) {
			cusContext.setSynCount(cusContext.getSynCount() + sourceDataCount);
		}
	}

	/**
	 * 设置对应的数据到日志
	 */
	public void selDataToLog(String logKey, Map<String, Object> logData) {
		// Reads the fields, not the lazy getters, so the values logged are null when they have not
		// been loaded or resolved yet.
		logData.put("membMap", this.memberMap);
		logData.put("actionId",this.actionId);
		logData.put("mainLogId", this.mainLogId);
	}

	/**
	 * 将源单元格数据构造为成员分组
	 * @param cell 源单元格
	 * @param dimNumbers 维度编码集合
	 * @param viewMap 维度编码与视图ID映射集合
	 * @return Map<String, MemberItem>
	 */
	protected Map<String, MemberItem> toMemberItemMap(IKDCell cell, List<String> dimNumbers, Map<String, Long> viewMap) {
		String[] dimMemberNumbers = cell.getMeta().getNumber();
		Map<String, MemberItem> memberGroup = new HashMap<>(dimMemberNumbers.length);
		int index = 0;
		// Dimensions are paired with member numbers by position: for dims [Entity, Account] and
		// numbers ["E1","A1"], Entity maps to E1 and Account to A1. dimNumbers must follow the
		// cell's order and must not be longer than its number array.
		for (String dimNum : dimNumbers) {
			// The view id is null when no map is given or the dimension has no entry.
			Long viewId = viewMap == null ? null : viewMap.get(dimNum);
			MemberItem memberItem = new MemberItem();
			memberItem.setNumberFirst(true);
			memberItem.setMember(true);
			memberItem.setMemberNum(dimMemberNumbers[index]);
			memberItem.setViewId(viewId);
			memberGroup.put(dimNum, memberItem);
			index++;
		}
		return memberGroup;
	}
}
