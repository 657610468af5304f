/*
 * Shared base for submitting and withdrawing adjust and transfer bills. It resolves the model
 * cache and rejects any bill without detail entries. It reads current bill statuses from the
 * database in one query and pushes occupation data through the overall-budget service. Subclasses
 * call verify before any occupation step, so a bill with no entries fails before any data is
 * written.
 */
package kd.epm.eb.business.adjust;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.adjust.service.IAdjustBillService;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.adjust.AdjustBillEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

public abstract class AbstractAdjust {

    /**
     * Returns the cached helper for the model, creating it on first use.
     */
    protected IModelCacheHelper getModelCacheHelper(Long modelId) {
        return ModelCacheContext.getOrCreate(modelId);
    }

    /**
     * Picks an entry field name from the flag: true gives "adjustdata" and false gives
     * "submitvalue".
     */
    protected String getValueField(boolean submit) {
        return submit ? "adjustdata" : "submitvalue";
    }

    /**
     * Subclasses run this through super.verify. A null or empty array passes, and the first bill
     * with a missing or empty detail-entry collection stops the whole batch with a business
     * exception. The isSubmit flag is not read at this level.
     */
    protected void verify(DynamicObject[] adjusts, boolean isSubmit) {
        if (adjusts == null || adjusts.length == 0) {
            return;
        }
        for (DynamicObject adjust : adjusts) {
            String formType = "";
            DynamicObjectCollection entries = adjust.getDynamicObjectCollection("adjdetailentity");
            long modelId = adjust.getLong("model.id");
            if (StringUtils.isEmpty(formType)) {
                formType = adjust.getString("billtype");
            }
            if (entries == null || entries.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("调整、调剂单分录不允许为空", "Adjust_Submit_4", "epm-eb-business"));
            }

        }
    }

    /**
     * 获取预算调整单、调剂单的单据状态
     * @param billIds 预算调整单、调剂单Id列表
     * @param entityNumber 预算调整单、调剂单实体
     * @return 单据状态
     */
    protected Map<Long, String> queryBillStatus(List<Object> billIds, String entityNumber) {
        // Empty input returns an immutable empty map without running a query. Ids not found in the
        // database are absent from the result, so callers must handle a null lookup.
        if (billIds == null || billIds.isEmpty() || StringUtils.isEmpty(entityNumber)) {
            return Collections.emptyMap();
        }
        Map<Long, String> billStatus = Maps.newHashMapWithExpectedSize(billIds.size());
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("id", "in", billIds));
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryBillStatus"
                , entityNumber, "id, billstatus", builder.toArrays(), null)) {
            if (ds != null) {
                for (Row row : ds) {
                    billStatus.put(row.getLong("id"), row.getString("billstatus"));
                }
            }
        }
        return billStatus;
    }

    /**
     * Sends each bill, converted to the common bill form, to the overall-budget service. Submit
     * passes true and withdraw passes false. The array must not be null.
     */
    protected void submitByBgm(DynamicObject[] bills, boolean isSubmit) {
        IAdjustBillService adjustBillService = AdjustHelper.getInstance(AdjustBillEnum.OVERALL);
        for (DynamicObject billObj : bills) {
            AdjustBill adjustBill = AdjustBillConvertor.dynamic2AdjustBill(billObj, false);
            adjustBillService.saveOccupyData2Olap(adjustBill, isSubmit);
        }
    }
}
