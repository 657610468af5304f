/*
 * Reads and writes OLAP budget data for an overall adjustment bill. Detail rows are keyed by a
 * string of budget period, entity, account, metric and custom dimension members, so rows that hit
 * the same cell can be grouped or summed. For display, head members and per-dataset row members
 * are gathered into member sets and queried per dataset. The values found are then added onto each
 * row's running sum of earlier adjustments. For writes, grouped sums become either occupation
 * cells on the BudgetOccupation audit trail, written through incremental save sessions, or
 * incremental budget cells saved per dataset, after which rule chains run asynchronously on the
 * changed cells.
 */
package kd.epm.eb.business.adjust.service;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.adjust.AdjustBillDetail;
import kd.epm.eb.common.adjust.CustomDim;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

/**
 * @see  OverallAdjustBillServiceImpl  整体调整单服务
 */
public class OverallAdjustBillServiceImpl implements IAdjustBillService {
    private static final Log log = LogFactory.getLog(OverallAdjustBillServiceImpl.class);
    private static OverallAdjustBillServiceImpl instance = null;

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     * Besides the logger, the class holds no other state, so every method works only on its
     * arguments.
     */
    public static OverallAdjustBillServiceImpl getInstance(){
        if (instance == null) {
            instance = new OverallAdjustBillServiceImpl();
        }

        return instance;
    }

    /**
     * Returns, per dimension key, one (row number, value) pair for each detail row, in bill order.
     * Each value is the OLAP value found for that key plus the summed adjust values of earlier
     * rows with the same key. Example: three rows on equal dims with adjust values 10, -5 and 20,
     * and an OLAP value of 100, give 100, 110 and 105. The steps must run in this order, because
     * the detail member sets copy the head sets and the query reads the per-dataset sets.
     */
    @Override
    public Map<String, List<Pair<Integer, BigDecimal>>> getRowBudgetData(AdjustBill adjustBill) {
        LogStats stats = new LogStats("getRowBudgetData-log:");
        stats.addInfo("getRowBudgetData-start.");
        stats.addInfo("billNumber=" + adjustBill.getBillNumber());
        // Holds only the head dimensions; each dataset's member map starts as a copy of it.
        Map<String, Set<String>> memberInfo = new HashMap<>(16);
        setMemberWithBillHead(adjustBill, memberInfo);
        stats.add("setMemberWithBillHead end.");
        Map<String, List<Pair<Integer, BigDecimal>>> rowBudgetDataMap = new LinkedHashMap<>(16);
        // Keyed by dataset id, in order of first appearance; each value maps a dimension number to
        // the members to query.
        Map<Long, Map<String,Set<String>>> datasetDimMemMap = new LinkedHashMap<>(16);
        setMemberWithBillDetail(adjustBill, memberInfo, rowBudgetDataMap, datasetDimMemMap);
        stats.add("setMemberWithBillDetail end.");
        Map<Map<String,String>, Object> olapData = queryOlapData(adjustBill, datasetDimMemMap);
        stats.add("queryOlapData end.");
        setRowBudgetData(olapData, rowBudgetDataMap);
        stats.add("setRowBudgetData end.");
        stats.addInfo("getRowBudgetData-end.");
        log.info(stats.toString());
        return rowBudgetDataMap;
    }

    /**
     * Writes budget occupation only for dimension groups whose sum is negative. On submit, the sum
     * of adjust data is written as is; otherwise the sum of submit values is written negated, so
     * it reverses what submit wrote. Example: submit rows -30 and +10 write -20; a later
     * non-submit call whose submit values also sum to -20 writes +20. Groups that sum to zero or
     * more write nothing in either case.
     */
    @Override
    public void saveOccupyData2Olap(AdjustBill adjustBill, boolean isSubmit) {
        log.info("OverallAdjustBillService#saveOccupyData2Olap start, billNumber={}, isSubmit={}", adjustBill.getBillNumber(), isSubmit);
        long modelId = adjustBill.getModel().getId();
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        String dataTypeNumber = adjustBill.getDataType().getNumber();
        String changeTypeNumber = adjustBill.getChangeType().getNumber();
        String versionNumber = adjustBill.getVersion().getNumber();
        String currencyNumber = adjustBill.getCurrency().getNumber();
        List<AdjustBillDetail> billDetailList = adjustBill.getDetailList();
        // The grouping key holds no dataset id, so rows on equal dims in different datasets fall
        // into one group.
        Map<String, List<AdjustBillDetail>> sameDimRowDataMap = getSameDimRowDataMap(billDetailList);
        // 同维度的调整值合计，如果合计值<0，则写预算占用数据
        for (Map.Entry<String, List<AdjustBillDetail>> entry : sameDimRowDataMap.entrySet()) {
            List<AdjustBillDetail> rowList = entry.getValue();
            BigDecimal adjustValue = BigDecimal.ZERO;
            for (AdjustBillDetail row : rowList) {
                if (isSubmit) {
                    adjustValue = adjustValue.add(row.getAdjustData());
                } else {
                    adjustValue = adjustValue.add(row.getSubmitValue());
                }
            }
            // Zero or positive sums are skipped, so only net decreases are recorded as occupation.
            if (adjustValue.compareTo(BigDecimal.ZERO) >= 0) {
                continue;
            }
            BigDecimal value = adjustValue;
            // 非提交时反向写入，冲回提交时写入的占用数据
            if (!isSubmit) {
                value = adjustValue.negate();
            }
            // All rows in a group share the key dimensions, so the first row supplies them; the
            // dataset id also comes from this row.
            AdjustBillDetail billDetail = rowList.get(0);
            String periodNumber = billDetail.getBudgetPeriod().getNumber();
            String entityNumber = billDetail.getEntity().getNumber();
            String accountNumber = billDetail.getAccount().getNumber();
            String metricNumber = billDetail.getMetric().getNumber();
            Map<String, String> dimMemberMap = new HashMap<>(16);
            dimMemberMap.put(SysDimensionEnum.DataType.getNumber(), dataTypeNumber);
            dimMemberMap.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeNumber);
            dimMemberMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
            dimMemberMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
            dimMemberMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), periodNumber);
            dimMemberMap.put(SysDimensionEnum.Entity.getNumber(), entityNumber);
            dimMemberMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
            dimMemberMap.put(SysDimensionEnum.Metric.getNumber(), metricNumber);
            // Occupation always uses this fixed audit trail member, whatever the bill type; budget
            // writes instead take the member from the control parameters.
            dimMemberMap.put(SysDimensionEnum.AuditTrail.getNumber(), "BudgetOccupation");
            Long datasetId = billDetail.getDatasetId();
            // The internal company member is added only when the dataset has that dimension, so
            // the cell meta matches the dataset's dimension list.
            if (AdjustHelper.isHasInternalCompany(modelId, datasetId)) {
                dimMemberMap.put(SysDimensionEnum.InternalCompany.getNumber(), "ICNone");
            }
            List<CustomDim> customDimList = billDetail.getCustomDimList();
            for (CustomDim customDim : customDimList) {
                dimMemberMap.put(customDim.getDimNumber(), customDim.getMemberNumber());
            }
            // Each group opens its own incremental save session and closes it in the finally
            // block, even if add throws. Nothing in this loop reverts groups that were handled
            // earlier.
            IShrekSave shrekSave = null;
            try {
                Model model = cacheHelper.getModelobj();
                DynamicObject datasetObj = DatasetServiceHelper.loadDatasets(datasetId);
                Dataset dataset = Dataset.of(datasetObj);
                String[] dimensionNums = cacheHelper.getDimensionNums(datasetId);
                // Cell metas are built from the member map in the order of the dataset's dimension
                // numbers.
                String[] metas = AdjustHelper.getCellMeta(dimMemberMap, dimensionNums);
                log.info("OverallAdjustBillService#saveOccupyData2Olap billNumber={}, metas={}, value={}", adjustBill.getBillNumber(), metas, value);
                LogStats stats = new LogStats("budget-shrek-log : ");
                stats.addInfo("begin-saveOccupyData2Olap");
                OlapTraceServiceHelper.setTraceOpInfo(adjustBill.getBillNumber());
                OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.Adjust));
                shrekSave = ShrekOlapServiceHelper.saveDataByIncrement(model, dataset, dimensionNums, ShrekIdCodeUtils.getDefaultIdCodes(stats));
                shrekSave.add(metas, value);
            } catch (Exception ex) {
                log.error("OverallAdjustBillService#saveOccupyData2Olap error:" + ex);
                throw new KDBizException(ex.getMessage());
            } finally {
                if (shrekSave != null) {
                    shrekSave.close();
                }
            }
        }
        log.info("OverallAdjustBillService#saveOccupyData2Olap end");
    }

    /**
     * Writes the net adjustment of each dimension group as a budget cell, batches the cells per
     * dataset, then starts rule chains for the cells each save reports as changed. Both positive
     * and negative sums are written; only zero sums are skipped. Example: rows +50 and -50 on the
     * same dims write nothing, while +50 and -20 write +30.
     */
    @Override
    public void saveBudgetData2Olap(AdjustBill adjustBill, boolean isAudit) {
        Long modelId = adjustBill.getModel().getId();

        // 审计追踪
        String billType = adjustBill.getBillType();
        // Resolved once for the whole bill from the model, the bill type and whether the model is
        // EB or BG. getRowBudgetData reads with getAuditTrailShow instead.
        String auditTrail = ControlParamsSettingUtil.getAuditTrail(modelId, billType, ModelUtil.isEbOrBgModel(modelId));

        List<AdjustBillDetail> billDetailList = adjustBill.getDetailList();
        // Collects each dataset's cells in group order, so that each dataset gets a single save
        // call.
        Map<Long, List<BGCell>> datasetCellMap = new HashMap<>(billDetailList.size());
        Map<String, List<AdjustBillDetail>> sameDimRowDataMap = getSameDimRowDataMap(billDetailList);
        for (Map.Entry<String, List<AdjustBillDetail>> entry : sameDimRowDataMap.entrySet()) {
            List<AdjustBillDetail> rowList = entry.getValue();
            BigDecimal adjustValue = BigDecimal.ZERO;
            for (AdjustBillDetail row : rowList) {
                adjustValue = adjustValue.add(row.getAdjustData());
            }
            // adjustValue=0，不需要写入步骤
            if (adjustValue.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            AdjustBillDetail billDetail = rowList.get(0);
            Map<String, String> memberMap = new HashMap<>(16);
            Long datasetId = billDetail.getDatasetId();
            String periodNumber = billDetail.getBudgetPeriod().getNumber();
            String entityNumber = billDetail.getEntity().getNumber();
            String accountNumber = billDetail.getAccount().getNumber();
            String metricNumber = billDetail.getMetric().getNumber();
            List<BGCell> bgCells = datasetCellMap.computeIfAbsent(datasetId, v -> new LinkedList<>());
            // Head members here always come from the bill; the fixed actual members used in
            // setMemberWithBillHead are not applied.
            memberMap.put(SysDimensionEnum.DataType.getNumber(), adjustBill.getDataType().getNumber());
            memberMap.put(SysDimensionEnum.ChangeType.getNumber(), adjustBill.getChangeType().getNumber());
            memberMap.put(SysDimensionEnum.Version.getNumber(), adjustBill.getVersion().getNumber());
            memberMap.put(SysDimensionEnum.Currency.getNumber(), adjustBill.getCurrency().getNumber());
            memberMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
            memberMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), periodNumber);
            memberMap.put(SysDimensionEnum.Entity.getNumber(), entityNumber);
            memberMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
            memberMap.put(SysDimensionEnum.Metric.getNumber(), metricNumber);
            if(AdjustHelper.isHasInternalCompany(modelId, datasetId)){
                memberMap.put(SysDimensionEnum.InternalCompany.getNumber(), "ICNone");
            }
            List<CustomDim> customDimList = billDetail.getCustomDimList();
            for (CustomDim customDim : customDimList) {
                String dimNumber = customDim.getDimNumber();
                String memberNumber = customDim.getMemberNumber();
                memberMap.put(dimNumber, memberNumber);
            }
            BGCell bgCell = new BGCell(memberMap, adjustValue);
            bgCells.add(bgCell);
        }
        // Trace info and the adjust save context are set once, before any of the per-dataset save
        // calls below.
        OlapTraceServiceHelper.setTraceOpInfo(adjustBill.getBillNumber());
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.Adjust));
        // Permission checks are turned off, locked data raises an error and values are written as
        // increments.
        OlapWriteOption olapWriteOption = new OlapWriteOption();
        olapWriteOption.setValidPerm(false);
        olapWriteOption.setDataLockThrowErr(true);
        olapWriteOption.setIncrement(true);
        // 存储更新的cell
        Map<Long, List<BGCell>> changedCellMap = new HashMap<>(billDetailList.size());
        for (Map.Entry<Long, List<BGCell>> entry : datasetCellMap.entrySet()) {
            Long datasetId = entry.getKey();
            List<BGCell> cellValues = entry.getValue();
            // Each dataset is saved in its own call. If a later save throws, the rule loop below
            // never runs, so no rules fire for any dataset.
            List<BGCell> changedCells = OlapCommService.getInstance().save(new SaveRequest(modelId, datasetId, cellValues), olapWriteOption);
            List<BGCell> bgCells = changedCellMap.computeIfAbsent(datasetId, v -> Lists.newArrayList());
            bgCells.addAll(changedCells);
            changedCellMap.put(datasetId, bgCells);
        }
        // 规则执行服务
        for (Map.Entry<Long, List<BGCell>> entry : changedCellMap.entrySet()) {
                Long datasetId = entry.getKey();
                List<BGCell> changedCells = entry.getValue();
                // Datasets whose save reported no changed cells start no rule execution.
                if (changedCells == null || changedCells.isEmpty()) {
                    continue;
                }
                log.info("OverallAdjustBillService#saveBudgetData2Olap==>billNumber={}, datasetId={}, changedCells={}", adjustBill.getBillNumber(), datasetId, SerializationUtils.toJsonString(changedCells));
                // The trace id is captured on the calling thread and set again inside the task, so
                // rule execution shares the request trace. This method returns without waiting for
                // the rules.
                String traceId = RequestContext.getOrCreate().getTraceId();
                EpmThreadPools.RULE_EXECUTION_POOL.execute(() -> {
                    RequestContext.getOrCreate().setTraceId(traceId);
                    RuleExecutionService.getInstance().executeRuleChain(null, datasetId, modelId, changedCells, RuleExecuteTypeEnum.ADJUST.getType());
                });

        }
    }

    /**
     * Fills single-member sets for the head dimensions: data type, change type, version, currency
     * and audit trail. Actual bills use the fixed members Actual, ActualChanges and ACTUAL instead
     * of the bill's own; currency always comes from the bill.
     */
    private void setMemberWithBillHead(AdjustBill adjustBill, Map<String,Set<String>> memberInfo){
        Set<String> dataTypeSet = new HashSet<>(1);
        Set<String> changeTypeSet = new HashSet<>(1);
        Set<String> versionSet = new HashSet<>(1);
        if(adjustBill.isActual()){
            dataTypeSet.add("Actual");
            changeTypeSet.add("ActualChanges");
            versionSet.add("ACTUAL");
        }else{
            String dataTypeNumber = adjustBill.getDataType().getNumber();
            dataTypeSet.add(dataTypeNumber);
            String changeTypeNumber = adjustBill.getChangeType().getNumber();
            changeTypeSet.add(changeTypeNumber);
            String versionNumber = adjustBill.getVersion().getNumber();
            versionSet.add(versionNumber);
        }
        String currencyNumber = adjustBill.getCurrency().getNumber();
        Set<String> currencySet = new HashSet<>(1);
        currencySet.add(currencyNumber);
        long modelId = adjustBill.getModel().getId();

        // 获取审计追踪
        String formType = adjustBill.getBillType();
        String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(modelId, formType, ModelUtil.isEbOrBgModel(modelId));

        Set<String> auditTrailSet = new HashSet<>(1);
        auditTrailSet.add(auditTrail);

        memberInfo.put(SysDimensionEnum.DataType.getNumber(), dataTypeSet);
        memberInfo.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeSet);
        memberInfo.put(SysDimensionEnum.Version.getNumber(), versionSet);
        memberInfo.put(SysDimensionEnum.Currency.getNumber(), currencySet);
        memberInfo.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrailSet);
    }

    /**
     * Builds two results in one pass over the details: the per-key row pairs used for display, and
     * the per-dataset member sets used for the query. An empty detail list returns at once,
     * leaving both maps empty, so no query runs and getRowBudgetData returns an empty map.
     */
    private void setMemberWithBillDetail(AdjustBill adjustBill,
                                         Map<String,Set<String>> memberInfo,
                                         Map<String, List<Pair<Integer, BigDecimal>>> rowBudgetDataMap,
                                         Map<Long, Map<String,Set<String>>> datasetDimMemMap){
        List<AdjustBillDetail> billDetailList = adjustBill.getDetailList();
        if(CollectionUtils.isEmpty(billDetailList)){
            return;
        }
        Long modelId = adjustBill.getModel().getId();
        // Running sum of adjust values per dimension key, covering only the rows seen so far.
        Map<String,BigDecimal> rowAdjustDataMap = new HashMap<>(billDetailList.size());
        // One builder is reused for every row and reset after each use. Its key format must match
        // getSameDimRowDataMap and what AdjustHelper.isSameDims compares against.
        StringBuilder rowDimMembers = new StringBuilder();
        for(AdjustBillDetail billDetail : billDetailList){
            String periodNumber = billDetail.getBudgetPeriod().getNumber();
            String entityNumber = billDetail.getEntity().getNumber();
            String accountNumber = billDetail.getAccount().getNumber();
            String metricNumber = billDetail.getMetric().getNumber();
            rowDimMembers.append(SysDimensionEnum.BudgetPeriod.getNumber()).append("@").append(periodNumber)
                    .append("!!").append(SysDimensionEnum.Entity.getNumber()).append("@").append(entityNumber)
                    .append("!!").append(SysDimensionEnum.Account.getNumber()).append("@").append(accountNumber)
                    .append("!!").append(SysDimensionEnum.Metric.getNumber()).append("@").append(metricNumber);
            List<CustomDim> customDimList = billDetail.getCustomDimList();
            for(CustomDim customDim : customDimList){
                rowDimMembers.append("!!").append(customDim.getDimNumber())
                        .append("@").append(customDim.getMemberNumber());
            }
            // 同类维度行数据 数据汇总
            if(rowAdjustDataMap.containsKey(rowDimMembers.toString())){
                // 行数据汇总
                BigDecimal adjustData = rowAdjustDataMap.get(rowDimMembers.toString());
                // 显示所有行数据
                List<Pair<Integer, BigDecimal>> rowValueList = rowBudgetDataMap.get(rowDimMembers.toString());
                rowValueList.add(new Pair<>(billDetail.getRow(), adjustData));
                rowAdjustDataMap.put(rowDimMembers.toString(), adjustData.add(billDetail.getAdjustData()));
            }else{
                // 非同类维度行数据
                rowAdjustDataMap.put(rowDimMembers.toString(), billDetail.getAdjustData());
                // 显示所有行数据
                List<Pair<Integer, BigDecimal>> rowValueList = rowBudgetDataMap.computeIfAbsent(rowDimMembers.toString(), v-> new ArrayList<>(16));
                rowValueList.add(new Pair<>(billDetail.getRow(), new BigDecimal(0)));
            }
            rowDimMembers.setLength(0);

            // 维度成员列表
            Long datasetId = billDetail.getDatasetId();
            // For a dataset already seen, this row's members are added to the existing sets. Only
            // dimensions already in the map grow: a custom dimension absent from that dataset's
            // first row is not added, and the head and internal company sets stay as they are.
            if(datasetDimMemMap.containsKey(datasetId)){
                Map<String, Set<String>> existedMemberInfo = datasetDimMemMap.get(datasetId);
                for(Map.Entry<String,Set<String>> entry : existedMemberInfo.entrySet()){
                    String dimKey = entry.getKey();
                    Set<String> dimMemberSet = entry.getValue();
                    if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimKey)){
                        dimMemberSet.add(periodNumber);
                        continue;
                    }
                    if(SysDimensionEnum.Entity.getNumber().equals(dimKey)){
                        dimMemberSet.add(entityNumber);
                        continue;
                    }
                    if(SysDimensionEnum.Account.getNumber().equals(dimKey)){
                        dimMemberSet.add(accountNumber);
                        continue;
                    }
                    if(SysDimensionEnum.Metric.getNumber().equals(dimKey)){
                        dimMemberSet.add(metricNumber);
                        continue;
                    }
                    for(CustomDim customDim : customDimList){
                        String dimNumber = customDim.getDimNumber();
                        if(dimNumber.equals(dimKey)){
                            dimMemberSet.add(customDim.getMemberNumber());
                        }
                    }
                }
            }else{
                // 新增加维度成员信息
                Map<String, Set<String>> datasetMemberInfo = new HashMap<>(16);
                datasetMemberInfo.putAll(memberInfo);
                setRowMemberInfo(billDetail, datasetMemberInfo, modelId, datasetId);
                datasetDimMemMap.put(datasetId, datasetMemberInfo);
            }
        }
    }

    /**
     * Puts a new single-member set for each row dimension, replacing any existing entry. When the
     * dataset has an internal company dimension, ICNone is added as its member.
     */
    private void setRowMemberInfo(AdjustBillDetail billDetail, Map<String,Set<String>> memberInfo, Long modelId, Long datasetId) {
        Set<String> budgetPeriodSet = new HashSet<>(16);
        budgetPeriodSet.add(billDetail.getBudgetPeriod().getNumber());
        memberInfo.put(SysDimensionEnum.BudgetPeriod.getNumber(), budgetPeriodSet);
        Set<String> entitySet = new HashSet<>(16);
        entitySet.add(billDetail.getEntity().getNumber());
        memberInfo.put(SysDimensionEnum.Entity.getNumber(), entitySet);
        Set<String> accountSet = new HashSet<>(16);
        accountSet.add(billDetail.getAccount().getNumber());
        memberInfo.put(SysDimensionEnum.Account.getNumber(), accountSet);
        Set<String> metricSet = new HashSet<>(16);
        metricSet.add(billDetail.getMetric().getNumber());
        memberInfo.put(SysDimensionEnum.Metric.getNumber(), metricSet);
        if(AdjustHelper.isHasInternalCompany(modelId, datasetId)){
            Set<String> companySet = new HashSet<>(1);
            companySet.add("ICNone");
            memberInfo.put(SysDimensionEnum.InternalCompany.getNumber(), companySet);
        }
        List<CustomDim> customDimList = billDetail.getCustomDimList();
        for(CustomDim customDim : customDimList){
            String dimNumber = customDim.getDimNumber();
            Set<String> customDimSet = new HashSet<>(16);
            customDimSet.add(customDim.getMemberNumber());
            memberInfo.put(dimNumber, customDimSet);
        }
    }

    /**
     * Queries each dataset with its member sets and gathers every returned cell into one map,
     * keyed by the cell's member map. Values are left as returned; setRowBudgetData handles Long,
     * BigDecimal and null.
     */
    private Map<Map<String,String>, Object> queryOlapData(AdjustBill adjustBill, Map<Long, Map<String,Set<String>>> datasetDimMemMap){
        Map<Map<String,String>, Object> olapData = new HashMap<>(datasetDimMemMap.size());
        for(Map.Entry<Long, Map<String,Set<String>>> entry : datasetDimMemMap.entrySet()){
            Long datasetId = entry.getKey();
            Map<String,Set<String>> dimMemberMap = entry.getValue();
            QueryRequest queryRequest = new QueryRequest(adjustBill.getModel().getId(), datasetId, dimMemberMap);
            List<BGCell> bgCells = OlapCommService.getInstance().queryList(queryRequest);
            for(BGCell bgCell : bgCells){
                olapData.put(bgCell.getMemberMap(), bgCell.getValue());
            }
        }
        return olapData;
    }

    /**
     * For each row key, the first OLAP cell that AdjustHelper.isSameDims matches adds its value to
     * every pair in that key's list, and the search then stops, so at most one cell counts per
     * key. Keys with no match keep their running sums. Long values are converted first, values of
     * other types are ignored, and null values are skipped.
     */
    private void setRowBudgetData(Map<Map<String,String>, Object> olapData,
                                  Map<String, List<Pair<Integer,BigDecimal>>> rowBudgetDataMap){
        for(Map.Entry<String,List<Pair<Integer,BigDecimal>>> rowEntry : rowBudgetDataMap.entrySet()){
            String rowDims = rowEntry.getKey();
            for(Map.Entry<Map<String,String>,Object> olapEntry : olapData.entrySet()){
                Map<String,String> olapDimMemMap = olapEntry.getKey();
                Object olapValue = olapEntry.getValue();
                boolean isSameDims = AdjustHelper.isSameDims(olapDimMemMap, rowDims);
                if(isSameDims){
                    // 求数据和
                    List<Pair<Integer,BigDecimal>> rowValueList = rowEntry.getValue();
                    for(Pair<Integer, BigDecimal> rowValue : rowValueList){
                        // 查询到的数据可能为空，为空时跳过，避免后续计算报错
                        if(rowValue == null || olapValue == null) {
                            continue;
                        }
                        if(olapValue instanceof Long){
                            rowValue.setValue(rowValue.getValue().add(new BigDecimal((Long)olapValue)));
                        }else if(olapValue instanceof BigDecimal){
                            rowValue.setValue(rowValue.getValue().add((BigDecimal)olapValue));
                        }
                    }
                    // 退出内循环
                    break;
                }
            }
        }
    }

    /**
     * Groups details by dimension key. The LinkedHashMap keeps keys in order of first appearance,
     * and each list keeps bill order. Example: row A, then B on other dims, then C on A's dims,
     * gives {keyA: [A, C], keyB: [B]}.
     */
    private Map<String, List<AdjustBillDetail>> getSameDimRowDataMap(List<AdjustBillDetail> billDetailList){
        Map<String, List<AdjustBillDetail>> sameDimRowDataMap = new LinkedHashMap<>(billDetailList.size());
        StringBuilder rowDimMembers = new StringBuilder();
        for(AdjustBillDetail billDetail : billDetailList){
            String periodNumber = billDetail.getBudgetPeriod().getNumber();
            String entityNumber = billDetail.getEntity().getNumber();
            String accountNumber = billDetail.getAccount().getNumber();
            String metricNumber = billDetail.getMetric().getNumber();
            rowDimMembers
                    .append(SysDimensionEnum.BudgetPeriod.getNumber()).append("@").append(periodNumber).append("!!")
                    .append(SysDimensionEnum.Entity.getNumber()).append("@").append(entityNumber).append("!!")
                    .append(SysDimensionEnum.Account.getNumber()).append("@").append(accountNumber).append("!!")
                    .append(SysDimensionEnum.Metric.getNumber()).append("@").append(metricNumber);
            List<CustomDim> customDimList = billDetail.getCustomDimList();
            for(CustomDim customDim : customDimList){
                rowDimMembers.append("!!").append(customDim.getDimNumber())
                        .append("@").append(customDim.getMemberNumber());
            }
            List<AdjustBillDetail> rowDataList = sameDimRowDataMap.computeIfAbsent(rowDimMembers.toString(), v-> new ArrayList<>(16));
            rowDataList.add(billDetail);
            rowDimMembers.setLength(0);
        }
        return sameDimRowDataMap;
    }
}
