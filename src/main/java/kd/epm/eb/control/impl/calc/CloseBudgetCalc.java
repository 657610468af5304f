/*
 * Settles a budget close, in the same way as ReopenCalc except for the final write. It runs the
 * CalcBalance and a balance check without occupation. When the check passes, it writes the reopen
 * records to OLAP and saves them as control records in a new transaction, instead of deleting the
 * closed records.
 */
package kd.epm.eb.control.impl.calc;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.utils.BalanceCheckUtils;
import kd.epm.eb.control.utils.BgControlRecordUtils;

public class CloseBudgetCalc extends ReopenCalc {

    private static final Log log = LogFactory.getLog(CloseBudgetCalc.class);

    public CloseBudgetCalc(CalcBalance calcBalance, List<BgControlRecord> reopenRecords, Set<BgControlRecord> closedRecords, Map<Long, BizModel> bizModelMap) {
        super(calcBalance, reopenRecords, closedRecords, bizModelMap);
    }


    @Override
    public void lockDo(Object lockObject) {
        // Calls lockDo on the CalcBalance to get its control params before they are adjusted for
        // the balance check.
        calcBalance.lockDo();

        BalanceCheckUtils.handleBalanceCheckControlParam(calcBalance.getControlParams(), false);

        final BalanceCheck balanceCheck = BalanceCheck.getInterface(getStats()).setParameter(this.getParameter())
                    .setControlParams(calcBalance.getControlParams());
        // The check only tests the balance and must not occupy budget itself.
        balanceCheck.setNeedOccupation(false);
        final boolean check = balanceCheck.calc();
        if (check) {
            // 回退
            try (TXHandle tx = TX.requiresNew("eb/CloseBudgetImpl/reopeeeenBudget")) {
                try {
                    BgControlRecordUtils.batchSaveOlap(bizModelMap.values(), reopenRecords, getParameter().getBizNumber());
                    BgControlRecordUtils.save(reopenRecords, this.getParameter().getApplier());
                }catch (Exception ex){
                    log.error("budget-control-log : closeBudget-save bgRecord error :",ex);
                    tx.markRollback();
                    BgControlRecordUtils.backOlap(bizModelMap.values(), reopenRecords);
                    throw ex;
                }
            }
        } else {
            this.getStats().addInfo("check false.");
        }
    }

}
