/*
 * Runs a batch of report sections: it loads them, resolves their variable and parameter members to
 * concrete members, and matches each one to a report process instance by entity, version, data
 * type, period and template. It then checks each section's page dimension values against the
 * template's page range, calls the export service and returns one sheet per section or the whole
 * workbook. Errors collect in a shared map keyed by section id. A section that already has an
 * error gets no export request. The steps must run in order: parse, then build, then export.
 */
package kd.epm.eb.business.analyzeReport.execute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.analyzeReport.context.RptSectionExecContext;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.analysereport.constants.DimMemberTypeEnum;
import kd.epm.eb.common.analysereport.pojo.MemberView;
import kd.epm.eb.common.analysereport.pojo.section.MultiTypeMember;
import kd.epm.eb.common.analysereport.pojo.section.RptSection;
import kd.epm.eb.common.analysereport.pojo.section.RptSectionExecResult;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessQuoteService;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogSignHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Its only state is the error map, which all private steps read and write through getAllErrorInfo.
 */
public class RptSectionExecutor implements IRptSectionExecutor{

    private static final Log log = LogFactory.getLog(RptSectionExecutor.class);

    /** 保存所有的错误信息,key：切片ID */
    private Map<Long, String> allErrorInfo=new HashMap<>(16);

    /**
     * Each stage narrows the set of sections. Any section that fails parsing, matching or page
     * checks ends up in the result's error map rather than its tables.
     */
    @Override
    public RptSectionExecResult execute(RptSectionExecContext context) {

        // Wall-clock time of the whole run is logged at info level at the end.
        long time1 = System.currentTimeMillis();

        IModelCacheHelper modelCacheHelper = context.getModelCacheHelper();

        //1、加载切片：需要执行的切片
        Map<Long, RptSection> rptSectionMap=AnalyseReportUtil.getInstance().queryRptSection(context.getRptSectionIds());

        RptSectionExecResult result=new RptSectionExecResult();

        // With no sections loaded every stage is skipped, but any errors already in the map are
        // still copied into the result below.
        if(rptSectionMap.size()>0){

            //2、获取业务模型下的维度视图
            Map<String,Long> dimViewMap=modelCacheHelper.getViewsByBusModelIncludeBase(context.getBizModelId());

            //3、解析切片中的变量和参数，将Number转换为ID，并解析dimInfo中的## 变量
            parseRptSection(rptSectionMap, modelCacheHelper,dimViewMap,context);

            //4、构建导出报表请求实体类
            Map<Long, ReportExportDataRequest> refRptProcess = buildExportRequest(rptSectionMap, dimViewMap, modelCacheHelper);

            // Dumps the parsed sections and the requests before the export call, so what was sent
            // can be seen even if the export fails.
            handleLog(rptSectionMap, refRptProcess);

            //5、调用导出接口
            readRptWord(refRptProcess, rptSectionMap, context, result);
        }

        // The result gets a copy of the entries, not the map itself, so later writes to the
        // executor's map do not reach this result.
        if (CollectionUtils.isNotEmpty(allErrorInfo)) {
            result.getErrorSectionInfo().putAll(allErrorInfo);
        }

        long time2 = System.currentTimeMillis();
        log.info("RptSectionExec:"+(time2-time1));

        return result;
    }

    /**
     * Each dump is written only when its sign name is enabled for the "RptSectionExecutor" group,
     * which keeps large JSON out of the log by default.
     */
    private void handleLog(Map<Long, RptSection> rptSectionMap, Map<Long, ReportExportDataRequest> refRptProcess) {

        Set<String> signByGroupNum = LogSignHelper.getLogSignByGropNum("RptSectionExecutor");

        if(signByGroupNum.contains("rptSectionMap")) {
            CommonServiceHelper.handleLog(log, "rptSectionMap", SerializationUtils.toJsonString(rptSectionMap));
        }

        if(signByGroupNum.contains("refRptProcess")) {
            CommonServiceHelper.handleLog(log, "refRptProcess", SerializationUtils.toJsonString(refRptProcess));
        }
    }

    /**
     * 获取上报结果
     * @param refRptProcess
     * @param rptSectionMap
     * @param context
     * @param result
     */
    private void readRptWord(Map<Long, ReportExportDataRequest> refRptProcess,
                             Map<Long, RptSection> rptSectionMap,
                             RptSectionExecContext context, RptSectionExecResult result) {

        // This is the field's map itself, so entries put here land in allErrorInfo and reach the
        // result in execute.
        Map<Long, String> errorSectionInfo = getAllErrorInfo();
        List<ReportExportDataRequest> request=new ArrayList<>(refRptProcess.values());

        // A section that has neither a request nor an earlier error found no matching report
        // instance. An earlier, more specific error is kept rather than overwritten.
        for(RptSection rptSection:rptSectionMap.values()){
            if(!refRptProcess.containsKey(rptSection.getId()) && !errorSectionInfo.containsKey(rptSection.getId())){
                errorSectionInfo.put(rptSection.getId(), ResManager.loadResFormat("%1切片未能匹配上报表实例", "RptSectionExecutor_1", "epm-eb-business", new Object[] {rptSection.getName()}));
            }
        }

        // All requests go out in one service call. Each request's sheet name is its section
        // number, which is how sheets are matched back to sections below.
        List<Workbook> workbooks=(List<Workbook>)DispatchServiceHelper.invokeBizService("epm", "eb",
                "RptExportMService", "exportRpt", new Object[] { request, false });

        // With no workbook back, sections that had requests get neither a table nor an error
        // entry.
        if(workbooks ==null || workbooks.isEmpty()) {
            return;
        }
        // Only the first workbook is used, and it must be a streaming workbook or the cast throws.
        SXSSFWorkbook sourceBook=(SXSSFWorkbook) workbooks.get(0);
        // Sheets are looked up first in the workbook that backs the streaming one.
        Workbook workbook=sourceBook.getXSSFWorkbook();
        for(RptSection rptSection:rptSectionMap.values()){
            Sheet sheet=workbook.getSheet(rptSection.getNumber());
            // A sheet missing for a section that has no error yet means the export produced
            // nothing under that section's number.
            if(sheet ==null&& !errorSectionInfo.containsKey(rptSection.getId()) ) {
                errorSectionInfo.put(rptSection.getId(), ResManager.loadResFormat("%1切片关联的报表不存在", "RptSectionExecutor_2", "epm-eb-business", new Object[] {rptSection.getName()}));
                continue;
            }

            // When the caller wants the whole workbook, per-section sheets are not put into the
            // tables map.
            if (sheet != null &&  !context.isNeedWorkbook() ) {
                // A backing sheet with no rows reports a last row number below zero. In that case
                // the sheet of the same name in the streaming workbook is taken instead.
                if(sheet.getLastRowNum()<0){
                    sheet=sourceBook.getSheet(rptSection.getNumber());
                }

                result.getTables().put(rptSection.getId(), sheet);
            }

        }

        if(context.isNeedWorkbook()){
            result.setWorkbook( sourceBook);
        }
    }

    /**
     * 构建导出报表请求实体类
     * @param rptSectionMap
     * @param viewsByBusModel
     * @param modelCacheHelper
     * @return
     */
    private Map<Long, ReportExportDataRequest> buildExportRequest(Map<Long, RptSection> rptSectionMap,
        Map<String, Long> viewsByBusModel, IModelCacheHelper modelCacheHelper) {

        // One model id is used for every section's query and request.
        Long modelId=modelCacheHelper.getModelobj().getId();

        Map<Long, ReportExportDataRequest> result=new HashMap<>(16);
        // Key is "entity,version,dataType,period,template" built from member ids. For example
        // entity 101, version 7, data type 3, period 55 and template 900 give "101,7,3,55,900".
        // Sections with the same five values share one key.
        Map<String,Set<Long>> dimStrSecIdMap=new HashMap<>(16);
        Map<Long, String> errorSectionInfo = getAllErrorInfo();

        // The builder is reused for every key, so it must be emptied after each use or keys would
        // run together.
        StringBuilder sb=new StringBuilder(16);
        Set<Long> tempIds=new HashSet<>(16);
        Set<Long> entityIds=new HashSet<>(16);
        Set<Long> versionIds=new HashSet<>(16);
        Set<Long> dataTypeIds=new HashSet<>(16);
        Set<Long> periodIds=new HashSet<>(16);
        // 构建集合dimStrSecIdMap
        rptSectionMap.values().forEach(e->{

            // Returning from the lambda moves on to the next section, so sections that failed
            // parsing are left out.
            if(errorSectionInfo.containsKey(e.getId())) {
                return;
            }

            Map<String,MultiTypeMember> orderDimInfo=e.getOrderDimInfo();

            // A dimension the section does not set yields 0, so the key then holds 0 in that
            // position.
            Long entityId=getMemberId(orderDimInfo, SysDimensionEnum.Entity.getNumber());
            Long versionId=getMemberId(orderDimInfo, SysDimensionEnum.Version.getNumber());
            Long dataTypeId=getMemberId(orderDimInfo, SysDimensionEnum.DataType.getNumber());
            Long periodId=getMemberId(orderDimInfo, SysDimensionEnum.BudgetPeriod.getNumber());
            Long templateId=e.getTemplateId();

            tempIds.add(templateId);
            versionIds.add(versionId);
            entityIds.add(entityId);
            dataTypeIds.add(dataTypeId);
            periodIds.add(periodId);

            sb.append(entityId).append(',').append(versionId).append(',').
                    append(dataTypeId).append(',').append(periodId).append(',').append(templateId);

            dimStrSecIdMap.computeIfAbsent(sb.toString(), k->new HashSet<>(16)).add(e.getId());

            sb.setLength(0);
        });

        Set<Long> existTempIds=new HashSet<>(16);
        Set<Long> processIds = new HashSet<>(16);

        //根据关联维度，获取实例
        ReportProcessUtil.queryProcess(modelId, entityIds, periodIds, dataTypeIds, versionIds, tempIds, (templateId,entityId,dataTypeId,periodId,versionId,pocessId)->{

            sb.append(entityId).append(',').append(versionId).append(',').
                    append(dataTypeId).append(',').append(periodId).append(',').append(templateId);

            Set<Long> refSectionIds=dimStrSecIdMap.get(sb.toString());

            // Two instances with the same key both write a request for a section, and the later
            // callback replaces the earlier one under the same section id.
            if(refSectionIds !=null) {
                for(Long sectionId : refSectionIds) {
                    ReportExportDataRequest exportDataRequest=new ReportExportDataRequest();
                    RptSection section=rptSectionMap.get(sectionId);
                    exportDataRequest.setUserId(UserUtils.getUserId());
                    exportDataRequest.setTemplateId(templateId);
                    exportDataRequest.setEntityId(entityId);
                    exportDataRequest.setProcessId(pocessId);

                    existTempIds.add(templateId);
                    processIds.add(pocessId);

                    // The entity view comes from the section's own entity member, after parsing
                    // has set it.
                    MultiTypeMember orgMember = section.getOrderDimInfo().get(SysDimensionEnum.Entity.getNumber());

                    if(orgMember!=null) {
                        exportDataRequest.setEntityViewId(orgMember.getViewId());
                    }

                    exportDataRequest.setModelId(modelId);
                    exportDataRequest.setProcessType(ProcessTypeEnum.REPORT);
                    exportDataRequest.setIncludePageDim(false);
                    exportDataRequest.setSheetName(section.getNumber());
                    // 填值
                    exportDataRequest.setExportData(true);
                    exportDataRequest.setDivideCell(true);
                    exportDataRequest.setRemoveRange(false);
                    exportDataRequest.setExportTypeEnum(ReportExportTypeEnum.EXPORT_DATA);
                    exportDataRequest.setShowDimName(true);

                    // Page dimension values go to the export as defaults, by member number.
                    Map<String,String> pageViewDimMembers=new HashMap<>(16);
                    Map<String, MultiTypeMember> pageViewInfo = section.getPageViewDimInfo();
                    pageViewInfo.forEach((k,v)->pageViewDimMembers.put(k,v.getMemberNumber()));
                    exportDataRequest.setDefaultDimMemberMap(pageViewDimMembers);
                    result.put(section.getId(), exportDataRequest);

                }
            }
            // Cleared here as well, since the callback reuses the same builder.
            sb.setLength(0);
        });


        // 查询实例，获取processType信息, key:reportProcessId
        if (processIds.size() > 0) {

            Map<ProcessTypeEnum, Set<ReportProcessQuote>> reportProcessQuote =
                    ReportProcessQuoteService.getInstance().getReportProcessQuote(processIds, modelId);

            CommonServiceHelper.handleLogBySign(log,"reportProcessQuote",
                    ()->SerializationUtils.toJsonString(reportProcessQuote),
                    "RptSectionExecutor",
                    "reportProcessQuote");

            // Flattens the quotes to process id → (quote, process type). If one process id appears
            // under two types, the last one visited wins.
            Map<Long, Pair<ReportProcessQuote, ProcessTypeEnum>> rptProcessIdMap = new HashMap<>(16);

            // 转换

            reportProcessQuote.forEach((typeEnum, value) -> {
                value.forEach(quote -> {
                    rptProcessIdMap.put(quote.getReportProcessId(), new Pair<>(quote, typeEnum));
                });

            });


            // Page range cache by source id, then template id, then dimension number, to member
            // numbers. Sections sharing a template and source load each range only once.
            Map<Long,Map<Long,Map<String, Set<String>>>> tempPageViewMembers=new HashMap<>(16);
            // Only templates that received at least one request are loaded.
            Map<Long,ITemplateModel> templateModelMap=loadTemplateModel(existTempIds);

            // An explicit iterator is used so that failing sections can be removed from result
            // while looping.
            Iterator<Entry<Long, ReportExportDataRequest>> iterator=result.entrySet().iterator();

            // Variable values are cached per source id, so each source id is queried at most once.
            Map<Long,Map<String,Map<String,String>>>  allVarVal=new HashMap<>(16);

            // 循环检查其页面维度和值是否符合
            while (iterator.hasNext()) {
                Entry<Long, ReportExportDataRequest> entry=iterator.next();
                Long rptSectionId=entry.getKey();
                RptSection rptSection=rptSectionMap.get(rptSectionId);
                ReportExportDataRequest request=entry.getValue();
                Long tempId=request.getTemplateId();
                Pair<ReportProcessQuote,ProcessTypeEnum> typeEnumPair = rptProcessIdMap.get(request.getProcessId());

                ITemplateModel templateModel=templateModelMap.get(tempId);
                String errorStr = null;
                Long sourceId=null;

                Long orgViewId=null;
                if(templateModel ==null) {
                    errorStr = ResManager.loadKDString("切片关联的模板不存在", "RptSectionExecutor_3", "epm-eb-business", new Object[] {});
                } else {
                    // Without a quote, the source id is 0, the org view stays null and the process
                    // type stays REPORT. Variable values are then an empty map, so template
                    // variables resolve to nothing.
                    if (typeEnumPair == null) {
                        sourceId = 0L;
                    } else {
                        sourceId = typeEnumPair.p1.getSourceId2();
                        orgViewId=typeEnumPair.p1.getSourceId3();
                        request.setProcessType(typeEnumPair.p1.getProcessTypeEnum());
                    }

                    // 检查切片组织维度视图与实例的组织视图是否一致
                    MultiTypeMember orgMember=rptSection.getOrderDimInfo().get(SysDimensionEnum.Entity.getNumber());

                    // A section with no entity member passes this check. Otherwise its entity view
                    // id must equal the instance's view id taken from the quote.
                    if(orgMember ==null ||  IDUtils.equals(orgMember.getViewId(), orgViewId) ) {
                        Long finalSourceId = sourceId;
                        // Source id 0 maps to an empty map without a service call. Any other id
                        // loads values using the quote's process type index.
                        Map<String,Map<String,String>> varValues=allVarVal.computeIfAbsent(finalSourceId,i->
                                i.equals(0L)?new HashMap<>(16): ReportVarUtil.getVarValues(typeEnumPair.p2.getIndex(), modelId, finalSourceId));

                        Map<String, MultiTypeMember> pageViewInfo = rptSection.getPageViewDimInfo();
                        for(Entry<String,MultiTypeMember> memberEntry:pageViewInfo.entrySet()) {

                            String dimNum=memberEntry.getKey();
                            MultiTypeMember member=memberEntry.getValue();

                            // 上报模板页面维度包含切片取值，则跳过
                            Set<String> memberNums=getOrLoadTempPageRangeMember(tempPageViewMembers.computeIfAbsent(finalSourceId, k->new HashMap<>(16)), tempId, templateModel, dimNum,  modelCacheHelper, viewsByBusModel,varValues);

                            if (memberNums != null && memberNums.contains(member.getMemberNumber())) {
                                continue;
                            }

                            // The range set is null only for the entity dimension, which is not
                            // loaded. In that case the entity value must instead exist in the
                            // instance's org view.
                            if (memberNums == null) {
                                if (!SysDimensionEnum.Entity.getNumber().equals(dimNum)) {
                                    continue;
                                }

                                if (null != modelCacheHelper.getMember(dimNum, orgViewId, member.getMemberNumber())) {
                                    continue;
                                }
                            }

                            // The first page dimension that fails ends the checks for this
                            // section.
                            errorStr = ResManager.loadResFormat("切片关联的报表页面维成员与切片维度取值配置[%1:%2]无交集。", "RptSectionExecutor_4", "epm-eb-business",
                                    new Object[] { dimNum, member.getMemberNumber() });

                            break;

                        }
                    } else {
                        // Entity view mismatch is reported with the same text as a page member
                        // mismatch, naming the entity member.
                        errorStr = ResManager.loadResFormat("切片关联的报表页面维成员与切片维度取值配置[%1:%2]无交集。", "RptSectionExecutor_4", "epm-eb-business",
                                new Object[] { SysDimensionEnum.Entity.getNumber(), orgMember.getMemberNumber() });
                    }

                }


                // A failing section gets its name prefixed to the message and loses its request. A
                // passing one carries the quote's source id, or 0 with no quote, as its report
                // process id.
                if(errorStr !=null) {
                    getAllErrorInfo().put(rptSectionId, rptSection.getName()+errorStr);
                    iterator.remove();
                }else {
                    request.setReportProcessId(sourceId);
                }
            }

        }

        return result;
    }

    /**
     * 获取或加载模板的页面维度范围成员值
     * @param tempPageViewMembers
     * @param tempId
     * @param templateModel
     * @param dimNumber
     * @param modelCacheHelper
     * @param dimViewMap
     * @param varValues
     * @return
     */
    private Set<String> getOrLoadTempPageRangeMember(Map<Long, Map<String, Set<String>>> tempPageViewMembers,
        Long tempId, ITemplateModel templateModel, String dimNumber, IModelCacheHelper modelCacheHelper,
        Map<String, Long> dimViewMap, Map<String,Map<String,String>>  varValues) {

        // The entity dimension is never loaded here. It is never put into the cache either, so it
        // always comes back null.
        Map<String,Set<String>> dimMemberMap=tempPageViewMembers.computeIfAbsent(tempId, k->new HashMap<>(16));
        Set<String> memberNums=dimMemberMap.get(dimNumber);

        if(memberNums ==null && !SysDimensionEnum.Entity.getNumber().equals(dimNumber)){
            memberNums=new HashSet<>(16);
            List<IPageDimensionEntry> pageMemberEntry=templateModel.getPagemembentry();
            Long modelId=modelCacheHelper.getModelobj().getId();
            for(IPageDimensionEntry entry:pageMemberEntry){
                if( dimNumber.equals(entry.getDimension().getNumber())) {
                    // The template's own view for the dimension takes precedence. The business
                    // model's view is the fallback.
                    Map<String, Long> views = templateModel.getDimemsionViews();
                    Long viewId = views.get(dimNumber);
                    if (viewId == null) {
                        viewId = dimViewMap.get(dimNumber);
                    }

                    for(IDimensionMember member:entry.getMembers()) {
                        // A variable member becomes a number from the source's variable values.
                        // When no value map exists for the dimension, or the value cannot be
                        // resolved, it adds nothing and raises no error.
                        if(TemplateVarCommonUtil.checkIsVar(member.getNumber(),dimNumber)) {
                            Map<String, String> varValMap = varValues.get(dimNumber);
                            if(varValMap !=null){
                                String memberNum = kd.epm.eb.common.var.ReportVarUtil.getVarValueNoError(modelId, member.getNumber(), varValMap,dimNumber);
                                if(memberNum != null){
                                    memberNums.add(memberNum);
                                }
                            }
                        }else {
                            // A plain member is expanded by its scope in the chosen view, and
                            // every resulting member number joins the range.
                            List<Member> members=modelCacheHelper.getMember(dimNumber, viewId, member.getNumber(), member.getScope());
                            if(members!=null) {
                                for(Member m:members) {
                                    memberNums.add(m.getNumber());
                                }
                            }
                        }
                    }
                }
            }

            // The set is cached even when empty, so a missing page entry is not searched again.
            dimMemberMap.put(dimNumber, memberNums);
        }

        return memberNums;
    }

    private Map<Long, ITemplateModel> loadTemplateModel(Set<Long> templateIds
    ) {
        // Template ids that the query does not return are simply absent from the map. Later that
        // shows up as a "template does not exist" error for the section.
        DynamicObjectCollection tempObjs = QueryServiceHelper.query("eb_templateentity",
                "id,data,templatetype",
                new QFilter("id", "in", templateIds).toArray());

        Map<Long,ITemplateModel> tempModelMap=new HashMap<>(tempObjs.size());

        for(DynamicObject obj:tempObjs){
            Long tempId=obj.getLong("id");
            String dataStr= obj.getString("data");
            String type =obj.getString("templatetype") ;

            ITemplateModel templateModel;

            // Fixed-type templates use their own serializer. Every other type is parsed as a JSON
            // template model.
            if( BgTemplateTypeEnum.EBFIX.getNumber().equals(type)){
                templateModel = FixtemplateSerializerUtil.read(dataStr);
            }else{
                templateModel = TemplateModelJSONUtil.parseITemplateModel(dataStr);
            }
            tempModelMap.put(tempId, templateModel);
        }

        return tempModelMap;


    }

    /**
     * A dimension absent from the section yields 0 rather than null, so key building and the id
     * sets never receive null.
     */
    private Long getMemberId(Map<String, MultiTypeMember> dimInfo,String dimNumber){
        MultiTypeMember multiTypeMember=dimInfo.get(dimNumber);
        if(multiTypeMember==null){
            return  0L;
        }else {
            return multiTypeMember.getMemberId();
        }
    }



    /**
     * 切片中解析参数和维度，并将number转ID和维度成员类型
     * @param rptSectionMap
     * @param modelCacheHelper
     * @param dimViewMap
     * @param context
     */
    public void parseRptSection(Map<Long, RptSection> rptSectionMap, IModelCacheHelper modelCacheHelper, Map<String, Long> dimViewMap, RptSectionExecContext context) {
        //1、解析参数和维度信息
        //1.1解析变量
        Map<String, MemberView> dimVarValues = context.getDimVarValues();

        Map<String, MemberView> paramDimValues = context.getParamDimValues();

        //1.2获取参数偏移量
        Map<String, Integer> allParamOffset = AnalyseReportUtil.getInstance().getAllParamOffset(context.getModelId(), context.getBizModelId());

        //2、将number转换成ID
        for (RptSection section : rptSectionMap.values()) {

            // Page view members are parsed first, and order members are parsed only if that
            // succeeds. So a section records at most one parse error.
            if (!parseMemberEntry(section, section.getPageViewDimInfo(), modelCacheHelper, dimVarValues, paramDimValues, dimViewMap, allParamOffset)) {
                parseMemberEntry(section, section.getOrderDimInfo(), modelCacheHelper, dimVarValues, paramDimValues, dimViewMap, allParamOffset);
            }
        }

    }

    /**
     * 解析维度成员中的变量和参数，失败时记录错误信息
     * @param section
     * @param entryDimInfo
     * @param modelCacheHelper
     * @param dimVarValues
     * @param paramDimValues
     * @param dimViewMap
     * @param allParamOffset
     * @return 是否解析失败
     */
    private boolean parseMemberEntry(RptSection section, Map<String, MultiTypeMember> entryDimInfo, IModelCacheHelper modelCacheHelper, Map<String, MemberView> dimVarValues, Map<String, MemberView> paramDimValues,
        Map<String, Long> dimViewMap, Map<String, Integer> allParamOffset) {

        // Entries that are neither a variable member nor a parameter are left as loaded. The first
        // failing entry stops the loop.
        for (Entry<String, MultiTypeMember> entry : entryDimInfo.entrySet()) {

            String errorInfo = null;

            String dimNumber = entry.getKey();

            MultiTypeMember member = entry.getValue();

            // A variable is looked up by the member's own number, and its value supplies both the
            // member number and the view.
            if (member.getType() == DimMemberTypeEnum.MEMBER && TemplateVarCommonUtil.checkIsVar(
                    member.getMemberNumber(), dimNumber)) {
                //如果是变量
                MemberView varVal = dimVarValues.get(member.getMemberNumber());
                if (varVal == null) {
                    errorInfo = ResManager.loadResFormat("%1变量%2未赋值", "RptSectionExecutor_5", "epm-eb-business", new Object[] {dimNumber,member.getMemberNumber()});
                } else {
                    errorInfo = checkMember(modelCacheHelper, member, dimNumber, varVal.getMemberNumber(), varVal.getViewId());
                }

            } else if (member.getType() == DimMemberTypeEnum.PARAM) {
                //如果是参数
                MemberView paramVal = paramDimValues.get(dimNumber);
                if (paramVal == null) {
                    errorInfo = ResManager.loadResFormat("%1参数未赋值", "RptSectionExecutor_6", "epm-eb-business", new Object[] {dimNumber});
                } else {
                    // Only the text before the first "!" is used. For example "A!B" gives "A", and
                    // a value with no "!" is used whole.
                    String paramValNumber = paramVal.getMemberNumber().split("!")[0];
                    // For the budget period, the parameter's offset is applied to the value before
                    // checking. A blank parameter number skips the offset.
                    if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                        //如果是期间参数，则要判断offset
                        String paramNum = member.getMemberNumber();
                        if (StringUtils.isNotEmpty(paramNum)) {
                            Integer offsetVal = allParamOffset.get(paramNum);

                            if (offsetVal == null) {
                                errorInfo = ResManager.loadResFormat("没有获取到期间参数[%1]的偏移量" ,  "RptSectionExecutor_7", "epm-eb-business", new Object[] {paramNum});
                            } else {
                                try {
                                    paramValNumber = TemplateVarCommonUtil.getPeriodOffset(paramValNumber, offsetVal, modelCacheHelper.getModelobj().getId());
                                } catch (Exception e) {
                                    // A failed offset calculation turns the exception message into
                                    // the section's error instead of stopping the run.
                                    errorInfo = e.getMessage();
                                }
                            }
                        }
                    }
                    if (errorInfo == null) {
                        errorInfo = checkMember(modelCacheHelper, member, dimNumber, paramValNumber, paramVal.getViewId());

                    }
                }
            }

            // The error is wrapped with the section name. Returning true tells parseRptSection not
            // to parse the order members.
            if (errorInfo != null) {
                getAllErrorInfo().put(section.getId(), ResManager.loadResFormat("%1解析失败：%2", "RptSectionExecutor_8", "epm-eb-business", new Object[] {section.getName(), errorInfo}));
                return true;
            }
        }
        return false;
    }

    /**
     * 1、将number转换成id
     * 2、检查number是否在对应的视图下存在
     * @param modelCacheHelper
     * @param member
     * @param dimNumber
     * @param memberValNum
     * @param refViewId
     * @return
     */
    private String checkMember(IModelCacheHelper modelCacheHelper, MultiTypeMember member, String dimNumber,
        String memberValNum, Long refViewId) {
        String errorInfo = null;

        //检查number是否在对应的视图下存在
        Member memb = modelCacheHelper.getMember(dimNumber, refViewId, memberValNum);

        // The member must exist under the given view. Otherwise the error names the dimension and
        // the number that was looked up.
        if (memb == null) {
            errorInfo = ResManager.loadResFormat("%1维度成员%2不存在", "RptSectionExecutor_9", "epm-eb-business", new Object[] {dimNumber,memberValNum});
        } else {
            // On success the section's member is changed in place: its id, number, type and view
            // are replaced. The later steps that read ids then see the resolved member rather than
            // the variable or parameter.
            member.setMemberId(memb.getId());
            member.setMemberNumber(memb.getNumber());
            member.setType(DimMemberTypeEnum.MEMBER);
            member.setViewId(refViewId);
        }
        return errorInfo;
    }

    /**
     * Returns the live map, not a copy. The private steps write to it through this method.
     */
    public Map<Long, String> getAllErrorInfo() {
        return allErrorInfo;
    }

}
