/*
 * Splits a central-budget approval bill into child approval bills, one per central-adjustment
 * entity whose data, as used by the bill's templates, meets the configured central dimension
 * combinations. splitBill runs a fixed pipeline. It checks the bill type and the approval-type
 * switch, loads the central dimension views, resolves the central schemas and builds per-entity
 * combination strings of the form "dim@member!dim@member". It then turns each template into
 * per-area dimension member sets, intersects the two, probes OLAP for a non-null cell, creates or
 * reuses child bills, submits them and snapshots the schemas. An empty result at any stage stops
 * the pipeline and marks the main bill Normal through updateCentralAuditPass. The mainBillNo field
 * is set at the start of splitBill and read later for logging and child bill numbers, so the
 * helpers expect splitBill to have run first on the same instance.
 */
package kd.epm.eb.business.centralapproval;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.approvetype.ApproveTypeUtils;
import kd.epm.eb.business.bailorg.BailOrgService;
import kd.epm.eb.business.bailorg.pojo.BailOrgRelation;
import kd.epm.eb.business.centralrelation.CentralRelationService;
import kd.epm.eb.business.centralrelation.CentralRelationShotService;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.AppBillStatusEnum;
import kd.epm.eb.common.enums.AuditTypeEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @desc:中央预算拆分审批单，拆成下级主体的审批单
 */

public class CentralSplitBillService {
    private static final Log log = LogFactory.getLog(CentralSplitBillService.class);

    /**
     * Bill number of the main bill being split. splitBill sets it first; log lines read it, and
     * setBillHeadValue uses it as the prefix of child numbers, e.g. "<mainBillNo>-001".
     */
    private String mainBillNo;

    /**
     * Each call returns a new object, so the mainBillNo state of one split is never shared with
     * another.
     */
    public static CentralSplitBillService getInstance() {
        return new CentralSplitBillService();
    }

    /**
     * 审批单拆分
     * @param mainApproveBill 要拆分的审批单主单
     * @param centralSchemaMap  指定中央调整关系(子主体、上级主体)
     * @param allowMultiSplit  是否允许重复拆分
     */
    public void splitBill(DynamicObject mainApproveBill, Map<Long,Long> centralSchemaMap, boolean allowMultiSplit) {
        // Captured before any check so that every later log line and every child bill number
        // carries the main bill's number.
        this.mainBillNo = mainApproveBill.getString("billno");
        log.info("splitBill==>mainBillNo={},start",mainBillNo);
        String centralBillType = mainApproveBill.getString("centralbilltype");
        // A bill already marked as a child is rejected with an exception unless the caller allows
        // repeated splitting; there is no silent fallback here.
        if (CentralBillType.Child.getNumber().equals(centralBillType) && !allowMultiSplit){
            throw new KDBizException(ResManager.loadKDString("已拆分过的子单不能再次拆分，请检查主单的工作流启动条件配置。",
                    "CentralSplitBillService_2", "epm-eb-business"));
        }
        // The approval type's centralsplit flag gates the whole split. When the flag is off, or
        // the approval type cannot be loaded, the main bill is marked Normal and saved, and no
        // children are created.
        Long approveTypeId = mainApproveBill.getLong("approvetype.id");
        if (!isCentralSplit(approveTypeId)) {
            updateCentralAuditPass(mainApproveBill);
            log.error("splitBill==>mainBillNo={},central split switch is closed",mainBillNo);
            return;
        }
        Long modelId = mainApproveBill.getLong("modelid.id");
        Long bizModelId = mainApproveBill.getLong("bizmodelid.id");
        Long submitOrgId = mainApproveBill.getLong("eborgid.id");

        //获取中央调整的维度及对应视图
        Map<String, Long> centralDimViewMap = getCentralDimViewMap(bizModelId);
        // Every early exit below follows the same pattern: mark the main bill Normal, save it, log
        // the reason and return without creating children.
        if (CollectionUtils.isEmpty(centralDimViewMap)) {
            updateCentralAuditPass(mainApproveBill);
            log.error("splitBill==>mainBillNo={},centralDimViewMap is empty",mainBillNo);
            return;
        }
        log.info("splitBill==>mainBillNo={},centralDimViewMap: {}",mainBillNo, SerializationUtils.toJsonString(centralDimViewMap));

        // View id of the Entity dimension. It is used to find the submitting org's ancestors when
        // schemas are picked, and later to expand the central members.
        Long orgViewId = centralDimViewMap.get(SysDimensionEnum.Entity.getNumber());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Set<Long> centralSchemaIds;
        // Without an explicit schema map, the schemas come from the approval type for the
        // submitting org. With a map, only the entries whose superior org appears among the
        // submitting org's parent members are kept.
        if (CollectionUtils.isEmpty(centralSchemaMap)){
            centralSchemaIds = ApproveTypeUtils.getInstance().getCentralSchemaIds(modelCacheHelper,approveTypeId, submitOrgId, orgViewId);
        }else {
            centralSchemaIds = getAppointedCentralSchemaIds(modelCacheHelper,centralSchemaMap,submitOrgId,orgViewId);
        }
        if (CollectionUtils.isEmpty(centralSchemaIds)) {
            updateCentralAuditPass(mainApproveBill);
            log.error("splitBill==>mainBillNo={},centralSchemaIds is empty",mainBillNo);
            return;
        }
        log.info("splitBill==>mainBillNo={},centralSchemaIds: {}",mainBillNo, SerializationUtils.toJsonString(centralSchemaIds));

        //获取业务模型下的非预置维度列表
        List<Dimension> customDimList = getCustomDimList(modelCacheHelper, bizModelId);

        //获取上报主体对应的中央调整的维度组合(维度包含:科目及业务模型上扩展的其他维度)
        Map<Long, Set<String>> centralDimMap = getCentralDimMap(modelId, centralSchemaIds, customDimList);
        // Keys are central entity ids and values are combination strings. An entity whose schemas
        // carry no account or custom member keeps an empty set, and getCentralOrgTempMap later
        // gives such an entity every template without any data check.
        if (CollectionUtils.isEmpty(centralDimMap)) {
            updateCentralAuditPass(mainApproveBill);
            log.error("splitBill==>mainBillNo={},centralDimMap is empty",mainBillNo);
            return;
        }
        log.info("splitBill==>mainBillNo={},centralDimMap: {}",mainBillNo, SerializationUtils.toJsonString(centralDimMap));

        //获取模板与模板对应的维度成员组合(模板类型为固定模板，需要获取模板中实际要取数的公式的维度成员)
        Map<String, List<Map<String, Set<String>>>> templateWithDimMap = getTemplateWithDimMap(modelCacheHelper,mainApproveBill);
        // Empty when the bill has no templates or every template lacks parsable data; in that case
        // nothing can be matched.
        if (CollectionUtils.isEmpty(templateWithDimMap)){
            updateCentralAuditPass(mainApproveBill);
            log.error("splitBill==>mainBillNo={},templateWithDimMap is empty",mainBillNo);
            return;
        }
        log.info("splitBill==>mainBillNo={},templateWithDimMap: {}",mainBillNo, SerializationUtils.toJsonString(templateWithDimMap));

        //计算拆分主体于模板对应关系
        Map<Long, Set<Long>> centralOrgTempMap = getCentralOrgTempMap(modelCacheHelper,modelId, centralDimMap, templateWithDimMap, centralDimViewMap);
        // Empty when no central entity matched any template area with existing OLAP data, so there
        // is nothing to split into.
        if (CollectionUtils.isEmpty(centralOrgTempMap)) {
            updateCentralAuditPass(mainApproveBill);
            log.error("splitBill==>mainBillNo={},centralOrgTempMap is empty",mainBillNo);
            return;
        }
        log.info("splitBill==>mainBillNo={},centralOrgTempMap: {}",mainBillNo, SerializationUtils.toJsonString(centralOrgTempMap));
        //中央调整关系(拆分主体、上级主体)
        Map<Long, Set<Long>> centralOrgSchemaMap = CentralRelationService.getInstance().getCentralOrgSchemaMap(centralSchemaIds);
        log.info("splitBill==>mainBillNo={},centralOrgSchemaMap: {}",mainBillNo, SerializationUtils.toJsonString(centralOrgSchemaMap));
        //根据拆分主体与模板关系，创建子审批单
        DynamicObject[] subApproveBills = createSubApproveBill(mainApproveBill, centralOrgTempMap, centralOrgSchemaMap);
        //保存拆分子审批单选择的中央调整组合
        saveCentralDimSnapshot(subApproveBills,centralSchemaIds);
        // saveCentralDimSnapshot runs only after createSubApproveBill has saved and submitted the
        // children, because it needs their database ids.
        log.info("splitBill==>mainBillNo={},finished",mainBillNo);
    }

    /**
     * Keeps a schema id when its mapped superior org id is among the members returned by
     * getParents for the submitting org. Example: map {s1->A, s2->B} with parents [A, R] gives
     * {s1}. The result is empty if no mapped org matches.
     */
    private Set<Long> getAppointedCentralSchemaIds(IModelCacheHelper modelCacheHelper,Map<Long,Long> centralSchemaMap,Long submitOrgId,Long orgViewId){
        Member entityMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, submitOrgId);
        List<Member> memberList = modelCacheHelper.getParents(orgViewId, entityMember,true);
        List<Long> memberIds = memberList.stream().map(member -> member.getId()).collect(Collectors.toList());
        Set<Long> centralSchemaIds = new HashSet<>(centralSchemaMap.size());
        for (Map.Entry<Long, Long> entry : centralSchemaMap.entrySet()) {
            Long centralSchemaId = entry.getKey();
            Long budgetOrgId = entry.getValue();
            if(memberIds.contains(budgetOrgId)){
                centralSchemaIds.add(centralSchemaId);
            }
        }
        return centralSchemaIds;
    }

    /**
     * Builds, for each distinct template on the bill, a list of maps from dimension number to
     * member numbers. Fixed templates give one map per area; other templates give at most one map.
     * The key "templateId!datasetId" is later split on "!" by getCentralOrgTempMap. Templates with
     * empty or unparsable data are skipped, so they never appear as keys.
     */
    private Map<String, List<Map<String, Set<String>>>>  getTemplateWithDimMap(IModelCacheHelper modelCacheHelper,DynamicObject mainApproveBill) {
        //获取单据的变量取值
        Map<String, Map<String, String>> varValues = getVarValueMap(mainApproveBill);

        DynamicObjectCollection templateEntity = mainApproveBill.getDynamicObjectCollection("entryentity");
        Set<Long> templateIds = new HashSet<>(templateEntity.size());
        templateEntity.forEach(e -> {
            long templateId = e.getLong("tempid.id");
            templateIds.add(templateId);
        });


        // map<模板id+分析表id,维度组合>
        Map<String, List<Map<String, Set<String>>>>templateWithDimMap = new HashMap<>(templateIds.size());
        // The template ids come from a set, so a template listed twice on the bill is loaded and
        // processed only once.
        Map<Object, DynamicObject> templateObjArr = BusinessDataServiceHelper.loadFromCache(templateIds.toArray(), "eb_templateentity");
        for (DynamicObject templateObj : templateObjArr.values()) {
            Long templateId = templateObj.getLong("id");
            Long datasetId = templateObj.getLong("dataset.id");
            String data = templateObj.getString("data");
            if (StringUtils.isEmpty(data)){
                continue;
            }
            ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
            if (templateModel == null) {
                continue;
            }
            Map<String, Long> dimensionView = templateModel.getDimensionView();

            List<Map<String, Collection<kd.epm.eb.common.model.Member>>> templateDimMemList;
            //如果是固定模板，解析模板的维度成员
            if (isFixTemplate(templateModel,templateObj.getInt("templatetype"))){
                String submitOrgNum = mainApproveBill.getString("eborgid.number");
                templateDimMemList = getFixTemplateDimMemList(modelCacheHelper,templateModel,submitOrgNum);
            }else {
                // Non-fixed templates contribute the members that their formulas reference,
                // together with each member's scope, as a single map. An empty reference map
                // leaves this template with an empty list, which can never match in
                // getCentralOrgTempMap.
                templateDimMemList = new ArrayList<>(1);
                //后台解析公式引用的维度成员及对应的范围
                Map<String, Collection<kd.epm.eb.common.model.Member>> quoteMemberMap = templateModel.retrieveQuoteMembersWithScope();
                if(CollectionUtils.isNotEmpty(quoteMemberMap)){
                    templateDimMemList.add(quoteMemberMap);
                }
            }

            List<Map<String, Set<String>>> dimMemMapList = new ArrayList<>(16);
            for (Map<String, Collection<kd.epm.eb.common.model.Member>> templateDimMemMap : templateDimMemList) {
                Map<String, Set<String>> dimMemMap = new HashMap<>(templateDimMemMap.size());
                //维度成员取编号
                for (Map.Entry<String, Collection<kd.epm.eb.common.model.Member>> entry : templateDimMemMap.entrySet()) {
                    String dimNumber = entry.getKey();
                    Collection<kd.epm.eb.common.model.Member> dimMemberColl = entry.getValue();
                    // A dimension with no members is filled only when it is Entity, and then with
                    // the submitting org's number. Any other empty dimension is left out, so
                    // syncCustomDimMem may later supply its none member.
                    if (CollectionUtils.isEmpty(dimMemberColl)){
                        //固定模板的公式没有取数维度成员，需要指定上报主体
                        if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)){
                            Set<String> members = new HashSet<>(1);
                            String submitOrgNum = mainApproveBill.getString("eborgid.number");
                            members.add(submitOrgNum);
                            dimMemMap.put(dimNumber,members);
                        }
                        continue;
                    }
                    Set<String> members = new HashSet<>(dimMemberColl.size());
                    // Stays 0 when the template has no view map at all; the get below returns null
                    // for a dimension that the map does not list.
                    Long dimViewId = 0L;
                    if (CollectionUtils.isNotEmpty(dimensionView)) {
                        dimViewId = dimensionView.get(dimNumber);
                    }
                    for (kd.epm.eb.common.model.Member member : dimMemberColl) {
                        String memberNum = member.getNumber();
                        // Numbers containing "@" are report variables. Each one is replaced by the
                        // real member number for this bill's variable values before the range
                        // lookup below.
                        if (memberNum.contains("@")) {
                            Long modelId = mainApproveBill.getLong("modelid.id");
                            memberNum = ReportVarUtil.getRealDimByVar(modelId, memberNum,dimNumber, varValues);
                        }
                        // Expands the member by its range into concrete cache members and keeps
                        // only their numbers. For example, a member whose range covers its
                        // descendants adds all of their numbers.
                        List<Member> memberList = modelCacheHelper.getMember(dimNumber, dimViewId, memberNum, member.getRange());
                        members.addAll(memberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                    }
                    dimMemMap.put(dimNumber, members);
                }
                //自定义维度及内部往来维度未选维度成员时，补充默认的无成员
                syncCustomDimMem(modelCacheHelper, datasetId,dimMemMap);
                // Each area map is added after syncCustomDimMem, so the custom and
                // internal-company dimensions of the dataset are always present in it with at
                // least one member.
                dimMemMapList.add(dimMemMap);
            }
            // The composite key keeps the dataset id, because getCentralOrgTempMap needs it to
            // query OLAP and to read the dataset's custom dimensions.
            templateWithDimMap.put(templateId + "!" + datasetId, dimMemMapList);
        }
        return templateWithDimMap;
    }


    /**
     * 计算拆分主体于模板对应关系
     * @param modelId
     * @param centralDimMap  上报主体与中央调整维度组合的map
     * @param templateWithDimMap  模板与模板引用取数维度组合的map
     * @param centralDimViewMap   中央调整维度与维度视图的map
     * @return &lt;查询上报数据的主体id,需要拆分审批的模板id集合&gt;
     */
    private Map<Long, Set<Long>> getCentralOrgTempMap(IModelCacheHelper modelCacheHelper,Long modelId, Map<Long, Set<String>> centralDimMap
            , Map<String, List<Map<String, Set<String>>>> templateWithDimMap, Map<String, Long> centralDimViewMap) {
        // An entity gets a template when at least one area map of that template matches one of the
        // entity's combinations. A match needs every dimension in the combination to share members
        // with the area, with the central member first expanded to its whole range, and the
        // narrowed query must return a non-null cell. Example: "Account@A1!CD@D1" has dimCount 2;
        // an area with Account {A11, A2}, where A11 lies under A1, and CD {D1} fills both entries
        // and triggers the query.
        Map<Long, Set<Long>> centralOrgTempMap = new HashMap<>(centralDimMap.size());
        for (Map.Entry<Long, Set<String>> centralDimEntry : centralDimMap.entrySet()) {
            Long centralOrgId = centralDimEntry.getKey();
            Set<String> centralDimSet = centralDimEntry.getValue();
            // An empty combination set means the entity's schemas constrain nothing, so it takes
            // the ids of all templates without any OLAP check.
            if (CollectionUtils.isEmpty(centralDimSet)) {
                Set<String> idKeys = templateWithDimMap.keySet();
                Set<Long> templateIds = new HashSet<>(templateWithDimMap.size());
                for (String idKey : idKeys) {
                    Long templateId = IDUtils.toLong(idKey.split("!")[0]);
                    templateIds.add(templateId);
                }
                centralOrgTempMap.put(centralOrgId, templateIds);
                continue;
            }
            //每个子主体适用的所有模板
            for (String centralDimStr : centralDimSet) {
                Set<Long> templateIdSet = centralOrgTempMap.get(centralOrgId);
                // Skips any remaining combinations once the entity already holds as many template
                // ids as there are template keys, avoiding more OLAP queries.
                if(CollectionUtils.isNotEmpty(templateIdSet) && templateIdSet.size() == templateWithDimMap.size()){
                    //已匹配全部模板，跳过
                    continue;
                }
                // Splitting on "!" gives "dim@member" pairs. dimCount is the number of dimensions
                // that must all intersect for an area to match.
                String[] centralDimArr = centralDimStr.split("!");
                int dimCount = centralDimArr.length;
                //每个组合适用的所有模板
                for (Map.Entry<String, List<Map<String, Set<String>>>> templateEntry : templateWithDimMap.entrySet()) {
                    String[] idKeys = templateEntry.getKey().split("!");
                    Long templateId = IDUtils.toLong(idKeys[0]);
                    Long datasetId = IDUtils.toLong(idKeys[1]);
                    List<Map<String, Set<String>>> templateAreaDimList = templateEntry.getValue();
                    //任一分区匹配到数据即可，跳出循环
                    boolean isSplit = false;
                    //逐个模板各分区对应的维度组合算
                    for(Map<String, Set<String>> templateDimMap : templateAreaDimList) {
                        // Once one area of this template matched, the other areas are not queried,
                        // because the template is already assigned to the entity.
                        if (isSplit) {
                            break;
                        }
                        //需要计算中央调整成员与模板取数成员的交集
                        Map<String, Set<String>> intersectionMap = new HashMap<>(dimCount);
                        for (String centralDim : centralDimArr) {
                            // The part before "@" is the dimension number and the part after it is
                            // the member number, following the format built in getCentralDimMap.
                            String dimNumber = centralDim.split("@")[0];
                            String dimMemNumber = centralDim.split("@")[1];
                            Long dimViewId = centralDimViewMap.get(dimNumber);
                            //中央调整成员需要取其范围内的所有成员
                            List<Member> centralMemberList = modelCacheHelper.getMember(dimNumber, dimViewId, dimMemNumber, RangeEnum.ALL.getIndex());
                            Set<String> centralDimMemberList = centralMemberList.stream().map(member -> member.getNumber()).collect(Collectors.toSet());
                            Set<String> templateDimMemberSet = templateDimMap.get(dimNumber);
                            // When the area has no members for this dimension, no entry is added,
                            // so intersectionMap stays smaller than dimCount and the area cannot
                            // match.
                            if (!CollectionUtils.isEmpty(templateDimMemberSet)) {
                                //中央调整的维度对应范围内的成员列表，与模板取数公式引用维度的成员列表求交
                                Set<String> intersection = centralDimMemberList.stream()
                                        .filter(item -> templateDimMemberSet.contains(item)).collect(Collectors.toSet());
                                if (CollectionUtils.isNotEmpty(intersection)){
                                    intersectionMap.put(dimNumber, intersection);
                                }
                            }
                        }
                        // Only a full match, with every combination dimension intersected, is
                        // worth an OLAP query.
                        if (dimCount == intersectionMap.size()) {
                            //审批单拆分成员交集限制在上报结构上。
                            List<Dimension> customDimList = getCustomDimListByDataset(modelCacheHelper,datasetId);
                            //根据交集结果查询模型,如果有数据则创建审批单
                            if (isExistOlapData(modelId, datasetId,customDimList, intersectionMap, templateDimMap)) {
                                // The entity's set is created only on a real match, so entities
                                // without any matching data never become keys and get no child
                                // bill.
                                Set<Long> templateIds = centralOrgTempMap.computeIfAbsent(centralOrgId, v -> new HashSet<>(16));
                                templateIds.add(templateId);
                                isSplit = true;
                            }
                        }
                    }
                }
            }
        }
        return centralOrgTempMap;
    }


    // 根据交集结果查询多维数据是否存在
    private boolean isExistOlapData(Long modelId, Long datasetId, List<Dimension> customDimList
            , Map<String, Set<String>> intersectionMap, Map<String, Set<String>> templateDimMap) {
        // The query starts from the area's full member sets. Account and the dataset's custom
        // dimensions are then replaced by their intersected sets, while any other dimension keeps
        // the template's members.
        List<String> customDimMemList = customDimList.stream().map(dimension -> dimension.getNumber()).collect(Collectors.toList());
        Map<String, Set<String>> memberInfo = new HashMap<>(16);
        for (Map.Entry<String, Set<String>> templateDimEntry : templateDimMap.entrySet()) {
            String dimNumber = templateDimEntry.getKey();
            Set<String> dimMemberSet = templateDimEntry.getValue();
            memberInfo.put(dimNumber, dimMemberSet);
        }
        for (Map.Entry<String, Set<String>> entry : intersectionMap.entrySet()) {
            String dimNumber = entry.getKey();
            Set<String> dimMemberSet = entry.getValue();
            //科目取交集
            if (SysDimensionEnum.Account.getNumber().equals(dimNumber)){
                memberInfo.put(dimNumber,dimMemberSet);
            }
            //自定义维度取交集
            if(customDimMemList.contains(dimNumber)){
                memberInfo.put(dimNumber,dimMemberSet);
            }
        }
        log.info("splitBill==>isExistOlapData mainBillNo={}, memberInfo={}", mainBillNo, SerializationUtils.toJsonString(memberInfo));
        boolean isExistOlapData = false;
        QueryRequest queryRequest = new QueryRequest(modelId, datasetId, memberInfo);
        List<BGCell> bgCells = OlapCommService.getInstance().queryList(queryRequest);
        for (BGCell bgCell : bgCells) {
            Object value = bgCell.getValue();
            // Only a null value counts as missing. Any stored value, zero included, proves that
            // data exists, and the scan stops at the first one.
            if (value != null) {
                isExistOlapData = true;
                break;
            }
        }
        log.info("splitBill==>isExistOlapData mainBillNo={},intersectionMap={},isExistOlapData={}"
                , mainBillNo, SerializationUtils.toJsonString(intersectionMap), isExistOlapData);
        return isExistOlapData;
    }

    private Map<Long, Set<String>> getCentralDimMap(Long modelId, Set<Long> centralSchemaIds, List<Dimension> customDimList) {
        List<Map<String, Member>> dimMemberList = CentralRelationService.getInstance().getCentralRelDimMemberInfo(modelId, centralSchemaIds);
        Map<Long, Set<String>> centralDimMap = new LinkedHashMap<>(16);
        //拼维度成员关系，用!分隔,以@符号连接
        StringBuilder dimStr = new StringBuilder();
        // The builder is shared across rows. It is reset only when it has content, and a row with
        // no parts leaves it already empty, so nothing leaks into the next row.
        for (Map dimMemberMap : dimMemberList) {
            Member entityMember = (Member) dimMemberMap.get(SysDimensionEnum.Entity.getNumber());
            //科目组合单独处理
            Object accountObj = dimMemberMap.get(SysDimensionEnum.Account.getNumber());
            if (accountObj != null) {
                Member accountMember = (Member) accountObj;
                dimStr.append(SysDimensionEnum.Account.getNumber()).append("@").append(accountMember.getNumber()).append("!");
            }
            //其他自定义维度
            for (Dimension customDim : customDimList) {
                String dimNumber = customDim.getNumber();
                Object customDimObj = dimMemberMap.get(dimNumber);
                if (customDimObj != null) {
                    Member customDimMember = (Member) customDimObj;
                    dimStr.append(dimNumber).append("@").append(customDimMember.getNumber()).append("!");
                }
            }
            // The entity is registered even when its row adds no string. That empty set later
            // means that all templates apply to it.
            Set<String> dims = centralDimMap.computeIfAbsent(entityMember.getId(), k -> new HashSet<>(16));
            if (dimStr.length() > 0) {
                // Removes the trailing "!" added after the last pair, before the string is stored.
                dimStr.deleteCharAt(dimStr.length() - 1);
                dims.add(dimStr.toString());
                dimStr.setLength(0);
            }
        }
        return centralDimMap;
    }

    //获取业务模型下的其他维度（自定义维度）
    private List<Dimension> getCustomDimList(IModelCacheHelper modelCacheHelper,Long bizModelId) {
        // Only non-preset dimensions of the business model take part in the combination strings
        // built by getCentralDimMap.
        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(bizModelId);
        return (dimensionList.stream().filter(dimension -> !dimension.isPreset())).collect(Collectors.toList());
    }

    //获取数据集下的其他维度
    private List<Dimension> getCustomDimListByDataset(IModelCacheHelper modelCacheHelper,Long datasetId) {
        // Same filter as getCustomDimList, but applied to the dataset. It narrows the OLAP query
        // to the dimensions that this dataset actually has.
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);
        return (dimensionList.stream().filter(dimension -> !dimension.isPreset())).collect(Collectors.toList());
    }

    private DynamicObject[] createSubApproveBill(DynamicObject mainApproveBill, Map<Long, Set<Long>> centralOrgTempMap
            , Map<Long,Set<Long>> centralOrgSchemaMap) {
        // Existing children are found through parentbillid, which setBillHeadValue writes on every
        // child, and then loaded in full so they can be updated and saved again.
        QFilter qFilter = new QFilter("parentbillid", "=", mainApproveBill.getPkValue());
        DynamicObjectCollection subApproveBillColl = QueryServiceHelper.query("eb_approvebill", "id", qFilter.toArray());
        List<DynamicObject> hisSubApproveBillList = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(subApproveBillColl)) {
            Object[] pkIds = subApproveBillColl.stream().map(bill -> bill.getLong("id")).toArray();
            DynamicObject[] subApproveBills = BusinessDataServiceHelper.load(pkIds, EntityMetadataCache.getDataEntityType("eb_approvebill"));
            for (DynamicObject subApproveBill : subApproveBills) {
                hisSubApproveBillList.add(subApproveBill);
            }
        }

        // The main bill's current split version. Reused children, new children and the main bill
        // all end up with this value plus one.
        int splitVersion = mainApproveBill.getInt("splitversion");
        String auditNode = mainApproveBill.getString("auditnode");
        // The counter starts at the number of existing children and is incremented before use.
        // With 2 existing children, the first new child gets index 3 and the number "-003".
        AtomicInteger index = new AtomicInteger(hisSubApproveBillList.size());
        List<DynamicObject> subApproveBillList = new ArrayList<>(centralOrgTempMap.size());
        for (Map.Entry<Long, Set<Long>> entry : centralOrgTempMap.entrySet()) {
            Long centralOrgId = entry.getKey();
            Set<Long> templateIds = entry.getValue();
            boolean isMatch = false;
            for (DynamicObject subApproveBill: hisSubApproveBillList) {
                Long subCentralOrgId = subApproveBill.getLong("centralorg.id");
                String subAuditNode = subApproveBill.getString("auditnode");
                // A child is reused when it has the same central org and the same audit node. Only
                // its status is reset to STORAGE and its version bumped; its template and schema
                // entries stay as they were.
                if (centralOrgId.equals(subCentralOrgId) && auditNode.equals(subAuditNode)) {
                    subApproveBill.set("billstatus", AppBillStatusEnum.STORAGE.getNumber());
                    subApproveBill.set("splitversion", splitVersion + 1);
                    subApproveBillList.add(subApproveBill);
                    isMatch = true;
                    break;
                }
            }
            if(!isMatch){
                index.getAndIncrement();
                DynamicObject newSubApproveBill = createCentralBillObj(mainApproveBill,centralOrgId,templateIds,centralOrgSchemaMap.get(centralOrgId),index.get());
                subApproveBillList.add(newSubApproveBill);
            }
        }

        // Reused and new children are saved together and then submitted together by id. A failed
        // submit throws KDBizException, and in that case the main bill below is not updated.
        DynamicObject[] subApproveBills = SaveServiceHelper.save(subApproveBillList.toArray(new DynamicObject[0]));
        if (subApproveBills != null && subApproveBills.length > 0) {
            OperateOption op = OperateOption.create();
            OperationResult operationResult = OperationServiceHelper.executeOperate("submit",
                    "eb_approvebill"
                    , Arrays.stream(subApproveBills).map(bill -> bill.get("id")).toArray(), op);
            if (operationResult.isSuccess()) {
                log.info("splitBill==>mainBillNo={},subApproveBill submit success, size={}",mainBillNo,operationResult.getBillCount());
            }else {
                throw new KDBizException(ResManager.loadResFormat("子审批单提交失败: %1",
                        "CentralSplitBillService_1", "epm-eb-business",operationResult.getMessage()));
            }
        }
        // The main bill is stamped as Main in both type fields and given the same new split
        // version as its children.
        mainApproveBill.set("splitversion", splitVersion + 1);
        mainApproveBill.set("centralbilltype", CentralBillType.Main.getNumber());
        mainApproveBill.set("splitbilltype", CentralBillType.Main.getNumber());
        SaveServiceHelper.save(new DynamicObject[]{mainApproveBill});
        //更新中央审批单的排序值
        ApproveBillHelper.upSortVal4CentralBill(mainApproveBill);
        return subApproveBills;
    }
    /**
     * 创建子审批单
     * @param mainApproveBill  主审批单
     * @param centralOrgId 中央调整的上报主体
     * @param templateIds  包含模板
     * @param centralOrgSchema   中央调整配置
     * @param index   编号下标
     * @return 子审批单
     */
    public DynamicObject createCentralBillObj(DynamicObject mainApproveBill, Long centralOrgId
           , Set<Long> templateIds,Set<Long> centralOrgSchema,int index) {
        // Creates an unsaved eb_approvebill: the header is copied from the main bill first and the
        // entries are filled second. The index becomes the bill number suffix, and the header uses
        // the mainBillNo field set by splitBill.
        DynamicObject newSubApproveBill = BusinessDataServiceHelper.newDynamicObject("eb_approvebill");
        setBillHeadValue(mainApproveBill, newSubApproveBill, centralOrgId,index);
        setBillEntryValue(mainApproveBill, newSubApproveBill, templateIds,centralOrgSchema);
        return newSubApproveBill;
    }

    private void setBillEntryValue(DynamicObject mainApproveBill, DynamicObject subApproveBill
            , Set<Long> templateIds,Set<Long> centralSchemaIds) {
        // Adds one template entry per matched template id, copies every bail org entry of the main
        // bill by id, and adds one central schema entry per schema id of the entity.
        DynamicObjectCollection entryColl = subApproveBill.getDynamicObjectCollection("entryentity");
        for (Long templateId : templateIds) {
            DynamicObject entry = entryColl.addNew();
            entry.set("tempid", templateId);
        }
        //设置司库信息
        DynamicObjectCollection bailOrgColl = subApproveBill.getDynamicObjectCollection("entryentity_bailorg");
        DynamicObjectCollection mainBailOrgs = mainApproveBill.getDynamicObjectCollection("entryentity_bailorg");
        for (DynamicObject mainBailOrg:mainBailOrgs){
            DynamicObject bailOrg = bailOrgColl.addNew();
            bailOrg.set("bail_org",mainBailOrg.get("bail_org.id"));
        }

        //设置中央调整
        DynamicObjectCollection centralSchemaColl = subApproveBill.getDynamicObjectCollection("entryentity_centralschema");
        for (Long centralSchemaId : centralSchemaIds) {
            DynamicObject entry = centralSchemaColl.addNew();
            entry.set("centralschema",centralSchemaId);
        }

    }

    /**
     * Copies the organisation, model, period, version, data type and approval fields from the main
     * bill. It then sets the child-specific values: billtype "2", STORAGE status, the central org
     * and its bail org, parentbillid pointing at the main bill, the Child type and the workflow
     * audit type.
     */
    private void setBillHeadValue(DynamicObject mainApproveBill, DynamicObject subApproveBill, Long centralOrgId,int index) {
        subApproveBill.set("modelid", mainApproveBill.getLong("modelid.id"));
        subApproveBill.set("eborgid", mainApproveBill.getLong("eborgid.id"));
        subApproveBill.set("createrid", mainApproveBill.getLong("createrid.id"));
        subApproveBill.set("createorgid", mainApproveBill.getLong("createorgid.id"));
        subApproveBill.set("department", mainApproveBill.getLong("department.id"));
        subApproveBill.set("position", mainApproveBill.getString("position"));
        subApproveBill.set("eborgmasterid", mainApproveBill.getLong("eborgmasterid"));
        subApproveBill.set("source", mainApproveBill.getLong("source_id"));
        subApproveBill.set("bizmodelid", mainApproveBill.getLong("bizmodelid.id"));
        subApproveBill.set("committype" , mainApproveBill.getString("committype"));
        subApproveBill.set("selectorg" , mainApproveBill.getString("selectorg"));
        subApproveBill.set("approvaltype", mainApproveBill.getLong("approvaltype.id"));
        subApproveBill.set("approvetype", mainApproveBill.getLong("approvetype.id"));
        subApproveBill.set("approvetypeversion", mainApproveBill.getLong("approvetypeversion"));
        subApproveBill.set("orgviewid", mainApproveBill.getLong("orgviewid.id"));
        subApproveBill.set("rptprocesstype", mainApproveBill.getString("rptprocesstype"));
        subApproveBill.set("dim_period", mainApproveBill.getLong("dim_period.id"));
        subApproveBill.set("dim_datatype", mainApproveBill.getLong("dim_datatype.id"));
        subApproveBill.set("dim_version", mainApproveBill.getLong("dim_version.id"));
        subApproveBill.set("billtype",  "2");
        subApproveBill.set("billstatus", AppBillStatusEnum.STORAGE.getNumber());
        subApproveBill.set("createdate", TimeServiceHelper.now());
        //设置中央调整主体
        subApproveBill.set("centralorg",centralOrgId);
        //设置中央调整司库主体
        subApproveBill.set("centralbailorg",getBailOrgId(mainApproveBill.getLong("modelid.id"),centralOrgId,mainApproveBill.getLong("orgviewid.id")));
        subApproveBill.set("auditnode", mainApproveBill.getString("auditnode"));
        subApproveBill.set("parentbillid", mainApproveBill.getPkValue());
        subApproveBill.set("centralbilltype", CentralBillType.Child.getNumber());
        subApproveBill.set("audittype",  AuditTypeEnum.WORKFLOW.getType());

        // The index is padded to at least three digits: 7 becomes "-007" and 12 becomes "-012".
        // From 100 on, a "0" is still prefixed, so 123 becomes "-0123".
        String number = mainBillNo + "-" + (index < 10 ? "00" + index : "0" + index);
        subApproveBill.set("billno",number);
        // Matches the splitversion + 1 that createSubApproveBill writes to reused children and to
        // the main bill.
        subApproveBill.set("splitversion", mainApproveBill.getInt("splitversion") + 1);
        subApproveBill.set("splitbilltype", CentralBillType.Child.getNumber());
    }

    /**
     * Records the central schemas against the ids of all saved children, reused and new alike, so
     * each child keeps the combinations in force when it was split.
     */
    private void saveCentralDimSnapshot(DynamicObject[] subApproveBills,Set<Long> centralSchemaIds) {
        Set<Long> subApproveBillIds = new HashSet<>(subApproveBills.length);
        for (DynamicObject subApproveBill : subApproveBills) {
            Long billId = subApproveBill.getLong("id");
            subApproveBillIds.add(billId);
        }
        CentralRelationShotService.getInstance().saveCentralRelationShot(centralSchemaIds,subApproveBillIds);
    }

    /**
     * Marks the main bill as a Normal bill and saves it at once. Every early exit of splitBill
     * goes through here, so the bill continues without children.
     */
    private void updateCentralAuditPass(DynamicObject mainApproveBill) {
        mainApproveBill.set("centralbilltype", CentralBillType.Normal.getNumber());
        SaveServiceHelper.save(new DynamicObject[]{mainApproveBill});
    }

    //获取司库主体
    private Long getBailOrgId(Long modelId,Long centralOrgId,Long orgViewId){
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Member centralOrg = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, centralOrgId);
        if(centralOrg == null){
            return 0L;
        }
        Long bailOrgId = 0L;
        String centralOrgNumber = centralOrg.getNumber();
        BailOrgRelation bailOrgRelation = BailOrgService.getInstance().getBailOrgRelation(modelId, centralOrgNumber);
        if(bailOrgRelation != null){
            bailOrgId = bailOrgRelation.getDefaultBailId();
        }
        return bailOrgId;
    }


    /**
     * An approval type that cannot be loaded from cache is treated as having central split
     * switched off.
     */
    private boolean isCentralSplit(Long approveTypeId) {
        DynamicObject approveType = BusinessDataServiceHelper.loadSingleFromCache(approveTypeId,"eb_approvaltypeentity");
        if (approveType == null) {
            return false;
        }
        return approveType.getBoolean("centralsplit");
    }

    /**
     * Only an enabled central relation range (status true) of the business model is used. Without
     * one, an empty map is returned and splitBill exits early.
     */
    private Map<String, Long> getCentralDimViewMap(Long bizModelId) {
        QFilter qFilter = new QFilter("bizmodel", "=", bizModelId);
        qFilter.and(new QFilter("status", "=", true));
        DynamicObject centralRelRange = BusinessDataServiceHelper.loadSingleFromCache( "eb_centralrelrange", qFilter.toArray());
        if(centralRelRange == null ){
            return Maps.newHashMap();
        }
        Long rangeId = centralRelRange.getLong("id");

        return CentralRelationService.getInstance().getCentralRangeDimView(rangeId);
    }

    //固定模板解析维度成员
    private List<Map<String, Collection<kd.epm.eb.common.model.Member>>> getFixTemplateDimMemList(
            IModelCacheHelper modelCacheHelper,ITemplateModel templateModel,String submitOrgNum){
        // Builds one map per template area. Each map starts from the template-wide hidden and page
        // members, then adds the area viewpoint members, the members bound to cells, and finally
        // the floating and quick-add members. Members added here use ONLY range, except page and
        // floating members, which keep their own scope.
        List<Map<String, Collection<kd.epm.eb.common.model.Member>>> dimMemMapList = new ArrayList<>(16);
        //模板的隐藏维度、页面维度
        Map<String, Collection<kd.epm.eb.common.model.Member>> hideAndPageDimMemMap = getTemplateHideAndPageDimMem(templateModel);
        //取模板的分区
        List<IMultiAreaSetting> multiAreaSettings = templateModel.getAreaRanges();
        //模板的第一维度(隐藏、页面下)到第二维度，各区域剩余的维度成员叠加出该区域报表的取数维度，这些取数维度包含自定义维度
        for (IMultiAreaSetting multiAreaSetting : multiAreaSettings) {
            //各区域表的隐藏、页面对应维度成员
            Map<String, Collection<kd.epm.eb.common.model.Member>> dimMemMap = new HashMap<>(16);
            dimMemMap.putAll(hideAndPageDimMemMap);
            //模板的区域级别维度
            for (IViewPointDimensionEntry entry : multiAreaSetting.getAreaViewpointmembentry()) {
                String dimNumber = entry.getDimension().getNumber();
                String memNumber = entry.getMember().getNumber();
                Collection<kd.epm.eb.common.model.Member> members = dimMemMap.computeIfAbsent(dimNumber, value -> new HashSet<>(1));
                kd.epm.eb.common.model.Dimension dimension = new kd.epm.eb.common.model.Dimension();
                dimension.setNumber(memNumber);
                kd.epm.eb.common.model.Member mem = new kd.epm.eb.common.model.Member(dimension);
                mem.setNumber(memNumber);
                mem.setRange(RangeEnum.ONLY.getIndex());
                members.add(mem);
            }

            //填入非浮动成员
            multiAreaSetting.getAreaSheet().iteratorECells(cell -> {
                Object _dimNumber = cell.getUserObject("dimnumber");
                Object _memNumber = cell.getUserObject("number");
                if(_dimNumber != null && _memNumber != null){
                    String dimNumber = String.valueOf(_dimNumber);
                    String memNumber = String.valueOf(_memNumber);
                    Collection<kd.epm.eb.common.model.Member> members = dimMemMap.computeIfAbsent(dimNumber, value -> new HashSet<>(1));
                    kd.epm.eb.common.model.Dimension dimension = new kd.epm.eb.common.model.Dimension();
                    dimension.setNumber(dimNumber);
                    kd.epm.eb.common.model.Member mem = new kd.epm.eb.common.model.Member(dimension);
                    mem.setNumber(memNumber);
                    mem.setRange(RangeEnum.ONLY.getIndex());
                    members.add(mem);
                }
            });

            //浮动方案获取浮动成员
            setAreaFloatDimMem(modelCacheHelper,templateModel.getDimensionView(),submitOrgNum,multiAreaSetting,dimMemMap);
            dimMemMapList.add(dimMemMap);
        }
        return dimMemMapList;
    }

    //将浮动区域的维度成员及快速新增成员补充到dimMemMap
    private void setAreaFloatDimMem(IModelCacheHelper modelCacheHelper,Map<String,Long> dimensionView,String submitOrgNum, IMultiAreaSetting multiAreaSetting, Map<String, Collection<kd.epm.eb.common.model.Member>> dimMemMap) {
        // A floatOnWhere value of -1 marks an area without floating rows or columns, so the map is
        // left untouched.
        if (multiAreaSetting.getFloatOnWhere() == -1) {
            return;
        }
        multiAreaSetting.getFloatInfos().forEach(floatInfo -> {
            RowColPartition rowColPartition = floatInfo.getPartition();
            // Inside the lambda, return only skips this float info and moves on to the next.
            if (rowColPartition == null) {
                return;
            }
            //浮动方案模型设置获取浮动成员
            for (IRowColDimensionEntry entry : rowColPartition.getRowColDimensionEntries()) {
                String dimNumber = entry.getDimension().getNumber();
                kd.epm.eb.common.model.Dimension dimension = new kd.epm.eb.common.model.Dimension();
                dimension.setNumber(dimNumber);

                Collection<kd.epm.eb.common.model.Member> members = dimMemMap.computeIfAbsent(dimNumber, value -> new HashSet<>(entry.getMembers().size()));
                for (IDimensionMember member : entry.getMembers()) {
                    kd.epm.eb.common.model.Member mem = new kd.epm.eb.common.model.Member(dimension);
                    mem.setNumber(member.getNumber());
                    mem.setRange(member.getScope());
                    members.add(mem);
                }
                //如果是浮动，只保留上报组织范围内的成员
                if (SysDimensionEnum.Entity.getNumber().equals(dimNumber) && entry.isFloat()) {
                    Long dimViewId  = 0L;
                    if (CollectionUtils.isNotEmpty(dimensionView)) {
                        dimViewId = dimensionView.get(dimNumber);
                    }
                    // The submitting org's number is expanded with RangeEnum.ALL, and only the
                    // numbers of the resulting members are used for the filter below.
                    List<Member> submitOrgMembers = modelCacheHelper.getMember(dimNumber,dimViewId,submitOrgNum,RangeEnum.ALL.getIndex());
                    Set<String> orgNumbers = submitOrgMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                    Collection<kd.epm.eb.common.model.Member> entityMembers = dimMemMap.get(dimNumber);
                    Collection<kd.epm.eb.common.model.Member> queryOlapMembers = new HashSet<>(entityMembers.size());
                    for (kd.epm.eb.common.model.Member entityMember : entityMembers) {
                        if (orgNumbers.contains(entityMember.getNumber())){
                            queryOlapMembers.add(entityMember);
                        }
                    }
                    dimMemMap.put(dimNumber,queryOlapMembers);
                }
            }

            //获取快速新增的成员
            for (IRowColDimensionEntry rowColDimensionEntry : floatInfo.getPartition().getRowColDimensionEntries()){
                // Only quick-add entries that have a dimension and a default parent number
                // contribute. That parent is added with ONLY range, so the data of newly added
                // members under it is probed.
                if(rowColDimensionEntry == null || !rowColDimensionEntry.isQuickAddNew()
                        || rowColDimensionEntry.getDimension() == null || StringUtils.isEmpty(rowColDimensionEntry.getDefaultParentNum())){
                    continue;
                }
                String dimNumber = rowColDimensionEntry.getDimension().getNumber();
                String memNumber = rowColDimensionEntry.getDefaultParentNum();
                Collection<kd.epm.eb.common.model.Member> members = dimMemMap.computeIfAbsent(dimNumber, value -> new HashSet<>(16));
                kd.epm.eb.common.model.Dimension dimension = new kd.epm.eb.common.model.Dimension();
                dimension.setNumber(dimNumber);
                kd.epm.eb.common.model.Member mem = new kd.epm.eb.common.model.Member(dimension);
                mem.setNumber(memNumber);
                mem.setRange(RangeEnum.ONLY.getIndex());
                members.add(mem);
            }
        });
    }

    //获取模板中隐藏和页面维度成员
    private Map<String, Collection<kd.epm.eb.common.model.Member>> getTemplateHideAndPageDimMem( ITemplateModel templateModel) {
        // Each hidden (viewpoint) entry contributes exactly one member with ONLY range. Page
        // entries contribute all of their members, each with its own scope.
        Map<String, Collection<kd.epm.eb.common.model.Member>> dimMemMap = new HashMap<>(16);
        // 获取模板的隐藏(视点)维度的维度成员
        for (IViewPointDimensionEntry entry : templateModel.getViewpointmembentry()) {
            String dimNumber = entry.getDimension().getNumber();
            String memNumber = entry.getMember().getNumber();
            Collection<kd.epm.eb.common.model.Member> members = dimMemMap.computeIfAbsent(dimNumber, value -> new HashSet<>(1));
            kd.epm.eb.common.model.Dimension dimension = new kd.epm.eb.common.model.Dimension();
            dimension.setNumber(memNumber);
            kd.epm.eb.common.model.Member mem = new kd.epm.eb.common.model.Member(dimension);
            mem.setNumber(memNumber);
            mem.setRange(RangeEnum.ONLY.getIndex());
            members.add(mem);
        }

        // 获取模板的页面维度维度成员
        List<IPageDimensionEntry> pageDimensionEntryList = templateModel.getPagemembentry();
        for (IPageDimensionEntry entry : pageDimensionEntryList) {
            String dimNumber = entry.getDimension().getNumber();
            kd.epm.eb.common.model.Dimension dimension = new kd.epm.eb.common.model.Dimension();
            dimension.setNumber(dimNumber);
            Collection<kd.epm.eb.common.model.Member> members = dimMemMap.computeIfAbsent(dimNumber,value -> new HashSet<>(entry.getMembers().size()));
            for (IDimensionMember iDimensionMember : entry.getMembers()) {
                kd.epm.eb.common.model.Member mem = new kd.epm.eb.common.model.Member(dimension);
                mem.setNumber(iDimensionMember.getNumber());
                mem.setRange(iDimensionMember.getScope());
                members.add(mem);
            }
        }
        return dimMemMap;
    }

    //自定义维度及内部往来维度补充NONE成员
    private void syncCustomDimMem(IModelCacheHelper modelCacheHelper,Long datasetId, Map<String, Set<String>> dimMemMap){
        // For the internal-company dimension and every non-preset dimension of the dataset, a
        // missing or empty member set is replaced by the dimension's none member. The OLAP query
        // then always names these dimensions; the other preset dimensions are left unchanged.
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);
        for (Dimension dimension : dimensionList) {
            String dimNumber = dimension.getNumber();
            Set<String> members = dimMemMap.get(dimNumber);
            if((SysDimensionEnum.InternalCompany.getNumber().equals(dimNumber) || !dimension.isPreset())
                    && CollectionUtils.isEmpty(members)){
                members = new HashSet<>(1);
                members.add(dimension.getNoneNumber());
                dimMemMap.put(dimNumber, members);
            }
        }
    }

    /**
     * Task bills read their variables by source id. Other bills first look up the scheme
     * assignment that matches the source scheme, period, version and data type, and return null
     * when no assignment is found.
     */
    private Map<String, Map<String, String>>  getVarValueMap(DynamicObject mainApproveBill) {
        Long modelId = mainApproveBill.getLong("modelid.id");
        Long sourceId = mainApproveBill.getLong("source_id");
        String processType = mainApproveBill.getString("rptprocesstype");
        Map<String, Map<String, String>> varValues = null;
        // rptprocesstype is stored as text and parsed to an int before it is compared with the
        // task index.
        if (ProcessTypeEnum.TASK.getIndex() == Integer.parseInt(processType)) {
            varValues = ReportVarUtil.getVarValues(ProcessTypeEnum.TASK.getIndex(), modelId, sourceId);
        } else {
            //获取分配信息提供年度变量信息
            QFilter qFilter = new QFilter("scheme", "=", sourceId);
            qFilter.and("year", "=", mainApproveBill.getLong("dim_period.id"));
            qFilter.and("version", "=", mainApproveBill.getLong("dim_version.id"));
            qFilter.and("datatype", "=", mainApproveBill.getLong("dim_datatype.id"));
            DynamicObject assign = QueryServiceHelper.queryOne("eb_schemeassign","id",new QFilter[]{qFilter});
            if (assign != null){
                varValues = ReportVarUtil.getVarValues(ProcessTypeEnum.REPORT.getIndex(), modelId, assign.getLong("id"));
            }
        }
        return varValues;
    }

    /**
     * The type from the model's base info takes precedence over the column value passed in. The
     * result is true only when that type equals the parsed EBFIX number.
     */
    private boolean isFixTemplate(ITemplateModel templateModel,int defaultValue) {
        BgTemplate template = templateModel.getTemplateBaseInfo();
        int templateType;
        if (template != null){
            templateType = template.getTemplatetype();
        }else {
            templateType = defaultValue;
        }
        if (Integer.parseInt(BgTemplateTypeEnum.EBFIX.getNumber()) != templateType){
            return false;
        }
        return true;
    }
}
