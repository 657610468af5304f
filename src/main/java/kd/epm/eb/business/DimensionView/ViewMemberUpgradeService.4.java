package kd.epm.eb.business.DimensionView;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.bgmddatalock.v2.DataLockService;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.olapdao.ConnectionManager;
import kd.epm.eb.common.olapdao.ShrekDataSource;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.DataSourceUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.service.view.bean.UpgradeDimensionViewMember;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 视图成员服务
 */
public class ViewMemberUpgradeService {

    public static final Log log = LogFactory.getLog(ViewMemberUpgradeService.class);


    /**
     * @return <模型，<视图，变更类型成员列表>>
     */
    private static Map<Long, Map<Long, List<UpgradeDimensionViewMember>>> getCtMemberMapByModel(Object[] modelIdArray) {
        // Every call generates new global view member ids, so two calls for the same models return
        // different ids for the same rows.
        Map<Long, Map<Long, List<UpgradeDimensionViewMember>>> ctViewMembersMapByModel = new HashMap<>(16);
        // Names come from the zh_CN row of the localized table only. The left join keeps members
        // that have no zh_CN row, and their name and simple name are then null.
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
                Long viewId = row.getLong("viewid");
                Map<Long, List<UpgradeDimensionViewMember>> ctViewMembersMap = ctViewMembersMapByModel.computeIfAbsent(tempModelId,
                        k -> Maps.newHashMapWithExpectedSize(16));
                List<UpgradeDimensionViewMember> ctViewMembers = ctViewMembersMap.computeIfAbsent(viewId,
                        k-> Lists.newArrayListWithExpectedSize(16));
                UpgradeDimensionViewMember ctMember = new UpgradeDimensionViewMember();
                ctViewMembers.add(ctMember);
                Long dimensionId = row.getLong("dimensionid");
                // This is a fresh view member id, unrelated to the source row id. The source row
                // id is kept separately as the member id.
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
                // A preset source member stays preset in the view. Every other source value
                // becomes an added view member.
                if (memberSource.equals(MemberSourceEnum.PRESET.getIndex())) {
                    ctMember.setViewMembersource(ViewMemberSourceEnum.PRESET.getIndex());
                } else {
                    ctMember.setViewMembersource(ViewMemberSourceEnum.ADD.getIndex());
                }
                ctMember.setParentId(row.getLong("parentid"));
                // The boolean enable flag is stored as the string "1" or "0", matching the other
                // flag fields below.
                ctMember.setEnable(row.getBoolean("fenable") ? "1" : "0");
                ctMember.setDisable(row.getString("fdisable"));
                ctMember.setStatus(row.getString("status"));
                ctMember.setSyncStatus(row.getString("syncstatus"));
                ctMember.setSyncDate(row.getDate("syncdate"));
                // These flags have no column in the change type table, so every change type view
                // member gets the same defaults: shown with children and self, and all
                // organisation and merge markers off.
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
            // The base view is looked up in its own group. getBaseAnalViewsMap stores base views
            // under their own id, so a missing entry means the group holds only analysis views
            // whose base was not loaded.
            Map<String, Object> view = viewMap.get(baseView);
            if (view == null) {
                continue;
            }
            String source = (String) view.get("fsource");
            if ("1".equals(source)) {
                continue;
            }
            Map<Long, UpgradeDimensionViewMember> viewMemberMap = allViewMemIdDimViewMemberMapByViewId.get(baseView);
            if (viewMemberMap == null) {
                continue;
            }
            Long modelId = (Long) view.get("fmodelid");
            Long dimId = (Long) view.get("fdimensionid");
            // Both the model and the dimension must be in dimensionMapByModel, or this dereference
            // throws.
            Dimension dimension = dimensionMapByModel.get(modelId).get(dimId);
            String dimensionNumber = dimension.getNumber();
            if (dimensionNumber.equals(SysDimensionEnum.ChangeType.getNumber())) {
                continue;
            }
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
        // All collected updates go out in one call after the loop, including when the list is
        // empty.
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
        // Rows whose model or dimension is absent from dimensionMapByModel are dropped. Those
        // views appear in none of the output maps and are not validated.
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
                Map<Long, Dimension> dimensionMap = dimensionMapByModel.get(tempModelId);
                if (dimensionMap == null || !dimensionMap.containsKey(tempDimId)) {
                    continue;
                }
                Map<Long, List<Map<String, Object>>> dimPresetBaseViewMap = dimPresetBaseViewsByModelMap.computeIfAbsent(tempModelId,
                        k -> Maps.newHashMapWithExpectedSize(16));
                List<Map<String, Object>> presetBaseViews = dimPresetBaseViewMap.computeIfAbsent(tempDimId,
                        k -> Lists.newArrayListWithExpectedSize(16));
                Long id = row.getLong("fid");
                Map<Long, Map<String, Object>> dimViewMap;
                List<Long> analysisViews;
                // A view with an empty base view id is itself a base view and is grouped under its
                // own id. Any other view is grouped under its base. For example, base view 10 with
                // analysis views 11 and 12 gives dimViewMapByBaseView {10: {10, 11, 12}}.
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
                // A set is created for every dimension that has at least one view, even when none
                // of them is preset. That is what lets the size 0 check below detect a missing
                // preset view. A dimension with no views at all gets no set and is never checked.
                Map<Long, Set<Long>> dimPresetViewSetByModel = dimPresetViewSetByModelMap.computeIfAbsent(row.getLong("fmodelid"), k -> Maps.newHashMapWithExpectedSize(16));
                Set<Long> dimPresetViewSet = dimPresetViewSetByModel.computeIfAbsent(row.getLong("fdimensionid"), k -> Sets.newHashSetWithExpectedSize(16));
                if ("1".equals(row.getString("fsource"))) {
                    Map<Long, Long> dimPresetViewMap = dimPresetViewByModelMap.computeIfAbsent(row.getLong("fmodelid"), k -> Maps.newHashMapWithExpectedSize(16));
                    // When several views are preset, the last row read wins here. The duplicate
                    // check below then rejects the whole run.
                    dimPresetViewMap.put(row.getLong("fdimensionid"), id);
                    dimPresetViewSet.add(id);
                }
                // Only views with usage "1" go into the list of analysis views under their base.
                // Base views with that usage are listed under themselves.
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
                // Every view without a base goes in here, whatever its source, despite the list's
                // name.
                if (IDUtils.isEmptyLong(row.getLong("fbaseviewid"))) {
                    presetBaseViews.add(view);
                }
            }
        }
        Set<String> morePresetViewDim = new HashSet<>(16);
        Set<String> notPresetViewDim = new HashSet<>(16);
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
        // The missing preset check runs first, so when both problems exist only this message is
        // shown. Either error stops the upgrade before anything is written.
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

        // The ids cover base and analysis views alike, since each group holds its base view as
        // well as its analysis views.
        Set<Long> viewIdSet = new HashSet<>(16);
        for (Map.Entry<Long, Map<Long, Map<String, Object>>> entry : dimViewMapByBaseView.entrySet()) {
            Map<Long, Map<String, Object>> viewMap = entry.getValue();
            viewIdSet.addAll(viewMap.keySet());
        }
        Map<Long, Map<String, String>> viewLocaleStrMap = new HashMap<>(16);
        // The locale query is skipped when no views were loaded, which also keeps the IN clause
        // from being empty.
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
                    // All locales are kept here, unlike the zh_CN-only member names above. A later
                    // row for the same view and locale overwrites the earlier one.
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
                    // A view without any localized row gets no "localename" key, so readers of the
                    // map must handle its absence.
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
        // Every model in dimensionMapByModel must have a dataset list and a model entry, or the
        // loop throws.
        dimensionMapByModel.forEach((tempModelId, tempDimensionMap) -> {
            List<Dataset> tempDatasets = datasetMapByModel.get(tempModelId);
            Model model = modelMap.get(tempModelId);
            ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(model);
            for (Dataset dataset : tempDatasets) {
                OlapConnection conn = null;
                try {
                    conn = getConnection(model, dataset);
                    // The finally block still runs on this continue, so stats are logged once per
                    // dataset even when no connection is made.
                    if (conn == null) {
                        continue;
                    }
                    conn.Open();
                    String cubeNumber = ShrekOlapUtils.getCubeNumber(dataset);
                    stats.addInfo("begin updateDimension.");
                    List<Long> dimensionIdList = dataset.getDimensionIdList();
                    for (Dimension dimension : tempDimensionMap.values()) {
                        // Only dimensions that belong to this dataset and have view group views
                        // are synced. After each sync, lock rules for that dimension are refreshed
                        // asynchronously for this dataset only.
                        if (!dimensionIdList.contains(dimension.getId())) {
                            continue;
                        }
                        List<Long> viewIdList = dataset.getViewGroupViewsMapByDimId().get(dimension.getId());
                        if (CollectionUtils.isEmpty(viewIdList)) {
                            continue;
                        }
                        updateDimension(model, conn, cubeNumber, dimension.getNumber(), config, stats, viewIdList, true, alreadyViewMemberHasChildMapByView, alreadyViewMemberMapByViewMemId);
                        DataLockService.getInstance().updateLockRuleAsync(dimension.getNumber(), Collections.singletonList(dataset.getId()), model.getId());
                        stats.add("end updateDimension.");
                    }
                } finally {
                    ShrekOlapUtils.close(new Object[]{conn});
                    stats.addInfo("finally updateDimension.");
                    log.info(stats.toString());
                }
            }
        });
    }

    private static OlapConnection getConnection(Model model, Dataset dataset) {
        ShrekDataSource ds = getDataSource(model);
        if (ds == null) {
            throw new KDBizException(ResManager.loadKDString("数据源不正确，请检查数据源连接是否正常或者切换过数据源是否有重启服务",
                    "ConnectionManager_0", "epm-eb-common"));
        }
        String cubeNumber;
        // Models built by EB share one cube for the whole model. Other models have a cube per
        // dataset. The cube number passed to updateDimension is always taken from the dataset.
        if (model.isModelByEB()) {
            cubeNumber = ShrekOlapUtils.getCubeNumber(model);
        } else {
            cubeNumber = ShrekOlapUtils.getCubeNumber(dataset);
        }
        return ConnectionManager.getInstance().getConnection(MessageFormat.format("http://{0}:{1}/bos-olap-webserver/services/httpolap", ds.getIp(), ds.getPort()), ds.getUsername(), ds.getPassword(), cubeNumber);
    }

    private static ShrekDataSource getDataSource(Model model) {
        SqlBuilder sqlBuilderDataSource = new SqlBuilder();
        // The data source is looked up by the model's data source id, with no fallback to a
        // default source.
        sqlBuilderDataSource.append("select fid, fnumber, fname, fserveraddress, fport, fusername, fpassword, faccountid from t_epbs_datasource where fid = ?", model.getDataSourceId());
        DataSet rowsDataSource = queryDatasetBySql(sqlBuilderDataSource, "queryDataSource");
        ShrekDataSource shrekDataSource = null;
        if (rowsDataSource != null && !rowsDataSource.isEmpty()) {
            while (rowsDataSource.hasNext()) {
                Row row = rowsDataSource.next();
                // Every returned row must belong to the current account, otherwise the whole call
                // fails. If several rows match, the last one is used.
                if (!DataSourceUtils.verifyAccount(row.getLong("fid"), row.getString("faccountid"))) {
                    throw new KDBizException(ResManager.loadKDString("当前数据源不是该数据中心创建，请重新创建数据源。",
                            "ConnectionManager_1", "epm-eb-common"));
                }
                shrekDataSource = new ShrekDataSource(row.getString("fserveraddress"),
                        row.getString("fport"), row.getString("fusername"),
                        row.getString("fpassword"));
            }
            return shrekDataSource;
        }
        // An empty result raises the same error as a bad connection, so callers cannot tell the
        // two cases apart.
        throw new KDBizException(ResManager.loadKDString("数据源不正确，请检查数据源连接是否正常或者切换过数据源是否有重启服务",
                "ConnectionManager_0", "epm-eb-common"));
    }
}
