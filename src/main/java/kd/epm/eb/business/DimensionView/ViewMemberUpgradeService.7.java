package kd.epm.eb.business.DimensionView;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.eb.olap.service.view.bean.UpgradeDimensionViewMember;

import org.apache.commons.collections4.CollectionUtils;

public class ViewMemberUpgradeService {

    /**
     * Splits the members under an analysis view member into ones to keep and ones to delete;
     * ADD-sourced members are moved under analRootViewMember, the rest are marked for deletion.
     * All results go into the passed-in collections, which callers must supply non-null.
     */
    private static void handleAnalAllChildrenViewMember(Set<Long> delViewMemberSet,
            List<UpgradeDimensionViewMember> updateAddRootParentDimViewMemList, Set<Long> hasCheckSet,
            UpgradeDimensionViewMember baseViewMember, UpgradeDimensionViewMember analRootViewMember,
            Map<Long, Set<Long>> changeIsLeafMap, UpgradeDimensionViewMember analViewMember,
            boolean delSelf, 
            List<UpgradeDimensionViewMember> updateAddChildrenLevelDimViewMemList) {
        List<UpgradeDimensionViewMember> baseAllMembers = baseViewMember.getAllMembers();
        Set<String> baseAllMemNumSet = baseAllMembers.stream().map(DimensionViewMember::getNumber)
                .collect(Collectors.toSet());
        List<UpgradeDimensionViewMember> analAllMembers = analViewMember.getAllMembers();
        // Numbers of descendants kept in the first loop; the second loop relies on this set, so
        // the two loops must run in this order.
        Set<String> notDelChildrenViewMemNumSet = new HashSet<>(16);
        for (UpgradeDimensionViewMember viewMember : analAllMembers) {
            // When delSelf is false the analysis member itself is skipped; otherwise only members
            // whose source is ADD are re-parented in this pass.
            if (!delSelf && analViewMember.getViewMemberId().equals(viewMember.getViewMemberId())
                   || !viewMember.getViewMembersource().equals(ViewMemberSourceEnum.ADD.getIndex())) {
                continue;
            }
            // 新增来源的成员挂到分析根成员下，并按差值调整自身及其子成员的层级
            viewMember.setParentId(analRootViewMember.getViewMemberId());
            // levelSub is how far the member drops to sit one level below the analysis root; e.g.
            // member level 5 under root level 2 gives 5-2-1=2, so the member becomes level 3.
            int levelSub = viewMember.getLevel() - analRootViewMember.getLevel() - 1;
            viewMember.setLevel(viewMember.getLevel() - levelSub);
            updateAddRootParentDimViewMemList.add(viewMember);
            List<UpgradeDimensionViewMember> allChildrenViewMembers = viewMember.getAllChildrenMembers();
            List<UpgradeDimensionViewMember> notDelChildrenViewMembers = allChildrenViewMembers.stream()
                    .filter(e -> !baseAllMemNumSet.contains(e.getNumber())).collect(Collectors.toList());
            for (UpgradeDimensionViewMember notDelChildrenViewMember : notDelChildrenViewMembers) {
                // Descendants not present in the base view move by the same levelSub so their
                // depth relative to the re-parented member stays unchanged; descendants whose
                // number is in the base view keep their level.
                notDelChildrenViewMember.setLevel(notDelChildrenViewMember.getLevel() - levelSub);
                updateAddChildrenLevelDimViewMemList.add(notDelChildrenViewMember);
                notDelChildrenViewMemNumSet.add(notDelChildrenViewMember.getNumber());
            }
        }

        // Second pass deletes what the first pass did not keep: members not from ADD and not
        // collected as surviving descendants, again sparing the analysis member itself unless
        // delSelf is set.
        for (UpgradeDimensionViewMember viewMember : analAllMembers) {
            if (!delSelf && analViewMember.getViewMemberId().equals(viewMember.getViewMemberId())
                    || viewMember.getViewMembersource().equals(ViewMemberSourceEnum.ADD.getIndex())
                    || notDelChildrenViewMemNumSet.contains(viewMember.getNumber())) {
                continue;
            }
            delViewMemberSet.add(viewMember.getViewMemberId());

            // 处理父节点叶子信息
            Set<Long> changeIsLeafSet = changeIsLeafMap.computeIfAbsent(analViewMember.getView(),
                    k -> Sets.newHashSetWithExpectedSize(16));
            // The parent of each deleted member is recorded per view so its leaf flag can be
            // recomputed once children are gone.
            changeIsLeafSet.add(viewMember.getParentId());
            hasCheckSet.add(viewMember.getMemberId());
        }
    }

    /**
     * Recursively copies a base view subtree into view viewId as INNER_REF members that point back
     * to the base view; each copy gets a fresh id and children get level + 1 and the new copy as
     * parent. Returns the copy of the subtree root.
     */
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
        dimensionViewMember.setViewMembersource(ViewMemberSourceEnum.INNER_REF.getIndex());
        dimensionViewMember.setRefview(baseViewMember.getView());
        dimensionViewMember.setSimpleName(baseViewMember.getSimpleName());
        dimensionViewMember.setShowNumber(baseViewMember.getShowNumber());
        dimensionViewMember.setModel(baseViewMember.getModel());
        dimensionViewMember.setDimension(baseViewMember.getDimension());
        dimensionViewMember.setView(viewId);
        dimensionViewMember.setAggOprtSign(baseViewMember.getAggOprtSign());
        dimensionViewMember.setLevel(level);
        dimensionViewMember.setDseq(baseViewMember.getDseq());
        dimensionViewMember.setIsLeaf(baseViewMember.isLeaf());
        // A null parent makes the copy a root, stored with parent id 0.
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
        // When analLeaf is true the copied members are hidden both as self and as children.
        dimensionViewMember.setShowChildren(!analLeaf);
        dimensionViewMember.setShowSelf(!analLeaf);

        insertDimViewMemList.add(dimensionViewMember);
        // Numbers, not new ids, are collected so callers can test by member number whether a base
        // member already exists in the analysis view.
        insertAnalViewMemNumberSet.add(baseViewMember.getNumber());
        if (CollectionUtils.isNotEmpty(baseViewMember.getChildren())) {
            for (UpgradeDimensionViewMember child : baseViewMember.getChildren()) {
                addAllBaseViewChildrenViewMemberToAnalView(child, viewId, dimensionViewMember, insertDimViewMemList,
                        dimensionViewMember.getLevel() + 1, insertAnalViewMemNumberSet, analLeaf);
            }
        }
        return dimensionViewMember;
    }

    /**
     * Loads every view member of the given models, grouped by view id. Rows are ordered by level
     * then dseq, so within each list parents come before deeper members. An empty or null result
     * yields an empty map.
     */
    private static Map<Long, List<UpgradeDimensionViewMember>> getDimensionViewMemberMap(Object[] modelIdArray) {
        SqlBuilder sqlBuilderViewMem = new SqlBuilder();
        String selectField = "fid,fname,fnumber,fsimplename,fshownumber,fmodelid,fdimensionid,fmemberid,fviewid,faggoprt,"
                + "flevel,fdseq,flongnumber,fisleaf,fmembersource,fparentid,fenable,fdisable,fmodifydate,"
                + "fmodifier,fstatus,fshowchildren,fshowself,fisinnerorg,fisouterorg,fsyncstatus,"
                + "fsyncdate,fmodifydate,fmodifier,frefview,fmergernode,fisoffsetentry";
        sqlBuilderViewMem.append("select " + selectField + " from t_eb_viewmember where ", new Object[0]);
        sqlBuilderViewMem.appendIn("fmodelid", modelIdArray);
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
            // A null reference view is stored as 0 so callers can compare it without null checks.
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

    /**
     * Builds one view member row for every member of the entity, internal company and
     * custom-defined member tables in the given models, skipping member source '5', and inserts
     * them all into t_eb_viewmember in one call.
     */
    private static void insertPresetViewMember(Object[] modelIdArray,
            Map<Long, Map<Long, Long>> dimPresetViewByModelMap) {
        List<Object[]> insertViewMemberList = new ArrayList<>(16);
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
            // Only the entity tree table has the org, merger-node and offset-entry columns; the
            // other tables get '0' in those slots instead.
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
            sqlBuilderBaseMember.append(" and a.fmembersource != '5'", new Object[0]);

            DataSet rowsBaseMember = queryDatasetBySql(sqlBuilderBaseMember, "queryBaseMember");
            if (rowsBaseMember == null || rowsBaseMember.isEmpty()) {
                continue;
            }
            while (rowsBaseMember.hasNext()) {
                Row row = rowsBaseMember.next();
                Long modelId = row.getLong("modelid");
                // Models or dimensions with no preset view get view id 0.
                Map<Long, Long> tepDimPresetViewMap = dimPresetViewByModelMap.get(modelId);
                Long dimensionId = row.getLong("dimensionid");
                // The slot order must match the column list passed to insertRows below, 30 columns
                // in total.
                Object[] updateViewMemEntry = new Object[30];
                long viewMemId = GlobalIdUtil.genGlobalLongId();
                Long memId = row.getLong("id");
                // Maps each source member id to its new view member id so parent ids can be
                // rewritten once the whole table has been read.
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
                // Only preset members stay PRESET; every other member source becomes ADD.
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
                updateViewMemEntry[20] = "C";
                updateViewMemEntry[21] = "1";
                updateViewMemEntry[22] = "1";
                updateViewMemEntry[23] = 0L;// 引用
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

            // Parent ids are remapped after the loop because a parent row may be read after its
            // child. A parent outside this table and model set becomes 0, making the member a
            // root.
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

    /**
     * For each business model view entry whose view id is a key of viewGroupMap, queues an update
     * of that entry using the mapped value and returns business model id -> (dimension id -> view
     * id). Entries whose view is not in the map are left untouched and are absent from the result.
     */
    private static Map<Long, Map<Long, Long>> insertBusinessModelViewGroup(Object[] modelIdArray,
            Map<Long, Long> viewGroupMap) {
        Map<Long, Map<Long, Long>> bizModelRefDimView = new HashMap<>(16);
        SqlBuilder sqlBuilderViewEntry = new SqlBuilder();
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
            if (viewGroupMap.containsKey(viewId)) {
                Object[] updateViewEntry = new Object[2];
                updateViewEntry[0] = viewGroupMap.get(viewId);
                updateViewEntry[1] = viewId;
                updateViewEntryList.add(updateViewEntry);
                bizModelRefDimView.computeIfAbsent(row.getLong("fid"), key -> new HashMap<>(16))
                        .put(row.getLong("fdimensionid"), viewId);
            }
        }
        viewEntryUpdateRowsByViewId("t_eb_viewentry", updateViewEntryList);
        return bizModelRefDimView;
    }

}
