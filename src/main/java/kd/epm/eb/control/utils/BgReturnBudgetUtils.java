/*
 * Returns the budget of one business document by taking its records out of the input. Records
 * whose bizId matches have their amount negated. They are passed to the OLAP save together with
 * their models, then deleted, all inside a new transaction. Every other record is handed back to
 * the caller.
 */
package kd.epm.eb.control.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.control.impl.model.BgControlRecord;

public class BgReturnBudgetUtils {

    public static List<BgControlRecord> returnBudget(String entityNumber, String bizId, List<BgControlRecord> records) {

        // Any null argument or an empty list returns the input list itself, and nothing is saved.
        if (entityNumber == null || bizId == null || records == null || records.isEmpty()) {
            return records;
        }
        List<BgControlRecord> filter = new ArrayList<>(records.size());
        List<BgControlRecord> returns = new ArrayList<>(records.size());
        Map<Long, BizModel> models = new HashMap<>();
        for (BgControlRecord record : records) {
            if (bizId.equals(record.getBizId())) {
                // The caller's record is changed in place, so an amount of 100 is saved as -100.
                record.setAmount(record.getAmount().negate());
                returns.add(record);
                models.put(record.getModelId(), record.getBizModel());
            } else {
                filter.add(record);
            }
        }

        // The document number comes from the first input record, whether or not that record
        // matched bizId.
        String bizNumber = records.get(0).getBizNumber();

        if (!returns.isEmpty()) {
            // 更新状态
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    //保存联查
                    BgControlRecordUtils.batchSaveOlap(models.values(), returns, bizNumber);
                    //删除结果
                    BgControlRecordUtils.delete(new HashSet<>(returns));
                } catch (Throwable e) {
                    // If the save or the delete throws, both are rolled back and the original
                    // error is rethrown.
                    tx.markRollback();
                    throw e;
                }
            }
        }

        return filter;
    }
}
