package kd.epm.eb.business.DimensionView;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.ebupgrades.utils.UpgradesTaskUtil;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.DimensionViewGroupEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.LanguageUtils;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.eb.olap.service.view.bean.UpgradeDimensionViewMember;
import kd.epm.eb.olap.service.view.bean.UpgradeViewResult;

import org.apache.commons.collections4.CollectionUtils;

public class ViewMemberUpgradeService {

    public static final Log log = LogFactory.getLog(ViewMemberUpgradeService.class);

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
            Lang currLang = RequestContext.get().getLang();
            for (Map.Entry<Long, Map<Long, Map<String, Object>>> dimViewEntry : dimViewMapByBaseView.entrySet()) {
                Long defaultViewId = dimViewEntry.getKey();
                Map<Long, Map<String, Object>> dimViews = dimViewEntry.getValue();
                Map<String, Object> defaultView = dimViews.get(defaultViewId);
                // One view group is created per default view, and the mapping from default view id
                // to group id is written into viewGroupMap so callers can reach the new group ids.
                long viewGroupId = GlobalIdUtil.genGlobalLongId();
                viewGroupMap.put(defaultViewId, viewGroupId);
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
                // Name fallback order is fname, then the multilingual name in the current request
                // language, then its zh_CN text. If all are empty, the formatted group name is
                // built from an empty or null value.
                if (StringUtils.isEmpty(defaultViewName)) {
                    defaultViewName = (String) localeString.get(currLang.name());
                    if (StringUtils.isEmpty(defaultViewName)) {
                        defaultViewName = (String) localeString.get(Lang.zh_CN.name());
                    }
                }
                String viewGroupName = LanguageUtils.getLocaleValue(ResManager.loadResFormat("%1视图组",
                        "ViewMemberUpgradeService_0", "epm-eb-business", defaultViewName), "ViewMemberUpgradeService_0", "epm-eb-business").getLocaleValue();
                // Only dimensions kept by getDimensionMapByModel are present, so a view whose
                // model or dimension was filtered out there fails here with a
                // NullPointerException.
                Dimension dimension = dimensionMapByModel.get(modelId).get(dimensionId);
                String viewGroupNumber = dimension.getShortNumber() + "_" + defaultView.get("fnumber") + "_viewGroup";
                // Preset views (fsource "1") whose dimension has a DimensionViewGroupEnum entry
                // take the enum's name and number instead of the derived
                // "<shortNumber>_<fnumber>_viewGroup" number and "%1视图组" name. All other views
                // keep the derived values, e.g. short number "ENT" and view number "V1" give
                // "ENT_V1_viewGroup".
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
                // Each locale row is written only when the stored name has a value for that
                // locale, or when the locale is the current request language or zh_CN; other
                // locales with no stored text get no row.
                for (String localeId : localeIdSet) {
                    String localeNameStr = defaultViewName;
                    if (StringUtils.isNotEmpty(((String) localeString.get(localeId)))) {
                        localeNameStr = (String) localeString.get(localeId);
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
                    String viewGroupLongName = (String) localeValue.get(localeId);
                    if (defaultView.get("fsource").toString().equals("1") && viewGroupEnum != null) {
                        LocaleString localeValuePreset = LanguageUtils.getLocaleValue(viewGroupEnum.getName(), viewGroupEnum.getNameKey().getResourceID(), "epm-eb-common");
                        viewGroupLongName = (String) localeValuePreset.get(localeId);
                    }
                    insertViewLongGroup[3] = viewGroupLongName;
                    insertViewGroupLongList.add(insertViewLongGroup);
                }

                // Every view in the group, the default view included, is pointed at the new group
                // id. This is batched as an update of t_eb_dimensionview.
                for (Map<String, Object> view : dimViews.values()) {
                    Object[] updateDimView = new Object[2];
                    updateDimView[0] = viewGroupId;
                    updateDimView[1] = view.get("fid");
                    updateDimViewList.add(updateDimView);
                }
            }
            // Group rows are inserted before their locale rows and before the views are repointed
            // at them. Column order here must match the 13-slot array filled above.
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
        List<String> updateTables = Arrays.stream(values)
                .map(SysDimensionEnum::getMemberTreetable)
                .collect(Collectors.toList());
        updateTables.add("t_eb_viewmember");
        for (String updateTable : updateTables) {
            if (StringUtils.isEmpty(updateTable)) {
                continue;
            }
            SqlBuilder sqlBuilderUpdateShowNumber = new SqlBuilder();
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
                    if (IDUtils.isNotEmptyLong(viewGroupId)) {
                        viewGroupIdSet.add(viewGroupId);
                    }
                }
            }

            // Models with no business model rows never appear in this map, so they are never
            // reported as already upgraded.
            for (Map.Entry<Long, Map<Long, Set<Long>>> entry : viewGroupIdMapByModel.entrySet()) {
                Long tempModel = entry.getKey();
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
            // With no ids given, takes the most recently modified models whose report type is not
            // '4', and stops once 20 ids are in upgradeModelIds. The count includes any ids the
            // caller already placed in that list.
            String modelSql = "select fid,fdatasource,freporttype,fshownumber from t_eb_model where freporttype !='4' order by fmodifytime desc";
            DataSet rows = DB.queryDataSet("queryModel", DBRoute.of("epm"), modelSql);
            if (rows != null && !rows.isEmpty()) {
                    while (rows.hasNext()) {
                    Row row = rows.next();
                    setModelByRow(upgradeModelIds, modelMap, row);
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
        log.info("view_member_upgrade_backupModel:" + modelId + "_time:" + format);
        // 1、源表名称，2、备份表名称
        Object[] modelArray = Collections.singletonList(modelId).toArray();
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

        // These tables have no fmodelid column, so their rows are selected by fid through the
        // mapped parent table that does carry fmodelid.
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

    /**
     * The suffix has minute precision with no year, e.g. 0315 14:07 gives "03151407". Runs in the
     * same minute share backup tables.
     */
    private static String getTimeFormat() {
        long timeMillis = System.currentTimeMillis();
        Timestamp timestamp = new Timestamp(timeMillis);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMddHHmm");
        return simpleDateFormat.format(timestamp);
    }

    /**
     * Registers a model row in both modelMap and upgradeModelIds. The model number is taken from
     * fshownumber.
     */
    private static void setModelByRow(List<Long> upgradeModelIds, Map<Long, Model> modelMap, Row row) {
        long id = row.getLong("fid");
        String showNumber = row.getString("fshownumber");
        Model model  = new Model();
        model.setReportType(row.getString("freporttype"));
        model.setDataSourceId(row.getLong("fdatasource"));
        model.setId(id);
        model.setNumber(showNumber);
        modelMap.put(id, model);
        upgradeModelIds.add(id);
    }

    /**
     * 生成非叶子节点
     */
    private static UpgradeDimensionViewMember addNotLeafMember(UpgradeDimensionViewMember baseViewMember, String notLeafNumber) {
        UpgradeDimensionViewMember member = new UpgradeDimensionViewMember();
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
        member.setLongNumber(notLeafNumber);
        member.setIsLeaf(baseViewMember.isLeaf());
        member.setMembersource(MemberSourceEnum.PRESET.getIndex());
        DimensionViewMember parent = baseViewMember.getParent();
        if (parent != null) {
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
        // Creator and create time reuse the base member's modifier and modify time.
        member.setCreatorId(baseViewMember.getModifier());
        member.setCreateTime(baseViewMember.getModifyDate());
        member.setStatus(baseViewMember.getStatus());
        member.setMergernode(baseViewMember.getMergernode());
        member.setOffsetEntry(baseViewMember.getOffsetEntry());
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
        Map<Long , UpgradeDimensionViewMember> refDimViewMemberByVid = Maps.newLinkedHashMap();
        Map<Long , UpgradeDimensionViewMember> dimViewMemberByVid = Maps.newLinkedHashMap();
        // All members are indexed first so that the linking pass can resolve a parent regardless
        // of list order.
        for (UpgradeDimensionViewMember dimensionViewMember : dimensionViewMembers) {
            addRef(dimensionViewMember, refDimViewMemberByVid);
        }

        for (UpgradeDimensionViewMember dimensionViewMember : dimensionViewMembers) {
            add(dimensionViewMember, dimViewMemberByVid, refDimViewMemberByVid);
        }
        List<UpgradeDimensionViewMember> dimensionViewMemberList = new LinkedList<>();
        // Flattens each built tree so that every node, not only roots, ends up in both output
        // maps. A later member with the same member id overwrites an earlier one in
        // dimViewMemberMapByMid.
        for (UpgradeDimensionViewMember dimensionViewMember : dimViewMemberByVid.values()) {
            addAllDimensionViewMemberToMap(dimensionViewMember, dimensionViewMemberList);
        }
        for (UpgradeDimensionViewMember dimensionViewMember : dimensionViewMemberList) {
            dimViewMemberMapByVid.put(dimensionViewMember.getViewMemberId(), dimensionViewMember);
            dimViewMemberMapByMid.put(dimensionViewMember.getMemberId(), dimensionViewMember);
        }
    }
}
