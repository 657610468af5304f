/*
 * Checks adjustment bills before they move on, with one check per public method. Each check takes
 * the bill plus caller-owned collections. On failure it adds the bill number to errorBillNos,
 * appends one localized tip to errorTips and returns false; a pass or a skipped check returns true
 * and leaves both collections as they were. The checks cover members missing from the business
 * model's dimension views, repeated dimension combinations among details, enabled business rules
 * on a detail's cell, overlap with other bills that are pending submission or under audit, and
 * data locks. Several checks build a string key per detail from dimension numbers joined by "@"
 * and "!!". The pending-bill check later splits these strings apart again, so the layout written
 * by the builders and the layout read by the parsers must stay in step.
 */
package kd.epm.eb.business.adjust.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.adjust.AdjustBillConvertor;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.bizrule.RuleFindService;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.adjust.AdjustBillDetail;
import kd.epm.eb.common.adjust.BasicData;
import kd.epm.eb.common.adjust.CustomDim;
import kd.epm.eb.common.bgmddatalock.v2.DataLockService;
import kd.epm.eb.common.bgmddatalock.v2.IDataLockChecker;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * @Description 分录信息验证实现类
 */
public class AdjustBillValidatorImpl implements IAdjustBillValidator {

    /**
     * Lazily created shared instance. The class has no other fields, so each call works only on
     * its arguments and on the model cache.
     */
    private static AdjustBillValidatorImpl instance = null;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static AdjustBillValidatorImpl getInstance() {
        if (instance == null) {
            instance = new AdjustBillValidatorImpl();
        }
        return instance;
    }

    /**
     * @Description 校验表格维度成员在维度视图维表中是否存在
     */
    @Override
    public boolean validateDimView(AdjustBill adjustBill, Set<String> errorBillNos, List<String> errorTips) {

        // A bill without details has nothing to check and passes.
        List<AdjustBillDetail> detailList = adjustBill.getDetailList();
        if (CollectionUtils.isEmpty(detailList)) {
            return true;
        }

        // Holds one message per failing row; all of them are joined into a single tip for the bill
        // at the end.
        List<String> rowErrorList = new ArrayList<>(16);
        // Reused buffer for the current row's problems. It is cleared at the end of every
        // iteration so one row's errors do not leak into the next.
        StringBuilder rowError = new StringBuilder();
        // Tracks row numbers already checked, because several details can carry the same row
        // number.
        Set<Integer> rows = new HashSet<>(detailList.size());

        // The cache for the bill's model supplies both the view map and the member lookups below.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(adjustBill.getModel().getId());
        // Maps each dimension number to the view id the business model uses for it. A dimension
        // absent from this map passes a null view id to the member lookup.
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByBusModel(adjustBill.getBizModel().getId());

        for (AdjustBillDetail billDetail : detailList) {
            int row = billDetail.getRow();

            // Only the first detail with a given row number is checked, and later details with
            // that row number are skipped. A row that spans several details therefore yields at
            // most one message.
            if (!rows.add(row)) {
                continue;
            }
            BasicData entityObj = billDetail.getEntity();
            String entityNumber = entityObj.getNumber();

            //组织维度：判断分录上组织成员是否在组织维度视图维表中存在。
            Long entityViewId = dimViewMap.get(SysDimensionEnum.Entity.getNumber());
            // A null member means the entity number is not found under the entity view; the entity
            // is then reported by its display name.
            Member entityMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entityNumber);
            if (entityMember == null) {
                rowError.append(ResManager.loadResFormat("预算组织[%1]", "AdjustBillValidator_12", "epm-eb-business", entityObj.getName())).append("、");
            }

            //自定义维度：判断分录上自定义维度成员是否在分录上当前自定义维度视图维表中存在。
            StringBuilder customDimNames = new StringBuilder();
            List<CustomDim> customDimList = billDetail.getCustomDimList();
            // Each custom dimension is looked up against its own view. Names of missing members
            // are collected with a "|" after each one.
            for (CustomDim customDim : customDimList) {
                String dimNumber = customDim.getDimNumber();
                String memberNumber = customDim.getMemberNumber();
                Long dimViewId = dimViewMap.get(dimNumber);
                Member customDimMember = modelCacheHelper.getMember(dimNumber, dimViewId, memberNumber);
                if (customDimMember == null) {
                    customDimNames.append(customDim.getMemberName()).append("|");
                }
            }
            if (StringUtils.isNotEmpty(customDimNames.toString())) {
                // Drops the trailing "|", so "A|B|" becomes "A|B".
                customDimNames.deleteCharAt(customDimNames.lastIndexOf("|"));
                rowError.append(ResManager.loadResFormat("自定义维度组合[%1]", "AdjustBillValidator_13", "epm-eb-business", customDimNames)).append("、");
            }

            if (StringUtils.isNotEmpty(rowError.toString())) {
                // Removes the "、" left after the final problem before the row message is
                // formatted.
                rowError.deleteCharAt(rowError.lastIndexOf("、"));
                String errorMsg = ResManager.loadResFormat("第%1行分录：%2不是当前默认视图的成员。", "AdjustBillValidator_14", "epm-eb-business", row + 1, rowError.toString()) + "\n";
                rowErrorList.add(errorMsg);
            }
            rowError.setLength(0);
        }
        if (!rowErrorList.isEmpty()) {
            // All row messages go into one tip prefixed with the bill number, and the bill number
            // is added once for the whole bill.
            String rowErrorStr = String.join("", rowErrorList);
            String errorTip = ResManager.loadResFormat("单据（%1）", "AdjustBillValidator_2", "epm-eb-business", adjustBill.getBillNumber());
            errorBillNos.add(adjustBill.getBillNumber());
            errorTips.add(errorTip + rowErrorStr);
            return false;
        }

        return true;
    }

    /**
     * @Description 单据分录行维度组合验证（组织、科目、度量及自定义维度相同的不允许出现两行）
     */
    @Override
    public boolean validateRowDimSame(AdjustBill adjustBill, Set<String> errorBillNos, List<String> errorTips, boolean allowSameDims) {

        // An empty detail list passes in both modes.
        List<AdjustBillDetail> detailList = adjustBill.getDetailList();
        if (CollectionUtils.isEmpty(detailList)) {
            return true;
        }

        // 允许相同分录维度
        if (allowSameDims) {
            // 获取单据类型
            String billType = adjustBill.getBillType();
            // 是需要单独控制的调整类型
            if (EbAdjBillTypeEnum.adjpst.getNumber().equals(billType)) {
                // 存在相同维度组合的调剂分组号集合
                Set<String> errorGroupNums = new HashSet<>(16);
                // 每个相同维度组合对应的分录行号
                Map<String, Set<Integer>> sameDimRowMap = getSameDimRowMap(detailList);

                // 遍历每个相同维度组合对应的分录行号，如果存在相同分组号，则是相同维度组合
                for (Map.Entry<String, Set<Integer>> entry : sameDimRowMap.entrySet()) {
                    // A combination fails only when two of its details share the same group
                    // number. For example, indexes 0 and 2 with one key and group "G1" both mark
                    // G1 as faulty, while the same key under groups G1 and G2 passes.
                    Set<Integer> rows = entry.getValue();
                    Set<String> groupNums = new HashSet<>(rows.size());

                    for (Integer integer : rows) {
                        int row = integer;
                        AdjustBillDetail billDetail = detailList.get(row);
                        String groupNum = billDetail.getGroupNum();

                        if (!groupNums.add(groupNum)) {
                            errorGroupNums.add(groupNum);
                        }
                    }
                }

                if (errorGroupNums.isEmpty()) {
                    return true;
                }

                StringBuilder rowErrorStr = new StringBuilder();
                rowErrorStr.append(ResManager.loadKDString("调剂组号：", "AdjustBillValidator_10", "epm-eb-business"));
                // Group numbers come from a HashSet, so their order in the message is not fixed.
                for (String groupNum : errorGroupNums) {
                    rowErrorStr.append(groupNum).append("、");
                }
                // Strips the separator after the last group number before the closing text is
                // added.
                rowErrorStr.deleteCharAt(rowErrorStr.lastIndexOf("、"));
                rowErrorStr.append("，");
                rowErrorStr.append(ResManager.loadKDString("存在相同的维度组合。", "AdjustBillValidator_9", "epm-eb-business"));

                String errorTip = ResManager.loadResFormat("单据（%1）", "AdjustBillValidator_2", "epm-eb-business", adjustBill.getBillNumber());
                errorBillNos.add(adjustBill.getBillNumber());
                errorTips.add(errorTip + rowErrorStr);
                return false;
            }

            return true;
        }

        // On the strict path the key holds entity, account, metric and custom dimensions but not
        // the budget period. Details that differ only by period therefore count as the same
        // combination.
        StringBuilder rowDimMembers = new StringBuilder();
        Map<String, Set<Integer>> sameDimRowMap = new HashMap<>(detailList.size());

        //遍历单据的每行
        for (AdjustBillDetail billDetail : detailList) {
            int row = billDetail.getRow();
            //获取分录上的组织、科目、监控维度
            BasicData entityObj = billDetail.getEntity();
            BasicData accountObj = billDetail.getAccount();
            BasicData metricObj = billDetail.getMetric();

            String entityNumber = entityObj.getNumber();
            String accountNumber = accountObj.getNumber();
            String metricNumber = metricObj.getNumber();
            //拼接分录上的组织、科目、监控、自定义维度
            rowDimMembers.append(SysDimensionEnum.Entity.getNumber()).append("@").append(entityNumber).append("!!")
                    .append(SysDimensionEnum.Account.getNumber()).append("@").append(accountNumber).append("!!")
                    .append(SysDimensionEnum.Metric.getNumber()).append("@").append(metricNumber);

            // Custom dimensions are appended in list order, so the same members listed in a
            // different order produce a different key.
            List<CustomDim> customDimList = billDetail.getCustomDimList();
            for (CustomDim customDim : customDimList) {
                String dimNumber = customDim.getDimNumber();
                String memberNumber = customDim.getMemberNumber();
                rowDimMembers.append("!!").append(dimNumber).append("@").append(memberNumber);
            }

            //将相同的行维度组合放一个集合中（value记录行号）
            Set<Integer> rows = sameDimRowMap.computeIfAbsent(rowDimMembers.toString(), v -> new HashSet<>(16));
            rows.add(row);
            // Clears the key buffer before the next detail starts.
            rowDimMembers.setLength(0);
        }

        List<String> rowErrorList = new ArrayList<>(16);
        StringBuilder rowError = new StringBuilder();
        //遍历相同行维度组合集合，大小为1则无相同维度，不为1说明有相同维度
        for (Map.Entry<String, Set<Integer>> entry : sameDimRowMap.entrySet()) {
            Set<Integer> rows = entry.getValue();
            // Two or more distinct rows with one key form a conflict. For example, rows 0 and 3
            // give "第1、4行分录，存在相同的维度组合。", with the numbers shown 1-based in the set's iteration
            // order.
            if (rows.size() > 1) {
                rowError.append(ResManager.loadKDString("第", "AdjustBillValidator_0", "epm-eb-business"));
                for (Integer integer : rows) {
                    int i = integer;
                    rowError.append(i + 1).append("、");
                }
                rowError.deleteCharAt(rowError.lastIndexOf("、"));
                rowError.append(ResManager.loadKDString("行分录，存在相同的维度组合。", "AdjustBillValidator_1", "epm-eb-business"));
                rowErrorList.add(rowError.toString());
                rowError.setLength(0);
            }
        }
        if (!rowErrorList.isEmpty()) {
            // Each conflicting combination adds one sentence. They are concatenated without
            // separators after the bill prefix.
            String rowErrorStr = String.join("", rowErrorList);
            String errorTip = ResManager.loadResFormat("单据（%1）", "AdjustBillValidator_2", "epm-eb-business", adjustBill.getBillNumber());
            errorBillNos.add(adjustBill.getBillNumber());
            errorTips.add(errorTip + rowErrorStr);
            return false;
        }

        return true;
    }

    /**
     * @Description 分录维度组合规则检验
     */
    @Override
    public boolean validateDimRule(AdjustBill adjustBill, Set<String> errorBillNos, List<String> errorTips, String auditTrail) {

        //表头维度字段有一个为空时不校验
        BasicData changeType = adjustBill.getChangeType();
        BasicData dataType = adjustBill.getDataType();
        BasicData currency = adjustBill.getCurrency();
        BasicData version = adjustBill.getVersion();

        // The four header dimensions go into every cell key. If any of them is missing, the whole
        // check is skipped and the bill passes.
        if (changeType == null || dataType == null || currency == null || version == null) {
            return true;
        }

        RuleFindService ruleFindService = RuleFindService.getInstance();
        Long modelId = adjustBill.getModel().getId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByBusModel(adjustBill.getBizModel().getId());
        List<AdjustBillDetail> detailList = adjustBill.getDetailList();
        List<String> rowErrorList = new ArrayList<>(16);

        for (AdjustBillDetail billDetail : detailList) {
            //分录上的维度字段（预算期间、组织、科目、监控维度）有一个为空时跳过该行
            BasicData budgetPeriod = billDetail.getBudgetPeriod();
            BasicData entity = billDetail.getEntity();
            BasicData account = billDetail.getAccount();
            BasicData metric = billDetail.getMetric();
            // A detail missing any row dimension cannot form a full cell, so it is skipped rather
            // than reported.
            if (budgetPeriod == null || entity == null || account == null || metric == null) {
                continue;
            }

            int row = billDetail.getRow();
            Long datasetId = billDetail.getDatasetId();

            //获取当前分录的维度组合
            Map<String, String> cellMap = new HashMap<>(16);
            cellMap.put(SysDimensionEnum.ChangeType.getNumber(), changeType.getNumber());
            cellMap.put(SysDimensionEnum.DataType.getNumber(), dataType.getNumber());
            cellMap.put(SysDimensionEnum.Currency.getNumber(), currency.getNumber());
            cellMap.put(SysDimensionEnum.Version.getNumber(), version.getNumber());
            cellMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), budgetPeriod.getNumber());
            cellMap.put(SysDimensionEnum.Entity.getNumber(), entity.getNumber());
            cellMap.put(SysDimensionEnum.Account.getNumber(), account.getNumber());
            cellMap.put(SysDimensionEnum.Metric.getNumber(), metric.getNumber());
            cellMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
            StringBuilder customDimNames = new StringBuilder();

            List<CustomDim> customDimList = billDetail.getCustomDimList();
            for (CustomDim customDim : customDimList) {
                // Custom member names are also collected, joined by "|", so the message can name
                // the combination.
                cellMap.put(customDim.getDimNumber(), customDim.getMemberNumber());
                customDimNames.append(customDim.getMemberName()).append("|");
            }
            if (StringUtils.isNotEmpty(customDimNames.toString())) {
                customDimNames.deleteCharAt(customDimNames.lastIndexOf("|"));
            }

            //判断下数据集是否有内部公司，若有则需要添加内部公司维度成员“ICNone”
            if (AdjustHelper.isHasInternalCompany(modelId, datasetId)) {
                cellMap.put(SysDimensionEnum.InternalCompany.getNumber(), "ICNone");
            }

            // Returns true when an enabled business rule covers this cell in the detail's dataset,
            // resolved through the model's dimension views. Such a cell is reported as not
            // adjustable.
            boolean hasRule = ruleFindService.checkCellDetailHasRule(modelId.longValue(), datasetId, cellMap, dimViewMap);

            if (hasRule) {
                String errorMsg;
                // The message with a custom-dimension segment is used only when the detail has
                // custom members.
                if (StringUtils.isNotEmpty(customDimNames.toString())) {
                    errorMsg = ResManager.loadResFormat("第%1行：预算期间[%2]、组织[%3]、科目[%4]、度量[%5]、自定义维度组合[%6]，存在启用的业务规则，不允许进行调整。",
                            "AdjustBillValidator_7", "epm-eb-business", row + 1, billDetail.getBudgetPeriod().getName(),
                            billDetail.getEntity().getName(), billDetail.getAccount().getName(), billDetail.getMetric().getName(),
                            customDimNames) + "\n";
                } else {
                    errorMsg = ResManager.loadResFormat("第%1行：预算期间[%2]、组织[%3]、科目[%4]、度量[%5]，存在启用的业务规则，不允许进行调整。",
                            "AdjustBillValidator_8", "epm-eb-business", row + 1, billDetail.getBudgetPeriod().getName(),
                            billDetail.getEntity().getName(), billDetail.getAccount().getName(), billDetail.getMetric().getName(),
                            customDimNames) + "\n";
                }
                rowErrorList.add(errorMsg);
            }
        }

        if (!rowErrorList.isEmpty()) {
            String billNo = adjustBill.getBillNumber();
            String billType = adjustBill.getBillType();
            // The tip header shows the bill type's display name and the bill number, followed by
            // one line per failing detail.
            String billTypeName = EbAdjBillTypeEnum.getEnum(billType).getName();
            errorBillNos.add(billNo);

            String rowErrorStr = String.join("", rowErrorList);
            String errorTip = ResManager.loadResFormat("%1【%2】分录", "AdjustBillValidator_6", "epm-eb-business",
                    billTypeName, billNo) + "\n";
            errorTips.add(errorTip + rowErrorStr);
            return false;
        }

        return true;
    }

    /**
     * @Description 待提交/审核中的单据维度组合范围判断（同一预算期间、组织、科目、和自定义维度）
     */
    @Override
    public boolean validateOnOrderBill(AdjustBill adjustBill, Set<String> errorBillNos, List<String> errorTips, Set<Long> selectBillIds, boolean allowOnOrder) {

        // When the flag is false the check does not run and the bill passes.
        if (!allowOnOrder) {
            return true;
        }
        List<AdjustBillDetail> detailList = adjustBill.getDetailList();

        if (CollectionUtils.isEmpty(detailList)) {
            return true;
        }

        // Each entry has the form
        // "periodName=row!!entity!!account!!metric!!customNames!!billType!!billNo", built by
        // getErrorMsgList.
        List<String> errorMsgList = getErrorMsgList(adjustBill,selectBillIds);

        if (errorMsgList.isEmpty()) {
            return true;
        }

        // Entries that differ only in period are merged. The key is everything after the first
        // "=", and the periods accumulate separated by commas. For example, "Jan=1!!X…" and
        // "Feb=1!!X…" become one key with the value "Jan,Feb". Insertion order is kept, so
        // messages follow the first occurrence of each key.
        Map<String,String> errorMap = new LinkedHashMap<>(errorMsgList.size());

        for(String errorInfo : errorMsgList){
            String periodName = errorInfo.split("=")[0];
            String rowDims = errorInfo.split("=")[1];
            if(errorMap.containsKey(rowDims)){
                periodName = errorMap.get(rowDims) + "," + periodName;
            }
            errorMap.put(rowDims,periodName);
        }

        List<String> errorInfoList = new ArrayList<>(errorMsgList.size());

        for(Map.Entry<String,String> entry : errorMap.entrySet()){
            String rowDims = entry.getKey();
            // Splitting on "!!" keeps the empty custom-name slot. Index 4 is empty when the row
            // has no custom dimensions, while the bill type and bill number stay at indexes 5 and
            // 6.
            String[] rowDimArr = rowDims.split("!!");
            String periodName = entry.getValue();
            String billType = rowDimArr[5];
            String billTypeName = EbAdjBillTypeEnum.getEnum(billType).getName();
            String errorInfo;
            // 存在自定义维度
            if (StringUtils.isNotEmpty(rowDimArr[4])) {
                errorInfo = ResManager.loadResFormat("第%1行：预算期间[%2]、组织[%3]、科目[%4]、度量[%5]、自定义维度组合[%6]，已存在未审核的%7[%8]，请等待单据处理完成后再提交。", "AdjustBillValidator_4", "epm-eb-business",
                        rowDimArr[0], periodName, rowDimArr[1], rowDimArr[2], rowDimArr[3], rowDimArr[4], billTypeName, rowDimArr[6]) + "\n";
            } else {
                errorInfo = ResManager.loadResFormat("第%1行：预算期间[%2]、组织[%3]、科目[%4]、度量[%5]，已存在未审核的%6[%7]，请等待单据处理完成后再提交。", "AdjustBillValidator_5", "epm-eb-business",
                        rowDimArr[0], periodName, rowDimArr[1], rowDimArr[2], rowDimArr[3], billTypeName, rowDimArr[6]) + "\n";
            }
            errorInfoList.add(errorInfo);

        }

        // errorInfoList is non-empty whenever errorMsgList was, so reaching this point with
        // entries always fails the bill with one combined tip.
        if (!errorInfoList.isEmpty()) {
            String currBillType = adjustBill.getBillType();
            String billTypeName = EbAdjBillTypeEnum.getEnum(currBillType).getName();
            String currBillNo = adjustBill.getBillNumber();

            String rowErrorStr = String.join("", errorInfoList);
            String errorTip = ResManager.loadResFormat("%1【%2】分录", "AdjustBillValidator_6", "epm-eb-business",
                    billTypeName, currBillNo) + "\n";
            errorBillNos.add(currBillNo);
            errorTips.add(errorTip + rowErrorStr);
            return false;
        }

        return true;
    }

    /**
     * Groups details by a key made of budget period, entity, account, metric and custom
     * dimensions, each written as "dimension@number" and joined by "!!". Every key maps to the
     * list indexes of the details sharing it, so callers can fetch those details back from the
     * same list.
     */
    private Map<String, Set<Integer>> getSameDimRowMap(List<AdjustBillDetail> detailList) {
        StringBuilder rowDimMembers = new StringBuilder();
        Map<String, Set<Integer>> sameDimRowMap = new HashMap<>(detailList.size());

        //遍历单据的每行
        for (int i = 0; i < detailList.size(); i++) {
            AdjustBillDetail billDetail = detailList.get(i);
            //获取分录上的预算期间、组织、科目、监控维度
            BasicData periodObj = billDetail.getBudgetPeriod();
            BasicData entityObj = billDetail.getEntity();
            BasicData accountObj = billDetail.getAccount();
            BasicData metricObj = billDetail.getMetric();

            String periodNumber = periodObj.getNumber();
            String entityNumber = entityObj.getNumber();
            String accountNumber = accountObj.getNumber();
            String metricNumber = metricObj.getNumber();

            //拼接分录上的预算期间、组织、科目、监控、自定义维度
            rowDimMembers.append(SysDimensionEnum.BudgetPeriod.getNumber()).append("@").append(periodNumber).append("!!")
                    .append(SysDimensionEnum.Entity.getNumber()).append("@").append(entityNumber).append("!!")
                    .append(SysDimensionEnum.Account.getNumber()).append("@").append(accountNumber).append("!!")
                    .append(SysDimensionEnum.Metric.getNumber()).append("@").append(metricNumber);

            List<CustomDim> customDimList = billDetail.getCustomDimList();
            for (CustomDim customDim : customDimList) {
                String dimNumber = customDim.getDimNumber();
                String memberNumber = customDim.getMemberNumber();
                rowDimMembers.append("!!").append(dimNumber).append("@").append(memberNumber);
            }

            //将相同的行维度组合放一个集合中（value记录分录下标）
            Set<Integer> rows = sameDimRowMap.computeIfAbsent(rowDimMembers.toString(), v -> new HashSet<>(16));
            rows.add(i);
            rowDimMembers.setLength(0);
        }
        return sameDimRowMap;
    }

    /**
     * @Description 获取关联未审核单据错误提示列表
     */
    private List<String> getErrorMsgList(AdjustBill adjustBill, Set<Long> selectBillIds) {
        List<String> errorMsgList = new ArrayList<>(16);
        // 获取待提交/审核中的单据（排除当前单据）表头维度、分录维度信息
        Map<String, Set<String>> onOrderBillDimMap = getOnOrderBillDimMap(adjustBill, selectBillIds);
        // Without other pending bills there can be no conflict, so an empty list is returned.
        if (onOrderBillDimMap.isEmpty()) {
            return errorMsgList;
        }
        //获取当前单据所有分录维度组合集合
        Set<String> currRowDimMemberList = getRowDimMemberList(adjustBill, true);

        //遍历当前单据分录维度组合，判断是否与待提交/审核的历史单据分录维度存在相同的维度组合
        for (String currRowDimMember : currRowDimMemberList) {
            for (Map.Entry<String, Set<String>> onOrderBillDimEntry : onOrderBillDimMap.entrySet()) {
                String key = onOrderBillDimEntry.getKey();
                Set<String> rowDimMemberList = onOrderBillDimEntry.getValue();
                for (String rowDimMember : rowDimMemberList) {
                    // Cuts the row prefix up to the first "!!" so the rest can be compared with
                    // the pending bills' keys, which have no prefix. The comparison covers both
                    // member numbers and member names.
                    String currRowDimMembers = currRowDimMember.substring(currRowDimMember.indexOf("!!") + 2);
                    if (currRowDimMembers.equals(rowDimMember)) {
                        // Pending-bill keys have the form "billType#billNo".
                        String[] keyArr = key.split("#");
                        String billType = keyArr[0];
                        String billNo = keyArr[1];

                        String[] rowDimArr = currRowDimMember.split("!!");
                        // rowDimArr[0] is the already 1-based row number. Indexes 1 to 4 are the
                        // period, entity, account and metric segments, each shaped
                        // "dim@number=name".
                        int row = Integer.parseInt(rowDimArr[0]);
                        String[] periodArr = rowDimArr[1].split("@");
                        String[] entityArr = rowDimArr[2].split("@");
                        String[] accountArr = rowDimArr[3].split("@");
                        String[] metricArr = rowDimArr[4].split("@");

                        // The display name is the part after "=" in "number=name".
                        String periodName = periodArr[1].split("=")[1];
                        String entityName = entityArr[1].split("=")[1];
                        String accountName = accountArr[1].split("=")[1];
                        String metricName = metricArr[1].split("=")[1];
                        StringBuilder customDimNames = new StringBuilder();
                        // Segments from index 5 onward are custom dimensions. Only their names are
                        // kept, each followed by "|".
                        if (rowDimArr.length > 5) {
                            for (int i = 5; i < rowDimArr.length; i++) {
                                String[] customDimArr = rowDimArr[i].split("=");
                                String customDimName = customDimArr[1];
                                customDimNames.append(customDimName).append("|");
                            }
                        }
                        if (StringUtils.isNotEmpty(customDimNames.toString())) {
                            customDimNames.deleteCharAt(customDimNames.lastIndexOf("|"));
                        }
                        // Builds the layout that validateOnOrderBill parses: the period name
                        // before "=", then seven fields separated by "!!".
                        StringBuilder errorMsg = new StringBuilder();
                        errorMsg.append(periodName).append("=")
                                .append(row).append("!!")
                                .append(entityName).append("!!")
                                .append(accountName).append("!!")
                                .append(metricName).append("!!")
                                .append(customDimNames).append("!!")
                                .append(billType).append("!!")
                                .append(billNo);
                        // Identical entries are added only once. Matches against different pending
                        // bills give separate entries because the bill type and number are part of
                        // the text.
                        if (!errorMsgList.contains(errorMsg.toString())) {
                            errorMsgList.add(errorMsg.toString());
                        }
                    }
                }
            }
        }
        return errorMsgList;
    }

    /**
     * @Description 查询待提交/审核中的单据所有分录的维度组合
     */
    private Map<String, Set<String>> getOnOrderBillDimMap(AdjustBill adjustBill, Set<Long> selectBillIds) {
        //获取未审核的调整单（并加入选中的调整单）：按表头维度查询，单据状态为“待提交/审核中”
        QFBuilder qFilter = new QFBuilder("model", "=", adjustBill.getModel().getId());
        qFilter.add("bizmodel", "=", adjustBill.getBizModel().getId());
        qFilter.add("datatype", "=", adjustBill.getDataType().getId());
        qFilter.add("version", "=", adjustBill.getVersion().getId());
        qFilter.add("changetype", "=", adjustBill.getChangeType().getId());
        qFilter.add("currency", "=", adjustBill.getCurrency().getId());
        qFilter.add("billstatus", "in", new String[]{AdjustBillStateEnum.SUBMIT.getShortNumber(), AdjustBillStateEnum.AUDITING.getShortNumber()});
        Map<Object, DynamicObject> onOrderBillMap = BusinessDataServiceHelper.loadFromCache("bgm_adjustbill", qFilter.toArray());

        // Bills selected by the caller are added under the same header filter but with no status
        // filter. putAll keys on the bill id, so a bill found by both queries appears only once.
        if (CollectionUtils.isNotEmpty(selectBillIds)) {
            QFBuilder qFilterV = new QFBuilder("id", "in", selectBillIds);
            qFilterV.add("model", "=", adjustBill.getModel().getId());
            qFilterV.add("bizmodel", "=", adjustBill.getBizModel().getId());
            qFilterV.add("datatype", "=", adjustBill.getDataType().getId());
            qFilterV.add("version", "=", adjustBill.getVersion().getId());
            qFilterV.add("changetype", "=", adjustBill.getChangeType().getId());
            qFilterV.add("currency", "=", adjustBill.getCurrency().getId());
            Map<Object, DynamicObject> selectedBillMap = BusinessDataServiceHelper.loadFromCache("bgm_adjustbill", qFilterV.toArray());
            onOrderBillMap.putAll(selectedBillMap);
        }
        //获取除了当前单据外，所有待提交/审核中的历史单据所有分录行维度集合（转换集合）
        Map<String, Set<String>> onOrderBillDimMap = new HashMap<>(onOrderBillMap.size());
        for (Map.Entry<Object, DynamicObject> billEntry : onOrderBillMap.entrySet()) {
            DynamicObject billObj = billEntry.getValue();
            String billType = billObj.getString("billtype");
            String billNumber = billObj.getString("billno");

            //剔除当前单据
            if (billNumber.equals(adjustBill.getBillNumber())) {
                continue;
            }

            AdjustBill onOrderBill = AdjustBillConvertor.dynamic2AdjustBill(billObj,false);
            // These keys are built without row numbers so they compare directly with the current
            // bill's keys once the row prefix is removed.
            Set<String> rowDimMemberSet = getRowDimMemberList(onOrderBill, false);
            onOrderBillDimMap.put(billType + "#" + billNumber,rowDimMemberSet);
        }

        return onOrderBillDimMap;
    }

    /**
     * @Description 获取单据分录行维度组合集合
     */
    private Set<String> getRowDimMemberList(AdjustBill adjustBill,boolean containRow) {
        // Builds one key per detail from "dimension@number=name" segments for period, entity,
        // account, metric and each custom dimension, joined by "!!". With containRow, the 1-based
        // row number and "!!" come first, so a detail with row 0 gives "1!!" followed by the
        // segments.
        List<AdjustBillDetail> detailList = adjustBill.getDetailList();
        StringBuilder rowDimMembers = new StringBuilder();

        // Keeps the details' order. Identical keys collapse, so without the row prefix two details
        // with the same members yield one entry.
        Set<String> rowDimMemberSet = new LinkedHashSet<>(detailList.size());
        //遍历单据的每行
        for (AdjustBillDetail billDetail : detailList) {
            int row = billDetail.getRow();
            //获取分录上的预算期间、组织、科目、监控
            BasicData periodObj = billDetail.getBudgetPeriod();
            BasicData entityObj = billDetail.getEntity();
            BasicData accountObj = billDetail.getAccount();
            BasicData metricObj = billDetail.getMetric();

            String periodNumber = periodObj.getNumber();
            String periodName = periodObj.getName();
            String entityNumber = entityObj.getNumber();
            String entityName = entityObj.getName();
            String accountNumber = accountObj.getNumber();
            String accountName = accountObj.getName();
            String metricNumber = metricObj.getNumber();
            String metricName = metricObj.getName();

            //拼接分录上的预算期间、组织、科目、监控、自定义维度（维度@成员编码=成员名称）
            if(containRow){
                rowDimMembers.append(row + 1).append("!!");
            }
            rowDimMembers.append(SysDimensionEnum.BudgetPeriod.getNumber()).append("@").append(periodNumber).append("=").append(periodName).append("!!")
                    .append(SysDimensionEnum.Entity.getNumber()).append("@").append(entityNumber).append("=").append(entityName).append("!!")
                    .append(SysDimensionEnum.Account.getNumber()).append("@").append(accountNumber).append("=").append(accountName).append("!!")
                    .append(SysDimensionEnum.Metric.getNumber()).append("@").append(metricNumber).append("=").append(metricName);
            List<CustomDim> customDimList = billDetail.getCustomDimList();
            for (CustomDim customDim : customDimList) {
                String dimNumber = customDim.getDimNumber();
                String memberNumber = customDim.getMemberNumber();
                String memberName = customDim.getMemberName();
                rowDimMembers.append("!!").append(dimNumber).append("@").append(memberNumber).append("=").append(memberName);
            }

            rowDimMemberSet.add(rowDimMembers.toString());
            rowDimMembers.setLength(0);
        }
        return rowDimMemberSet;
    }


    /**
     * Asks the business model's lock checker about each detail's version, data type, audit trail,
     * budget period and entity, and fails at the first locked combination with a tip naming it.
     */
    @Override
    public boolean validateDimLock(AdjustBill adjustBill, Set<String> errorBillNos, List<String> errorTips, String auditTrail) {
        // 获取业务模型的数据锁定检查器
        IDataLockChecker checker = DataLockService.getInstance().getCheckerByBizModel(adjustBill.getModel().getId(), adjustBill.getBizModel().getId());
        List<AdjustBillDetail> adjustBillDetailList = adjustBill.getDetailList();

        // Remembers combinations already checked, so each distinct one is sent to the checker only
        // once.
        Set<String> dimMemSet = new HashSet<>(16);
        //遍历单据的每行
        for (AdjustBillDetail detail : adjustBillDetailList) {
            Map<String, String> dimMemMap = new HashMap<>(16);
            dimMemMap.put(SysDimensionEnum.Version.getNumber(), adjustBill.getVersion().getNumber());  // 版本
            dimMemMap.put(SysDimensionEnum.DataType.getNumber(), adjustBill.getDataType().getNumber());  // 情景
            dimMemMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail); // 审计跟踪
            dimMemMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), detail.getBudgetPeriod().getNumber()); // 预算期间
            dimMemMap.put(SysDimensionEnum.Entity.getNumber(), detail.getEntity().getNumber()); // 组织

            StringBuilder dimMemStr = new StringBuilder();
            // Text key of the same five members in the order entity, period, version, data type,
            // audit trail, separated by commas. It serves both as the dedup key and as the text
            // shown in the tip.
            dimMemStr.append(SysDimensionEnum.Entity.getNumber()).append("=").append(detail.getEntity().getNumber()).append(",");
            dimMemStr.append(SysDimensionEnum.BudgetPeriod.getNumber()).append("=").append(detail.getBudgetPeriod().getNumber()).append(",");
            dimMemStr.append(SysDimensionEnum.Version.getNumber()).append("=").append(adjustBill.getVersion().getNumber()).append(",");
            dimMemStr.append(SysDimensionEnum.DataType.getNumber()).append("=").append(adjustBill.getDataType().getNumber()).append(",");
            dimMemStr.append(SysDimensionEnum.AuditTrail.getNumber()).append("=").append(auditTrail);
            if (!dimMemSet.add(dimMemStr.toString())) {
                continue;
            }

            // The checker receives the member map, not the text key.
            boolean isDataLock = checker.isDataLock(dimMemMap);
            if (isDataLock) {
                errorBillNos.add(adjustBill.getBillNumber());
                String errorTip = ResManager.loadResFormat(
                        "提交失败，当前数据%1为已锁定数据。",
                        "AdjustBillValidator_16", "epm-eb-business", dimMemStr.toString());
                errorTips.add(errorTip);
                // Stops at the first locked combination, so the tip names only that one even if
                // later combinations are locked too.
                return false;
            }
        }
        // Passes when the detail list is empty or when none of the distinct combinations is
        // locked.
        return true;
    }
}
