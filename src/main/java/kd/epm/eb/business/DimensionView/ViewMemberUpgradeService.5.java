package kd.epm.eb.business.DimensionView;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.ViewUpMember;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.eb.olap.service.view.bean.UpgradeDimensionViewMember;

import org.apache.commons.collections4.CollectionUtils;

public class ViewMemberUpgradeService {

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
        // Rows come sorted by view and then by level, so each view's list holds parents ahead of
        // their children and members within a view are grouped in level order.
        sqlBuilderViewMember.append(" order by fviewid, flevel");

        DataSet rowsViewMember = queryDatasetBySql(sqlBuilderViewMember, "queryAlreadyViewMem");
        if(rowsViewMember == null || rowsViewMember.isEmpty()){
            return;
        }
        while (rowsViewMember.hasNext()) {
            Row row = rowsViewMember.next();
            Long viewId = row.getLong("fviewid");
            // Views that have no rows here get no entry at all, so neither map contains views with
            // no members.
            List<Member> viewMembers = alreadyViewMemberMapByView.computeIfAbsent(viewId, k -> Lists.newArrayListWithExpectedSize(16));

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
            // flevel is unboxed further down, so a null level in a row would throw when the
            // maximum level is computed.
            Integer level = row.getInteger("flevel");
            member.setLevel(level);

            // Only members whose source matches ADD are marked as new; any other source, or null,
            // leaves the flag at its default.
            if (ViewMemberSourceEnum.ADD.getIndex().equals(row.getString("fmembersource"))) {
                member.setNewMember(true);
            }
            member.setMemberId(row.getLong("fmemberid"));
            viewMembers.add(member);

            // This map is keyed by the view-member row id (fid), not by fmemberid, which may
            // repeat across views.
            alreadyViewMemberMapByViewMemId.put(row.getLong("fid"), member);

            // The running maximum starts at 1, so a view whose members all sit at level 1 or lower
            // records 1; the rebuild loop in updateViewMemberLongNumber starts at 1 and relies on
            // this floor.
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
                // Entries with no view group are dropped, so a business model whose view groups
                // are all empty never appears in the maps built below and its datasets keep no
                // view mapping.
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
            // A business model whose groups contain no dimension views still gets an empty map, so
            // its datasets receive an empty mapping rather than none.
            dimViewMapByBussModel.put(bussModel, viewMapByDim);
        }

        // 将维度视图赋值给数据集
        datasetMapByModel.forEach((model,datasetList) -> {
            for (Dataset dataset : datasetList) {
                // Datasets whose business model has no usable view group are left untouched.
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
        // All queries run against the epm route; queryKey only labels the query.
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
                // A dataset with no rows in t_eb_datasetdim is given null here, not an empty list.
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
                // The collected dataset ids are the input to handleDatasetDims, so this method has
                // to run first.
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
            // Preset views from every model are skipped, so their members keep their stored long
            // numbers and are never written back.
            if(presetViewSet.contains(viewId)){
                // 如果是预置视图跳过
                continue;
            }

            Map<Long, String> longNumberMapByVid = new HashMap<>(tempViewMembers.size());
            // Every view in alreadyViewMemberMapByView also has an entry here because both maps
            // are filled from the same rows, so level is never null for a view that reaches this
            // point.
            Integer level = maxLevelMapByViewId.get(viewId);
            // 按层级分组，再逐层处理
            Map<Integer, List<Member>> grpViewMemberMap = tempViewMembers.stream().collect(Collectors.groupingBy(Member::getLevel));
            // Levels are walked from 1 up to the view's maximum so every parent's long number is
            // rebuilt before its children; for example, root A, child B and grandchild C become
            // "A", "A!B" and "A!B!C".
            for(int integer = 1; integer <= level.intValue();integer++){
                List<Member> tempMembers = grpViewMemberMap.get(integer);
                if(CollectionUtils.isEmpty(tempMembers)){
                    continue;
                }
                if(integer == 1){
                    for(Member member : tempMembers){
                        // A first-level member's long number is its own number, with no separator.
                        member.setLongNumber(member.getNumber());
                        longNumberMapByVid.put(member.getId(), member.getLongNumber());
                        viewMemberLongNumberUpdateParams.add(
                                new Object[]{member.getLongNumber(),member.getId()});
                    }
                } else {
                    for(Member member : tempMembers){
                        // A member whose parent was not rebuilt in an earlier pass keeps the long
                        // number it had when read, and that value is still written back and passed
                        // on to its own children.
                        if(longNumberMapByVid.containsKey(member.getParentId())){
                            member.setLongNumber(
                                    longNumberMapByVid.get(member.getParentId()) + "!" + member.getNumber()
                            );
                        }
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
        // With no new members the map stays empty and nothing is inserted.
        if (!addMemberMapByNumber.isEmpty()) {
            newMemberByModelMap = addMemberMapByNumber.values().stream()
                    .collect(Collectors.groupingBy(DimensionViewMember::getModel));
        }
        Map<String, List<UpgradeDimensionViewMember>> tableMembersMap = new HashMap<>(16);
        for (Map.Entry<Long, List<UpgradeDimensionViewMember>> entry : newMemberByModelMap.entrySet()) {
            Long tepModelId = entry.getKey();
            List<UpgradeDimensionViewMember> tempMembers = entry.getValue();
            Map<Long, Dimension> tempDimensionMap = dimensionMapByModel.get(tepModelId);
            for (UpgradeDimensionViewMember member : tempMembers) {
                // Assumes every new member's model is present in dimensionMapByModel and its
                // dimension in that model's map; a missing entry throws here.
                Dimension dimension = tempDimensionMap.get(member.getDimension());
                List<UpgradeDimensionViewMember> members =
                        tableMembersMap.computeIfAbsent(dimension.getMemberTable(),
                                k -> Lists.newArrayListWithExpectedSize(16));
                members.add(member);
            }
        }
        tableMembersMap.forEach((table, tempMembers) -> {
            // Each member table has a companion localized table, named with an "_l" suffix,
            // holding the name and simple name per locale.
            String longTableName = table + "_l";
            List<Object[]> memberInsertParams = new ArrayList<>(16);
            List<Object[]> memberLongInsertParams = new ArrayList<>(16);
            boolean entTable = table.equalsIgnoreCase("t_eb_structofent");
            boolean definedTable = table.equalsIgnoreCase("t_eb_structofdefined");
            boolean ctTable = table.equalsIgnoreCase("t_eb_structofchangetype");
            boolean icEntTable = table.equalsIgnoreCase("t_eb_structoficentity");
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
            // Called before any insert parameter is built, with the same table flags and column
            // list that the inserts below use.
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
                        // A missing view id is stored as 0 rather than null.
                        if (view == null) {
                            view = 0L;
                        }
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
                // One localized row is written per member, with a newly generated id and the zh_CN
                // locale, using the same name and simple name defaults as the main row.
                String[] idLa = DBServiceHelper.genStringIds(longTableName, 1);
                memberLongInsertParams.add(new Object[]{idLa[0],
                        tempMember.getMemberId(), "zh_CN", name, simpleName});
            }
            // All rows of one table go in a single batch, and the localized rows are written right
            // after the main rows.
            insertRows(fieldStr, table, memberInsertParams);
            insertRows("fpkid,fid,flocaleid,fname,fsimplename", longTableName,
                    memberLongInsertParams);
        });
    }
}
