/*
 * Builds the examine check ranges for submitted budget reports, each range being a per-dimension
 * set of member numbers a check should cover. getReportCheckRange loads report process rows for
 * each request and parses each template once per call. For every row it gets the page-dimension
 * members from getPageMems, then builds one CheckRange per surviving fixed-template area, or a
 * single range for any other template, and wraps them in a ReportCheckRange. parseRptExamineScope
 * runs the same area logic for one report whose template model and spread manager the caller has
 * already prepared, always keeping non-leaf members. getTemplateBaseInfo turns a queried row into
 * template base info, including the template's dimension relation ids.
 */
package kd.epm.eb.business.examinev2.service;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.utils.FixReportUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.ebcommon.common.json.JSONObject;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.examine.request.CheckRange;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.examine.request.ReportCheckRangeRequest;
import kd.epm.eb.common.examine.request.ReportRelation;
import kd.epm.eb.common.examine.request.SchemeOrTaskReqeust;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.IBaseEntry;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static methods; the shared state is the constant dimension set and the logger below.
 */
public class ExamineCheckRangeUtils {

    /**
     * Page dimensions whose template members getPageMems discards and replaces with the report's
     * own entity, period, data type and version; every other page dimension keeps the members the
     * template quotes.
     */
    private static final Set<String> replaceDimSets = Sets.newHashSet("Entity", "BudgetPeriod", "DataType", "Version");

    private static final Log log = LogFactory.getLog(ExamineCheckRangeUtils.class);

    /**
     * 获取报表的审核范围(列表)
     *
     * @return ReportCheckRange
     */
    public static List<ReportCheckRange> getReportCheckRange(ReportCheckRangeRequest args) {
        // Results are appended one per report process row that yields at least one check range, in
        // request order and then in the order the query returns rows. A request or row that fails
        // a check is skipped silently rather than reported.
        List<ReportCheckRange> result = new ArrayList<ReportCheckRange>();
        log.info("getReportCheckRange:{}", JSONObject.toJSONString(args));

        //1. 参数校验
        if (args == null || CollectionUtils.isEmpty(args.getReportList()) || IDUtils.isNull(args.getModel())) {
            // An empty list, never null, is returned when the request, its report list or its
            // model id is missing.
            return result;
        }

        // Parsed template models are shared by all requests and rows of this call and keyed by
        // template id, so each template's JSON is parsed and its base info loaded once;
        // templateIds mirrors the key set and decides cache hits.
        Map<Long, ITemplateModel> templateModelsMap = new HashMap<Long, ITemplateModel>(16);
        Set<Long> templateIds = new HashSet<Long>(16);

        IModelCacheHelper modelCacheHelper = null;
        MemberPropCache memberPropCache = null;

        Long oldTaskprocessId = 0L;
        Long modelId = args.getModel();
        // orgViewid lives outside the request loop, so when a request's scheme or task list can't
        // be loaded it keeps the view resolved for an earlier request, or 0 for the first one.
        Long orgViewid = 0L;
        // Both caches are fetched once for the model and reused for every request and row below.
        modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        //2. 遍历获取报表的审核范围
        for (SchemeOrTaskReqeust request : args.getReportList()) {
            Integer processType = request.getReportProcessType();
            Long taskProcessId = request.getTaskProcessId();
            Long approveBillId = request.getApproveBillId();
            java.util.List<Long> reportIds = request.getReportProcessId();
            // A request is skipped when it has no report process ids or lacks its task process id
            // or process type.
            if (CollectionUtils.isEmpty(reportIds) || taskProcessId == null || processType == null || modelId == null) {
                continue;
            }
            //3. 查询任务组织视图
            Long taskProcess = IDUtils.toLong(taskProcessId);
            if (!taskProcess.equals(oldTaskprocessId)) {
                // Report-type processes take the org view from the scheme referenced by the
                // eb_schemeassign record. Every other process type reads it from the orgview of
                // the eb_tasklist record. A missing record or reference leaves orgViewid
                // unchanged.
                if (ProcessTypeEnum.REPORT.getIndex() == processType.intValue()) {
                    DynamicObject reportAssign = BusinessDataServiceHelper.loadSingle(taskProcessId,
                            "eb_schemeassign");
                    if (reportAssign != null) {
                        DynamicObject scheme = reportAssign.getDynamicObject("scheme");
                        if (scheme != null) {
                            orgViewid = scheme.getLong("orgview.id");
                        }
                    }

                } else {
                    DynamicObject taskList = BusinessDataServiceHelper.loadSingle(taskProcessId,
                            "eb_tasklist");
                    if (taskList != null) {
                        DynamicObject orgview = taskList.getDynamicObject("orgview");
                        if (orgview != null) {
                            orgViewid = orgview.getLong("id");
                        }
                    }
                }
            }

            // Variable values are resolved once per request from its process type and task
            // process, and feed every member, page and relation resolution for that request's
            // rows.
            Map<String, Map<String, String>> varValues = ReportVarUtil.getVarValues(processType, modelId, taskProcess);
            //4.遍历上报记录，获取填报日期对应的维度成员
            String selectFields =
                    "id,template.id,template.name,template.number,template.dataunit,template.model.id,"
                            + "template.dataset.businessmodel.id,template.dataset.id,template.varbaseforeb,"
                            + "template.templateCatalog.id,template.isreadonly,template.isrelation,template.floatcalculate,template.data,entity.id,period.id,datatype.id,version.id";
            // A single query loads all report process rows of the request. It fetches the template
            // fields getTemplateBaseInfo reads, plus the report's entity, period, data type and
            // version ids.
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(
                    "eb_reportprocess", selectFields,
                    new QFilter[]{new QFilter("id", "in", reportIds)});

            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                if (dynamicObject == null) continue;

                long templateId = dynamicObject.getLong("template.id");
                // Rows without a template id produce no result.
                if (IDUtils.isNull(templateId)) continue;
                ITemplateModel templateModel;

                //5. 将template.data 转成对象 ITemplatemodel
                if (templateIds.contains(templateId)) {
                    templateModel = templateModelsMap.get(templateId);
                } else {
                    String data = dynamicObject.getString("template.data");
                    // Rows whose template has no stored JSON are skipped and nothing is cached, so
                    // a later row with the same template reads it again.
                    if (StringUtils.isEmpty(data)) {
                        continue;
                    }
                    if (StringUtils.isNotEmpty(data)) {
                        templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
                    } else {
                        templateModel = TemplateFactory.buildTemplateModel();
                    }
                    // 存放基础信息
                    templateModel.setTemplateBaseInfo(getTemplateBaseInfo(dynamicObject));
                    templateModel.initDimensionViewsFromDataSet();
                    templateModelsMap.put(templateId, templateModel);
                    templateIds.add(templateId);
                }

                // The dataset's dimensions decide which keys every area map ends up with. viewIds
                // maps a dimension number to the view id the dataset uses for it, and is read only
                // for the single-member leaf test.
                Long datasetID = templateModel.getTemplateBaseInfo().getDatasetID();
                java.util.List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetID);
                Map<String, Long> viewIds = modelCacheHelper.getViewsByDataSet(datasetID);

                // These report ids replace the template's page members for Entity, BudgetPeriod,
                // DataType and Version in getPageMems. allDimMems holds the member numbers the
                // template quotes per dimension, resolved with the variable values and the
                // request's includeNotLeaf flag.
                Long reportOrgId = dynamicObject.getLong("entity.id");
                Long reportPeriodId = dynamicObject.getLong("period.id");
                Long reportDatatypeId = dynamicObject.getLong("datatype.id");
                Long reportVersionId = dynamicObject.getLong("version.id");
                //6. 获取模板维度成员
                Map<String, Collection<String>> allDimMems = templateModel.retrieveQuoteMembersWithChildren(
                        modelCacheHelper.getModelobj().getId(), memberPropCache, varValues, args.getIncludeNotLeaf());
                //7. 获取页签上值得成员
                Map<String, java.util.Collection<String>> pageDims = getPageMems(orgViewid, reportOrgId, reportPeriodId,
                        reportDatatypeId, reportVersionId, modelCacheHelper, allDimMems, templateModel,
                        args.getIncludeNotLeaf());

                //8. 获取模板审核范围
                Member orgMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewid, reportOrgId);
                // orgMember is the report's entity in the task's org view. It is dereferenced
                // without a null check, so an entity missing from that view ends the whole call
                // with an exception. Its getAllMembers numbers feed addFloatRelationList below.
                List<Member> allMembers = orgMember.getAllMembers();
                Set<String> entityNumberSet = allMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());

                // mapList collects this row's check ranges, and i numbers them from 0 in the order
                // they are added; dropped areas don't consume a number.
                List<CheckRange> mapList = new ArrayList<>(16);
                int i = 0;
                // A new FixReportUtils per row carries the current org's number and long number
                // for its scope and relation methods. floatMemberMap is the per-dimension member
                // set getMemberByTemplateScope returns for this template, page members and flag.
                // It is consulted only for areas whose getFloatOnWhere is 0.
                FixReportUtils fixReportUtils =  new FixReportUtils();
                fixReportUtils.setCurrentOrgNumber(orgMember.getNumber());
                fixReportUtils.setCurrentOrgLongNumber(orgMember.getLongNumber());
                Map<String, Set<String>> floatMemberMap =
                        fixReportUtils.getMemberByTemplateScope(null,
                        templateModel, memberPropCache, pageDims, varValues, args.getIncludeNotLeaf());
                // Relations are looked up below by an area's getAreaRange for fixed templates and
                // by the key "dynamic" for the others.
                Map<String, List<ReportRelation>> reportRelationMap = templateModel.getReportRelationList(modelCacheHelper.getModelobj().getId(), memberPropCache, varValues);

                //若是固定表,可能有多个固定取值
                if (templateModel instanceof FixTemplateModel) {
                    // The manager gets process id, variable flag and process type before
                    // initModelObj and buildReportManager. Of it only getDimemsionViews is used
                    // afterwards, as the views stored in each check range.
                    IEbSpreadManager spreadManager = null;
                    spreadManager = new FixSpreadManager();
                    spreadManager.setProcessId(taskProcessId);
                    spreadManager.setVarFlagStr("1");
                    spreadManager.setProcessType(
                            ProcessTypeEnum.getProcessTypeByIndex(processType).getNumber());
                    spreadManager.initModelObj(templateModel);
                    spreadManager.buildReportManager(templateModel);


                    FixTemplateModel fixTemplateModel = (FixTemplateModel) templateModel;
                    // Float relations are added into reportRelationMap, given the entity numbers
                    // under the reporting org, before any area reads its relations from that map.
                    fixReportUtils.addFloatRelationList(null, fixTemplateModel, reportRelationMap, entityNumberSet);

                    for (IMultiAreaSetting multiAreaSetting : fixTemplateModel.getAreaRanges()) {

                        // entityList gathers the Entity member numbers fixed (non-float) on the
                        // area's float partitions. They are added back to the Entity float scope
                        // below, so these entities survive the intersection even outside the
                        // submitter's range.
                        List<String> entityList = new ArrayList<>(16);
                        if (multiAreaSetting.getFloatInfos() != null && multiAreaSetting.getFloatInfos().size() > 0) {
                            for (MultiAreaSetting.FloatInfo floatInfo : multiAreaSetting.getFloatInfos()) {
                                if (floatInfo.getPartition() == null) {
                                    continue;
                                }
                                for (IRowColDimensionEntry defaultRowColDimensionEntry : floatInfo.getPartition().getRowColDimensionEntries()) {
                                    if(!defaultRowColDimensionEntry.isFloat()){
                                        if(SysDimensionEnum.Entity.getNumber().equals(defaultRowColDimensionEntry.getDimension().getNumber())){
                                            entityList.addAll(defaultRowColDimensionEntry.getMembers().stream().map(x->x.getNumber()).collect(Collectors.toList()));
                                        }
                                    }
                                }
                            }
                        }

                        // areaIndex, the area's start, selects the area's row and column members
                        // and its dimension view; the relation lookup at the end uses getAreaRange
                        // instead.
                        String areaIndex = multiAreaSetting.getAreaRangeStart();
                        Map<String, Set<String>> areaMemberMap = Maps.newHashMapWithExpectedSize(allDimMems.size());

                        Map<String, Collection<kd.epm.eb.common.model.Member>> areaRowColMembers =
                                fixTemplateModel.retrieveRowColMembersWithScope(areaIndex);
                        // An area with no row or column members produces no check range.
                        if(MapUtils.isEmpty(areaRowColMembers)){
                            continue;
                        }
                        // Each dimension on the area's rows and columns gets a set of concrete
                        // member numbers. Property-type entries expand to the members that
                        // reference that property's long number. Other entries are resolved
                        // against varValues and then expanded by their range.
                        for (Map.Entry<String, Collection<kd.epm.eb.common.model.Member>> entry : areaRowColMembers.entrySet()) {
                            Set<String> areaMembers = new HashSet<>(16);
                            for (kd.epm.eb.common.model.Member member : entry.getValue()) {
                                if (RangeF7PropertyCataEnum.Property.getIndex().equals(member.getType())) {
                                    Set<String> refMembers =
                                            memberPropCache.getRefMembersByLongNumber(entry.getKey(),
                                                    member.getLongNumber());
                                    if (CollectionUtils.isNotEmpty(refMembers)) {
                                        areaMembers.addAll(refMembers);
                                    }
                                } else {
                                    String realDimByVar = ReportVarUtil.getRealDimByVar(templateModel.getModelId(),
                                            member.getNumber(), entry.getKey(), varValues);
                                    // Ranged entries are expanded in the area's dimension view.
                                    // When non-leaf members are excluded, only leaf members of the
                                    // expansion are kept, and a null result adds nothing.
                                    if (RangeEnum.ONLY.getIndex() != member.getRange()) {
                                        Long dimensionViewId =
                                                DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(),
                                                        datasetID, entry.getKey(), areaIndex);
                                        List<Member> cacheMems = modelCacheHelper.getMember(entry.getKey(),
                                                dimensionViewId, realDimByVar, member.getRange());
                                        if (cacheMems != null) {
                                            if (!args.getIncludeNotLeaf()) {
                                                Set<String> collect =
                                                        cacheMems.stream().filter(x -> x.isLeaf()).collect(Collectors.toList())
                                                                .stream().map(x -> x.getNumber()).collect(Collectors.toSet());

                                                areaMembers.addAll(collect);
                                            } else {
                                                areaMembers.addAll(
                                                        cacheMems.stream().map(BaseCache::getNumber).collect(
                                                                Collectors.toSet()));
                                            }
                                        }
                                    } else {
                                        //单一成员
                                        if(!args.getIncludeNotLeaf()){

                                            // A single member is looked up in the dataset's view
                                            // only to test that it is a leaf; one that isn't found
                                            // or isn't a leaf is dropped. With non-leaves included
                                            // it is added without any lookup.
                                            Member member1 = modelCacheHelper.getMember(entry.getKey(), viewIds.get(entry.getKey()), realDimByVar);
                                            if(member1!=null){
                                                if(member1.isLeaf()){
                                                    areaMembers.add(realDimByVar);
                                                }
                                            }
                                        }else{
                                            areaMembers.add(realDimByVar);
                                        }
                                    }
                                }
                            }
                            // The set stored here is the same object the float filter below
                            // shrinks in place.
                            areaMemberMap.put(entry.getKey(), areaMembers);
                        }

                        // Areas whose getFloatOnWhere is 0 are narrowed to floatMemberMap. An
                        // empty map drops the area, and so does any dimension left with no
                        // members.
                        if(multiAreaSetting.getFloatOnWhere()==0){

                            if(MapUtils.isEmpty(floatMemberMap)){
                                continue;
                            }
                            boolean hasEmpty = false;
                            for (Map.Entry<String, Set<String>> dim : areaMemberMap.entrySet()) {
                                Set<String> _members = floatMemberMap.get(dim.getKey());
                                Set<String> memNumbers = dim.getValue();
                                // Dimensions the float scope doesn't mention keep their area
                                // members unchanged.
                                if (_members == null) {
                                    continue;
                                }
                                Set<String> temp = new HashSet<>(_members.size());
                                temp.addAll(_members);
                                // For Entity the float scope is first cut to the members getMember
                                // returns for the submitting org with RangeEnum.ALL, keeping only
                                // leaves when non-leaves are excluded. An org not found in the
                                // view skips the cut.
                                if (SysDimensionEnum.Entity.getNumber().equals(dim.getKey())) {
                                    Long dimensionViewId =
                                            DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(),
                                                    datasetID, dim.getKey(), areaIndex);
                                    Member submitMember =
                                            modelCacheHelper.getMember(dim.getKey(), dimensionViewId, reportOrgId);
                                    if (submitMember != null) {
                                        if(args.getIncludeNotLeaf()){
                                            Set<String> members = modelCacheHelper.getMember(dim.getKey(), dimensionViewId,
                                                    submitMember.getNumber(), RangeEnum.ALL.getIndex()).stream().
                                                    map(BaseCache::getNumber).collect(Collectors.toSet());

                                            temp.retainAll(members);
                                        }else{
                                            Set<String> members = modelCacheHelper.getMember(dim.getKey(), dimensionViewId,
                                                    submitMember.getNumber(), RangeEnum.ALL.getIndex()).stream()
                                                    .filter(x->x.isLeaf())
                                                    .collect(Collectors.toSet()).stream()
                                                    .map(BaseCache::getNumber)
                                                    .collect(Collectors.toSet());

                                            temp.retainAll(members);
                                        }
                                    }
                                    // The fixed partition entities are added back after the cut,
                                    // so they stay in scope.
                                    temp.addAll(entityList);
                                }
                                // Example: area Account {A1, A2, A3} against float scope {A2, A4}
                                // keeps {A2}. Area Entity {E1, E2}, float scope {E1, E3},
                                // submitter range {E1, E2} and partition entity E2 give temp {E1,
                                // E2}, so Entity stays {E1, E2}. An area Account of {A1} would
                                // empty and drop the whole area.
                                memNumbers.retainAll(temp);
                                if (memNumbers.isEmpty()) {
                                    hasEmpty = true;
                                    break;
                                }
                            }
                            if (hasEmpty) {
                                continue;
                            }
                        }


                        // Every dataset dimension missing from the area is filled from page
                        // members first, then template-quoted members, then the dimension's none
                        // member, so each check range has a key for each dataset dimension.
                        for (Dimension dimension : dimensionList) {

                            String dimNumber = dimension.getNumber();
                            if (areaMemberMap.containsKey(dimNumber)) {
                                continue;
                            }
                            if (pageDims.containsKey(dimNumber)) {
                                // Page sets are copied so each range owns its set and pageDims is
                                // shared by no range.
                                areaMemberMap.put(dimNumber, new HashSet<>(pageDims.get(dimNumber)));
                                continue;
                            }

                            //如果各个值都没有指定(行,列,浮动), 给默认的无成员
                            java.util.Collection<String> strings = allDimMems.get(dimNumber);
                            if (CollectionUtils.isEmpty(strings)) {
                                areaMemberMap.put(dimNumber, Sets.newHashSet(dimension.getNoneNumber()));
                                continue;
                            }

                            areaMemberMap.put(dimNumber, new HashSet<>(strings));
                        }
                        // The area's relations are read under its getAreaRange key; a null
                        // relation map leaves the range without relations.
                        mapList.add(new CheckRange(i++, spreadManager != null ? spreadManager.getDimemsionViews() : null, areaMemberMap,
                                reportRelationMap == null ? null : reportRelationMap.get(multiAreaSetting.getAreaRange())));
                    }

                } else {
                    // Non-fixed templates use an EbSpreadManager, which needs a one-sheet book set
                    // before buildReportManager.
                    IEbSpreadManager spreadManager = null;

                    spreadManager = new EbSpreadManager();
                    spreadManager.setProcessId(taskProcessId);
                    spreadManager.setVarFlagStr("1");
                    spreadManager.setProcessType(
                            ProcessTypeEnum.getProcessTypeByIndex(processType).getNumber());
                    spreadManager.initModelObj(templateModel);
                    IEBook ieBook = new EBook(new String[]{"Sheet1"});
                    spreadManager.setEbook(ieBook);
                    spreadManager.buildReportManager(templateModel);

                    // No float filtering applies here. A dimension takes page members, else
                    // template-quoted members. A dimension with neither gets its none member when
                    // non-leaves are included, otherwise an empty set; the fixed branch always
                    // uses the none member.
                    Map<String, Set<String>> areaMemberMap = Maps.newHashMapWithExpectedSize(allDimMems.size());
                    for (Dimension dimension : dimensionList) {
                        String dimNumber = dimension.getNumber();
                        if (pageDims.containsKey(dimNumber)) {
                            areaMemberMap.put(dimNumber, new HashSet<>(pageDims.get(dimNumber)));
                            continue;
                        }

                        //如果各个值都没有指定(行,列,浮动), 给默认的无成员
                        java.util.Collection<String> strings = allDimMems.get(dimNumber);
                        if (CollectionUtils.isEmpty(strings)) {
                            if(args.getIncludeNotLeaf()){
                                areaMemberMap.put(dimNumber, Sets.newHashSet(dimension.getNoneNumber()));
                            }else {
                                // 不含非明细时非明细成员应该取为空
                                areaMemberMap.put(dimNumber, new HashSet<>(16));
                            }
                            continue;
                        }
                        areaMemberMap.put(dimNumber, new HashSet<>(strings));
                    }
                    // The single range keeps index 0 and takes the relations stored under
                    // "dynamic".
                    CheckRange dynamic =
                            new CheckRange(i, spreadManager != null ? spreadManager.getDimemsionViews() : null, areaMemberMap);
                    dynamic.setRelationList(reportRelationMap == null ? null : reportRelationMap.get("dynamic"));
                    mapList.add(dynamic);
                }

                // A fixed template whose areas were all dropped yields no result for this row.
                if (CollectionUtils.isEmpty(mapList)) {
                    continue;
                }
                // Each result is marked cartesian. Its dimension relation map is derived from the
                // model, the template's business model and the relation ids loaded by
                // getTemplateBaseInfo.
                ReportCheckRange reportCheckRange = new ReportCheckRange();
                reportCheckRange.setDatasetId(templateModel.getTemplateBaseInfo().getDatasetID());
                reportCheckRange.setTemplateId(templateModel.getTemplateBaseInfo().getId());
                reportCheckRange.setReportProcessId(dynamicObject.getLong("id"));
                reportCheckRange.setCartesian(Boolean.TRUE);
                reportCheckRange.setCheckRangeList(mapList);
                reportCheckRange.setBizModelId(templateModel.getTemplateBaseInfo().getBizModel());
                reportCheckRange.setCurrPeriodId(reportPeriodId);
                reportCheckRange.setDimRelList(templateModel.getTemplateBaseInfo().getDimRelations());
                reportCheckRange.setDimRelMap(DimensionRelationUtils.getRelationMap(modelId, reportCheckRange.getBizModelId(),
                        reportCheckRange.getDimRelList()));
                // approveBillId is copied only when the request carries one.
                if (approveBillId != null) {
                    reportCheckRange.setApproveBillId(approveBillId);
                }
                result.add(reportCheckRange);
            }
        }
        return result;
    }

    /**
     * Builds the check range of one report from a template model and spread manager the caller has
     * already prepared, and returns an empty list or a list with one entry. It queries no report
     * rows and creates no spread manager; the org view, submitting entity and variable values come
     * in as arguments.
     */
    public static List<ReportCheckRange> parseRptExamineScope(Long reportPeriodId, Long reportDatatypeId,
                                                              Long reportVersionId,
                                                              Long orgViewId,
                                                              IModelCacheHelper modelCacheHelper,
                                                              MemberPropCache memberPropCache,
                                                              Long currentSubmitEntityId,
                                                              Long reportProcessId,
                                                              Map<String, Map<String, String>> varValues,
                                                              ITemplateModel templateModel,
                                                              IEbSpreadManager spreadManager) {


        List<ReportCheckRange> result = new ArrayList<ReportCheckRange>(16);
        // Both the template and the spread manager are required, because every range stores the
        // manager's dimension views.
        if (templateModel == null || spreadManager == null) {
            return result;
        }

        Long datasetID = templateModel.getTemplateBaseInfo().getDatasetID();
        java.util.List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetID);
        //7. 获取页签上值得成员
        Map<String, java.util.Collection<String>> allDimMems = templateModel
                .retrieveQuoteMembersWithChildren(modelCacheHelper.getModelobj().getId(),
                        memberPropCache, varValues, Boolean.TRUE);
        // Page and quoted members are computed with includeNotLeaf TRUE, so Entity, period, data
        // type and version keep their non-leaf members.
        Map<String, java.util.Collection<String>> pageDims = getPageMems(orgViewId, currentSubmitEntityId, reportPeriodId,
                reportDatatypeId, reportVersionId, modelCacheHelper, allDimMems, templateModel, Boolean.TRUE);

        //8. 获取模板审核范围
        Member orgMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, currentSubmitEntityId);
        // As in getReportCheckRange, a submitting entity missing from the org view makes this
        // throw instead of returning an empty list.
        List<Member> allMembers = orgMember.getAllMembers();
        Set<String> entityNumberSet = allMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
        List<CheckRange> mapList = new ArrayList<>(16);
        int i = 0;
        FixReportUtils fixReportUtils =  new FixReportUtils();
        fixReportUtils.setCurrentOrgNumber(orgMember.getNumber());
        fixReportUtils.setCurrentOrgLongNumber(orgMember.getLongNumber());
        Map<String, Set<String>> floatMemberMap = fixReportUtils
                .getMemberByTemplateScope(null, templateModel, memberPropCache, pageDims, varValues, Boolean.TRUE);
        Map<String, List<ReportRelation>> reportRelationMap =
                templateModel.getReportRelationList(modelCacheHelper.getModelobj().getId(),
                        memberPropCache, varValues);

        //若是固定表,可能有多个固定取值
        if (templateModel instanceof FixTemplateModel) {
            FixTemplateModel fixTemplateModel = (FixTemplateModel) templateModel;
            // Float relations are merged into reportRelationMap before any area reads them.
            fixReportUtils.addFloatRelationList(null, fixTemplateModel, reportRelationMap, entityNumberSet);


            for (IMultiAreaSetting multiAreaSetting : fixTemplateModel.getAreaRanges()) {
                // Fixed Entity members from the area's float partitions, added back after the
                // Entity cut below.
                List<String> entityList = new ArrayList<>(16);
                if (multiAreaSetting.getFloatInfos() != null && multiAreaSetting.getFloatInfos().size() > 0) {
                    for (MultiAreaSetting.FloatInfo floatInfo : multiAreaSetting.getFloatInfos()) {
                        if (floatInfo.getPartition() == null) {
                            continue;
                        }
                        for (IRowColDimensionEntry defaultRowColDimensionEntry : floatInfo.getPartition().getRowColDimensionEntries()) {
                            if(!defaultRowColDimensionEntry.isFloat()){
                                if(SysDimensionEnum.Entity.getNumber().equals(defaultRowColDimensionEntry.getDimension().getNumber())){
                                    entityList.addAll(defaultRowColDimensionEntry.getMembers().stream().map(IBaseEntry::getNumber).collect(Collectors.toList()));
                                }
                            }
                        }
                    }
                }

                String areaIndex = multiAreaSetting.getAreaRangeStart();

                Map<String, Set<String>> areaMemberMap = Maps.newHashMapWithExpectedSize(allDimMems.size());
                Map<String, Collection<kd.epm.eb.common.model.Member>> areaRowColMembers =
                        fixTemplateModel.retrieveRowColMembersWithScope(areaIndex);
                // Areas without row or column members are skipped and don't consume an index.
                if(MapUtils.isEmpty(areaRowColMembers)){
                    continue;
                }
                // Member expansion matches getReportCheckRange with non-leaves included. Property
                // entries expand by long number, ranged entries keep every expanded member, and
                // single members are added without a lookup.
                for (Map.Entry<String, Collection<kd.epm.eb.common.model.Member>> entry : areaRowColMembers.entrySet()) {
                    Set<String> areaMembers = new HashSet<>(16);
                    for (kd.epm.eb.common.model.Member member : entry.getValue()) {
                        if (RangeF7PropertyCataEnum.Property.getIndex().equals(member.getType())) {
                            Set<String> refMembers =
                                    memberPropCache.getRefMembersByLongNumber(entry.getKey(),
                                            member.getLongNumber());
                            if (CollectionUtils.isNotEmpty(refMembers)) {
                                areaMembers.addAll(refMembers);
                            }
                        } else {
                            String realDimByVar = ReportVarUtil.getRealDimByVar(templateModel.getModelId(),
                                    member.getNumber(), entry.getKey(), varValues);
                            if (RangeEnum.ONLY.getIndex() != member.getRange()) {
                                Long dimensionViewId =
                                        DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), datasetID,
                                                entry.getKey(), areaIndex);
                                List<Member> cacheMems = modelCacheHelper.getMember(entry.getKey(), dimensionViewId,
                                        realDimByVar, member.getRange());
                                if (cacheMems != null) {
                                    areaMembers
                                            .addAll(cacheMems.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                                }
                            } else {
                                areaMembers.add(realDimByVar);
                            }
                        }
                    }
                    areaMemberMap.put(entry.getKey(), areaMembers);
                }

                // The same float narrowing applies. An empty float map or any dimension emptied by
                // the intersection drops the area.
                if(multiAreaSetting.getFloatOnWhere()==0){
                    if(MapUtils.isEmpty(floatMemberMap)){
                        continue;
                    }
                    boolean hasEmpty = false;

                    for (Map.Entry<String, Set<String>> dim : areaMemberMap.entrySet()) {
                        Set<String> _members = floatMemberMap.get(dim.getKey());
                        Set<String> memNumbers = dim.getValue();
                        if (_members == null) {
                            continue;
                        }
                        Set<String> temp = new HashSet<>(_members.size());
                        temp.addAll(_members);

                        if (SysDimensionEnum.Entity.getNumber().equals(dim.getKey())) {
                            Long dimensionViewId =
                                    DimensionViewServiceHelper
                                            .getViewId(templateModel.getDimemsionViews(), datasetID, dim.getKey(),
                                                    areaIndex);
                            Member submitMember =
                                    modelCacheHelper.getMember(dim.getKey(), dimensionViewId, currentSubmitEntityId);
                            // The Entity cut keeps all members the submitting org's RangeEnum.ALL
                            // lookup returns, with no leaf filter.
                            if (submitMember != null) {
                                Set<String> members = modelCacheHelper.getMember(dim.getKey(), dimensionViewId,
                                        submitMember.getNumber(), RangeEnum.ALL.getIndex()).stream()
                                        .map(BaseCache::getNumber).collect(Collectors.toSet());

                                temp.retainAll(members);
                            }
                            temp.addAll(entityList);
                        }

                        // Shrinks the set already stored in areaMemberMap in place.
                        memNumbers.retainAll(temp);

                        if (memNumbers.isEmpty()) {
                            hasEmpty = true;
                            break;
                        }
                    }
                    if (hasEmpty) {
                        continue;
                    }
                }


                // Missing dimensions are filled from page members, then quoted members, then the
                // none member.
                for (Dimension dimension : dimensionList) {

                    String dimNumber = dimension.getNumber();
                    if (areaMemberMap.containsKey(dimNumber)) {
                        continue;
                    }
                    if (pageDims.containsKey(dimNumber)) {
                        areaMemberMap.put(dimNumber, new HashSet<>(pageDims.get(dimNumber)));
                        continue;
                    }

                    //如果各个值都没有指定(行,列,浮动), 给默认的无成员
                    java.util.Collection<String> strings = allDimMems.get(dimNumber);
                    if (CollectionUtils.isEmpty(strings)) {
                        areaMemberMap.put(dimNumber, Sets.newHashSet(dimension.getNoneNumber()));
                        continue;
                    }

                    areaMemberMap.put(dimNumber, new HashSet<>(strings));
                }
                // Only surviving areas are numbered, from 0 upward, and take the relations under
                // their getAreaRange key.
                mapList.add(new CheckRange(i++, spreadManager.getDimemsionViews(), areaMemberMap,
                        reportRelationMap == null ? null : reportRelationMap.get(multiAreaSetting.getAreaRange())));
            }
        } else {
            // The non-fixed range always falls back to the none member, because non-leaves are
            // included here.
            Map<String, Set<String>> areaMemberMap = Maps.newHashMapWithExpectedSize(allDimMems.size());

            for (Dimension dimension : dimensionList) {
                String dimNumber = dimension.getNumber();
                if (pageDims.containsKey(dimNumber)) {
                    areaMemberMap.put(dimNumber, new HashSet<>(pageDims.get(dimNumber)));
                    continue;
                }

                //如果各个值都没有指定(行,列,浮动), 给默认的无成员
                java.util.Collection<String> strings = allDimMems.get(dimNumber);
                if (CollectionUtils.isEmpty(strings)) {
                    areaMemberMap.put(dimNumber, Sets.newHashSet(dimension.getNoneNumber()));
                    continue;
                }
                areaMemberMap.put(dimNumber, new HashSet<>(strings));
            }
            // The single range keeps index 0 and the "dynamic" relations.
            CheckRange dynamic = new CheckRange(i, spreadManager.getDimemsionViews(), areaMemberMap);
            dynamic.setRelationList(reportRelationMap == null ? null : reportRelationMap.get("dynamic"));
            mapList.add(dynamic);
        }

        // A fixed template whose areas were all dropped gives an empty list.
        if (CollectionUtils.isEmpty(mapList)) {
            return result;
        }
        ReportCheckRange reportCheckRange = new ReportCheckRange();
        reportCheckRange.setDatasetId(templateModel.getTemplateBaseInfo().getDatasetID());
        reportCheckRange.setTemplateId(templateModel.getTemplateBaseInfo().getId());
        reportCheckRange.setReportProcessId(reportProcessId);
        reportCheckRange.setCartesian(Boolean.TRUE);
        reportCheckRange.setCheckRangeList(mapList);
        reportCheckRange.setBizModelId(templateModel.getTemplateBaseInfo().getBizModel());
        reportCheckRange.setCurrPeriodId(reportPeriodId);
        reportCheckRange.setDimRelList(templateModel.getTemplateBaseInfo().getDimRelations());
        // The model id comes from the cache helper's model object, since this method takes no
        // model id argument.
        reportCheckRange.setDimRelMap(DimensionRelationUtils.getRelationMap(modelCacheHelper.getModelobj().getId(),
                reportCheckRange.getBizModelId(),
                reportCheckRange.getDimRelList()));
        result.add(reportCheckRange);
        return result;
    }

    /**
     * For each page dimension of the template, returns the member numbers a check should use.
     * Entity, BudgetPeriod, DataType and Version take the report's own org, period, data type and
     * version; other dimensions keep what allDimMems holds. A template with no page entries gives
     * an empty map.
     */
    public static Map<String, Collection<String>> getPageMems(Long orgViewId, Long orgId,
                                                              Long yearPeriodId, Long dataTypeId,
                                                              Long versionId,
                                                              IModelCacheHelper modelCache,
                                                              Map<String, java.util.Collection<String>> allDimMems,
                                                              ITemplateModel templateModel,
                                                              Boolean includeNotLeaf) {
        Map<String, Collection<String>> pageMembers = new HashMap<>(16);
        List<IPageDimensionEntry> pageMems = templateModel.getPagemembentry();
        if (pageMems == null || pageMems.size() == 0) {
            return pageMembers;
        }

        Set<String> members = null;
        for (IPageDimensionEntry pageMem : pageMems) {
            String dimKey = pageMem.getDimension().getNumber();
            // Only the four dimensions in replaceDimSets are recomputed; each case below stores
            // its result under the page dimension's number.
            if (replaceDimSets.contains(dimKey)) {
                switch (dimKey) {
                    case "Entity": {
                        // The org is looked up in the given org view and expanded with
                        // RangeEnum.ONLY. When non-leaves are excluded, only leaf members of that
                        // expansion are kept, so a non-leaf org yields an empty set.
                        Member member = modelCache.getMember(dimKey, orgViewId, orgId);
                        if (member != null) {
                            if (!includeNotLeaf) {
                                List<Member> member1 =
                                        modelCache.getMember(dimKey, orgViewId, member.getNumber(), RangeEnum.ONLY.getIndex());
                                members = member1.stream()
                                        .filter(x -> x.isLeaf())
                                        .collect(Collectors.toList()).stream()
                                        .map(x -> x.getNumber()).collect(Collectors.toSet());
                            } else {
                                members = modelCache.getMember(dimKey, orgViewId, member.getNumber(), RangeEnum.ONLY.getIndex()).stream().
                                        map(BaseCache::getNumber).collect(Collectors.toSet());
                            }
                        }
                        pageMembers.put(dimKey, members);
                        break;
                    }
                    case "BudgetPeriod":
                        // The period is looked up by id with a null view and expanded with
                        // RangeEnum.ALL, keeping only leaves when non-leaves are excluded. The
                        // member isn't null-checked, so an unknown period id throws.
                        Member member = modelCache.getMember(dimKey, null, yearPeriodId);
                        if (!includeNotLeaf) {
                            List<Member> member1 =
                                    modelCache.getMember(dimKey, null, member.getNumber(), RangeEnum.ALL.getIndex());
                            members = member1.stream()
                                    .filter(x -> x.isLeaf())
                                    .collect(Collectors.toList()).stream()
                                    .map(x -> x.getNumber()).collect(Collectors.toSet());
                        } else {
                            members = modelCache.getMember(dimKey, null, member.getNumber(), RangeEnum.ALL.getIndex()).stream().
                                    map(BaseCache::getNumber).collect(Collectors.toSet());
                        }
                        pageMembers.put(dimKey, members);
                        break;
                    case "DataType": {
                        // Data type is a single member. When non-leaves are excluded, a non-leaf
                        // data type becomes an empty set, so a check on it covers nothing. An
                        // unknown id throws.
                        Member member2 = modelCache.getMember(dimKey, null, dataTypeId);
                        if (!includeNotLeaf) {
                            if (member2.isLeaf()) {
                                pageMembers.put(dimKey, Sets.newHashSet(member2.getNumber()));
                            } else {
                                //未勾选含非明细且成员为非明细时，维度成员取为空
                                pageMembers.put(dimKey, new HashSet<>(16));
                            }
                        } else {
                            pageMembers.put(dimKey, Sets.newHashSet(member2.getNumber()));
                        }
                        break;
                    }
                    case "Version": {
                        // Version follows the same single-member rule as data type; a non-leaf
                        // version with non-leaves excluded becomes an empty set.
                        Member member2 = modelCache.getMember(dimKey, null, versionId);
                        if (!includeNotLeaf) {
                            if (member2.isLeaf()) {
                                pageMembers.put(dimKey, Sets.newHashSet(member2.getNumber()));
                            } else {
                                //未勾选含非明细且成员为非明细时，维度成员取为空
                                pageMembers.put(dimKey, new HashSet<>(16));
                            }
                        } else {
                            pageMembers.put(dimKey, Sets.newHashSet(member2.getNumber()));
                        }
                        break;
                    }
                    default:
                }
            } else {
                // Other page dimensions reuse the template's quoted collection by reference, not
                // as a copy. A dimension absent from allDimMems is stored with a null value.
                pageMembers.put(dimKey, allDimMems.get(dimKey));
            }
        }
        return pageMembers;
    }

    /**
     * Copies the template fields queried from eb_reportprocess into a new BgTemplate; the three
     * boolean flags are stored as the strings "1" or "0".
     */
    public static BgTemplate getTemplateBaseInfo(DynamicObject dyna) {
        BgTemplate templateBaseInfo = new BgTemplate();
        templateBaseInfo.setId(dyna.getLong("template.id"));
        templateBaseInfo.setName(dyna.getString("template.name"));
        templateBaseInfo.setNumber(dyna.getString("template.number"));
        templateBaseInfo.setDataunit(dyna.getString("template.dataunit"));
        templateBaseInfo.setModelID(dyna.getLong("template.model.id"));
        templateBaseInfo.setCatalog(dyna.getLong("template.templateCatalog.id"));
        templateBaseInfo.setBizModel(dyna.getLong("template.dataset.businessmodel.id"));
        templateBaseInfo.setDatasetID(dyna.getLong("template.dataset.id"));
        templateBaseInfo.setVarBase(dyna.getString("template.varbaseforeb"));
        templateBaseInfo.setIsReadOnly(dyna.getBoolean("template.isreadonly") ? "1" : "0");
        templateBaseInfo.setIsDimRelation(dyna.getBoolean("template.isrelation") ? "1" : "0");

        templateBaseInfo.setFloatcalculate(dyna.getBoolean("template.floatcalculate") ? "1" : "0");


        // Dimension relation ids come from a cached load of the template entity by id: each
        // dimrelationinfo2 entry maps to its fbasedataid_id. If the entity isn't found,
        // dimRelations stays unset on the returned info.
        String selectFields = "id,model,dataset.businessmodel,isrelation,dimrelationinfo2";
        DynamicObject tem =
                BusinessDataServiceHelper.loadSingleFromCache(
                        "eb_templateentity", selectFields,
                        new QFilter("id", "=", IDUtils.toLong(templateBaseInfo.getId())).toArray());

        if (tem != null) {
            DynamicObjectCollection dimrelationinfos = tem.getDynamicObjectCollection("dimrelationinfo2");
            List<Long> dimRelations =
                    dimrelationinfos.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList());
            templateBaseInfo.setDimRelations(dimRelations);
        }
        return templateBaseInfo;
    }
    
}
