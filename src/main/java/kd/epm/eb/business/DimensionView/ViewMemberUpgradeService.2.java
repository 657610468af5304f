package kd.epm.eb.business.DimensionView;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;

import org.apache.commons.collections4.CollectionUtils;

public class ViewMemberUpgradeService {

    /**
     * 处理视图成员多语言
     */
    private static void handleViewMemberLang(Object[] modelIdArray) {
        Set<String> tableSet = Sets.newHashSet("t_eb_structofent",
                "t_eb_structofchangetype",
                "t_eb_structoficentity",
                "t_eb_structofdefined");
        Map<Long, Map<String, String>> dimRootNameLangMap = new HashMap<>(16);
        Map<Long, Map<String, String>> dimRootSimpleNameLangMap = new HashMap<>(16);
        Map<Long, Map<String, String>> nameLangMap = new HashMap<>(16);
        Map<Long, Map<String, String>> simpleNameLangMap = new HashMap<>(16);
        // All four member tables feed the same maps keyed by member id. A member id found in two
        // tables merges its locales, and a later table overwrites an earlier one for the same
        // locale.
        for (String table : tableSet) {
            String langTable = table + "_l";
            //查询成员表及其多语言
            SqlBuilder sqlBuilderMemberLang = new SqlBuilder();
            sqlBuilderMemberLang.append("select ");
            sqlBuilderMemberLang.append("a.fid as fid,a.fdimensionid as fdimensionid,a.flevel as flevel,b.fname as fname,b.fsimplename as fsimplename,b.flocaleid as flocaleid");
            // The left join keeps members that have no translation, so their name and locale come
            // back null and the empty-name checks below skip them.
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
                // A translation is recorded only when its text is non-empty, so a blank name never
                // overrides a filled one from another row of the same member.
                if (StringUtils.isNotEmpty(name)) {
                    Map<String, String> nameMap = nameLangMap.computeIfAbsent(id, k -> new HashMap<>(16));
                    nameMap.put(localeId, name);
                    // Level-1 members are taken as dimension roots. If several tables or rows give
                    // a name for the same dimension and locale, the last one read wins.
                    if (level == 1) {
                        Map<String, String> dimRootNameMap = dimRootNameLangMap.computeIfAbsent(dimId, k -> new HashMap<>(16));
                        dimRootNameMap.put(localeId, name);
                    }
                }
                String simpleName = row.getString("fsimplename");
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
                // A view member with no translation comes back from the left join with a null fid
                // and locale, so its key reads "null_null" and never matches a real one.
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
                    // Lookups use fmemberid, the id of the source member, not the view member's
                    // own fid.
                    if (nameLangMap.containsKey(memId)) {
                        name = nameLangMap.get(memId).getOrDefault(localeId, "");
                    }
                    if (simpleNameLangMap.containsKey(memId)) {
                        simpleName = simpleNameLangMap.get(memId).getOrDefault(localeId, "");
                    }
                    if (StringUtils.isNotEmpty(name) || StringUtils.isNotEmpty(simpleName)) {
                        // One id is drawn per inserted row; each row holds five values in the
                        // column order passed to insertRows below.
                        String[] idLa = DBServiceHelper.genStringIds("t_eb_viewmember_l", 1);
                        Object[] insertViewMemberLang = new Object[5];
                        insertViewMemberLang[0] = idLa[0];
                        insertViewMemberLang[1] = id;
                        insertViewMemberLang[2] = localeId;
                        insertViewMemberLang[3] = name;
                        insertViewMemberLang[4] = simpleName;
                        insertViewMemberLangList.add(insertViewMemberLang);
                    } else {
                        // A level-1 view member with no translation of its own falls back to the
                        // dimension root's names, gathered from level-1 rows of the member tables
                        // keyed by dimension id.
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
        insertRows("fpkid,fid,flocaleid,fname,fsimplename", "t_eb_viewmember_l", insertViewMemberLangList);
    }

    /**
     * 更新叶子节点
     */
    private static void updateAnalLeaf(Object[] modelIdArray) {
        SqlBuilder sqlBuilderViewMember = new SqlBuilder();
        sqlBuilderViewMember.append("select fid from t_eb_viewmember where");
        sqlBuilderViewMember.appendIn("fmodelid", modelIdArray);
        // Only level-2 members with source "1" are rechecked here; members at other levels or from
        // other sources keep their leaf flags.
        sqlBuilderViewMember.append("and flevel = ? and fmembersource = ?", new Object[]{2, "1"});
        DataSet rowsViewMember = queryDatasetBySql(sqlBuilderViewMember, "queryLevel2ViewMem");
        Set<Long> viewMemberIdSet = new HashSet<>(16);
        // A model with no such members needs no update.
        if (rowsViewMember == null || rowsViewMember.isEmpty()) {
            return;
        }
        while (rowsViewMember.hasNext()) {
            Row row = rowsViewMember.next();
            Long id = row.getLong("fid");
            viewMemberIdSet.add(id);
        }
        if (viewMemberIdSet.isEmpty()) {
            return;
        }
        SqlBuilder sqlBuilderViewMember2 = new SqlBuilder();
        sqlBuilderViewMember2.append("select fid,fparentid from t_eb_viewmember where");
        sqlBuilderViewMember2.appendIn("fmodelid", modelIdArray);
        sqlBuilderViewMember2.append("and");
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
            // A member that is the parent of any row in the same models becomes a non-leaf
            // ("0","1"), otherwise a leaf ("1","0"). The third value, "1", is the same in both
            // cases.
            if (hasChildViewMemSet.contains(id)) {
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
        // If the model has no change-type dimension, the id stays 0 and the lookup below falls
        // back to a preset view id of 0.
        Long ctDimId = 0L;
        //获取这个模型下的所有维度
        Map<Long, Dimension> dimensionMap = dimensionMapByModel.get(modelId);
        //只会有一个变动类型维度，找到变动类型维度id
        for (Map.Entry<Long, Dimension> entry : dimensionMap.entrySet()) {
            // Only the first dimension whose number matches the change type is used.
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
        // All view members of every change-type dimension are deleted, across every model in the
        // map.
        dimensionMapByModel.forEach((tempModelId, dimensionMap) -> {
            for (Dimension dimension : dimensionMap.values()) {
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
        // Runs as its own statement on the "epm" route, so each dimension's delete stands on its
        // own.
        sqlBuilderDelCtMem.append("delete from t_eb_viewmember where fmodelid = ? and fdimensionid = ?", new Object[]{tempModelId, dimension.getId()});
        DB.execute(DBRoute.of("epm"), sqlBuilderDelCtMem);
    }

    /**
     * 检查业务模型中有视图的维度是否都设置了视图
     */
    private static void checkBussModelHasViewDimNotSelView(Object[] modelIdArray) {
        SqlBuilder sqlBuilderBussModelViewEntry = new SqlBuilder();
        sqlBuilderBussModelViewEntry.append("select a.fnumber bussnumber, c.fviewid viewid, b.fnumber dimnumber from t_eb_businessmodel a left join t_eb_viewentry c on c.fid=a.fid");
        sqlBuilderBussModelViewEntry.append(" left join t_eb_dimension b on b.fid=c.fdimensionid where");
        sqlBuilderBussModelViewEntry.appendIn("a.fmodelid", modelIdArray);
        DataSet rows = queryDatasetBySql(sqlBuilderBussModelViewEntry, "queryBusinessView");
        Map<String, Set<String>> notViewBussModelMap = new HashMap<>(16);
        // With no business-model rows there is nothing to check, and the method returns without
        // error.
        if (rows == null || rows.isEmpty()) {
            return;
        }
        while (rows.hasNext()) {
            Row row = rows.next();
            String bussNumber = row.getString("bussnumber");
            String dimNumber = row.getString("dimnumber");
            Long view = row.getLong("viewid");
            // A missing view id counts as unset only for dimensions that support views;
            // change-type and no-view dimensions are ignored.
            if (!View.NoViewDimNums.contains(dimNumber)
                    && !SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)
                    && IDUtils.isEmptyLong(view)) {
                Set<String> notViewDim = notViewBussModelMap.computeIfAbsent(bussNumber, k -> Sets.newHashSetWithExpectedSize(16));
                notViewDim.add(dimNumber);
            }
        }
        // Every offending business model and dimension is gathered first, so the one error lists
        // them all as JSON.
        if (!notViewBussModelMap.isEmpty()) {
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
                // Level-1 members are the candidate roots. Only the member whose number equals the
                // dimension number is kept and recorded as that dimension's root; every other
                // level-1 member is deleted.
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
                    // A dimension with several level-1 members bearing its number keeps the last
                    // one read as its root.
                    if (!dimension.getNumber().equals(number)) {
                        //不是维度根成员
                        delIdSet.add(id);
                    } else {
                        // This map is filled here and read by updateRootViewMemberNumber, so this
                        // method must run first.
                        Map<Long, Long> dimensionRootMap = dimensionRootByModel.computeIfAbsent(tempModelId, k -> Maps.newHashMapWithExpectedSize(16));
                        dimensionRootMap.put(dimension.getId(), id);
                    }
                }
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
            // If a model gets no root entry, this lookup is null and the next line throws. If a
            // dimension has no recorded root, a null root id is passed.
            Map<Long, Long> dimensionRootMap = dimensionRootByModel.get(tempModelId);
            for (Dimension dimension : dimensionMap.values()) {
                Long dimensionId = dimension.getId();
                String dimensionNumber = dimension.getNumber();
                // The dimension number is written as both the number and the show number of the
                // root view member.
                rootViewMemberUpdateParams.add(new Object[]{dimensionNumber, dimensionNumber, dimensionRootMap.get(dimensionId), tempModelId, dimensionId});
            }
        });
        viewMemberRootNumberAndShowNumberUpdateRows("t_eb_viewmember", rootViewMemberUpdateParams);
    }

    /**
     * 删除指定的一级成员及其多语言
     */
    private static void doDelOtherLevelOneDimMember(Long tempModelId, String memberTable, String memberTableL, Set<Long> delIdSet) {
        SqlBuilder sqlBuilderDelOtherRootMem = new SqlBuilder();
        // Member rows are limited to this model, but their translations below are deleted by id
        // alone.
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
        sqlBuilderCtDimView.append("select fid,fmodelid,fdimensionid from t_eb_dimensionview where");
        sqlBuilderCtDimView.appendIn("fdimensionid", ctDimArray);
        DataSet rowsCtDimView = queryDatasetBySql(sqlBuilderCtDimView, "queryDimViewByCt");
        if (rowsCtDimView != null && !rowsCtDimView.isEmpty()) {
            while (rowsCtDimView.hasNext()) {
                Row row = rowsCtDimView.next();
                long id = row.getLong("fid");
                long tempModelId = row.getLong("fmodelid");
                // Only models that have a preset change-type view group get their views
                // reassigned; all others are left as they are.
                if (ctDimViewGroupMap.containsKey(tempModelId)) {
                    ctDimViewParams.add(new Object[]{ctDimViewGroupMap.get(tempModelId), id});
                }
            }
        }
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
            // Source "1" marks a preset group. If a model has several preset groups, the last one
            // read is kept.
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
            SqlBuilder sqlBuilderDelDimViewGroup = new SqlBuilder();
            sqlBuilderDelDimViewGroup.append("delete from t_eb_dimensionview_group where");
            sqlBuilderDelDimViewGroup.appendIn("fid", delCtDimViewGroupSet.toArray());
            DB.execute(DBRoute.of("epm"), sqlBuilderDelDimViewGroup);
            // Group translations are removed using the same ids, so no language rows are left
            // behind.
            SqlBuilder sqlBuilderDelDimViewGroupL = new SqlBuilder();
            sqlBuilderDelDimViewGroupL.append("delete from t_eb_dimensionview_group_l where");
            sqlBuilderDelDimViewGroupL.appendIn("fid", delCtDimViewGroupSet.toArray());
            DB.execute(DBRoute.of("epm"), sqlBuilderDelDimViewGroupL);
        }
    }
}
