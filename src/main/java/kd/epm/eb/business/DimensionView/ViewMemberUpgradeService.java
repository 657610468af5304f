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
		List<Long> upgradeModelIds = new ArrayList<>(16);
		Map<Long, Model> modelMap = new HashMap<>(16);
		UpgradeViewResult result = queryModelById(modelIds, upgradeModelIds, modelMap);
		Set<Long> alreadyUpgradeSet = result.getAlreadyUpgradeModel().stream().map(Model::getId).collect(Collectors.toSet());
		String format = getTimeFormat();
		List<Model> successModel = result.getSuccessModel();
		List<Model> failModel = result.getFailModel();
		for (Long tempModelId : upgradeModelIds) {
			// Models that queryModelById reported as already upgraded are skipped, so calling this
			// again with the same ids does not upgrade them twice.
			if (alreadyUpgradeSet.contains(tempModelId)) {
				continue;
			}
			Model model = modelMap.get(tempModelId);
			// Each model runs in its own required transaction, so a failure rolls back only that
			// model's writes and is recorded in failModel while the loop moves on to the next id.
			try (TXHandle tx = TX.required("BgmdViewMemUpgradeServiceImpl")) {
				try {
					upgradeOneOldModel(tempModelId, modelMap, format);
					successModel.add(model);
				} catch (Exception e) {
					failModel.add(model);
					tx.markRollback();
					log.error(VIEW_MEMBER_UPGRADE + "failModel:" + model.getNumber() + "_error:", e);
				}
			} finally {
				// Runs in finally, so the language-dimension hook is invoked for every model that
				// reached the transaction, whether its upgrade succeeded or was rolled back.
				DispatchServiceHelper.invokeBizService("epm", "eb", "LanguageDimUpgradeService", "beforeExecuteSqlWithResult", new Object[]{String.valueOf(tempModelId), null, null, null});
			}
			// Cache refresh and rule-cache cleanup run after the transaction closes, for failed
			// models too; any exception here is swallowed so one model's cache step cannot stop
			// the remaining upgrades.
			try {
				updateModelCache(model);
				clearDataEntityCache();
				RuleRelationService.getInstance().updateOldData(tempModelId,false);
				RuleService.getInstance().deleteRuleFromCacheByModel(tempModelId);
			} catch (Exception e) {
				//do nothing
			}
		}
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
			// Only a failure sets the error message, and it carries the trace id so the failing
			// request can be found in the logs.
			String traceId = RequestContext.get().getTraceId();
			result.setErrorMessage(failModelStr + ";traceId:" + traceId);
		}
		log.info(VIEW_MEMBER_UPGRADE + stringBuilder);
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
		// The single id is wrapped in an array because the helper steps take model-id arrays and
		// build IN clauses from them.
		Object[] modelIdArray = Collections.singletonList(modelId).toArray();

		//1.模型升级前置校验
		checkBussModelHasViewDimNotSelView(modelIdArray);

		Model model = modelMap.get(modelId);
		//模型类型是EB多维模型
		boolean isEb = "4".equals(model.getReportType());

		//2.模型数据备份
		if (!isEb) {
			backupHistoryData(modelId, format);
		}

		//3.更新成员显示编码
		updateShowNumberByModelIdArray(modelIdArray);

		//EB多维模型只删除维度视图
		if (isEb) {
			SqlBuilder sqlBuilderDelEbDimView = new SqlBuilder();
			sqlBuilderDelEbDimView.append("delete from t_eb_dimensionview where fmodelid = ?", modelId);
			DB.execute(DBRoute.of("epm"), sqlBuilderDelEbDimView);
			return;
		}
		//4.数据清理，清理数据表中老模型自动生成的机制视图预置视图成员
		SqlBuilder sqlBuilderDelPresetViewMem = new SqlBuilder();
		// Only preset view members (source '1' views) of this model are removed; the model id is
		// bound twice, once for the member table and once for the subquery.
		sqlBuilderDelPresetViewMem.append("delete from t_eb_viewmember where fmodelid = ? and fviewid in (select fid from t_eb_dimensionview where fmodelid = ? and fsource = '1')", modelId, modelId);
		DB.execute(DBRoute.of("epm"), sqlBuilderDelPresetViewMem);

		//5.数据清理，清理数据表中老模型机制视图分组
		SqlBuilder sqlBuilderDelDimViewGroupMem = new SqlBuilder();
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
		insertDimensionViewGroup(dimViewMapByBaseView, viewGroupMap, dimensionMapByModel);

		//12.数据插入，插入业务模型引用的视图分组
		Map<Long, Map<Long, Long>> bizModelRefDimView = insertBusinessModelViewGroup(modelIdArray, viewGroupMap);

		//13.更新t_eb_viewentry中CT维度的视图分组
		List<Object[]> updateViewEntryList = new ArrayList<>(16);
		// Assumes every CT dimension has a preset view entry for its model; a model with a CT
		// dimension but no entry in dimPresetViewByModelMap would throw a NullPointerException
		// here and roll the model back.
		ctDimensionMapByModel.forEach((tempModel, ctDim) -> {
			Map<Long, Long> dimViewMap = dimPresetViewByModelMap.get(tempModel);
			// The value stored for the CT dimension is used as the key into viewGroupMap; if no
			// group was created for it the row is updated with a null group.
			Long baseView = dimViewMap.get(ctDim);
			updateViewEntryList.add(new Object[]{viewGroupMap.get(baseView), ctDim});
		});
		viewEntryUpdateRowsByDimId("t_eb_viewentry", updateViewEntryList);

		//14.删除CT维度非预置的视图分组
		Map<Long, Long> ctDimViewGroupMap = new HashMap<>(16);
		Object[] ctDimArray = ctDimensionMapByModel.values().toArray();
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
		// Two indexes over the same members per view: one keyed by view-member id, one by member
		// id. Linked maps keep the query's row order for tree building.
		Map<Long, Map<Long, UpgradeDimensionViewMember>> allViewMemIdDimViewMemberMapByViewId = new HashMap<>(16);
		Map<Long, Map<Long, UpgradeDimensionViewMember>> allMemIdDimViewMemberMapByViewId = new HashMap<>(16);
		for (Map.Entry<Long, List<UpgradeDimensionViewMember>> entry : dimViewMemberMapByViewId.entrySet()) {
			Long viewId = entry.getKey();
			Map<Long, UpgradeDimensionViewMember> allViewMemIdDimViewMemberMap = allViewMemIdDimViewMemberMapByViewId.computeIfAbsent(viewId, k -> Maps.newLinkedHashMapWithExpectedSize(16));
			Map<Long, UpgradeDimensionViewMember> allMemIdDimViewMemberMap = allMemIdDimViewMemberMapByViewId.computeIfAbsent(viewId, k -> Maps.newLinkedHashMapWithExpectedSize(16));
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
		// queryDatasetSet is filled as a side effect and then reused by handleDatasetDims.
		Map<Long, List<Dataset>> datasetMapByModel = getDatasetMapByModel(modelIdArray, queryDatasetSet);
		//25.数据调整：处理数据集维度
		handleDatasetDims(queryDatasetSet, datasetMapByModel);

		//26.数据调整：处理数据集视图
		handleDatasetViews(datasetMapByModel);

		//查询模型下所有视图成员，并记录每个视图的最大层级
		Map<Long, List<Member>> alreadyViewMemberMapByView = new HashMap<>(16);
		Map<Long, Integer> maxLevelMapByViewId = new HashMap<>(16);
		Map<Long, Member> alreadyViewMemberMapByViewMemId = new HashMap<>(16);
		// Members are re-read here, after the inserts and deletes above, so long numbers, leaf
		// flags and max levels reflect the upgraded data.
		getAllViewMemberByModel(modelIdArray, alreadyViewMemberMapByView, maxLevelMapByViewId, alreadyViewMemberMapByViewMemId);

		//27.数据调整：更新视图成员的长编码
		updateViewMemberLongNumber(alreadyViewMemberMapByView, maxLevelMapByViewId, dimPresetViewByModelMap);

		//28.数据调整：修改成员的末级标识
		updateViewMemberChangeIsLeaf(changeIsLeafMap, alreadyViewMemberMapByView);

		//29.数据调整：修改所有分析视图成员的引用视图
		Long ctDimPresetViewId = getCtDimPresetViewId(modelId, dimensionMapByModel, dimPresetViewByModelMap);
		updateViewMemberRefView(modelIdArray, baseAnalViewMap, presetBaseViewsMap, ctDimPresetViewId);

		//按视图构建成员树
		Map<Long, List<Member>> alreadyViewMemberHasChildMapByView = new HashMap<>(16);
		// The per-view trees built here are passed to permission upgrade and OLAP sync, so they
		// must be built after the long-number and leaf updates.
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
		// With no dimensions there is nothing to compare against, so nothing is deleted.
		if (dimensionMapByModel == null) {
			return;
		}
		Map<Long, Map<Long, Set<UpgradeDimensionViewMember>>> viewRootViewMemberMapByModel = new HashMap<>(16);
		Set<Long> modelIdSet = dimensionMapByModel.keySet();
		SqlBuilder sqlBuilderRootViewMember = new SqlBuilder();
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

				Map<Long, Set<UpgradeDimensionViewMember>> viewRootViewMemberMap = viewRootViewMemberMapByModel.computeIfAbsent(modelId, k-> new HashMap<>(16));
				// Roots are grouped per model and per view, so the redundancy check counts roots
				// within one view, not across the model.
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
				// All roots in one view are taken to share a dimension, so the first root's
				// dimension id stands for the whole set.
				Dimension dimension = dimensionMap.get(viewRootViewMemSet.iterator().next().getDimension());
				// If the dimension is not among the model's dimensions, every root of that view is
				// deleted.
				if (dimension == null) {
					delIdSet.addAll(viewRootViewMemSet.stream().map(DimensionViewMember::getViewMemberId)
							.collect(Collectors.toSet()));
					continue;
				}
				for (UpgradeDimensionViewMember upgradeDimensionViewMember : viewRootViewMemSet) {
					// Among several roots, those whose number equals the dimension number are
					// deleted and the others kept; for example roots "Entity" and "E01" under
					// dimension "Entity" leave only "E01". If every root matches, all of them are
					// removed.
					if (upgradeDimensionViewMember.getNumber().equals(dimension.getNumber())) {
						delIdSet.add(upgradeDimensionViewMember.getViewMemberId());
					}
				}
			}
		}
		// The delete runs only when there are ids, so no statement with an empty IN list is sent.
		if (CollectionUtils.isNotEmpty(delIdSet)) {
			SqlBuilder sqlBuilderDelOtherRootViewMem = new SqlBuilder();
			sqlBuilderDelOtherRootViewMem.append("delete from t_eb_viewmember where").appendIn("fid", delIdSet.toArray());
			DB.execute(DBRoute.of("epm"), sqlBuilderDelOtherRootViewMem);
		}
	}

}
