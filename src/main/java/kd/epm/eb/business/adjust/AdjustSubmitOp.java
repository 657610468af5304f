/*
 * Submits adjust and transfer bills. verify rejects a batch that spans models or contains a bill
 * not in saved or submitted status. When the reduce-bill control parameter is on for the model and
 * bill type, submit then records budget occupation and copies adjustment values into the entries'
 * submit value. The expense-model path and the overall-budget path differ in which values they
 * copy. Entry changes are made on the passed objects only, and this class does not save them.
 */
package kd.epm.eb.business.adjust;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.adjust.service.IAdjustBillService;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.adjust.AdjustBillEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;

public class AdjustSubmitOp extends AbstractAdjust {

    private final static Log log = LogFactory.getLog(AdjustSubmitOp.class);

    public static AdjustSubmitOp get() {
        return new AdjustSubmitOp();
    }

    /**
     * 提交
     *
     * @param bills 调整调剂单
     */
    public void submit(DynamicObject[] bills) {
        if (bills == null || bills.length == 0) {
            return;
        }
        // Verification runs before anything else is read from the bills, so a mixed model or a
        // wrong status throws before any occupation is written.
        verify(bills, true);
        // Taking the model from the first bill is sound because verify has already required every
        // bill to share it.
        Long modelId = bills[0].getDynamicObject("model").getLong("id");
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        //单据类型
        String formType = bills[0].getString("billtype");
        // A bill with no bill type is treated as an adjust bill when the control parameter is
        // read.
        if (formType == null) {
            formType = EbAdjBillTypeEnum.adjust.getNumber();
        }

        // With the parameter off, submit does nothing after verification.
        boolean isOpenReduceBill = ControlParamsSettingUtil.isOpenReduceBill(modelId, formType);
        //是否开调整单
        if (isOpenReduceBill) {
            if (cacheHelper.getModelobj().isModelByEB()) {
                //经营方案，占用预算数据后，负数调整值记为提交值
                for (DynamicObject bill : bills) {
                    AdjustBill adjustBill = AdjustBillConvertor.dynamic2AdjustBill(bill, false);
                    IAdjustBillService adjustBillService = AdjustHelper.getInstance(AdjustBillEnum.EXPENSE);
                    adjustBillService.saveOccupyData2Olap(adjustBill, true);

                }

                // Only negative adjustments are copied, after occupation has been written. An
                // entry of -500 gets a submitvalue of -500, while an entry of 300 keeps its
                // existing submitvalue.
                for (DynamicObject adjust : bills) {
                    DynamicObjectCollection entries = adjust.getDynamicObjectCollection("adjdetailentity");
                    if (entries != null) {
                        for (DynamicObject entry : entries) {
                            BigDecimal adjustValue = entry.getBigDecimal("adjustdata");
                            if (adjustValue != null && adjustValue.compareTo(BigDecimal.ZERO) < 0) {
                                entry.set("submitvalue", adjustValue);
                            }
                        }
                    }
                }
            } else {
                //模型使用预算管理的时候，直接占用到预算主体模型
                submitByBgm(bills, true);
                // Here every entry's adjustdata is copied, positive or negative, so entries of 300
                // and -500 get submit values of 300 and -500.
                for (DynamicObject adjust : bills) {
                    DynamicObjectCollection entries = adjust.getDynamicObjectCollection("adjdetailentity");
                    if (entries != null) {
                        for (DynamicObject entry : entries) {
                            BigDecimal adjustValue = entry.getBigDecimal("adjustdata");
                            entry.set("submitvalue", adjustValue);
                        }
                    }
                }

            }
        }
    }


    /**
     * @param adjusts  调整调剂单
     * @param isSubmit 是否提交
     */
    @Override
    protected void verify(DynamicObject[] adjusts, boolean isSubmit) {
        // The base check rejects bills without entries before any status query runs.
        super.verify(adjusts, isSubmit);
        if (adjusts == null || adjusts.length == 0) {
            return;
        }
        Long modelId = null;
        Set<String> status = new HashSet<>();
        // Only saved or already-submitted bills may be submitted.
        status.add(AdjustBillStateEnum.SAVE.getShortNumber());
        status.add(AdjustBillStateEnum.SUBMIT.getShortNumber());

        List<Object> billIds = Lists.newArrayListWithCapacity(adjusts.length);
        for (DynamicObject adjust : adjusts) {
            billIds.add(adjust.getLong("id"));
        }
        // Statuses for all bills are queried in one round trip, using the first bill's entity
        // type.
        String entityNumber = adjusts[0].getDataEntityType().getName();
        Map<Long, String> billStatusMap = queryBillStatus(billIds, entityNumber);
        for (DynamicObject adjust : adjusts) {
            Long tmpId = adjust.getDynamicObject("model").getLong("id");
            if (modelId == null) {
                modelId = tmpId;
            } else if (tmpId.compareTo(modelId) != 0) {
                throw new KDBizException(ResManager.loadKDString("不允许同时提交不同体系下的预算调整、调剂单。", "Adjust_Submit_0", "epm-eb-business"));
            }
            // The stored status takes precedence. When the bill id is not found in the database,
            // the status on the passed object is used instead.
            String billStatus = billStatusMap.get(adjust.getLong("id"));
            if (billStatus == null) {
                billStatus = adjust.getString("billstatus");
            }
            if (!status.contains(billStatus)) {
                throw new KDBizException(ResManager.loadKDString("调整、调剂单不是保存或者提交状态，不能提交", "Adjust_Submit_2", "epm-eb-business"));
            }
        }
    }


}
