/*
 * Turns the source figures chosen by a target scheme record into a decomposition scheme and its
 * tasks on a target business model. getSrcOlap builds per-dimension member filters through
 * getMappingMapByTargetScheme and reads money cells; checkDimMapper and
 * executeTargetSchemeToDecompose take such cells plus the enabled mapping rows from getDimMapper,
 * grouped by source dimension and member. checkDimMapper only lists mapping problems, while
 * executeTargetSchemeToDecompose saves the scheme, then the tasks, then passes the values to the
 * decompose service. Both read each cell's member numbers in the source dataset's dimension order.
 * The last two methods read saved tasks back into datasets and member ids.
 */
package kd.epm.eb.business.target.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.decompose.service.DataDecomposeService;
import kd.epm.eb.business.decompose.service.DecomposeTaskService;
import kd.epm.eb.business.target.entity.TargetSchemeDimMapper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.DecDimensionUtil;
import kd.epm.eb.common.decompose.DynamicObjectUtil;
import kd.epm.eb.common.decompose.TaskStatus;
import kd.epm.eb.common.decompose.entity.BgNumberCell;
import kd.epm.eb.common.decompose.entity.DecDimension;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeStatus;
import kd.epm.eb.common.decompose.entity.TaskFirstFlag;
import kd.epm.eb.common.enums.DataTypeEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.metadata.KDCell;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class TargetSchemeService {
    /**
     * Used only for the size and first-entry lines logged before the issued values are spread to
     * detail.
     */
    private static final Log log = LogFactory.getLog(TargetSchemeService.class);
    /**
     * Field on a decompose task that receives a TaskStatus value.
     */
    private static final String FIELD_STATUS = "status";

    /**
     * Holder class: the JVM initializes it, and so creates the single instance, on the first call
     * to getInstance.
     */
    private static class InnerClass{
        private static TargetSchemeService instance = new TargetSchemeService();
    }

    public static TargetSchemeService getInstance() {
        return InnerClass.instance;
    }

    /**
     * Private, so the holder's instance is the only one.
     */
    private TargetSchemeService() {
    }

    /**
     * Localized label appended to the record's description to name the generated decomposition
     * scheme.
     */
    private static String getDecomposeSchemeCn(){
        return ResManager.loadKDString("目标分解方案", "TargetSchemeService_1", "epm-eb-business");
    }

    /**
     * Message for a member with no mapping rows whose same-number target member is already the
     * target of another mapping row; the argument is that row's source member.
     */
    private static String getSomeAndTarMapperMemberDesc(String scrMember){
        return ResManager.loadResFormat("承接方此编码的维度成员已被目标方%1映射占用", "TargetSchemeService_5", "epm-eb-business",scrMember);
    }

    /**
     * Message for a member that has mapping rows while the target also holds a member with the
     * same number; the argument is the comma-joined mapped target numbers.
     */
    private static String getSomeAndSrcMapperMemberDesc(String memberNumbers){
        return ResManager.loadResFormat("该维度成员已被映射到承接方%1，且承接方存在此编码的维度成员", "TargetSchemeService_2", "epm-eb-business",
                memberNumbers
        );
    }

    /**
     * Message used both for an account with no mapping rows and for a member with no target member
     * of the same number.
     */
    private static String getNoneDimMapperDesc(){
        return ResManager.loadKDString("没有匹配到对应的维度承接成员", "TargetSchemeService_4", "epm-eb-business");
    }

    /**
     * 获取源数据数据
     * @param id 目标记录id
     */
    public List<IKDCell> getSrcOlap(Long id) {
        List<IKDCell> cells = new ArrayList<>(16);
        // The record's target scheme supplies the source model and the dataset (its bizmodel) that
        // is read.
        DynamicObject targetSchemeRecord = BusinessDataServiceHelper.loadSingle(id, "bgm_targetschemerecord");
        DynamicObject targetScheme = targetSchemeRecord.getDynamicObject("targetscheme");
        //来源模型
        DynamicObject srcModel = targetScheme.getDynamicObject("model");
        long srcModelId = srcModel.getLong("id");
        IModelCacheHelper srcModelCache = ModelCacheContext.getOrCreate(srcModelId);
        //来源业务模型
        DynamicObject srcBizModel = targetScheme.getDynamicObject("bizmodel");
        long srcDatasetId = srcBizModel.getLong("id");

        // needLeaf is true, so non-metric dimensions not fixed by the scheme are filtered to their
        // leaf members, plus the root for non-preset dimensions and ICTotal for internal company.
        Map<String, List<String>> dimMemberMap = getMappingMapByTargetScheme(targetScheme, srcModel, srcModelId,
                srcModelCache, srcDatasetId, true
        );

        // The entity filter comes from the record, not the scheme, and replaces any entity list
        // built above; e.g. "E01,E02" filters on those two members, and parts are not trimmed.
        String srcEntity = targetSchemeRecord.getString("entity");
        List<String> entityMembers = Arrays.stream(srcEntity.split(",")).collect(Collectors.toList());
        String entityDimNumber = SysDimensionEnum.Entity.getNumber();
        dimMemberMap.put(entityDimNumber, entityMembers);
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        // Each dimension becomes one filter on its member numbers; a dimension with an empty list
        // is still added, with an empty array.
        dimMemberMap.forEach((dimNumber, members) -> {
            String[] memberArray = members.toArray(new String[0]);
            queryInfo.addFilter(dimNumber, memberArray);
        });

        // The returned cells are later read position by position against the dataset's dimension
        // list, so these requested dimensions set the layout that checkDimMapper and
        // executeTargetSchemeToDecompose rely on.
        queryInfo.setDimensions(Arrays.asList(srcModelCache.getDimensionNums(srcDatasetId)));
        // Only the money measure is read.
        queryInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(srcDatasetId);
        // try-with-resources closes the reader even when reading fails part way.
        try(final ShrekOlapReader reader = ShrekOlapServiceHelper.queryReader(srcModelCache.getModelobj(), dataSet, queryInfo, new LogStats("portionToDetailFromEntityInput"))){

            while (reader.hasNext()) {
                IKDCell cell = KDCell.of(reader.next());
                // Cells that cannot be built or carry no value are skipped, so every returned cell
                // has a value.
                if(cell != null){
                    IKDValue val = cell.getValue();
                    if(val != null){
                        cells.add(cell);
                    }
                }
            }
        }
        return cells;
    }

    /**
     * Builds dimension number -> member numbers for the source side of a target scheme. Data type,
     * version, audit trail and currency get the single member stored on the scheme; change type,
     * budget period and, when set, account are stored as comma-separated member ids that are
     * turned into member numbers through the model cache. dealOtherDimMember then fills only the
     * dataset dimensions still missing, so entries put here are never overwritten.
     */
    public Map<String, List<String>> getMappingMapByTargetScheme(
            DynamicObject targetScheme,
            DynamicObject srcModel,
            long srcModelId,
            IModelCacheHelper srcModelCache,
            long srcDatasetId,
            boolean needLeaf
    ){
        Map<String, List<String>> dimMemberMap = new HashMap<>(16);
        // Business model whose dimension views dealOtherDimMember reads members from.
        DynamicObject srcBussModel = targetScheme.getDynamicObject("bizctrl");
        long srcBizId = srcBussModel.getLong("id");
        DynamicObject srcDataType = targetScheme.getDynamicObject("datatype");
        //来源数据类型
        List<String> dataTypeMembers = new ArrayList<>(16);
        dataTypeMembers.add(srcDataType.getString("number"));
        dimMemberMap.put(SysDimensionEnum.DataType.getNumber(), dataTypeMembers);
        //来源版本
        DynamicObject srcVersion = targetScheme.getDynamicObject("version");
        List<String> versionMembers = new ArrayList<>(16);
        versionMembers.add(srcVersion.getString("number"));
        dimMemberMap.put(SysDimensionEnum.Version.getNumber(), versionMembers);
        //来源审计跟踪
        DynamicObject srcAuditTrail = targetScheme.getDynamicObject("audittrail");
        List<String> auditTrailMembers = new ArrayList<>(16);
        auditTrailMembers.add(srcAuditTrail.getString("number"));
        dimMemberMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrailMembers);

        //来源变动类型
        String srcChangeType = targetScheme.getString("changetype");
        // Each comma-separated part is trimmed and parsed as a member id, e.g. "101, 102" gives
        // [101, 102]; a blank or non-numeric part throws NumberFormatException.
        List<Long> srcChangeTypeList = Arrays.stream(srcChangeType.split(",")).map(s -> Long.parseLong(s.trim())).collect(Collectors.toList());
        String changeTypeDimNumber = SysDimensionEnum.ChangeType.getNumber();
        // Ids are resolved with a null view, and the member number, not the id, goes into the
        // filter.
        List<String> changeTypeMembers = srcChangeTypeList.stream().map(e -> {
            Member member = srcModelCache.getMember(changeTypeDimNumber, null, e);
            return member.getNumber();
        }).collect(Collectors.toList());
        dimMemberMap.put(changeTypeDimNumber, changeTypeMembers);
        //来源币种
        DynamicObject srcCurrency = targetScheme.getDynamicObject("currency");
        List<String> currencyMembers = new ArrayList<>(16);
        currencyMembers.add(srcCurrency.getString("number"));
        dimMemberMap.put(SysDimensionEnum.Currency.getNumber(), currencyMembers);
        //来源预算期间
        String srcBudgetPeriod = targetScheme.getString("budgetperiod");
        // Same id-list parsing and lookup as change type.
        List<Long> srcBudgetPeriodList = Arrays.stream(srcBudgetPeriod.split(",")).map(s -> Long.parseLong(s.trim())).collect(Collectors.toList());
        String budgetPeriodDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        List<String> budgetPeriodMembers = srcBudgetPeriodList.stream().map(e -> {
            Member member = srcModelCache.getMember(budgetPeriodDimNumber, null, e);
            return member.getNumber();
        }).collect(Collectors.toList());
        dimMemberMap.put(budgetPeriodDimNumber, budgetPeriodMembers);
        //来源科目
        dealAccountDimMember(targetScheme, srcModelCache, srcDatasetId, dimMemberMap);
        //来源其余维度，取数据集下的所有维度
        List<Dimension> dimensionList = srcModelCache.getDimensionList(srcDatasetId);
        String modelNumber = srcModel.getString("shownumber");
        dealOtherDimMember(srcModelId, srcBizId, dimMemberMap, dimensionList, modelNumber, needLeaf);
        return dimMemberMap;
    }

    /**
     * Puts the account filter: with no account on the scheme, every leaf account member of the
     * source dataset; otherwise the listed account ids turned into numbers in list order, e.g.
     * "11, 12" gives the numbers of members 11 and 12. Accounts listed explicitly are kept whether
     * or not they are leaves.
     */
    private void dealAccountDimMember(
            DynamicObject targetScheme,
            IModelCacheHelper srcModelCache,
            long srcDatasetId,
            Map<String, List<String>> dimMemberMap){
        String accountDimNumber = SysDimensionEnum.Account.getNumber();
        //来源科目
        String srcAccount = targetScheme.getString("account");
        if(StringUtils.isBlank(srcAccount)){
            //获取科目所有叶子节点
            Dimension dimension = srcModelCache.getDimension(accountDimNumber);
            List<Member> members = dimension.getAllMembersByDataSetId(srcDatasetId);
            List<String> accountMembers = members.stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toList());
            dimMemberMap.put(accountDimNumber, accountMembers);
        } else {
            List<Long> srcAccountList = Arrays.stream(srcAccount.split(",")).map(s -> Long.parseLong(s.trim())).collect(Collectors.toList());
            List<String> accountMembers = srcAccountList.stream().map(e -> {
                Member member = srcModelCache.getMember(accountDimNumber, null, e);
                return member.getNumber();
            }).collect(Collectors.toList());
            dimMemberMap.put(accountDimNumber, accountMembers);
        }
    }

    /**
     * Fills each dataset dimension still missing from the map, reading members from the view the
     * source business model uses for it. Metric keeps its leaf members that are neither date nor
     * text typed. Other dimensions keep their leaves when needLeaf is set and otherwise start
     * empty; a non-preset dimension then also gets its root member and internal company gets
     * ICTotal. A preset dimension other than internal company with needLeaf false ends with an
     * empty list.
     */
    private void dealOtherDimMember(
            long srcModelId,
            long srcBizId,
            Map<String, List<String>> dimMemberMap,
            List<Dimension> dimensionList,
            String modelNumber,
            boolean needLeaf
    ){
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(srcModelId);
        if(CollectionUtils.isNotEmpty(dimensionList)){
            for (Dimension dimension : dimensionList) {
                String dimNumber = dimension.getNumber();
                if(!dimMemberMap.containsKey(dimNumber)){
                    List<String> leafMembers = new ArrayList<>(16);
                    Long viewId = BusinessModelServiceHelper.getInstance().getViewId(srcBizId, dimNumber, srcModelId);
                    List<Member> members = dimension.getAllMembers(viewId);
                    // Sorting by seq fixes the order of the kept member numbers.
                    members = members.stream().sorted(Comparator.comparing(BaseCache::getSeq)).collect(Collectors.toList());
                    // The metric branch filters by leaf and data type whatever needLeaf is.
                    if(SysDimensionEnum.Metric.getNumber().equals(dimNumber)){
                        for (Member member : members) {
                            DataTypeEnum typeEnum = DataTypeEnum.getDataTypeEnumByIndex(member.getDatatype());
                            if(DataTypeEnum.DATETP != typeEnum
                                    && DataTypeEnum.TXT != typeEnum
                                    && member.isLeaf()
                            ){
                                leafMembers.add(member.getNumber());
                            }
                        }
                    } else {
                        // With needLeaf false the list stays empty here, so the dimension ends up
                        // holding only the root or ICTotal added below, if either applies.
                        if(needLeaf){
                            leafMembers = members.stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toList());
                        }
                        //非预置维度加入根成员，内部往来维度加入ICTotal
                        if(!dimension.isPreset()){
                            Member rootMember = modelCacheHelper.getRootMember(dimNumber, viewId);
                            leafMembers.add(rootMember.getNumber());
                        }  else if (SysDimensionEnum.InternalCompany.getNumber().equals(dimNumber)){
                            leafMembers.add("ICTotal");
                        }
                    }
                    // Dimensions with an empty member list are still put, so every dataset
                    // dimension ends up with an entry.
                    dimMemberMap.put(dimNumber, leafMembers);
                }
            }
        }
    }

    /**
     * 检查维度承接情况
     * @param datas 数据
     * @param srcModelId 源模型id
     * @param srcBizModelId 源数据集id
     * @param srcBizCtrl 源业务模型id
     * @param tarBizCtrl 目标业务模型id
     */
    public List<TargetSchemeDimMapper> checkDimMapper(List<IKDCell> datas, long srcModelId, long srcBizModelId, long srcBizCtrl, long tarBizCtrl){
        //结果数据
        List<TargetSchemeDimMapper> result = new ArrayList<>(16);
        // 来源维度
        IModelCacheHelper srcModelCache = ModelCacheContext.getOrCreate(srcModelId);
        // This list's order is the order used to read each cell's member numbers below.
        List<Dimension> srcDimensions = srcModelCache.getDimensionList(srcBizModelId);
        // The view lookup uses srcBizCtrl here, as executeTargetSchemeToDecompose does.
        Map<String, Long> srcViewIds = srcModelCache.getViewsByBusModel(srcBizCtrl);
        List<String> srcDimNumbers = srcDimensions.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        //来源维度承接
        DynamicObjectCollection dimMapper = getDimMapper(srcModelId, srcBizCtrl, tarBizCtrl);

        // Source dimension number -> source member number -> that member's mapping rows, in row
        // order. A member number mapped in two dimensions has a separate entry in each.
        Map<String, Map<String, List<DynamicObject>>> srcMemberMapperMap = groupMapperRowsByDimAndMember(dimMapper);

        // Target member number -> first mapping row with that target, across all dimensions; later
        // rows with the same target member are ignored. Used to report a same-number target member
        // already taken by a mapping.
        Map<String, DynamicObject> tarMemberMapperMap = dimMapper.stream().collect(Collectors.toMap(
                e -> e.getString("entryentity.tarmember"), e -> e, (v1, v2) -> v1));

        // Null or empty input returns an empty list. Problems are appended, not merged, so one
        // member can be reported once per cell and once per account mapping of a cell.
        if(CollectionUtils.isNotEmpty(datas)){
        label:
            for (IKDCell cell : datas) {
                // Position i holds the member of the i-th source dimension; the cell must carry at
                // least as many numbers as the dataset has dimensions.
                String[] number = cell.getMeta().getNumber();
                Map<String, String> srcMemberMap = new HashMap<>(16);
                //来源各维度对应的成员编码
                for (int i = 0; i < srcDimensions.size(); i++) {
                    Dimension srcDim = srcDimensions.get(i);
                    String srcDimNumber = srcDim.getNumber();
                    String srcMemberNumber = number[i];
                    srcMemberMap.put(srcDimNumber, srcMemberNumber);
                }
                //此处先获取科目维度
                String accountDimNumber = SysDimensionEnum.Account.getNumber();
                Dimension account = srcModelCache.getDimension(accountDimNumber);
                String srcAccountMemberNumber = srcMemberMap.get(accountDimNumber);
                // Looked up by number with a null view; its name labels the unmatched-account
                // entry.
                Member scrMember = srcModelCache.getMember(accountDimNumber, null, srcAccountMemberNumber);
                //科目成员的承接映射
                List<DynamicObject> srcAccountMemberMappers = getMapperRows(srcMemberMapperMap, accountDimNumber, srcAccountMemberNumber);
                Long tarDatasetId = 0L;
                String subDimNumber = "";
                //科目成员没有维度映射，记为未匹配
                if(srcAccountMemberMappers.isEmpty()){
                    TargetSchemeDimMapper targetSchemeDimMapper = new TargetSchemeDimMapper(accountDimNumber, account.getName(),
                            srcAccountMemberNumber, scrMember.getName(), getNoneDimMapperDesc());
                    result.add(targetSchemeDimMapper);
                    // Without an account mapping there is no target dataset, so shared dimensions
                    // are taken against the whole target business model.
                    List<String> tarDimNumbers = srcModelCache.getDimensionListByBusModel(tarBizCtrl).stream().map(BaseCache::getNumber).collect(Collectors.toList());
                    List<String> intersection = srcDimNumbers.stream().filter(tarDimNumbers::contains).collect(Collectors.toList());
                    if(CollectionUtils.isNotEmpty(intersection) ){
                        // If a shared dimension sits on its root (non-preset) or ICTotal (internal
                        // company) without a mapping, the cell gets only the account entry and no
                        // further checks.
                        boolean leafFlag = checkDimLeafExist(srcModelCache, intersection, srcMemberMap, srcViewIds, srcMemberMapperMap);
                        if(BooleanUtils.isFalse(leafFlag)){
                            continue label;
                        }
                    }
                    // subDimNumber is still empty here, so only the account dimension is skipped
                    // in the per-dimension checks.
                    checkOtherDimMemberMapping(srcBizCtrl, tarBizCtrl, result, srcModelCache, srcMemberMap, subDimNumber, intersection, tarMemberMapperMap, srcMemberMapperMap);
                    continue;
                }
                //科目
                for (DynamicObject dynamicObject : srcAccountMemberMappers) {
                    String tarMemberNumber = dynamicObject.getString("entryentity.tarmember");
                    subDimNumber = dynamicObject.getString("entryentity.subdimension");
                    // The target account is looked up by number in the source model's cache, so
                    // target account numbers must resolve in this same model.
                    tarDatasetId = srcModelCache.getMember(accountDimNumber, null, tarMemberNumber).getDatasetId();
                    List<String> tarDimNumbers = getTarDimNumbers(srcModelCache, tarDatasetId, tarBizCtrl);
                    List<String> intersection = srcDimNumbers.stream().filter(tarDimNumbers::contains).collect(Collectors.toList());
                    // A failing leaf check skips only this account mapping; the cell's other
                    // mappings are still checked.
                    if(CollectionUtils.isNotEmpty(intersection) ){
                        boolean leafFlag = checkDimLeafExist(srcModelCache, intersection, srcMemberMap, srcViewIds, srcMemberMapperMap);
                        if(BooleanUtils.isFalse(leafFlag)){
                            continue;
                        }
                    }
                    checkOtherDimMemberMapping(srcBizCtrl, tarBizCtrl, result, srcModelCache, srcMemberMap, subDimNumber, intersection, tarMemberMapperMap, srcMemberMapperMap);
                }
            }
        }
        return result;
    }

    /**
     * Reports problems for each shared dimension of one cell except account and the mapping's
     * sub-dimension; dimensions outside intersection are not checked, so an empty intersection
     * reports nothing. A member with mapping rows is reported only when the target also has a
     * member of the same number; a member without rows goes to checkOtherDimWithOutDimMapping.
     */
    private void checkOtherDimMemberMapping(
            long srcBizCtrl,
            long tarBizCtrl,
            List<TargetSchemeDimMapper> result,
            IModelCacheHelper srcModelCache,
            Map<String, String> srcMemberMap,
            String subDimNumber,
            List<String> intersection,
            Map<String, DynamicObject> tarMemberMapperMap,
            Map<String, Map<String, List<DynamicObject>>> srcMemberMapperMap){
        srcMemberMap.forEach((dimNumber, memberNumber) -> {
            if(SysDimensionEnum.Account.getNumber().equals(dimNumber) || subDimNumber.equals(dimNumber)){
                return;
            }
            if(intersection.contains(dimNumber)){
                List<DynamicObject> memberMappers = getMapperRows(srcMemberMapperMap, dimNumber, memberNumber);
                // Views are resolved per business model; a member missing from that view is then
                // searched in any view of the same business model.
                Long srcViewId = srcModelCache.getViewByBusModelAndDimNumber(srcBizCtrl, dimNumber);
                Long targViewId = srcModelCache.getViewByBusModelAndDimNumber(tarBizCtrl, dimNumber);
                // The target member is searched by the source member's number, because a member
                // without a mapping is carried to the target by number.
                Member tarMember = srcModelCache.getMember(dimNumber, targViewId, memberNumber);
                if(tarMember == null){
                    tarMember = srcModelCache.getMemberByAnyView(tarBizCtrl, dimNumber, memberNumber);
                }

                Dimension dimension = srcModelCache.getDimension(dimNumber);
                Member member = srcModelCache.getMember(dimNumber, srcViewId, memberNumber);
                if(member == null){
                    member = srcModelCache.getMemberByAnyView(srcBizCtrl, dimNumber, memberNumber);
                }
                if(!memberMappers.isEmpty()){
                    //已有映射且承接方存在同编码成员
                    if(tarMember != null){
                        // e.g. member P1 mapped to P2 and P3 while the target also has P1 gives
                        // one entry whose text lists "P2,P3".
                        List<String> tarMembers = memberMappers.stream().map(e -> e.getString("entryentity.tarmember")).collect(Collectors.toList());
                        TargetSchemeDimMapper targetSchemeDimMapper = new TargetSchemeDimMapper(dimNumber, dimension.getName(),
                                memberNumber, member.getName(), getSomeAndSrcMapperMemberDesc(
                                StringUtils.join(tarMembers, ",")));
                        result.add(targetSchemeDimMapper);
                    }
                } else {
                    checkOtherDimWithOutDimMapping(result, tarMemberMapperMap, dimNumber, memberNumber, tarMember, dimension, member);
                }
            }
        });
    }

    /**
     * Handles a shared-dimension member with no mapping rows: with no same-number target member it
     * is reported as unmatched; with one, it is reported only when some mapping row already
     * targets that number. Otherwise nothing is added, since the member can be carried over by
     * number.
     */
    private void checkOtherDimWithOutDimMapping(
            List<TargetSchemeDimMapper> result,
            Map<String, DynamicObject> tarMemberMapperMap,
            String dimNumber,
            String memberNumber,
            Member tarMember,
            Dimension dimension,
            Member member){
        if(tarMember == null){
            TargetSchemeDimMapper targetSchemeDimMapper = new TargetSchemeDimMapper(dimNumber, dimension.getName(),
                    memberNumber, member.getName(), getNoneDimMapperDesc());
            result.add(targetSchemeDimMapper);
        } else {
            //查询是否有目标映射到该编码，有则记为占用
            if (tarMemberMapperMap.containsKey(tarMember.getNumber())){
                DynamicObject dynamicObject = tarMemberMapperMap.get(tarMember.getNumber());
                // Only the first row with this target number is kept in tarMemberMapperMap, so
                // only its source member is named.
                String scrMember = dynamicObject.getString("entryentity.scrmember");
                TargetSchemeDimMapper targetSchemeDimMapper = new TargetSchemeDimMapper(dimNumber, dimension.getName(),
                        memberNumber, member.getName(), getSomeAndTarMapperMemberDesc(scrMember));
                result.add(targetSchemeDimMapper);
            }
        }
    }
    
    /**
     * 下达生成分解方案
     * @param id 目标记录id
     * @param datas 数据
     * @param srcModelId 源模型id
     * @param srcBizModelId 源数据集id
     * @param srcBizCtrl 源业务模型id
     * @param tarBizCtrl 目标业务模型id
     */
    public void executeTargetSchemeToDecompose(long id, List<IKDCell> datas, long srcModelId, long srcBizModelId, long srcBizCtrl, long tarBizCtrl, String schemeStatus){
        // The record supplies the target data type, version and audit trail that replace the
        // source members in every task.
        DynamicObject targetSchemeRecord = BusinessDataServiceHelper.loadSingle(id, "bgm_targetschemerecord");
        DynamicObject tarDatatype = targetSchemeRecord.getDynamicObject("datatype");
        DynamicObject tarVersion = targetSchemeRecord.getDynamicObject("version");
        DynamicObject tarAuditTrail = targetSchemeRecord.getDynamicObject("audittrail");
        // 来源维度
        IModelCacheHelper srcModelCache = ModelCacheContext.getOrCreate(srcModelId);
        List<Dimension> srcDimensions = srcModelCache.getDimensionList(srcBizModelId);
        // Source view id per dimension, used by the root and leaf checks to resolve internal
        // company members.
        Map<String, Long> srcViewIds = srcModelCache.getViewsByBusModel(srcBizCtrl);
        //来源维度承接
        DynamicObjectCollection dimMapper = getDimMapper(srcModelId, srcBizCtrl, tarBizCtrl);

        // Source dimension number -> source member number -> that member's mapping rows, in row
        // order, as in checkDimMapper.
        Map<String, Map<String, List<DynamicObject>>> srcMemberMapperMap = groupMapperRowsByDimAndMember(dimMapper);
        // With no cells nothing happens: no scheme, no task and no exception.
        if(CollectionUtils.isNotEmpty(datas)){
            // 指标成员编码 -> 是否聚合
            Map<String, Boolean> metricMemberHasAggMap = new HashMap<>(16);
            // Metric members are read with a null view and keyed by member number.
            List<Member> metricMembers = srcModelCache.getMembers(null, SysDimensionEnum.Metric.getNumber());
            if (CollectionUtils.isNotEmpty(metricMembers)) {
                metricMembers.forEach(e -> {
                    Boolean b = metricMemberHasAggMap.put(e.getNumber(), e.hasAgg());
                });
            }
            List<BgNumberCell> bgNumberCells = new ArrayList<>(16);
            // The scheme is saved before any task is built, which is why both failure paths below
            // delete this record's schemes before throwing.
            DynamicObject scheme = saveTargetDecomposeScheme(id, schemeStatus);
            // Tasks are gathered here and saved in one call after all cells, so a failure while
            // building them leaves no task stored.
            DynamicObjectCollection saveDatas = new DynamicObjectCollection();
            // Ids of tasks created as done; if they make up every saved task, the scheme is set to
            // finished.
            List<Long> doneTaskIdList = new ArrayList<>(16);
            for (IKDCell cell : datas) {
                String[] number = cell.getMeta().getNumber();
                Map<String, String> srcMemberMap = new HashMap<>(16);
                //来源各维度对应的成员编码
                for (int i = 0; i < srcDimensions.size(); i++) {
                    Dimension srcDim = srcDimensions.get(i);
                    String srcDimNumber = srcDim.getNumber();
                    String srcMemberNumber = number[i];
                    srcMemberMap.put(srcDimNumber, srcMemberNumber);
                }
                //此处先获取科目维度
                String accountDimNumber = SysDimensionEnum.Account.getNumber();
                String srcAccountMemberNumber = srcMemberMap.get(accountDimNumber);
                String srcMetricMemberNumber = srcMemberMap.get(SysDimensionEnum.Metric.getNumber());
                //来源指标成员是否聚合，未知时按聚合处理
                boolean metricMemberHasAgg = metricMemberHasAggMap.get(srcMetricMemberNumber) != null ? metricMemberHasAggMap.get(srcMetricMemberNumber) : true;
                //科目成员的承接映射
                List<DynamicObject> accountMemberMappers = getMapperRows(srcMemberMapperMap, accountDimNumber, srcAccountMemberNumber);
                // With no mapping rows for the account member, the KDBizException in the else
                // branch is thrown.
                if(!accountMemberMappers.isEmpty()){
                    // One source account can map to several target accounts, and each one produces
                    // its own set of tasks. tarDimMemberMapperMap is created anew for each account
                    // mapping, so keys written for an earlier account mapping do not carry over.
                    for (DynamicObject accountMapper : accountMemberMappers) {
                        Map<String, String> tarDimMemberMapperMap = new HashMap<>(16);
                        String accountTarMemberNumber = accountMapper.getString("entryentity.tarmember");
                        tarDimMemberMapperMap.put(accountDimNumber, accountTarMemberNumber);
                        String subDimNumber = accountMapper.getString("entryentity.subdimension");
                        String subMemberNumber = accountMapper.getString("entryentity.submember");
                        // The sub-dimension member is fixed by the account mapping; that dimension
                        // is skipped both in the per-dimension pass and when filling target-only
                        // dimensions, so this value stays.
                        if (StringUtils.isNotBlank(subDimNumber) && StringUtils.isNotBlank(subMemberNumber)){
                            tarDimMemberMapperMap.put(subDimNumber, subMemberNumber);
                        }
                        // The target account's dataset decides the target dimensions, and
                        // tarDatasetId also goes into every BgNumberCell of this mapping.
                        Long tarDatasetId = srcModelCache.getMember(accountDimNumber, null, accountTarMemberNumber).getDatasetId();

                        List<String> tarDimNumbers = getTarDimNumbers(srcModelCache, tarDatasetId, tarBizCtrl);
                        // Rebuilt for each account mapping because removeAll below changes it.
                        List<String> srcDimNumbers = srcDimensions.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                        //来源与目标的共有维度
                        List<String> intersection = srcDimNumbers.stream().filter(tarDimNumbers::contains).collect(Collectors.toList());
                        // After both removals srcDimNumbers holds source-only dimensions and
                        // tarDimNumbers target-only ones; e.g. source [Entity, Product, Project]
                        // and target [Entity, Channel] leave shared [Entity], source-only
                        // [Product, Project], target-only [Channel].
                        srcDimNumbers.removeAll(intersection);
                        tarDimNumbers.removeAll(intersection);
                        //来源方独有的维度须为根成员
                        String finalSubDimNumber = subDimNumber;
                        // Source-only dimensions have no place in the target, so when the metric
                        // aggregates they must hold their root or ICTotal, or this account mapping
                        // yields no task; a non-aggregating metric skips the check.
                        if (CollectionUtils.isNotEmpty(srcDimNumbers) && metricMemberHasAgg){
                            boolean dimRootFlag = checkDimRootAllExist(srcModelCache, srcDimNumbers, srcViewIds, srcMemberMap);
                            if(BooleanUtils.isFalse(dimRootFlag)){
                                continue;
                            }
                        }
                        if(CollectionUtils.isNotEmpty(intersection)){
                            // A shared dimension left on its root or ICTotal without a mapping
                            // also drops this account mapping.
                            boolean leafFlag = checkDimLeafExist(srcModelCache, intersection, srcMemberMap, srcViewIds, srcMemberMapperMap);
                            if(BooleanUtils.isFalse(leafFlag)){
                                continue;
                            }
                        }
                        //共有维度：有映射取映射的目标成员，否则按编码在目标方查找成员
                        List<List<String>> tarMemberList = new ArrayList<>(16);
                        List<String> carDimNumbers = new ArrayList<>(16);
                        // Account and the sub-dimension are already set; data type, version and
                        // audit trail take the record's members. Source-only dimensions other than
                        // those three are left out of the task's member map.
                        for (Map.Entry<String, String> entry : srcMemberMap.entrySet()) {
                            String dimNumber = entry.getKey();
                            String memberNumber = entry.getValue();
                            if (SysDimensionEnum.Account.getNumber().equals(dimNumber) || finalSubDimNumber.equals(dimNumber)) {
                                continue;
                            }
                            Long viewId = srcModelCache.getViewByBusModelAndDimNumber(tarBizCtrl, dimNumber);
                            if (SysDimensionEnum.DataType.getNumber().equals(dimNumber)) {
                                tarDimMemberMapperMap.put(dimNumber, tarDatatype.getString("number"));
                            } else if (SysDimensionEnum.Version.getNumber().equals(dimNumber)) {
                                tarDimMemberMapperMap.put(dimNumber, tarVersion.getString("number"));
                            } else if (SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)) {
                                tarDimMemberMapperMap.put(dimNumber, tarAuditTrail.getString("number"));
                            } else {
                                // A dimension is added to carDimNumbers only in the same iteration
                                // that adds a list to tarMemberList. When no target member is
                                // found, the dimension is added to neither list, so the two lists
                                // stay in step.
                                if(CollectionUtils.isNotEmpty(intersection) && intersection.contains(dimNumber)){
                                    String tarMemberNumber = "";
                                    List<DynamicObject> memberMappers = getMapperRows(srcMemberMapperMap, dimNumber, memberNumber);
                                    if(!memberMappers.isEmpty()){
                                        List<String> tarMembers = memberMappers.stream().map(e -> e.getString("entryentity.tarmember")).collect(Collectors.toList());
                                        carDimNumbers.add(dimNumber);
                                        tarMemberList.add(tarMembers);
                                        // Several mapped targets become several tasks through the
                                        // cartesian product below.
                                        continue;
                                    }
                                    Member tarMember = srcModelCache.getMember(dimNumber, viewId, memberNumber);
                                    if(tarMember == null){
                                        tarMember = srcModelCache.getMemberByAnyView(tarBizCtrl, dimNumber, memberNumber);
                                    }
                                    // With neither a mapping nor a same-number target member, the
                                    // dimension is left out of the task's member map.
                                    if(tarMember != null){
                                        tarMemberNumber = tarMember.getNumber();
                                        carDimNumbers.add(dimNumber);
                                        tarMemberList.add(Lists.newArrayList(tarMemberNumber));
                                    }
                                }
                            }
                        }
                        // Target-only dimensions other than the sub-dimension get the dimension's
                        // none member, since the source gives them no value.
                        if(CollectionUtils.isNotEmpty(tarDimNumbers)){
                            for (String tarDimNumber : tarDimNumbers) {
                                if(!tarDimNumber.equals(finalSubDimNumber)){
                                    Dimension dimension = srcModelCache.getDimension(tarDimNumber);
                                    tarDimMemberMapperMap.put(tarDimNumber, dimension.getNoneNumber());
                                }
                            }
                        }
                        // One combination per task: e.g. Entity mapped to [E1, E2] and Product to
                        // [P1] gives [[E1, P1], [E2, P1]], two tasks carrying the same cell value.
                        // With no such dimensions the product is one empty combination, so exactly
                        // one task is built.
                        tarMemberList = Lists.cartesianProduct(tarMemberList);
                        for (int i = 0; i < tarMemberList.size(); i++) {
                            List<String> tarCarMember = tarMemberList.get(i);
                            DynamicObject task = BusinessDataServiceHelper.newDynamicObject("eb_decompose_task");
                            for (int j = 0; j < carDimNumbers.size(); j++) {
                                String dimNumber = carDimNumbers.get(j);
                                String tarMemberNumber = tarCarMember.get(j);
                                // The same map is reused for every combination; these keys are
                                // overwritten each time, while the other keys keep the values set
                                // above.
                                tarDimMemberMapperMap.put(dimNumber, tarMemberNumber);
                                // For entity, the task's entity field holds the member id,
                                // resolved in the target view and then in any view of the target
                                // business model.
                                if(SysDimensionEnum.Entity.getNumber().equals(dimNumber)){
                                    Long viewId = srcModelCache.getViewByBusModelAndDimNumber(tarBizCtrl, dimNumber);
                                    Member member = srcModelCache.getMember(dimNumber, viewId, tarMemberNumber);
                                    if(member == null){
                                        member = srcModelCache.getMemberByAnyView(tarBizCtrl, dimNumber, tarMemberNumber);
                                    }
                                    task.set("entity", member.getId());
                                }
                            }
                            //共有的非预置维度取值为根成员时，不生成该任务
                            boolean someRootFlag = false;
                            // A member number equal to its dimension's number is treated as the
                            // root, e.g. dimension Project with value "Project".
                            for (Map.Entry<String, String> entry : tarDimMemberMapperMap.entrySet()) {
                                String dimNumber = entry.getKey();
                                Dimension dimension = srcModelCache.getDimension(dimNumber);
                                String memberNumber = entry.getValue();
                                if (!dimension.isPreset()){
                                    if (intersection.contains(dimNumber) && memberNumber.equals(dimNumber)) {
                                        someRootFlag = true;
                                    }
                                }
                            }
                            // The JSON and hash are taken from the map's state in this iteration,
                            // so each task records its own combination.
                            if (!someRootFlag) {
                                Long taskId = GlobalIdUtil.genGlobalLongId();
                                task.set("id", taskId);
                                task.set("scheme", scheme);
                                task.set("value", cell.getValue());
                                String srcDimensionJson = AdjustServiceHelper.toJsonString(tarDimMemberMapperMap);
                                task.set("srcdimensionjson", srcDimensionJson);
                                // Tasks with equal member maps get equal hashcode values.
                                task.set("hashcode", tarDimMemberMapperMap.hashCode());
                                task.set("firstflag", TaskFirstFlag.FIRST_FLAG.getNumber());
                                // 生成任务的多维字段 decdimensionfromsrc
                                List<DecDimension> decDimension = DecDimensionUtil.getDecDimensionListFromSrc(srcModelCache, srcDimensionJson, null, scheme);
                                String decDimensionFromSrc = JSON.toJSONString(decDimension);

                                //指标成员不满足分解条件时，任务直接置为已完成
                                String metricNumber = SysDimensionEnum.Metric.getNumber();
                                String metricMemberNumber = tarDimMemberMapperMap.get(SysDimensionEnum.Metric.getNumber());
                                // The metric member comes from the target member map and is looked
                                // up with a null view.
                                Member metricMember = srcModelCache.getMember(metricNumber, null, metricMemberNumber);
                                DecomposeTaskService instance = DecomposeTaskService.getInstance();
                                // Order of checks: a metric that does not qualify marks the task
                                // done whatever the scheme status; a scheme status of SAVE keeps
                                // every other task waiting; otherwise a task with no decomposable
                                // dimension is done at once.
                                if (!instance.metricIsCurrencyOrUnCurrencyAndHasAgg(metricMember)) {
                                    task.set(FIELD_STATUS, TaskStatus.DONE.getValue());
                                    doneTaskIdList.add(taskId);
                                } else if (DecomposeSchemeStatus.SAVE.getNumber().equalsIgnoreCase(schemeStatus)){
                                    task.set(FIELD_STATUS, TaskStatus.WAIT.getValue());
                                } else {
                                    // 没有可分解维度时任务直接置为已完成
                                    if (CollectionUtils.isNotEmpty(decDimension)) {
                                        task.set(FIELD_STATUS, TaskStatus.WAIT.getValue());
                                    } else{
                                        task.set(FIELD_STATUS, TaskStatus.DONE.getValue());
                                        doneTaskIdList.add(taskId);
                                    }
                                }
                                task.set("decdimensionjson", decDimensionFromSrc);
                                task.set("creater", UserUtils.getUserId());
                                task.set("createdate", TimeServiceHelper.now());
                                task.set("modifier", UserUtils.getUserId());
                                task.set("modifydate", TimeServiceHelper.now());
                                DynamicObjectUtil.init2Update(task);
                                saveDatas.add(task);
                                // Each saved task also yields one BgNumberCell with the target
                                // dataset, the member map and the cell's decimal value, later
                                // passed to avgToDetail.
                                BigDecimal decimal = cell.getValue().getDecimal();
                                BgNumberCell bgNumberCell = new BgNumberCell(tarDatasetId, tarDimMemberMapperMap, decimal);
                                bgNumberCells.add(bgNumberCell);
                            }
                        }
                    }
                } else {
                    // Any cell whose account has no mapping aborts the whole run: every scheme
                    // linked to this record is deleted, including the one just saved, and no task
                    // is saved.
                    DeleteServiceHelper.delete("eb_decompose_scheme",new QFilter[]{new QFilter("targetrecord","=",id)});
                    throw new KDBizException(ResManager.loadKDString("科目成员无维度承接映射。", "TargetSchemeService_0", "epm-eb-business"));
                }
            }
            // Tasks exist only if some account mapping passed every check; otherwise the run fails
            // below.
            if (saveDatas.size() > 0){
                SaveServiceHelper.save(saveDatas.toArray(new DynamicObject[0]));
                DataDecomposeService decomposeService = DataDecomposeService.getInstance();
                int size = bgNumberCells.size();
                log.info("目标下达生成分解方案落多维数据size:" + size);
                // bgNumberCells has one entry per saved task, so it is not empty here.
                log.info("目标下达生成分解方案第一条落多维的数据:" + JSON.toJSONString(bgNumberCells.get(0)));
                // Values are pushed to the target only after the tasks are saved.
                decomposeService.avgToDetail(srcModelId, bgNumberCells);

                //全部为已完成状态的话，修改方案状态为最终状态
                if (doneTaskIdList.size() == saveDatas.size()){
                    QFilter filter = new QFilter("targetrecord", "=", id);
                    // The scheme is reloaded by its target record with id, number, name and
                    // status, and only status is changed before the update.
                    DynamicObject decomposeScheme = BusinessDataServiceHelper.loadSingle(
                            "eb_decompose_scheme", "id, number, name, status",
                            new QFilter[]{filter});
                    decomposeScheme.set("status", DecomposeSchemeStatus.FINISHED.getNumber());
                    SaveServiceHelper.update(decomposeScheme);
                }
            }else {
                // No task was produced: the saved scheme is removed with any other scheme of this
                // record before throwing.
                DeleteServiceHelper.delete("eb_decompose_scheme",new QFilter[]{new QFilter("targetrecord","=",id)});
                throw new KDBizException(ResManager.loadKDString("目标记录下达失败。", "TargetSchemeService_3", "epm-eb-business"));
            }
        }
    }

    /**
     * Groups the mapping rows by source dimension number, then by source member number, keeping
     * row order. Like the plain groupingBy, a row without a dimension or source member throws a
     * NullPointerException.
     */
    private static Map<String, Map<String, List<DynamicObject>>> groupMapperRowsByDimAndMember(DynamicObjectCollection dimMapper) {
        return dimMapper.stream().collect(Collectors.groupingBy(
                //select_dimension@srcDimNumber
                e -> e.getString("select_dimension"),
                Collectors.groupingBy(
                        //scrmember@srcMemberNumber
                        e -> e.getString("entryentity.scrmember"))));
    }

    /** This dimension's mapping rows of the source member, in row order; empty when there are none. */
    private static List<DynamicObject> getMapperRows(
            Map<String, Map<String, List<DynamicObject>>> srcMemberMapperMap, String dimNumber, String memberNumber) {
        return srcMemberMapperMap.getOrDefault(dimNumber, Collections.emptyMap())
                .getOrDefault(memberNumber, Collections.emptyList());
    }

    /**
     * The target dimension numbers for a target account's dataset. A target account with no
     * dataset falls back to the dimensions of the whole target business model.
     */
    private static List<String> getTarDimNumbers(IModelCacheHelper modelCache, Long tarDatasetId, long tarBizCtrl) {
        List<Dimension> tarDimensions = tarDatasetId == null || tarDatasetId == 0L
                ? modelCache.getDimensionListByBusModel(tarBizCtrl)
                : modelCache.getDimensionList(tarDatasetId);
        return tarDimensions.stream().map(BaseCache::getNumber).collect(Collectors.toList());
    }

    /**
     * Returns false when a shared dimension with no mapping rows for the cell's member sits on a
     * root or ICTotal: for a non-preset dimension, a member number equal to the dimension number;
     * for internal company, a member found in its source view with number ICTotal. A dimension
     * with mapping rows always passes. e.g. non-preset Project holding Project with no rows gives
     * false; with a row for Project it passes.
     */
    private boolean checkDimLeafExist(
        IModelCacheHelper srcModelCache,
        List<String> intersection,
        Map<String, String> srcMemberMap,
        Map<String, Long> srcViewIdMap,
        Map<String, Map<String, List<DynamicObject>>> srcMemberMapperMap){
        if(CollectionUtils.isNotEmpty(intersection)){
            for (String dimNumber : intersection) {
                Dimension dimension = srcModelCache.getDimension(dimNumber);
                String srcMember = srcMemberMap.get(dimNumber);
                if(!getMapperRows(srcMemberMapperMap, dimNumber, srcMember).isEmpty()){
                    continue;
                }
                //无映射时，非预置维度不能取根成员，内部往来不能取ICTotal
                if ((dimension.isPreset() || !dimNumber.equals(srcMember))
                        && (!SysDimensionEnum.InternalCompany.getNumber().equals(dimNumber)
                        || srcModelCache.getMemberByAnyView(srcViewIdMap.get(dimNumber), dimNumber, srcMember) == null
                        || !"ICTotal".equals((srcModelCache.getMemberByAnyView(srcViewIdMap.get(dimNumber), dimNumber, srcMember)).getNumber()))){
                    continue;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true only when each source-only dimension sits where the target needs no value. The
     * condition reads as (non-preset and not root) or (internal company and found and not
     * ICTotal), since && binds tighter than ||. Other preset dimensions pass with any member. e.g.
     * source-only Project holding P01 gives false; holding Project passes.
     */
    private boolean checkDimRootAllExist(
        IModelCacheHelper srcModelCache,
        List<String> srcDimensionNumbers,
        Map<String, Long> srcViewIdMap,
        Map<String, String> srcMemberMap){
        if(CollectionUtils.isNotEmpty(srcDimensionNumbers)){
            for (String srcDimNumber : srcDimensionNumbers) {
                Dimension dimension = srcModelCache.getDimension(srcDimNumber);
                String srcMember = srcMemberMap.get(srcDimNumber);
                if (!dimension.isPreset() && !srcDimNumber.equals(srcMember)
                        || SysDimensionEnum.InternalCompany.getNumber().equals(srcDimNumber)
                        && srcModelCache.getMemberByAnyView(srcViewIdMap.get(srcDimNumber), srcDimNumber, srcMember) != null
                        && !"ICTotal".equals((srcModelCache.getMemberByAnyView(srcViewIdMap.get(srcDimNumber), srcDimNumber, srcMember)).getNumber())){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 新增分解方案
     * @param id 目标记录id
     */
    private DynamicObject saveTargetDecomposeScheme(long id, String schemeStatus){
        DynamicObjectCollection saveDatas = new DynamicObjectCollection();
        DynamicObject targetSchemeRecord = BusinessDataServiceHelper.loadSingle(id, "bgm_targetschemerecord");
        DynamicObject tarDatatype = targetSchemeRecord.getDynamicObject("datatype");
        DynamicObject tarVersion = targetSchemeRecord.getDynamicObject("version");
        DynamicObject tarAuditTrail = targetSchemeRecord.getDynamicObject("audittrail");
        DynamicObject tarModel = targetSchemeRecord.getDynamicObject("model");
        DynamicObject tarBussModel = targetSchemeRecord.getDynamicObject("bizctrl");
        String name = targetSchemeRecord.getString("desc");
        String number = targetSchemeRecord.getString("number");
        // Scheme number is the record number plus "-TarDec", e.g. record T001 gives T001-TarDec;
        // the name is the record's description followed by the localized scheme label.
        String td = "-TarDec";
        DynamicObject targetScheme = targetSchemeRecord.getDynamicObject("targetscheme");
        DynamicObject srcCurrency = targetScheme.getDynamicObject("currency");
        String srcBudgetPeriod = targetScheme.getString("budgetperiod");
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("eb_decompose_scheme");
        long schemeId = GlobalIdUtil.genGlobalLongId();
        scheme.set("id", schemeId);
        scheme.set("number", number + td);
        scheme.set("name", name + getDecomposeSchemeCn());
        scheme.set("bizmodel", tarBussModel);
        // Status is the caller's value as given.
        scheme.set("status", schemeStatus);
        scheme.set("type","1");
        scheme.set("targetrecord",targetSchemeRecord);
        scheme.set("datatype",tarDatatype);
        scheme.set("version",tarVersion);
        scheme.set("audittrail",tarAuditTrail);
        // Budget period and currency come from the target scheme, the period as its raw
        // comma-separated id string; data type, version, audit trail, model and business model
        // come from the record.
        scheme.set("budgetperiod",srcBudgetPeriod);
        scheme.set("currency",srcCurrency);
        scheme.set("model", tarModel);
        scheme.set("createoperator", UserUtils.getUserId());
        scheme.set("createtime", TimeServiceHelper.now());
        scheme.set("modifyoperator", UserUtils.getUserId());
        scheme.set("modifytime", TimeServiceHelper.now());
        // 填充默认实体视图
        try {
            IModelCacheHelper tarModelCache = ModelCacheContext.getOrCreate((Long) tarModel.getLong("id"));
            Map<String, Long> viewsByBusModel = tarModelCache.getViewsByBusModelIncludeBase( (Long) tarBussModel.getLong("id"));
            scheme.set("entityview", viewsByBusModel.get(SysDimensionEnum.Entity.getNumber()));
        } catch (Exception ignored) {
        }
        saveDatas.add(scheme);
        // saveDatas always holds the one scheme, so it is always saved before returning.
        if(saveDatas.size()>0){
            SaveServiceHelper.save(saveDatas.toArray(new DynamicObject[0]));
        }
        // The returned object is set as the scheme reference on every task.
        return scheme;
    }

    /**
     * Reads the enabled (usestatus "1") mapping rows between the given source and target business
     * models of the model. Each row pairs the mapped dimension with one entry's source member,
     * target member and optional sub-dimension and sub-member; both the grouped lookup and the
     * target-number lookup are built from these rows.
     */
    private DynamicObjectCollection getDimMapper(long srcModelId, long srcBizCtrl, long tarBizCtrl){
        QFilter model = new QFilter("model", "=", srcModelId);
        QFilter scrBussModel = new QFilter("scrbussmodel", "=", srcBizCtrl);
        QFilter tarBussModel = new QFilter("tarbussmodel", "=", tarBizCtrl);
        QFilter useStatus = new QFilter("usestatus", "=", "1");
        String selectFields = "select_dimension,entryentity.scrmember,entryentity.tarmember,entryentity.subdimension,entryentity.submember";
        return QueryServiceHelper.query(
                "bgm_targetschemedimmapper",
                selectFields,
                new QFilter[]{model, scrBussModel, tarBussModel, useStatus});
    }

    /**
     * Lists the target datasets covered by tasks of the scheme generated from a target record.
     * Only the first scheme found is read; each task's stored member map is resolved to a dataset,
     * and duplicates are dropped keeping the first occurrence, so order follows task creation,
     * newest first. No scheme or no task gives an empty list.
     */
    public List<Long> getMappingDataSetByTargetRecord(long id){
        List<Long> dataSets = new ArrayList<>(16);

        DynamicObjectCollection schemes = QueryServiceHelper.query(
                "eb_decompose_scheme",
                "id,number,model",
                new QFilter("targetrecord", "=", id).toArray());
        if(!CollectionUtils.isEmpty(schemes)){
            long schemeId = schemes.get(0).getLong("id");
            long modelId = schemes.get(0).getLong("model");
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            DynamicObjectCollection tasks = QueryServiceHelper.query(
                    "eb_decompose_task",
                    "srcdimensionjson",
                    new QFilter("scheme", "=", schemeId).toArray(),
                    "createdate desc"
            );
            if(CollectionUtils.isNotEmpty(tasks)){
                for (DynamicObject task : tasks) {
                    String srcDimensionJson = task.getString("srcdimensionjson");
                    // The JSON is the member map written at task creation: dimension number ->
                    // target member number.
                    Map<String, String> memberMap = JSON.parseObject(srcDimensionJson, HashMap.class);
                    Long datasetId = DecDimensionUtil.getDatasetId(modelCacheHelper, memberMap);
                    dataSets.add(datasetId);
                }
            }
        }
        dataSets = dataSets.stream().distinct().collect(Collectors.toList());

        return dataSets;
    }

    /**
     * Collects, per dimension of the given target dataset, the ids of members used by tasks of the
     * record's scheme that resolve to that dataset. Ids are looked up in any view of businessmodel
     * and added once each, in the order first met over tasks newest first; e.g. tasks with Entity
     * E2, then E1, then E2 give Entity -> [id of E2, id of E1].
     */
    public Map<String, List<Long>> getMappingByTargetRecord(
            long id,
            long tarDatasetId,
            Long businessmodel
    ){
        //结果：维度编码 -> 成员id
        Map<String, List<Long>> mappingIdMap = new HashMap<>(16);

        DynamicObjectCollection schemes = QueryServiceHelper.query(
                "eb_decompose_scheme",
                "id,number,model",
                new QFilter("targetrecord", "=", id).toArray());
        if(!CollectionUtils.isEmpty(schemes)){
            long schemeId = schemes.get(0).getLong("id");
            long modelId = schemes.get(0).getLong("model");
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            // Keys of a task's member map outside this dataset's dimensions are ignored.
            String[] dimensionNums = modelCacheHelper.getDimensionNums(tarDatasetId);

            DynamicObjectCollection tasks = QueryServiceHelper.query(
                    "eb_decompose_task",
                    "srcdimensionjson",
                    new QFilter("scheme", "=", schemeId).toArray(),
                    "createdate desc"
            );
            if(CollectionUtils.isNotEmpty(tasks)){
                for (DynamicObject task : tasks) {
                    String srcDimensionJson = task.getString("srcdimensionjson");
                    Map<String, String> memberMap = JSON.parseObject(srcDimensionJson, HashMap.class);
                    Long datasetId = DecDimensionUtil.getDatasetId(modelCacheHelper, memberMap);
                    // Tasks that resolve to another dataset are skipped.
                    if(tarDatasetId == datasetId){
                        for (String dimensionNum : dimensionNums) {
                            if(memberMap.containsKey(dimensionNum)){
                                String memberNumber = memberMap.get(dimensionNum);
                                Member member = modelCacheHelper.getMemberByAnyView(businessmodel, dimensionNum, memberNumber);
                                long memberId = member.getId();
                                //成员id不存在时才加入
                                List<Long> memberIds = mappingIdMap.get(dimensionNum);
                                if(CollectionUtils.isNotEmpty(memberIds)){
                                    if (!memberIds.contains(memberId)){
                                        memberIds.add(memberId);
                                    }
                                } else {
                                    mappingIdMap.put(dimensionNum, Lists.newArrayList(memberId));
                                }
                            }
                        }
                    }
                }
            }
        }
        return mappingIdMap;
    }

}
