/*
 * Upgrades old models to the view-member structure by rewriting rows in the epm database and then
 * pushing the resulting members to the OLAP cube. upgradeOldModel skips models whose business
 * models all have view groups, and runs upgradeOneOldModel for each other model in its own
 * transaction, so a failure rolls back only that model. upgradeOneOldModel is a fixed pipeline of
 * checks, backup, cleanup, view-group rebuilding, member copying, tree reshaping and flag fixes.
 * Later steps read maps that earlier steps fill, so the order matters. viewMemberUpgradeByPage and
 * viewMemberUpgradeByAuto are the entry points; the latter is guarded by a one-hour cache flag.
 */
package kd.epm.eb.business.DimensionView;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.datalock.DataLockUpViewService;
import kd.epm.eb.business.dataperm.MemberPermUpViewService;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.eb.olap.service.view.bean.UpgradeDimensionViewMember;
import kd.epm.eb.olap.service.view.bean.UpgradeViewResult;

import org.apache.commons.collections4.CollectionUtils;
import com.google.common.collect.Sets;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import com.google.common.collect.Lists;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import java.text.MessageFormat;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.bgmddatalock.v2.DataLockService;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.olapdao.ConnectionManager;
import kd.epm.eb.common.olapdao.ShrekDataSource;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.DataSourceUtils;
import kd.epm.eb.common.utils.LogStats;
import java.util.Date;
import kd.epm.eb.common.cache.impl.ViewUpMember;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.LinkedList;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.ebupgrades.utils.UpgradesTaskUtil;
import kd.epm.eb.common.enums.DimensionViewGroupEnum;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.base.LanguageUtils;
import com.alibaba.fastjson.JSON;
import java.util.Collection;
import java.util.Objects;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.dataSources.MemberMetadataItem;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.MetadataItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.olap.metadata.MetadataTypes;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.enums.StorageTypeEnum;
import kd.epm.eb.common.shrek.service.ShrekServiceFactory;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.shrek.util.ShrekParamUtils;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.cache.Cache;
import java.util.concurrent.TimeUnit;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.CubeUtils;

/**
 * 维度视图初始化及维度成员升级服务类.
 *
 */
public class ViewMemberUpgradeService {

	public static final Log log = LogFactory.getLog(ViewMemberUpgradeService.class);

	/**
	 * 维度视图成员字段字符串
	 */
	public static final String VIEW_MEMBER_FIELD = "fid,fname,fnumber,fsimplename,fshownumber,fmodelid,fdimensionid,fmemberid,fviewid,faggoprt,flevel,fdseq,flongnumber,fisleaf,fmembersource,fparentid,fenable,fdisable,fmodifydate,fmodifier,fstatus,fshowchildren,fshowself,frefview,fisinnerorg,fisouterorg,fsyncstatus,fsyncdate,fmergernode,fisoffsetentry";
	/**
	 * 老模型升级标识前缀
	 */
	public static final String VIEW_MEMBER_UPGRADE = "view_member_upgrade_";

	public static final String SUCCESS = "success";

	/**
	 * Cache key whose presence marks an automatic upgrade in progress. viewMemberUpgradeByAuto
	 * writes the same literal as both key and value, with a one-hour expiry, and removes it in its
	 * finally block.
	 */
	public static final String AUTO_UPDATE_MODEL_CACHE = "AUTO_UPDATE_MODEL_CACHE";

	/**
	 * 老模型升级方法
	 *
	 * 每个模型在单独的事务中升级，升级失败的模型回滚
	 *
	 * 升级方法包含对老模型视图成员数据的设置，以及老模型和视图关联的实体(维度成员权限、锁定规则等实体)数据的升级
	 *
	 * @param modelIds modelIds
	 * @return 升级结果
	 */
	public static UpgradeViewResult upgradeOldModel(List<Long> modelIds) {
		// Filled by queryModelById in query order. When modelIds is empty, it holds at most 20
		// models whose report type is not "4", newest modification first. The loop below upgrades
		// models in exactly this order.
		List<Long> upgradeModelIds = new ArrayList<>(16);
		Map<Long, Model> modelMap = new HashMap<>(16);
		// queryModelById fills upgradeModelIds and modelMap and returns a result whose
		// already-upgraded list is already populated. The success and fail lists of that same
		// result object are appended to below, so the caller sees all three groups on one object.
		UpgradeViewResult result = queryModelById(modelIds, upgradeModelIds, modelMap);
		// A model counts as already upgraded only when every one of its business models has at
		// least one non-empty view group in t_eb_viewentry. Those ids are skipped rather than
		// upgraded again.
		Set<Long> alreadyUpgradeSet = result.getAlreadyUpgradeModel().stream().map(Model::getId).collect(Collectors.toSet());
		// Computed once per call, so every model upgraded in this run backs up into the same
		// suffixed tables. The stamp has minute resolution, so two runs within the same minute
		// append into the same backup tables.
		String format = getTimeFormat();
		List<Model> successModel = result.getSuccessModel();
		List<Model> failModel = result.getFailModel();
		for (Long tempModelId : upgradeModelIds) {
			if (alreadyUpgradeSet.contains(tempModelId)) {
				continue;
			}
			Model model = modelMap.get(tempModelId);
			// Each model gets its own transaction handle. On failure the handle is marked for
			// rollback, so the model's SQL steps are undone while models already finished keep
			// their changes. try-with-resources closes the handle before the finally block runs.
			try (TXHandle tx = TX.required("BgmdViewMemUpgradeServiceImpl")) {
				try {
					// Any exception from the pipeline, including the KDBizException that a
					// validation step throws, lands in the catch below. It turns the model into a
					// failed entry instead of stopping the loop over the remaining models.
					upgradeOneOldModel(tempModelId, modelMap, format);
					successModel.add(model);
				} catch (Exception e) {
					failModel.add(model);
					tx.markRollback();
					// The log line carries the model's show number (setModelByRow stores
					// fshownumber as the model number) together with the stack trace. This is
					// where a failing model's cause can be found, because the result message holds
					// only numbers and the trace id.
					log.error(VIEW_MEMBER_UPGRADE + "failModel:" + model.getNumber() + "_error:", e);
				}
			} finally {
				// Runs for every attempted model, whether its upgrade succeeded or failed. It asks
				// the "LanguageDimUpgradeService" business service for
				// "beforeExecuteSqlWithResult", passing the model id as a string followed by three
				// nulls.
				DispatchServiceHelper.invokeBizService("epm", "eb", "LanguageDimUpgradeService", "beforeExecuteSqlWithResult", new Object[]{String.valueOf(tempModelId), null, null, null});
			}
			// These cache and rule refreshes run after the transaction has ended, also for failed
			// models. Errors are swallowed on purpose, so a cache problem in one model cannot
			// abort the upgrade of the ones after it.
			try {
				updateModelCache(model);
				clearDataEntityCache();
				RuleRelationService.getInstance().updateOldData(tempModelId,false);
				RuleService.getInstance().deleteRuleFromCacheByModel(tempModelId);
			} catch (Exception e) {
				//do nothing
			}
		}
		// Builds the summary message from up to three sections, each ending with ";". Example:
		// models A and B succeed and C fails, giving "successModel:A,B;failModel:C;". The error
		// message becomes "C;traceId:" followed by the current request's trace id.
		List<Model> alreadyUpgradeModel = result.getAlreadyUpgradeModel();
		StringBuilder stringBuilder = new StringBuilder();
		if (CollectionUtils.isNotEmpty(alreadyUpgradeModel)) {
			List<String> collect = alreadyUpgradeModel.stream().map(Model::getNumber).collect(Collectors.toList());
			stringBuilder.append("alreadyUpgradeModel:").append(StringUtils.join(collect, ",")).append(";");
		}
		if (CollectionUtils.isNotEmpty(successModel)) {
			List<String> collect = successModel.stream().map(Model::getNumber).collect(Collectors.toList());
			stringBuilder.append("successModel:").append(StringUtils.join(collect, ",")).append(";");
		}
		if (CollectionUtils.isNotEmpty(failModel)) {
			List<String> collect = failModel.stream().map(Model::getNumber).collect(Collectors.toList());
			String failModelStr = StringUtils.join(collect, ",");
			stringBuilder.append("failModel:").append(failModelStr).append(";");
			String traceId = RequestContext.get().getTraceId();
			// The error message is set only when something failed. viewMemberUpgradeByPage and
			// viewMemberUpgradeByAuto show this text to the user, while the full summary goes to
			// the log and to the message field.
			result.setErrorMessage(failModelStr + ";traceId:" + traceId);
		}
		log.info(VIEW_MEMBER_UPGRADE + stringBuilder);
		// Overwrites the initial "success" message that queryModelById set, even when the summary
		// is empty (for example, no models were found).
		result.setMessage(stringBuilder.toString());
		return result;
	}

	/**
	 * 升级单个老模型方法
	 * @param modelId 模型ID
	 * @param modelMap 模型ID对应的模型
	 * @param format 备份数据使用的时间格式
	 */
	private static void upgradeOneOldModel(Long modelId, Map<Long, Model> modelMap, String format) {
		// Every helper below builds IN lists from an object array. A one-element array lets those
		// helpers, which accept several models, work on just this model.
		Object[] modelIdArray = Collections.singletonList(modelId).toArray();

		//1.模型升级前置校验
		checkBussModelHasViewDimNotSelView(modelIdArray);

		// Taken from the map that queryModelById filled. The report type read next decides between
		// the short path for type "4" and the full pipeline.
		Model model = modelMap.get(modelId);
		//模型类型是EB多维模型
		boolean isEb = "4".equals(model.getReportType());

		//2.模型数据备份
		if (!isEb) {
			// Backup runs before any delete or update, so the copied rows reflect the state before
			// the upgrade. Because it runs inside the same transaction, a later failure rolls back
			// the backup inserts as well.
			backupHistoryData(modelId, format);
		}

		//3.更新成员显示编码
		updateShowNumberByModelIdArray(modelIdArray);

		//EB多维模型只删除维度视图
		if (isEb) {
			// Report type "4" models get show numbers refreshed and their dimension views deleted,
			// then leave the method. None of the view-member steps below, nor the OLAP sync, run
			// for them.
			SqlBuilder sqlBuilderDelEbDimView = new SqlBuilder();
			sqlBuilderDelEbDimView.append("delete from t_eb_dimensionview where fmodelid = ?", modelId);
			DB.execute(DBRoute.of("epm"), sqlBuilderDelEbDimView);
			return;
		}
		//4.数据清理，清理数据表中老模型自动生成的机制视图预置视图成员
		SqlBuilder sqlBuilderDelPresetViewMem = new SqlBuilder();
		// Removes every view member of views with source '1' in this model. insertPresetViewMember
		// rebuilds those preset views later directly from the member tables.
		sqlBuilderDelPresetViewMem.append("delete from t_eb_viewmember where fmodelid = ? and fviewid in (select fid from t_eb_dimensionview where fmodelid = ? and fsource = '1')", modelId, modelId);
		DB.execute(DBRoute.of("epm"), sqlBuilderDelPresetViewMem);

		//5.数据清理，清理数据表中老模型机制视图分组
		SqlBuilder sqlBuilderDelDimViewGroupMem = new SqlBuilder();
		// Deletes all view groups of the model. insertDimensionViewGroup recreates exactly one
		// group per base view, so no older group survives into the new structure.
		sqlBuilderDelDimViewGroupMem.append("delete from t_eb_dimensionview_group where fmodelid = ?", modelId);
		DB.execute(DBRoute.of("epm"), sqlBuilderDelDimViewGroupMem);

		//6.数据查询，查询模型维度及CT维度
		Map<Long, Long> ctDimensionMapByModel = new HashMap<>(16);
		// key-modelId val-Map key-dimensionId val-dimension
		Map<Long, Map<Long, Dimension>> dimensionMapByModel = getDimensionMapByModel(modelIdArray, ctDimensionMapByModel);
		// key-modelId val-map key-dimensionId val-viewRootViewMemberId
		Map<Long, Map<Long, Long>> dimensionRootByModel = new HashMap<>(16);

		//7.数据清理，清理CT维度的视图成员
		delCtDimViewMember(dimensionMapByModel);

		//8.数据清理，清理其他一级维度成员,并记录视图根节点成员ID
		delOtherLevelOneDimMember(dimensionMapByModel, dimensionRootByModel);

		//9.数据清理，视图存在多个根节点成员时，删除多余的根节点成员
		delRedundantRootViewMember(dimensionMapByModel);

		//10.更新视图根节点成员编码
		updateRootViewMemberNumber(dimensionMapByModel, dimensionRootByModel);

		//按基础视图记录的维度视图数据
		Map<Long, Map<Long, Map<String, Object>>> dimViewMapByBaseView = new HashMap<>(16);
		//用于表t_eb_viewentry修改，key-modelId val-Map key-dimId val-预置视图ID
		Map<Long, Map<Long, Long>> dimPresetViewByModelMap = new HashMap<>(16);
		//key-modelId val-Map key-dimId val-viewIds
		Map<Long, Map<Long, List<Long>>> dimViewsByModelMap = new HashMap<>(16);
		//预置视图的基础视图数据 key-modelId val-Map key-dimId val-基础视图数据
		Map<Long, Map<Long, List<Map<String, Object>>>> dimPresetBaseViewsByModelMap = new HashMap<>(16);

		//10.数据查询，查询基础视图对应的分析视图，并填充上面的数据
		Map<Long, List<Long>> baseAnalViewMap = getBaseAnalViewsMap(modelIdArray, dimensionMapByModel, dimViewMapByBaseView,
				dimPresetViewByModelMap, dimViewsByModelMap, dimPresetBaseViewsByModelMap);
		//预置视图与基础视图的对应关系
		Map<Long, List<Long>> presetBaseViewsMap = getPresetBaseViewsMap(dimPresetBaseViewsByModelMap);

		//11.数据插入，根据基础视图ID创建视图分组
		Map<Long, Long> viewGroupMap = new HashMap<>(16);
		// Creates one group per base view and records base view id → new group id in viewGroupMap.
		// Steps 12 and 13 look groups up by base view id through this map.
		insertDimensionViewGroup(dimViewMapByBaseView, viewGroupMap, dimensionMapByModel);

		//12.数据插入，插入业务模型引用的视图分组
		Map<Long, Map<Long, Long>> bizModelRefDimView = insertBusinessModelViewGroup(modelIdArray, viewGroupMap);

		//13.更新t_eb_viewentry中CT维度的视图分组
		List<Object[]> updateViewEntryList = new ArrayList<>(16);
		// For each model, the group of the change-type dimension's preset view is written into
		// t_eb_viewentry. The update matches only on fdimensionid, so every view entry row of that
		// change-type dimension points to that group.
		ctDimensionMapByModel.forEach((tempModel, ctDim) -> {
			Map<Long, Long> dimViewMap = dimPresetViewByModelMap.get(tempModel);
			Long baseView = dimViewMap.get(ctDim);
			updateViewEntryList.add(new Object[]{viewGroupMap.get(baseView), ctDim});
		});
		// Parameters are {group id, dimension id}, matching "set fviewgroupid = ? where
		// fdimensionid = ?".
		viewEntryUpdateRowsByDimId("t_eb_viewentry", updateViewEntryList);

		//14.删除CT维度非预置的视图分组
		Map<Long, Long> ctDimViewGroupMap = new HashMap<>(16);
		// Change-type dimension ids of all models in this run, used as the IN list for the next
		// two steps.
		Object[] ctDimArray = ctDimensionMapByModel.values().toArray();
		// Step 11 has just created one group for every change-type base view. This call keeps the
		// group with source "1" per model in ctDimViewGroupMap and deletes the others with their
		// language rows. resetCtDimViewGroup then points every change-type view at the kept group.
		delCtDimNotPresetViewGroup(ctDimViewGroupMap, ctDimArray);

		//15.重置CT维度的视图分组
		resetCtDimViewGroup(ctDimViewGroupMap, ctDimArray);

		//16.数据查询并迁移预置视图成员
		insertPresetViewMember(modelIdArray, dimPresetViewByModelMap);

		//数据查询，从机制视图中迁移数据到分析视图中
		//17.数据查询，老模型机制视图的所有成员
		Map<Long, Map<Long, List<UpgradeDimensionViewMember>>> ctViewMembersMapByModel = getCtMemberMapByModel(modelIdArray);
		//18.遍历机制视图，修改后插入到分析视图
		insertCtViewMembers(ctDimensionMapByModel, dimViewsByModelMap, ctViewMembersMapByModel, presetBaseViewsMap);

		//19.数据查询，视图ID对应的视图成员数据，组成树结构
		Map<Long, List<UpgradeDimensionViewMember>> dimViewMemberMapByViewId = getDimensionViewMemberMap(modelIdArray);
		// Two indexes over the same node objects per view: one by view member id and one by member
		// id. Changing a node through one index is visible through the other, and
		// upgradeAnalViewMember relies on that.
		Map<Long, Map<Long, UpgradeDimensionViewMember>> allViewMemIdDimViewMemberMapByViewId = new HashMap<>(16);
		Map<Long, Map<Long, UpgradeDimensionViewMember>> allMemIdDimViewMemberMapByViewId = new HashMap<>(16);
		for (Map.Entry<Long, List<UpgradeDimensionViewMember>> entry : dimViewMemberMapByViewId.entrySet()) {
			Long viewId = entry.getKey();
			// Linked maps keep the depth-first order that buildDimViewMemberTree produces.
			// upgradeAnalViewMember later picks the first level-1 entry of these maps as a view's
			// root.
			Map<Long, UpgradeDimensionViewMember> allViewMemIdDimViewMemberMap = allViewMemIdDimViewMemberMapByViewId.computeIfAbsent(viewId, k -> Maps.newLinkedHashMapWithExpectedSize(16));
			Map<Long, UpgradeDimensionViewMember> allMemIdDimViewMemberMap = allMemIdDimViewMemberMapByViewId.computeIfAbsent(viewId, k -> Maps.newLinkedHashMapWithExpectedSize(16));
			// Links each member to its parent within the view before filling the two maps. Members
			// whose parent id is not found in the view end up in neither map.
			buildDimViewMemberTree(entry.getValue(), allViewMemIdDimViewMemberMap, allMemIdDimViewMemberMap);
		}

		//20.升级中需补充的成员 key-number
		Map<String, UpgradeDimensionViewMember> addMemberMapByNumber = new HashMap<>(16);
		// K-viewId Val-需修改末级标识的成员ID
		Map<Long, Set<Long>> changeIsLeafMap = new HashMap<>(16);
		//21.分析视图成员数据转换
		upgradeAnalViewMember(dimViewMapByBaseView, baseAnalViewMap, allViewMemIdDimViewMemberMapByViewId,
				allMemIdDimViewMemberMapByViewId, addMemberMapByNumber, changeIsLeafMap);

		//补充缺失的层级成员
		insertViewNotLeafMember(dimensionMapByModel, addMemberMapByNumber);

		//22.数据调整：更新基础视图成员来源
		updateBaseViewMemberSource(dimViewMapByBaseView, allViewMemIdDimViewMemberMapByViewId, dimensionMapByModel);

		//23.数据调整：更新分析视图成员来源
		updateAnalViewMemberSource(dimViewMapByBaseView, baseAnalViewMap, allViewMemIdDimViewMemberMapByViewId, dimensionMapByModel);

		//24.数据查询，查询模型下的数据集
		//key-modelId val-datasets
		Set<Long> queryDatasetSet = new HashSet<>(16);
		// Also collects every dataset id into queryDatasetSet, which handleDatasetDims then uses
		// as its IN list.
		Map<Long, List<Dataset>> datasetMapByModel = getDatasetMapByModel(modelIdArray, queryDatasetSet);
		//25.数据调整：处理数据集维度
		handleDatasetDims(queryDatasetSet, datasetMapByModel);

		//26.数据调整：处理数据集视图
		handleDatasetViews(datasetMapByModel);

		//查询模型下所有视图成员，并记录每个视图的最大层级
		Map<Long, List<Member>> alreadyViewMemberMapByView = new HashMap<>(16);
		// Filled by getAllViewMemberByModel with the highest level seen per view, starting from 1.
		// updateViewMemberLongNumber iterates levels 1 to this value.
		Map<Long, Integer> maxLevelMapByViewId = new HashMap<>(16);
		Map<Long, Member> alreadyViewMemberMapByViewMemId = new HashMap<>(16);
		// Reads view members only now, after the inserts, deletes and relocations of the earlier
		// steps, so long numbers, leaf flags and the cube sync work on the upgraded rows.
		getAllViewMemberByModel(modelIdArray, alreadyViewMemberMapByView, maxLevelMapByViewId, alreadyViewMemberMapByViewMemId);

		//27.数据调整：更新视图成员的长编码
		updateViewMemberLongNumber(alreadyViewMemberMapByView, maxLevelMapByViewId, dimPresetViewByModelMap);

		//28.数据调整：修改成员的末级标识
		updateViewMemberChangeIsLeaf(changeIsLeafMap, alreadyViewMemberMapByView);

		//29.数据调整：修改所有分析视图成员的引用视图
		Long ctDimPresetViewId = getCtDimPresetViewId(modelId, dimensionMapByModel, dimPresetViewByModelMap);
		// ctDimPresetViewId decides which preset view uses inner instead of outer references in
		// updateViewMemberRefView. It is 0 when the model has no change-type preset view.
		updateViewMemberRefView(modelIdArray, baseAnalViewMap, presetBaseViewsMap, ctDimPresetViewId);

		//按视图构建成员树
		Map<Long, List<Member>> alreadyViewMemberHasChildMapByView = new HashMap<>(16);
		// Turns each view's flat list into a parent-linked tree and returns it in depth-first
		// order. The permission upgrade and updateDimension consume these ordered lists.
		for (Map.Entry<Long, List<Member>> entry : alreadyViewMemberMapByView.entrySet()) {
			alreadyViewMemberHasChildMapByView.put(entry.getKey(), buildViewMemberTree(entry.getValue()));
		}

		//30.数据调整：更新分析视图成员末级标识
		updateAnalLeaf(modelIdArray);

		//31.数据调整：处理视图成员多语言
		handleViewMemberLang(modelIdArray);

		//32.数据调整：升级视图成员权限
		MemberPermUpViewService.update(dimPresetBaseViewsByModelMap, dimensionMapByModel, alreadyViewMemberHasChildMapByView, bizModelRefDimView, dimPresetViewByModelMap, modelId);

		//33 更新锁定数据
		DataLockUpViewService.update(dimViewMapByBaseView, dimensionMapByModel, modelId);

		//34.OLAP数据同步
		handleOlapSync(modelMap, dimensionMapByModel, datasetMapByModel, alreadyViewMemberMapByViewMemId, alreadyViewMemberHasChildMapByView);
	}

	/**
	 * 视图存在多个根节点成员时，删除编码等于维度编码的根节点成员；维度不存在时删除全部根节点成员
	 * @param dimensionMapByModel key-modelId val-Map key-dimensionId val-dimension
	 */
	private static void delRedundantRootViewMember(Map<Long, Map<Long, Dimension>> dimensionMapByModel) {
		// Nothing to do without the dimension map, since the decision below needs each view's
		// dimension number.
		if (dimensionMapByModel == null) {
			return;
		}
		Map<Long, Map<Long, Set<UpgradeDimensionViewMember>>> viewRootViewMemberMapByModel = new HashMap<>(16);
		Set<Long> modelIdSet = dimensionMapByModel.keySet();
		SqlBuilder sqlBuilderRootViewMember = new SqlBuilder();
		// Loads every level-1 view member of the models, grouped per model and view, so views with
		// more than one root can be found.
		sqlBuilderRootViewMember.append("select ").append("fid,fnumber,fmodelid,fdimensionid,fviewid");
		sqlBuilderRootViewMember.append(" from t_eb_viewmember where").appendIn("fmodelid", modelIdSet.toArray())
				.append("and flevel = ?", 1);
		DataSet rowsRootViewMember = queryDatasetBySql(sqlBuilderRootViewMember, "queryRootViewMember");
		if (rowsRootViewMember != null && !rowsRootViewMember.isEmpty()) {
			while (rowsRootViewMember.hasNext()) {
				Row row = rowsRootViewMember.next();
				Long id = row.getLong("fid");
				Long modelId = row.getLong("fmodelid");
				Long dimId = row.getLong("fdimensionid");
				Long viewId = row.getLong("fviewid");
				String number = row.getString("fnumber");

				// Grouped by model, then view. Each set holds the roots of one view, and the size
				// check below relies on that grouping.
				Map<Long, Set<UpgradeDimensionViewMember>> viewRootViewMemberMap = viewRootViewMemberMapByModel.computeIfAbsent(modelId, k-> new HashMap<>(16));
				Set<UpgradeDimensionViewMember> rootViewMemSet = viewRootViewMemberMap.computeIfAbsent(viewId, k-> new HashSet<>(16));
				UpgradeDimensionViewMember rootViewMem = new UpgradeDimensionViewMember();
				rootViewMem.setViewMemberId(id);
				rootViewMem.setNumber(number);
				rootViewMem.setModel(modelId);
				rootViewMem.setDimension(dimId);
				rootViewMem.setView(viewId);
				rootViewMemSet.add(rootViewMem);
			}
		}
		//待删除的视图成员ID
		Set<Long> delIdSet = new HashSet<>(16);
		for (Map.Entry<Long, Map<Long, Set<UpgradeDimensionViewMember>>> entry : viewRootViewMemberMapByModel.entrySet()) {
			Long modelId = entry.getKey();
			Map<Long, Dimension> dimensionMap = dimensionMapByModel.get(modelId);
			Map<Long, Set<UpgradeDimensionViewMember>> viewRootMemberMap = entry.getValue();
			for (Map.Entry<Long, Set<UpgradeDimensionViewMember>> setEntry : viewRootMemberMap.entrySet()) {
				Set<UpgradeDimensionViewMember> viewRootViewMemSet = setEntry.getValue();
				//只有一个根节点成员时不处理
				if (viewRootViewMemSet.size() == 1) {
					continue;
				}
				// All roots in a set come from the same view and therefore share a dimension, so
				// the first root's dimension id stands for the whole set.
				Dimension dimension = dimensionMap.get(viewRootViewMemSet.iterator().next().getDimension());
				// The map only holds non-system dimensions plus entity, internal company and
				// change type. For a view of any other dimension with several roots, every root is
				// deleted.
				if (dimension == null) {
					delIdSet.addAll(viewRootViewMemSet.stream().map(DimensionViewMember::getViewMemberId)
							.collect(Collectors.toSet()));
					continue;
				}
				for (UpgradeDimensionViewMember upgradeDimensionViewMember : viewRootViewMemSet) {
					// Only roots whose number equals the dimension number are removed, and other
					// roots stay. Example: roots "Entity" and "E01" in an Entity view leaves only
					// "E01", which step 10 then renames to "Entity".
					if (upgradeDimensionViewMember.getNumber().equals(dimension.getNumber())) {
						delIdSet.add(upgradeDimensionViewMember.getViewMemberId());
					}
				}
			}
		}
		if (CollectionUtils.isNotEmpty(delIdSet)) {
			SqlBuilder sqlBuilderDelOtherRootViewMem = new SqlBuilder();
			// One delete for all collected ids across models and views; skipped when the set is
			// empty.
			sqlBuilderDelOtherRootViewMem.append("delete from t_eb_viewmember where").appendIn("fid", delIdSet.toArray());
			DB.execute(DBRoute.of("epm"), sqlBuilderDelOtherRootViewMem);
		}
	}

    /**
     * 处理视图成员多语言
     */
    private static void handleViewMemberLang(Object[] modelIdArray) {
        // The four member tables whose language rows feed view member names. Each is read with its
        // "_l" table.
        Set<String> tableSet = Sets.newHashSet("t_eb_structofent",
                "t_eb_structofchangetype",
                "t_eb_structoficentity",
                "t_eb_structofdefined");
        Map<Long, Map<String, String>> dimRootNameLangMap = new HashMap<>(16);
        Map<Long, Map<String, String>> dimRootSimpleNameLangMap = new HashMap<>(16);
        Map<Long, Map<String, String>> nameLangMap = new HashMap<>(16);
        Map<Long, Map<String, String>> simpleNameLangMap = new HashMap<>(16);
        for (String table : tableSet) {
            String langTable = table + "_l";
            //查询成员表及其多语言
            SqlBuilder sqlBuilderMemberLang = new SqlBuilder();
            sqlBuilderMemberLang.append("select ");
            sqlBuilderMemberLang.append("a.fid as fid,a.fdimensionid as fdimensionid,a.flevel as flevel,b.fname as fname,b.fsimplename as fsimplename,b.flocaleid as flocaleid");
            // The left join limits language rows to three locales. A member with no language row
            // still comes back, with null name and locale, and is then ignored by the emptiness
            // checks.
            sqlBuilderMemberLang.append(" from ").append(table).append(" a left join ").append(langTable).append(" b on b.fid = a.fid and b.flocaleid in ('zh_CN','zh_TW','en_US') where ");
            sqlBuilderMemberLang.appendIn("a.fmodelid", modelIdArray);
            DataSet rowsMemberLang = queryDatasetBySql(sqlBuilderMemberLang, "queryMemberLang");
            if (rowsMemberLang == null || rowsMemberLang.isEmpty()) {
                continue;
            }
            //组装各个多语言
            while (rowsMemberLang.hasNext()) {
                Row row = rowsMemberLang.next();
                Long id = row.getLong("fid");
                String localeId = row.getString("flocaleid");
                String name = row.getString("fname");
                Integer level = row.getInteger("flevel");
                Long dimId = row.getLong("fdimensionid");
                // Names are kept per member id and locale. For level-1 members they are also kept
                // per dimension id, as a fallback for view roots. If a dimension had several
                // level-1 members, the last row read wins.
                if (StringUtils.isNotEmpty(name)) {
                    Map<String, String> nameMap = nameLangMap.computeIfAbsent(id, k -> new HashMap<>(16));
                    nameMap.put(localeId, name);
                    if (level == 1) {
                        Map<String, String> dimRootNameMap = dimRootNameLangMap.computeIfAbsent(dimId, k -> new HashMap<>(16));
                        dimRootNameMap.put(localeId, name);
                    }
                }
                String simpleName = row.getString("fsimplename");
                // Simple names are collected independently of names, so a locale can have a simple
                // name without a name and the other way round.
                if (StringUtils.isNotEmpty(simpleName)) {
                    Map<String, String> simpleNameMap = simpleNameLangMap.computeIfAbsent(id, k -> new HashMap<>(16));
                    simpleNameMap.put(localeId, simpleName);
                    if (level == 1) {
                        Map<String, String> dimRootSimpleNameMap = dimRootSimpleNameLangMap.computeIfAbsent(dimId, k -> new HashMap<>(16));
                        dimRootSimpleNameMap.put(localeId, simpleName);
                    }
                }
            }
        }
        //查询t_eb_viewmember已有多语言，这批多语言不需要处理
        SqlBuilder sqlBuilderViewMemberLang = new SqlBuilder();
        sqlBuilderViewMemberLang.append("select ");
        sqlBuilderViewMemberLang.append("b.fid as fid,b.flocaleid as flocaleid");
        sqlBuilderViewMemberLang.append(" from ").append("t_eb_viewmember a left join t_eb_viewmember_l").append(" b on b.fid = a.fid where ");
        sqlBuilderViewMemberLang.appendIn("a.fmodelid", modelIdArray);
        DataSet rowsViewMemberLang = queryDatasetBySql(sqlBuilderViewMemberLang, "queryAllViewMemberLang");
        Set<String> existSet = new HashSet<>(16);
        if (rowsViewMemberLang != null && !rowsViewMemberLang.isEmpty()) {
            while (rowsViewMemberLang.hasNext()) {
                Row row = rowsViewMemberLang.next();
                Long id = row.getLong("fid");
                String localeId = row.getString("flocaleid");
                existSet.add(id + "_" + localeId);
            }
        }
        //查询t_eb_viewmember，判断是否需要处理t_eb_viewmember_l
        SqlBuilder sqlBuilderAllViewMember = new SqlBuilder();
        sqlBuilderAllViewMember.append("select ");
        sqlBuilderAllViewMember.append("fid,fmemberid,flevel,fdimensionid");
        sqlBuilderAllViewMember.append(" from ").append("t_eb_viewmember where");
        sqlBuilderAllViewMember.appendIn("fmodelid", modelIdArray);
        DataSet rowsMemberLang = queryDatasetBySql(sqlBuilderAllViewMember, "queryAllViewMember");
        // Every view member is checked against these three locales. A row is inserted only for
        // locales that have a name or a simple name.
        Set<String> localeIdSet = Sets.newHashSet("zh_CN", "en_US", "zh_TW");
        List<Object[]> insertViewMemberLangList = new ArrayList<>(16);
        if (rowsMemberLang != null && !rowsMemberLang.isEmpty()) {
            while (rowsMemberLang.hasNext()) {
                Row row = rowsMemberLang.next();
                Long id = row.getLong("fid");
                Long memId = row.getLong("fmemberid");
                Integer level = row.getInteger("flevel");
                Long dimId = row.getLong("fdimensionid");
                for (String localeId : localeIdSet) {
                    //判断多语言表是否已存在
                    if (existSet.contains(id + "_" + localeId)) {
                        continue;
                    }
                    String name = "";
                    String simpleName = "";
                    // Looks up names by the view member's member id. This works because view
                    // members point at rows of the member tables read above.
                    if (nameLangMap.containsKey(memId)) {
                        name = nameLangMap.get(memId).getOrDefault(localeId, "");
                    }
                    if (simpleNameLangMap.containsKey(memId)) {
                        simpleName = simpleNameLangMap.get(memId).getOrDefault(localeId, "");
                    }
                    // A missing name or simple name is written as an empty string in that locale's
                    // row. Only when both are empty does the code fall back to the dimension-level
                    // names below.
                    if (StringUtils.isNotEmpty(name) || StringUtils.isNotEmpty(simpleName)) {
                        // One id per generated row, requested one at a time from the
                        // "t_eb_viewmember_l" id sequence.
                        String[] idLa = DBServiceHelper.genStringIds("t_eb_viewmember_l", 1);
                        Object[] insertViewMemberLang = new Object[5];
                        insertViewMemberLang[0] = idLa[0];
                        insertViewMemberLang[1] = id;
                        insertViewMemberLang[2] = localeId;
                        insertViewMemberLang[3] = name;
                        insertViewMemberLang[4] = simpleName;
                        insertViewMemberLangList.add(insertViewMemberLang);
                    } else {
                        // Fallback only for level-1 view members. These take the names of their
                        // dimension's level-1 member, for example a renamed view root whose member
                        // id has no language entry.
                        if (level == 1) {
                            if (dimRootNameLangMap.containsKey(dimId)) {
                                name = dimRootNameLangMap.get(dimId).getOrDefault(localeId, "");
                            }
                            if (dimRootSimpleNameLangMap.containsKey(dimId)) {
                                simpleName = dimRootSimpleNameLangMap.get(dimId).getOrDefault(localeId, "");
                            }
                            if (StringUtils.isNotEmpty(name) || StringUtils.isNotEmpty(simpleName)) {
                                String[] idLa = DBServiceHelper.genStringIds("t_eb_viewmember_l", 1);
                                Object[] insertViewMemberLang = new Object[5];
                                insertViewMemberLang[0] = idLa[0];
                                insertViewMemberLang[1] = id;
                                insertViewMemberLang[2] = localeId;
                                insertViewMemberLang[3] = name;
                                insertViewMemberLang[4] = simpleName;
                                insertViewMemberLangList.add(insertViewMemberLang);
                            }
                        }
                    }
                }
            }
        }
        // Five columns, in the same order as each row array. insertRows does nothing when the list
        // is empty.
        insertRows("fpkid,fid,flocaleid,fname,fsimplename", "t_eb_viewmember_l", insertViewMemberLangList);
    }

    /**
     * 更新叶子节点
     */
    private static void updateAnalLeaf(Object[] modelIdArray) {
        SqlBuilder sqlBuilderViewMember = new SqlBuilder();
        sqlBuilderViewMember.append("select fid from t_eb_viewmember where");
        sqlBuilderViewMember.appendIn("fmodelid", modelIdArray);
        // Picks level-2 view members whose fmembersource is "1". Only their leaf and show flags
        // are recomputed here.
        sqlBuilderViewMember.append("and flevel = ? and fmembersource = ?", new Object[]{2, "1"});
        DataSet rowsViewMember = queryDatasetBySql(sqlBuilderViewMember, "queryLevel2ViewMem");
        Set<Long> viewMemberIdSet = new HashSet<>(16);
        if (rowsViewMember == null || rowsViewMember.isEmpty()) {
            return;
        }
        while (rowsViewMember.hasNext()) {
            Row row = rowsViewMember.next();
            Long id = row.getLong("fid");
            viewMemberIdSet.add(id);
        }
        // Guards the IN list built from this set in the next query.
        if (viewMemberIdSet.isEmpty()) {
            return;
        }
        SqlBuilder sqlBuilderViewMember2 = new SqlBuilder();
        sqlBuilderViewMember2.append("select fid,fparentid from t_eb_viewmember where");
        sqlBuilderViewMember2.appendIn("fmodelid", modelIdArray);
        sqlBuilderViewMember2.append("and");
        // Any row whose parent is one of the picked members proves that member has children.
        sqlBuilderViewMember2.appendIn("fparentid", viewMemberIdSet.toArray());
        DataSet rowsViewMember2 = queryDatasetBySql(sqlBuilderViewMember2, "queryByParentViewMem");
        Set<Long> hasChildViewMemSet = new HashSet<>(16);
        if (rowsViewMember2 != null && !rowsViewMember2.isEmpty()) {
            while (rowsViewMember2.hasNext()) {
                Row row = rowsViewMember2.next();
                Long parentId = row.getLong("fparentid");
                hasChildViewMemSet.add(parentId);
            }
        }
        List<Object[]> viewMemberAnalLeafUpdateParams = new ArrayList<>(16);
        for (Long id : viewMemberIdSet) {
            if (hasChildViewMemSet.contains(id)) {
                // Values follow "set fisleaf = ?, fshowchildren = ?, fshowself = ? where fid = ?".
                // A member with children gets "0","1","1", and a childless one gets "1","0","1".
                viewMemberAnalLeafUpdateParams.add(new Object[]{"0", "1", "1", id});
            } else {
                viewMemberAnalLeafUpdateParams.add(new Object[]{"1", "0", "1", id});
            }
        }
        viewMemberAnalLeafUpdateRows("t_eb_viewmember", viewMemberAnalLeafUpdateParams);
    }

    /**
     * 获取变动类型预置方案id
     */
    private static Long getCtDimPresetViewId(Long modelId, Map<Long, Map<Long, Dimension>> dimensionMapByModel, Map<Long, Map<Long, Long>> dimPresetViewByModelMap) {
        // Stays 0 when the model has no dimension numbered like the change-type dimension.
        Long ctDimId = 0L;
        //获取这个模型下的所有维度
        Map<Long, Dimension> dimensionMap = dimensionMapByModel.get(modelId);
        //只会有一个变动类型维度，找到变动类型维度id
        for (Map.Entry<Long, Dimension> entry : dimensionMap.entrySet()) {
            // The loop stops at the first dimension whose number matches the change-type number.
            if (entry.getValue().getNumber().equals(SysDimensionEnum.ChangeType.getNumber())) {
                ctDimId = entry.getKey();
                break;
            }
        }
        //获取这个模型预置维度方案
        Map<Long, Long> presetViewMap = dimPresetViewByModelMap.get(modelId);
        //获取预置模型下的变动类型维度预置方案id
        Long ctDimPresetViewId = presetViewMap.getOrDefault(ctDimId, 0L);
        return ctDimPresetViewId;
    }


    /**
     * 删除现在变动类型维度成员
     */
    private static void delCtDimViewMember(Map<Long, Map<Long, Dimension>> dimensionMapByModel) {
        if (dimensionMapByModel == null) {
            return;
        }
        dimensionMapByModel.forEach((tempModelId, dimensionMap) -> {
            for (Dimension dimension : dimensionMap.values()) {
                // Only the change-type dimension is cleared. Its view members are rebuilt from
                // t_eb_structofchangetype by insertCtViewMembers.
                if (!dimension.getNumber().equals(SysDimensionEnum.ChangeType.getNumber())) {
                    continue;
                }
                executeDelCtDimViewMember(tempModelId, dimension);
            }
        });
    }

    /**
     * 删除现在变动类型维度成员操作
     */
    private static void executeDelCtDimViewMember(Long tempModelId, Dimension dimension) {
        SqlBuilder sqlBuilderDelCtMem = new SqlBuilder();
        // Deletes every view member of that dimension in every view of the model, preset or not.
        sqlBuilderDelCtMem.append("delete from t_eb_viewmember where fmodelid = ? and fdimensionid = ?", new Object[]{tempModelId, dimension.getId()});
        DB.execute(DBRoute.of("epm"), sqlBuilderDelCtMem);
    }

    /**
     * 检查业务模型中有视图的维度是否都设置了视图
     */
    private static void checkBussModelHasViewDimNotSelView(Object[] modelIdArray) {
        SqlBuilder sqlBuilderBussModelViewEntry = new SqlBuilder();
        // Left joins give one row per view entry of each business model of these models. A
        // business model without entries yields a row with null dimension number and view.
        sqlBuilderBussModelViewEntry.append("select a.fnumber bussnumber, c.fviewid viewid, b.fnumber dimnumber from t_eb_businessmodel a left join t_eb_viewentry c on c.fid=a.fid");
        sqlBuilderBussModelViewEntry.append(" left join t_eb_dimension b on b.fid=c.fdimensionid where");
        sqlBuilderBussModelViewEntry.appendIn("a.fmodelid", modelIdArray);
        DataSet rows = queryDatasetBySql(sqlBuilderBussModelViewEntry, "queryBusinessView");
        Map<String, Set<String>> notViewBussModelMap = new HashMap<>(16);
        if (rows == null || rows.isEmpty()) {
            return;
        }
        while (rows.hasNext()) {
            Row row = rows.next();
            String bussNumber = row.getString("bussnumber");
            String dimNumber = row.getString("dimnumber");
            Long view = row.getLong("viewid");
            // A dimension is reported when it is not in View.NoViewDimNums, is not the change-type
            // dimension, and its view entry has an empty view id.
            if (!View.NoViewDimNums.contains(dimNumber)
                    && !SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)
                    && IDUtils.isEmptyLong(view)) {
                Set<String> notViewDim = notViewBussModelMap.computeIfAbsent(bussNumber, k -> Sets.newHashSetWithExpectedSize(16));
                notViewDim.add(dimNumber);
            }
        }
        if (!notViewBussModelMap.isEmpty()) {
            // Thrown before any data is changed. The message lists business model number →
            // dimension numbers as JSON, and upgradeOldModel records the model as failed.
            throw new KDBizException(ResManager.loadResFormat("存在业务模型有视图的维度没有设置视图，请检查。业务模型及对应维度详情：%1", "ViewMemberUpgradeService_7", "epm-eb-business", new Object[]{JsonUtils.getJsonString(notViewBussModelMap)}));
        }
    }

    /**
     * 删除编码与维度编码不同的一级维度成员，并记录维度根成员
     */
    private static void delOtherLevelOneDimMember(Map<Long, Map<Long, Dimension>> dimensionMapByModel, Map<Long, Map<Long, Long>> dimensionRootByModel) {
        if (dimensionMapByModel == null) {
            return;
        }
        dimensionMapByModel.forEach((tempModelId, dimensionMap) -> {
            for (Dimension dimension : dimensionMap.values()) {
                String memberTable = dimension.getMemberTable();
                String memberTableL = memberTable + "_l";
                //查询一级成员
                SqlBuilder sqlBuilderMember = new SqlBuilder();
                // Reads the dimension's level-1 rows from its own member table, filtered by model
                // and dimension.
                sqlBuilderMember.append("select fid,fnumber from").append(memberTable).append("where fmodelid = ? and fdimensionid = ? and flevel = 1", new Object[]{tempModelId, dimension.getId()});
                DataSet rowsMember = queryDatasetBySql(sqlBuilderMember, "queryLevel1Mem");
                Set<Long> delIdSet = new HashSet<>(16);
                if (rowsMember == null || rowsMember.isEmpty()) {
                    continue;
                }
                while (rowsMember.hasNext()) {
                    Row row = rowsMember.next();
                    Long id = row.getLong("fid");
                    String number = row.getString("fnumber");
                    // Example: dimension "Entity" with level-1 members "Entity" and "Tmp": "Tmp"
                    // is queued for deletion and the id of "Entity" is recorded as the dimension
                    // root for step 10.
                    if (!dimension.getNumber().equals(number)) {
                        //不是维度根成员
                        delIdSet.add(id);
                    } else {
                        Map<Long, Long> dimensionRootMap = dimensionRootByModel.computeIfAbsent(tempModelId, k -> Maps.newHashMapWithExpectedSize(16));
                        dimensionRootMap.put(dimension.getId(), id);
                    }
                }
                // Deletes only when something differs from the dimension number. The member table
                // and its "_l" language table are both cleaned.
                if (CollectionUtils.isNotEmpty(delIdSet)) {
                    //删除
                    doDelOtherLevelOneDimMember(tempModelId, memberTable, memberTableL, delIdSet);
                }
            }
        });
    }

    /**
     * 更新视图根成员number
     */
    private static void updateRootViewMemberNumber(Map<Long, Map<Long, Dimension>> dimensionMapByModel, Map<Long, Map<Long, Long>> dimensionRootByModel) {
        if (dimensionMapByModel == null) {
            return;
        }
        //更新视图根成员number和showNumber
        List<Object[]> rootViewMemberUpdateParams = new ArrayList<>(16);
        dimensionMapByModel.forEach((tempModelId, dimensionMap) -> {
            Map<Long, Long> dimensionRootMap = dimensionRootByModel.get(tempModelId);
            for (Dimension dimension : dimensionMap.values()) {
                Long dimensionId = dimension.getId();
                String dimensionNumber = dimension.getNumber();
                // Values follow "set fnumber = ?, fshownumber = ?, fmemberid = ? where fmodelid =
                // ? and fdimensionid = ? and flevel = 1". Every level-1 view member of the
                // dimension, in every view, gets the dimension number and the root member id from
                // step 8.
                rootViewMemberUpdateParams.add(new Object[]{dimensionNumber, dimensionNumber, dimensionRootMap.get(dimensionId), tempModelId, dimensionId});
            }
        });
        // One batch for all models and dimensions; skipped when empty.
        viewMemberRootNumberAndShowNumberUpdateRows("t_eb_viewmember", rootViewMemberUpdateParams);
    }

    /**
     * 删除指定的一级成员及其多语言
     */
    private static void doDelOtherLevelOneDimMember(Long tempModelId, String memberTable, String memberTableL, Set<Long> delIdSet) {
        SqlBuilder sqlBuilderDelOtherRootMem = new SqlBuilder();
        // The member table delete is also filtered by model. The language table delete that
        // follows matches on id alone.
        sqlBuilderDelOtherRootMem.append("delete from").append(memberTable).append("where fmodelid = ?", new Object[]{tempModelId});
        sqlBuilderDelOtherRootMem.append("and").appendIn("fid", delIdSet.toArray());
        DB.execute(DBRoute.of("epm"), sqlBuilderDelOtherRootMem);
        SqlBuilder sqlBuilderDelOtherRootLongMem = new SqlBuilder();
        sqlBuilderDelOtherRootLongMem.append("delete from").append(memberTableL).append("where");
        sqlBuilderDelOtherRootLongMem.appendIn("fid", delIdSet.toArray());
        DB.execute(DBRoute.of("epm"), sqlBuilderDelOtherRootLongMem);
    }

    /**
     * 更新变动类型视图数据的视图分组
     */
    private static void resetCtDimViewGroup(Map<Long, Long> ctDimViewGroupMap, Object[] ctDimArray) {
        List<Object[]> ctDimViewParams = new ArrayList<>(16);
        SqlBuilder sqlBuilderCtDimView = new SqlBuilder();
        // Reads every view of the change-type dimensions, across all models of this run.
        sqlBuilderCtDimView.append("select fid,fmodelid,fdimensionid from t_eb_dimensionview where");
        sqlBuilderCtDimView.appendIn("fdimensionid", ctDimArray);
        DataSet rowsCtDimView = queryDatasetBySql(sqlBuilderCtDimView, "queryDimViewByCt");
        if (rowsCtDimView != null && !rowsCtDimView.isEmpty()) {
            while (rowsCtDimView.hasNext()) {
                Row row = rowsCtDimView.next();
                long id = row.getLong("fid");
                long tempModelId = row.getLong("fmodelid");
                // Only models for which delCtDimNotPresetViewGroup found a source "1" group are
                // updated. Views of other models keep their group from step 11.
                if (ctDimViewGroupMap.containsKey(tempModelId)) {
                    ctDimViewParams.add(new Object[]{ctDimViewGroupMap.get(tempModelId), id});
                }
            }
        }
        // Parameters are {group id, view id} for "set fviewgroupid = ? where fid = ?".
        ctDimViewViewGroupUpdateRows("t_eb_dimensionview", ctDimViewParams);
    }

    /**
     * 删除变动类型非预置视图分组数据
     */
    private static void delCtDimNotPresetViewGroup(Map<Long, Long> ctDimViewGroupMap, Object[] ctDimArray) {
        Set<Long> delCtDimViewGroupSet = new HashSet<>(16);
        SqlBuilder sqlBuilderDimViewGroup = new SqlBuilder();
        sqlBuilderDimViewGroup.append("select fid,fmodelid,fdimensionid,fsource from t_eb_dimensionview_group where");
        sqlBuilderDimViewGroup.appendIn("fdimensionid", ctDimArray);
        DataSet rowsDimViewGroup = queryDatasetBySql(sqlBuilderDimViewGroup, "queryDimViewGroupByCt");
        if (rowsDimViewGroup == null || rowsDimViewGroup.isEmpty()) {
            return;
        }
        while (rowsDimViewGroup.hasNext()) {
            Row row = rowsDimViewGroup.next();
            long id = row.getLong("fid");
            long tempModelId = row.getLong("fmodelid");
            String source = row.getString("fsource");
            // The kept group is stored per model. If a model had several groups with source "1",
            // the last row read is the one kept in the map.
            if ("1".equals(source)) {
                //预置
                ctDimViewGroupMap.put(tempModelId, id);
            } else {
                //非预置删除
                delCtDimViewGroupSet.add(id);
            }
        }
        //删除非预置视图分组
        if (CollectionUtils.isNotEmpty(delCtDimViewGroupSet)) {
            // Removes the non-preset groups together with their language rows, leaving one group
            // per model for the change-type dimension.
            SqlBuilder sqlBuilderDelDimViewGroup = new SqlBuilder();
            sqlBuilderDelDimViewGroup.append("delete from t_eb_dimensionview_group where");
            sqlBuilderDelDimViewGroup.appendIn("fid", delCtDimViewGroupSet.toArray());
            DB.execute(DBRoute.of("epm"), sqlBuilderDelDimViewGroup);
            SqlBuilder sqlBuilderDelDimViewGroupL = new SqlBuilder();
            sqlBuilderDelDimViewGroupL.append("delete from t_eb_dimensionview_group_l where");
            sqlBuilderDelDimViewGroupL.appendIn("fid", delCtDimViewGroupSet.toArray());
            DB.execute(DBRoute.of("epm"), sqlBuilderDelDimViewGroupL);
        }
    }

    /**
     * 更新分析视图成员的来源
     * 预置OR引用 预置编辑OR外部引用 分析OR内部引用 预置根成员OR新增
     *
     * @param dimViewMapByBaseView        所有维度所有基础视图
     * @param baseAnalViewMap             基础视图以及基础视图下的分析视图映射
     * @param allViewMemIdDimViewMemberMapByViewId         所有维度所有视图下的视图成员
     * @param dimensionMapByModel         模型下所有维度
     */

    private static void updateAnalViewMemberSource(Map<Long, Map<Long, Map<String, Object>>> dimViewMapByBaseView, Map<Long, List<Long>> baseAnalViewMap,
                                                   Map<Long, Map<Long, UpgradeDimensionViewMember>> allViewMemIdDimViewMemberMapByViewId, Map<Long, Map<Long, Dimension>> dimensionMapByModel) {
        List<Object[]> viewMemberMemberSourceUpdateParams = new ArrayList<>(16);
        //需要更新的视图成员来源
        for (Map.Entry<Long, List<Long>> entry : baseAnalViewMap.entrySet()) {
            Long baseView = entry.getKey();
            Map<Long, Map<String, Object>> viewMap = dimViewMapByBaseView.get(baseView);
            List<Long> analViews = entry.getValue();

            for (Long analView : analViews) {
                // 获取基础视图的成员来源
                Map<String, Object> view = viewMap.get(baseView);
                if(view == null){
                    continue;
                }
                Map<Long, UpgradeDimensionViewMember> viewMemberMap = allViewMemIdDimViewMemberMapByViewId.get(analView);
                if(viewMemberMap == null){
                    continue;
                }

                Long modelId = (Long) view.get("fmodelid");
                Long dimId = (Long) view.get("fdimensionid");
                String memberSource = (String) view.get("fsource");
                // Gives the dimension's none-member number, which separates the none member from
                // ordinary referenced members below.
                Dimension dimension = dimensionMapByModel.get(modelId).get(dimId);
                String noneNumber = dimension.getNoneNumber();

                //非系统维度展开根视图成员->预置根成员、正常成员、无->外引
                List<UpgradeDimensionViewMember> roots = viewMemberMap.values().stream().filter(e -> e.getLevel() == 1).collect(Collectors.toList());
                for (UpgradeDimensionViewMember root : roots) {
                    viewMemberMemberSourceUpdateParams.add(new Object[]{ViewMemberSourceEnum.PRESET.getIndex(), root.getViewMemberId()});
                }

                //非新增算内外
                List<UpgradeDimensionViewMember> refViewMembers = viewMemberMap.values().stream().filter(e -> !ViewMemberSourceEnum.ADD.getIndex().equals(e.getViewMembersource())).collect(Collectors.toList());
                for (UpgradeDimensionViewMember refViewMember : refViewMembers) {
                    if(refViewMember.getLevel() != 1 && !refViewMember.getNumber().equals(noneNumber)){
                        //如果是预置正常维度
                        if(("1").equals(memberSource)){
                            viewMemberMemberSourceUpdateParams.add( new Object[]{ViewMemberSourceEnum.INNER_REF.getIndex(), refViewMember.getViewMemberId()});
                        }else{
                            viewMemberMemberSourceUpdateParams.add( new Object[]{ViewMemberSourceEnum.OUTER_REF.getIndex(), refViewMember.getViewMemberId()});
                        }
                    }
                }

                // For non-system dimensions, none members also become inner or outer references by
                // the same rule, even when they were added members.
                if(!dimension.isSysDim()){
                    //无添加
                    List<UpgradeDimensionViewMember> nones = viewMemberMap.values().stream().filter(e -> e.getNumber().equals(noneNumber)).collect(Collectors.toList());
                    for (UpgradeDimensionViewMember none : nones) {
                        if(("1").equals(memberSource)){
                            viewMemberMemberSourceUpdateParams.add( new Object[]{ViewMemberSourceEnum.INNER_REF.getIndex(), none.getViewMemberId()});
                        }else{
                            viewMemberMemberSourceUpdateParams.add( new Object[]{ViewMemberSourceEnum.OUTER_REF.getIndex(), none.getViewMemberId()});
                        }
                    }
                }

            }
        }
        // All changes go in one batch; values follow "set fmembersource = ? where fid = ?".
        viewMemberMemberSourceUpdateRows("t_eb_viewmember", viewMemberMemberSourceUpdateParams);
    }

    /**
     * 更新拥有符号的成员到isLeaf true
     *
     * @param changeIsLeafMap        拥有符号的成员
     * @param alreadyViewMemberMapByView         各视图下已有的视图成员
     */

    private static void updateViewMemberChangeIsLeaf(Map<Long, Set<Long>> changeIsLeafMap, Map<Long, List<Member>> alreadyViewMemberMapByView) {
        List<Object[]> viewMemberChangeIsLeafUpdateParams = new ArrayList<>(16);
        //没有子成员的才更新为叶子
        for (Map.Entry<Long, List<Member>> entry : alreadyViewMemberMapByView.entrySet()) {
            Long viewId = entry.getKey();
            // Only views where handleAnalAllChildrenViewMember recorded parents of deleted members
            // are checked.
            if(!changeIsLeafMap.containsKey(viewId)){
                continue;
            }
            List<Member> viewMembers = entry.getValue();
            Set<Long> changeIsLeafSet = changeIsLeafMap.get(viewId);
            for (Long viewMemId : changeIsLeafSet) {
                // Checked against view members read after all deletions and inserts. Example:
                // parent 7 lost child 8 but still has child 9, so it keeps its flag. If 9 was gone
                // too, 7 becomes a leaf.
                if(viewMembers.stream().noneMatch(e -> e.getParentId().equals(viewMemId))){
                    viewMemberChangeIsLeafUpdateParams.add( new Object[]{true,viewMemId});
                }
            }
        }
        // Values follow "set fisleaf = ? where fid = ?"; true is passed directly.
        viewMemberChangeIsLeafUpdateRows("t_eb_viewmember", viewMemberChangeIsLeafUpdateParams);
    }

    /**
     * 按维度取预置视图以及其对应的非预置基础视图
     *
     * @param dimPresetBaseViewsByModelMap      模型下所有维度的基础视图
     * @return Map<Long, List<Long>> presetBaseViewsMap       预置视图以及对应的基础视图映射(预置编辑key，对应的基础编辑视图集合)
     */
    private static Map<Long, List<Long>> getPresetBaseViewsMap(Map<Long, Map<Long, List<Map<String, Object>>>> dimPresetBaseViewsByModelMap) {
        Map<Long, List<Long>> presetBaseViewsMap = new HashMap<>(16);

        dimPresetBaseViewsByModelMap.forEach((tempModel, dimPresetBaseViewMap) ->

                //0表示没有预置视图、其他表示有预置视图
                dimPresetBaseViewMap.forEach((tempDim, presetBaseViews) -> {
                    // Stays 0 when no base view of the dimension has source "1". Dimensions in
                    // that state then all share key 0, and their base view lists merge.
                    Long presetView = 0L;
                    //(正常,"1"预置、"0"编辑) 取第一个预置视图
                    for (Map<String, Object> presetBaseView : presetBaseViews) {
                        // Only the first base view with source "1" is taken, although
                        // getBaseAnalViewsMap already rejects dimensions with more than one preset
                        // view.
                        String source = (String) presetBaseView.get("fsource");
                        if (("1").equals(source)){
                            presetView = (Long) presetBaseView.get("fid");
                            break;
                        }

                    }

                    //（预置视图，预置视图对应的基础视图）
                    List<Long> baseViews = presetBaseViewsMap.computeIfAbsent(presetView, k -> Lists.newArrayListWithExpectedSize(16));

                    // Example: a dimension with base views P (source "1"), B1 and B2 (source "0")
                    // maps P → [B1, B2].
                    for (Map<String, Object> presetBaseView : presetBaseViews) {
                        String source = (String) presetBaseView.get("fsource");
                        if (!("1").equals(source)){
                            baseViews.add((Long) presetBaseView.get("fid"));
                        }
                    }
                })

        );

        // Keys are preset view ids (or 0) and values are the non-preset base views of the same
        // dimension. insertCtViewMembers and updateViewMemberRefView read it that way.
        return presetBaseViewsMap;
    }

    /**
     * 更新分析视图以及基础视图底下的成员的外引/内引
     * 1、预置视图下的视图成员的外引更新为对应的预置视图
     * 2、没有对应预置视图的基础视图的视图成员的内引更新为当前视图
     * 3、有对应预置视图的基础视图的视图成员的外引更新为其预置视图
     *
     * @param modelIdArray  模型ID数组(默认一个或者多个)
     * @param baseAnalViewMap   基础视图以及基础视图底下的分析视图映射
     * @param presetBaseViewsMap    预置视图以及对应的基础编辑视图映射(预置编辑key，对应的基础编辑视图集合)
     */
    private static void updateViewMemberRefView(Object[] modelIdArray, Map<Long, List<Long>> baseAnalViewMap, Map<Long, List<Long>> presetBaseViewsMap, Long ctDimPresetViewId) {
        //视图下的视图成员
        Map<Long, Map<Long, List<UpgradeDimensionViewMember>>> dimensionViewMemberMapUseRefView = getDimensionViewMemberMapByModelsUseRefView(modelIdArray);
        // Collects {frefview, fmembersource, fid} triples for one batch update at the end.
        List<Object[]> viewMemberRefViewUpdateParams = new ArrayList<>(16);
        Map<Long, Long> editBaseViewMap = new HashMap<>(16);
        //翻转：key基础视图，value对应的预置视图
        presetBaseViewsMap.forEach((srcView, baseTarViews) -> baseTarViews.forEach(baseTarView -> editBaseViewMap.put(baseTarView, srcView)));

        //直接更新预置视图和基础视图底下的编辑视图/分析视图的视图成员  分析拿不到基础编辑的分析视图
        presetBaseViewsMap.forEach((srcViewId, tarViews) -> {
            //源视图下的视图成员
            Map<Long, List<UpgradeDimensionViewMember>> srcViewDimViewMemMap = dimensionViewMemberMapUseRefView.get(srcViewId);
            //一般情况下源视图是预置视图，并且以下代码会把预置视图底下的编辑视图/分析视图的视图成员的外引更新为对应的预置视图
            //如果源视图是科目的预置视图，则会把预置编辑视图底下的编辑视图/分析视图的视图成员的内引更新为当前视图，预置编辑视图底下的分析视图的视图成员的外引更新为预置视图
            String refIndex = ViewMemberSourceEnum.OUTER_REF.getIndex();
            // Only the change-type preset view uses inner references; all other preset views use
            // outer references.
            if(srcViewId.equals(ctDimPresetViewId)){
                refIndex = ViewMemberSourceEnum.INNER_REF.getIndex();
            }
            for (Long tarView : tarViews) {
                //tarView要么是科目的的编辑视图、要么是基础编辑视图底下的编辑视图/分析视图

                Map<Long, List<UpgradeDimensionViewMember>> tarViewDimViewMemMap = dimensionViewMemberMapUseRefView.get(tarView);
                // Skips pairs where either view has no members, so no lookup runs on a missing
                // map.
                if(srcViewDimViewMemMap == null || tarViewDimViewMemMap == null){
                    continue;
                }
                for (Map.Entry<Long, List<UpgradeDimensionViewMember>> viewMemberEntry : tarViewDimViewMemMap.entrySet()) {
                    Long memberId = viewMemberEntry.getKey();
                    List<UpgradeDimensionViewMember> viewMembers = viewMemberEntry.getValue();
                    //源视图不包含编辑视图的该成员，跳过
                    if (!srcViewDimViewMemMap.containsKey(memberId)) {
                        continue;
                    }
                    for (UpgradeDimensionViewMember viewMember : viewMembers) {
                        //内、外引才更新
                        boolean hasRef = viewMember.getViewMembersource().equals(ViewMemberSourceEnum.INNER_REF.getIndex())
                                || viewMember.getViewMembersource().equals(ViewMemberSourceEnum.OUTER_REF.getIndex());
                        if (hasRef) {
                            viewMemberRefViewUpdateParams.add(new Object[]{srcViewId, refIndex, viewMember.getViewMemberId()});
                        }
                    }
                }
            }
        });

        //直接更新普通基础视图底下的分析视图的视图成员   非普通基础视图的分析视图到其对应的编辑视图
        baseAnalViewMap.forEach((srcViewId, tarViews) -> {
            //源视图下的视图成员
            Map<Long, List<UpgradeDimensionViewMember>> srcViewDimViewMemMap = dimensionViewMemberMapUseRefView.get(srcViewId);
            //如果编辑基础map包含了当前的基础视图，则new的引用源视图指向对应的编辑视图，否则指向自己
            Long refView = srcViewId;
            // By default the analysis views of a base view reference the base view itself, as
            // inner references.
            String refIndex = ViewMemberSourceEnum.INNER_REF.getIndex();
            // If the base view has a preset counterpart, its analysis views reference that preset
            // view instead, as outer references. Members are still matched against the base view's
            // members.
            if(editBaseViewMap.containsKey(srcViewId)){
                refView = editBaseViewMap.get(srcViewId);
                refIndex = ViewMemberSourceEnum.OUTER_REF.getIndex();
            }
            for (Long tarView : tarViews) {
                Map<Long, List<UpgradeDimensionViewMember>> tarViewDimViewMemMap = dimensionViewMemberMapUseRefView.get(tarView);
                if(srcViewDimViewMemMap == null || tarViewDimViewMemMap == null){
                    continue;
                }
                for (Map.Entry<Long, List<UpgradeDimensionViewMember>> viewMemberEntry : tarViewDimViewMemMap.entrySet()) {
                    Long memberId = viewMemberEntry.getKey();
                    List<UpgradeDimensionViewMember> viewMembers = viewMemberEntry.getValue();
                    //源视图不包含编辑视图的该成员，跳过
                    if (!srcViewDimViewMemMap.containsKey(memberId)) {
                        continue;
                    }
                    for (UpgradeDimensionViewMember viewMember : viewMembers) {
                        //内、外引才更新
                        boolean hasRef = viewMember.getViewMembersource().equals(ViewMemberSourceEnum.INNER_REF.getIndex())
                                || viewMember.getViewMembersource().equals(ViewMemberSourceEnum.OUTER_REF.getIndex());
                        if (hasRef) {
                            viewMemberRefViewUpdateParams.add(new Object[]{refView, refIndex, viewMember.getViewMemberId()});
                        }
                    }
                }
            }
        });

        // Values follow "set frefview = ?, fmembersource = ? where fid = ?".
        viewMemberRefViewUpdateRows("t_eb_viewmember", viewMemberRefViewUpdateParams);


    }



    /**
     * 查询所有模型下视图的视图成员
     *
     * @param modelIdArray   modelId集合
     * @return Map<viewId,Map<memberId,List<视图成员>>> 查询的视图成员Map
     */

    private static Map<Long, Map<Long, List<UpgradeDimensionViewMember>>> getDimensionViewMemberMapByModelsUseRefView(Object[] modelIdArray) {
        //按视图、成员存放视图成员
        Map<Long, Map<Long, List<UpgradeDimensionViewMember>>> allViewMemIdDimViewMemberMapByViewIdUseRefView = new HashMap<>(16);
        SqlBuilder sqlBuilderViewMem = new SqlBuilder();
        // Reads only the columns needed to match members by id and to decide on references.
        sqlBuilderViewMem.append("select fid,fmemberid,fviewid,fmembersource,frefview,fnumber from t_eb_viewmember where ");
        sqlBuilderViewMem.appendIn("fmodelid", modelIdArray);
        DataSet rowsViewMemUseRefView = queryDatasetBySql(sqlBuilderViewMem, "queryViewMemUseRefView");

        if (rowsViewMemUseRefView != null && !rowsViewMemUseRefView.isEmpty()) {
            while (rowsViewMemUseRefView.hasNext()) {
                Row row = rowsViewMemUseRefView.next();
                Long viewId = row.getLong("fviewid");
                Long memberId = row.getLong("fmemberid");

                // Keyed by view, then member id. Each value is a list because the same member can
                // appear more than once in one view.
                Map<Long, List<UpgradeDimensionViewMember>> viewMembersMapByMemberId = allViewMemIdDimViewMemberMapByViewIdUseRefView.computeIfAbsent(viewId, k -> Maps.newHashMapWithExpectedSize(16));
                List<UpgradeDimensionViewMember> viewMembers = viewMembersMapByMemberId.computeIfAbsent(memberId, k -> Lists.newArrayListWithExpectedSize(16));
                UpgradeDimensionViewMember dimViewMember = new UpgradeDimensionViewMember();
                dimViewMember.setViewMemberId(row.getLong("fid"));
                dimViewMember.setMemberId(memberId);
                dimViewMember.setView(viewId);
                dimViewMember.setViewMembersource(row.getString("fmembersource"));
                Long refView = row.getLong("frefview");
                // A null reference view is stored as 0 so later code never handles a null here.
                if (refView == null) {
                    refView = 0L;
                }
                dimViewMember.setRefview(refView);
                dimViewMember.setNumber(row.getString("fnumber"));
                viewMembers.add(dimViewMember);
            }
        }

        return allViewMemIdDimViewMemberMapByViewIdUseRefView;
    }



    /**
     * 保存所有模型下变动类型编辑基础视图、编辑分析视图的视图成员
     *
     * @param ctViewMembersMapByModel      视图下的变动类型视图成员
     */
    private static void insertCtViewMembers(Map<Long, Long> ctDimensionMapByModel,
                                            Map<Long, Map<Long, List<Long>>> dimViewsByModelMap,
                                            Map<Long, Map<Long, List<UpgradeDimensionViewMember>>> ctViewMembersMapByModel,
                                            Map<Long, List<Long>> presetBaseViewsMap ){
        List<Object[]> insertCtViewMemberList = new ArrayList<>(16);

        //变动类型编辑基础视图、编辑分析视图的视图成员
        for (Map.Entry<Long, Map<Long, List<Long>>> entry : dimViewsByModelMap.entrySet()) {
            Long tempModelId = entry.getKey();
            // The model's change-type dimension id, taken from the map getDimensionMapByModel
            // filled.
            Long ctDimId = ctDimensionMapByModel.get(tempModelId);
            //模型下各维度对应的分析、基础视图
            Map<Long, List<Long>> dimViewsMap = entry.getValue();
            //变动类型对应的基础、分析视图
            List<Long> ctViews = dimViewsMap.get(ctDimId);
            //变动类型
            Map<Long, List<UpgradeDimensionViewMember>> ctMembersMapByViewId = ctViewMembersMapByModel.get(tempModelId);
            //变动类型基础视图-视图成员
            List<UpgradeDimensionViewMember> baseCtMembers = ctMembersMapByViewId.get(0L);

            // The same base member objects are reused for every view and overwritten each time.
            // This works only because each view's values are copied into Object[] rows before the
            // next view overwrites them.
            for (Long ctView : ctViews) {
                //memViewMap  （key成员id，value视图成员id）
                Map<Long, Long> memViewMap = new HashMap<>(16);
                //是否预置视图，是则预置 否则 内引
                boolean isPresetView = presetBaseViewsMap.containsKey(ctView);
                String baseCtMemberSource = isPresetView ? ViewMemberSourceEnum.PRESET.getIndex() : ViewMemberSourceEnum.INNER_REF.getIndex();

                //必须要根据视图成员内介获取==》外介id
                for (UpgradeDimensionViewMember baseCtMember : baseCtMembers) {
                    // A fresh view member id is generated per member per view, because the same
                    // member appears once in every change-type view.
                    long vid = GlobalIdUtil.genGlobalLongId();
                    baseCtMember.setViewMemberId(vid);
                    baseCtMember.setViewMembersource(baseCtMemberSource);
                    baseCtMember.setView(ctView);

                    // Member id → view member id within this view, used below to replace
                    // member-table parent ids with view member ids.
                    memViewMap.put(baseCtMember.getMemberId(), vid);
                }
                //全部成员 基础——再拼分析
                List<UpgradeDimensionViewMember> needUpgradeCtMembers = new ArrayList<>(16);
                needUpgradeCtMembers.addAll(baseCtMembers);
                //分析
                List<UpgradeDimensionViewMember> tempCtViewMembers = ctMembersMapByViewId.get(ctView);
                if (CollectionUtils.isNotEmpty(tempCtViewMembers)) {
                    //初始化外介id
                    for (UpgradeDimensionViewMember tempCtViewMember : tempCtViewMembers) {
                        long vid = GlobalIdUtil.genGlobalLongId();
                        tempCtViewMember.setViewMemberId(vid);

                        memViewMap.put(tempCtViewMember.getMemberId(), vid);

                        //只更新非预置的视图成员
                        if (tempCtViewMember.getViewMembersource().equals(ViewMemberSourceEnum.PRESET.getIndex())){
                            continue;
                        }

                        //除预置外都是新增
                        tempCtViewMember.setViewMembersource(ViewMemberSourceEnum.ADD.getIndex());
                    }
                    needUpgradeCtMembers.addAll(tempCtViewMembers);

                }
                List<Object[]> tempSave = new ArrayList<>(16);
                Long rootVid = 0L;
                for (UpgradeDimensionViewMember needUpgradeCtMember : needUpgradeCtMembers) {
                    // The root is the member numbered like the change-type dimension. Its view
                    // member id becomes the parent of members whose parent is outside this view.
                    if (needUpgradeCtMember.getNumber().equals(SysDimensionEnum.ChangeType.getNumber())){
                        //变动类型root
                        rootVid = needUpgradeCtMember.getViewMemberId();
                    }
                    // Empty names are stored as "_" and empty simple names as " ".
                    String name = StringUtils.isEmpty(needUpgradeCtMember.getLocaleName()) ? "_" :needUpgradeCtMember.getLocaleName();
                    String simpleName = StringUtils.isEmpty(needUpgradeCtMember.getLocaleSimpleName()) ? " " : needUpgradeCtMember.getLocaleSimpleName();
                    tempSave.add(new Object[]{
                            needUpgradeCtMember.getViewMemberId()
                            , name
                            , needUpgradeCtMember.getNumber()
                            , simpleName
                            , needUpgradeCtMember.getShowNumber()
                            , needUpgradeCtMember.getModel()
                            , needUpgradeCtMember.getDimension()
                            , needUpgradeCtMember.getMemberId()
                            , needUpgradeCtMember.getView()
                            , needUpgradeCtMember.getAggOprtSign()
                            , needUpgradeCtMember.getLevel()
                            , needUpgradeCtMember.getDseq()
                            , needUpgradeCtMember.getLongNumber()
                            , needUpgradeCtMember.isLeaf()
                            , needUpgradeCtMember.getViewMembersource()
                            , needUpgradeCtMember.getParentId()
                            , needUpgradeCtMember.isEnable()
                            , needUpgradeCtMember.getDisable()
                            , needUpgradeCtMember.getModifyDate()
                            , needUpgradeCtMember.getModifier()
                            , needUpgradeCtMember.getStatus()
                            , needUpgradeCtMember.isShowChildren()
                            , needUpgradeCtMember.isShowSelf()
                            , getRefView(needUpgradeCtMember)
                            , needUpgradeCtMember.getInnerOrg()
                            , needUpgradeCtMember.getOuterOrg()
                            , needUpgradeCtMember.getSyncStatus()
                            , needUpgradeCtMember.getSyncDate() == null ? null : needUpgradeCtMember.getSyncDate()
                            , needUpgradeCtMember.getMergernode()
                            , needUpgradeCtMember.getOffsetEntry()
                    });
                }
                // Index 15 is fparentid. Example: member 501 with parent 500, which maps to view
                // member 9001, gets parent 9001. A parent outside the view goes under the root,
                // and a parent of 0 stays 0.
                for (Object[] viewMem : tempSave) {
                    Long parent = (Long) viewMem[15];
                    if (memViewMap.containsKey(parent)) {
                        viewMem[15] = memViewMap.get(parent);
                    } else if(parent != 0L) {
                        //父成员不在当前视图中的，挂到变动类型根成员下
                        viewMem[15] = rootVid;
                    }
                }
                // Rows of all views and models are collected and inserted in one batch below.
                insertCtViewMemberList.addAll(tempSave);
            }

        }
        // Thirty columns, in the same order as each row array built above.
        insertRows("fid,fname,fnumber,fsimplename,fshownumber,fmodelid,fdimensionid,fmemberid,fviewid,faggoprt,flevel,fdseq,flongnumber,fisleaf,fmembersource,fparentid,fenable,fdisable,fmodifydate,fmodifier,fstatus,fshowchildren,fshowself,frefview,fisinnerorg,fisouterorg,fsyncstatus,fsyncdate,fmergernode,fisoffsetentry",
                "t_eb_viewmember",insertCtViewMemberList);


    }


    private static Long getRefView(UpgradeDimensionViewMember upgradeDimensionViewMember) {
        // Returns 0 for a missing member or reference, so inserted rows never carry a null in
        // frefview.
        if (upgradeDimensionViewMember == null ) return 0L;
        Long refView = upgradeDimensionViewMember.getRefview();
        if (refView == null ) return 0L;
        return refView;
    }

/**
 * 视图成员服务
 */
    /**
     * @return <模型，<视图，变更类型成员列表>>
     */
    private static Map<Long, Map<Long, List<UpgradeDimensionViewMember>>> getCtMemberMapByModel(Object[] modelIdArray) {
        Map<Long, Map<Long, List<UpgradeDimensionViewMember>>> ctViewMembersMapByModel = new HashMap<>(16);
        // Name and simple name come only from the zh_CN language row; other locales are filled
        // later by handleViewMemberLang.
        String field = "a.fid id,b.fname fname,a.fnumber fnumber,b.fsimplename simplename,a.fmodelid modelid," +
                "a.fdimensionid dimensionid,a.fshownumber shownumber,a.flongnumber longnumber,a.fparentid parentid," +
                "a.faggoprt aggoprt,a.flevel flevel,a.fseq seq,a.fmembersource membersource,a.fdisable fdisable," +
                "a.fenable fenable,a.fisleaf isleaf,a.fsyncstatus syncstatus,a.fsyncdate syncdate,a.fviewid viewid," +
                "a.fstatus status,a.fmodifierid modifierid,a.fmodifytime modifytime";
        SqlBuilder sqlBuilderCtBaseMember = new SqlBuilder();
        sqlBuilderCtBaseMember.append("select ").append(field);
        sqlBuilderCtBaseMember.append(" from ").append("t_eb_structofchangetype").append(" a left join ")
                .append("t_eb_structofchangetype_l").append(" b ").append("on b.fid = a.fid and b.flocaleid = 'zh_CN' where ");
        sqlBuilderCtBaseMember.appendIn("a.fmodelid", modelIdArray);
        DataSet rowsCtBaseMember = queryDatasetBySql(sqlBuilderCtBaseMember, "queryCtBaseMember");
        if (rowsCtBaseMember != null && !rowsCtBaseMember.isEmpty()) {
            while (rowsCtBaseMember.hasNext()) {
                Row row = rowsCtBaseMember.next();
                Long tempModelId = row.getLong("modelid");
                // Rows with fviewid 0 are grouped under key 0, which insertCtViewMembers treats as
                // the base members shared by all change-type views.
                Long viewId = row.getLong("viewid");
                Map<Long, List<UpgradeDimensionViewMember>> ctViewMembersMap = ctViewMembersMapByModel.computeIfAbsent(tempModelId,
                        k -> Maps.newHashMapWithExpectedSize(16));
                List<UpgradeDimensionViewMember> ctViewMembers = ctViewMembersMap.computeIfAbsent(viewId,
                        k-> Lists.newArrayListWithExpectedSize(16));
                UpgradeDimensionViewMember ctMember = new UpgradeDimensionViewMember();
                ctViewMembers.add(ctMember);
                Long dimensionId = row.getLong("dimensionid");
                // This id is a placeholder: insertCtViewMembers generates new view member ids per
                // view before anything is written.
                long viewMemId = GlobalIdUtil.genGlobalLongId();
                Long memId = row.getLong("id");
                ctMember.setViewMemberId(viewMemId);
                ctMember.setName(row.getString("fname"));
                ctMember.setNumber(row.getString("fnumber"));
                ctMember.setSimpleName(row.getString("simplename"));
                ctMember.setShowNumber(row.getString("shownumber"));
                ctMember.setModel(tempModelId);
                ctMember.setDimension(dimensionId);
                ctMember.setMemberId(memId);
                ctMember.setView(viewId);
                ctMember.setAggOprtSign(row.getString("aggoprt"));
                ctMember.setLevel(row.getInteger("flevel"));
                ctMember.setDseq(row.getInteger("seq"));
                ctMember.setLongNumber(row.getString("longnumber"));
                ctMember.setIsLeaf(row.getBoolean("isleaf"));
                String memberSource = row.getString("membersource");
                // A preset member in the member table becomes a preset view member; any other
                // member source becomes an added view member.
                if (memberSource.equals(MemberSourceEnum.PRESET.getIndex())) {
                    ctMember.setViewMembersource(ViewMemberSourceEnum.PRESET.getIndex());
                } else {
                    ctMember.setViewMembersource(ViewMemberSourceEnum.ADD.getIndex());
                }
                ctMember.setParentId(row.getLong("parentid"));
                // The boolean enable flag is stored as the strings "1" and "0".
                ctMember.setEnable(row.getBoolean("fenable") ? "1" : "0");
                ctMember.setDisable(row.getString("fdisable"));
                ctMember.setStatus(row.getString("status"));
                ctMember.setSyncStatus(row.getString("syncstatus"));
                ctMember.setSyncDate(row.getDate("syncdate"));
                // Fixed defaults for fields the change-type member table does not provide: shown,
                // showing children, and "0" for the organisation, merge node and offset flags.
                ctMember.setShowChildren(true);
                ctMember.setShowSelf(true);
                ctMember.setInnerOrg("0");
                ctMember.setOuterOrg("0");
                ctMember.setMergernode("0");
                ctMember.setOffsetEntry("0");
                ctMember.setModifyDate(row.getDate("modifytime"));
                ctMember.setModifier(row.getLong("modifierid"));
            }
        }
        return ctViewMembersMapByModel;
    }

    /**
     * 非预置基础视图（变更类型维度除外）的成员：与维度编码相同的成员调整为预置，其余调整为外部引用
     */
    private static void updateBaseViewMemberSource(Map<Long, Map<Long, Map<String, Object>>> dimViewMapByBaseView,
                                                   Map<Long, Map<Long, UpgradeDimensionViewMember>> allViewMemIdDimViewMemberMapByViewId,
                                                   Map<Long, Map<Long, Dimension>> dimensionMapByModel) {
        List<Object[]> viewMemberMemberSourceUpdateParams = new ArrayList<>(16);
        for (Map.Entry<Long, Map<Long, Map<String, Object>>> entry : dimViewMapByBaseView.entrySet()) {
            Long baseView = entry.getKey();
            Map<Long, Map<String, Object>> viewMap = entry.getValue();
            // The base view's own entry; views missing from the map are skipped.
            Map<String, Object> view = viewMap.get(baseView);
            if (view == null) {
                continue;
            }
            String source = (String) view.get("fsource");
            // Preset base views are left alone; their members were just rebuilt from the member
            // tables.
            if ("1".equals(source)) {
                continue;
            }
            Map<Long, UpgradeDimensionViewMember> viewMemberMap = allViewMemIdDimViewMemberMapByViewId.get(baseView);
            if (viewMemberMap == null) {
                continue;
            }
            Long modelId = (Long) view.get("fmodelid");
            Long dimId = (Long) view.get("fdimensionid");
            Dimension dimension = dimensionMapByModel.get(modelId).get(dimId);
            String dimensionNumber = dimension.getNumber();
            // The change-type dimension is skipped because insertCtViewMembers already set its
            // sources.
            if (dimensionNumber.equals(SysDimensionEnum.ChangeType.getNumber())) {
                continue;
            }
            // A member numbered like the dimension becomes preset and all others become outer
            // references. Example: in a non-preset Entity base view, "Entity" → preset and "E01" →
            // outer reference. The in-memory base root keeps its number even after
            // upgradeAnalViewMember renames it in the database.
            Set<String> presetDimNumSet = Sets.newHashSet(dimensionNumber);
            for (Map.Entry<Long, UpgradeDimensionViewMember> memberEntry : viewMemberMap.entrySet()) {
                Long viewMemId = memberEntry.getKey();
                UpgradeDimensionViewMember viewMember = memberEntry.getValue();
                String memberNumber = viewMember.getNumber();
                if (presetDimNumSet.contains(memberNumber)) {
                    viewMemberMemberSourceUpdateParams.add(new Object[]{ViewMemberSourceEnum.PRESET.getIndex(), viewMemId});
                    continue;
                }
                viewMemberMemberSourceUpdateParams.add(new Object[]{ViewMemberSourceEnum.OUTER_REF.getIndex(), viewMemId});
            }
        }
        // Values follow "set fmembersource = ? where fid = ?".
        viewMemberMemberSourceUpdateRows("t_eb_viewmember", viewMemberMemberSourceUpdateParams);
    }

    /**
     * 查询维度视图并校验每个维度有且仅有一个预置视图
     *
     * @return <基础视图，分析视图列表>
     */
    private static Map<Long, List<Long>> getBaseAnalViewsMap(Object[] modelIdArray,
                                                             Map<Long, Map<Long, Dimension>> dimensionMapByModel,
                                                             Map<Long, Map<Long, Map<String, Object>>> dimViewMapByBaseView,
                                                             Map<Long, Map<Long, Long>> dimPresetViewByModelMap,
                                                             Map<Long, Map<Long, List<Long>>> dimViewsByModelMap,
                                                             Map<Long, Map<Long, List<Map<String, Object>>>> dimPresetBaseViewsByModelMap) {
        Map<Long, Map<Long, Set<Long>>> dimPresetViewSetByModelMap = new HashMap<>(16);
        Map<Long, List<Long>> baseAnalViewMap = new HashMap<>(16);
        SqlBuilder sqlBuilderDimView = new SqlBuilder();
        sqlBuilderDimView.append("select fid,fnumber,fname,fmodelid,fdimensionid,fsource,fusage,fbaseviewid," +
                "fviewgroupid,fmodifierid from t_eb_dimensionview where ");
        sqlBuilderDimView.appendIn("fmodelid", modelIdArray);
        DataSet rowsDimView = queryDatasetBySql(sqlBuilderDimView, "queryDimView");
        if (rowsDimView != null && !rowsDimView.isEmpty()) {
            while (rowsDimView.hasNext()) {
                Row row = rowsDimView.next();
                long tempModelId = row.getLong("fmodelid");
                long tempDimId = row.getLong("fdimensionid");
                // Views of dimensions not loaded by getDimensionMapByModel are ignored everywhere
                // else in the upgrade.
                Map<Long, Dimension> dimensionMap = dimensionMapByModel.get(tempModelId);
                if (dimensionMap == null || !dimensionMap.containsKey(tempDimId)) {
                    continue;
                }
                // Created for every dimension that has a view, even when it stays empty because
                // the dimension has no base view.
                Map<Long, List<Map<String, Object>>> dimPresetBaseViewMap = dimPresetBaseViewsByModelMap.computeIfAbsent(tempModelId,
                        k -> Maps.newHashMapWithExpectedSize(16));
                List<Map<String, Object>> presetBaseViews = dimPresetBaseViewMap.computeIfAbsent(tempDimId,
                        k -> Lists.newArrayListWithExpectedSize(16));
                Long id = row.getLong("fid");
                Map<Long, Map<String, Object>> dimViewMap;
                List<Long> analysisViews;
                // A view with an empty base view id is itself a base view and keys its own group.
                // Any other view joins the group of its base view, so dimViewMapByBaseView[base]
                // holds the base view and all its derived views.
                if (IDUtils.isEmptyLong(row.getLong("fbaseviewid"))) {
                    dimViewMap = dimViewMapByBaseView.computeIfAbsent(id, k -> Maps.newHashMapWithExpectedSize(16));
                    analysisViews = baseAnalViewMap.computeIfAbsent(id, k -> Lists.newArrayListWithExpectedSize(16));
                } else {
                    dimViewMap = dimViewMapByBaseView.computeIfAbsent(row.getLong("fbaseviewid"),
                            k -> Maps.newHashMapWithExpectedSize(16));
                    analysisViews = baseAnalViewMap.computeIfAbsent(row.getLong("fbaseviewid"),
                            k -> Lists.newArrayListWithExpectedSize(16));
                }
                Map<String, Object> view = Maps.newHashMapWithExpectedSize(16);
                view.put("fid", id);
                view.put("fnumber", row.getString("fnumber"));
                view.put("fname", row.getString("fname"));
                view.put("fmodelid", row.getLong("fmodelid"));
                view.put("fdimensionid", row.getLong("fdimensionid"));
                view.put("fsource", row.getString("fsource"));
                Map<Long, Set<Long>> dimPresetViewSetByModel = dimPresetViewSetByModelMap.computeIfAbsent(row.getLong("fmodelid"), k -> Maps.newHashMapWithExpectedSize(16));
                Set<Long> dimPresetViewSet = dimPresetViewSetByModel.computeIfAbsent(row.getLong("fdimensionid"), k -> Sets.newHashSetWithExpectedSize(16));
                // Source "1" marks the dimension's preset view. Its id goes into the preset map
                // used by many later steps and into the set counted by the check below.
                if ("1".equals(row.getString("fsource"))) {
                    Map<Long, Long> dimPresetViewMap = dimPresetViewByModelMap.computeIfAbsent(row.getLong("fmodelid"), k -> Maps.newHashMapWithExpectedSize(16));
                    dimPresetViewMap.put(row.getLong("fdimensionid"), id);
                    dimPresetViewSet.add(id);
                }
                // Views with usage "1" count as analysis views of their base view. A base view
                // with usage "1" is listed under itself.
                if ("1".equals(row.getString("fusage"))) {
                    analysisViews.add(id);
                }
                view.put("fbaseviewid", row.getLong("fbaseviewid"));
                view.put("fviewgroupid", row.getLong("fviewgroupid"));
                view.put("fmodifierid", row.getLong("fmodifierid"));
                dimViewMap.put(id, view);
                Map<Long, List<Long>> dimViews = dimViewsByModelMap.computeIfAbsent(tempModelId, k -> Maps.newHashMapWithExpectedSize(16));
                List<Long> views = dimViews.computeIfAbsent(tempDimId, k -> Lists.newArrayListWithExpectedSize(16));
                views.add(id);
                // Only base views go into the preset-base list that getPresetBaseViewsMap reads.
                if (IDUtils.isEmptyLong(row.getLong("fbaseviewid"))) {
                    presetBaseViews.add(view);
                }
            }
        }
        Set<String> morePresetViewDim = new HashSet<>(16);
        Set<String> notPresetViewDim = new HashSet<>(16);
        // Each dimension that has views must have exactly one view with source "1". An empty set
        // or more than one view with source "1" fails the whole model.
        dimPresetViewSetByModelMap.forEach((modelId, _dimPresetViewMap) -> {
            Map<Long, Dimension> _dimensionMap = dimensionMapByModel.get(modelId);
            _dimPresetViewMap.forEach((dimId, _dimPresetViewSet) -> {
                String number = _dimensionMap.get(dimId).getNumber();
                if (_dimPresetViewSet.size() > 1) {
                    morePresetViewDim.add(number);
                }
                if (_dimPresetViewSet.size() == 0) {
                    notPresetViewDim.add(number);
                }
            });
        });
        // The missing-preset check runs first, so a model failing both checks reports only missing
        // presets. Dimension numbers are joined with commas.
        if (CollectionUtils.isNotEmpty(notPresetViewDim)) {
            throw new KDBizException(ResManager.loadResFormat("%1维度没有预置视图，请检查。",
                    "ViewMemberUpgradeService_6", "epm-eb-business",
                    new Object[]{StringUtils.join(notPresetViewDim, ",")}));
        }
        if (CollectionUtils.isNotEmpty(morePresetViewDim)) {
            throw new KDBizException(ResManager.loadResFormat("%1维度存在多个预置视图，请检查。",
                    "ViewMemberUpgradeService_5", "epm-eb-business",
                    new Object[]{StringUtils.join(morePresetViewDim, ",")}));
        }

        Set<Long> viewIdSet = new HashSet<>(16);
        for (Map.Entry<Long, Map<Long, Map<String, Object>>> entry : dimViewMapByBaseView.entrySet()) {
            Map<Long, Map<String, Object>> viewMap = entry.getValue();
            viewIdSet.addAll(viewMap.keySet());
        }
        // Loads the names of all views in every locale as LocaleString under "localename".
        // insertDimensionViewGroup falls back to these names and uses them for the group's
        // language rows.
        Map<Long, Map<String, String>> viewLocaleStrMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(viewIdSet)) {
            SqlBuilder sqlBuilderDimViewLong = new SqlBuilder();
            sqlBuilderDimViewLong.append("select fid,flocaleid,fname from t_eb_dimensionview_l where ");
            sqlBuilderDimViewLong.appendIn("fid", viewIdSet.toArray());
            DataSet rowsDimViewLong = queryDatasetBySql(sqlBuilderDimViewLong, "queryDimViewLong");
            if (rowsDimViewLong != null && !rowsDimViewLong.isEmpty()) {
                while (rowsDimViewLong.hasNext()) {
                    Row row = rowsDimViewLong.next();
                    long id = row.getLong("fid");
                    String localeId = row.getString("flocaleid");
                    String name = row.getString("fname");
                    Map<String, String> localeStrMap = viewLocaleStrMap.computeIfAbsent(id, k ->
                            Maps.newHashMapWithExpectedSize(16));
                    localeStrMap.put(localeId, name);
                }
            }
            Map<Long, LocaleString> viewLocaleObjMap = new HashMap<>(16);
            for (Map.Entry<Long, Map<String, String>> entry : viewLocaleStrMap.entrySet()) {
                LocaleString ls = new LocaleString();
                ls.putAll(entry.getValue());
                viewLocaleObjMap.put(entry.getKey(), ls);
            }
            for (Map.Entry<Long, Map<Long, Map<String, Object>>> entry : dimViewMapByBaseView.entrySet()) {
                Map<Long, Map<String, Object>> viewMap = entry.getValue();
                for (Map.Entry<Long, Map<String, Object>> mapEntry : viewMap.entrySet()) {
                    LocaleString localeString = viewLocaleObjMap.get(mapEntry.getKey());
                    if (localeString != null) {
                        mapEntry.getValue().put("localename", localeString);
                    }
                }
            }
        }
        return baseAnalViewMap;
    }

    /**
     * 同步维度成员
     */
    private static void handleOlapSync(Map<Long, Model> modelMap,
                                       Map<Long, Map<Long, Dimension>> dimensionMapByModel,
                                       Map<Long, List<Dataset>> datasetMapByModel,
                                       Map<Long, Member> alreadyViewMemberMapByViewMemId,
                                       Map<Long, List<Member>> alreadyViewMemberHasChildMapByView) {
        LogStats stats = new LogStats("budget-shrek-log : ");
        // Every model in dimensionMapByModel must have a model entry, or the loop throws; a model
        // without datasets has nothing to sync and is skipped.
        dimensionMapByModel.forEach((tempModelId, tempDimensionMap) -> {
            List<Dataset> tempDatasets = datasetMapByModel.get(tempModelId);
            if (tempDatasets == null) {
                return;
            }
            Model model = modelMap.get(tempModelId);
            // The default cube configuration is read once per model and shared by all its
            // datasets.
            ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(model);
            for (Dataset dataset : tempDatasets) {
                OlapConnection conn = null;
                try {
                    conn = getConnection(model, dataset);
                    // A dataset without a connection is skipped; the finally block still runs and
                    // closes nothing.
                    if (conn == null) {
                        continue;
                    }
                    // The connection is opened before any cube metadata is read or written, and
                    // closed in the finally block below.
                    conn.Open();
                    String cubeNumber = ShrekOlapUtils.getCubeNumber(dataset);
                    stats.addInfo("begin updateDimension.");
                    List<Long> dimensionIdList = dataset.getDimensionIdList();
                    for (Dimension dimension : tempDimensionMap.values()) {
                        // Only dimensions the dataset uses, per handleDatasetDims, are synced.
                        if (!dimensionIdList.contains(dimension.getId())) {
                            continue;
                        }
                        // Views come from the groups of the dataset's business model, per
                        // handleDatasetViews; a dimension with no views there is skipped.
                        List<Long> viewIdList = dataset.getViewGroupViewsMapByDimId().get(dimension.getId());
                        if (CollectionUtils.isEmpty(viewIdList)) {
                            continue;
                        }
                        // true makes updateDimension also sync dynamic or stored calculation for
                        // each view, after creating missing members.
                        updateDimension(model, conn, cubeNumber, dimension.getNumber(), config, stats, viewIdList, true, alreadyViewMemberHasChildMapByView, alreadyViewMemberMapByViewMemId);
                        // Lock rules of the dimension are refreshed asynchronously, for this
                        // dataset only.
                        DataLockService.getInstance().updateLockRuleAsync(dimension.getNumber(), Collections.singletonList(dataset.getId()), model.getId());
                        stats.add("end updateDimension.");
                    }
                } finally {
                    // Closes the connection even when a step throws, then logs the statistics
                    // gathered for this dataset.
                    ShrekOlapUtils.close(new Object[]{conn});
                    stats.addInfo("finally updateDimension.");
                    log.info(stats.toString());
                }
            }
        });
    }

    private static OlapConnection getConnection(Model model, Dataset dataset) {
        // Looking up the data source throws when the model's data source row is missing or fails
        // account verification. The null check is a second guard.
        ShrekDataSource ds = getDataSource(model);
        if (ds == null) {
            throw new KDBizException(ResManager.loadKDString("数据源不正确，请检查数据源连接是否正常或者切换过数据源是否有重启服务",
                    "ConnectionManager_0", "epm-eb-common"));
        }
        String cubeNumber;
        // Models of the EB type use the model's cube number; other models use one cube per
        // dataset.
        if (model.isModelByEB()) {
            cubeNumber = ShrekOlapUtils.getCubeNumber(model);
        } else {
            cubeNumber = ShrekOlapUtils.getCubeNumber(dataset);
        }
        // Builds the HTTP service address from the data source's IP and port, then asks
        // ConnectionManager for a connection to the chosen cube with the stored credentials.
        return ConnectionManager.getInstance().getConnection(MessageFormat.format("http://{0}:{1}/bos-olap-webserver/services/httpolap", ds.getIp(), ds.getPort()), ds.getUsername(), ds.getPassword(), cubeNumber);
    }

    private static ShrekDataSource getDataSource(Model model) {
        SqlBuilder sqlBuilderDataSource = new SqlBuilder();
        // Looks up the model's data source by id; at most one row is expected.
        sqlBuilderDataSource.append("select fid, fnumber, fname, fserveraddress, fport, fusername, fpassword, faccountid from t_epbs_datasource where fid = ?", model.getDataSourceId());
        DataSet rowsDataSource = queryDatasetBySql(sqlBuilderDataSource, "queryDataSource");
        ShrekDataSource shrekDataSource = null;
        if (rowsDataSource != null && !rowsDataSource.isEmpty()) {
            while (rowsDataSource.hasNext()) {
                Row row = rowsDataSource.next();
                // A data source whose account does not verify aborts the upgrade of this model
                // with a business exception.
                if (!DataSourceUtils.verifyAccount(row.getLong("fid"), row.getString("faccountid"))) {
                    throw new KDBizException(ResManager.loadKDString("当前数据源不是该数据中心创建，请重新创建数据源。",
                            "ConnectionManager_1", "epm-eb-common"));
                }
                shrekDataSource = new ShrekDataSource(row.getString("fserveraddress"),
                        row.getString("fport"), row.getString("fusername"),
                        row.getString("fpassword"));
            }
            // Returns the data source built from the last row read.
            return shrekDataSource;
        }
        // No row means the model points at a missing data source, which is treated as an error.
        throw new KDBizException(ResManager.loadKDString("数据源不正确，请检查数据源连接是否正常或者切换过数据源是否有重启服务",
                "ConnectionManager_0", "epm-eb-common"));
    }

    /**
     * 获取视图成员
     *
     * @param modelIdArray                      模型Id
     * @param alreadyViewMemberMapByView        已存在的视图成员，按视图Id分组
     * @param maxLevelMapByViewId               按视图分组每个视图最大层级
     * @param alreadyViewMemberMapByViewMemId   已存在的视图成员，按视图成员Id
     */
    private static void getAllViewMemberByModel(Object[] modelIdArray,
                                                Map<Long, List<Member>> alreadyViewMemberMapByView,
                                                Map<Long, Integer> maxLevelMapByViewId,
                                                Map<Long, Member> alreadyViewMemberMapByViewMemId) {
        // 查询已经存在的视图成员
        SqlBuilder sqlBuilderViewMember = new SqlBuilder();
        sqlBuilderViewMember.append(
                "select fid,fnumber,fmodelid,fdimensionid,fmemberid,fmembersource,fviewid,faggoprt,fisleaf,fparentid,flongnumber,flevel from t_eb_viewmember where ");
        sqlBuilderViewMember.appendIn("fmodelid", modelIdArray);
        // Sorted by view then level, so for each view, parents are read before children.
        sqlBuilderViewMember.append(" order by fviewid, flevel");

        DataSet rowsViewMember = queryDatasetBySql(sqlBuilderViewMember, "queryAlreadyViewMem");
        if(rowsViewMember == null || rowsViewMember.isEmpty()){
            return;
        }
        while (rowsViewMember.hasNext()) {
            Row row = rowsViewMember.next();
            Long viewId = row.getLong("fviewid");
            List<Member> viewMembers = alreadyViewMemberMapByView.computeIfAbsent(viewId, k -> Lists.newArrayListWithExpectedSize(16));

            // Members are built as ViewUpMember objects. updateViewMemberLongNumber,
            // buildViewMemberTree and the cube sync all work on these same objects.
            ViewUpMember member = new ViewUpMember();
            member.setId(row.getLong("fid"));
            member.setNumber(row.getString("fnumber"));
            member.setAggType(row.getString("faggoprt"));
            member.setParentId(row.getLong("fparentid"));

            // 维度
            kd.epm.eb.common.cache.impl.Dimension dimension = new kd.epm.eb.common.cache.impl.Dimension();
            dimension.setId(row.getLong("fdimensionid"));
            member.setDimension(dimension);
            member.setLongNumber(row.getString("flongnumber"));
            Integer level = row.getInteger("flevel");
            member.setLevel(level);

            // Added view members are flagged as new members; other sources leave the flag unset.
            if (ViewMemberSourceEnum.ADD.getIndex().equals(row.getString("fmembersource"))) {
                member.setNewMember(true);
            }
            member.setMemberId(row.getLong("fmemberid"));
            viewMembers.add(member);

            // The same objects are indexed by view member id, so createMember can find a member's
            // parent through its parent id.
            alreadyViewMemberMapByViewMemId.put(row.getLong("fid"), member);

            // The maximum starts at 1 and grows with each deeper row. updateViewMemberLongNumber
            // walks levels up to this value.
            int maxLevel = maxLevelMapByViewId.computeIfAbsent(viewId, k -> 1).intValue();
            if (level.intValue() > maxLevel) {
                maxLevel = level.intValue();
                maxLevelMapByViewId.put(viewId, maxLevel);
            }
        }
    }


    /**
     * 处理数据集获取视图组
     *
     * @param datasetMapByModel   模型中的数据集
     */
    private static void handleDatasetViews(Map<Long, List<Dataset>> datasetMapByModel) {
        // 将所有数据集的业务模型Id放到一起，再根据视图录入获取视图组
        Set<Long> bussModelSet = new HashSet<>(16);
        for (List<Dataset> datasetList : datasetMapByModel.values()) {
            // Collects the business model ids of all datasets so their view entries can be read in
            // one query.
            bussModelSet.addAll(datasetList.stream().map(Dataset::getBusModelId).collect(Collectors.toSet()));
        }
        // 处理业务模型及视图组集合
        Map<Long, List<Long>> bussModelViewGroupMap = new HashMap<>(16);
        SqlBuilder sqlBuilderViewGroup = new SqlBuilder();
        sqlBuilderViewGroup.append(
                "select fid,fviewgroupid from t_eb_viewentry where ");
        sqlBuilderViewGroup.appendIn("fid", bussModelSet.toArray());
        DataSet rowsViewGroup = queryDatasetBySql(sqlBuilderViewGroup, "queryViewGroupByViewEntry");
        if(rowsViewGroup != null && !rowsViewGroup.isEmpty()){
            while (rowsViewGroup.hasNext()) {
                Row row = rowsViewGroup.next();
                Long viewGroupId = row.getLong("fviewgroupid");
                // Entries without a view group are ignored, so a business model without groups
                // gets no views.
                if (IDUtils.isEmptyLong(viewGroupId)) {
                    // 视图组空值处理
                    continue;
                }
                List<Long> viewGroups = bussModelViewGroupMap.computeIfAbsent(row.getLong("fid"),
                                k -> Lists.newArrayListWithExpectedSize(16));
                viewGroups.add(viewGroupId);
            }
        }

        // 获取所有的可能视图组
        Map<Long, Set<Long>> bussModelViewGroupAndDirMap = new HashMap<>(16);
        for (Map.Entry<Long, List<Long>> entry : bussModelViewGroupMap.entrySet()) {
            Set<Long> viewGroupAndDirSet = new HashSet<>(16);
            Long bussModel = entry.getKey();
            List<Long> viewGroupList = entry.getValue();
            // 把所有的视图组加入
            viewGroupAndDirSet.addAll(viewGroupList);
            // 查询下级视图组
            SqlBuilder sqlBuilderViewGroupAndDir = new SqlBuilder();
            sqlBuilderViewGroupAndDir.append("select fid from t_eb_dimensionview_group where ");
            // Adds only direct child groups, one level below the business model's groups, not
            // deeper descendants.
            sqlBuilderViewGroupAndDir.appendIn("fparentid", viewGroupList.toArray());
            DataSet rowsViewGroupAndDir = queryDatasetBySql(sqlBuilderViewGroupAndDir, "queryDimViewGroup");
            if(rowsViewGroupAndDir != null && !rowsViewGroupAndDir.isEmpty()) {
                while (rowsViewGroupAndDir.hasNext()) {
                    Row row = rowsViewGroupAndDir.next();
                    viewGroupAndDirSet.add(row.getLong("fid"));
                }
            }
            bussModelViewGroupAndDirMap.put(bussModel, viewGroupAndDirSet);
        }

        // 根据视图组获取所有的维度视图
        // 业务模型 => 维度 => 对应视图
        Map<Long, Map<Long, List<Long>>> dimViewMapByBussModel = new HashMap<>(16);
        for (Map.Entry<Long, Set<Long>> entry : bussModelViewGroupAndDirMap.entrySet()) {
            Map<Long, List<Long>> viewMapByDim = new HashMap<>(16);
            Long bussModel = entry.getKey();
            Set<Long> tempViewGroupAndDirSet = entry.getValue();
            SqlBuilder sqlBuilderDimViewByViewGroup = new SqlBuilder();
            sqlBuilderDimViewByViewGroup.append("select fid,fdimensionid from t_eb_dimensionview where ");
            // Views are found through their group id and bucketed by dimension for each business
            // model.
            sqlBuilderDimViewByViewGroup.appendIn("fviewgroupid", tempViewGroupAndDirSet.toArray());
            DataSet rowsDimViewByViewGroup = queryDatasetBySql(sqlBuilderDimViewByViewGroup, "queryDimViewByViewGroup");
            if(rowsDimViewByViewGroup != null && !rowsDimViewByViewGroup.isEmpty()) {
                while (rowsDimViewByViewGroup.hasNext()) {
                    Row row = rowsDimViewByViewGroup.next();
                    List<Long> viewIds = viewMapByDim.computeIfAbsent(row.getLong("fdimensionid"),
                            k -> Lists.newArrayListWithExpectedSize(16));
                    viewIds.add(row.getLong("fid"));
                }
            }
            dimViewMapByBussModel.put(bussModel, viewMapByDim);
        }

        // 将维度视图赋值给数据集
        datasetMapByModel.forEach((model,datasetList) -> {
            for (Dataset dataset : datasetList) {
                // Datasets whose business model has no groups keep the views they already had;
                // handleOlapSync then skips their dimensions.
                if (dimViewMapByBussModel.containsKey(dataset.getBusModelId())) {
                    dataset.setViewGroupViewsMapByDimId(dimViewMapByBussModel.get(dataset.getBusModelId()));
                }
            }
        });
    }

    /**
     * 获取数据集
     * @param sqlBuilder sql构造器
     * @param queryKey 查询key
     * @return 数据集
     */
    public static DataSet queryDatasetBySql(SqlBuilder sqlBuilder, String queryKey){
        // Every query in this class goes through the "epm" route. The key names the query.
        return DB.queryDataSet(queryKey, DBRoute.of("epm"), sqlBuilder);
    }

    /**
     * 处理数据集的维度
     *
     * @param queryDatasetSet   数据集集合
     * @param datasetMapByModel 模型中的数据集
     */
    private static void handleDatasetDims(Set<Long> queryDatasetSet, Map<Long, List<Dataset>> datasetMapByModel) {
        Map<Long, List<Long>> dimIdMapByDataset = new HashMap<>(16);
        SqlBuilder sqlBuilderDatasetDim = new SqlBuilder();
        sqlBuilderDatasetDim.append("select fid,fdatasetdim from t_eb_datasetdim where ");
        // One query for all datasets collected by getDatasetMapByModel.
        sqlBuilderDatasetDim.appendIn("fid", queryDatasetSet.toArray());
        DataSet rowsDatasetDim = queryDatasetBySql(sqlBuilderDatasetDim, "queryDatasetDim");
        if(rowsDatasetDim != null && !rowsDatasetDim.isEmpty()){
            while (rowsDatasetDim.hasNext()) {
                Row row = rowsDatasetDim.next();
                List<Long> dims = dimIdMapByDataset.computeIfAbsent(row.getLong("fid"),
                        k -> Lists.newArrayListWithExpectedSize(16));
                dims.add(row.getLong("fdatasetdim"));
            }
        }
        // 将维度设置给数据集
        for (List<Dataset> datasetList : datasetMapByModel.values()) {
            for (Dataset dataset : datasetList) {
                // A dataset with no dimension rows gets null here.
                dataset.setDimensionIdList(dimIdMapByDataset.get(dataset.getId()));
            }
        }
    }

    /**
     * 处理模型中的数据集
     *
     * @param modelIdArray    模型Id
     * @param queryDatasetSet 收集查询到的数据集Id
     */
    private static Map<Long, List<Dataset>> getDatasetMapByModel(Object[] modelIdArray, Set<Long> queryDatasetSet) {
        // 获取所有的数据集
        // 数据集按照模型分组
        Map<Long, List<Dataset>> datasetMapByModel = new HashMap<>(16);
        SqlBuilder sqlBuilderDataset = new SqlBuilder();
        // Datasets are selected by their fmodel column and grouped by model.
        sqlBuilderDataset.append("select fid,fnumber,fmodel,fbizmodelid from t_eb_dataset where ");
        sqlBuilderDataset.appendIn("fmodel", modelIdArray);
        DataSet rowsDataset = queryDatasetBySql(sqlBuilderDataset, "queryDataset");
        if(rowsDataset != null && !rowsDataset.isEmpty()){
            while (rowsDataset.hasNext()) {
                Row row = rowsDataset.next();
                List<Dataset> datasets = datasetMapByModel.computeIfAbsent(row.getLong("fmodel"),
                        k -> Lists.newArrayListWithExpectedSize(16));
                Dataset dataset = new Dataset(row.getLong("fid"), row.getString("fnumber"));
                dataset.setBusModelId(row.getLong("fbizmodelid"));
                datasets.add(dataset);
                // Ids are gathered for handleDatasetDims, which reads dimensions for all datasets
                // at once.
                queryDatasetSet.add(row.getLong("fid"));
            }
        }
        return datasetMapByModel;
    }

    /**
     * 重新计算视图成员长编码，同时排除预制视图
     *
     * @param alreadyViewMemberMapByView         已存在的视图成员，按视图Id分组
     * @param maxLevelMapByViewId        每个视图的最大层级
     * @param dimPresetViewByModelMap    模型 => 维度 => 预制视图
     */
    private static void updateViewMemberLongNumber(Map<Long, List<Member>> alreadyViewMemberMapByView,
                                                   Map<Long, Integer> maxLevelMapByViewId,
                                                   Map<Long, Map<Long, Long>> dimPresetViewByModelMap){

        List<Object[]> viewMemberLongNumberUpdateParams = new ArrayList<>(16);
        Set<Long> presetViewSet = new HashSet<>(16);
        // 预制视图全部放到一个集合中
        dimPresetViewByModelMap.forEach((tempModel,dimPresetView) -> presetViewSet.addAll(dimPresetView.values()));
        for(Map.Entry<Long, List<Member>> entry : alreadyViewMemberMapByView.entrySet()){
            Long viewId = entry.getKey();
            List<Member> tempViewMembers = entry.getValue();
            if(presetViewSet.contains(viewId)){
                // 如果是预置视图跳过
                continue;
            }

            Map<Long, String> longNumberMapByVid = new HashMap<>(tempViewMembers.size());
            // Highest level in this view, so the loop below reaches every level present.
            Integer level = maxLevelMapByViewId.get(viewId);
            // 按层级分组，再逐层处理
            Map<Integer, List<Member>> grpViewMemberMap = tempViewMembers.stream().collect(Collectors.groupingBy(Member::getLevel));
            for(int integer = 1; integer <= level.intValue();integer++){
                List<Member> tempMembers = grpViewMemberMap.get(integer);
                if(CollectionUtils.isEmpty(tempMembers)){
                    continue;
                }
                if(integer == 1){
                    for(Member member : tempMembers){
                        // A root's long number is just its number.
                        member.setLongNumber(member.getNumber());
                        longNumberMapByVid.put(member.getId(), member.getLongNumber());
                        viewMemberLongNumberUpdateParams.add(
                                new Object[]{member.getLongNumber(),member.getId()});
                    }
                } else {
                    for(Member member : tempMembers){
                        // Example: root "Entity", child "E01" and grandchild "E0101" give
                        // "Entity!E01" and "Entity!E01!E0101". A member whose parent is not found
                        // keeps the long number it was read with.
                        if(longNumberMapByVid.containsKey(member.getParentId())){
                            member.setLongNumber(
                                    longNumberMapByVid.get(member.getParentId()) + "!" + member.getNumber()
                            );
                        }
                        // The in-memory member's long number is updated too, so later steps that
                        // use these objects see the new value.
                        longNumberMapByVid.put(member.getId(), member.getLongNumber());
                        viewMemberLongNumberUpdateParams.add(
                                new Object[]{member.getLongNumber(),member.getId()});
                    }
                }
            }
        }

        // 更新视图成员长编码
        viewMemberLongNumberUpdateRows("t_eb_viewmember", viewMemberLongNumberUpdateParams);
    }

    /**
     * insert new non-leaf view members into their member tables
     * @param dimensionMapByModel   dimension beans by model id, then by dimension id
     * @param addMemberMapByNumber  new members
     */
    private static void insertViewNotLeafMember(Map<Long, Map<Long, Dimension>> dimensionMapByModel,
                                                Map<String, UpgradeDimensionViewMember> addMemberMapByNumber) {
        Map<Long, List<UpgradeDimensionViewMember>> newMemberByModelMap = new HashMap<>(16);
        if (!addMemberMapByNumber.isEmpty()) {
            // The new members are grouped by model, so each can be resolved through that model's
            // dimension map.
            newMemberByModelMap = addMemberMapByNumber.values().stream()
                    .collect(Collectors.groupingBy(DimensionViewMember::getModel));
        }
        Map<String, List<UpgradeDimensionViewMember>> tableMembersMap = new HashMap<>(16);
        for (Map.Entry<Long, List<UpgradeDimensionViewMember>> entry : newMemberByModelMap.entrySet()) {
            Long tepModelId = entry.getKey();
            List<UpgradeDimensionViewMember> tempMembers = entry.getValue();
            Map<Long, Dimension> tempDimensionMap = dimensionMapByModel.get(tepModelId);
            for (UpgradeDimensionViewMember member : tempMembers) {
                // Members are regrouped by their dimension's member table, since each table has
                // its own column list.
                Dimension dimension = tempDimensionMap.get(member.getDimension());
                List<UpgradeDimensionViewMember> members =
                        tableMembersMap.computeIfAbsent(dimension.getMemberTable(),
                                k -> Lists.newArrayListWithExpectedSize(16));
                members.add(member);
            }
        }
        tableMembersMap.forEach((table, tempMembers) -> {
            String longTableName = table + "_l";
            List<Object[]> memberInsertParams = new ArrayList<>(16);
            List<Object[]> memberLongInsertParams = new ArrayList<>(16);
            // The four member tables this step knows about; the flags choose the extra columns and
            // the row layout below.
            boolean entTable = table.equalsIgnoreCase("t_eb_structofent");
            boolean definedTable = table.equalsIgnoreCase("t_eb_structofdefined");
            boolean ctTable = table.equalsIgnoreCase("t_eb_structofchangetype");
            boolean icEntTable = table.equalsIgnoreCase("t_eb_structoficentity");
            // Twenty-six shared columns. The entity table adds 15 (41 total), the defined table 6
            // (32), the change-type table 9 (35) and the internal-company table 1 (27). Each row
            // array below must have the same count, in the same order.
            String fieldStr = "fid,fnumber,fshownumber,fmodelid,fdimensionid,faggoprt,flevel,fseq,flongnumber,fisleaf,fmembersource,fparentid,fenable,fdisable,"
                    + "fcreatetime,fcreatorid,fmodifytime,fmodifierid,fstatus,fsyncstatus,fsyncdate,fdescription,"
                    + "fdisablerid,fdisabledate,fmasterid,fname";
            if (entTable) {
                fieldStr = fieldStr + ",fstoragetype,fcopyfrom,fisinnerorg,fisouterorg,fmergernode,fisoffsetentry,"
                        + "fcurrencyid,feffdate,fexpdate,fschemeid,fisexchangerate,forgcode,fowner,fexecutor,foffsetsource";
            }
            if (definedTable) {
                fieldStr = fieldStr + ",fsimplename,fstoragetype,fcopyfrom,fdatatype,fvalue,fisseq";
            }
            if (ctTable) {
                fieldStr = fieldStr + ",fsimplename,fstoragetype,fcopyfrom,fchangeway,fformula,fformulaname,fviewid,fdatatype,fisperioddistribution";
            }
            if (icEntTable) {
                fieldStr = fieldStr + ",fsimplename";
            }
            // Copies description, disabler, master id and the table-specific fields from the rows
            // of the source members before the rows are built.
            getRootMemberByIds(table, tempMembers, entTable, definedTable, ctTable, fieldStr);
            for (UpgradeDimensionViewMember tempMember : tempMembers) {
                // 同步日期
                Date syncDate = (tempMember.getSyncDate() == null) ? null : tempMember.getSyncDate();
                // 名称
                String name = (tempMember.getLocaleName() == null) ? "_" : tempMember.getLocaleName();
                // 简称
                String simpleName =
                        (tempMember.getSimpleName() == null) ? " " : tempMember.getLocaleSimpleName();
                // 描述
                String description =
                        (tempMember.getDescription() == null) ? " " : tempMember.getDescription();
                // 禁用人
                Long disablerId = IDUtils.toLong(tempMember.getDisablerId());
                // 主数据Id
                Long masterId = IDUtils.toLong(tempMember.getMasterId());
                // 储存类型
                String storageType =
                        (tempMember.getStorageType() == null) ? "2" : tempMember.getStorageType();
                // 复制自
                Long copyFrom = IDUtils.toLong(tempMember.getCopyFrom());
                // Forty-one values matching the entity column list. Missing optional values
                // default to "0" for the exchange-rate flag and " " for org code and offset
                // source.
                if (entTable) {
                    memberInsertParams.add(new Object[]{tempMember.getMemberId(),
                            tempMember.getNumber(), tempMember.getShowNumber(), tempMember.getModel(),
                            tempMember.getDimension(), tempMember.getAggOprtSign(), tempMember.getLevel(),
                            tempMember.getDseq(), tempMember.getLongNumber(), tempMember.isLeaf(),
                            tempMember.getMembersource(), tempMember.getParentId(), tempMember.isEnable(),
                            tempMember.getDisable(), tempMember.getCreateTime(), tempMember.getCreatorId(),
                            tempMember.getModifyDate(), tempMember.getModifier(), tempMember.getStatus(),
                            tempMember.getSyncStatus(), syncDate, description, disablerId,
                            tempMember.getDisableDate(), masterId, name, storageType, copyFrom,
                            tempMember.getInnerOrg(), tempMember.getOuterOrg(), tempMember.getMergernode(),
                            tempMember.getOffsetEntry(), IDUtils.toLong(tempMember.getCurrency()),
                            tempMember.getEffDate(), tempMember.getExpDate(),
                            IDUtils.toLong(tempMember.getSchemeId()),
                            (tempMember.getExchangeRate() == null ? "0" : tempMember.getExchangeRate()),
                            (tempMember.getOrgCode() == null ? " " : tempMember.getOrgCode()),
                            IDUtils.toLong(tempMember.getOwner()),
                            IDUtils.toLong(tempMember.getExecutor()),
                            (tempMember.getOffsetSource() == null ? " " : tempMember.getOffsetSource())});
                } else {
                    // 数据类型
                    String datatype =
                            (tempMember.getDatatype() == null) ? "0" : tempMember.getDatatype();
                    if (definedTable) {
                        // Thirty-two values matching the defined-table column list. A missing
                        // sequence flag defaults to "0".
                        memberInsertParams.add(new Object[]{tempMember.getMemberId(),
                                tempMember.getNumber(), tempMember.getShowNumber(), tempMember.getModel(),
                                tempMember.getDimension(), tempMember.getAggOprtSign(), tempMember.getLevel(),
                                tempMember.getDseq(), tempMember.getLongNumber(), tempMember.isLeaf(),
                                tempMember.getMembersource(), tempMember.getParentId(), tempMember.isEnable(),
                                tempMember.getDisable(), tempMember.getCreateTime(), tempMember.getCreatorId(),
                                tempMember.getModifyDate(), tempMember.getModifier(), tempMember.getStatus(),
                                tempMember.getSyncStatus(), syncDate, description, disablerId,
                                tempMember.getDisableDate(), masterId, name, simpleName, storageType, copyFrom,
                                datatype, IDUtils.toLong(tempMember.getValue()),
                                (tempMember.getDefinedSeq() == null ? "0" : tempMember.getDefinedSeq())});

                    } else if (ctTable) {
                        Long view = tempMember.getView();
                        if (view == null) {
                            view = 0L;
                        }
                        // Thirty-five values matching the change-type column list. A missing view
                        // becomes 0.
                        memberInsertParams.add(new Object[]{tempMember.getMemberId(),
                                tempMember.getNumber(), tempMember.getShowNumber(), tempMember.getModel(),
                                tempMember.getDimension(), tempMember.getAggOprtSign(), tempMember.getLevel(),
                                tempMember.getDseq(), tempMember.getLongNumber(), tempMember.isLeaf(),
                                tempMember.getMembersource(), tempMember.getParentId(), tempMember.isEnable(),
                                tempMember.getDisable(), tempMember.getCreateTime(), tempMember.getCreatorId(),
                                tempMember.getModifyDate(), tempMember.getModifier(), tempMember.getStatus(),
                                tempMember.getSyncStatus(), syncDate, description, disablerId,
                                tempMember.getDisableDate(), masterId, name, simpleName, storageType, copyFrom,
                                tempMember.getChangeway(), tempMember.getFormula(), tempMember.getFormulaName(),
                                view, datatype, tempMember.getPeriodDistribution()});
                    } else if (icEntTable) {
                        // Twenty-seven values matching the internal-company column list, ending
                        // with the simple name.
                        memberInsertParams.add(new Object[]{tempMember.getMemberId(),
                                tempMember.getNumber(), tempMember.getShowNumber(), tempMember.getModel(),
                                tempMember.getDimension(), tempMember.getAggOprtSign(), tempMember.getLevel(),
                                tempMember.getDseq(), tempMember.getLongNumber(), tempMember.isLeaf(),
                                tempMember.getMembersource(), tempMember.getParentId(), tempMember.isEnable(),
                                tempMember.getDisable(), tempMember.getCreateTime(), tempMember.getCreatorId(),
                                tempMember.getModifyDate(), tempMember.getModifier(), tempMember.getStatus(),
                                tempMember.getSyncStatus(), syncDate, description, disablerId,
                                tempMember.getDisableDate(), masterId, name, simpleName});
                    }
                }
                // Every new member also gets one zh_CN language row with the same name and simple
                // name.
                String[] idLa = DBServiceHelper.genStringIds(longTableName, 1);
                memberLongInsertParams.add(new Object[]{idLa[0],
                        tempMember.getMemberId(), "zh_CN", name, simpleName});
            }
            // Member rows and their language rows are written per table.
            insertRows(fieldStr, table, memberInsertParams);
            insertRows("fpkid,fid,flocaleid,fname,fsimplename", longTableName,
                    memberLongInsertParams);
        });
    }

// Service class responsible for upgrading members of dimension views
// Main function: Upgrade members in analytical views based on members in base views
    private static final String STORAGE_TYPE = "fstoragetype";

    private static void getRootMemberByIds(String table,
                                           List<UpgradeDimensionViewMember> tepMembers,
                                           boolean entTable,
                                           boolean definedTable,
                                           boolean ctTable,
                                           String fieldStr) {

        // Several new members (one per view) can copy the same source member, so they are grouped
        // by the source member id that addNotLeafMember stored.
        Map<Long, List<UpgradeDimensionViewMember>> grpSourceMemberMap = tepMembers.stream().collect(Collectors.groupingBy(UpgradeDimensionViewMember::getSourceMemberId));

        SqlBuilder sqlBuilderMember = new SqlBuilder();
        sqlBuilderMember.append("select ")
                .append(fieldStr)
                .append(" from ")
                .append(table)
                .append(" where ");

        // Add ID filter condition (using parameterized query)
        sqlBuilderMember.appendIn("fid", tepMembers.stream().
                        map(UpgradeDimensionViewMember::getSourceMemberId)
                .distinct().toArray());

        // Execute query and get result set
        DataSet rowsMember = queryDatasetBySql(sqlBuilderMember, "queryRootMem");

        // Fill the attributes of the members that share each queried source member
        if (rowsMember != null && !rowsMember.isEmpty()) {
            while (rowsMember.hasNext()) {
                // Each row fills every new member that copies it. Rows without a matching group
                // are skipped.
                Row row = rowsMember.next();

                Long id = row.getLong("fid");
                List<UpgradeDimensionViewMember> upgradeDimensionViewMembers = grpSourceMemberMap.get(id);

                if (CollectionUtils.isEmpty(upgradeDimensionViewMembers)) {
                    continue;
                }

                for (UpgradeDimensionViewMember upgradeDimensionViewMember : upgradeDimensionViewMembers) {
                    upgradeDimensionViewMember.setDescription(row.getString("fdescription"));
                    upgradeDimensionViewMember.setDisablerId(row.getLong("fdisablerid"));
                    upgradeDimensionViewMember.setDisableDate(row.getDate("fdisabledate"));
                    upgradeDimensionViewMember.setMasterId(row.getLong("fmasterid"));

                    // Table-specific columns are read only when fieldStr selected them, matching
                    // the table flag passed in.
                    if (entTable) {
                        upgradeDimensionViewMember.setStorageType(row.getString(STORAGE_TYPE));
                        upgradeDimensionViewMember.setCopyFrom(row.getLong("fcopyfrom"));
                        upgradeDimensionViewMember.setCurrency(row.getLong("fcurrencyid"));
                        upgradeDimensionViewMember.setEffDate(row.getDate("feffdate"));
                        upgradeDimensionViewMember.setExpDate(row.getDate("fexpdate"));
                        upgradeDimensionViewMember.setSchemeId(row.getLong("fschemeid"));
                        upgradeDimensionViewMember.setExchangeRate(row.getString("fisexchangerate"));
                        upgradeDimensionViewMember.setOrgCode(row.getString("forgcode"));
                        upgradeDimensionViewMember.setOwner(row.getLong("fowner"));
                        upgradeDimensionViewMember.setExecutor(row.getLong("fexecutor"));
                        upgradeDimensionViewMember.setOffsetSource(row.getString("foffsetsource"));
                    }
                    if (definedTable) {
                        upgradeDimensionViewMember.setStorageType(row.getString(STORAGE_TYPE));
                        upgradeDimensionViewMember.setCopyFrom(row.getLong("fcopyfrom"));
                        upgradeDimensionViewMember.setDatatype(row.getString("fdatatype"));
                        upgradeDimensionViewMember.setValue(row.getLong("fvalue"));
                        upgradeDimensionViewMember.setDefinedSeq(row.getString("fisseq"));

                    }
                    if (ctTable) {
                        upgradeDimensionViewMember.setStorageType(row.getString(STORAGE_TYPE));
                        upgradeDimensionViewMember.setCopyFrom(row.getLong("fcopyfrom"));
                        upgradeDimensionViewMember.setChangeway(row.getString("fchangeway"));
                        upgradeDimensionViewMember.setFormula(row.getString("fformula"));
                        upgradeDimensionViewMember.setFormulaName(row.getString("fformulaname"));
                        upgradeDimensionViewMember.setDatatype(row.getString("fdatatype"));
                        upgradeDimensionViewMember.setPeriodDistribution(row.getString("fisperioddistribution"));
                    }

                }

            }
        }
    }


    /**
     * Reshapes every analysis view to match the tree of its base view. Each root is renamed to a
     * new non-leaf member, members present in the base view are recopied under the analysis view's
     * matching member, and the analysis view's own added members move under the root. All changes
     * are gathered first and then written in order: deletes, root numbers, leaf flags,
     * relocations, levels, inserts.
     */
    private static void upgradeAnalViewMember(Map<Long, Map<Long, Map<String, Object>>> dimViewMapByBaseView,
                                              Map<Long, List<Long>> baseAnalViewMap,
                                              Map<Long, Map<Long, UpgradeDimensionViewMember>> allViewMemIdDimViewMemberMapByViewId,
                                              Map<Long, Map<Long, UpgradeDimensionViewMember>> allMemIdDimViewMemberMapByViewId,
                                              Map<String, UpgradeDimensionViewMember> addMemberMapByNumber,
                                              Map<Long, Set<Long>> changeIsLeafMap)
    {
        //view member to del
        List<Long> allDelViewMemberList = new ArrayList<>(16);

        // view member to create
        List<UpgradeDimensionViewMember> allInsertDimViewMemList = new ArrayList<>(16);

        // view member to add root parent and update
        List<UpgradeDimensionViewMember> allUpdateAddRootParentDimViewMemList = new ArrayList<>(16);

        // view member to update is_leaf and show children
        List<UpgradeDimensionViewMember> allUpdateIsLeafAndShowChildrenDimViewMemList = new ArrayList<>(16);

        // view member to update root number
        List<UpgradeDimensionViewMember> allUpdateRootNumberDimViewMemList = new ArrayList<>(16);

        //view member to update level
        List<UpgradeDimensionViewMember> allUpdateAddChildrenLevelDimViewMemList = new ArrayList<>(16);

        for (Map.Entry<Long, List<Long>> viewEntry : baseAnalViewMap.entrySet()) {
            Long baseViewId = viewEntry.getKey();
            List<Long> anaViews = viewEntry.getValue();
            Map<Long, Map<String, Object>> viewMap = dimViewMapByBaseView.get(baseViewId);
            // The base view's own entry. A base view missing from the map is skipped with all its
            // analysis views.
            Map<String, Object> baseView = viewMap == null ? null : viewMap.get(baseViewId);

            if (baseView == null) {
                continue;
            }


            // Source "1" marks the preset base view, whose root is not renamed.
            String source = (String) baseView.get("fsource");

            String baseViewNumber = (String) baseView.get("fnumber");

            //base view dim view member
            Map<Long, UpgradeDimensionViewMember> baseDimViewMemberMapByMemId =
                    allMemIdDimViewMemberMapByViewId.get(baseViewId);

            Map<Long, UpgradeDimensionViewMember> baseDimViewMemberMapByViewMemId =
                    allViewMemIdDimViewMemberMapByViewId.get(baseViewId);


            // A base view with no members offers nothing to compare against, so its analysis views
            // are left unchanged.
            if (baseDimViewMemberMapByMemId == null || baseDimViewMemberMapByViewMemId == null) {
                continue;
            }

            UpgradeDimensionViewMember analRootMember;
            //add root member in base View change name
            if (!"1".equals(source)) {
                // The first level-1 member in tree order is taken as the base root.
                List<UpgradeDimensionViewMember> baseRoots = baseDimViewMemberMapByViewMemId.values().stream()
                        .filter(e -> e.getLevel() == 1).collect(Collectors.toList());

                UpgradeDimensionViewMember baseRootViewMember = baseRoots.get(0);
                UpgradeDimensionViewMember upgradeDimensionViewMember = new UpgradeDimensionViewMember();
                // Example: root "Entity" in base view "V01" becomes "Entity_V01". The same number
                // is used for the new member and for the view member's number.
                String notLeafNumber = baseRootViewMember.getNumber() + "_" + baseViewNumber;
                upgradeDimensionViewMember.setNumber(notLeafNumber);

                // A new member with a new member id copies the base root. The base root view
                // member is then pointed at it through the root-number update.
                UpgradeDimensionViewMember baseRootMember =
                        addNotLeafMember(baseDimViewMemberMapByMemId.
                                get(baseRootViewMember.getMemberId()), notLeafNumber);

                upgradeDimensionViewMember.setMemberId(baseRootMember.getMemberId());
                upgradeDimensionViewMember.setViewMemberId(baseRootViewMember.getViewMemberId());
                // Keyed by number, so a second member with the same number replaces the first.
                // insertViewNotLeafMember inserts these into the member tables later.
                addMemberMapByNumber.put(notLeafNumber, baseRootMember);

                allUpdateRootNumberDimViewMemList.add(upgradeDimensionViewMember);

            }

            // analysis view upgrade
            for (Long anaView : anaViews) {
                // analysis view dim member
                Map<Long, UpgradeDimensionViewMember> analDimViewMemberMapByMemId =
                        allMemIdDimViewMemberMapByViewId.get(anaView);

                Map<Long, UpgradeDimensionViewMember> analDimViewMemberMapByViewMemId =
                        allViewMemIdDimViewMemberMapByViewId.get(anaView);
                // Each analysis view needs its view map and both member indexes; otherwise it is
                // skipped.
                if (viewMap != null && analDimViewMemberMapByMemId != null && analDimViewMemberMapByViewMemId != null) {

                    Map<String, Object> view = viewMap.get(anaView);

                    if (view == null) {
                        continue;
                    }

                    String viewNumber = (String) view.get("fnumber");

                    //view members to be deleted
                    Set<Long> delViewMemberSet = new HashSet<>(16);

                    // view member to create
                    List<UpgradeDimensionViewMember> insertDimViewMemList = new ArrayList<>(16);

                    // view members to update root parent view member
                    List<UpgradeDimensionViewMember> updateAddRootParentDimViewMemList = new ArrayList<>(16);

                    // view members to update is leaf
                    List<UpgradeDimensionViewMember> updateIsLeafAndShowChildrenDimViewMemList = new ArrayList<>(16);

                    // view member to update root number
                    List<UpgradeDimensionViewMember> updateRootNumberDimViewMemList = new ArrayList<>(16);

                    //view member to update level
                    List<UpgradeDimensionViewMember> updateAddChildrenLevelDimViewMemList = new ArrayList<>(16);

                    //has check
                    Set<Long> hasCheckMemSet = new HashSet<>(16);

                    //numbers of view members inserted into the analysis view
                    Set<String> insertAnalViewMemNumberSet = new HashSet<>(16);

                    List<UpgradeDimensionViewMember> analRoots = analDimViewMemberMapByViewMemId.values().stream()
                            .filter(e -> e.getLevel() == 1).collect(Collectors.toList());

                    // Example: root "Entity" in analysis view "A01" is renamed "Entity_A01" in
                    // memory. This renamed number is what the root-number update writes.
                    UpgradeDimensionViewMember analRootViewMember = analRoots.get(0);
                    String notLeafNumber = analRootViewMember.getNumber()+"_"+viewNumber;
                    analRootViewMember.setNumber(notLeafNumber);
                    // The new member copies the base view's member with the same member id as the
                    // analysis root.
                    analRootMember =
                            addNotLeafMember(baseDimViewMemberMapByMemId.
                                    get(analRootViewMember.getMemberId()), notLeafNumber);

                    addMemberMapByNumber.put(notLeafNumber,analRootMember);
                    // The root is marked as checked so the traversal below never deletes or copies
                    // it.
                    hasCheckMemSet.add(analRootViewMember.getMemberId());

                    // Walks every base member in tree order. Members already handled through a
                    // parent or through a deletion are skipped by the checked set.
                    for (Map.Entry<Long, UpgradeDimensionViewMember> entry : baseDimViewMemberMapByMemId.entrySet()) {

                        UpgradeDimensionViewMember baseViewMember = entry.getValue();
                        checkAnalViewMemberByBaseView(analDimViewMemberMapByMemId,
                                delViewMemberSet, insertDimViewMemList, updateAddRootParentDimViewMemList,
                                updateIsLeafAndShowChildrenDimViewMemList, hasCheckMemSet,
                                insertAnalViewMemNumberSet, analRootViewMember,
                                baseViewMember, changeIsLeafMap,updateAddChildrenLevelDimViewMemList);
                    }

                    // After the walk, the analysis root points at the new member; the update runs
                    // with the other root renames.
                    analRootViewMember.setMemberId(analRootMember.getMemberId());
                    updateRootNumberDimViewMemList.add(analRootViewMember);

                    // add root parent dim view member
                    if (CollectionUtils.isNotEmpty(updateAddRootParentDimViewMemList)) {
                        // Relocated added members are placed after the existing second level.
                        // Example: level-2 seq values 1, 2 and 5 plus two relocated members give 6
                        // and 7.
                        int maxSeq = 0;
                        List<UpgradeDimensionViewMember> level2ViewMembers =
                                analDimViewMemberMapByViewMemId.values().stream()
                                        .filter(e -> e.getLevel() == 2).collect(Collectors.toList());

                        for (UpgradeDimensionViewMember viewMember : level2ViewMembers) {
                            if (viewMember.getDseq() > maxSeq) {
                                maxSeq = viewMember.getDseq();
                            }
                        }
                        for (UpgradeDimensionViewMember viewMember : updateAddRootParentDimViewMemList) {
                            maxSeq++;
                            viewMember.setDseq(maxSeq);
                        }
                    }

                    // Results of this analysis view are merged into the totals only after it is
                    // fully processed.
                    allDelViewMemberList.addAll(delViewMemberSet);
                    allInsertDimViewMemList.addAll(insertDimViewMemList);
                    allUpdateIsLeafAndShowChildrenDimViewMemList.addAll(updateIsLeafAndShowChildrenDimViewMemList);
                    allUpdateRootNumberDimViewMemList.addAll(updateRootNumberDimViewMemList);
                    allUpdateAddRootParentDimViewMemList.addAll(updateAddRootParentDimViewMemList);
                    allUpdateAddChildrenLevelDimViewMemList.addAll(updateAddChildrenLevelDimViewMemList);

                }
            }
        }
        // Deletes run first, so the copied base children inserted last never clash with the
        // analysis members they replace.
        if (CollectionUtils.isNotEmpty(allDelViewMemberList)) {
            SqlBuilder sqlBuilderDelViewMem = new SqlBuilder();
            sqlBuilderDelViewMem.append("delete from t_eb_viewmember where ");
            sqlBuilderDelViewMem.appendIn("fid", allDelViewMemberList.toArray());
            DB.execute(DBRoute.of("epm"), sqlBuilderDelViewMem);
        }

        List<Object[]> viewMemberRootNumberParams = new ArrayList<>(16);

        for (UpgradeDimensionViewMember dimensionViewMember : allUpdateRootNumberDimViewMemList) {
            // Values follow "set fnumber = ?, fmemberid = ? where fid = ?".
            viewMemberRootNumberParams.add(new Object[]{
                    dimensionViewMember.getNumber(),
                    dimensionViewMember.getMemberId(),
                    dimensionViewMember.getViewMemberId()});
        }

        viewMemberRootNumberUpdateRows("t_eb_viewmember", viewMemberRootNumberParams);

        List<Object[]> viewMemberIsLeafAndShowChildrenUpdateParams = new ArrayList<>(16);

        for (UpgradeDimensionViewMember dimensionViewMember : allUpdateIsLeafAndShowChildrenDimViewMemList) {

            // Values follow "set fisleaf = ?, fshowchildren = ?, fshowself = ?, fmergernode = ?
            // where fid = ?".
            viewMemberIsLeafAndShowChildrenUpdateParams.add(new Object[]{
                    dimensionViewMember.isLeaf(),
                    dimensionViewMember.isShowChildren(),
                    dimensionViewMember.isShowSelf(),
                    dimensionViewMember.getMergernode(),
                    dimensionViewMember.getViewMemberId()});
        }

        viewMemberIsLeafAndShowChildrenUpdateRows("t_eb_viewmember", viewMemberIsLeafAndShowChildrenUpdateParams);

        List<Object[]> viewMemberAddRootParentUpdateParams = new ArrayList<>(16);

        for (UpgradeDimensionViewMember dimensionViewMember : allUpdateAddRootParentDimViewMemList) {
            // Values follow "set fparentid = ?, flevel = ?, fdseq = ? where fid = ?" for added
            // members moved under the analysis root.
            viewMemberAddRootParentUpdateParams.add(new Object[]{
                    dimensionViewMember.getParentId(),
                    dimensionViewMember.getLevel(),
                    dimensionViewMember.getDseq(),
                    dimensionViewMember.getViewMemberId()});
        }

        viewMemberAddRootParentUpdateRows("t_eb_viewmember", viewMemberAddRootParentUpdateParams);

        List<Object[]> viewMemberAddChildrenLevelUpdateParams = new ArrayList<>(16);

        for (UpgradeDimensionViewMember dimensionViewMember : allUpdateAddChildrenLevelDimViewMemList) {
            // Values follow "set flevel = ? where fid = ?" for descendants that move up with their
            // relocated ancestor.
            viewMemberAddChildrenLevelUpdateParams.add(new Object[]{
                    dimensionViewMember.getLevel(),
                    dimensionViewMember.getViewMemberId()});
        }

        viewMemberAAddChildrenLevelUpdateRows("t_eb_viewmember", viewMemberAddChildrenLevelUpdateParams);

        List<Object[]> viewMemberInsertParams = new ArrayList<>(16);

        for (UpgradeDimensionViewMember dimensionViewMember : allInsertDimViewMemList) {

            // Thirty values in the insert column order below. The reference view comes through
            // getRefView, so it is 0 rather than null.
            viewMemberInsertParams.add(new Object[]{
                    dimensionViewMember.getViewMemberId(),
                    dimensionViewMember.getLocaleName(),
                    dimensionViewMember.getNumber(),
                    dimensionViewMember.getLocaleSimpleName(),
                    dimensionViewMember.getShowNumber(),
                    dimensionViewMember.getModel(),
                    dimensionViewMember.getDimension(),
                    dimensionViewMember.getMemberId(),
                    dimensionViewMember.getView(),
                    dimensionViewMember.getAggOprtSign(),
                    dimensionViewMember.getLevel(),
                    dimensionViewMember.getDseq(),
                    dimensionViewMember.getLongNumber(),
                    dimensionViewMember.isLeaf(),
                    dimensionViewMember.getViewMembersource(),
                    dimensionViewMember.getParentId(),
                    dimensionViewMember.isEnable(),
                    dimensionViewMember.getDisable(),
                    dimensionViewMember.getModifyDate(),
                    dimensionViewMember.getModifier(),
                    dimensionViewMember.getStatus(),
                    dimensionViewMember.isShowChildren(),
                    dimensionViewMember.isShowSelf(),
                    getRefView(dimensionViewMember),
                    dimensionViewMember.getInnerOrg(),
                    dimensionViewMember.getOuterOrg(),
                    dimensionViewMember.getSyncStatus(),
                    dimensionViewMember.getSyncDate() == null ? null : dimensionViewMember.getSyncDate(),
                    dimensionViewMember.getMergernode(),
                    dimensionViewMember.getOffsetEntry()});
        }
        // add view member to create
        insertRows("fid,fname,fnumber," +
                        "fsimplename,fshownumber,fmodelid,fdimensionid,fmemberid," +
                        "fviewid,faggoprt,flevel,fdseq,flongnumber," +
                        "fisleaf,fmembersource,fparentid,fenable,fdisable," +
                        "fmodifydate,fmodifier,fstatus,fshowchildren," +
                        "fshowself,frefview,fisinnerorg,fisouterorg," +
                        "fsyncstatus,fsyncdate,fmergernode,fisoffsetentry",
                "t_eb_viewmember", viewMemberInsertParams);
    }

    /**
     * Handles one base member against the analysis view, then recurses into its children.
     */
    private static void checkAnalViewMemberByBaseView(Map<Long, UpgradeDimensionViewMember> analDimViewMemberMapByMemId,
                                                      Set<Long> delViewMemberSet,
                                                      List<UpgradeDimensionViewMember> insertDimViewMemList,
                                                      List<UpgradeDimensionViewMember> updateAddRootParentDimViewMemList,
                                                      List<UpgradeDimensionViewMember> updateIsLeafAndShowChildrenDimViewMemList,
                                                      Set<Long> hasCheckSet,
                                                      Set<String> insertAnalViewMemNumberSet,
                                                      UpgradeDimensionViewMember analRootViewMember,
                                                      UpgradeDimensionViewMember baseViewMember,
                                                      Map<Long, Set<Long>> changeIsLeafMap, List<UpgradeDimensionViewMember> updateAddChildrenLevelDimViewMemList) {

        // The member id links the base and analysis trees; view member ids differ between views.
        Long memberId = baseViewMember.getMemberId();

        // Each member id is handled once per analysis view, whether reached by recursion or by the
        // outer loop.
        if (hasCheckSet.contains(memberId)) {
            return;
        }
        hasCheckSet.add(memberId);

        UpgradeDimensionViewMember analViewMember = analDimViewMemberMapByMemId.get(memberId);

        // When the analysis view lacks this member, its children are not visited from here. The
        // outer loop over all base members still reaches them.
        if (analViewMember == null) {
            return;
        }

        // The member's number was already recopied from the base view under some ancestor. The
        // existing analysis member is then deleted along with its non-added descendants (delSelf
        // true), and its added members move under the root.
        if (insertAnalViewMemNumberSet.contains(analViewMember.getNumber())) {
            handleAnalAllChildrenViewMember(delViewMemberSet, updateAddRootParentDimViewMemList,
                    hasCheckSet, baseViewMember, analRootViewMember, changeIsLeafMap, analViewMember, true, updateAddChildrenLevelDimViewMemList);
            return;
        }

        // For a non-leaf base member, a non-leaf analysis counterpart keeps itself but loses its
        // non-added descendants. The base children are then copied under it in either case.
        if (!baseViewMember.isLeaf()) {
            // base view member and analysis view member both have children: handle the analysis view member's children
            if (!analViewMember.isLeaf()) {
                handleAnalAllChildrenViewMember(delViewMemberSet, updateAddRootParentDimViewMemList,
                        hasCheckSet, baseViewMember, analRootViewMember, changeIsLeafMap, analViewMember, false, updateAddChildrenLevelDimViewMemList);
            }

            // find the child member of base dim member which don't in dest member
            addAllBaseChildrenViewMemberToAnalView(insertDimViewMemList, updateIsLeafAndShowChildrenDimViewMemList, insertAnalViewMemNumberSet,
                    baseViewMember, analViewMember, analViewMember.isLeaf(), delViewMemberSet);
        }

        // Base children are visited even when the analysis member was found; the checked set stops
        // repeats.
        if (CollectionUtils.isNotEmpty(baseViewMember.getChildren())) {
            for (UpgradeDimensionViewMember child : baseViewMember.getChildren()) {

                checkAnalViewMemberByBaseView(analDimViewMemberMapByMemId, delViewMemberSet,
                        insertDimViewMemList, updateAddRootParentDimViewMemList,
                        updateIsLeafAndShowChildrenDimViewMemList, hasCheckSet,
                        insertAnalViewMemNumberSet, analRootViewMember, child,
                        changeIsLeafMap,updateAddChildrenLevelDimViewMemList);
            }
        }
    }

    private static void addAllBaseChildrenViewMemberToAnalView(List<UpgradeDimensionViewMember> insertDimViewMemList,
                                                               List<UpgradeDimensionViewMember> updateIsLeafAndShowChildrenDimViewMemList,
                                                               Set<String> insertAnalViewMemNumberSet,
                                                               UpgradeDimensionViewMember baseViewMember,
                                                               UpgradeDimensionViewMember analViewMember,
                                                               boolean analLeaf,
                                                               Set<Long> delViewMemberSet)
    {

        // change is_leaf and show_children of analysis view member
        UpgradeDimensionViewMember updateIsLeafViewMember = new UpgradeDimensionViewMember();
        // The analysis member becomes non-leaf. It shows its children only if it already had them
        // in the analysis view, and it takes the merge-node flag from the base member.
        updateIsLeafViewMember.setViewMemberId(analViewMember.getViewMemberId());
        updateIsLeafViewMember.setIsLeaf(false);
        updateIsLeafViewMember.setShowChildren(!analLeaf);
        updateIsLeafViewMember.setShowSelf(true);
        updateIsLeafViewMember.setMergernode(baseViewMember.getMergernode());
        updateIsLeafAndShowChildrenDimViewMemList.add(updateIsLeafViewMember);

        // delete view member compare all children number
        if (CollectionUtils.isNotEmpty(baseViewMember.getAllChildrenMembers())
                && CollectionUtils.isNotEmpty(analViewMember.getAllChildrenMembers())) {
            // Example: base descendants "A1" and "A2", analysis descendants "A1" and "X" → the
            // analysis "A1" is deleted, because a fresh copy of "A1" is inserted below.
            Set<String> baseAllChildren = baseViewMember.getAllChildrenMembers().stream()
                    .map(DimensionViewMember::getNumber).collect(Collectors.toSet());
            Set<Long> delAnalChildren = analViewMember.getAllChildrenMembers().stream()
                    .filter(e -> baseAllChildren.contains(e.getNumber()))
                    .map(DimensionViewMember::getViewMemberId).collect(Collectors.toSet());

            if (CollectionUtils.isNotEmpty(delAnalChildren)) {
                delViewMemberSet.addAll(delAnalChildren);
            }

        }

        //add all children of base view member
        for (UpgradeDimensionViewMember child : baseViewMember.getChildren()) {
            addAllBaseViewChildrenViewMemberToAnalView(child, analViewMember.getView(), analViewMember
                    , insertDimViewMemList, analViewMember.getLevel() + 1, insertAnalViewMemNumberSet, analLeaf);
        }
    }

    private static void handleAnalAllChildrenViewMember(Set<Long> delViewMemberSet,
            List<UpgradeDimensionViewMember> updateAddRootParentDimViewMemList, Set<Long> hasCheckSet,
            UpgradeDimensionViewMember baseViewMember, UpgradeDimensionViewMember analRootViewMember,
            Map<Long, Set<Long>> changeIsLeafMap, UpgradeDimensionViewMember analViewMember,
            boolean delSelf, 
            List<UpgradeDimensionViewMember> updateAddChildrenLevelDimViewMemList) {
        // Numbers of the base member's members; added descendants whose numbers appear here are
        // not kept.
        List<UpgradeDimensionViewMember> baseAllMembers = baseViewMember.getAllMembers();
        Set<String> baseAllMemNumSet = baseAllMembers.stream().map(DimensionViewMember::getNumber)
                .collect(Collectors.toSet());
        List<UpgradeDimensionViewMember> analAllMembers = analViewMember.getAllMembers();
        Set<String> notDelChildrenViewMemNumSet = new HashSet<>(16);
        for (UpgradeDimensionViewMember viewMember : analAllMembers) {
            // The member itself is skipped when delSelf is false, and non-added members are always
            // skipped; only added members are relocated.
            if (!delSelf && analViewMember.getViewMemberId().equals(viewMember.getViewMemberId())
                   || !viewMember.getViewMembersource().equals(ViewMemberSourceEnum.ADD.getIndex())) {
                continue;
            }
            // 新增来源的成员挂到分析根成员下，并按差值调整自身及其子成员的层级
            viewMember.setParentId(analRootViewMember.getViewMemberId());
            // Example: root at level 1 and an added member at level 4 give levelSub 2, moving the
            // member to level 2. Its kept descendant at level 5 moves to level 3.
            int levelSub = viewMember.getLevel() - analRootViewMember.getLevel() - 1;
            viewMember.setLevel(viewMember.getLevel() - levelSub);
            updateAddRootParentDimViewMemList.add(viewMember);
            List<UpgradeDimensionViewMember> allChildrenViewMembers = viewMember.getAllChildrenMembers();
            // Descendants of a relocated member stay only when the base view does not also hold
            // their number. Their numbers are recorded so the delete loop below spares them.
            List<UpgradeDimensionViewMember> notDelChildrenViewMembers = allChildrenViewMembers.stream()
                    .filter(e -> !baseAllMemNumSet.contains(e.getNumber())).collect(Collectors.toList());
            for (UpgradeDimensionViewMember notDelChildrenViewMember : notDelChildrenViewMembers) {
                notDelChildrenViewMember.setLevel(notDelChildrenViewMember.getLevel() - levelSub);
                updateAddChildrenLevelDimViewMemList.add(notDelChildrenViewMember);
                notDelChildrenViewMemNumSet.add(notDelChildrenViewMember.getNumber());
            }
        }

        for (UpgradeDimensionViewMember viewMember : analAllMembers) {
            // Deletes every member that is not the kept member itself, not added, and not a kept
            // descendant.
            if (!delSelf && analViewMember.getViewMemberId().equals(viewMember.getViewMemberId())
                    || viewMember.getViewMembersource().equals(ViewMemberSourceEnum.ADD.getIndex())
                    || notDelChildrenViewMemNumSet.contains(viewMember.getNumber())) {
                continue;
            }
            delViewMemberSet.add(viewMember.getViewMemberId());

            // 处理父节点叶子信息
            Set<Long> changeIsLeafSet = changeIsLeafMap.computeIfAbsent(analViewMember.getView(),
                    k -> Sets.newHashSetWithExpectedSize(16));
            // The deleted member's parent is recorded so updateViewMemberChangeIsLeaf can later
            // make it a leaf if no children remain.
            changeIsLeafSet.add(viewMember.getParentId());
            // Marking the deleted member as checked stops the base traversal from handling it
            // again.
            hasCheckSet.add(viewMember.getMemberId());
        }
    }

    private static UpgradeDimensionViewMember addAllBaseViewChildrenViewMemberToAnalView(UpgradeDimensionViewMember baseViewMember,
            Long viewId, UpgradeDimensionViewMember prentViewMem, List<UpgradeDimensionViewMember> insertDimViewMemList,
            Integer level, Set<String> insertAnalViewMemNumberSet, boolean analLeaf) {
        UpgradeDimensionViewMember dimensionViewMember = new UpgradeDimensionViewMember();
        // id
        dimensionViewMember.setViewMemberId(GlobalIdUtil.genGlobalLongId());
        dimensionViewMember.setName(baseViewMember.getName());
        dimensionViewMember.setNumber(baseViewMember.getNumber());
        dimensionViewMember.setMemberId(baseViewMember.getMemberId());
        dimensionViewMember.setLongNumber(baseViewMember.getLongNumber());
        // The copy is an inner reference whose reference view is the base view it came from.
        dimensionViewMember.setViewMembersource(ViewMemberSourceEnum.INNER_REF.getIndex());
        dimensionViewMember.setRefview(baseViewMember.getView());
        dimensionViewMember.setSimpleName(baseViewMember.getSimpleName());
        dimensionViewMember.setShowNumber(baseViewMember.getShowNumber());
        dimensionViewMember.setModel(baseViewMember.getModel());
        dimensionViewMember.setDimension(baseViewMember.getDimension());
        dimensionViewMember.setView(viewId);
        dimensionViewMember.setAggOprtSign(baseViewMember.getAggOprtSign());
        // The level is passed in from the parent instead of copied, since the analysis tree may
        // sit at a different depth.
        dimensionViewMember.setLevel(level);
        dimensionViewMember.setDseq(baseViewMember.getDseq());
        dimensionViewMember.setIsLeaf(baseViewMember.isLeaf());
        // A null parent gives 0. The callers in this class always pass the parent view member.
        long parentId = prentViewMem == null ? 0L : prentViewMem.getViewMemberId();
        dimensionViewMember.setParentId(parentId);
        dimensionViewMember.setEnable(baseViewMember.isEnable());
        dimensionViewMember.setDisable(baseViewMember.getDisable());
        dimensionViewMember.setStatus(baseViewMember.getStatus());
        dimensionViewMember.setInnerOrg(baseViewMember.getInnerOrg());
        dimensionViewMember.setOuterOrg(baseViewMember.getOuterOrg());
        dimensionViewMember.setSyncStatus(baseViewMember.getSyncStatus());
        dimensionViewMember.setSyncDate(baseViewMember.getSyncDate());
        dimensionViewMember.setModifier(baseViewMember.getModifier());
        dimensionViewMember.setModifyDate(baseViewMember.getModifyDate());
        dimensionViewMember.setInnerOrg(baseViewMember.getInnerOrg());
        dimensionViewMember.setOuterOrg(baseViewMember.getOuterOrg());
        dimensionViewMember.setMergernode(baseViewMember.getMergernode());
        dimensionViewMember.setOffsetEntry(baseViewMember.getOffsetEntry());
        // Copies under an analysis member that was a leaf are hidden: neither the member nor its
        // children are shown.
        dimensionViewMember.setShowChildren(!analLeaf);
        dimensionViewMember.setShowSelf(!analLeaf);

        insertDimViewMemList.add(dimensionViewMember);
        // Recording the number lets checkAnalViewMemberByBaseView recognise analysis members that
        // this copy replaces.
        insertAnalViewMemNumberSet.add(baseViewMember.getNumber());
        if (CollectionUtils.isNotEmpty(baseViewMember.getChildren())) {
            for (UpgradeDimensionViewMember child : baseViewMember.getChildren()) {
                addAllBaseViewChildrenViewMemberToAnalView(child, viewId, dimensionViewMember, insertDimViewMemList,
                        dimensionViewMember.getLevel() + 1, insertAnalViewMemNumberSet, analLeaf);
            }
        }
        return dimensionViewMember;
    }

    private static Map<Long, List<UpgradeDimensionViewMember>> getDimensionViewMemberMap(Object[] modelIdArray) {
        SqlBuilder sqlBuilderViewMem = new SqlBuilder();
        String selectField = "fid,fname,fnumber,fsimplename,fshownumber,fmodelid,fdimensionid,fmemberid,fviewid,faggoprt,"
                + "flevel,fdseq,flongnumber,fisleaf,fmembersource,fparentid,fenable,fdisable,fmodifydate,"
                + "fmodifier,fstatus,fshowchildren,fshowself,fisinnerorg,fisouterorg,fsyncstatus,"
                + "fsyncdate,fmodifydate,fmodifier,frefview,fmergernode,fisoffsetentry";
        sqlBuilderViewMem.append("select " + selectField + " from t_eb_viewmember where ", new Object[0]);
        sqlBuilderViewMem.appendIn("fmodelid", modelIdArray);
        // Sorted by level and sequence, so siblings keep their display order when the tree is
        // built.
        sqlBuilderViewMem.append("order by flevel,fdseq", new Object[0]);
        DataSet rowsViewMem = queryDatasetBySql(sqlBuilderViewMem, "queryViewMem");
        Map<Long, List<UpgradeDimensionViewMember>> dimViewMemberMapByViewId = new HashMap<>(16);
        if (rowsViewMem == null || rowsViewMem.isEmpty()) {
            return dimViewMemberMapByViewId;
        }
        while (rowsViewMem.hasNext()) {
            Row row = rowsViewMem.next();
            Long viewId = row.getLong("fviewid");
            List<UpgradeDimensionViewMember> dimViewMembers = dimViewMemberMapByViewId.computeIfAbsent(viewId,
                    k -> Lists.newArrayListWithExpectedSize(16));
            UpgradeDimensionViewMember dimViewMember = new UpgradeDimensionViewMember();
            // id
            dimViewMember.setViewMemberId(row.getLong("fid"));
            dimViewMember.setName(row.getString("fname"));
            dimViewMember.setNumber(row.getString("fnumber"));
            dimViewMember.setSimpleName(row.getString("fsimplename"));
            dimViewMember.setShowNumber(row.getString("fshownumber"));
            dimViewMember.setModel(row.getLong("fmodelid"));
            dimViewMember.setDimension(row.getLong("fdimensionid"));
            dimViewMember.setMemberId(row.getLong("fmemberid"));
            dimViewMember.setView(row.getLong("fviewid"));
            dimViewMember.setAggOprtSign(row.getString("faggoprt"));
            dimViewMember.setLevel(row.getInteger("flevel"));
            dimViewMember.setDseq(row.getInteger("fdseq"));
            dimViewMember.setLongNumber(row.getString("flongnumber"));
            dimViewMember.setIsLeaf(row.getBoolean("fisleaf"));
            dimViewMember.setViewMembersource(row.getString("fmembersource"));
            dimViewMember.setParentId(row.getLong("fparentid"));
            dimViewMember.setEnable(row.getString("fenable"));
            dimViewMember.setDisable(row.getString("fdisable"));
            dimViewMember.setStatus(row.getString("fstatus"));
            dimViewMember.setShowChildren(row.getBoolean("fshowchildren"));
            dimViewMember.setShowSelf(row.getBoolean("fshowself"));
            dimViewMember.setInnerOrg(row.getString("fisinnerorg"));
            dimViewMember.setOuterOrg(row.getString("fisouterorg"));
            dimViewMember.setSyncStatus(row.getString("fsyncstatus"));
            dimViewMember.setSyncDate(row.getDate("fsyncdate"));
            dimViewMember.setModifyDate(row.getDate("fmodifydate"));
            dimViewMember.setModifier(row.getLong("fmodifier"));
            // A null reference view is stored as 0.
            Long refView = row.getLong("frefview");
            if (refView == null) {
                refView = 0L;
            }
            dimViewMember.setRefview(refView);
            dimViewMember.setMergernode(row.getString("fmergernode"));
            dimViewMember.setOffsetEntry(row.getString("fisoffsetentry"));
            dimViewMembers.add(dimViewMember);
        }
        return dimViewMemberMapByViewId;
    }

    private static void insertPresetViewMember(Object[] modelIdArray,
            Map<Long, Map<Long, Long>> dimPresetViewByModelMap) {
        List<Object[]> insertViewMemberList = new ArrayList<>(16);
        // Preset views are filled from the entity tree table, the internal-company tree table and
        // the defined table. The change-type dimension is handled separately by
        // insertCtViewMembers.
        List<String> needUpdateMemberTables = Lists.newArrayList(SysDimensionEnum.Entity.getMemberTreetable(),
                SysDimensionEnum.InternalCompany.getMemberTreetable(), "t_eb_structofdefined");
        for (String needUpdateMemTable : needUpdateMemberTables) {
            List<Object[]> tempSave = new ArrayList<>(16);
            Map<Long, Long> memViewMap = new HashMap<>(16);
            String updateMemberLongTable = needUpdateMemTable + "_l";
            String field = "a.fid id,b.fname fname,a.fnumber fnumber,b.fsimplename simplename,a.fmodelid modelid,"
                    + "a.fdimensionid dimensionid,a.fshownumber shownumber,a.flongnumber longnumber,"
                    + "a.fparentid parentid,a.faggoprt aggoprt,a.flevel flevel,a.fseq seq,a.fmembersource membersource,"
                    + "a.fdisable fdisable,a.fenable fenable,a.fisleaf isleaf,a.fsyncstatus syncstatus,"
                    + "a.fsyncdate syncdate,a.fmodifytime modifytime,a.fmodifierid modifierid";
            SqlBuilder sqlBuilderBaseMember = new SqlBuilder();
            sqlBuilderBaseMember.append("select ", new Object[0]).append(field, new Object[0]);
            boolean entTable = needUpdateMemTable.equalsIgnoreCase("t_eb_structofent");
            if (entTable) {
                sqlBuilderBaseMember.append(
                        ",a.fisinnerorg innerorg,a.fisouterorg outerorg,a.fmergernode mergernode,a.fisoffsetentry offsetentry",
                        new Object[0]);
            }

            sqlBuilderBaseMember.append(" from ", new Object[0]).append(needUpdateMemTable, new Object[0])
                    .append(" a left join ", new Object[0]).append(updateMemberLongTable, new Object[0])
                    .append(" b on b.fid = a.fid and b.flocaleid = 'zh_CN' where ", new Object[0]);
            sqlBuilderBaseMember.appendIn("a.fmodelid", modelIdArray);
            // Rows with member source '5' are not copied into preset views.
            sqlBuilderBaseMember.append(" and a.fmembersource != '5'", new Object[0]);

            DataSet rowsBaseMember = queryDatasetBySql(sqlBuilderBaseMember, "queryBaseMember");
            if (rowsBaseMember == null || rowsBaseMember.isEmpty()) {
                continue;
            }
            while (rowsBaseMember.hasNext()) {
                Row row = rowsBaseMember.next();
                Long modelId = row.getLong("modelid");
                Map<Long, Long> tepDimPresetViewMap = dimPresetViewByModelMap.get(modelId);
                Long dimensionId = row.getLong("dimensionid");
                // Thirty slots in the order of the insert column list below.
                Object[] updateViewMemEntry = new Object[30];
                long viewMemId = GlobalIdUtil.genGlobalLongId();
                Long memId = row.getLong("id");
                // Member id → new view member id, used below to turn member-table parent ids into
                // view member ids.
                memViewMap.put(memId, viewMemId);
                updateViewMemEntry[0] = viewMemId;
                updateViewMemEntry[1] = StringUtils.isEmpty(row.getString("fname")) ? "_"
                        : row.getString("fname");
                updateViewMemEntry[2] = row.getString("fnumber");
                updateViewMemEntry[3] = StringUtils.isEmpty(row.getString("simplename")) ? " "
                        : row.getString("simplename");
                updateViewMemEntry[4] = row.getString("shownumber");
                updateViewMemEntry[5] = modelId;
                updateViewMemEntry[6] = dimensionId;
                updateViewMemEntry[7] = memId;
                // Each row goes into its dimension's preset view, or into view 0 when the model or
                // dimension has none.
                if (tepDimPresetViewMap != null && tepDimPresetViewMap.containsKey(dimensionId)) {
                    updateViewMemEntry[8] = tepDimPresetViewMap.get(dimensionId);
                } else {
                    updateViewMemEntry[8] = 0L;
                }
                updateViewMemEntry[9] = row.getString("aggoprt");
                updateViewMemEntry[10] = row.getInteger("flevel");
                updateViewMemEntry[11] = row.getInteger("seq");
                updateViewMemEntry[12] = row.getString("longnumber");
                updateViewMemEntry[13] = row.getBoolean("isleaf");
                String memberSource = row.getString("membersource");
                // A preset member becomes a preset view member and any other source becomes added.
                if (memberSource.equals(MemberSourceEnum.PRESET.getIndex())) {
                    updateViewMemEntry[14] = ViewMemberSourceEnum.PRESET.getIndex();// 预置维度
                } else {
                    updateViewMemEntry[14] = ViewMemberSourceEnum.ADD.getIndex();
                }
                updateViewMemEntry[15] = row.getLong("parentid");
                updateViewMemEntry[16] = row.getBoolean("fenable");
                updateViewMemEntry[17] = row.getBoolean("fdisable");
                updateViewMemEntry[18] = row.getDate("modifytime");
                updateViewMemEntry[19] = row.getLong("modifierid");
                // Fixed values for fstatus, fshowchildren, fshowself and frefview: "C", "1", "1"
                // and 0.
                updateViewMemEntry[20] = "C";
                updateViewMemEntry[21] = "1";
                updateViewMemEntry[22] = "1";
                updateViewMemEntry[23] = 0L;// 引用
                // Only the entity table has organisation, merge-node and offset columns; other
                // tables store the char '0' in those slots.
                if (entTable) {
                    updateViewMemEntry[24] = row.getBoolean("innerorg");
                    updateViewMemEntry[25] = row.getBoolean("outerorg");
                    updateViewMemEntry[28] = row.getBoolean("mergernode");
                    updateViewMemEntry[29] = row.getBoolean("offsetentry");
                } else {
                    updateViewMemEntry[24] = '0';
                    updateViewMemEntry[25] = '0';
                    updateViewMemEntry[28] = '0';
                    updateViewMemEntry[29] = '0';
                }
                updateViewMemEntry[26] = row.getString("syncstatus");
                updateViewMemEntry[27] = row.getDate("syncdate") == null ? null : row.getDate("syncdate");
                tempSave.add(updateViewMemEntry);
            }

            // Parents are resolved within the same table. A parent that was not copied becomes 0,
            // making the member a root of its view.
            for (Object[] viewMem : tempSave) {
                Long parent = (Long) viewMem[15];
                viewMem[15] = (memViewMap.get(parent) == null) ? 0L : memViewMap.get(parent);
            }
            insertViewMemberList.addAll(tempSave);
        }
        insertRows("fid,fname,fnumber,fsimplename,fshownumber,fmodelid,fdimensionid,fmemberid,fviewid,"
                + "faggoprt,flevel,fdseq,flongnumber,fisleaf,fmembersource,fparentid,fenable,fdisable,fmodifydate,fmodifier,"
                + "fstatus,fshowchildren,fshowself,frefview,fisinnerorg,fisouterorg,fsyncstatus,fsyncdate,fmergernode,fisoffsetentry",
                "t_eb_viewmember", insertViewMemberList);
    }

    private static Map<Long, Map<Long, Long>> insertBusinessModelViewGroup(Object[] modelIdArray,
            Map<Long, Long> viewGroupMap) {
        Map<Long, Map<Long, Long>> bizModelRefDimView = new HashMap<>(16);
        SqlBuilder sqlBuilderViewEntry = new SqlBuilder();
        // Reads the view entries of every business model of the models in this run.
        sqlBuilderViewEntry.append(
                "select fid,fdimensionid,fviewid from t_eb_viewentry where fid in (select fid from t_eb_businessmodel where ",
                new Object[0]);
        sqlBuilderViewEntry.appendIn("fmodelid", modelIdArray);
        sqlBuilderViewEntry.append(")", new Object[0]);
        DataSet rowsViewEntry = queryDatasetBySql(sqlBuilderViewEntry, "queryViewEntry");
        if (rowsViewEntry == null || rowsViewEntry.isEmpty()) {
            return bizModelRefDimView;
        }
        List<Object[]> updateViewEntryList = new ArrayList<>(16);
        while (rowsViewEntry.hasNext()) {
            Row row = rowsViewEntry.next();
            Long viewId = row.getLong("fviewid");
            // Only entries whose view is a base view got a new group in step 11, since
            // viewGroupMap is keyed by base view id.
            if (viewGroupMap.containsKey(viewId)) {
                Object[] updateViewEntry = new Object[2];
                updateViewEntry[0] = viewGroupMap.get(viewId);
                updateViewEntry[1] = viewId;
                updateViewEntryList.add(updateViewEntry);
                // Records business model → dimension → view for MemberPermUpViewService.
                bizModelRefDimView.computeIfAbsent(row.getLong("fid"), key -> new HashMap<>(16))
                        .put(row.getLong("fdimensionid"), viewId);
            }
        }
        // Updates by view id, so every view entry using that base view gets its group.
        viewEntryUpdateRowsByViewId("t_eb_viewentry", updateViewEntryList);
        return bizModelRefDimView;
    }

    /**
     * 生成视图组
     */
    private static void insertDimensionViewGroup (Map<Long, Map<Long, Map<String, Object>>> dimViewMapByBaseView
            , Map<Long, Long> viewGroupMap, Map<Long, Map<Long, Dimension>> dimensionMapByModel) {
        if (!dimViewMapByBaseView.isEmpty()) {
            List<Object[]> insertViewGroupList = new ArrayList<>(16);
            List<Object[]> insertViewGroupLongList = new ArrayList<>(16);
            List<Object[]> updateDimViewList = new ArrayList<>(16);
            Set<String> localeIdSet = Sets.newHashSet("zh_CN", "en_US", "zh_TW");
            // The current user's language decides which locale, besides zh_CN, gets a group
            // language row when the view has no name in it.
            Lang currLang = RequestContext.get().getLang();
            for (Map.Entry<Long, Map<Long, Map<String, Object>>> dimViewEntry : dimViewMapByBaseView.entrySet()) {
                Long defaultViewId = dimViewEntry.getKey();
                Map<Long, Map<String, Object>> dimViews = dimViewEntry.getValue();
                Map<String, Object> defaultView = dimViews.get(defaultViewId);
                // One new group per base view; the base view becomes the group's default view.
                long viewGroupId = GlobalIdUtil.genGlobalLongId();
                viewGroupMap.put(defaultViewId, viewGroupId);
                // Thirteen slots matching the insert column list. Slot 3 is ftype "1", slot 4 the
                // default view, slots 7 and 9 the view's modifier as creator and modifier, and
                // slot 12 parent 0.
                Object[] insertViewGroup = new Object[13];
                insertViewGroup[0] = viewGroupId;
                insertViewGroup[3] = "1";
                insertViewGroup[4] = defaultView.get("fid");
                Long modelId = (Long) defaultView.get("fmodelid");
                insertViewGroup[5] = modelId;
                Long dimensionId = (Long) defaultView.get("fdimensionid");
                insertViewGroup[6] = dimensionId;
                Object userId = defaultView.get("fmodifierid");
                insertViewGroup[7] = userId;
                Date now = TimeServiceHelper.now();
                insertViewGroup[8] = now;
                insertViewGroup[9] = userId;
                insertViewGroup[10] = now;
                String defaultViewName = (String) defaultView.get("fname");
                LocaleString localeString = new LocaleString();
                Object localeName = defaultView.get("localename");
                if (localeName instanceof LocaleString) {
                    localeString = (LocaleString) localeName;
                }
                // Name fallback: the view's fname, then its name in the current language, then its
                // zh_CN name.
                if (StringUtils.isEmpty(defaultViewName)) {
                    defaultViewName = localeString.get(currLang.name());
                    if (StringUtils.isEmpty(defaultViewName)) {
                        defaultViewName = localeString.get(Lang.zh_CN.name());
                    }
                }
                String viewGroupName = LanguageUtils.getLocaleValue(ResManager.loadResFormat("%1视图组",
                        "ViewMemberUpgradeService_0", "epm-eb-business", defaultViewName), "ViewMemberUpgradeService_0", "epm-eb-business").getLocaleValue();
                Dimension dimension = dimensionMapByModel.get(modelId).get(dimensionId);
                // Example: short number "ENT" and base view "V01" give "ENT_V01_viewGroup".
                String viewGroupNumber = dimension.getShortNumber() + "_" + defaultView.get("fnumber") + "_viewGroup";
                // For a preset base view, a DimensionViewGroupEnum entry for the dimension, if
                // present, supplies the group's name and number.
                if (defaultView.get("fsource").toString().equals("1")) {
                    insertViewGroup[11] = "1";
                    DimensionViewGroupEnum viewGroupEnum = DimensionViewGroupEnum.getByDimNumber(dimension.getNumber());
                    if (viewGroupEnum != null) {
                        viewGroupName = LanguageUtils.getLocaleValue(viewGroupEnum.getName(), viewGroupEnum.getNameKey().getResourceID(), "epm-eb-common").getLocaleValue();
                        viewGroupNumber = viewGroupEnum.getNumber();
                    }
                } else {
                    insertViewGroup[11] = "0";
                }
                insertViewGroup[1] = viewGroupNumber;
                insertViewGroup[2] = viewGroupName;
                //父视图组固定为0
                insertViewGroup[12] = 0L;
                insertViewGroupList.add(insertViewGroup);
                DimensionViewGroupEnum viewGroupEnum = DimensionViewGroupEnum.getByDimNumber(dimension.getNumber());
                // A language row is written for a locale when the view has a name in it, or when
                // the locale is the current language or zh_CN, using the fallback name.
                for (String localeId : localeIdSet) {
                    String localeNameStr = defaultViewName;
                    if (StringUtils.isNotEmpty(localeString.get(localeId))) {
                        localeNameStr = localeString.get(localeId);
                    } else {
                        boolean isHandle = localeId.equals(currLang.name()) || localeId.equals(Lang.zh_CN.name());
                        if (!isHandle) {
                            continue;
                        }
                    }
                    String[] idLa = DBServiceHelper.genStringIds("t_eb_dimensionview_group_l", 1);
                    Object[] insertViewLongGroup = new Object[4];
                    insertViewLongGroup[0] = idLa[0];
                    insertViewLongGroup[1] = viewGroupId;
                    insertViewLongGroup[2] = localeId;
                    LocaleString localeValue = LanguageUtils.getLocaleValue(ResManager.loadResFormat("%1视图组",
                            "ViewMemberUpgradeService_0", "epm-eb-business", localeNameStr), "ViewMemberUpgradeService_0", "epm-eb-business");
                    String viewGroupLongName = localeValue.get(localeId);
                    // Preset groups with an enum entry take the enum's localized name in every
                    // written locale.
                    if (defaultView.get("fsource").toString().equals("1") && viewGroupEnum != null) {
                        LocaleString localeValuePreset = LanguageUtils.getLocaleValue(viewGroupEnum.getName(), viewGroupEnum.getNameKey().getResourceID(), "epm-eb-common");
                        viewGroupLongName = localeValuePreset.get(localeId);
                    }
                    insertViewLongGroup[3] = viewGroupLongName;
                    insertViewGroupLongList.add(insertViewLongGroup);
                }

                // Every view under this base view, including the base view, is assigned the new
                // group.
                for (Map<String, Object> view : dimViews.values()) {
                    Object[] updateDimView = new Object[2];
                    updateDimView[0] = viewGroupId;
                    updateDimView[1] = view.get("fid");
                    updateDimViewList.add(updateDimView);
                }
            }
            // Groups, their language rows and the view assignments are written after all base
            // views are processed.
            insertRows("fid,fnumber,fname,ftype,fdefaultview,fmodelid,fdimensionid,fcreatorid,fcreatetime,fmodifierid,fmodifytime,fsource,fparentid",
                    "t_eb_dimensionview_group", insertViewGroupList);
            insertRows("fpkid,fid,flocaleid,fname", "t_eb_dimensionview_group_l", insertViewGroupLongList);
            dimViewUpdateRows("t_eb_dimensionview", updateDimViewList);
        }
    }

    /**
     * 获取模型下的维度
     */
    private static Map<Long, Map<Long, Dimension>> getDimensionMapByModel(Object[] modelIdArray, Map<Long, Long> ctDimensionMapByModel) {
        Map<Long, Map<Long, Dimension>> dimensionMapByModel = new HashMap<>(16);
        // Of the system dimensions, only these three take part in the view upgrade.
        Set<String> hasViewSysDimSet = Sets.newHashSet(SysDimensionEnum.Entity.getNumber(),
                SysDimensionEnum.InternalCompany.getNumber(), SysDimensionEnum.ChangeType.getNumber());
        SqlBuilder sqlBuilderDim = new SqlBuilder();
        sqlBuilderDim.append ("select fid,fname,fnumber,fissysdimension,fmodelid,fmembermodel,fmembertable,fshortnumber from t_eb_dimension where ");
        sqlBuilderDim.appendIn("fmodelid", modelIdArray);
        DataSet rowsDim = queryDatasetBySql(sqlBuilderDim, "queryDim");
        if (rowsDim != null && !rowsDim.isEmpty()) {
            while (rowsDim.hasNext()) {
                Row row = rowsDim.next();
                Long modelId = row.getLong("fmodelid");
                String number = row.getString("fnumber");
                Long id = row.getLong("fid");
                //非系统维度，以及公司、内部公司、变更类型维度
                if (!row.getBoolean("fissysdimension") || hasViewSysDimSet.contains(number)) {
                    Map<Long, Dimension> dimensionMap = dimensionMapByModel.computeIfAbsent(modelId, k -> Maps.newHashMapWithExpectedSize(16));
                    Dimension dimension = new Dimension(id, row.getString("fname"), number);
                    dimension.setMemberModel(row.getString("fmembermodel"));
                    dimension.setMemberTable(row.getString("fmembertable"));
                    dimension.setShortNumber(row.getString("fshortnumber"));
                    dimension.setSysDim(row.getBoolean("fissysdimension"));
                    dimensionMap.put(id, dimension);
                }
                //变更类型维度id
                if (SysDimensionEnum.ChangeType.getNumber().equals(number)) {
                    ctDimensionMapByModel.put(modelId, id);
                }
            }
        }
        return dimensionMapByModel;
    }

    /**
     * 刷新显示编码
     */
    private static void updateShowNumberByModelIdArray(Object[] modelIdArray) {
        SysDimensionEnum[] values = SysDimensionEnum.values();
        // Covers the member tree table of every system dimension plus the view member table.
        List<String> updateTables = Arrays.stream(values)
                .map(SysDimensionEnum::getMemberTreetable)
                .collect(Collectors.toList());
        updateTables.add("t_eb_viewmember");
        for (String updateTable : updateTables) {
            // System dimensions without a member tree table are skipped.
            if (StringUtils.isEmpty(updateTable)) {
                continue;
            }
            SqlBuilder sqlBuilderUpdateShowNumber = new SqlBuilder();
            // Only rows whose show number is a single space are filled with their number.
            sqlBuilderUpdateShowNumber.append("update").append(updateTable).append("set fshownumber = fnumber where")
                    .appendIn("fmodelid", modelIdArray).append("and fshownumber = ' '");
            updateShowNumber(sqlBuilderUpdateShowNumber);
        }
    }

    /**
     * 更新显示编码
     */
    private static void updateShowNumber(SqlBuilder sqlBuilderUpdateShowNumber) {
        DB.execute(DBRoute.of("epm"), sqlBuilderUpdateShowNumber);
    }

    /**
     * 根据模型id集合查询模型
     */
    private static UpgradeViewResult queryModelById(List<Long> modelIds, List<Long> upgradeModelIds, Map<Long, Model> modelMap) {
        UpgradeViewResult result = new UpgradeViewResult();
        result.setMessage("success");
        // With an explicit list, only those models are loaded and checked for a previous upgrade.
        if (CollectionUtils.isNotEmpty(modelIds)) {
            Object[] modelArray =  modelIds.toArray();
            SqlBuilder sqlBuilderModel = new SqlBuilder();
            sqlBuilderModel.append ("select fid,fdatasource,freporttype,fshownumber from t_eb_model where");
            sqlBuilderModel.appendIn("fid", modelArray);
            DataSet rowsModel = queryDatasetBySql(sqlBuilderModel, "queryBatchModel");
            if (rowsModel != null && !rowsModel.isEmpty()) {
                while (rowsModel.hasNext()) {
                    Row row = rowsModel.next();
                    setModelByRow(upgradeModelIds, modelMap, row);
                }
            }

            //查询业务模型视图组，判断模型是否已升级
            SqlBuilder sqlBuilderPreSetViewGroup = new SqlBuilder();
            // One row per view entry of each business model, tagged with model and business model.
            sqlBuilderPreSetViewGroup.append ("select a.fviewgroupid viewgroupid,b.fmodelid modelid,b.fid bussmodelid " +
                    "from t_eb_viewentry a left join t_eb_businessmodel b on a.fid = b.fid where");
            sqlBuilderPreSetViewGroup.appendIn("b.fmodelid", modelArray);
            DataSet rows = queryDatasetBySql(sqlBuilderPreSetViewGroup, "queryBusinessViewGroup");
            Map<Long, Map<Long, Set<Long>>> viewGroupIdMapByModel = new HashMap<>(16);
            if (rows != null && !rows.isEmpty()) {
                while (rows.hasNext()) {
                    Row row = rows.next();
                    Long viewGroupId = row.getLong("viewgroupid");
                    Long tempModelId = row.getLong("modelid");
                    Long tempBussModelId = row.getLong("bussmodelid");
                    Map<Long, Set<Long>> viewGroupIdMapByBussModel = viewGroupIdMapByModel
                            .computeIfAbsent(tempModelId, k -> Maps.newHashMapWithExpectedSize(16));
                    Set<Long> viewGroupIdSet = viewGroupIdMapByBussModel
                            .computeIfAbsent(tempBussModelId, k -> Sets.newHashSetWithExpectedSize(16));
                    // The business model gets a set even when its group id is empty, so the check
                    // below can see it.
                    if (IDUtils.isNotEmptyLong(viewGroupId)) {
                        viewGroupIdSet.add(viewGroupId);
                    }
                }
            }

            for (Map.Entry<Long, Map<Long, Set<Long>>> entry : viewGroupIdMapByModel.entrySet()) {
                Long tempModel = entry.getKey();
                // Example: business models B1 with groups and B2 with none → not upgraded. Models
                // whose business models have no view entries are absent from the map and count as
                // not upgraded.
                boolean alreadyUpgrade = true;
                for (Map.Entry<Long, Set<Long>> setEntry : entry.getValue().entrySet()) {
                    if (CollectionUtils.isEmpty(setEntry.getValue())) {
                        alreadyUpgrade = false;
                        break;
                    }
                }
                if (alreadyUpgrade) {
                    result.getAlreadyUpgradeModel().add(modelMap.get(tempModel));
                }
            }
        } else {
            // Without a list, candidates are models whose report type is not '4', newest first. No
            // already-upgraded check runs on this path.
            String modelSql = "select fid,fdatasource,freporttype,fshownumber from t_eb_model where freporttype !='4' order by fmodifytime desc";
            DataSet rows = DB.queryDataSet("queryModel", DBRoute.of("epm"), modelSql);
            if (rows != null && !rows.isEmpty()) {
                    while (rows.hasNext()) {
                    Row row = rows.next();
                    setModelByRow(upgradeModelIds, modelMap, row);
                    // The read stops once 20 models are collected.
                    if (upgradeModelIds.size() >= 20) {
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * 备份数据
     */
    private static void backupHistoryData(Long modelId, String format) {
        // The backup table suffix is logged with the model id, so the backup of a given run can be
        // found.
        log.info("view_member_upgrade_backupModel:" + modelId + "_time:" + format);
        // 1、源表名称，2、备份表名称
        Object[] modelArray = Collections.singletonList(modelId).toArray();
        // The source list and backup list below are parallel: index i of one is backed up into
        // index i of the other, 13 tables in all.
        List<String> srcTables = Lists.newArrayList("t_eb_viewmember",
                "t_eb_structofent", "t_eb_structofent_l",
                "t_eb_structoficentity", "t_eb_structoficentity_l",
                "t_eb_structofchangetype", "t_eb_structofchangetype_l",
                "t_eb_structofdefined", "t_eb_structofdefined_l",
                "t_eb_dimensionview", "t_eb_viewentry",
                "t_eb_dimensionview_group", "t_eb_dimensionview_group_l");

        List<String> backTables = Lists.newArrayList("t_eb_vm_" + format,
                "t_eb_ent_" + format, "t_eb_entl_" + format,
                "t_eb_icent_" + format, "t_eb_icentl_" + format,
                "t_eb_ct_" + format, "t_eb_ctl_" + format,
                "t_eb_def_" + format, "t_eb_defl_" + format,
                "t_eb_dv_" + format, "t_eb_ve_" + format,
                "t_eb_dvg_" + format, "t_eb_dvgl_" + format);

        // These tables are filtered through a parent table's ids instead of their own fmodelid.
        Map<String, String> sourceTableMap = Maps.newHashMapWithExpectedSize(16);
        sourceTableMap.put("t_eb_structofent_l", "t_eb_structofent");
        sourceTableMap.put("t_eb_structoficentity_l", "t_eb_structoficentity");
        sourceTableMap.put("t_eb_structofchangetype_l", "t_eb_structofchangetype");
        sourceTableMap.put("t_eb_structofdefined_l", "t_eb_structofdefined");
        sourceTableMap.put("t_eb_viewentry", "t_eb_businessmodel");
        sourceTableMap.put("t_eb_dimensionview_group_l", "t_eb_dimensionview_group");

        for (int i = 0; i < srcTables.size(); i++) {
            String srcTable = srcTables.get(i);
            String backTable = backTables.get(i);
            //检查备份表是否存在，否则先创建备份表
            if (!SqlBatchUtils.hasTable(backTable)) {
                UpgradesTaskUtil.getInstance().createBackupTable(DBRoute.of("epm"), backTable, srcTable);
            }
            // 获取备份表字段
            Set<String> backColumns = SqlBatchUtils.getColumns(backTable);
            String allFields = StringUtils.join(backColumns, ",");

            // 插入备份表
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("insert into").append(backTable).append("(").append(allFields).append(")")
                    .append("select").append(allFields).append("from").append(srcTable).append("where");
            // Example: t_eb_viewentry rows are copied where fid is one of the model's business
            // model ids.
            if (sourceTableMap.containsKey(srcTable)) {
                sqlBuilder.append("fid in (select fid from").append(sourceTableMap.get(srcTable)).append("where").appendIn("fmodelid", modelArray).append(")");
            } else {
                sqlBuilder.appendIn("fmodelid", modelArray);
            }
            insertBackupData(sqlBuilder);
        }
    }

    /**
     * 备份升级影响的表
     */
    private static void insertBackupData(SqlBuilder sqlBuilder) {
        DB.execute(DBRoute.of("epm"), sqlBuilder);
    }

    private static String getTimeFormat() {
        long timeMillis = System.currentTimeMillis();
        Timestamp timestamp = new Timestamp(timeMillis);
        // Month, day, hour and minute; runs in the same minute share backup table names.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMddHHmm");
        return simpleDateFormat.format(timestamp);
    }

    private static void setModelByRow(List<Long> upgradeModelIds, Map<Long, Model> modelMap, Row row) {
        long id = row.getLong("fid");
        String showNumber = row.getString("fshownumber");
        Model model  = new Model();
        model.setReportType(row.getString("freporttype"));
        model.setDataSourceId(row.getLong("fdatasource"));
        model.setId(id);
        // The model's number is its show number; the result messages use it.
        model.setNumber(showNumber);
        modelMap.put(id, model);
        upgradeModelIds.add(id);
    }

    /**
     * 生成非叶子节点
     */
    private static UpgradeDimensionViewMember addNotLeafMember(UpgradeDimensionViewMember baseViewMember, String notLeafNumber) {
        UpgradeDimensionViewMember member = new UpgradeDimensionViewMember();
        // The new member gets its own member id; the view member it replaces keeps its view member
        // id.
        member.setMemberId(GlobalIdUtil.genGlobalLongId());
        member.setName(baseViewMember.getName());
        member.setNumber(notLeafNumber);
        member.setSimpleName(baseViewMember.getSimpleName());
        member.setShowNumber(baseViewMember.getShowNumber());
        member.setModel(baseViewMember.getModel());
        member.setDimension(baseViewMember.getDimension());
        member.setAggOprtSign(baseViewMember.getAggOprtSign());
        member.setLevel(baseViewMember.getLevel());
        member.setDseq(baseViewMember.getDseq());
        // The long number equals the new number; new members sit at the root of the member table.
        member.setLongNumber(notLeafNumber);
        member.setIsLeaf(baseViewMember.isLeaf());
        // New root members are preset in the member table.
        member.setMembersource(MemberSourceEnum.PRESET.getIndex());
        DimensionViewMember parent = baseViewMember.getParent();
        if (parent != null) {
            // The parent is the member id of the copied member's parent, or 0 for a root.
            member.setParentId(parent.getMemberId());
        }else {
            member.setParentId(0L);
        }
        member.setEnable(baseViewMember.isEnable());
        member.setDisable(baseViewMember.getDisable());
        member.setInnerOrg(baseViewMember.getInnerOrg());
        member.setOuterOrg(baseViewMember.getOuterOrg());
        member.setSyncStatus(baseViewMember.getSyncStatus());
        member.setSyncDate(baseViewMember.getSyncDate());
        member.setModifier(baseViewMember.getModifier());
        member.setModifyDate(baseViewMember.getModifyDate());
        // Creator and creation time are taken from the copied member's modifier and modification
        // date.
        member.setCreatorId(baseViewMember.getModifier());
        member.setCreateTime(baseViewMember.getModifyDate());
        member.setStatus(baseViewMember.getStatus());
        member.setMergernode(baseViewMember.getMergernode());
        member.setOffsetEntry(baseViewMember.getOffsetEntry());
        // Lets getRootMemberByIds find the source row whose extra columns this member must copy.
        member.setSourceMemberId(baseViewMember.getMemberId());
        member.setView(baseViewMember.getView());
        return member;
    }

    /**
     *
     * @param dimensionViewMembers 维度成员集合
     * @param dimViewMemberMapByVid 构建好的树集合，key：视图成员id，val：视图成员对象
     * @param dimViewMemberMapByMid 构建好的树集合，key：对应的源memberid，val：视图成员对象
     */
    private static void buildDimViewMemberTree(List<UpgradeDimensionViewMember> dimensionViewMembers,
                                               Map<Long, UpgradeDimensionViewMember> dimViewMemberMapByVid,
                                               Map<Long, UpgradeDimensionViewMember> dimViewMemberMapByMid) {
        // First pass indexes every member by view member id, so the second pass can find parents
        // no matter the input order.
        Map<Long , UpgradeDimensionViewMember> refDimViewMemberByVid = Maps.newLinkedHashMap();
        Map<Long , UpgradeDimensionViewMember> dimViewMemberByVid = Maps.newLinkedHashMap();
        for (UpgradeDimensionViewMember dimensionViewMember : dimensionViewMembers) {
            addRef(dimensionViewMember, refDimViewMemberByVid);
        }

        // Members with parent 0 or null become roots. Others attach to their parent, and members
        // whose parent is missing are left out of the tree.
        for (UpgradeDimensionViewMember dimensionViewMember : dimensionViewMembers) {
            add(dimensionViewMember, dimViewMemberByVid, refDimViewMemberByVid);
        }
        List<UpgradeDimensionViewMember> dimensionViewMemberList = new LinkedList<>();
        // Flattens each root's subtree depth-first, so each member follows its parent.
        for (UpgradeDimensionViewMember dimensionViewMember : dimViewMemberByVid.values()) {
            addAllDimensionViewMemberToMap(dimensionViewMember, dimensionViewMemberList);
        }
        for (UpgradeDimensionViewMember dimensionViewMember : dimensionViewMemberList) {
            dimViewMemberMapByVid.put(dimensionViewMember.getViewMemberId(), dimensionViewMember);
            dimViewMemberMapByMid.put(dimensionViewMember.getMemberId(), dimensionViewMember);
        }
    }

    /**
     * 将树结构视图成员展开为 list
     * @param dimensionViewMember           树节点
     * @param dimensionViewMemberList       存放展开结果
     */
    private static void addAllDimensionViewMemberToMap(UpgradeDimensionViewMember dimensionViewMember, List<UpgradeDimensionViewMember> dimensionViewMemberList){
        // Pre-order: the node, then each child's subtree in child order.
        dimensionViewMemberList.add(dimensionViewMember);
        if(CollectionUtils.isNotEmpty(dimensionViewMember.getChildren())){
            for(UpgradeDimensionViewMember child : dimensionViewMember.getChildren()){
                addAllDimensionViewMemberToMap(child, dimensionViewMemberList);
            }
        }
    }




    private static void add(UpgradeDimensionViewMember dimensionViewMember, Map<Long, UpgradeDimensionViewMember> dimViewMembers, Map<Long, UpgradeDimensionViewMember> refDimViewMember) {
        if(dimensionViewMember == null){
            return;
        }
        // A null or 0 parent id makes the member a root.
        if(dimensionViewMember.getParentId() == null || dimensionViewMember.getParentId() == 0){
            dimViewMembers.put(dimensionViewMember.getViewMemberId(), dimensionViewMember);
        } else {
            UpgradeDimensionViewMember parent = refDimViewMember.get(dimensionViewMember.getParentId());
            if(parent != null) {
                parent.addChild(dimensionViewMember);
            }
        }
    }


    private static void addRef(UpgradeDimensionViewMember dimensionViewMember, Map<Long, UpgradeDimensionViewMember> refMember) {
        if(dimensionViewMember == null){
            return;
        }
        // Indexes by view member id; a duplicate id keeps the later object.
        refMember.put(dimensionViewMember.getViewMemberId(), dimensionViewMember);
    }


    private static List<Member> buildViewMemberTree(List<Member> viewMembers){
        List<Member> resultViewMembers = Lists.newLinkedList();
        // Returns an empty list for missing or empty input.
        if(viewMembers == null || viewMembers.isEmpty()) {
            return resultViewMembers;
        }
        Map<Long, Member> refViewMemberMap = Maps.newLinkedHashMap();
        Map<Long, Member> viewMemberMap = Maps.newLinkedHashMap();
        for(Member viewMember : viewMembers){
            addRefViewMember(viewMember, refViewMemberMap);
        }
        for(Member viewMember : viewMembers){
            addViewMember(viewMember, viewMemberMap, refViewMemberMap);
        }

        // Roots in input order, each followed by its subtree depth-first.
        for(Member viewMember : viewMemberMap.values()){
            addAllViewMemberToMap(viewMember, resultViewMembers);
        }
        return resultViewMembers;
    }

    private static void addAllViewMemberToMap(Member viewMember, List<Member> viewMembers){
        viewMembers.add(viewMember);
        if(CollectionUtils.isNotEmpty(viewMember.getChildren())){
            for(Member child : viewMember.getChildren()){
                addAllViewMemberToMap(child, viewMembers);
            }
        }
    }

    private static void addViewMember(Member viewMember, Map<Long, Member> viewMemberMap, Map<Long, Member> refViewMember) {
        if(viewMember == null){
            return;
        }
        // A null or 0 parent id makes the member a root; others attach to a parent found by id.
        if(viewMember.getParentId() == null || viewMember.getParentId() == 0){
            viewMemberMap.put(viewMember.getId(), viewMember);
        } else {
            Member parent = refViewMember.get(viewMember.getParentId());
            if(parent != null) {
                // 将这个节点设置到父节点上
                parent.addChild(viewMember);
            }
        }
    }


    private static void addRefViewMember(Member viewMember, Map<Long, Member> refViewMember) {
        if(viewMember == null){
            return;
        }
        // Indexes by view member id for the linking pass.
        refViewMember.put(viewMember.getId(), viewMember);
    }

    public static void insertRows(String fieldStr, String ebTableName, List<Object[]> paramsList) {
        StringBuilder sql = new StringBuilder();
        sql.append("insert into ").append(ebTableName).append("(").append(fieldStr).append(") values(");
        // One placeholder per comma-separated field. Example:
        // "fpkid,fid,flocaleid,fname,fsimplename" gives five "?".
        int length = fieldStr.split(",").length;
        for (int i = 0; i < length; i++) {
            sql.append("?,");
        }
        // Drops the trailing comma left by the loop before closing the values list.
        sql.deleteCharAt(sql.length() - 1).append(")");
        // The statement runs only when there are rows; an empty list does nothing.
        if (null != paramsList && paramsList.size() > 0) {
            DB.executeBatch(DBRoute.of("epm"), sql.toString(), paramsList);
        }
    }

    public static void dimViewUpdateRows(String ebTableName, List<Object[]> paramsList) {
        if(paramsList == null || paramsList.isEmpty()) {
            return;
        }
        // Values follow {group id, view id}.
        String sql = "update " + ebTableName + " set fviewgroupid = ? where fid = ?;";
        DB.executeBatch(DBRoute.of("epm"), sql, paramsList);
    }

    public static void viewEntryUpdateRowsByViewId(String ebTableName, List<Object[]> paramsList) {
        if(paramsList == null || paramsList.isEmpty()) {
            return;
        }
        // Values follow {group id, view id}; every entry using that view is updated.
        String sql = "update " + ebTableName + " set fviewgroupid = ? where fviewid = ?;";
        DB.executeBatch(DBRoute.of("epm"), sql, paramsList);
    }

    public static void viewEntryUpdateRowsByDimId(String ebTableName, List<Object[]> paramsList) {
        if(paramsList == null || paramsList.isEmpty()) {
            return;
        }
        // Values follow {group id, dimension id}; every entry of that dimension is updated.
        String sql = "update " + ebTableName + " set fviewgroupid = ? where fdimensionid = ?;";
        DB.executeBatch(DBRoute.of("epm"), sql, paramsList);
    }

    public static void viewMemberRootNumberUpdateRows(String ebTableName, List<Object[]> paramsList){
        if(paramsList == null || paramsList.isEmpty()) {
            return;
        }
        // Values follow {number, member id, view member id}.
        String sql = "update " + ebTableName + " set fnumber = ?, fmemberid  = ? where fid = ?;";
        DB.executeBatch(DBRoute.of("epm"), sql, paramsList);
    }

    public static void viewMemberIsLeafAndShowChildrenUpdateRows(String ebTableName, List<Object[]> paramsList){
        if(paramsList == null || paramsList.isEmpty()) {
            return;
        }
        // Values follow {is leaf, show children, show self, merge node, view member id}.
        String sql = "update " + ebTableName + " set fisleaf = ?, fshowchildren = ?, fshowself = ?, fmergernode = ? where fid = ?;";
        DB.executeBatch(DBRoute.of("epm"), sql, paramsList);
    }

    public static void viewMemberAnalLeafUpdateRows(String ebTableName, List<Object[]> paramsList) {
        if(paramsList == null || paramsList.isEmpty()) {
            return;
        }
        // Values follow {is leaf, show children, show self, view member id}.
        String sql = "update " + ebTableName + " set fisleaf = ?, fshowchildren = ?, fshowself = ? where fid = ?;";
        DB.executeBatch(DBRoute.of("epm"), sql, paramsList);
    }

    public static void viewMemberAddRootParentUpdateRows(String ebTableName, List<Object[]> paramsList) {
        if(paramsList == null || paramsList.isEmpty()) {
            return;
        }
        // Values follow {parent id, level, sequence, view member id}.
        String sql = "update " + ebTableName + " set fparentid = ?, flevel = ?, fdseq = ? where fid = ?;";
        DB.executeBatch(DBRoute.of("epm"), sql, paramsList);
    }

    public static void viewMemberAAddChildrenLevelUpdateRows(String ebTableName, List<Object[]> paramsList) {
        if(paramsList == null || paramsList.isEmpty()) {
            return;
        }
        // Values follow {level, view member id}.
        String sql = "update " + ebTableName + " set flevel = ? where fid = ?;";
        DB.executeBatch(DBRoute.of("epm"), sql, paramsList);
    }

    public static void viewMemberChangeIsLeafUpdateRows(String ebTableName, List<Object[]> paramsList) {
        if(paramsList == null || paramsList.isEmpty()) {
            return;
        }
        // Values follow {is leaf, view member id}.
        String sql = "update " + ebTableName + " set fisleaf = ? where fid = ?;";
        DB.executeBatch(DBRoute.of("epm"), sql, paramsList);
    }

    public static void viewMemberLongNumberUpdateRows(String ebTableName, List<Object[]> paramsList) {
        if(paramsList == null || paramsList.isEmpty()) {
            return;
        }
        // Values follow {long number, view member id}.
        String sql = "update " + ebTableName + " set flongnumber = ? where fid = ?;";
        DB.executeBatch(DBRoute.of("epm"), sql, paramsList);
    }

    public static void viewMemberRefViewUpdateRows(String ebTableName, List<Object[]> paramsList) {
        if(paramsList == null || paramsList.isEmpty()) {
            return;
        }
        // Values follow {reference view, member source, view member id}.
        String sql = "update " + ebTableName + " set frefview = ?,fmembersource = ? where fid = ?;";
        DB.executeBatch(DBRoute.of("epm"), sql, paramsList);
    }

    public static void viewMemberMemberSourceUpdateRows(String ebTableName, List<Object[]> paramsList) {
        if(paramsList == null || paramsList.isEmpty()) {
            return;
        }
        // Values follow {member source, view member id}.
        String sql = "update " + ebTableName + " set fmembersource = ? where fid = ?;";
        DB.executeBatch(DBRoute.of("epm"), sql, paramsList);
    }

    public static void viewMemberRootNumberAndShowNumberUpdateRows(String ebTableName, List<Object[]> paramsList) {
        if(paramsList == null || paramsList.isEmpty()) {
            return;
        }
        // Values follow {number, show number, member id, model id, dimension id} and update every
        // level-1 view member of that dimension, in every view.
        String sql = "update " + ebTableName + " set fnumber = ?,fshownumber = ?,fmemberid = ? where fmodelid = ? and fdimensionid = ? and flevel = 1;";
        DB.executeBatch(DBRoute.of("epm"), sql, paramsList);
    }

    public static void updateDimension(Model model,OlapConnection conn, String cubeNumber, String dimNumber, ShrekConfig config, LogStats stats,
                                       List<Long> viewIds, boolean isNeedUpdateAll,
                                       Map<Long, List<Member>> alreadyViewMemberHasChildMapByView,
                                       Map<Long, Member> alreadyViewMemberMapByViewMemId){
        for (Long viewId : viewIds) {
            // Members come from the view's tree in depth-first order, so parents are created in
            // the cube before their children.
            List<Member> members = alreadyViewMemberHasChildMapByView.get(viewId);

            if (CollectionUtils.isEmpty(members)) {
                continue;
            }

            // 创建当前账设视图维度对应的所有成员
            Set<String> olapExistMembers = ShrekServiceFactory.SHREK_MEMBER.getAllMembers(conn, cubeNumber, dimNumber, true);
            List<Member> neeAdd = new ArrayList<>(members.size());
            for (Member member : members) {
                // Numbers are compared in lower case. Adding to the set also stops a number
                // repeated within the view from being created twice.
                if (olapExistMembers.add(member.getNumber().toLowerCase())) {
                    neeAdd.add(member);
                }
            }
            stats.addInfo("view_member_upgrade_needAddMember:"
                    + neeAdd.stream().map(BaseCache::getNumber).collect(Collectors.toList()));
            if (CollectionUtils.isNotEmpty(neeAdd)) {
                createMember(conn, model,cubeNumber, dimNumber, neeAdd, config, alreadyViewMemberMapByViewMemId);
            }
            // 根据维度存储类型同步动态运算或存储计算
            if (isNeedUpdateAll) {
                // 动态运算
                if (MemberStorageTypes.DynamicCalc.equals(config.getDefaultStorageType())) {
                    syncDynamicCalc(model, conn, cubeNumber, dimNumber, members);
                } else {
                    ShrekServiceFactory.STOREDCALC.syncStoredCalc(conn, cubeNumber, dimNumber, members);
                }
            }
            // 调整层级
            Set<String> memberNumbers = members.stream()
                    .filter(Objects::nonNull)
                    .map(BaseCache::getNumber)
                    .collect(Collectors.toSet());
            // Sends every member number of the view so the cube adjusts its hierarchy.
            ShrekServiceFactory.SHREK_MEMBER.alterMember(conn, cubeNumber, dimNumber, memberNumbers);
        }
    }

    private static void syncDynamicCalc(Model model,OlapConnection conn, String cubeNumber, String dimension,
                                        Collection<Member> members) {
        // Verification runs before the empty check, so invalid input fails even when there are no
        // members.
        ShrekServiceFactory.DYNAMIC_CALC.verifyElement(conn);
        ShrekServiceFactory.DYNAMIC_CALC.verifyDimensions(dimension);
        ShrekServiceFactory.DYNAMIC_CALC.verifyMembers(members);
        if (members.size() == 0) {
            return;
        }
        MetadataCommandInfo meta = new MetadataCommandInfo();
        meta.setAction(CommandTypes.alter);
        meta.setMetadataType(MetadataTypes.Member);
        meta.setOwnerUniqueName(cubeNumber + "." + dimension);
        ShrekParamUtils.CubeParams cubeParams = null;
        // For the entity dimension, cached cube parameters decide whether the command enables
        // dynamic storage.
        if (SysDimensionEnum.Entity.getNumber().equals(dimension)) {
            cubeParams = getCubeParamsByCache(model.getId());
            if (cubeParams != null && cubeParams.hasDynamicStore()) {
                meta.getProperties().set("enabledDS", "true");
            }
        }
        Set<String> existMember = ShrekServiceFactory.SHREK_MEMBER.getAllMembers(conn, cubeNumber, dimension, true);
        List<MetadataItem> items = meta.getItems();
        // Account members get special treatment only outside EB models.
        boolean isAccount = !model.isModelByEB() && SysDimensionEnum.Account.getNumber().equals(dimension);
        for (Member member : members) {
            ShrekServiceFactory.DYNAMIC_CALC.syncDynamicCalc(dimension, member, isAccount, existMember, items, cubeParams);
        }
        if (!items.isEmpty()) {
            ShrekIdCodeUtils.setTraceInfo(meta, null);
            // Failures of this command are logged and not thrown, so the upgrade continues.
            try {
                OlapCommand command = new OlapCommand(conn, meta);
                command.executeNonQuery();
            } catch (Exception e) {
                log.error(e);
            }
        }
    }

    private static ShrekParamUtils.CubeParams getCubeParamsByCache(long modelId) {
        // The cache key is "BUDGET_CUBE_PARAMS_CACHE" followed by the model id.
        String paramJson = Cache.get().get("BUDGET_CUBE_PARAMS_CACHE" + modelId);
        ShrekParamUtils.CubeParams cubeParams;
        // On a cache miss, parameters are loaded from the database, or a default with no levels is
        // built. Either way, the result is cached as JSON.
        if (StringUtils.isEmpty(paramJson)) {
            cubeParams = getF7Params(modelId);
            if (cubeParams == null) {
                cubeParams = new ShrekParamUtils.CubeParams(modelId, null);
            }
            Cache.get().set("BUDGET_CUBE_PARAMS_CACHE" + modelId, JSON.toJSONString(cubeParams));
        } else {
            cubeParams = JSON.parseObject(paramJson, ShrekParamUtils.CubeParams.class);
        }
        return cubeParams;
    }


    private static ShrekParamUtils.CubeParams getF7Params(long modelId) {
        // Returns null for a null model id; getCubeParamsByCache then uses its default.
        if (IDUtils.isNull(modelId)) {
            return null;
        }
        LogStats stats = new LogStats("budget-log : ");
        stats.addInfo("begin-load-cubeParams.");
        ShrekParamUtils.CubeParams cubeParams = null;
        try {
            SqlBuilder sqlBuilderCubeParams = new SqlBuilder();
            // Reads the model's parameter set for the preset parameter numbered 'BG031'.
            sqlBuilderCubeParams.append("select fparams from t_epbs_param_set where fid in (select fid from t_epbs_preset_param  where fnumber = 'BG031') and fmodelid = ?",
                    new Object[]{modelId});
            DataSet rowsCubeParams = queryDatasetBySql(sqlBuilderCubeParams, "queryCubeParams");
            String params = null;
            // Only the first row is used.
            if (rowsCubeParams != null && !rowsCubeParams.isEmpty() && rowsCubeParams.hasNext()) {
                Row row = rowsCubeParams.next();
                params = row.getString("fparams");
            }
            if (StringUtils.isNotEmpty(params)) {
                Map paramsMap = SerializationUtils.fromJsonString(params, Map.class);
                // The "storelevel" entry is parsed into cube parameters; without it, the result
                // stays null.
                String levelsValue = (String)paramsMap.get("storelevel");
                cubeParams = ShrekParamUtils.parseCubeParams(modelId, levelsValue);
            }
        } catch (Exception ex) {
            log.error("params-parse-error", ex);
        } finally {
            stats.add("end-load-cubeParams.");
            log.info(stats.toString());
        }
        return cubeParams;
    }

    public static void createMember(OlapConnection conn, Model model, String cubeNumber, String dimension,
                                    List<Member> members, ShrekConfig config,
                                    Map<Long, Member> alreadyViewMemberMapByViewMemId){
        if (members == null || members.isEmpty()) {
            return;
        }
        // Input is verified before any cube access.
        ShrekServiceFactory.SHREK_MEMBER.verifyElement(conn, config);
        ShrekServiceFactory.SHREK_MEMBER.verifyCube(cubeNumber);
        ShrekServiceFactory.SHREK_MEMBER.verifyDimensions(dimension);
        ShrekServiceFactory.SHREK_MEMBER.verifyMembers(members);
        // 验证维度是否存在
        boolean existDimension = ShrekServiceFactory.SHREK_DIMENSION.existDimension(conn, cubeNumber, dimension);
        if (!existDimension) {
            return;
        }
        // 对成员进行 number 的验证
        Set<String> errors = Sets.newLinkedHashSet();
        Set<String> counts = Sets.newLinkedHashSet();
        List<Member> _members = Lists.newArrayListWithExpectedSize(members.size());
        for (Member member : members) {
            // Numbers are validated for every dimension except Period; invalid ones are collected
            // and reported together.
            if (((!SysDimensionEnum.Period.getNumber().equalsIgnoreCase(dimension))) && (!NumberCheckUtils.checkNumber(member.getNumber()))) {
                errors.add(member.getNumber());
            }
            // 去重
            if (counts.add(member.getNumber())) {
                _members.add(member);
            }
        }
        members = _members;
        // Any invalid number aborts creation for the whole list, naming the dimension and the
        // numbers.
        if (!errors.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat(
                    "%1维度的成员编码%2不可包含半角数字、半角字母、半角小数点和半角横线以外的字符，不可以半角小数点和半角横线开头，小数点之间必须有其他字符，请修改后重试。",
                    "ShrekMember_0", "epm-eb-common",
                    dimension, StringUtils.join(errors, ',')));
        }
        // 过滤 OLAP 中已存在的成员
        Set<String> existMember = ShrekServiceFactory.SHREK_MEMBER.getAllMembers(conn, cubeNumber, dimension, true);
        // Members already in the cube, compared in lower case, are filtered out.
        members = members.stream().filter(m -> !existMember.contains(m.getNumber().toLowerCase())).collect(Collectors.toList());
        if (members.isEmpty()) {
            return;
        }
        MetadataCommandInfo meta = new MetadataCommandInfo();
        meta.setAction(CommandTypes.create);
        meta.setMetadataType(MetadataTypes.Member);
        meta.setOwnerUniqueName(cubeNumber.trim() + "." + dimension.trim());
        boolean hasMetric = SysDimensionEnum.Metric.getNumber().equals(dimension);
        List<MetadataItem> items = meta.getItems();
        for (Member member : members) {
            MemberMetadataItem item = new MemberMetadataItem(member.getNumber().trim());
            // Metric members without aggregation get the shield rule "none".
            if (hasMetric && !member.hasAgg()) {
                item.setMemberAggShieldRule("none");
            }
            // Leaves are stored members; non-leaves take the configured default storage type.
            if (member.isLeaf()) {
                item.setStorageType(MemberStorageTypes.Stored);
            } else {
                item.setStorageType(config.getDefaultStorageType());
            }
            items.add(item);
        }
        ShrekIdCodeUtils.setTraceInfo(meta, null);
        OlapCommand command = new OlapCommand(conn, meta);
        command.executeNonQuery();
        if (config.getStats() != null) {
            config.getStats().addInfo(meta.toString());
        }
        // 动态运算
        if (MemberStorageTypes.DynamicCalc == config.getDefaultStorageType()) {
            Set<Member> allUpdateMember = Sets.newHashSetWithExpectedSize(members.size());
            for (Member member : members) {
                allUpdateMember.add(member);
                Member _parent = alreadyViewMemberMapByViewMemId.get(member.getParentId());
                if (_parent != null) {
                    allUpdateMember.add(_parent);
                }
            }
            allUpdateMember.removeIf(member -> StorageTypeEnum.STORAGE.getOIndex().equals(member.getStorageType()));
            if (!allUpdateMember.isEmpty()) {
                ShrekServiceFactory.DYNAMIC_CALC.syncDynamicCalc(model, conn, cubeNumber, dimension, allUpdateMember);
            }
        }
    }

    public static void clearDataEntityCache() {
        // Clears entity caches of the forms whose tables the upgrade rewrote, so later reads see
        // the new rows.
        CacheServiceHelper.clearEntityCache("eb_businessmodel");
        CacheServiceHelper.clearEntityCache("eb_dimensionview");
        CacheServiceHelper.clearEntityCache("eb_dimensionview_group");
        CacheServiceHelper.clearEntityCache("eb_viewmember");
        List<String> entityList = Lists.newArrayList(SysDimensionEnum.Entity.getMemberTreemodel(), SysDimensionEnum.InternalCompany.getMemberTreemodel(),
                SysDimensionEnum.ChangeType.getMemberTreemodel(), "epm_userdefinedmembertree");
        for (String entity : entityList) {
            CacheServiceHelper.clearEntityCache(entity);
        }
    }

    /**更新成员视图字段fviewgroupid值
     * @param ebTableName 表名
     * @param paramsList
     */
    public static void ctDimViewViewGroupUpdateRows(String ebTableName, List<Object[]> paramsList) {
        if (paramsList == null || paramsList.isEmpty()) {
            return;
        }

        // Values follow {group id, view id}.
        String sql = "update " + ebTableName + " set fviewgroupid = ? where fid = ?;";
        DB.executeBatch(DBRoute.of("epm"), sql, paramsList);
    }


    /**
     * 体系升级，界面使用
     * @param modelIds
     * @param view
     */
    public static void viewMemberUpgradeByPage(List<Long> modelIds, IFormView view) {
        // upgradeOldModel already refreshed caches for every attempted model; the successful ones
        // are refreshed again here.
        UpgradeViewResult upgradeViewResult = upgradeOldModel(modelIds);
        List<Model> successModel = upgradeViewResult.getSuccessModel();
        for(Model model : successModel) {
            updateModelCache(model);
        }
        if(successModel.size() > 0){
            // 更新实体缓存
            clearDataEntityCache();
        }

        // Failures surface as an exception carrying the failed model numbers and trace id.
        if (CollectionUtils.isNotEmpty(upgradeViewResult.getFailModel())) {
            throw new KDBizException(ResManager.loadResFormat("\u4ee5\u4e0b\u4f53\u7cfb\u5347\u7ea7\u5931\u8d25\uff1a%1",
                    "ViewMemberUpgradeService_3", "epm-eb-business", upgradeViewResult.getErrorMessage()));
        }
        // Shown only when no model failed.
        view.showSuccessNotification(ResManager.loadResFormat("\u4f53\u7cfb\u5347\u7ea7\u5b8c\u6210\u3002",
                "ViewMemberUpgradeService_4", "epm-eb-business", upgradeViewResult.getMessage()));
    }


    /**
     * 体系自动升级（升级体系：按照修改时间倒序前3个）
     */
    public static void viewMemberUpgradeByAuto(IFormView view){
        // 判断缓存是否有值，判断是否有人在升级；
        String cache = Cache.get().get("AUTO_UPDATE_MODEL_CACHE");
        // A present flag means another automatic upgrade is running, so this call only shows a
        // tip.
        if (StringUtils.isNotEmpty(cache)) {
            view.showTipNotification(ResManager.loadKDString("\u5f53\u524d\u6709\u4f53\u7cfb\u6b63\u5728\u5347\u7ea7\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002",
                    "ViewMemberUpgradeService_8", "epm-eb-business"));
            return;
        }
        // The one-hour expiry releases the flag even if the finally block below never runs.
        Cache.get().set("AUTO_UPDATE_MODEL_CACHE", "AUTO_UPDATE_MODEL_CACHE", 1, TimeUnit.HOURS);
        try {
            // 开始执行
            // 查询所有model按照修改时间倒排
            DynamicObjectCollection modelDyns = QueryServiceHelper.query("epm_model", "id,versionnumber", null, "modifytime desc");
            List<Long> needUpdateIds = new ArrayList<>(modelDyns.size());
            if(null != modelDyns && !modelDyns.isEmpty()) {
                for (DynamicObject modelDyn : modelDyns) {
                    long id = modelDyn.getLong("id");
                    String versionNumber = modelDyn.getString("versionnumber");
                    // Example: "V1" → 1 needs an upgrade, "V2" → 2 does not; an empty version also
                    // needs one. Collection stops at three models.
                    if(StringUtils.isEmpty(versionNumber) || getVersionNumber(versionNumber) < 2) {
                        needUpdateIds.add(id);
                        if (needUpdateIds.size() == 3){
                            break;
                        }
                    }
                }
            }

            if (CollectionUtils.isNotEmpty(needUpdateIds)) {
                // 按修改时间倒序升级前3个
                UpgradeViewResult upgradeViewResult = upgradeOldModel(needUpdateIds);
                List<Object[]> updateModelVerNumList = new ArrayList<>(16);
                List<Model> successModel = upgradeViewResult.getSuccessModel();
                for(Model model : successModel) {
                    updateModelCache(model);
                    // Only successful models are stamped "V2", so failed ones are picked up again
                    // by a later run.
                    updateModelVerNumList.add(new Object[]{"V2", model.getId()});
                }
                if(successModel.size() > 0){
                    // 更新实体缓存
                    clearDataEntityCache();
                }

                // 批量更新体系版本字段
                modelVersionNumberUpdateRows("t_eb_model", updateModelVerNumList);

                // Failures are shown as a tip instead of thrown.
                if (CollectionUtils.isNotEmpty(upgradeViewResult.getFailModel())) {
                    view.showTipNotification(ResManager.loadResFormat("\u4ee5\u4e0b\u4f53\u7cfb\u5347\u7ea7\u5931\u8d25\uff1a%1",
                            "ViewMemberUpgradeService_3", "epm-eb-business", upgradeViewResult.getErrorMessage()));
                }
            }
        }finally {
            // Always clears the flag, success or failure.
            Cache.get().remove("AUTO_UPDATE_MODEL_CACHE");

        }

    }

    /**
     * 根据model刷新模型cache
     * @param model
     */
    public static void updateModelCache(Model model) {
        //更新cube版本
        CubeUtils.updateCubeVersion(model.getId());
        // The cube version is bumped before the model is dropped from the model cache.
        ModelCacheContext.removeModel(model.getId());
    }

    /**
     * 解析版本号（如V2），不小于2则认为已经升级，不需要升级；
     * 为空或不以V开头时返回0
     */
    public static double getVersionNumber(String versionNumber) {
        // Returns 0 for an empty value or one not starting with "V".
        if(StringUtils.isEmpty(versionNumber) || !versionNumber.startsWith("V")) {
            return 0D;
        }
        // Example: "V2" → 2.0 and "V2.1" → 2.1. Non-numeric text after "V" makes parseDouble throw
        // NumberFormatException.
        String verNum = versionNumber.substring(1);
        return Double.parseDouble(verNum);
    }


    /**
     * 批量更新体系版本
     * @param ebTableName t_eb_model
     * @param paramsList 参数列表 Object [体系版本号，体系id] 【V2,体系id】
     */
    public static void modelVersionNumberUpdateRows(String ebTableName, List<Object[]> paramsList){
        if (paramsList == null || paramsList.isEmpty()) {
            return;
        }

        // Values follow {version, model id}.
        String sql = "update " + ebTableName +" set fversionnumber = ? where fid = ?;";
        DB.executeBatch(DBRoute.of("epm"),sql,paramsList);
    }
}
