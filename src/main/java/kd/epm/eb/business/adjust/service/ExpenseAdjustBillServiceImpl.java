/*
 * Reads and writes budget figures for expense adjustment bills against the model's OLAP cube.
 * getRowBudgetData gathers query filters from the bill head and detail rows, seeds one entry per
 * detail row under a period!!entity!!account!!custom-member key, adds adjustments from other
 * in-flight bills, queries the cube and adds the cube value to each matching row.
 * saveOccupyData2Olap writes only decreases as occupation. saveBudgetData2Olap writes every
 * non-zero adjustment under the configured audit trail and then rolls it up with an aggregate
 * script. Both save methods build their cells through getBgData and add to existing cube values.
 */
package kd.epm.eb.business.adjust.service;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.expr.business.AggregateExpr;
import kd.epm.eb.business.expr.command.ScriptCommand;
import kd.epm.eb.business.servicehelper.EbBatchSave;
import kd.epm.eb.business.servicehelper.EbOlapServiceHelper;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.adjust.AdjustBillDetail;
import kd.epm.eb.common.adjust.BasicData;
import kd.epm.eb.common.adjust.CustomDim;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

/**
 * 费用类预算调整单据。
 */
public class ExpenseAdjustBillServiceImpl implements IAdjustBillService {

    private static final Log log = LogFactory.getLog(ExpenseAdjustBillServiceImpl.class);

    /**
     * Created on the first getInstance call; the class has no instance fields, so every caller
     * shares an object that carries no state.
     */
    private static ExpenseAdjustBillServiceImpl instance = null;

    /**
     * 获取单例对象
     */
    public static ExpenseAdjustBillServiceImpl getInstance() {
        if (instance == null) {
            instance = new ExpenseAdjustBillServiceImpl();
        }
        return instance;
    }

    /**
     * The order of steps matters: both filter maps and row entries must exist before on-order and
     * cube values are added, because those steps only update keys already present. Example: a row
     * seeded with 0, an in-flight bill adjusting the same key by -50 and a cube value of 1000 ends
     * at 950.
     */
    @Override
    public Map<String, List<Pair<Integer, BigDecimal>>> getRowBudgetData(AdjustBill adjustBill) {

        // 封装查询参数
        Map<String, Set<String>> memberInfo = new HashMap<>(16);
        // 单据头的维度值
        setMemberWithBillHead(adjustBill, memberInfo);

        // key: 期间!!组织!!科目!!自定义维度成员编码的拼接串，value为行号与预算数据的对应关系。
        Map<String, List<Pair<Integer, BigDecimal>>> rowBudgetDataMap = new LinkedHashMap<>(16);
        // 获取明细数据
        setMemberWithBillDetail(adjustBill, memberInfo, rowBudgetDataMap);

        // 加上在途单据上的调整数据
        addAdjustDataForOnOrderBills(adjustBill, rowBudgetDataMap);

        // 查询数据
        Map<String, Object> olapData = queryOlapData(adjustBill, memberInfo);
        // The raw query result is logged per bill so the keys returned by the cube can be compared
        // with the row keys built above.
        log.info("ExpenseAdjustBillService#getRowBudgetData billNumber={}, olapData={}", adjustBill.getBillNumber(),
                SerializationUtils.toJsonString(olapData));

        setRowBudgetData(olapData, rowBudgetDataMap);

        return rowBudgetDataMap;
    }

    /**
     * 将调减行的调整数作为占用数写入OLAP。
     * <li>
     * 提交时：写入本单的调整数
     * </li>
     * <li>
     * 撤回时：冲回已提交的数值
     * </li>
     *
     * @param adjustBill 调整单据
     * @param isSubmit   true表示提交，false表示撤回
     */
    @Override
    public void saveOccupyData2Olap(AdjustBill adjustBill, boolean isSubmit) {

        // Each detail row that qualifies becomes one cell; the list is written in one batch below.
        List<BgData> bgDataList = Lists.newLinkedList();
        Long modelId = adjustBill.getModel().getId();
        List<AdjustBillDetail> billDetailList = adjustBill.getDetailList();

        // 组装数据
        for (AdjustBillDetail billDetail : billDetailList) {
            // On submit the row's current adjustment is written; on withdraw the value recorded at
            // submit time is used so that exactly what was booked is reversed, even if the row
            // changed since.
            BigDecimal adjustValue;
            if (isSubmit) {
                adjustValue = billDetail.getAdjustData();
            } else {
                adjustValue = billDetail.getSubmitValue();
            }

            // Only decreases occupy budget: zero and positive values are skipped, so a bill with
            // only increases writes nothing.
            if (adjustValue.compareTo(BigDecimal.ZERO) >= 0) {
                continue;
            }

            BgData data = getBgData(adjustBill, billDetail, "BudgetOccupation");

            // Example: a row adjusted by -200 writes -200 to BudgetOccupation on submit;
            // withdrawing writes +200, and because saving is incremental the cell returns to its
            // earlier value.
            if (isSubmit) {
                // 提交
                data.setValue(adjustValue);
            } else {
                // 撤回
                data.setValue(adjustValue.negate());
            }

            bgDataList.add(data);
        }
        log.info("ExpenseAdjustBillService#saveOccupyData2Olap billNumber={}, bgDataList={}",
                adjustBill.getBillNumber(), SerializationUtils.toJsonString(bgDataList));

        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        // The model's dimension numbers give save.add the order in which each cell's members are
        // read.
        List<String> dimNumbers = Arrays.asList(cacheHelper.getModelobj().getDimensionNums());

        // 保存数据到EB的Cube中
        EbBatchSave save = EbOlapServiceHelper.getBatchSave();
        try {
            // Trace and audit context are set before the batch opens so the write is recorded as
            // an adjustment for this bill number.
            OlapTraceServiceHelper.setTraceOpInfo(adjustBill.getBillNumber());
            OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.Adjust));

            SaveCommandInfo command = new SaveCommandInfo();
            command.addDimensions(cacheHelper.getModelobj().getDimensionNums());
            command.setMeasures(new String[] {FacTabFieldDefEnum.FIELD_MONEY.getField()});
            // Incremental mode adds each value to the existing cell instead of replacing it, which
            // is what lets a negated value undo an earlier write.
            command.setIncrement(true);
            save.open(cacheHelper.getModelobj().getCubeNumber(), command);
            for (BgData data : bgDataList) {
                save.add(dimNumbers, data);
            }
            save.flush();
        } finally {
            // The batch is closed in finally so it is released even when open, add or flush
            // throws.
            save.close();
        }
    }

    /**
     * 将行上的调整数据保存到EB模型中，并汇总到ATTotal。
     *
     * @param adjustBill 调整单据
     * @param isAudit    true时写入调整数，false时冲回调整数
     */
    @Override
    public void saveBudgetData2Olap(AdjustBill adjustBill, boolean isAudit) {

        // Unlike the occupation save, both increases and decreases are written here, under the
        // audit trail configured for this bill type.
        List<BgData> bgDataList = Lists.newLinkedList();
        Long modelId = adjustBill.getModel().getId();

        String formType = adjustBill.getBillType();
        // The audit trail member comes from the control parameters for this model and bill type;
        // the query side reads getAuditTrailShow instead, which may return a different member such
        // as ATTotal.
        String auditTrail = ControlParamsSettingUtil.getAuditTrail(modelId, formType,
                ModelUtil.isEbOrBgModel(modelId));

        List<AdjustBillDetail> billDetailList = adjustBill.getDetailList();
        // 组装数据
        for (AdjustBillDetail billDetail : billDetailList) {
            BigDecimal adjustValue = billDetail.getAdjustData();
            // Zero adjustments are skipped; positive and negative ones are both written, negated
            // when isAudit is false.
            if (adjustValue.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            BgData data = getBgData(adjustBill, billDetail, auditTrail);

            if (isAudit) {
                data.setValue(adjustValue);
            } else {
                data.setValue(adjustValue.negate());
            }
            bgDataList.add(data);
        }
        log.info("ExpenseAdjustBillService#saveBudgetData2Olap billNumber={}, bgDataList={}",
                adjustBill.getBillNumber(), SerializationUtils.toJsonString(bgDataList));

        // Collects the dimension members of the written cells so the roll-up afterwards covers the
        // area touched by this bill.
        AggregateExpr expr = new AggregateExpr();
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<String> dimNumbers = Arrays.asList(cacheHelper.getModelobj().getDimensionNums());
        // 保存数据到EB的Cube中
        EbBatchSave save = EbOlapServiceHelper.getBatchSave();
        try {
            OlapTraceServiceHelper.setTraceOpInfo(adjustBill.getBillNumber());
            OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.Adjust));
            SaveCommandInfo command = new SaveCommandInfo();
            command.addDimensions(cacheHelper.getModelobj().getDimensionNums());
            command.setMeasures(new String[] {FacTabFieldDefEnum.FIELD_MONEY.getField()});
            command.setIncrement(true);
            save.open(cacheHelper.getModelobj().getCubeNumber(), command);
            for (BgData data : bgDataList) {
                // 保存数据
                save.add(dimNumbers, data);

                // For each saved cell, its member in every model dimension is passed to
                // expr.addMembers to describe the region to aggregate.
                for (String dimNum : dimNumbers) {
                    // 汇总区域
                    expr.addMembers(dimNum,
                            new HashSet<>(Collections.singletonList(data.getMemberNumber(dimNum))));
                }
            }
            save.flush();
        } finally {
            save.close();
        }

        // 汇总
        Set<String> members = expr.getMembers().get(SysDimensionEnum.AuditTrail.getNumber());
        members = members == null ? new HashSet<>(16) : members;
        members.add("ATTotal");
        // The aggregation runs after the batch is closed, so it works on the values already
        // flushed to the cube.
        ScriptCommand command = ScriptCommand
                .getIntance(OlapServiceHelper.getOlapConnection(adjustBill.getModel().getNumber()));
        command.execute(modelId, expr);
    }

    // region 私有的方法

    /**
     * 设置单据头上的查询维度成员。
     */
    private void setMemberWithBillHead(AdjustBill adjustBill, Map<String, Set<String>> memberInfo) {
        // 年维度
        String yearNumber = adjustBill.getYear().getNumber();
        // Each head dimension gets a one-member filter set; detail rows later add entity, period,
        // account and custom dimension members to the same map.
        Set<String> yearSet = new HashSet<>(1);
        yearSet.add(yearNumber);
        memberInfo.put(SysDimensionEnum.Year.getNumber(), yearSet);

        // 数据类型
        String dataTypeNumber = adjustBill.getDataType().getNumber();
        Set<String> dataTypeSet = new HashSet<>(1);
        dataTypeSet.add(dataTypeNumber);
        memberInfo.put(SysDimensionEnum.DataType.getNumber(), dataTypeSet);

        // 业务类型
        String changeTypeNumber = adjustBill.getChangeType().getNumber();
        Set<String> changeTypeSet = new HashSet<>(1);
        changeTypeSet.add(changeTypeNumber);
        memberInfo.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeSet);

        // 版本维度
        String versionNumber = adjustBill.getVersion().getNumber();
        Set<String> versionSet = new HashSet<>(1);
        versionSet.add(versionNumber);
        memberInfo.put(SysDimensionEnum.Version.getNumber(), versionSet);

        // 币种维度
        String currencyNumber = adjustBill.getCurrency().getNumber();
        Set<String> currencySet = new HashSet<>(1);
        currencySet.add(currencyNumber);
        memberInfo.put(SysDimensionEnum.Currency.getNumber(), currencySet);
    }

    /**
     * 根据明细行设置查询维度成员，并初始化各行的预算数。
     *
     * @param adjustBill       单据对象
     * @param memberInfo       所有行上的查询成员
     * @param rowBudgetDataMap 设置明细行上的调整预算数
     */
    private void setMemberWithBillDetail(AdjustBill adjustBill, Map<String, Set<String>> memberInfo,
                                         Map<String, List<Pair<Integer, BigDecimal>>> rowBudgetDataMap) {

        // A bill without detail rows leaves the filter map with head members only and the row map
        // empty.
        List<AdjustBillDetail> billDetailList = adjustBill.getDetailList();
        if (CollectionUtils.isEmpty(billDetailList)) {
            return;
        }

        // key: 由行维度构成的字符串
        // value: 同一维度组合下已累计的调整数
        Map<String, BigDecimal> rowAdjustDataMap = new HashMap<>(billDetailList.size());
        // One builder is reused for every row's key and cleared at the end of the loop; without
        // the reset each key would carry the previous rows' members.
        StringBuilder rowDimMembers = new StringBuilder();
        for (AdjustBillDetail billDetail : billDetailList) {
            String periodNumber = billDetail.getPeriod().getNumber();
            String entityNumber = billDetail.getEntity().getNumber();
            String accountNumber = billDetail.getAccount().getNumber();
            // computeIfAbsent keeps one set per dimension, so members repeated across rows are
            // queried once.
            memberInfo.computeIfAbsent(SysDimensionEnum.Entity.getNumber(),
                    (value) -> new HashSet<>(16)).add(entityNumber);

            memberInfo.computeIfAbsent(SysDimensionEnum.Period.getNumber(),
                    (value) -> new HashSet<>(16)).add(periodNumber);

            memberInfo.computeIfAbsent(SysDimensionEnum.Account.getNumber(),
                    (value) -> new HashSet<>(16)).add(accountNumber);

            // The key joins period, entity and account with "!!", followed by the custom members
            // in the row's list order; keys from on-order bills and from the cube result must use
            // the same layout to match.
            rowDimMembers.append(periodNumber).append("!!")
                    .append(entityNumber).append("!!")
                    .append(accountNumber);

            // 自定义维度成员
            List<CustomDim> customDimList = billDetail.getCustomDimList();
            for (CustomDim customDim : customDimList) {
                String dimMemberNum = customDim.getMemberNumber();
                rowDimMembers.append("!!").append(dimMemberNum);
                memberInfo.computeIfAbsent(customDim.getDimNumber(),
                        (value) -> new HashSet<>(16)).add(dimMemberNum);
            }

            // 同一维度组合的后续行，以之前各行的调整数之和为基数
            if (rowAdjustDataMap.containsKey(rowDimMembers.toString())) {
                BigDecimal adjustData = rowAdjustDataMap.get(rowDimMembers.toString());
                List<Pair<Integer, BigDecimal>> rowValueList = rowBudgetDataMap.get(rowDimMembers.toString());
                rowValueList.add(new Pair<>(billDetail.getRow(), adjustData));
                rowAdjustDataMap.put(rowDimMembers.toString(), adjustData.add(billDetail.getAdjustData()));
            } else {
                rowAdjustDataMap.put(rowDimMembers.toString(), billDetail.getAdjustData());
                List<Pair<Integer, BigDecimal>> rowValueList = rowBudgetDataMap.computeIfAbsent(
                        rowDimMembers.toString(), (v) -> new ArrayList<>(16));
                // The first row on a key starts at zero and its own adjustment becomes the running
                // sum for later rows.
                rowValueList.add(new Pair<>(billDetail.getRow(), new BigDecimal(0)));
            }
            rowDimMembers.setLength(0);
        }
    }

    /**
     * 开始查询行数据
     *
     * @param adjustBill 单据对象
     * @param memberInfo 所有行上的查询成员
     */
    private Map<String, Object> queryOlapData(AdjustBill adjustBill, Map<String, Set<String>> memberInfo) {
        SelectCommandInfo commandInfo = new SelectCommandInfo();
        // Period, entity, account and every custom dimension of the model form the result
        // dimensions, so each returned value lines up with one row key.
        commandInfo.addDims(new String[] {SysDimensionEnum.Period.getNumber()});
        commandInfo.addDims(new String[] {SysDimensionEnum.Entity.getNumber()});
        commandInfo.addDims(new String[] {SysDimensionEnum.Account.getNumber()});

        // 自定义维度
        BasicData model = adjustBill.getModel();
        Long modelId = model.getId();
        Map<String, Dimension> customDimMap = AdjustHelper.getCustomDimsByModel(modelId);
        // Custom dimensions are taken from the model, not from the rows.
        for (Map.Entry<String, Dimension> dimEntry : customDimMap.entrySet()) {
            Dimension customDim = dimEntry.getValue();
            String dimNum = customDim.getNumber();
            commandInfo.addDims(new String[] {dimNum});
        }

        // Each filter holds the distinct members gathered from the bill head and detail rows.
        memberInfo.forEach((dimName, memberNums) -> {
            commandInfo.addFilter(dimName, memberNums.toArray(new String[1]));
        });

        // 根据从控制参数取出的审计线索查询数据。
        String billType = adjustBill.getBillType();
        // The audit trail used for reading comes from the display setting for this model and bill
        // type and is applied as a single-member filter.
        String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(modelId, billType,
                ModelUtil.isEbOrBgModel(modelId));
        commandInfo.addFilter(SysDimensionEnum.AuditTrail.getNumber(), new String[] {auditTrail});
        // Scenario is fixed to NoScenario, the same member getBgData writes.
        commandInfo.addFilter(SysDimensionEnum.Scenario.getNumber(), new String[] {"NoScenario"});

        commandInfo.addMeasures(new String[] {FacTabFieldDefEnum.FIELD_MONEY.getField()});

        // When the read trail is ATTotal the total is brought up to date first, so the query does
        // not return a stale rolled-up value.
        if ("ATTotal".equals(auditTrail)) {
            // 需要先执行汇总操作
            aggregate(adjustBill.getModel().getId(), adjustBill.getModel().getNumber(), commandInfo);
        }
        return EbOlapServiceHelper.queryData(commandInfo, adjustBill.getModel().getNumber());
    }

    /**
     * 将olap查询到的值加到行上。
     */
    private void setRowBudgetData(Map<String, Object> olapData,
                                  Map<String, List<Pair<Integer, BigDecimal>>> rowBudgetDataMap) {
        // Rows whose key is absent from the result keep the value built so far; a found value is
        // added to every row sharing that key.
        for (Map.Entry<String, List<Pair<Integer, BigDecimal>>> rowEntry : rowBudgetDataMap.entrySet()) {
            String rowDims = rowEntry.getKey();
            Object olapValue = olapData.get(rowDims);
            if (olapValue == null) {
                continue;
            }

            List<Pair<Integer, BigDecimal>> rowValueList = rowEntry.getValue();
            for (Pair<Integer, BigDecimal> rowValue : rowValueList) {
                // Long and BigDecimal results are added; any other value type leaves the row
                // unchanged.
                if (olapValue instanceof Long) {
                    rowValue.setValue(rowValue.getValue().add(new BigDecimal((Long) olapValue)));
                } else if (olapValue instanceof BigDecimal) {
                    rowValue.setValue(rowValue.getValue().add((BigDecimal) olapValue));
                }
            }
        }
    }

    /**
     * Builds an aggregate region from the select command's filters and runs the roll-up script on
     * the model's OLAP connection before the query reads ATTotal.
     */
    private void aggregate(Long modelId, String modelNumber, SelectCommandInfo commandInfo) {
        List<DimensionFilterItem> filterList = commandInfo.getFilter();
        AggregateExpr expr = new AggregateExpr();
        // Each filter's values are copied into a new set so the region does not share collections
        // with the command.
        for (DimensionFilterItem filter : filterList) {
            Set dimSet = new HashSet<>(16);
            dimSet.addAll(filter.getValues());
            expr.addMembers(filter.getName(), dimSet);
        }
        // 汇总 InternalCompany 与 Process
        Set<String> internalCompanySet = new HashSet<>(1);
        // InternalCompany and Process are not among the query filters, so they are fixed to ICNone
        // and IRpt, the members getBgData writes.
        internalCompanySet.add("ICNone");
        expr.addMembers(SysDimensionEnum.InternalCompany.getNumber(), internalCompanySet);
        Set<String> processSet = new HashSet<>(1);
        processSet.add("IRpt");
        expr.addMembers(SysDimensionEnum.Process.getNumber(), processSet);

        ScriptCommand command = ScriptCommand.getIntance(ScriptCommand.getOlapConnection(modelNumber));
        command.execute(modelId, expr);
    }

    /**
     * 加上在途单据上的调整数据
     *
     * @param adjustBill       调整单据
     * @param rowBudgetDataMap 修改行上的数据
     */
    private void addAdjustDataForOnOrderBills(AdjustBill adjustBill,
                                              Map<String, List<Pair<Integer, BigDecimal>>> rowBudgetDataMap) {
        // Actual-data bills do not count in-flight adjustments.
        if (adjustBill.isActual()) {
            // 实际数不考虑在途单据
            return;
        }
        Long billId = adjustBill.getBillId();
        Long modelId = adjustBill.getModel().getId();
        String billType = adjustBill.getBillType();
        // Without the on-order control parameter for this model and bill type, rows keep only
        // their own running sums and the cube value.
        if (!ControlParamsSettingUtil.isOnOrder(modelId, billType)) {
            // 未启用在途单据，直接退出
            return;
        }

        // In-flight bills must share the model, year, data type, version, change type and currency
        // of this bill, matching the head filters of the cube query.
        QFBuilder qFilter = new QFBuilder("model", "=", modelId);
        qFilter.add("year", "=", adjustBill.getYear().getId());
        qFilter.add("datatype", "=", adjustBill.getDataType().getId());
        qFilter.add("version", "=", adjustBill.getVersion().getId());
        qFilter.add("changetype", "=", adjustBill.getChangeType().getId());
        qFilter.add("currency", "=", adjustBill.getCurrency().getId());
        // Only bills that are submitted or under audit count as in flight.
        qFilter.add("billstatus", "in", new String[] {AdjustBillStateEnum.SUBMIT.getShortNumber(),
                AdjustBillStateEnum.AUDITING.getShortNumber()});
        Map<Object, DynamicObject> onOrderBillMap = BusinessDataServiceHelper.loadFromCache("eb_adjustbill",
                qFilter.toArray());
        if (CollectionUtils.isEmpty(onOrderBillMap)) {
            return;
        }

        Map<String, Dimension> customDimMap = AdjustHelper.getCustomDimsByModel(modelId);
        for (DynamicObject billObj : onOrderBillMap.values()) {
            // The current bill is skipped when it has an id, so its own adjustments are not added
            // twice; a bill without an id skips nothing.
            if (billId != null && billId.equals(billObj.getLong("id"))) {
                // 不能将本单的值也相加
                continue;
            }

            // The key is built in customDimMap's iteration order, so it lines up with keys from
            // setMemberWithBillDetail only when a row's custom dimension list follows that same
            // order.
            StringBuilder rowDimMembers = new StringBuilder();
            DynamicObjectCollection billDetails = billObj.getDynamicObjectCollection("adjdetailentity");
            for (DynamicObject rowObj : billDetails) {
                DynamicObject periodObj = rowObj.getDynamicObject("period");
                String periodNumber = periodObj.getString("number");

                DynamicObject entityObj = rowObj.getDynamicObject("entity");
                String entityNumber = entityObj.getString("number");

                DynamicObject accountObj = rowObj.getDynamicObject("account");
                String accountNumber = accountObj.getString("number");

                rowDimMembers.append(periodNumber)
                        .append("!!").append(entityNumber)
                        .append("!!").append(accountNumber);

                // 自定义维度成员
                for (Map.Entry<String, Dimension> entry : customDimMap.entrySet()) {
                    String dimKey = entry.getKey();
                    Dimension dimension = entry.getValue();

                    DynamicObject customDimObj = rowObj.getDynamicObject(dimKey);
                    // An empty custom dimension on an in-flight row falls back to that dimension's
                    // none member so the key still has one segment per dimension.
                    String customDimNumber = "";
                    if (customDimObj != null) {
                        customDimNumber = customDimObj.getString("number");
                    } else {
                        // 若值为空，使用该维度的无成员
                        customDimNumber = dimension.getNoneNumber();
                    }

                    rowDimMembers.append("!!").append(customDimNumber);
                }

                // The in-flight amount is added to every row of this bill that has the same key;
                // keys absent from this bill are ignored.
                BigDecimal adjustData = rowObj.getBigDecimal("adjustdata");
                List<Pair<Integer, BigDecimal>> rowValueList = rowBudgetDataMap.get(rowDimMembers.toString());
                if (CollectionUtils.isNotEmpty(rowValueList)) {
                    for (Pair<Integer, BigDecimal> rowValue : rowValueList) {
                        rowValue.setValue(rowValue.getValue().add(adjustData));
                    }
                }
                // Clears the builder so the next in-flight row starts a fresh key.
                rowDimMembers.setLength(0);
            }

        }
    }

    /**
     * Builds one cube cell: year, version, currency, data type and change type come from the bill
     * head, scenario, process and internal company are fixed, audit trail is the caller's, and
     * period, entity, account and custom members come from the row.
     */
    private BgData getBgData(AdjustBill adjustBill, AdjustBillDetail billDetail, String auditTrail) {
        BgData data = new BgData(adjustBill.getModel().getId());
        data.setMember(SysDimensionEnum.Year.getNumber(), adjustBill.getYear().getNumber());
        data.setMember(SysDimensionEnum.Version.getNumber(), adjustBill.getVersion().getNumber());
        data.setMember(SysDimensionEnum.Currency.getNumber(), adjustBill.getCurrency().getNumber());
        data.setMember(SysDimensionEnum.DataType.getNumber(), adjustBill.getDataType().getNumber());
        data.setMember(SysDimensionEnum.ChangeType.getNumber(), adjustBill.getChangeType().getNumber());
        // These fixed members match the ones queryOlapData and aggregate use, so saved cells fall
        // inside the area that is later read and rolled up.
        data.setMember(SysDimensionEnum.Scenario.getNumber(), "NoScenario");
        data.setMember(SysDimensionEnum.Process.getNumber(), "IRpt");
        data.setMember(SysDimensionEnum.InternalCompany.getNumber(), "ICNone");
        data.setMember(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);

        String periodNumber = billDetail.getPeriod().getNumber();
        String entityNumber = billDetail.getEntity().getNumber();
        String accountNumber = billDetail.getAccount().getNumber();
        data.setMember(SysDimensionEnum.Period.getNumber(), periodNumber);
        data.setMember(SysDimensionEnum.Entity.getNumber(), entityNumber);
        data.setMember(SysDimensionEnum.Account.getNumber(), accountNumber);

        // 自定义维度成员
        List<CustomDim> customDimList = billDetail.getCustomDimList();
        for (CustomDim customDim : customDimList) {
            data.setMember(customDim.getDimNumber(), customDim.getMemberNumber());
        }

        return data;
    }

    // endregion

}
