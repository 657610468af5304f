/*
 * Runs inter-company offsetting for one model and business model, turning paired counterparty
 * balances stored in OLAP into offset entries. The public phases must run in order: beforeExecute
 * loads the enabled rules and builds one OffsetExecuteContext per rule, holding dimension scopes,
 * member-number-to-id caches, organisation long numbers and the org-to-counterparty map. doExecute
 * groups each rule's ReportData by organisation pair and dimension key into OffsetEntry objects.
 * afterExecute clears the OLAP cells of earlier system entries, writes the new and manual values
 * back, replaces the stored entry records and sets the summary. Status, message and progress (20,
 * 60, 80, 100) go to the page cache under pageId, and execute always writes a log record at the
 * end.
 */
package kd.epm.eb.business.combinoffset;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.AccountMember;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.enums.AccountDirectionEnum;
import kd.epm.eb.common.enums.OffsetEntryStatusEnum;
import kd.epm.eb.common.enums.OffsetExecuteStatusEnum;
import kd.epm.eb.common.enums.OffsetSourceEnum;
import kd.epm.eb.common.enums.StorageTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.VarhandleEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.BgAccountUtils;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.collections.CollectionUtils;

/**
 * 合并抵销执行器
 */
public class OffsetExecutor {
    protected final static Log log = LogFactory.getLog(OffsetExecutor.class);
    /**
     * 执行参数
     */
    private final OffsetExecuteParam param;

    /**
     * 所有合并抵销规则的上下文信息
     */
    private final Map<Long, OffsetExecuteContext> contextMap;

    /**
     * Rules that passed OffsetHelper.validateRule in initOffsetRules, in load order; every later
     * phase loops over this list, so a rule left out here produces no data, entries or old-entry
     * cleanup.
     */
    private final List<OffsetRule> offsetRules;

    /**
     * Rule id to the nonzero OLAP rows of that rule; loadAllDataFromOLAP fills it and
     * filterByYearPeriod then swaps in a filtered copy, which executeOneRule reads.
     */
    private final Map<Long, List<ReportData>> dataMap;

    /**
     * Rule id to the entries doExecute generated for it; afterExecute reads it to build the OLAP
     * data to save and the records to store.
     */
    private final Map<Long, List<OffsetEntry>> offsetEntryMap;

    /**
     * Holds the "status" index and the accumulated "msg" text; saveExecuteLog and afterExecute
     * read both, so they must be set before execute returns.
     */
    private Map<String, Object> executeResult = new HashMap<>(16);

    //页面的ID
    private String pageId = null;

    /**
     * Appended to the error log line in execute so a failed run can be matched with the caller's
     * trace.
     */
    private final String traceId;

    /**
     * 执行进度
     */
    public static final String CACHEKEY_PROGRESS = "progress";

    /**
     * Page-cache key the client sets; isStop treats only the exact value "false" as a stop
     * request.
     */
    public static final String CACHEKEY_STARTPROPGRESS = "startprogress";

    /**
     * 执行结果信息
     */
    public static final String CACHEKEY_MSG = "msg";

    /**
     * Model cache for param's model, created once here and shared by every rule and helper call in
     * this run.
     */
    private final kd.epm.eb.common.cache.IModelCacheHelper modelCacheHelper;

    /**
     * Incremented in isMisMatchCnt each time only one side of a pair has data; shown as the last
     * figure of the summary message, and when above zero saveExecuteLog also stores the rows
     * collected in logEntrys.
     */
    private int misMatchCnt = 0;
    private int unMatchCnt = 0;

    /**
     * Detail rows of the eb_offsetexelogentry entity built by setLogEntrys; they only get their
     * parent log id after saveExecuteLog has saved the log header.
     */
    private final List<DynamicObject> logEntrys = new ArrayList<>();

    /**
     * @param param
     * @param pageId 客户端页面的ID
     */
    public OffsetExecutor(OffsetExecuteParam param,String pageId,String traceId){
        this.param=param;
        this.pageId = pageId;
        this.traceId = traceId;
        // param must be non-null when the executor is built, since its model id is read here to
        // fetch the model cache.
        this.modelCacheHelper = ModelCacheContext.getOrCreate(param.getModelID());
        contextMap = new HashMap<>(16);
        offsetRules = new ArrayList<>(16);
        dataMap = new HashMap<>(16);
        offsetEntryMap = new HashMap<>(16);
    }

    /**
     * 开始执行抵销流程
     */
    public void execute() {
        // The three phases run in sequence inside one try, so an exception in any phase skips the
        // remaining ones and no OLAP write or entry save happens after the failure point.
        try {
            beforeExecute();
            doExecute();
            afterExecute();
        } catch (Exception e) {
            log.error(e.getMessage()+ " [traceId: "+traceId+"]", e);
            // Failure is recorded both in the result map, which goes into the execute log, and in
            // the page cache, which the client polls.
            getExecuteResult().put("status", OffsetExecuteStatusEnum.FAILED.getIndex());
            putInPageCache("status", OffsetExecuteStatusEnum.FAILED.getIndex());
            // A KDBizException already carries user-facing text, so the page shows it as is; any
            // other exception puts its full stack trace into the log message while the page only
            // gets a generic notice.
            if(e instanceof KDBizException) {
                addResultMsg(e.getMessage());
                putInPageCache("msg", e.getMessage());
            }
            else {
                addResultMsg(ExceptionUtils.getExceptionStackTraceMessage(e));
                putInPageCache("msg", ResManager.loadKDString("执行过程中发生异常，详情请查看执行日志。","OffsetExecutor_0","epm-eb-business"));
            }
            // Progress is forced to 100 on failure so the polling page finishes instead of waiting
            // on the last reported stage.
            putInPageCache(CACHEKEY_PROGRESS,"100");
        }finally {
            // Runs on both success and failure, so each execute call leaves exactly one log header
            // record, whatever status was reached.
            saveExecuteLog();
        }
    }

    /**
     * 预处理
     */
    public void beforeExecute(){
        // param and its model id are checked before anything else reads them.
        if (this.param==null || this.param.getModelID()==null){
            throw new KDBizException(ResManager.loadKDString("无效的执行参数。","OffsetExecutor_1","epm-eb-business"));
        }
        // A stop request seen here skips rule loading entirely, so offsetRules stays empty and the
        // later phases have nothing to process.
        if(isStop()) {
            return;
        }

        //校验往来组织的配置
        if(!BusinessModelServiceHelper.checkExistDim(this.modelCacheHelper, param.getBusmodelID(),"InternalCompany")){
            throw new KDBizException(ResManager.loadKDString("当前业务模型没有关联往来组织维度，请在业务模型关联往来组织维度。","OffsetExecutor_3","epm-eb-business"));
        }

        //初始化合并规则
        initOffsetRules();

        //每条规则分别处理
        for(OffsetRule offsetRule : offsetRules) {
            // Rules are prepared one at a time, and each gets its own context through getContext,
            // so member caches and scopes of one rule are not shared with another.
            Long ruleId = offsetRule.getId();

            //设置参与计算的维度范围，包括期间、数据类型、版本、组织维度
            initDim(ruleId);
            // initDim has already filled the context's user-defined dimensions and dimN field
            // mapping; initScope needs the former for addScopeUserDefined, and buildReportData
            // during loading needs the latter.
            initScope(offsetRule);

            //加载OLAP数据
            try {
                // Loading needs the scopes just built; failures are logged and rethrown as
                // KDBizException so execute shows the text to the user. Afterwards
                // filterByYearPeriod narrows the rows to the requested periods.
                loadAllDataFromOLAP(offsetRule);
            } catch (KDBizException ex) {
                log.error(ex.getMessage(), ex);
                throw ex;
            } catch (Exception ex) {
                log.error(ex.getMessage(),ex);
                throw new KDBizException(ex.getMessage());
            }

            //根据执行参数，过滤年-期间组合
            filterByYearPeriod(ruleId);
        }

        // 20 percent marks the end of loading.
        putInPageCache(CACHEKEY_PROGRESS,"20");
    }

    /**
     * 核心处理逻辑
     */
    public void doExecute(){
        //处理每条规则
        for(OffsetRule rule : offsetRules) {
            // Each rule's entries are stored under its id; a rule run after a stop request gets an
            // empty list.
            offsetEntryMap.put(rule.getId(), executeOneRule(rule));
        }

        // 60 percent marks the end of entry generation.
        putInPageCache(CACHEKEY_PROGRESS,"60");
    }

    /**
     * 处理完成后的收尾工作
     */
    public void afterExecute(){
        // A stop request skips every write, so OLAP and stored entries keep their earlier state.
        if(isStop()) {
            return;
        }
        List<BgData> bgDataToSave = new ArrayList<>(16);
        Set<Long> oldOffsetEntries = new HashSet<>(16);
        List<OffsetEntry> allOffsetEntries = Lists.newLinkedList();
        // Summary counters: unilateralRuleSize counts rules with unilateral offset on,
        // unilateralAllEntrySize all entries from those rules, unilateralEntrySize only the
        // entries flagged unilateral, and entrySize the entries from the other rules.
        int unilateralRuleSize = 0;
        int unilateralAllEntrySize = 0;
        int unilateralEntrySize = 0;
        int entrySize = 0;

        // 1. 找出老的抵销分录-库内
        QFilter qFilter = getQFilterFromParam();
        // Only entries of the rules run this time are treated as old system entries, so entries of
        // other rules inside the same scope are kept.
        Set<Long> ruleIds = offsetRules.stream().map(OffsetRule::getId).collect(Collectors.toSet());
        // Loads the stored entries within the scope of this run (model, business model, version,
        // data type, consolidation org, period) that belong to the executed rules.
        Map<Object, DynamicObject> sysGenOffsetEntriesOld = BusinessDataServiceHelper.loadFromCache("eb_offsetentry",
                new QFilter[]{qFilter, new QFilter("offsetrule", QCP.in, ruleIds)});

        // With no old entries the cleanup and the later delete are both skipped.
        if (sysGenOffsetEntriesOld!=null && !sysGenOffsetEntriesOld.isEmpty()){
            try {
				// 2. 将老的抵销分录转换为BgData
				List<BgData> sysGenBgdataOld = OffsetHelper.getBgDataFromOffsetEntryObjects(
						sysGenOffsetEntriesOld.values(), this.modelCacheHelper);
				
				// A null list means nothing to clear, and then no old ids are collected either.
				if (sysGenBgdataOld!=null) {
					log.info("sysGenBgdata_old:"+OffsetHelper.getInfo(sysGenBgdataOld));
					// 3. 将老的抵销分录的金额置空（准备用于覆写olap）
					sysGenBgdataOld.forEach(bgData -> {
						// A null value for each old cell is what clears the amount the earlier run
						// wrote; the new data of the same cell is added to the same list
						// afterwards.
						bgData.setValue(null);
					});
					
					// Old cleared cells, new values and manual values end up in one list so that
					// one merge, one permission check and one OLAP save cover them all.
					bgDataToSave.addAll(sysGenBgdataOld);
					// Ids are collected only when the conversion succeeds. If the conversion
					// throws, the error is logged and the run fails.
					oldOffsetEntries.addAll(sysGenOffsetEntriesOld.values().stream()
							.map(e -> e.getLong("id")).collect(Collectors.toSet()));					
				}
            } catch (Exception ex) {
                // Conversion failures stop the run before anything is written to OLAP or deleted.
                log.error(ex.getMessage(), ex);
                throw new KDBizException(ex.getMessage());
            }
        }

        // 4. 找出新的抵销分录
        for(OffsetRule rule : offsetRules) {
            Long ruleId = rule.getId();
            // A rule with no entry in the map, such as one skipped after a stop request, adds
            // nothing to the save list or the counters.
            List<OffsetEntry> offsetEntries = offsetEntryMap.get(ruleId);
            if (offsetEntries!=null) {
	            // 5. 将新的抵销分录换为BgData
	            List<BgData> sysGenBgdataNew = OffsetHelper.getBgDataFromOffsetEntries(offsetEntries, this.modelCacheHelper);
	            log.info("sysGenBgdata_new"+OffsetHelper.getInfo(sysGenBgdataNew));
	
	            // New entry values join the cleared old cells in the save list.
	            bgDataToSave.addAll(sysGenBgdataNew);
	            // The same entries are kept for the record save after the OLAP write.
	            allOffsetEntries.addAll(offsetEntries);

	            //记录抵销分录
	            if(rule.isUnilateral()) {
	                //开启单边抵销
	                unilateralRuleSize++;
	                for(OffsetEntry offsetEntry : offsetEntries) {
	                    if(offsetEntry.isUnilateral()) {
	                        unilateralEntrySize++;
	                    }
	                }
	                // For example a unilateral rule producing 5 entries, 2 of them flagged
	                // unilateral, adds 5 here and 2 to unilateralEntrySize.
	                unilateralAllEntrySize += offsetEntries.size();
	            }
	            else {
	                // Entries of rules without unilateral offset only go into entrySize.
	                entrySize += offsetEntries.size();
	            }
            }
        }

        // 6. 找出非系统自动生成的手工生成的抵销分录(保持原来的取数方式和数据)
        Map<Object, DynamicObject> manualOffsetEntries = BusinessDataServiceHelper.loadFromCache(
                "eb_offsetentry",
                new QFilter[]{qFilter, new QFilter("status", QCP.equals, OffsetEntryStatusEnum.INPUT.getIndex())});
        // Hand-entered entries (INPUT status) within the same scope, of any rule, are written
        // again so their values stay in OLAP next to the freshly written system values.
        if (manualOffsetEntries!=null && !manualOffsetEntries.isEmpty()){
            List<BgData> manualBgdata = OffsetHelper.getBgDataFromOffsetEntryObjects(
                    manualOffsetEntries.values(),
                    this.modelCacheHelper);
            if (manualBgdata!=null) {
                log.info("manualBgdata"+OffsetHelper.getInfo(manualBgdata));
                bgDataToSave.addAll(manualBgdata);
            }
        }

        // 对bgDataToSave进行合并处理
        List<BgData> mergeBgdatas = OffsetHelper.mergeBgdatas(bgDataToSave, this.modelCacheHelper);
        // From here on mergeBgdatas holds the list written to OLAP; the permission check below
        // reads the unmerged list.
        log.info("mergeBgdatas"+OffsetHelper.getInfo(bgDataToSave));
        // Write permission is required on every member used; the result maps a dimension number to
        // the members the user may not write.
        Map<String, Set<String>> noPermDimMems = OffsetHelper.validatePermission(bgDataToSave, DimMembPermType.WRITE, this.modelCacheHelper);
        if (!noPermDimMems.isEmpty()){
            StringBuilder sb = new StringBuilder(ResManager.loadKDString("执行失败，当前用户无以下维度成员的写入权限：",
                    "OffsetExecutor_37", "epm-eb-business"));
            String DIM_NUM = ResManager.loadKDString("维度编码：", "OffsetExecutor_35", "epm-eb-business");
            String MEM_NUM = ResManager.loadKDString("成员编码：", "OffsetExecutor_36", "epm-eb-business");
            for (Map.Entry<String, Set<String>> entry : noPermDimMems.entrySet()) {
                sb.append(DIM_NUM).append(entry.getKey()).append("，")
                        .append(MEM_NUM).append(entry.getValue()).append("；");
            }
            // Throwing here stops the run before any OLAP write or record deletion, so nothing is
            // partly applied. The message lists each dimension number with its denied member
            // numbers.
            throw new KDBizException(sb.toString());
        }

        // 7. 保存bgdata到olap
        String numberStr = offsetRules.stream().map(OffsetRule::getNumber).collect(Collectors.joining(","));
        // Rule numbers joined with commas are passed with the merged data; if this save throws,
        // old entry records are not deleted and new ones are not saved.
        OffsetHelper.saveBgdataToOlap(mergeBgdatas, this.modelCacheHelper, numberStr);

        // 80 percent marks the OLAP write as done.
        putInPageCache(CACHEKEY_PROGRESS,"80");

        // 8. 删除老的抵销分录
        if(org.apache.commons.collections.CollectionUtils.isNotEmpty(oldOffsetEntries)) {
            // Old records are deleted by id only after the OLAP write succeeded.
            DeleteServiceHelper.delete("eb_offsetentry", new QFilter[] {new QFilter("id", QCP.in, oldOffsetEntries)});
        }

        // 9. 保存新的抵销分录
        if(org.apache.commons.collections.CollectionUtils.isNotEmpty(allOffsetEntries)) {
            // New records get fresh ids, so a rerun never updates them in place; the delete above
            // is what keeps only one generation.
            List<DynamicObject> list = buildOffsetEntryDynamicObject(allOffsetEntries);
            if(list != null && !list.isEmpty()) {
                // A null or empty list from the builder skips the save.
                SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
            }
        }

        //返回执行结果
        getExecuteResult().put("status", OffsetExecuteStatusEnum.SUCCESS.getIndex());
        // Success is set only after every write above completed.
        putInPageCache("status", OffsetExecuteStatusEnum.SUCCESS.getIndex());
        // Placeholders map in order to: rule count, unilateral rules, entries of unilateral rules,
        // unilateral-flagged entries, other rules, their entries, and misMatchCnt. For 3 rules
        // where 1 is unilateral with 4 entries (1 flagged) and 2 others with 6 entries and 2
        // mismatches, the values are 3, 1, 4, 1, 2, 6, 2.
        addResultMsg(
                ResManager.loadResFormat("一共执行%1条抵销规则，%2条抵销规则开启了单边抵销，产生%3条抵销分录，"
                                        +"%4条交易/往来数据数据为空/0；"
                                        +"%5条抵销规则未开启单边抵销，产生%6条抵销分录，"
                                        +"%7条交易/往来数据因对方数据为空或0。",
                                "OffsetExecutor_2","epm-eb-business",
                                new Object[]{offsetRules.size(),
                                        unilateralRuleSize,
                                        unilateralAllEntrySize,
                                        unilateralEntrySize,
                                        offsetRules.size()-unilateralRuleSize,
                                        entrySize,
                                        misMatchCnt}));
        putInPageCache(CACHEKEY_PROGRESS,"100");
        // The page gets the whole accumulated message, including notes added while rules were
        // loaded.
        putInPageCache("msg", (String) getExecuteResult().get("msg"));
    }

    /**
     * Builds the scope filter for stored entries by turning the selected org numbers, periods,
     * version and data type into member ids through each rule's context; the sets are unions over
     * all rules, so with 2 orgs and 2 rules up to 4 lookups go into cslorgids and duplicates
     * collapse.
     */
    private QFilter getQFilterFromParam() {
        Set<Long> cslorgids = new HashSet<>(16);
        Set<Long> periodids = new HashSet<>(16);
        // Every selected org is looked up in each rule's Entity cache, which initOffsetRules and
        // queryChildOrgs filled for that rule.
        param.getOrgs().forEach(e -> {
            offsetRules.forEach(r -> {
                cslorgids.add(getContext(r.getId()).getMembIdFromCache(SysDimensionEnum.Entity.getNumber(), e));
            });
        });
        param.getYearPeriodMap().values().forEach(e -> {
            offsetRules.forEach(r -> {
                e.forEach(p -> {
                    periodids.add(getContext(r.getId()).getMembIdFromCache(SysDimensionEnum.BudgetPeriod.getNumber(), p));
                });
            });
        });
        // Version and data type are single values, but each rule's cache is asked, so the set can
        // hold one id per distinct cached id.
        Set<Long> versionIds = offsetRules.stream()
                .map(r -> getContext(r.getId()).getMembIdFromCache(SysDimensionEnum.Version.getNumber(), param.getVersion()))
                .collect(Collectors.toSet());
        Set<Long> dataTypeIds = offsetRules.stream()
                .map(r -> getContext(r.getId()).getMembIdFromCache(SysDimensionEnum.DataType.getNumber(), param.getDatatype()))
                .collect(Collectors.toSet());

        // All conditions are ANDed; an empty id set in any of them means no entry matches.
        QFilter qFilter = new QFilter("model", QCP.equals, param.getModelID());
        qFilter.and("busmodel", QCP.equals, param.getBusmodelID());
        qFilter.and("version", QCP.in, versionIds);
        qFilter.and("datatype", QCP.in, dataTypeIds);
        qFilter.and("cslorg", QCP.in, cslorgids);
        qFilter.and("period", QCP.in, periodids);

        return qFilter;
    }

    /**
     * Writes one eb_offsetexecutelog record from the result map and the serialized parameters,
     * then attaches any collected mismatch rows to it.
     */
    private void saveExecuteLog() {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_offsetexecutelog");
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        String resultMsg = (String) getExecuteResult().get("msg");
        // A run that never added a message stores an empty string instead of null.
        StringBuilder msg = new StringBuilder(resultMsg == null ? "" : resultMsg);
        dynamicObject.set("createdate", now);
        dynamicObject.set("creater", userId);
        dynamicObject.set("model", param.getModelID());
        // The full parameter object is stored as JSON so the log shows what the run was asked to
        // do.
        dynamicObject.set("parameterdata", JSON.toJSONString(param));
        dynamicObject.set("status", getExecuteResult().get("status"));
        dynamicObject.set("msg", msg.toString());
        // The header has to be saved first because its generated id is the parent key of the
        // detail rows.
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        // Detail rows exist only when a mismatch was counted, so the count doubles as the
        // condition for saving them.
        if (misMatchCnt>0) {
            logEntrys.forEach(e -> e.set("offsetexelog", ((DynamicObject)save[0]).getLong("id")));
            SaveServiceHelper.save(logEntrys.toArray(new DynamicObject[]{}));
            // The log id goes to the page cache so the client can open the mismatch details of
            // this run.
            putInPageCache("logEntryId", ((DynamicObject)save[0]).getString("id"));
        }
    }

    /**
     * 从执行参数中获取范围信息，包括期间、版本等等
     */
    private void initScope(OffsetRule offsetRule){
        // Registers the member numbers of each dimension to query as a scope of the rule's
        // context; each query method also caches number-to-id for later entry building.
        if(param == null) {
            return;
        }
        Long ruleId = offsetRule.getId();
        getContext(ruleId).addScope(SysDimensionEnum.BudgetPeriod.getNumber(),queryAllPeriods(ruleId));
        getContext(ruleId).addScope(SysDimensionEnum.Currency.getNumber(),queryAllCurrencies(ruleId));
        getContext(ruleId).addScope(SysDimensionEnum.AuditTrail.getNumber(),queryAllAudittrails(ruleId));
        // Data type and version each hold the single value from param; queryAndCacheMember returns
        // only the numbers found as leaf members, or null for no input.
        getContext(ruleId).addScope(SysDimensionEnum.DataType.getNumber(),queryAndCacheMember(ruleId, "epm_datatypemembertree", SysDimensionEnum.DataType.getNumber(), toStringArray(param.getDatatype())));
        getContext(ruleId).addScope(SysDimensionEnum.Version.getNumber(),queryAndCacheMember(ruleId, "epm_versionmembertree", SysDimensionEnum.Version.getNumber(),toStringArray(param.getVersion())));
        getContext(ruleId).addScope(SysDimensionEnum.ChangeType.getNumber(),queryAllChangeTypes(ruleId));
        // Child orgs must be queried before counterparties, because queryChildInterOrgs reads the
        // leaf org set and long-number map this call fills.
        getContext(ruleId).addScope(SysDimensionEnum.Entity.getNumber(),Pair.onePair(SysDimensionEnum.Entity.getNumber(),queryChildOrgs(offsetRule)));
        getContext(ruleId).addScope(SysDimensionEnum.InternalCompany.getNumber(),Pair.onePair(SysDimensionEnum.InternalCompany.getNumber(),queryChildInterOrgs(offsetRule)));
        // Accounts come from the rule's sender, receiver and variance accounts gathered in
        // initOffsetRules.
        getContext(ruleId).addScope(SysDimensionEnum.Account.getNumber(), queryAllAccounts(ruleId));
        getContext(ruleId).addScope(SysDimensionEnum.Metric.getNumber(),queryAllMetrics(ruleId));
        // 用户自定义维度成员也要放进上下文中
        addScopeUserDefined(ruleId);
    }

    /**
     * 加载OLAP数据
     *
     * 取数范围只取当前规则的科目
     */
    private void loadAllDataFromOLAP(OffsetRule offsetRule) {
        // Queries the rule's data set by set, one OLAP request per data set that has an
        // InternalCompany dimension, and keeps each nonzero cell as ReportData.
        long ruleId = offsetRule.getId();
        // The list is created once per rule and shared with the lambda below, which appends to it.
        List<ReportData> datas = dataMap.computeIfAbsent(ruleId, k -> new ArrayList<>(16));

        // Data sets are taken from the rule's accounts, so only sets holding at least one rule
        // account are queried.
        Set<Long> dataSetIds = getContext(ruleId).getAllAccounts().stream()
                .map(Member::getDatasetId)
                .collect(Collectors.toSet());

        if(!dataSetIds.isEmpty()) {
            for(Long datasetId : dataSetIds) {

                String[] dims = modelCacheHelper.getDimensionNums(datasetId);
                Set<String> dsDimNumbers = Arrays.stream(dims).collect(Collectors.toSet());
                // A set without InternalCompany cannot tell the counterparty of a cell, so it is
                // skipped.
                if(!dsDimNumbers.contains(SysDimensionEnum.InternalCompany.getNumber())) {
                    continue;
                }

                Map<String, Set<String>> memberInfo = new HashMap<>(dims.length);

                // Only scopes whose dimension exists in this data set restrict the query.
                getContext(ruleId).getScopes().values().forEach(e -> {
                    if (dsDimNumbers.contains(e.p1)) {
                        // An empty scope adds a note to the result message and leaves that
                        // dimension out of memberInfo.
                        if (e.p2 == null || e.p2.length == 0) {
                            addResultMsg(ResManager.loadResFormat("编码为%1的维度成员为空。", "OffsetExecutor_41",
                                    "epm-eb-business", new Object[]{e.p1}));
                            return;
                        }
                        // With several data sets the Account filter is narrowed to accounts of the
                        // current set, so each request only names its own accounts; with one set
                        // the whole account scope is used.
                        if (SysDimensionEnum.Account.getNumber().equals(e.p1) && dataSetIds.size()>1){
                            memberInfo.put(e.p1, getContext(ruleId).getAllAccounts().stream()
                                    .filter(accountMember -> datasetId.equals(accountMember.getDatasetId()))
                                    .map(BaseCache::getNumber)
                                    .collect(Collectors.toSet()));
                        } else {
                            memberInfo.put(e.p1, Arrays.stream(e.p2).collect(Collectors.toSet()));
                        }
                    }
                });

                Map<String, Long> viewMap = modelCacheHelper.getViewsByDataSet(datasetId);
                viewMap.put(SysDimensionEnum.Entity.getNumber(), param.getViewId());

                // The request carries model, data set and the member filter, with default options.
                QueryRequest queryRequest = new QueryRequest();
                queryRequest.setModelId(param.getModelID());
                queryRequest.setDatasetId(datasetId);
                queryRequest.setMemberInfo(memberInfo);
                queryRequest.setOptions(new Options());
                log.info("--loaddataFromOlap: datasetId="+datasetId+", query="+queryRequest.toString());
                List<BGCell> bgCellList = OlapManager.getInstance().queryList(queryRequest);
                if (CollectionUtils.isNotEmpty(bgCellList)){
                    // Null and zero cells are dropped, so a pair whose data is all zero yields no
                    // rows and no entry.
                    bgCellList.stream()
                            .filter(c->c.getValue()!=null && ConvertUtils.toDecimal(c.getValue()).compareTo(BigDecimal.ZERO)!=0)
                            .forEach(cell -> {
                                // A null result only comes from a null cell and is skipped.
                                ReportData reportData = buildReportData(cell, offsetRule);
                                if(reportData != null) {
                                    datas.add(reportData);
                                }
                            });
                }
            }
        }

        // Count after all data sets, before period filtering.
        log.info("--loadAllDataFromOLAP--datas.size()="+datas.size());
    }

    /**
     * Keeps rows whose period is listed under any year of the request and whose entity differs
     * from its counterparty; rows booked against themselves never take part in offsetting.
     */
    private void filterByYearPeriod(long ruleId) {
        List<ReportData> datas = dataMap.get(ruleId);
        // No rows or no year-period map leaves the list unchanged.
        if(datas == null || datas.isEmpty() || param.getYearPeriodMap() == null) {
            return;
        }
        List<ReportData> filteredData = new ArrayList<>(16);
        // Each year's period list is scanned on its own and its matches appended; with {Y1: [P1,
        // P2]} a row of period P3 is dropped and one of P1 kept.
        param.getYearPeriodMap().forEach((key, value) -> {
            filteredData.addAll(datas.parallelStream()
                    .filter(d -> value.contains(d.getPeriod()) && !d.getEntity().equals(d.getInternalcompany()))
                    .collect(Collectors.toList()));
        });

        // The filtered list replaces the loaded one for this rule.
        dataMap.put(ruleId, filteredData);
    }

    /**
     * 转换为String类型的数组
     * @param s
     * @return
     */
    private String[] toStringArray(String... s){
        // Varargs hand back the array itself, so one value becomes a one-element array.
        return s;
    }

    /**
     * 根据维度和成员编码查询成员，并缓存到上下文中
     */
    private Pair<String,String[]> queryAndCacheMember(long ruleId, String entity,String dimNumber, String... membNumber){
        // Null or empty input returns null rather than an empty pair, so the caller gets no scope
        // values for that dimension.
        if(membNumber == null || membNumber.length == 0){
            return null;
        }
        // Only leaf members of the model are returned, and each found number is cached with its id
        // in the rule context.
        List<Pair<String,Long>> pairs = queryMember(entity, dimNumber,membNumber);
        for (Pair<String, Long> pair : pairs) {
            getContext(ruleId).cacheMemb(dimNumber,pair.p1,pair.p2);
        }
        List<String> membNumbers = new ArrayList<>(16);
        pairs.forEach(e->membNumbers.add(e.p1));
        // The result lists only numbers actually found; asking for A and B when only A is a leaf
        // returns A alone.
        return Pair.onePair(dimNumber,membNumbers.toArray(new String[0]));
    }

    /**
     * 查询当前的所有末级期间
     */
    private Pair<String,String[]> queryAllPeriods(long ruleId){
        // Period scope is the union of all periods in the year-period map.
        String dim = SysDimensionEnum.BudgetPeriod.getNumber();

        //从param参数中获取
        Set<String> periodSet = new HashSet<>();
        // A period listed under two years is kept once.
        param.getYearPeriodMap().values().forEach(periodSet::addAll);
        String[] periods = periodSet.toArray(new String[0]);
        // Periods are cached for id lookups, but the returned scope holds every requested number,
        // found or not.
        queryAndCacheMember(ruleId,"epm_bperiodmembertree",SysDimensionEnum.BudgetPeriod.getNumber(),periods);
        return Pair.onePair(dim,periods);
    }

    /**
     * Queries id and number of leaf members of the given entity within the model; one number uses
     * an equals condition, several use "in".
     */
    private List<Pair<String,Long>> queryMember(String entity,String dim,String... memb){
        QFBuilder qfbuilder = new QFBuilder();
        qfbuilder.add("model","=",param.getModelID());
        // Callers pass at least one number; queryAndCacheMember returns early on an empty array.
        if(memb.length == 1){
            qfbuilder.add("number","=",memb[0]);
        }else{
            qfbuilder.add("number","in",memb);
        }
        qfbuilder.add("isleaf","=",Boolean.valueOf(true));
        DynamicObjectCollection col = QueryServiceHelper.query(entity, "id, number", qfbuilder.toArray());
        List<Pair<String,Long>> membs = new ArrayList<>(col.size());
        col.forEach(e->membs.add(Pair.onePair(e.getString("number"),e.getLong("id"))));
        return membs;
    }

    /**
     * 查询所有币种
     */
    private Pair<String,String[]> queryAllCurrencies(long ruleId){
        // Currencies of all loaded rules, not only this one, go into this rule's scope and cache.
        Set<String> allCurrencies = offsetRules.stream().map(OffsetRule::getCurrency).collect(Collectors.toSet());
        queryAndCacheMember(ruleId,"epm_currencymembertree",SysDimensionEnum.Currency.getNumber(),allCurrencies.toArray(new String[0]));
        return Pair.onePair(SysDimensionEnum.Currency.getNumber(), allCurrencies.toArray(new String[0]));
    }

    /**
     * 查询所有指标
     * @return
     */
    private Pair<String,String[]> queryAllMetrics(long ruleId){
        // Amount and quantity metrics of all loaded rules are collected; empty values are left
        // out.
        Set<String> allMetrics = new HashSet<>(16);
        offsetRules.forEach(r->{
            if(StringUtils.isNotEmpty(r.getMetric())) {
                allMetrics.add(r.getMetric());
            }
            if(StringUtils.isNotEmpty(r.getMetricqty())) {
                allMetrics.add(r.getMetricqty());
            }
        });
        // The returned scope lists all collected numbers, while only those found as leaves are
        // cached.
        queryAndCacheMember(ruleId,"epm_metricmembertree",SysDimensionEnum.Metric.getNumber(),allMetrics.toArray(new String[0]));
        return Pair.onePair(SysDimensionEnum.Metric.getNumber(), allMetrics.toArray(new String[0]));
    }

    /**
     * 查询所有审计线索
     */
    private Pair<String,String[]> queryAllAudittrails(long ruleId){
        // Source audit trails of all loaded rules form the scope; destination trails are cached
        // separately in initOffsetRules.
        Set<String> allAuditTrails = offsetRules.stream().map(OffsetRule::getAudittrail).collect(Collectors.toSet());
        queryAndCacheMember(ruleId,"epm_audittrialmembertree",SysDimensionEnum.AuditTrail.getNumber(),allAuditTrails.toArray(new String[0]));
        return Pair.onePair(SysDimensionEnum.AuditTrail.getNumber(), allAuditTrails.toArray(new String[0]));
    }

    /**
     * 查询所有变动类型
     * @return
     */
    private Pair<String,String[]> queryAllChangeTypes(long ruleId){
        // Uses every leaf member from each view the business model's view group assigns to
        // ChangeType, caching ids as it goes.
        String dimNum = SysDimensionEnum.ChangeType.getNumber();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(param.getModelID());
        // All views of the group are scanned, and the number set removes duplicates across views.
        List<Long> viewIds = modelCache.getViewGroupViewsByBusModelAndDimNumber(param.getBusmodelID(),dimNum);
        Set<String> memNumbers = new HashSet<>(16);
        viewIds.forEach(viewId->{
            List<Member> members = modelCache.getMembers(viewId,dimNum);
            // Only leaf members are kept.
            Set<Member> memSet = members.stream().filter(Member::isLeaf).collect(Collectors.toSet());
            if(CollectionUtils.isNotEmpty(memSet)){
                memSet.forEach(m->{
                    memNumbers.add(m.getNumber());
                    getContext(ruleId).cacheMemb(dimNum,m.getNumber(),m.getId());
                });
            }
        });
        return Pair.onePair(SysDimensionEnum.ChangeType.getNumber(), memNumbers.toArray(new String[0]));
    }

    /**
     * 查询末级子组织
     */
    private String[] queryChildOrgs(OffsetRule offsetRule){
        // Collects, in the rule's entity view, every member below the rule's orgs by long number,
        // caching ids and long numbers and returning the leaf ones.
        Long ruleId = offsetRule.getId();
        String dim = SysDimensionEnum.Entity.getNumber();
        // The view resolved in initOffsetRules for this rule is used, so the SQL matches the long
        // numbers recorded there.
        Long viewId = offsetRule.getEntityViewId();

        // 先找出所有上级次级组织编码，由于数据量大，直接用SQL
        StringBuilder sql = new StringBuilder();
        // The member columns needed here are id, number, long number and leaf flag.
        sql.append(" select fmemberid as fid, fnumber, flongnumber, fisinnerorg, fisleaf, fisoffsetentry from t_eb_viewmember");
        sql.append(" where fmodelid = ").append(param.getModelID());
        // Model and view ids are numeric values appended to the SQL; org patterns below are bound
        // as parameters.
        sql.append(" and fviewId in (").append(viewId).append(")");
        sql.append(" and (");

        int i = 0;
        Set<String> allOrgs = new HashSet<>(16);
        // Copying into a set removes duplicate rule orgs before the OR terms are built.
        allOrgs.addAll(offsetRule.getOrgs());
        int size = allOrgs.size();
        List<Object> sqlParams = new ArrayList<>(16);

        for(String number : allOrgs) {
            sql.append(" flongnumber like ?");
            // The pattern is the org's long number plus "!%", so only members below it match: for
            // long number Root!G it matches Root!G!A but not Root!G itself.
            sqlParams.add(getContext(ruleId).getOrgNum2LongNum().get(number) + "!%");
            // The counter puts " or " between terms but not after the last, keeping the
            // parenthesised condition valid.
            if(i < size - 1) {
                sql.append(" or ");
            }
            i++;
        }

        sql.append(")");

        // The DataSet is closed by try-with-resources even when row handling throws.
        try(DataSet ds = DB.queryDataSet("queryChildOrgs", DBRoute.of("epm"), sql.toString(), sqlParams.toArray())){
            if(ds != null) {
                while(ds.hasNext()) {
                    Row row = ds.next();
                    //合成调整户过滤掉
                    String number = row.getString("fnumber");
                    // Members whose number ends in "offsetentry" are not cached, kept as leaves or
                    // given a long number.
                    if(number.endsWith("offsetentry")) {
                        continue;
                    }
                    // Only leaves become candidate orgs for the counterparty mapping in
                    // queryChildInterOrgs.
                    if(row.getBoolean("fisleaf")) {
                        getContext(ruleId).getLeafOrgNumbers().add(number);
                    }
                    // Every returned member, leaf or not, gets its id and long number cached;
                    // getCslOrg later walks these long numbers.
                    getContext(ruleId).cacheMemb(dim, number, row.getLong("fid"));
                    getContext(ruleId).getOrgNum2LongNum().put(number, row.getString("flongnumber"));
                }
            }
        }

        // The array is a snapshot of the context's leaf set, which queryChildInterOrgs reads
        // again.
        return getContext(ruleId).getLeafOrgNumbers().toArray(new String[0]);
    }

    /**
     * 查询末级往来组织
     */
    private String[] queryChildInterOrgs(OffsetRule offsetRule){

        // Finds the enabled leaf counterparty members under each view's root, maps every leaf org
        // to its nearest counterparty, and rejects a scope where counterparties sit in one line or
        // none exist.
        Long ruleId = offsetRule.getId();

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(param.getModelID());
        // Views come from the business model's view group for InternalCompany, and all of them go
        // into one query.
        List<Long> viewIds = modelCache.getViewGroupViewsByBusModelAndDimNumber(param.getBusmodelID(), SysDimensionEnum.InternalCompany.getNumber());
        String dim = SysDimensionEnum.InternalCompany.getNumber();
        Set<String> interOrgNumbers = new HashSet<>(16);
        Set<String> longNumberSet = new HashSet<>(16);

        //查询各视图根节点下的末级往来组织
        StringBuilder sql = new StringBuilder();
        // Only enabled, not disabled leaf members are selected.
        sql.append(" select fmemberid as fid, fnumber, flongnumber from t_eb_viewmember");
        sql.append(" where fmodelid = ");
        sql.append(param.getModelID());
        sql.append(" and fviewid in (");
        sql.append(viewIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        sql.append(")");
        sql.append(" and fenable = '1' ");
        sql.append(" and fisleaf = '1' ");
        sql.append(" and fdisable = '0' ");
        sql.append(" and (");

        List<Object> sqlParams = new ArrayList<>(16);
        Member rootMember;
        // One OR term per view with a root member; the term matches members whose long number
        // starts with the root number followed by "!ICTotal!ICEntity!".
        for (int i = 0; i < viewIds.size(); i++) {
            Long viewId = viewIds.get(i);
            // A view without a root member adds no term.
            rootMember = modelCache.getRootMember(SysDimensionEnum.InternalCompany.getNumber(), viewId);
            if(rootMember != null) {
                if(i > 0) {
                    sql.append(" or ");
                }
                sql.append(" flongnumber like ?");
                sqlParams.add(rootMember.getNumber() + "!ICTotal!ICEntity!%");
            }
        }
        sql.append(")");

        Map<String, String> orgLongNum2Num = new HashMap<>(16);

        try(DataSet ds = DB.queryDataSet("queryChildInterOrgs", DBRoute.of("epm"), sql.toString(), sqlParams.toArray())){
            if(ds != null) {
                while(ds.hasNext()) {
                    Row row = ds.next();
                    String number = row.getString("fnumber");
                    //排除无往来组织
                    if("ICNone".equals(number)) {
                        continue;
                    }
                    interOrgNumbers.add(number);
                    // Only counterparties that are also orgs of this rule's entity scope get a
                    // long number for the conflict check below.
                    String orgLongNumber = getContext(ruleId).getOrgNum2LongNum().get(number);
                    if(orgLongNumber != null) {
                        longNumberSet.add(orgLongNumber);
                        orgLongNum2Num.put(orgLongNumber, number);
                    }
                    getContext(ruleId).cacheMemb(dim, number, row.getLong("fid"));
                }
            }
        }

        //建立每个组织到往来组织的映射
        for(String orgNum : getContext(ruleId).getLeafOrgNumbers()) {
            // A leaf org that is a counterparty itself maps to its own number.
            if(interOrgNumbers.contains(orgNum)) {
                getContext(ruleId).getOrg2InterOrgMap().put(orgNum, orgNum);
            }
            else {
                String longNum = getContext(ruleId).getOrgNum2LongNum().get(orgNum);
                if(longNum != null) {
                    // Otherwise its long number is split on "!" and scanned from itself toward the
                    // top, stopping before index 0, the root; for Root!G!H!A with H a
                    // counterparty, A maps to H. An org with no counterparty above it stays
                    // unmapped and its rows are dropped in executeOneRule.
                    String[] longNumSplit = longNum.split("!");
                    //从自身开始向上寻找往来组织，不含根节点
                    for(int i = longNumSplit.length - 1; i > 0; i--) {
                        if(interOrgNumbers.contains(longNumSplit[i])) {
                            getContext(ruleId).getOrg2InterOrgMap().put(orgNum, longNumSplit[i]);
                            break;
                        }
                    }
                }
            }
        }
        //检测往来组织是否构成上下级关系
        if(!longNumberSet.isEmpty()) {
            // The helper flags long numbers that take part in a parent-child relation with another
            // counterparty.
            Map<String, Boolean> checkResult = MemberServiceHelper.checkEntityMembersPathInnerOrg(param.getModelID(), "eb_viewmember", longNumberSet);
            // Flagged long numbers are turned back into member numbers for the error message
            // through orgLongNum2Num.
            Set<String> invalidOrgs = checkResult.entrySet().stream().filter(e -> Boolean.TRUE.equals(e.getValue())).map(Map.Entry::getKey).collect(Collectors.toSet());
            // Any conflict aborts the run, naming the rule and the conflicting counterparties.
            if(!invalidOrgs.isEmpty()) {
                throw new KDBizException(
                        ResManager.loadResFormat("规则：%1，内部往来组织存在冲突，不允许上下级组织同时设置往来组织，请选择删除存在冲突的内部往来组织：%2",
                                "OffsetExecutor_34",
                                "epm-eb-business",
                                new Object[]{offsetRule.getNumber(),
                                        invalidOrgs.stream().map(orgLongNum2Num::get).collect(Collectors.toSet())}));
            }
        }
        else {
            // No counterparty within the rule's org scope also aborts the run, since the rule
            // could never pair data.
            throw new KDBizException(
                    ResManager.loadResFormat("所选合并范围下无任何内部往来组织。规则：%1",
                            "OffsetExecutor_38",
                            "epm-eb-business",
                            new Object[]{offsetRule.getNumber()}));
        }
        // The full counterparty set becomes the InternalCompany scope, including counterparties
        // outside the rule's entity scope.
        return interOrgNumbers.toArray(new String[0]);
    }


    /**
     * 根据两方往来组织，判断合并组织
     *
     * 两方往来组织的的公共组织并且位于合并范围内，如果公共组织有多个，以最近的为准
     *
     * 此处拿的是组织对应的往来组织，直接比较往来组织就可以了
     */
    private String getCslOrg(long ruleId, List<String> clsOrgs,Long clsOrgViewId,String org1Num, String org2Num) {

        // Picks the consolidation org for two orgs from their long numbers: it finds the last
        // segment position where both agree, then walks org1's path upward from there to the first
        // merger node, which must also be in both the run's and the rule's orgs.
        String org1LongNum = getContext(ruleId).getOrgNum2LongNum().get(org1Num);
        String org2LongNum = getContext(ruleId).getOrgNum2LongNum().get(org2Num);

        log.info("getCslOrg org1LongNum="+org1LongNum+", org2LongNum="+org2LongNum);

        // Missing long numbers or a null org list give no consolidation org, so no entry is built.
        if(org1LongNum == null || org2LongNum == null || clsOrgs == null) {
            return null;
        }
        String[] org1LongNumSplit = org1LongNum.split("!");
        String[] org2LongNumSplit = org2LongNum.split("!");

        int index = 0;
        // Only positions present in both paths are compared.
        int length = Math.min(org1LongNumSplit.length, org2LongNumSplit.length);
        // The loop does not stop at the first difference, so index is the last position whose
        // segments are equal: Root!G!H!A against Root!G!H!B gives index 2, segment H.
        for(int i = 0; i < length; i++) {
            if(org1LongNumSplit[i].equals(org2LongNumSplit[i])) {
                index = i;
            }
        }

        String foundCslOrgNum = null;
        // Index 0 means only the root is shared, and the root is never chosen.
        if(index > 0) {
            // Merger nodes of the view are loaded once per view and reused.
            Set<String> allCslOrgs = getAllCslOrgs(clsOrgViewId);
            // Walking from index down to 1 picks the nearest shared merger node: in the example H
            // if it is a merger node, else G.
            for(int i = index; i > 0; i--) {
                if(allCslOrgs.contains(org1LongNumSplit[i])) {
                    //如果往来组织包含在合并范围内，则直接使用此合并组织
                    foundCslOrgNum = org1LongNumSplit[i];
                    log.info("foundCslOrgNum="+foundCslOrgNum);
                    break;
                }
            }
        }

        // A node found but not selected for this run or not in the rule's orgs gives null, as does
        // no node at all.
        if(!param.getOrgs().contains(foundCslOrgNum) || !clsOrgs.contains(foundCslOrgNum)) {
            log.info("foundCslOrgNum not in param.getOrgs() and rule.getOrgs()");
            return null;
        }

        return foundCslOrgNum;
    }

    /**
     * View id to merger-node numbers, filled lazily by getAllCslOrgs and shared by every rule in
     * this run.
     */
    private Map<Long, Set<String>> allCslOrgMap = null;

    /**
     * 查询合并组织
     */
    private Set<String> getAllCslOrgs(Long viewId) {
        // The map is created on first use.
        if(allCslOrgMap == null) {
            allCslOrgMap = new HashMap<>(16);
        }
        // computeIfAbsent runs the query once per view; later calls for the same view return the
        // stored set.
        return allCslOrgMap.computeIfAbsent(viewId, k->{
            Set<String> allCslOrgs = new HashSet<>(16);
            // 先找出所有合并范围，由于数据量大，直接用SQL
            String sql = " select fnumber from t_eb_viewmember where fmodelid = " + param.getModelID() + " and fmergernode = '1' " + " and fviewId = " + viewId;
            // Rows are members of the model and view flagged as merger nodes; the DataSet is
            // closed by try-with-resources.
            try(DataSet ds = DB.queryDataSet("getAllCslOrgs", DBRoute.of("epm"), sql, null)){
                if(ds != null) {
                    while(ds.hasNext()) {
                        Row row = ds.next();
                        allCslOrgs.add(row.getString("fnumber"));
                    }
                }
            }
            return allCslOrgs;
        });
    }

    /**
     * 查询所有科目
     */
    private Pair<String,String[]> queryAllAccounts(long ruleId){
        // Account numbers come from the accounts collected for this rule in initOffsetRules.
        Set<String> accountNumbers = getContext(ruleId).getAllAccounts().stream().map(BaseCache::getNumber).collect(Collectors.toSet());
        // Leaf accounts are cached by id, while the returned scope keeps every collected number.
        queryAndCacheMember(ruleId,"epm_accountmembertree",SysDimensionEnum.Account.getNumber(), accountNumbers.toArray(new String[0]));
        return Pair.onePair(SysDimensionEnum.Account.getNumber(), accountNumbers.toArray(new String[0]));
    }

    /**
     * 加载自定义维度
     *
     * @param ruleId
     */
    private void addScopeUserDefined(long ruleId) {

        // Without user-defined dimensions, filled by initDim, nothing is added.
        List<String> userDefineDims = getContext(ruleId).getUserDefineDims();
        if (userDefineDims == null || userDefineDims.isEmpty()) {
            return;
        }

        // For each user-defined dimension, its views from the business model's view group supply
        // the leaf members to use as scope.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(param.getModelID());
        Map<String, List<Long>> viewGroupViews = modelCache.getViewGroupViewsByBusModel(param.getBusmodelID());
        Map<String, List<String>> userDefineMemberMap = new HashMap<>(16);
        Set<String> viewUD = new HashSet<>(16);
        Set<Long> viewIds = new HashSet<>(16);

        for (String ud : userDefineDims) {
            viewUD.add(ud);
            // Views of all user-defined dimensions are pooled into one set for a single query.
            viewIds.addAll(viewGroupViews.get(ud));
        }

        // Filters are model, leaf members, dimension number and view.
        QFilter q1 = new QFilter("model", QCP.equals, param.getModelID());
        QFilter q2 = new QFilter("isleaf", QCP.equals, true);
        DynamicObjectCollection dimMems = new DynamicObjectCollection();
        // The query runs only when at least one user-defined dimension exists.
        if(!viewUD.isEmpty()) {
            QFilter q3 = new QFilter("dimension.number", QCP.in, viewUD).and(new QFilter("view", QCP.in, viewIds));
            dimMems.addAll(QueryServiceHelper.query("eb_viewmember", "id, memberid, number, dimension.number", new QFilter[]{q1, q2, q3}));
        }

        // Each member's memberid, not its row id, is cached, because offset entries store member
        // ids.
        for (DynamicObject dmem : dimMems) {
            String dimNumber = dmem.getString("dimension.number");
            String memNumber = dmem.getString("number");
            // Rows of dimensions outside the list are skipped.
            if (!viewUD.contains(dimNumber)) {
                continue;
            }
            getContext(ruleId).cacheMemb(dimNumber, memNumber, dmem.getLong("memberid"));
            // Numbers are grouped per dimension to build one scope per dimension.
            List<String> memNumbers = userDefineMemberMap.computeIfAbsent(dimNumber, k->new ArrayList<>(16));
            memNumbers.add(memNumber);
        }
        // A dimension with no leaf member gets no scope and so does not restrict the OLAP query.
        for (Map.Entry<String, List<String>> udm : userDefineMemberMap.entrySet()) {
            getContext(ruleId).addScope(udm.getKey(), Pair.onePair(udm.getKey(), udm.getValue().toArray(new String[0])));
        }
    }

    /**
     * 对维度顺序排序 + 获得指定辅助维度
     */
    private void initDim(long ruleId) {

        // 对维度集排序
        List<Dimension> dims = modelCacheHelper.getDimensionListByBusModel(param.getBusmodelID()).stream()
                .sorted(Comparator.comparingInt(Dimension::getSeq)).collect(Collectors.toList());
        // 查询抵销业务模型辅助维度
        DynamicObject offsetRuleCatalog = BusinessDataServiceHelper.loadSingle("eb_offsetrulecatalog", "id,number,assistdim",
                new QFilter[] {new QFilter("model", QCP.equals, param.getModelID()), new QFilter("number", QCP.equals, getContext(ruleId).getBusModelObject().getString("number"))});
        // Assist dimensions are read from the offset rule catalog whose number equals the business
        // model number.
        Set<String> assistdimsSet = new HashSet<>(16);
        // A catalog without assistdim leaves the set empty, so no dimN mapping is made.
        String assistdim = offsetRuleCatalog.getString("assistdim");
        // Empty segments of the comma list are ignored.
        if (assistdim != null) {
            String[] assistdimSplit = assistdim.split(",");
            for (String d : assistdimSplit) {
                if(StringUtils.isNotEmpty(d)) {
                    assistdimsSet.add(d);
                }
            }
        }

        // dimN numbering starts at 1 and only counts assist dimensions.
        int userDefinedIndex = 1;

        // Dimensions are visited in seq order, so numbering follows seq, not the assistdim text:
        // custom P at seq 5 and Q at seq 7 with assistdim "Q,P" give P as dim1 and Q as dim2.
        for(Dimension d : dims) {
            String dimNumber = d.getNumber();
            // Every non-preset dimension counts as user-defined, whether or not it is an assist
            // dimension.
            if(!d.isPreset()) {
                getContext(ruleId).getUserDefineDims().add(dimNumber);
                if(assistdimsSet.contains(dimNumber)) {
                    // The mapping is stored in both directions, dim1 to number and number to dim1,
                    // in one map; buildReportData and generateOffsetEntryHeader look it up by
                    // dimension number.
                    getContext(ruleId).getFieldMapped().put("dim" + userDefinedIndex, dimNumber);
                    getContext(ruleId).getFieldMapped().put(dimNumber, "dim" + userDefinedIndex);
                    userDefinedIndex++;
                }
            }
        }
    }

    /**
     * Returns the live map of the rule's context, shared with entries through setFieldMap.
     */
    public Map<String, String> getFieldMapped(long ruleId) {
        return getContext(ruleId).getFieldMapped();
    }

    /**
     * 初始化合并规则
     */
    public void initOffsetRules(){
        //初始化规则
        QFBuilder qb = new QFBuilder();
        // Only enabled rules of the model and business model are loaded.
        qb.add("model", QCP.equals, param.getModelID());
        qb.add("busmodel", QCP.equals, param.getBusmodelID());
        qb.add("enable", QCP.equals, Boolean.TRUE);

        // loadFromCache returns rules by id; rules are handled in the order of its values.
        Map<Object, DynamicObject> rules =
                BusinessDataServiceHelper.loadFromCache(
                        "eb_offsetrule", qb.toArray());

        // Destination audit trails collected so far across rules, cached into each rule's context
        // as it is built.
        Set<String> destAudittrails = new HashSet<>(16);

        if(rules != null && !rules.isEmpty()) {
            // Account dimension shared by all AccountMember objects built below.
            Dimension accountDimension = modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber());
            for (DynamicObject ruleObject : rules.values()) {

                // This id keys the rule's context from here on.
                long ruleId = ruleObject.getLong("id");

                DynamicObjectCollection orgsCol = ruleObject.getDynamicObjectCollection("orgs");
                // The run's view id wins; an empty one falls back to the business model's Entity
                // view.
                Long orgViewId = param.getViewId();
                if (IDUtils.isEmptyLong(orgViewId)) {
                    orgViewId = modelCacheHelper.getViewByBusModelAndDimNumber(param.getBusmodelID(),
                            SysDimensionEnum.Entity.getNumber());
                }

                // 过滤这次执行的范围
                {
                    // The rule's org numbers are re-read from eb_viewmember in the chosen view,
                    // which drops orgs absent from that view and supplies their long numbers.
                    Set<String> orgNumbers = new HashSet<>(16);
                    orgsCol.forEach(dynamicObject -> orgNumbers.add(dynamicObject.getString("org.number")));
                    orgsCol = QueryServiceHelper.query("eb_viewmember", "number as org.number, longnumber as org.longnumber",
                            new QFilter[]{new QFilter("model", QCP.equals, param.getModelID()), new QFilter("view", QCP.equals, orgViewId), new QFilter("number", QCP.in, orgNumbers)});
                }
                List<String> orgs = new ArrayList<>(16);

                // Each org's long number is recorded so queryChildOrgs can build its descendant
                // patterns.
                for(DynamicObject org : orgsCol) {
                    orgs.add(org.getString("org.number"));
                    getContext(ruleId).getOrgNum2LongNum().put(org.getString("org.number"), org.getString("org.longnumber"));
                }
                // A rule with no org in the view is skipped with a note, not an error.
                if (orgs.isEmpty()) {
                    addResultMsg(ResManager.loadResFormat("%1抵消规则中启用的合并范围不在此次执行范围内，已跳过此规则。", "OffsetExecutor_32", "epm-eb-business", new Object[]{ruleObject.getString("name")}));
                    continue;
                }

                OffsetRule rule = new OffsetRule();
                rule.setOrgs(orgs);
                rule.setId(ruleId);
                rule.setModelID(param.getModelID());
                rule.setNumber(ruleObject.getString("number"));
                rule.setName(ruleObject.getString("name"));
                rule.setCatalogID(ruleObject.getLong("offsetrulecatalog.id"));
                rule.setBusmodelID(ruleObject.getLong("busmodel.id"));
                rule.setAudittrailID(ruleObject.getLong("audittrail.id"));
                rule.setAudittrail(ruleObject.getString("audittrail.number"));

                // Entries are written with the destination audit trail, while the source trail
                // filters the input data.
                rule.setDestaudittrailID(ruleObject.getLong("destaudittrail.id"));
                rule.setDestaudittrail(ruleObject.getString("destaudittrail.number"));
                // A missing destination trail aborts the whole run, not only this rule.
                if(StringUtils.isEmpty(rule.getDestaudittrail())) {
                    throw new KDBizException(ResManager.loadResFormat("抵销规则:%1未设置目标审计线索。", "OffsetExecutor_29", "epm-eb-business", new Object[]{rule.getName()}));
                }

                rule.setCurrencyID(ruleObject.getLong("currency.id"));
                rule.setCurrency(ruleObject.getString("currency.number"));
                rule.setMetricID(ruleObject.getLong("metric.id"));
                rule.setMetric(ruleObject.getString("metric.number"));
                rule.setMetricqtyID(ruleObject.getLong("metricqty.id"));
                rule.setMetricqty(ruleObject.getString("metricqty.number"));
                rule.setEntityViewId(orgViewId);

                // The destination trail joins the shared set and is cached into this rule's
                // context at the end of the iteration.
                destAudittrails.add(rule.getDestaudittrail());

                // Rule-level assist dimensions decide which dimN values generateOffsetEntryHeader
                // copies from the data; other mapped dimensions get their none member.
                String assistDimStr = ruleObject.getString("assistdim");

                if(!StringUtils.isEmpty(assistDimStr)) {
                    String[] ad = assistDimStr.split(",");
                    List<String> assistDims = new ArrayList<>(16);
                    for(String s : ad) {
                        if(StringUtils.isNotEmpty(s)) {
                            assistDims.add(s);
                        }
                    }
                    rule.setAssistdims(assistDims);
                }

                // The stored int must match a VarhandleEnum value.
                rule.setVarhandle(VarhandleEnum.valueOf(ruleObject.getInt("varhandle")));
                rule.setVarhandleAccountID(ruleObject.getLong("varaccount.id"));
                rule.setVarhandleAccountNumber(ruleObject.getString("varaccount.number"));
                // For the specify-account variance mode a variance account is built from the
                // rule's fields and added to the rule's accounts, so its data set is also queried.
                if(VarhandleEnum.SPECIFYACCOUNT.getIndex().equals(rule.getVarhandle().getIndex()) && rule.getVarhandleAccountID() != null) {
                    AccountMember va = new AccountMember();
                    va.setDimension(accountDimension);
                    va.setId(rule.getVarhandleAccountID());
                    va.setNumber(ruleObject.getString("varaccount.number"));
                    va.setName(ruleObject.getString("varaccount.name"));
                    va.setDirection(ruleObject.getInt("varaccount.drcrdirect"));
                    va.setDatasetId(ruleObject.getLong("varaccount.dataset.id"));
                    rule.setVarhandleAccount(va);
                    getContext(ruleId).getAllAccounts().add(va);
                }
                // Unilateral is on only when the stored "unilateral" string equals
                // VarhandleEnum.USEBIG's index.
                log.info("offset-open-unilateral.");
                //是否开启单边抵消
                rule.setUnilateral(StringUtils.equals(VarhandleEnum.USEBIG.getIndex(), ruleObject.getString("unilateral")));

                // 处理本方科目
                DynamicObjectCollection accounts = ruleObject.getDynamicObjectCollection("accounts");
                // Rows with senderaccount true go to sender accounts, all others to receiver
                // accounts.
                Set<String> senderAccounts = new HashSet<>(16);
                Set<String> recvAccounts = new HashSet<>(16);

                accounts.forEach(e->{
                    if(e.get("senderaccount").equals(Boolean.TRUE)) {
                        senderAccounts.add(e.getString("account.number"));
                    }
                    else {
                        recvAccounts.add(e.getString("account.number"));
                    }
                });

                // Share storage type code, compared with each account's storagetype.
                int shareType = Integer.parseInt(StorageTypeEnum.SHARE.getOIndex());
                // Leaf accounts are looked up for the selected sender numbers.
                DynamicObjectCollection col = BgAccountUtils.queryLeafAccounts(modelCacheHelper.getModelobj().getId(), senderAccounts);
                List<AccountMember> sendAccountMembers = new ArrayList<>(16);

                col.forEach(e->{
                    // 共享科目不参与抵消
                    if (shareType==e.getInt("storagetype")) {
                        // Share accounts are left out of both sides.
                        return;
                    }
                    AccountMember member = new AccountMember();
                    member.setDimension(accountDimension);
                    member.setId(e.getLong("id"));
                    member.setNumber(e.getString("number"));
                    member.setName(e.getString("name"));
                    member.setLongNumber(e.getString("longnumber"));
                    member.setDirection(e.getInt("drcrdirect"));
                    member.setDatasetId(e.getLong("dataset"));
                    // 设置了金额指标时，科目借贷方向只能为5或6，否则抛异常
                    if (rule.getMetric()!=null && member.getDirection()!=5
                            && member.getDirection()!=6){
                        // With an amount metric set, only directions 5 and 6 are accepted; any
                        // other aborts the run naming the account.
                        throw new KDBizException(ResManager.loadResFormat("科目“%1”的借贷方向设置错误。", "OffsetExecutor_8",
                                "epm-eb-business", new Object[]{member.getName()}));
                    }
                    sendAccountMembers.add(member);
                });
                rule.setSenderAccounts(sendAccountMembers);

                // 处理对方科目
                col = BgAccountUtils.queryLeafAccounts(modelCacheHelper.getModelobj().getId(), recvAccounts);
                // Receiver accounts go through the same checks as sender accounts.
                List<AccountMember> recvAccountMembers = new ArrayList<>(16);

                col.forEach(e -> {
                    // 共享科目不参与抵消
                    if (shareType==e.getInt("storagetype")) {
                        return;
                    }
                    AccountMember member = new AccountMember();
                    member.setDimension(accountDimension);
                    member.setId(e.getLong("id"));
                    member.setNumber(e.getString("number"));
                    member.setName(e.getString("name"));
                    member.setLongNumber(e.getString("longnumber"));
                    member.setDirection(e.getInt("drcrdirect"));
                    member.setDatasetId(e.getLong("dataset"));
                    // 设置了金额指标时，科目借贷方向只能为5或6，否则抛异常
                    if (rule.getMetric()!=null && member.getDirection()!=5
                            && member.getDirection()!=6){
                        throw new KDBizException(ResManager.loadResFormat("科目“%1”的借贷方向设置错误。", "OffsetExecutor_8",
                                "epm-eb-business", new Object[]{member.getName()}));
                    }
                    recvAccountMembers.add(member);
                });
                rule.setRecvAccounts(recvAccountMembers);

                // Both sides join the rule's account list used for the account scope and the data
                // sets to query.
                rule.getSenderAccounts().forEach(a->getContext(ruleId).getAllAccounts().add(a));
                rule.getRecvAccounts().forEach(a->getContext(ruleId).getAllAccounts().add(a));
                if(ruleObject.getString("offsetrulecatalog.longnumber") != null){
                    // The catalog code is the third dot-separated segment of the catalog's long
                    // number.
                    rule.setOffsetCatalog(ruleObject.getString("offsetrulecatalog.longnumber").split("\\.")[2]);
                }

                // Rules failing validation are skipped with a note; their context stays but is
                // never used.
                if(OffsetHelper.validateRule(rule)) {
                    offsetRules.add(rule);
                }
                else {
                    // The note asks for the rule to be saved again and the run continues without
                    // it.
                    addResultMsg(ResManager.loadResFormat("%1抵销规则含无效设置，请重新保存此规则。本次执行已跳过此规则。", "OffsetExecutor_40",
                                    "epm-eb-business", new Object[]{rule.getName()}));
                }

                // Caches every destination trail gathered so far into the current rule's context,
                // so later rules also know earlier rules' trails.
                if(!destAudittrails.isEmpty()) {
                    queryAndCacheMember(ruleId, "epm_audittrialmembertree", SysDimensionEnum.AuditTrail.getNumber(),destAudittrails.toArray(new String[0]));
                }
            }
        }

        // No usable rule ends the run with an error.
        if(offsetRules.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("没有找到可执行的抵销规则，请检查执行参数以及抵销规则设置。","OffsetExecutor_30","epm-eb-business"));
        }
    }

    /**
     * 执行一条抵销规则
     */
    public List<OffsetEntry> executeOneRule(OffsetRule rule) {
        // Builds the rule's entries from its filtered rows: keep rows of the rule's currency,
        // source trail, accounts and metrics, group by counterparty pair, then by dimension key,
        // and make up to two entries per group, one for each direction.
        List<OffsetEntry> offsetEntries = new ArrayList<>(16);
        // A null rule or a stop request returns an empty list, which afterExecute treats as no new
        // entries.
        if(rule == null || isStop()) {
            return offsetEntries;
        }
        log.info("******begin executeOneRule******");

        log.info(rule.toString());

        // Sender and receiver account numbers together form the account filter.
        Set<String> ruleAccounts = new HashSet<>(16);
        rule.getSenderAccounts().forEach(e -> ruleAccounts.add(e.getNumber()));
        rule.getRecvAccounts().forEach(e -> ruleAccounts.add(e.getNumber()));
        // Amount and quantity metrics form the metric filter; empty ones are not added.
        Set<String> ruleMetircs = new HashSet<>(16);
        if(StringUtils.isNotEmpty(rule.getMetric())) {
            ruleMetircs.add(rule.getMetric());
        }
        if(StringUtils.isNotEmpty(rule.getMetricqty())) {
            ruleMetircs.add(rule.getMetricqty());
        }

        Long ruleId = rule.getId();

        // Rows were loaded in beforeExecute; this rule's list is expected to exist.
        List<ReportData> datas = dataMap.get(ruleId);

        // 过滤当前规则所需要的数据
        List<ReportData> ruleData =
                datas.parallelStream()
                    .filter(e -> e.getCurrency().equals(rule.getCurrency())
                            && e.getAudittrail().equals(rule.getAudittrail())
                            && ruleAccounts.contains(e.getAccount()) //数据中的科目在抵销规则科目中
                            && ruleMetircs.contains(e.getMetric())) // 数据中的指标在抵销规则指标中
                    .collect(Collectors.toList());

        //按一对组织的key值分组
        Map<String, List<ReportData>> orgBetweenData = ruleData.parallelStream()
                .filter(e-> getContext(ruleId).getOrg2InterOrgMap().get(e.getEntity())!=null) // 排除没有对应往来组织的数据
                .collect(Collectors.groupingBy(e -> {
                    // The org side of the key is the counterparty mapped to the row's entity, not
                    // the entity itself.
                    String entity = getContext(ruleId).getOrg2InterOrgMap().get(e.getEntity()); // 这里找的是上级往来组织
                    String internalcompany = e.getInternalcompany();
                    // Ordering the two numbers makes both directions share one key: H with
                    // counterparty K and K with counterparty H both give "H<->K".
                    return entity.compareTo(internalcompany) <= 0
                            ? entity + "<->" + internalcompany
                            : internalcompany + "<->" + entity;
                }));

        // 拿出所有的分组的字段
        Set<String> groupByKeys = getGroupByKeys(rule);

        // Each pair is handled on its own; a rule with no paired rows yields no entries.
        for (Map.Entry<String, List<ReportData>> entry : orgBetweenData.entrySet()){

            //拿出一对组织，
            String[] btworgs = entry.getKey().split("<->");
            // All rows of this pair, from both directions.
            List<ReportData> listData = entry.getValue();

            // 按分组的维度顺序及辅助维度
            Map<String, List<ReportData>> sameDimdataMap = listData.parallelStream().collect(Collectors.groupingBy(e -> e.getGroupByKey(groupByKeys)));

            // Groups rows of the pair sharing period, version, data type, currency, trail, change
            // type, assist dims and, unless multi-metric, metric.
            for (Map.Entry<String, List<ReportData>> commonentry : sameDimdataMap.entrySet()){

                // 分录中的单据
                List<ReportData> sameDimData = commonentry.getValue();
                // An empty group is skipped.
                if(sameDimData == null || sameDimData.isEmpty()) {
                    continue;
                }

                // 两个组织中两个科目的集合
                List<ReportData> aSenderData = sameDimData.parallelStream()
                        .filter(e -> getContext(ruleId).getOrg2InterOrgMap().get(e.getEntity()).equals(btworgs[0])
                                && e.getInternalcompany().equals(btworgs[1])
                                && rule.getSenderAccountNumbers().contains(e.getAccount())) // 确保account和org一一对应
                        .collect(Collectors.toList());

                // The first entry uses the first org's sender rows toward the second plus the
                // second org's receiver rows toward the first; for "H<->K", H's sender data
                // against K with K's receiver data against H.
                List<ReportData> aSenderData1 = sameDimData.parallelStream()
                        .filter(e -> getContext(ruleId).getOrg2InterOrgMap().get(e.getEntity()).equals(btworgs[1])
                                && e.getInternalcompany().equals(btworgs[0])
                                && rule.getRecvAccountNumbers().contains(e.getAccount())) // 确保account和org一一对应
                        .collect(Collectors.toList());
                // Both halves go into one list passed to generateOffsetEntry.
                aSenderData.addAll(aSenderData1);

                // The entry may be null when there is no data, no consolidation org or a skipped
                // mismatch.
                OffsetEntry offsetEntry = generateOffsetEntry(rule, aSenderData);
                // 生成抵销分录成功
                if (offsetEntry!=null && offsetEntry.getDetails()!=null
                        // 明细至少两行，单边抵销时至少一行
                        && checkOffsetEntryDetail(rule, offsetEntry)) {
                    offsetEntries.add(offsetEntry);
                }

                // 计算对方的金额
                List<ReportData> bSenderData = sameDimData.parallelStream()
                        .filter(e -> getContext(ruleId).getOrg2InterOrgMap().get(e.getEntity()).equals(btworgs[1])
                                && e.getInternalcompany().equals(btworgs[0])
                                && rule.getSenderAccountNumbers().contains(e.getAccount())) // 确保account和org一一对应
                        .collect(Collectors.toList());

                // The second entry is the mirror: the second org's sender rows toward the first
                // plus the first org's receiver rows toward the second.
                List<ReportData> bSenderData1 = sameDimData.parallelStream()
                        .filter(e -> getContext(ruleId).getOrg2InterOrgMap().get(e.getEntity()).equals(btworgs[0])
                                && e.getInternalcompany().equals(btworgs[1])
                                && rule.getRecvAccountNumbers().contains(e.getAccount())) // 确保account和org一一对应
                        .collect(Collectors.toList());

                // Same merge as for the first direction.
                bSenderData.addAll(bSenderData1);

                // The second direction is generated independently and may give an entry when the
                // first did not.
                offsetEntry = generateOffsetEntry(rule, bSenderData);
                // 生成抵销分录成功
                if (offsetEntry!=null && offsetEntry.getDetails()!=null
                        && checkOffsetEntryDetail(rule, offsetEntry)) {
                    offsetEntries.add(offsetEntry);
                }
            }
        }

        // For unilateral rules, entries flagged unilateral are dropped unless one side sums to a
        // positive value.
        if(rule.isUnilateral()) {
            List<OffsetEntry> remove = new ArrayList<>();
            for(OffsetEntry entry : offsetEntries) {
                // 非单边不做处理
                if(!entry.isUnilateral()) {
                    continue;
                }
                // Assumed all zero until a positive side sum is found.
                boolean hasZero = true;
                BigDecimal sender = null;
                BigDecimal rece = null;

                // The amount metric decides which value is summed; quantities are summed only when
                // there is no amount metric.
                if(StringUtils.isNotEmpty(rule.getMetric())) {
                    for(OffsetEntry.Detail detail : entry.getDetails()) {
                        if (detail.getSource() == OffsetSourceEnum.SENDER) {
                            if(sender == null) {
                                sender = detail.getAmount();
                            }
                            else {
                                sender = sender.add(detail.getAmount());
                            }
                        } else {
                            if(rece == null) {
                                rece = detail.getAmount();
                            }
                            else {
                                rece = rece.add(detail.getAmount());
                            }
                        }
                    }
                }else if(StringUtils.isNotEmpty(rule.getMetricqty())) {
                    // Quantity sums follow the same per-side rule as amounts.
                    for (OffsetEntry.Detail detail : entry.getDetails()) {
                        if (detail.getSource() == OffsetSourceEnum.SENDER) {
                            if(sender == null) {
                                sender = detail.getAmountqty();
                            }
                            else {
                                sender = sender.add(detail.getAmountqty());
                            }
                        } else {
                            if(rece == null) {
                                rece = detail.getAmountqty();
                            }
                            else {
                                rece = rece.add(detail.getAmountqty());
                            }
                        }
                    }
                }
                // A positive sum on either side keeps the entry: sender details 0 and -5 with
                // receiver 0 give -5 and 0, so the entry is removed.
                if ((sender != null && sender.compareTo(BigDecimal.ZERO) > 0) || (rece != null && rece.compareTo(BigDecimal.ZERO) > 0)) {
                    hasZero = false;
                }
                // Sides with no detail stay null and count as zero.
                if(hasZero) {
                    remove.add(entry);
                }
            }
            if(!remove.isEmpty()) {
                // Removal happens after the scan so the list is not changed while iterated.
                remove.forEach(offsetEntries::remove);
            }
        }

        log.info("******end executeOneRule******");

        return offsetEntries;
    }

    /**
     * Returns the field names ReportData.getGroupByKey uses to split a pair's rows into entries.
     */
    private Set<String> getGroupByKeys(OffsetRule offsetRule){
        Set<String> groupByKeys = new HashSet<>();
        groupByKeys.add(SysDimensionEnum.BudgetPeriod.getNumber());
        groupByKeys.add(SysDimensionEnum.Version.getNumber());
        groupByKeys.add(SysDimensionEnum.DataType.getNumber());
        groupByKeys.add(SysDimensionEnum.Currency.getNumber());
        groupByKeys.add(SysDimensionEnum.AuditTrail.getNumber());
        groupByKeys.add(SysDimensionEnum.ChangeType.getNumber());
        // Each rule assist dimension adds its dimN name, such as dim1, from the rule's field
        // mapping.
        if (offsetRule!=null && offsetRule.getAssistdims()!=null && !offsetRule.getAssistdims().isEmpty()){
            offsetRule.getAssistdims().forEach(e->{
                groupByKeys.add(getContext(offsetRule.getId()).getFieldMapped().get(e)); //dim1 dim2...
            });
        }
        // Metric is part of the key unless the rule is multi-metric, so amount and quantity rows
        // of one cell share a group when both metrics are used.
        if(offsetRule != null && !offsetRule.isMultiMetrics()) {
            groupByKeys.add(SysDimensionEnum.Metric.getNumber());
        }
        return groupByKeys;
    }

    /**
     * 根据两方科目单据，按本方组织生成抵消分录
     */
    private OffsetEntry generateOffsetEntry(OffsetRule offsetRule,List<ReportData> reportDataList) {
        // Null input gives no entry.
        if(offsetRule == null || reportDataList == null) {
            return null;
        }
        log.info("******begin generateOffsetEntry on "+offsetRule.getNumber());

        //明细科目列举
        reportDataList.forEach(e->{
            log.info(ResManager.loadResFormat("报表原始数据:%1。", "OffsetExecutor_31", "epm-eb-business", new Object[]{e.toString()}));
        });

        // Rows are split by the rule's sender and receiver account lists.
        List<String> senderAccounts = offsetRule.getSenderAccountNumbers();
        List<String> recvAccounts = offsetRule.getRecvAccountNumbers();
        List<ReportData> senderData = null;
        List<ReportData> recvData = null;

        // One entry can hold both amount and quantity details; the header is built once and
        // reused.
        OffsetEntry offsetEntry = null;
        // 金额
        if(StringUtils.isNotEmpty(offsetRule.getMetric())) {
            // Only rows of the amount metric feed the amount details.
            senderData = reportDataList.parallelStream()
                    .filter(e -> senderAccounts.contains(e.getAccount()) && offsetRule.getMetric().equals(e.getMetric()))
                    .collect(Collectors.toList());
            recvData = reportDataList.parallelStream()
                    .filter(e -> recvAccounts.contains(e.getAccount()) && offsetRule.getMetric().equals(e.getMetric()))
                    .collect(Collectors.toList());
            //生成抵销分录
            offsetEntry = generateOffsetEntryHeader(offsetRule, senderData, recvData);
            // Details are added only when a header could be built.
            if(offsetEntry != null) {
                generateDetailsForAmount(offsetEntry, offsetRule,senderData,recvData);
            }
        }

        // 数量
        {
            // Quantity rows are handled after amounts.
            if(StringUtils.isNotEmpty(offsetRule.getMetricqty())) {
                senderData = reportDataList.parallelStream()
                        .filter(e -> senderAccounts.contains(e.getAccount()) && offsetRule.getMetricqty().equals(e.getMetric()))
                        .collect(Collectors.toList());
                recvData = reportDataList.parallelStream()
                        .filter(e -> recvAccounts.contains(e.getAccount()) && offsetRule.getMetricqty().equals(e.getMetric()))
                        .collect(Collectors.toList());
                // Without an amount header, for example when there is no amount metric, the
                // quantity rows build the header.
                if(offsetEntry == null) {
                    offsetEntry = generateOffsetEntryHeader(offsetRule, senderData, recvData);
                }
                if(offsetEntry != null) {
                    generateDetailsForAmountQty(offsetEntry, offsetRule,senderData,recvData);
                }
            }
        }

        // Only entries with enough details get their variance settings and difference handling;
        // others are returned unchanged and the caller filters them with the same check.
        if (offsetEntry!=null && offsetEntry.getDetails()!=null && checkOffsetEntryDetail(offsetRule, offsetEntry)){
            offsetEntry.setVarhandle(offsetRule.getVarhandle());
            // 处理差额
            offsetEntry.handleDiff();

            // The log line turns ids back into numbers through the rule's cache.
            Long ruleId = offsetRule.getId();

            log.info(ResManager.loadResFormat("抵销分录信息： 版本=%1, 数据类型=%2, 期间=%3, 变动类型=%4, 合并范围=%5,dim1=%6,"
                            + "dim2=%7,dim3=%8,dim4=%9,dim5=%10,dim6=%11", "OffsetExecutor_24", "epm-eb-business",
                    new Object[]{
                            getContext(ruleId).id2Number(offsetEntry.getVersionid()),
                            getContext(ruleId).id2Number(offsetEntry.getDatatypeid()),
                            getContext(ruleId).id2Number(offsetEntry.getPeriodid()),
                            getContext(ruleId).id2Number(offsetEntry.getChangetypeid()),
                            getContext(ruleId).id2Number(offsetEntry.getCslorgid()),
                            getContext(ruleId).id2Number(offsetEntry.getSelfdim1id()),
                            getContext(ruleId).id2Number(offsetEntry.getSelfdim2id()),
                            getContext(ruleId).id2Number(offsetEntry.getSelfdim3id()),
                            getContext(ruleId).id2Number(offsetEntry.getSelfdim4id()),
                            getContext(ruleId).id2Number(offsetEntry.getSelfdim5id()),
                            getContext(ruleId).id2Number(offsetEntry.getSelfdim6id())
                    }
            ));
            offsetEntry.printDetails();
        }

        log.info("end generateOffsetEntry");
        return offsetEntry;
    }

    // 明细至少两行才生成分录，开启单边抵销时至少一行
    protected boolean checkOffsetEntryDetail(OffsetRule offsetRule, OffsetEntry offsetEntry) {
        // && binds tighter than ||, so this is: more than one detail, or unilateral with at least
        // one; a single detail passes only for a unilateral rule.
        return offsetEntry.getDetails().size() > 1 || offsetRule.isUnilateral() && !offsetEntry.getDetails().isEmpty();
    }

    /**
     * 根据两方科目的数据生成分录头
     */
    private OffsetEntry generateOffsetEntryHeader(OffsetRule offsetRule,List<ReportData> senderData,List<ReportData> recvData) {
        // Returns null for null lists or when both are empty.
        if(offsetRule == null || senderData == null || recvData == null) {
            return null;
        }
        // At least one side must have a row, since the header copies dimension values from one.
        if(senderData.isEmpty() && recvData.isEmpty()) {
            return null;
        }

        Long ruleId = offsetRule.getId();

        // The header starts as a system-generated entry.
        OffsetEntry offsetEntry = new OffsetEntry(offsetRule);

        offsetEntry.setStatus(OffsetEntryStatusEnum.SYSGEN.getIndex());

        offsetEntry.setModelid(offsetRule.getModelID());
        // The entry takes the destination audit trail, not the source trail of the data.
        offsetEntry.setAudittrailid(offsetRule.getDestaudittrailID());
        offsetEntry.setCurrencyid(offsetRule.getCurrencyID());
        offsetEntry.setMetricid(offsetRule.getMetricID());
        offsetEntry.setMetricqtyid(offsetRule.getMetricqtyID());
        offsetEntry.setOffsetruleid(ruleId);
        offsetEntry.setOffsetcatalog(offsetRule.getOffsetCatalog());
        offsetEntry.setBusmodelid(offsetRule.getBusmodelID());
        // The entry shares the rule context's field map.
        offsetEntry.setFieldMap(getFieldMapped(ruleId));

        //分录的版本、数据类型、期间信息从任一明细中拷贝
        ReportData d = senderData.size() > 0 ? senderData.get(0) : recvData.get(0);

        //确定合并组织
        String cslOrgNum = getCslOrg(ruleId, offsetRule.getOrgs(), offsetRule.getEntityViewId(), d.getEntity(), d.getInternalcompany());

        //找不到合并组织时不生成分录
        if(cslOrgNum == null) {
            // The sample row is the first sender row, else the first receiver row; its entity and
            // counterparty pick the consolidation org, and none means no entry.
            return null;
        }

        // The consolidation org id is looked up in the Entity cache.
        offsetEntry.setCslorgid(getContext(ruleId).getMembIdFromCache(SysDimensionEnum.Entity.getNumber(), cslOrgNum));

        //合并组织不在执行参数的组织中时，不生成抵销分录
        if(!param.getOrgs().contains(cslOrgNum)) {
            // A consolidation org outside the run's orgs gives no entry.
            return null;
        }

        //调整户编码为合并组织编码加offsetentry
        offsetEntry.setOffsetorgid(getContext(ruleId).getMembIdFromCache(SysDimensionEnum.Entity.getNumber(), cslOrgNum+"offsetentry"));
        // Version, data type, period and change type come from the sample row and are turned into
        // ids with the rule's cache.
        offsetEntry.setVersionid(getContext(ruleId).getMembIdFromCache(SysDimensionEnum.Version.getNumber(), d.getVersion()));
        offsetEntry.setDatatypeid(getContext(ruleId).getMembIdFromCache(SysDimensionEnum.DataType.getNumber(),d.getDatatype()));
        offsetEntry.setPeriodid(getContext(ruleId).getMembIdFromCache(SysDimensionEnum.BudgetPeriod.getNumber(), d.getPeriod()));
        offsetEntry.setChangetypeid(getContext(ruleId).getMembIdFromCache(SysDimensionEnum.ChangeType.getNumber(), d.getChangetype()));
        // User-defined dimensions fill selfdim1 to selfdim6 by their dimN mapping.
        List<String> userDefineDims = getContext(ruleId).getUserDefineDims();

        if(userDefineDims != null && !userDefineDims.isEmpty()) {
            userDefineDims.forEach(e->{
                // Dimensions without a dimN mapping have no slot and are skipped.
                String dimIndex = getFieldMapped(ruleId).get(e);
                // A dimension listed in the rule's assist dims takes the sample row's value;
                // otherwise the dimension's none member.
                if("dim1".equals(dimIndex)) {
                    if(offsetRule.getAssistdims() != null && offsetRule.getAssistdims().contains(e)) {
                        offsetEntry.setSelfdim1id(getContext(ruleId).getMembIdFromCache(e, d.getDim1()));
                    }
                    else {
                        offsetEntry.setSelfdim1id(getContext(ruleId).getMembIdFromCache(e, modelCacheHelper.getDimension(e).getNoneNumber()));
                    }
                }
                else if("dim2".equals(dimIndex)) {
                    if(offsetRule.getAssistdims() != null && offsetRule.getAssistdims().contains(e)) {
                        offsetEntry.setSelfdim2id(getContext(ruleId).getMembIdFromCache(e, d.getDim2()));
                    }
                    else {
                        offsetEntry.setSelfdim2id(getContext(ruleId).getMembIdFromCache(e, modelCacheHelper.getDimension(e).getNoneNumber()));
                    }
                }
                else if("dim3".equals(dimIndex)) {
                    if(offsetRule.getAssistdims() != null && offsetRule.getAssistdims().contains(e)) {
                        offsetEntry.setSelfdim3id(getContext(ruleId).getMembIdFromCache(e, d.getDim3()));
                    }
                    else {
                        offsetEntry.setSelfdim3id(getContext(ruleId).getMembIdFromCache(e, modelCacheHelper.getDimension(e).getNoneNumber()));
                    }
                }
                else if("dim4".equals(dimIndex)) {
                    if(offsetRule.getAssistdims() != null && offsetRule.getAssistdims().contains(e)) {
                        offsetEntry.setSelfdim4id(getContext(ruleId).getMembIdFromCache(e, d.getDim4()));
                    }
                    else {
                        offsetEntry.setSelfdim4id(getContext(ruleId).getMembIdFromCache(e, modelCacheHelper.getDimension(e).getNoneNumber()));
                    }
                }
                else if("dim5".equals(dimIndex)) {
                    if(offsetRule.getAssistdims() != null && offsetRule.getAssistdims().contains(e)) {
                        offsetEntry.setSelfdim5id(getContext(ruleId).getMembIdFromCache(e, d.getDim5()));
                    }
                    else {
                        offsetEntry.setSelfdim5id(getContext(ruleId).getMembIdFromCache(e, modelCacheHelper.getDimension(e).getNoneNumber()));
                    }
                }
                else if("dim6".equals(dimIndex)) {
                    if(offsetRule.getAssistdims() != null && offsetRule.getAssistdims().contains(e)) {
                        offsetEntry.setSelfdim6id(getContext(ruleId).getMembIdFromCache(e, d.getDim6()));
                    }
                    else {
                        offsetEntry.setSelfdim6id(getContext(ruleId).getMembIdFromCache(e, modelCacheHelper.getDimension(e).getNoneNumber()));
                    }
                }
            });
        }
        return offsetEntry;
    }

    /**
     * 生成抵销分录的金额明细
     */
    private void generateDetailsForAmount(OffsetEntry offsetEntry, OffsetRule offsetRule, List<ReportData> senderDatas, List<ReportData> recvDatas) {

        // Detail generation is skipped when isMisMatchCnt says so, which may also record a
        // mismatch.
        if(isMisMatchCnt(offsetEntry, offsetRule, senderDatas, recvDatas)) {
            return;
        }

        // Last rows that produced a detail on each side, used to build the missing side of a
        // unilateral entry.
        ReportData sendData = null;
        ReportData recvData = null;
        Long ruleId = offsetRule.getId();
        OffsetExecuteContext context = getContext(ruleId);
        // The account direction map is set before details are added, and later drives the debit or
        // credit columns in buildOffsetEntryDynamicObject.
        offsetEntry.setAccountDCMap(getContext(ruleId).getAccountDCMap());
        //提前设置变动处理信息
        offsetEntry.setVarhandle(offsetRule.getVarhandle());
        // Variance handling and account are set before details, ahead of handleDiff.
        offsetEntry.setVaraccount(offsetRule.getVarhandleAccount());

        // Each sender row becomes or updates a SENDER detail keyed by entity, counterparty and
        // account ids, with the value as amount.
        for(ReportData reportData : senderDatas) {
            OffsetEntry.Detail addedDetail =
                    offsetEntry.addOrUpdateDetail(
                            context.getMembIdFromCache(SysDimensionEnum.Entity.getNumber(), reportData.getEntity()),
                            context.getMembIdFromCache(SysDimensionEnum.InternalCompany.getNumber(), reportData.getInternalcompany()),
                            context.getMembIdFromCache(SysDimensionEnum.Account.getNumber(), reportData.getAccount()),
                            reportData.getDatasetID(),
                            OffsetSourceEnum.SENDER,
                            reportData.getValue(),
                            null);
            // A non-null result means the row was taken, so it becomes the sample for the
            // unilateral fill.
            if(addedDetail != null) {
                sendData = reportData;
            }
        }

        // Receiver rows are added the same way as RECEIVER details.
        for(ReportData reportData : recvDatas) {
            OffsetEntry.Detail addedDetail =
                    offsetEntry.addOrUpdateDetail(
                            context.getMembIdFromCache(SysDimensionEnum.Entity.getNumber(), reportData.getEntity()),
                            context.getMembIdFromCache(SysDimensionEnum.InternalCompany.getNumber(), reportData.getInternalcompany()),
                            context.getMembIdFromCache(SysDimensionEnum.Account.getNumber(), reportData.getAccount()),
                            reportData.getDatasetID(),
                            OffsetSourceEnum.RECEIVER,
                            reportData.getValue(),
                            null);
            if(addedDetail != null) {
                recvData = reportData;
            }
        }

        // 单边抵消分录
        if(offsetRule.isUnilateral()) {
            // Details are scanned to see which sides exist.
            boolean hasSendData = false;
            boolean hasRecvData = false;
            for(OffsetEntry.Detail detail : offsetEntry.getDetails()) {
                if(detail.getSource() == OffsetSourceEnum.SENDER) {
                    hasSendData = true;
                }
                else if(detail.getSource() == OffsetSourceEnum.RECEIVER){
                    hasRecvData = true;
                }
            }
            // With only sender details, a zero receiver detail is added using the first receiver
            // account.
            if(hasSendData && !hasRecvData) {
                if(sendData != null) {
                    if(!offsetRule.getRecvAccounts().isEmpty()) {
                        // The entry is flagged unilateral so executeOneRule can remove it if both
                        // side sums are not positive.
                        offsetEntry.setUnilateral(true);
                        AccountMember account = offsetRule.getRecvAccounts().get(0);
                        // The added detail is booked from the counterparty's view: my org is the
                        // sample's counterparty, and its counterparty is the sample's entity or
                        // its nearest cached ancestor. Example: entity A, counterparty K, receiver
                        // accounts [R1] gives K, A's counterparty member, R1, 0.
                        offsetEntry.addOrUpdateDetail(
                                context.getMembIdFromCache(SysDimensionEnum.Entity.getNumber(), sendData.getInternalcompany()),
                                getParentMemberByOrg(context, offsetRule, "InternalCompany", sendData.getEntity()),
                                context.getMembIdFromCache(SysDimensionEnum.Account.getNumber(), account.getNumber()),
                                account.getDatasetId(),
                                OffsetSourceEnum.RECEIVER,
                                BigDecimal.ZERO,
                                null);
                    }
                }
            }
            else if(!hasSendData && hasRecvData){
                // The mirror case: only receiver details adds a zero sender detail with the first
                // sender account.
                if(recvData != null) {
                    if(!offsetRule.getSenderAccounts().isEmpty()) {
                        offsetEntry.setUnilateral(true);
                        AccountMember account = offsetRule.getSenderAccounts().get(0);
                        offsetEntry.addOrUpdateDetail(
                                context.getMembIdFromCache(SysDimensionEnum.Entity.getNumber(), recvData.getInternalcompany()),
                                getParentMemberByOrg(context, offsetRule, "InternalCompany", recvData.getEntity()),
                                context.getMembIdFromCache(SysDimensionEnum.Account.getNumber(), account.getNumber()),
                                account.getDatasetId(),
                                OffsetSourceEnum.SENDER,
                                BigDecimal.ZERO,
                                null);
                    }
                }
            }
        }
    }

    /**
     * Finds the id of a member in the rule's cache; for InternalCompany with no direct hit, it
     * walks the member's entity-view long number from itself to the root and returns the first
     * level cached as InternalCompany.
     */
    private Long getParentMemberByOrg(OffsetExecuteContext context, OffsetRule rule, String dimNumber, String memberNumber) {
        // A direct cache hit returns at once.
        Long memberId = context.getMembIdFromCache(dimNumber, memberNumber);
        if(memberId == null) {
            if(StringUtils.equals("InternalCompany", dimNumber)) {
                // The long number comes from the rule's entity view.
                QFBuilder builder = new QFBuilder();
                builder.add("model", QCP.equals, rule.getModelID());
                builder.add("view", QCP.equals, rule.getEntityViewId());
                builder.add("number", QCP.equals, memberNumber);
                DynamicObject entity = BusinessDataServiceHelper.loadSingleFromCache("eb_viewmember",
                        "id,longnumber",
                        builder.toArray());
                if (entity != null) {
                    String longNumber = entity.getString("longnumber");
                    if (longNumber != null) {
                        // For Root!G!H!A with A not cached but H cached, the walk A, H, G, Root
                        // stops at H.
                        String[] parents = longNumber.split("!");
                        for (int i = parents.length-1; i >= 0; i--) {
                            memberId = context.getMembIdFromCache(dimNumber,parents[i]);
                            if(memberId != null) {
                                return memberId;
                            }
                        }
                    }
                }
            }
        }
        return memberId;
    }

    /**
     * 生成抵销分录的数量明细
     */
    private void generateDetailsForAmountQty(OffsetEntry offsetEntry, OffsetRule offsetRule, List<ReportData> senderDatas, List<ReportData> recvDatas) {

        if(isMisMatchCnt(offsetEntry, offsetRule, senderDatas, recvDatas)) {
            return;
        }

        ReportData sendData = null;
        ReportData recvData = null;
        Long ruleId = offsetRule.getId();

        // Quantity details put the value in the quantity argument and leave the amount null.
        for(ReportData reportData : senderDatas) {
            OffsetEntry.Detail addedDetail =
                    offsetEntry.addOrUpdateDetail(
                        getContext(ruleId).getMembIdFromCache(SysDimensionEnum.Entity.getNumber(), reportData.getEntity()),
                        getContext(ruleId).getMembIdFromCache(SysDimensionEnum.InternalCompany.getNumber(), reportData.getInternalcompany()),
                        getContext(ruleId).getMembIdFromCache(SysDimensionEnum.Account.getNumber(), reportData.getAccount()),
                        modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, reportData.getAccount()).getDatasetId(),
                        OffsetSourceEnum.SENDER,
                        null,
                        reportData.getValue());
            // The last taken row becomes the sample for the unilateral fill, as for amounts.
            if(addedDetail != null) {
                sendData = reportData;
            }
        }

        for(ReportData reportData : recvDatas) {
            OffsetEntry.Detail addedDetail =
                    offsetEntry.addOrUpdateDetail(
                        getContext(ruleId).getMembIdFromCache(SysDimensionEnum.Entity.getNumber(), reportData.getEntity()),
                        getContext(ruleId).getMembIdFromCache(SysDimensionEnum.InternalCompany.getNumber(), reportData.getInternalcompany()),
                        getContext(ruleId).getMembIdFromCache(SysDimensionEnum.Account.getNumber(), reportData.getAccount()),
                        modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, reportData.getAccount()).getDatasetId(),
                        OffsetSourceEnum.RECEIVER,
                        null,
                        reportData.getValue());
            if(addedDetail != null) {
                recvData = reportData;
            }
        }

        // 单边抵消分录
        if(offsetRule.isUnilateral()) {
            // The unilateral fill mirrors the amount case, except the counterparty id is a direct
            // cache lookup of the sample's entity with no ancestor walk.
            boolean hasSendData = false;
            boolean hasRecvData = false;
            for(OffsetEntry.Detail detail : offsetEntry.getDetails()) {
                if(detail.getSource() == OffsetSourceEnum.SENDER) {
                    hasSendData = true;
                }
                else if(detail.getSource() == OffsetSourceEnum.RECEIVER){
                    hasRecvData = true;
                }
            }
            if(hasSendData && !hasRecvData) {
                if(sendData != null) {
                    if(!offsetRule.getRecvAccounts().isEmpty()) {
                        offsetEntry.setUnilateral(true);
                        AccountMember account = offsetRule.getRecvAccounts().get(0);
                        // Zero is passed as amount, not as quantity.
                        offsetEntry.addOrUpdateDetail(
                                getContext(ruleId).getMembIdFromCache(SysDimensionEnum.Entity.getNumber(), sendData.getInternalcompany()),
                                getContext(ruleId).getMembIdFromCache(SysDimensionEnum.InternalCompany.getNumber(), sendData.getEntity()),
                                getContext(ruleId).getMembIdFromCache(SysDimensionEnum.Account.getNumber(), account.getNumber()),
                                account.getDatasetId(),
                                OffsetSourceEnum.RECEIVER,
                                BigDecimal.ZERO,
                                null);
                    }
                }
            }
            else if(!hasSendData && hasRecvData){
                if(recvData != null) {
                    if(!offsetRule.getSenderAccounts().isEmpty()) {
                        offsetEntry.setUnilateral(true);
                        AccountMember account = offsetRule.getSenderAccounts().get(0);
                        offsetEntry.addOrUpdateDetail(
                                getContext(ruleId).getMembIdFromCache(SysDimensionEnum.Entity.getNumber(), recvData.getInternalcompany()),
                                getContext(ruleId).getMembIdFromCache(SysDimensionEnum.InternalCompany.getNumber(), recvData.getEntity()),
                                getContext(ruleId).getMembIdFromCache(SysDimensionEnum.Account.getNumber(), account.getNumber()),
                                account.getDatasetId(),
                                OffsetSourceEnum.SENDER,
                                BigDecimal.ZERO,
                                null);
                    }
                }
            }
        }
    }

    /**
     * Returns true when detail generation should be skipped. With both sides present it returns
     * false; with exactly one side empty it records a mismatch unless a unilateral rule has a
     * positive total.
     */
    private boolean isMisMatchCnt(OffsetEntry offsetEntry, OffsetRule offsetRule, List<ReportData> senderData, List<ReportData> recvData) {
        // Any null input skips generation.
        if(offsetEntry == null || offsetRule == null || senderData == null || recvData == null) {
            return true;
        }
        // Both sides empty skips generation without counting a mismatch.
        if(senderData.isEmpty() && recvData.isEmpty()) {
            return true;
        }
        if(senderData.isEmpty() || recvData.isEmpty()) {
            // A unilateral rule with a positive total continues without logging or counting; a
            // total of 30 and -30, summing to 0, does not.
            if (offsetRule.isUnilateral() && checkDataValue(senderData, recvData)){
                return false;
            }
            // The non-empty side's rows are logged against the counter-side accounts.
            if (!senderData.isEmpty()) {
                setLogEntrys(offsetEntry, offsetRule, senderData);
            } else {
                setLogEntrys(offsetEntry, offsetRule, recvData);
            }
            // Called once for amounts and once for quantities, so one pair can add 2 to the count.
            misMatchCnt++;
            // Unilateral rules still generate details after a mismatch; others skip them.
            if (offsetRule.isUnilateral()){
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Sums every value of both sides and reports whether the total is above zero.
     */
    protected boolean checkDataValue(List<ReportData> senderData, List<ReportData> recvData) {
        BigDecimal value = BigDecimal.ZERO;
        if (!senderData.isEmpty()) {
            for (ReportData data : senderData) {
                value = value.add(data.getValue());
            }
        }
        if (!recvData.isEmpty()) {
            for (ReportData data : recvData) {
                value = value.add(data.getValue());
            }
        }
        // Zero or negative totals return false.
        return value.compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * Builds one mismatch log row per row and counter-side account, for saveExecuteLog to attach
     * to the log header.
     */
    private void setLogEntrys(OffsetEntry offsetEntry, OffsetRule offsetRule, List<ReportData> recvData) {
        Long ruleId = offsetRule.getId();
        // Every row of the present side is logged.
        for (ReportData reportData : recvData) {
            Long myaccount = getContext(ruleId).getMembIdFromCache(SysDimensionEnum.Account.getNumber(), reportData.getAccount());
            // A row whose account is a receiver account is logged against the sender accounts,
            // otherwise against the receiver accounts.
            List<AccountMember> interAccounts = offsetRule.getRecvAccounts().stream().map(BaseCache::getId)
                    .anyMatch(e -> IDUtils.equals(e, myaccount))?
                    offsetRule.getSenderAccounts() : offsetRule.getRecvAccounts();
            // One row per counter-side account, so 2 data rows and 3 counter accounts give 6 log
            // rows.
            for (AccountMember accountMember : interAccounts) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_offsetexelogentry");
                dynamicObject.set("offsetrule", ruleId);
                dynamicObject.set("cslorg", offsetEntry.getCslorgid());
                dynamicObject.set("period", offsetEntry.getPeriodid());
                dynamicObject.set("myorg", getContext(ruleId).getMembIdFromCache(SysDimensionEnum.Entity.getNumber(), reportData.getEntity()));
                dynamicObject.set("myaccount", myaccount);
                dynamicObject.set("myamount", reportData.getValue());
                // For metric Money the value also goes to the debit or credit column by the
                // account's direction.
                if ("Money".equals(reportData.getMetric())) {
                    // The direction comes from the context map keyed by the account id just
                    // stored.
                    int accountDirection = getContext(ruleId).getAccountDCMap().get(dynamicObject.getLong("myaccount"));
                    if (AccountDirectionEnum.DEBIT.getIndex()==accountDirection) {
                        dynamicObject.set("amountd", reportData.getValue());
                    } else if (AccountDirectionEnum.CREDIT.getIndex()==accountDirection) {
                        dynamicObject.set("amountc", reportData.getValue());
                    }
                } else if ("Amount".equals(reportData.getMetric())) {
                    // For metric Amount the value goes to the quantity column.
                    dynamicObject.set("amountqty", reportData.getValue());
                }
                dynamicObject.set("metric", offsetEntry.getMetricid());
                // The counterparty id is looked up in the Entity cache.
                dynamicObject.set("interorg", getContext(ruleId).getMembIdFromCache(SysDimensionEnum.Entity.getNumber(), reportData.getInternalcompany()));
                dynamicObject.set("interaccount", accountMember.getId());
                dynamicObject.set("selfdim1", offsetEntry.getSelfdim1id());
                dynamicObject.set("selfdim2", offsetEntry.getSelfdim2id());
                dynamicObject.set("selfdim3", offsetEntry.getSelfdim3id());
                dynamicObject.set("selfdim4", offsetEntry.getSelfdim4id());
                dynamicObject.set("selfdim5", offsetEntry.getSelfdim5id());
                dynamicObject.set("selfdim6", offsetEntry.getSelfdim6id());
                logEntrys.add(dynamicObject);
            }
        }
    }

    /**
     * 将OLAP单元格转换为报表数据
     * @param bgCell 基本BG单元格信息
     * @param offsetRule 抵消规则
     * @return
     */
    private ReportData buildReportData(BGCell bgCell, OffsetRule offsetRule) {
        // A null cell gives no row.
        if(bgCell == null){
            return null;
        }
        // The cell's dimension-to-member-number map supplies every field.
        Map<String, String> memberMap = bgCell.getMemberMap();
        ReportData data = new ReportData();
        data.setEntity(memberMap.get(SysDimensionEnum.Entity.getNumber()));
        data.setAccount(memberMap.get(SysDimensionEnum.Account.getNumber()));
        data.setPeriod(memberMap.get(SysDimensionEnum.BudgetPeriod.getNumber()));
        data.setCurrency(memberMap.get(SysDimensionEnum.Currency.getNumber()));
        data.setAudittrail(memberMap.get(SysDimensionEnum.AuditTrail.getNumber()));
        data.setChangetype(memberMap.get(SysDimensionEnum.ChangeType.getNumber()));
        data.setInternalcompany(memberMap.get(SysDimensionEnum.InternalCompany.getNumber()));
        data.setMetric(memberMap.get(SysDimensionEnum.Metric.getNumber()));
        data.setVersion(memberMap.get(SysDimensionEnum.Version.getNumber()));
        data.setDatatype(memberMap.get(SysDimensionEnum.DataType.getNumber()));


        //辅助维度
        List<String> userDefineDims = getContext(offsetRule.getId()).getUserDefineDims();
        // Missing user dimensions are treated as none.
        if (userDefineDims==null){
            userDefineDims = Collections.emptyList();
        }

        // Only user dimensions mapped to a dimN slot are kept, in userDefineDims order, which is
        // the seq order initDim numbered them in, so the first kept dimension fills dim1.
        Map<String, String> assisDimMapped = getContext(offsetRule.getId()).getFieldMapped();
        // At most six slots are read.
        List<String> assisDimList = new ArrayList<>(6);
        for(String userDim : userDefineDims) {
            if(assisDimMapped.containsKey(userDim)) {
                assisDimList.add(userDim);
            }
        }
        // 不够的话补空串
        for (int i=0;i<6;i++){
            // The list is padded to six entries so the six lookups below always have an index.
            if (i>assisDimList.size()-1){
                assisDimList.add("");
            }
        }

        // Slots fill in order, dim1 from the first kept dimension.
        data.setDim1(memberMap.get(assisDimList.get(0)));
        data.setDim2(memberMap.get(assisDimList.get(1)));
        data.setDim3(memberMap.get(assisDimList.get(2)));
        data.setDim4(memberMap.get(assisDimList.get(3)));
        data.setDim5(memberMap.get(assisDimList.get(4)));
        data.setDim6(memberMap.get(assisDimList.get(5)));


        //金额
        if(bgCell.getValue() != null) {
            // A null cell value leaves the row's value unset; loaded cells are already non-null
            // and nonzero.
            data.setValue(ConvertUtils.toDecimal(bgCell.getValue()));
        }

        return data;
    }

    /**
     * Turns entries into new eb_offsetentry records with detail rows, ready for SaveServiceHelper;
     * null or empty input returns null.
     */
    public List<DynamicObject> buildOffsetEntryDynamicObject(List<OffsetEntry> entries) {
        // The caller checks for null before saving.
        if(entries == null || entries.isEmpty()) {
            return null;
        }

        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();

        List<DynamicObject> result = new ArrayList<>(entries.size());

        for(OffsetEntry offsetEntry : entries) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_offsetentry");
            // Each record gets a fresh global id, so reruns create new records.
            dynamicObject.set("id", GlobalIdUtil.genGlobalLongId());
            // The number is "S-" followed by the id, for example S-123 for id 123.
            dynamicObject.set("number", "S-"+dynamicObject.get("id"));
            dynamicObject.set("model", offsetEntry.getModelid());
            dynamicObject.set("version", offsetEntry.getVersionid());
            dynamicObject.set("datatype", offsetEntry.getDatatypeid());
            dynamicObject.set("cslorg", offsetEntry.getCslorgid());
            dynamicObject.set("offsetorg", offsetEntry.getOffsetorgid());
            dynamicObject.set("period", offsetEntry.getPeriodid());
            dynamicObject.set("audittrail", offsetEntry.getAudittrailid());
            dynamicObject.set("changetype", offsetEntry.getChangetypeid());
            dynamicObject.set("currency", offsetEntry.getCurrencyid());
            dynamicObject.set("metric", offsetEntry.getMetricid());
            dynamicObject.set("metricqty", offsetEntry.getMetricqtyid());         //数量
            dynamicObject.set("selfdim1", offsetEntry.getSelfdim1id());
            dynamicObject.set("selfdim2", offsetEntry.getSelfdim2id());
            dynamicObject.set("selfdim3", offsetEntry.getSelfdim3id());
            dynamicObject.set("selfdim4", offsetEntry.getSelfdim4id());
            dynamicObject.set("selfdim5", offsetEntry.getSelfdim5id());
            dynamicObject.set("selfdim6", offsetEntry.getSelfdim6id());
            dynamicObject.set("offsetrule", offsetEntry.getOffsetruleid());
            dynamicObject.set("offsetcatalog", offsetEntry.getOffsetcatalog());
            dynamicObject.set("busmodel", offsetEntry.getBusmodelid());

            // Records are saved as system generated, which afterExecute uses to tell them from
            // manual INPUT entries.
            dynamicObject.set("status", OffsetEntryStatusEnum.SYSGEN.getIndex());

            dynamicObject.set("modifier", userId);
            dynamicObject.set("modifytime", now);
            dynamicObject.set("creator", userId);
            dynamicObject.set("createtime", now);

            // Details go into the entryentity collection, one row per detail.
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            // Detail seq counts from 0 in detail order.
            int seq = 0;
            for(OffsetEntry.Detail e : offsetEntry.getDetails()) {
                DynamicObject d = new DynamicObject(entryentity.getDynamicObjectType());
                d.set("seq", seq++);
                d.set("myorg", e.getMyorgid());
                d.set("interorg", e.getInterorgid());
                d.set("account", e.getAccountid());
                d.set("source", e.getSource().getIndex());
                d.set("amount", e.getAmount());
                // 借贷方金额字段也赋值，只根据科目的方向赋值
                if (AccountDirectionEnum.DEBIT.getIndex()==offsetEntry.getAccountDC(e.getAccountid())){
                    // The amount is also copied to the debit or credit column by the account's
                    // direction from the entry's map; other directions fill neither.
                    d.set("amountd", e.getAmount());
                } else if (AccountDirectionEnum.CREDIT.getIndex()==offsetEntry.getAccountDC(e.getAccountid())){
                    d.set("amountc", e.getAmount());
                }
                d.set("amountqty", e.getAmountqty());
                entryentity.add(d);
            }

            result.add(dynamicObject);
        }
        return result;
    }

    /**
     * Returns the live map, so changes by callers are seen here.
     */
    public Map<String, Object> getExecuteResult() {
        return executeResult;
    }

    /**
     * Appends to the stored message; the first call sets it.
     */
    private void addResultMsg(String msg) {
        // Messages are joined without a separator, so each text must carry its own ending.
        String m = (String)getExecuteResult().get(CACHEKEY_MSG);
        if(m == null) {
            getExecuteResult().put(CACHEKEY_MSG, msg);
        }
        else {
            getExecuteResult().put(CACHEKEY_MSG, m + msg);
        }
    }

    /**
     * Replaces the result map used from then on, including by saveExecuteLog.
     */
    public void setExecuteResult(Map<String, Object> executeResult) {
        this.executeResult = executeResult;
    }

    /**
     * Reads the stop flag from the page cache of this pageId each time it is called.
     */
    private boolean isStop(){
        // Any value other than the exact "false", or none, means continue.
        String startProgress = new PageCache(pageId).get(CACHEKEY_STARTPROPGRESS);
        return StringUtils.isNotEmpty(startProgress) && startProgress.equals("false");
    }
    /**
     * Each write opens the page cache of pageId, so values are visible to the client page polling
     * it.
     */
    private void putInPageCache(String key, String value){
        new PageCache(pageId).put(key,value);
    }

    /**
     * Creates a rule's context on first use; every phase must go through here so a rule's caches
     * and scopes stay in one shared instance.
     */
    public OffsetExecuteContext getContext(long ruleId) {
        return contextMap.computeIfAbsent(ruleId, k->new OffsetExecuteContext(param));
    }
}
