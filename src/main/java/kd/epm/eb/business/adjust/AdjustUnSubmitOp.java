/*
 * Withdraws submitted adjust and transfer bills in three steps. verify requires one model, one
 * bill type and a stored status of submitted or auditing. budgetOccupation releases what submit
 * recorded and zeroes the detail rows' submit values with direct SQL. The bills are then saved.
 * The SQL runs in its own new transaction, so it commits separately from the later save.
 */
package kd.epm.eb.business.adjust;

import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.adjust.service.IAdjustBillService;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.adjust.AdjustBillEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;

/**
 * Withdraws a submit: releases occupation when reduce bills are on, zeroes the stored submit values, then saves the bills.
 */
public class AdjustUnSubmitOp extends AbstractAdjust {

    private final static Log log = LogFactory.getLog(AdjustUnSubmitOp.class);

    public static AdjustUnSubmitOp get() {
        return new AdjustUnSubmitOp();
    }

    /**
     * 撤销提交
     */
    public void unSubmit(DynamicObject[] adjusts) {
        if (adjusts == null || adjusts.length == 0) {
            return;
        }
        // Verification comes first, so no occupation is released for a batch that will be
        // rejected.
        verify(adjusts, false);
        Long modelId = adjusts[0].getDynamicObject("model").getLong("id");
        IModelCacheHelper modelCacheHelper = getModelCacheHelper(modelId);

        List<Object> billIds = Lists.newArrayListWithCapacity(adjusts.length);
        for (DynamicObject adjust : adjusts) {
            billIds.add(adjust.getLong("id"));
        }

        // 预算占用
        budgetOccupation(billIds, adjusts, modelCacheHelper);

        // The save runs after the occupation release and the SQL update. An exception inside
        // budgetOccupation is thrown before this point, leaving the bills unsaved.
        SaveServiceHelper.save(adjusts);
    }


    /**
     * 预算占用
     *
     * @param billIds
     * @param adjusts
     * @param modelCacheHelper
     */
    protected void budgetOccupation(List<Object> billIds, DynamicObject[] adjusts,
                                    IModelCacheHelper modelCacheHelper) {
        // Any missing argument, including a null cache helper, makes this a no-op, so neither the
        // release nor the SQL update runs.
        if (billIds == null || billIds.isEmpty() || adjusts == null || adjusts.length == 0
                || modelCacheHelper == null) {
            return;
        }
        // Occupation is released only where submit recorded it: with the reduce-bill parameter on.
        String formType = adjusts[0].getString("billtype");
        // As in submit, a bill with no type is read as an adjust bill, so the parameter lookup
        // matches the one submit made.
        if (formType == null) {
            formType = EbAdjBillTypeEnum.adjust.getNumber();
        }

        Long modelId = adjusts[0].getDynamicObject("model").getLong("id");
        boolean isOpenReduceBill = ControlParamsSettingUtil.isOpenReduceBill(modelId, formType);
        // Passing false to saveOccupyData2Olap releases what the submit call with true recorded.
        // Expense models use the expense service, and other models use the overall service through
        // submitByBgm.
        if (isOpenReduceBill && modelCacheHelper.getModelobj().isModelByEB()) {
            IAdjustBillService adjustBillService = AdjustHelper.getInstance(AdjustBillEnum.EXPENSE);
            for (DynamicObject bill : adjusts) {
                AdjustBill adjustBill = AdjustBillConvertor.dynamic2AdjustBill(bill, false);
                adjustBillService.saveOccupyData2Olap(adjustBill, false);

            }
        } else if (isOpenReduceBill) {
            //模型使用预算管理的时候，直接占用到预算主体模型
            submitByBgm(adjusts, false);
        }

        // 清空分录的提交值
        SqlBuilder sql = new SqlBuilder();
        // The update keys on the bill id column fid, so every detail row of every listed bill is
        // set to 0 regardless of its current value.
        sql.append("update t_eb_adjdetail set fsubmitvalue = 0 where ");
        sql.appendIn("fid", billIds);
        // requiresNew opens a transaction separate from any caller's. On a database error it is
        // marked for rollback, the cause is logged, and the message is rethrown as a business
        // exception.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                DB.execute(BgBaseConstant.epm, sql);
            } catch (Exception ex) {
                tx.markRollback();
                log.error(ex);
                throw new KDBizException(ex.getMessage());
            }
        }
    }


    /**
     * @param adjusts  调整调剂单
     * @param isSubmit 是否提交
     */
    protected void verify(DynamicObject[] adjusts, boolean isSubmit) {
        super.verify(adjusts, isSubmit);

        if (adjusts == null || adjusts.length == 0) {
            return;
        }
        Long modelId = null;
        String formType = null;
        Set<String> status = new HashSet<>();
        // Saved bills are not accepted for withdrawal.
        status.add(AdjustBillStateEnum.SUBMIT.getShortNumber());
        //审核中状态也允许撤销提交
        status.add(AdjustBillStateEnum.AUDITING.getShortNumber());
        List<Object> billIds = Lists.newArrayListWithCapacity(adjusts.length);
        for (DynamicObject adjust : adjusts) {
            billIds.add(adjust.getLong("id"));
        }
        // One query fetches all statuses, using the first bill's entity type.
        String entityNumber = adjusts[0].getDataEntityType().getName();
        Map<Long, String> billStatusMap = queryBillStatus(billIds, entityNumber);
        for (DynamicObject adjust : adjusts) {
            Long tmpId = adjust.getDynamicObject("model").getLong("id");

            if (modelId == null) {
                modelId = tmpId;
            } else if (tmpId.compareTo(modelId) != 0) {
                throw new KDBizException(ResManager.loadKDString("不允许同时提交不同体系下的预算调整、调剂单。", "Adjust_Submit_0", "epm-eb-business"));
            }

            // The first bill's type sets the expected type, and any bill with a different type
            // stops the batch, so adjust and transfer bills cannot be withdrawn together.
            if (formType == null) {
                formType = adjust.getString("billtype");
            } else if (!formType.equals(adjust.getString("billtype"))) {
                throw new KDBizException(ResManager.loadKDString("不允许同时提交预算调整单和调剂单。", "Adjust_Submit_6", "epm-eb-business"));
            }
            String billStatus = billStatusMap.get(adjust.getLong("id"));
            // Unlike submit, there is no fallback to the in-memory status, so a bill whose id is
            // not in the database fails here.
            if (billStatus == null || !status.contains(billStatus)) {
                throw new KDBizException(ResManager.loadKDString("调整、调剂单不是提交状态，不能撤销", "Adjust_Submit_3", "epm-eb-business"));
            }
        }
    }


}
