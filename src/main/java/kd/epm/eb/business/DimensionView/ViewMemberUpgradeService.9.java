package kd.epm.eb.business.DimensionView;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.dataSources.MemberMetadataItem;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.MetadataItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.olap.metadata.MetadataTypes;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.StorageTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekServiceFactory;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.shrek.util.ShrekParamUtils;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.olap.service.view.bean.UpgradeDimensionViewMember;

import org.apache.commons.collections4.CollectionUtils;

public class ViewMemberUpgradeService {


    public static final Log log = LogFactory.getLog(ViewMemberUpgradeService.class);

    /**
     * 将树结构视图成员展开为 list
     * @param dimensionViewMember           树节点
     * @param dimensionViewMemberList       存放展开结果
     */
    private static void addAllDimensionViewMemberToMap(UpgradeDimensionViewMember dimensionViewMember, List<UpgradeDimensionViewMember> dimensionViewMemberList){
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
        // A parent id of null or 0 marks a root; a child whose parent is not in refDimViewMember
        // is dropped.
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
        refMember.put(dimensionViewMember.getViewMemberId(), dimensionViewMember);
    }


    private static List<Member> buildViewMemberTree(List<Member> viewMembers){
        // The result lists each root followed by its subtree in depth-first order; a null or empty
        // input gives an empty list.
        List<Member> resultViewMembers = Lists.newLinkedList();
        if(viewMembers == null || viewMembers.isEmpty()) {
            return resultViewMembers;
        }
        Map<Long, Member> refViewMemberMap = Maps.newLinkedHashMap();
        Map<Long, Member> viewMemberMap = Maps.newLinkedHashMap();
        // All members are indexed first so a child listed before its parent still finds it; a
        // child whose parent id is not in the list is left out of the result.
        for(Member viewMember : viewMembers){
            addRefViewMember(viewMember, refViewMemberMap);
        }
        for(Member viewMember : viewMembers){
            addViewMember(viewMember, viewMemberMap, refViewMemberMap);
        }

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
        // A parent id of null or 0 marks a root.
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
        refViewMember.put(viewMember.getId(), viewMember);
    }

    public static void insertRows(String fieldStr, String ebTableName, List<Object[]> paramsList) {
        StringBuilder sql = new StringBuilder();
        sql.append("insert into ").append(ebTableName).append("(").append(fieldStr).append(") values(");
        // One placeholder per comma-separated field, e.g. "fid,fname" builds "values(?,?)";
        // parameter arrays must match this count and order.
        int length = fieldStr.split(",").length;
        for (int i = 0; i < length; i++) {
            sql.append("?,");
        }
        sql.deleteCharAt(sql.length() - 1).append(")");
        // The statement is built even when the list is null or empty, but it is only run when
        // there are rows.
        if (null != paramsList && paramsList.size() > 0) {
            DB.executeBatch(DBRoute.of("epm"), sql.toString(), paramsList);
        }
    }

    public static void dimViewUpdateRows(String ebTableName, List<Object[]> paramsList) {
        if(paramsList == null || paramsList.isEmpty()) {
            return;
        }
        // Each parameter array is {view group id, fid}, in the order of the placeholders.
        String sql = "update " + ebTableName + " set fviewgroupid = ? where fid = ?;";
        DB.executeBatch(DBRoute.of("epm"), sql, paramsList);
    }

    public static void viewEntryUpdateRowsByViewId(String ebTableName, List<Object[]> paramsList) {
        if(paramsList == null || paramsList.isEmpty()) {
            return;
        }
        String sql = "update " + ebTableName + " set fviewgroupid = ? where fviewid = ?;";
        DB.executeBatch(DBRoute.of("epm"), sql, paramsList);
    }

    public static void viewEntryUpdateRowsByDimId(String ebTableName, List<Object[]> paramsList) {
        if(paramsList == null || paramsList.isEmpty()) {
            return;
        }
        String sql = "update " + ebTableName + " set fviewgroupid = ? where fdimensionid = ?;";
        DB.executeBatch(DBRoute.of("epm"), sql, paramsList);
    }

    public static void viewMemberRootNumberUpdateRows(String ebTableName, List<Object[]> paramsList){
        if(paramsList == null || paramsList.isEmpty()) {
            return;
        }
        String sql = "update " + ebTableName + " set fnumber = ?, fmemberid  = ? where fid = ?;";
        DB.executeBatch(DBRoute.of("epm"), sql, paramsList);
    }

    public static void viewMemberIsLeafAndShowChildrenUpdateRows(String ebTableName, List<Object[]> paramsList){
        if(paramsList == null || paramsList.isEmpty()) {
            return;
        }
        String sql = "update " + ebTableName + " set fisleaf = ?, fshowchildren = ?, fshowself = ?, fmergernode = ? where fid = ?;";
        DB.executeBatch(DBRoute.of("epm"), sql, paramsList);
    }

    public static void viewMemberAnalLeafUpdateRows(String ebTableName, List<Object[]> paramsList) {
        if(paramsList == null || paramsList.isEmpty()) {
            return;
        }
        String sql = "update " + ebTableName + " set fisleaf = ?, fshowchildren = ?, fshowself = ? where fid = ?;";
        DB.executeBatch(DBRoute.of("epm"), sql, paramsList);
    }

    public static void viewMemberAddRootParentUpdateRows(String ebTableName, List<Object[]> paramsList) {
        if(paramsList == null || paramsList.isEmpty()) {
            return;
        }
        // Parameters are {parent id, level, dseq, fid}.
        String sql = "update " + ebTableName + " set fparentid = ?, flevel = ?, fdseq = ? where fid = ?;";
        DB.executeBatch(DBRoute.of("epm"), sql, paramsList);
    }

    public static void viewMemberAAddChildrenLevelUpdateRows(String ebTableName, List<Object[]> paramsList) {
        if(paramsList == null || paramsList.isEmpty()) {
            return;
        }
        String sql = "update " + ebTableName + " set flevel = ? where fid = ?;";
        DB.executeBatch(DBRoute.of("epm"), sql, paramsList);
    }

    public static void viewMemberChangeIsLeafUpdateRows(String ebTableName, List<Object[]> paramsList) {
        if(paramsList == null || paramsList.isEmpty()) {
            return;
        }
        String sql = "update " + ebTableName + " set fisleaf = ? where fid = ?;";
        DB.executeBatch(DBRoute.of("epm"), sql, paramsList);
    }

    public static void viewMemberLongNumberUpdateRows(String ebTableName, List<Object[]> paramsList) {
        if(paramsList == null || paramsList.isEmpty()) {
            return;
        }
        String sql = "update " + ebTableName + " set flongnumber = ? where fid = ?;";
        DB.executeBatch(DBRoute.of("epm"), sql, paramsList);
    }

    public static void viewMemberRefViewUpdateRows(String ebTableName, List<Object[]> paramsList) {
        if(paramsList == null || paramsList.isEmpty()) {
            return;
        }
        String sql = "update " + ebTableName + " set frefview = ?,fmembersource = ? where fid = ?;";
        DB.executeBatch(DBRoute.of("epm"), sql, paramsList);
    }

    public static void viewMemberMemberSourceUpdateRows(String ebTableName, List<Object[]> paramsList) {
        if(paramsList == null || paramsList.isEmpty()) {
            return;
        }
        String sql = "update " + ebTableName + " set fmembersource = ? where fid = ?;";
        DB.executeBatch(DBRoute.of("epm"), sql, paramsList);
    }

    public static void viewMemberRootNumberAndShowNumberUpdateRows(String ebTableName, List<Object[]> paramsList) {
        if(paramsList == null || paramsList.isEmpty()) {
            return;
        }
        // Only level 1 rows of the given model and dimension are changed; parameters go in the
        // order number, show number, member id, model id, dimension id.
        String sql = "update " + ebTableName + " set fnumber = ?,fshownumber = ?,fmemberid = ? where fmodelid = ? and fdimensionid = ? and flevel = 1;";
        DB.executeBatch(DBRoute.of("epm"), sql, paramsList);
    }

    public static void updateDimension(Model model,OlapConnection conn, String cubeNumber, String dimNumber, ShrekConfig config, LogStats stats,
                                       List<Long> viewIds, boolean isNeedUpdateAll,
                                       Map<Long, List<Member>> alreadyViewMemberHasChildMapByView,
                                       Map<Long, Member> alreadyViewMemberMapByViewMemId){
        // Views with no entry or an empty member list are skipped; for the others, members are
        // created first, then the calc type is synced, then levels are adjusted, so both later
        // steps see members that already exist in the cube.
        for (Long viewId : viewIds) {
            List<Member> members = alreadyViewMemberHasChildMapByView.get(viewId);

            if (CollectionUtils.isEmpty(members)) {
                continue;
            }

            // 创建当前账设视图维度对应的所有成员
            Set<String> olapExistMembers = ShrekServiceFactory.SHREK_MEMBER.getAllMembers(conn, cubeNumber, dimNumber, true);
            List<Member> neeAdd = new ArrayList<>(members.size());
            for (Member member : members) {
                // Set.add returns false when the lowercased number is already in the cube or
                // earlier in this view's list, so each member is queued for creation once; the
                // added number also stops a later duplicate in the same view from being queued
                // again.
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
            // Runs for every non-empty view whatever isNeedUpdateAll is; null members are dropped
            // and numbers are deduplicated by the set.
            ShrekServiceFactory.SHREK_MEMBER.alterMember(conn, cubeNumber, dimNumber, memberNumbers);
        }
    }

    private static void syncDynamicCalc(Model model,OlapConnection conn, String cubeNumber, String dimension,
                                        Collection<Member> members) {
        ShrekServiceFactory.DYNAMIC_CALC.verifyElement(conn);
        ShrekServiceFactory.DYNAMIC_CALC.verifyDimensions(dimension);
        // The verify calls run before the empty check, so they run even when there are no members.
        ShrekServiceFactory.DYNAMIC_CALC.verifyMembers(members);
        if (members.size() == 0) {
            return;
        }
        MetadataCommandInfo meta = new MetadataCommandInfo();
        meta.setAction(CommandTypes.alter);
        meta.setMetadataType(MetadataTypes.Member);
        // Owner name is "cube.dimension", e.g. cube "C1" and dimension "Entity" give "C1.Entity".
        meta.setOwnerUniqueName(cubeNumber + "." + dimension);
        ShrekParamUtils.CubeParams cubeParams = null;
        // Cube params are only loaded for the Entity dimension; for other dimensions null is
        // passed to the per-member sync.
        if (SysDimensionEnum.Entity.getNumber().equals(dimension)) {
            cubeParams = getCubeParamsByCache(model.getId());
            if (cubeParams != null && cubeParams.hasDynamicStore()) {
                meta.getProperties().set("enabledDS", "true");
            }
        }
        Set<String> existMember = ShrekServiceFactory.SHREK_MEMBER.getAllMembers(conn, cubeNumber, dimension, true);
        List<MetadataItem> items = meta.getItems();
        // Account handling applies only when the model is not an EB model and the dimension is
        // Account.
        boolean isAccount = !model.isModelByEB() && SysDimensionEnum.Account.getNumber().equals(dimension);
        for (Member member : members) {
            ShrekServiceFactory.DYNAMIC_CALC.syncDynamicCalc(dimension, member, isAccount, existMember, items, cubeParams);
        }
        // No command is sent when no member produced an item; a failed command is logged and not
        // rethrown, so the caller carries on with level adjustment.
        if (!items.isEmpty()) {
            ShrekIdCodeUtils.setTraceInfo(meta, null);
            try {
                OlapCommand command = new OlapCommand(conn, meta);
                command.executeNonQuery();
            } catch (Exception e) {
                log.error(e);
            }
        }
    }

    private static ShrekParamUtils.CubeParams getCubeParamsByCache(long modelId) {
        // The cache key is the prefix plus the model id, e.g. model 1001 gives
        // "BUDGET_CUBE_PARAMS_CACHE1001".
        String paramJson = Cache.get().get("BUDGET_CUBE_PARAMS_CACHE" + modelId);
        ShrekParamUtils.CubeParams cubeParams;
        if (StringUtils.isEmpty(paramJson)) {
            cubeParams = getF7Params(modelId);
            // When no params are found, a CubeParams with null levels is cached, so later calls
            // read it from the cache instead of querying the database again.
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
        // An id that IDUtils treats as null returns null, and the caller then caches the empty
        // CubeParams.
        if (IDUtils.isNull(modelId)) {
            return null;
        }
        LogStats stats = new LogStats("budget-log : ");
        stats.addInfo("begin-load-cubeParams.");
        ShrekParamUtils.CubeParams cubeParams = null;
        try {
            SqlBuilder sqlBuilderCubeParams = new SqlBuilder();
            sqlBuilderCubeParams.append("select fparams from t_epbs_param_set where fid in (select fid from t_epbs_preset_param  where fnumber = 'BG031') and fmodelid = ?",
                    new Object[]{modelId});
            DataSet rowsCubeParams = queryDatasetBySql(sqlBuilderCubeParams, "queryCubeParams");
            String params = null;
            // Only the first row is read; if several rows match, the others are ignored.
            if (rowsCubeParams != null && !rowsCubeParams.isEmpty() && rowsCubeParams.hasNext()) {
                Row row = rowsCubeParams.next();
                params = row.getString("fparams");
            }
            if (StringUtils.isNotEmpty(params)) {
                Map paramsMap = SerializationUtils.fromJsonString(params, Map.class);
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
        // Verification runs before the dimension check; if the dimension is missing from the cube,
        // the method returns without creating anything.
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
            // Period numbers skip the format check; all others are checked, and any failures are
            // gathered so one exception lists them all.
            if (((!SysDimensionEnum.Period.getNumber().equalsIgnoreCase(dimension))) && (!NumberCheckUtils.checkNumber(member.getNumber()))) {
                errors.add(member.getNumber());
            }
            // 去重
            if (counts.add(member.getNumber())) {
                _members.add(member);
            }
        }
        members = _members;
        if (!errors.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat(
                    "%1维度的成员编码%2不可包含半角数字、半角字母、半角小数点和半角横线以外的字符，不可以半角小数点和半角横线开头，小数点之间必须有其他字符，请修改后重试。",
                    "ShrekMember_0", "epm-eb-common",
                    dimension, StringUtils.join(errors, ',')));
        }
        // 过滤 OLAP 中已存在的成员
        Set<String> existMember = ShrekServiceFactory.SHREK_MEMBER.getAllMembers(conn, cubeNumber, dimension, true);
        // Existing cube members are matched by lowercased number, the same form used in
        // updateDimension.
        members = members.stream().filter(m -> !existMember.contains(m.getNumber().toLowerCase())).collect(Collectors.toList());
        if (members.isEmpty()) {
            return;
        }
        MetadataCommandInfo meta = new MetadataCommandInfo();
        meta.setAction(CommandTypes.create);
        meta.setMetadataType(MetadataTypes.Member);
        // Names are trimmed here and in the item below, but the existence check above uses the
        // untrimmed number.
        meta.setOwnerUniqueName(cubeNumber.trim() + "." + dimension.trim());
        boolean hasMetric = SysDimensionEnum.Metric.getNumber().equals(dimension);
        List<MetadataItem> items = meta.getItems();
        for (Member member : members) {
            MemberMetadataItem item = new MemberMetadataItem(member.getNumber().trim());
            // Metric members without aggregation get the "none" shield rule; the other dimensions
            // never set one.
            if (hasMetric && !member.hasAgg()) {
                item.setMemberAggShieldRule("none");
            }
            // Leaf members are always Stored; non-leaf members take the configured default storage
            // type.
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

    /**
     * Clears the entity caches for the model, view, view group and view member entities, plus the
     * member trees of Entity, InternalCompany, ChangeType and user-defined dimensions.
     */
    public static void clearDataEntityCache() {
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

}
