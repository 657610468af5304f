/*
 * Checks whether closed budget records can be reopened, and applies the reopening if so.
 * getLockKeys groups the CalcBalance's org ids by model and maps each lock key to the org ids to
 * lock, recording lock-mapping times in lockTimestamps. handler calls beforeLock, which always
 * returns null, and then lockDo. lockDo runs the CalcBalance, checks the balance without
 * occupation, and on success writes the reopen records to OLAP and deletes the closed records in a
 * new transaction. setStats must be called first, because getStats returns only that field.
 */
package kd.epm.eb.control.impl.calc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.control.BgLockCacheServiceHelper;
import kd.epm.eb.common.cache.control.BgLockMapping;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.utils.BalanceCheckUtils;
import kd.epm.eb.control.utils.BgControlRecordUtils;

public class ReopenCalc extends ControlLock{

    private static final Log log = LogFactory.getLog(ReopenCalc.class);

    protected CalcBalance calcBalance = null;
    protected List<BgControlRecord> reopenRecords = null;
    protected Set<BgControlRecord> closedRecords = null;
    protected Map<Long, BizModel> bizModelMap = null;

    /**
     * Stays null until setStats is called, and getStats returns it as is, including to the lock
     * cache and the balance check.
     */
    protected LogStats stats = null;

    public ReopenCalc(CalcBalance calcBalance, List<BgControlRecord> reopenRecords, Set<BgControlRecord> closedRecords, Map<Long, BizModel> bizModelMap) {
        this.calcBalance = calcBalance;
        this.reopenRecords = reopenRecords;
        this.closedRecords = closedRecords;
        this.bizModelMap = bizModelMap;
    }

    public void setStats(LogStats stats) {
        this.stats = stats;
    }

    @Override
    public LogStats getStats() {
        return this.stats;
    }

    public Map<Long, Set<Long>> getLockKeys() {
        final Map<Long, Set<Long>> lockKeys = new HashMap<>(10);
        boolean isLockOrgUnit = false;
        Set<Long> bussModelIds = new HashSet<>(10);
        boolean isEb = false;
        Long lockMainKey = null;

        // Collects, per model key, the non-true org unit of each param plus the true org unit when
        // there is one. Params without a model are skipped.
        final Map<Long, Set<Long>> orgIdMap = new HashMap<>(10);
        for (final IControlParam ele : this.calcBalance.getControlParams()) {
            if (ele.getBizModel() == null) {
                continue;
            }
            final Long bizModelKey = ele.getBizModel().getKey();
            orgIdMap.computeIfAbsent(bizModelKey, f -> new HashSet<>(10)).add(ele.getOrgUnit(false).getId());
            if (ele.getOrgUnit(true) != null) {
                orgIdMap.computeIfAbsent(bizModelKey, f -> new HashSet<>(10)).add(ele.getOrgUnit(true).getId());
            }
        }

        for (Map.Entry<Long, Set<Long>> entry : orgIdMap.entrySet()) {

            // Models missing from bizModelMap get no lock entry; they are only logged.
            if ((this.bizModelMap == null) || (this.bizModelMap.get(entry.getKey()) == null)) {
                log.info("budget-control-log : nofound-bizmodel=" + entry.getKey());
                continue;
            }

            // 业务模型
            final BizModel bizModel = this.bizModelMap.get(entry.getKey());
            final Long bizModelId = bizModel.getId();
            isLockOrgUnit = ControlParamsSettingUtil.isLockOrgUnit(bizModelId);

            // The set is cleared and given exactly one id per model, so the inner loop runs once.
            // That id is 0 for EB-integrated models and the control business model id otherwise.
            bussModelIds.clear();
            isEb = bizModel.isEBByModel(); // 是否EB集成模型
            if (isEb) {
                bussModelIds.add(0L);
            } else {
                bussModelIds.add(bizModel.getControlBusModelId());
            }
            
            for (final Long bussModelId : bussModelIds) {
                // The lock key is the model id for EB-integrated models and the control business
                // model id for others. For example, an EB model with id 7 locks under 7, while two
                // other models that share control business model 42 both write key 42, and the
                // later one wins.
                if (isEb) {
                    lockMainKey = bizModelId;
                } else {
                    lockMainKey = bussModelId;
                }

                // 是否判断锁
                if (isLockOrgUnit) {
                    final BgLockMapping mapping = BgLockCacheServiceHelper.getNoLeafLockMember(bizModelId, bussModelId,
                            this.getStats());
                    // The lock-mapping time is stored under the same key as its org set, for use
                    // through getLockTimestamps.
                    this.lockTimestamps.put(lockMainKey, mapping.getTime().getTime());
                    lockKeys.put(lockMainKey, mapping.getLockOrgIds(entry.getValue()));
                } else {
                    // null marks a model whose org-unit locking is switched off.
                    lockKeys.put(lockMainKey, null);
                }
            }

        }

        return lockKeys;
    }


    private Map<Long, Long> lockTimestamps = new HashMap<>(10);

    public Map<Long, Long> getLockTimestamps() {
        return this.lockTimestamps;
    }

    public void handler() {
        final Object obj = this.beforeLock();
        this.lockDo(obj);
    }

    public Object beforeLock() {
        return null;
    }

    /**
     * Calls lockDo on the CalcBalance first to fill its control params. They are adjusted for
     * balance checking and then checked without occupying budget.
     */
    public void lockDo(Object lockObject) {
        calcBalance.lockDo();

        BalanceCheckUtils.handleBalanceCheckControlParam(calcBalance.getControlParams(), false);

        final BalanceCheck balanceCheck = BalanceCheck.getInterface(getStats()).setParameter(this.getParameter())
                .setControlParams(calcBalance.getControlParams());
        balanceCheck.setNeedOccupation(false);
        final boolean check = balanceCheck.calc();
        if (check) {
            // 回退
            try (TXHandle tx = TX.requiresNew("eb/CloseBudgetImpl/reopeeeenBudget")) {
                try {
                    BgControlRecordUtils.batchSaveOlap(bizModelMap.values(), reopenRecords, getParameter().getBizNumber());
                    BgControlRecordUtils.delete(closedRecords);
                } catch (Exception ex) {
                    log.error("budget-control-log : closeBudget-save bgRecord error :", ex);
                    tx.markRollback();
                    BgControlRecordUtils.backOlap(bizModelMap.values(), reopenRecords);
                    throw ex;
                }
            }
        } else {
            // A failed check changes no records or OLAP data; it is only noted in the stats.
            this.getStats().addInfo("check false.");
        }
    }
}
