/*
 * Validates adjust and transfer bills before they are submitted. The two singleValidate entry
 * points build one bill, either from a saved object or from selected form rows, and throw its
 * first error. batchValidate reloads bills by id and removes failing ones from the caller's list.
 * All three call validate, which runs the checks in a fixed order and stops at the first failure
 * for each bill. Only the "submit" operation adds the cross-bill and dimension-lock checks.
 */
package kd.epm.eb.business.adjust;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.epm.eb.business.adjust.validator.AdjustBillValidatorImpl;
import kd.epm.eb.business.adjust.validator.IAdjustBillValidator;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.model.utils.ModelUtil;

public class AdjustBillValidator {
    /**
     * 预算调整单、调剂单，单条校验，用于列表、表单不走批量校验的地方
     */
    public static void singleValidate(DynamicObject adjustBillObj, String opType) {
        AdjustBill adjustBill = AdjustBillConvertor.dynamic2AdjustBill(adjustBillObj, false);
        List<AdjustBill> adjustBillList = new ArrayList<>(1);
        adjustBillList.add(adjustBill);
        Set<String> errorBillNos = new HashSet<>(1);
        Map<String, String> errorInfos = new HashMap<>(1);
        // With only one bill, errorInfos holds at most one entry, keyed by its bill number, so the
        // exception carries that bill's first reported message.
        validate(adjustBillList, errorBillNos, errorInfos, opType);
        if (CollectionUtils.isNotEmpty(errorInfos.values())) {
            throw new KDBizException(errorInfos.values().iterator().next());
        }
    }

    /**
     * 预算调整单、调剂单，单条校验，用于列表、表单不走批量校验的地方
     *
     * @param dataModel 数据包
     * @param selectRows 当前行
     */
    public static void singleValidate(IDataModel dataModel, Set<Integer> selectRows, String opType) {
        DynamicObjectCollection budgetPeriods = (DynamicObjectCollection) dataModel.
                getValue("budgetperiods");
        // Every period column index from 0 to the number of budget periods minus one is selected,
        // so three periods give columns {0, 1, 2}. An empty period list or no selected rows skips
        // validation entirely.
        Set<Integer> periodColumns = new HashSet<>(budgetPeriods.size());
        for (int i = 0; i < budgetPeriods.size(); i++) {
            periodColumns.add(i);
        }
        if (CollectionUtils.isEmpty(periodColumns) || CollectionUtils.isEmpty(selectRows)) {
            return;
        }
        AdjustBill adjustBill = AdjustBillConvertor.dataModel2AdjustBill(dataModel, selectRows, periodColumns);
        List<AdjustBill> adjustBillList = new ArrayList<>(1);
        adjustBillList.add(adjustBill);
        Set<String> errorBillNos = new HashSet<>(1);
        Map<String, String> errorInfos = new HashMap<>(1);
        validate(adjustBillList, errorBillNos, errorInfos, opType);
        if (CollectionUtils.isNotEmpty(errorInfos.values())) {
            throw new KDBizException(errorInfos.values().iterator().next());
        }
    }

    /**
     * 校验预算调整单、调剂单批量提交、批量预算占用
     *
     * @param infoList 校验信息
     * @param errorInfos 校验不通过的信息集合
     */
    public static void batchValidate(List<DynamicInfoCollection.InfoObject> infoList, Map<String, String> errorInfos) {
        if (infoList.isEmpty()) {
            return;
        }
        List<Long> passedBillIds = new ArrayList<>(infoList.size());
        for (DynamicInfoCollection.InfoObject in : infoList) {
            // The billId property is stored as a string and parsed here, so a non-numeric value
            // fails with NumberFormatException.
            String billId = (String) in.getValueByPropName("billId");
            passedBillIds.add(Long.valueOf(billId));
        }
        // 重新加载数据
        DynamicObject[] passedBills = BusinessDataServiceHelper.
                load(passedBillIds.toArray(), EntityMetadataCache.getDataEntityType("bgm_adjustbill"));
        List<AdjustBill> adjustBillList = new ArrayList<>(16);
        for (DynamicObject bill : passedBills) {
            AdjustBill adjustBill = AdjustBillConvertor.dynamic2AdjustBill(bill, false);
            adjustBillList.add(adjustBill);
        }
        Set<String> errorBillNos = new HashSet<>(16);
        // Batch validation always runs with the "submit" operation, so the cross-bill and
        // dimension-lock checks always apply.
        validate(adjustBillList, errorBillNos, errorInfos, "submit");

        // Infos whose bill number the validator placed in errorBillNos are removed in place,
        // leaving only passing bills in the caller's list. Their messages remain in errorInfos.
        Iterator<DynamicInfoCollection.InfoObject> iterator = infoList.iterator();
        while (iterator.hasNext()) {
            DynamicInfoCollection.InfoObject info = iterator.next();
            String billNum = (String) info.getValueByPropName("billno");
            if (errorBillNos.contains(billNum)) {
                iterator.remove();
            }
        }
    }

    /**
     * 校验预算调整单、调剂单
     *
     * @param adjustBillList 预算调整单、调剂单 集合
     * @param errorBillNos 校验不通过的单据编号集合
     * @param errorInfos 校验不通过的信息集合
     */
    public static void validate(List<AdjustBill> adjustBillList, Set<String> errorBillNos,
                                Map<String, String> errorInfos, String opType) {
        // The model and bill type are read from the first bill, and the parameters derived from
        // them apply to every bill in the list. The list must therefore be non-empty.
        Long modelId = adjustBillList.get(0).getModel().getId();
        String billType = adjustBillList.get(0).getBillType();
        Set<Long> selectBillIds = new HashSet<>(adjustBillList.size());
        // Batch bill ids are collected only when there is more than one bill and are passed to the
        // cross-bill check. A single bill sends an empty set.
        if (adjustBillList.size() > 1) {
            for (AdjustBill adjustBill : adjustBillList) {
                selectBillIds.add(adjustBill.getBillId());
            }
        }
        // Control parameters are read once per call, not once per bill.
        boolean allowSameDims = AdjustHelper.isAllowSameDim(modelId, billType);
        boolean allowOnOrderBill = AdjustHelper.isAllowOnOrderBill(modelId, billType);
        String auditTrail = ControlParamsSettingUtil.getAuditTrail(modelId, billType, ModelUtil.isEbOrBgModel(modelId));

        IAdjustBillValidator validator = AdjustBillValidatorImpl.getInstance();
        List<String> _errorInfos = new ArrayList<>(16);
        for (AdjustBill adjustBill : adjustBillList) {
            // The shared message list is cleared for each bill, so a message from an earlier bill
            // is never reported against this one.
            _errorInfos.clear();
            // 校验维度视图
            boolean validateDimView = validator.validateDimView(adjustBill, errorBillNos, _errorInfos);
            // On failure, the bill's errorInfos entry gets the first collected message, or the
            // bill number when the check reported none. The remaining checks for this bill are
            // skipped.
            if (!validateDimView) {
                errorInfos.put(adjustBill.getBillNumber(),
                        _errorInfos.isEmpty() ? adjustBill.getBillNumber() : _errorInfos.get(0));
                continue;
            }
            // 校验行一致性
            boolean validateRowDimSamePass = validator.validateRowDimSame(adjustBill, errorBillNos, _errorInfos, allowSameDims);
            if (!validateRowDimSamePass) {
                errorInfos.put(adjustBill.getBillNumber(),
                        _errorInfos.isEmpty() ? adjustBill.getBillNumber() : _errorInfos.get(0));
                continue;
            }
            // 校验维度规则
            boolean validDimRulePass = validator.validateDimRule(adjustBill,
                    errorBillNos, _errorInfos, auditTrail);
            if (!validDimRulePass) {
                errorInfos.put(adjustBill.getBillNumber(),
                        _errorInfos.isEmpty() ? adjustBill.getBillNumber() : _errorInfos.get(0));
                continue;
            }
            // 提交时需要多校验
            if ("submit".equals(opType)) {
                // 校验跨单据
                boolean validateOnOrderBill = validator.validateOnOrderBill(adjustBill, errorBillNos,
                        _errorInfos, selectBillIds, allowOnOrderBill);
                if (!validateOnOrderBill) {
                    errorInfos.put(adjustBill.getBillNumber(),
                            _errorInfos.isEmpty() ? adjustBill.getBillNumber() : _errorInfos.get(0));
                    continue;
                }

                // 校验锁定维度
                boolean validateDimLock = validator.validateDimLock(adjustBill,
                        errorBillNos, _errorInfos, auditTrail);
                // This is the last check, so no continue is needed after recording the failure.
                if (!validateDimLock) {
                    errorInfos.put(adjustBill.getBillNumber(),
                            _errorInfos.isEmpty() ? adjustBill.getBillNumber() : _errorInfos.get(0));
                }
            }
        }
    }
}
