/*
 * Reverses the budget occupation recorded for a business document, or for some of its entries, and
 * removes the matching control records. A caller fills bizModelMap and can call getLockKeys to get
 * per-model lock keys and timestamps; handler then runs beforeLock and lockDo in that order.
 * beforeLock loads the document's records, negates their amounts and adds upstream records at
 * zero. It then builds a CalcBalance whose control parameters carry members and rules, and passes
 * it to lockDo in a three-element array. lockDo confirms the document still has index or record
 * rows and runs the balance and downstream availability checks; on success it writes the negated
 * records back and deletes the originals in one transaction.
 */
package kd.epm.eb.control.impl.calc;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.control.BgLockCacheServiceHelper;
import kd.epm.eb.common.cache.control.BgLockMapping;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.impl.model.BudgetBalance;
import kd.epm.eb.control.utils.BgControlParamUtils;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgControlRuleUtils;
import kd.epm.eb.control.utils.BgControlUtils;

public class ReturnCalc extends ControlLock {

    private final static Log log = LogFactory.getLog(ReturnCalc.class);


    /**
     * Each call builds a new instance, so bizModelMap, lockTimestamps and stats are never shared
     * between calls.
     */
    public static ReturnCalc getInterface() {
        return new ReturnCalc();
    }


    /**
     * Keys are biz model ids; each value holds business model ids, and a null or empty value means
     * the model's records live in t_eb_bgcontrolrecord. The map itself is returned by the getter,
     * so entries added there are what getLockKeys and lockDo read.
     */
    private Map<Long, Set<Long>> bizModelMap = new HashMap<>(10);

    public Map<Long, Set<Long>> getBizModelMap() {
        return bizModelMap;
    }


    private LogStats stats = null;

    public void setStats(LogStats stats) {
        this.stats = stats;
    }

    @Override
    public LogStats getStats() {
        return stats;
    }


    /**
     * Filled by getLockKeys only for models that lock org units, keyed the same way as the lock
     * keys.
     */
    private Map<Long, Long> lockTimestamps = new HashMap<>(10);

    public Map<Long, Long> getLockTimestamps() {
        return lockTimestamps;
    }

    /**
     * Example: {10 → empty, 20 → {201, 202}} gives lock keys 10 (table t_eb_bgcontrolrecord), 201
     * and 202 (tables from BizModel). A key maps to null when its biz model does not lock org
     * units.
     */
    public Map<Long, Set<Long>> getLockKeys() {
        Map<Long, Set<Long>> lockKeys = new HashMap<>(10);
        Set<Long> orgIds = new HashSet<>(10);
        boolean isLockOrgUnit = false;
        Set<Long> bussModelIds = new HashSet<>(10);
        boolean isEb = false;
        String crTable = null;
        Long lockMainKey = null;
        for (Map.Entry<Long, Set<Long>> entry : getBizModelMap().entrySet()) {
            Long bizModelId = entry.getKey();
            isLockOrgUnit = ControlParamsSettingUtil.isLockOrgUnit(bizModelId);
            bussModelIds.clear();
            // A model with no business models is handled as one pass with placeholder id 0 and the
            // shared record table.
            isEb = (entry.getValue() == null || entry.getValue().isEmpty());
            if (isEb) {
                bussModelIds.add(0L);
            } else {
                bussModelIds.addAll(entry.getValue());
            }
            for (Long bussModelId : bussModelIds) {
                // orgIds is reused, so it is cleared to keep one table's orgs out of the next key.
                orgIds.clear();
                if (isEb) {
                    crTable = "t_eb_bgcontrolrecord";
                    lockMainKey = bizModelId;
                } else {
                    crTable = BizModel.getBgControlRecordTable(bussModelId);
                    lockMainKey = bussModelId;
                }
                // Only here are the document's org ids read, and the lock mapping narrows them to
                // the org ids that are actually locked.
                if (isLockOrgUnit) {
                    queryOrgIds(crTable, orgIds);
                    BgLockMapping mapping = BgLockCacheServiceHelper.getNoLeafLockMember(bizModelId, bussModelId, getStats());
                    lockTimestamps.put(lockMainKey, mapping.getTime().getTime());
                    lockKeys.put(lockMainKey, mapping.getLockOrgIds(orgIds));
                } else {
                    lockKeys.put(lockMainKey, null);
                }
            }
        }
        return lockKeys;
    }

    /**
     * Adds to orgIds every org unit on this document's rows in crTable, plus the member JSON value
     * stored under that org id when there is one.
     */
    private void queryOrgIds(String crTable, Set<Long> orgIds) {
        SqlBuilder sql = new SqlBuilder();
        BgControlRecordUtils.checkExistOccTypeByRecord(crTable);

        // The frefbizid branch also picks up rows of other documents that reference this one.
        sql.append("select forgunitid,fbgmemberjson from " + crTable + " where (fentitynumber = ? and fbizid = ?) or frefbizid = ?",
                new Object[]{getParameter().getEntityNumber(), getParameter().getBizId(), getParameter().getBizId()});
        try (DataSet ds = DB.queryDataSet("querycrtableorgid", BgBaseConstant.epm, sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                orgIds.add(row.getLong("forgunitid"));
                String bgmemberjson = row.getString("fbgmemberjson");
                if (StringUtils.isNotEmpty(bgmemberjson)) {
                    JSONObject bgMemberJson = JSONObject.parseObject(bgmemberjson);
                    // contains is a plain substring test, so the lookup below can miss and give
                    // null; any conversion failure is ignored and that org is skipped.
                    if (bgmemberjson != null && bgmemberjson.contains(String.valueOf(row.getLong("forgunitid")))) {
                        try {
                            orgIds.add(IDUtils.toLong(bgMemberJson.get(String.valueOf(row.getLong("forgunitid")))));
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        }

    }

    /**
     * Returns null when the document has no records, otherwise {CalcBalance, this document's
     * negated records, models}; lockDo relies on that length and order.
     */
    public Object beforeLock() {

        Map<Long, BizModel> models = new HashMap<>();
        String bizId = getParameter().getBizId();
        stats.add("begin-query-record");
        // With an entry id, referencing records are queried too, and only the listed entries are
        // reversed.
        Boolean queryRef = StringUtils.isNotEmpty(getParameter().getEntryId());
        //查询预算流水记录
        List<BgControlRecord> records = BgControlRecordUtils.query(getParameter().getBizId(),
                getBizModelMap(), models, queryRef);
        if (records != null && !records.isEmpty()) {
            if (StringUtils.isNotEmpty(getParameter().getEntryId())) {
                // Entry-level reversal is refused when a record covers the whole document (no
                // reference and an empty or "0" entry) or references this document without an
                // entry.
                if (records.stream().anyMatch(k -> (StringUtils.isEmpty(k.getRefBizId()) && (StringUtils.isEmpty(k.getEntryId()) || "0".equals(k.getEntryId())))
                        || (StringUtils.isNotEmpty(k.getRefBizId()) && k.getRefBizId().equals(getParameter().getBizId()) && StringUtils.isEmpty(k.getRefEntryId())))) {
                    ControlException.errorDelEntryCheck1();
                }
                records = records.stream().filter(k -> getParameter().getEntryIdArr().contains(k.getEntryId())).collect(Collectors.toList());
            }

            stats.add("end records size =" + records.size());
            List<BgControlRecord> allRecords = new ArrayList<>(records);
            Set<String> upstreamIds = new HashSet<>(10);
            for (BgControlRecord record : records) {
                // Negating turns the stored occupation into a release; for example 100 becomes
                // -100.
                record.setAmount(record.getAmount().negate());
                // 收集上游单据，其流水以零金额一并参与计算
                if (StringUtils.isNotEmpty(record.getRefBizId()) && !bizId.equals(record.getRefBizId())) {
                    upstreamIds.add(record.getRefBizId());
                }
            }
            if (!upstreamIds.isEmpty()) {
                // Upstream records go only into allRecords with amount 0, so their balances are
                // recalculated but nothing of theirs is written back or deleted.
                List<BgControlRecord> _records = BgControlRecordUtils.query(upstreamIds, models, false);
                if (_records != null && !_records.isEmpty()) {
                    for (BgControlRecord record : _records) {
                        record.setAmount(BigDecimal.ZERO);
                        allRecords.add(record);
                    }
                }
            }
            // Records without member JSON cannot be turned into control parameters, so they are
            // dropped here.
            for (Iterator<BgControlRecord> it = allRecords.iterator(); it.hasNext(); ) {
                if (StringUtils.isEmpty(it.next().getBgMemberJson())) {
                    it.remove();
                }
            }
            List<IControlParam> controlParams = BgControlRecord.createControlParam(getParameter(), allRecords);

            stats.add("end-createControlParam");
            BgControlData controlData = new BgControlData(true, null, null, stats);
            controlData.setBizModels(models);

            // A failure while filling members is logged and the flow continues, so the rule query
            // runs on whatever members were filled.
            try {
                Map<Long, List<IControlParam>> paramMap = BgControlUtils.buildParamMap(controlParams);
                for (List<IControlParam> _param : paramMap.values()) {
                    BgControlParamUtils.get().setParameter(getParameter()).fillMembers(controlData, _param);
                }
            } catch (Throwable ex) {
                log.info("fillMembers-error:", ex);
                stats.addInfo("records size =" + records.size());
            }

            stats.add("end-fillMembers");

            //查询控制规则相关信息
            BgControlRuleUtils.getInterface().queryControlRule(controlData, controlParams);

            stats.add("end-queryControlRule");

            for (Iterator<IControlParam> it = controlParams.iterator(); it.hasNext(); ) {
                IControlParam controlParam = it.next();
                ((BudgetBalance) controlParam).setStats(getStats());
                controlParam.setControlType(ControlTypeEnum.OCCUPATION);
                //如果 本期可用金额为0，控制规则不超支，移除出控制序列
                if (!(controlParam.getAmount() != null && BigDecimal.ZERO.compareTo(controlParam.getAmend()) != 0
                        || controlParam.getSetting() == null || controlParam.getSetting().isBeyond())) {
                    it.remove();
                }
            }

            CalcBalance calcbalance = new CalcBalance(getParameter(), controlData, null);
            calcbalance.getControlParams().addAll(controlParams);
            calcbalance.builderMembersForReturn(models, controlParams);
            return new Object[]{calcbalance, records, models};
        } else {
            stats.addInfo("records size = 0");
        }
        // Reached only when no records were found; lockDo then returns at once because null is not
        // an array.
        return null;
    }

    public void handler() {
        Object obj = beforeLock();
        lockDo(obj);
    }

    public void lockDo(Object lockObject) {
        // Nothing is released when no biz models were given or beforeLock found no records.
        if (getBizModelMap() == null || getBizModelMap().isEmpty() || !(lockObject instanceof Object[])) {
            return;
        }
        Object[] result = (Object[]) lockObject;
        if (result.length != 3) {
            stats.addInfo("lockObject error");
            return;
        }
        CalcBalance calcBalance = (CalcBalance) result[0];
        boolean check = true;
        Map<Long, BizModel> models = (Map<Long, BizModel>) result[2];
        List<BgControlRecord> records = (List<BgControlRecord>) result[1];
        // The document may have been cleared since beforeLock ran, so the index table and then the
        // record table are checked by bizid.
        if (calcBalance.getControlParams() != null && !calcBalance.getControlParams().isEmpty()) {
            boolean hasRecord = false;
            SqlBuilder sql = new SqlBuilder();
            sql.append("select ftable from ", new Object[0]).append("t_eb_bgcontrolindex", new Object[0]).append(" where ", new Object[0]);
            sql.append("fbizid = ?", new Object[]{getParameter().getBizId()});
            try (DataSet ds = DB.queryDataSet("queryControlRecord", BgBaseConstant.epm, sql)) {
                hasRecord = ds != null && ds.hasNext();
            }
            if (!hasRecord) {
                sql = new SqlBuilder();
                sql.append("select fbizid from ", new Object[0]).append("t_eb_bgcontrolrecord", new Object[0]).append(" where ", new Object[0]);
                sql.append("fbizid = ?", new Object[]{getParameter().getBizId()});
                try (DataSet ds = DB.queryDataSet("queryControlIndex", BgBaseConstant.epm, sql)) {
                    hasRecord = ds != null && ds.hasNext();
                }
            }
            // With neither row present, nothing is written back or released; the whole-document
            // delete below still runs by bizid.
            if (!hasRecord) {
                calcBalance.getControlParams().clear();
                records.clear();
            }
        }
        // When the control manager skips balance calculation, check stays true and the result is
        // forced to PASS, so records are still written back and deleted.
        if (calcBalance.getControlParams() != null && !calcBalance.getControlParams().isEmpty() && getParameter().getControlManager().isCalcBalance()) {
            calcBalance.lockDo();
            //下游单据可用额度计算
            BalanceCheck balanceCheck = BalanceCheck.getInterface(getStats()).setParameter(getParameter()).setControlParams(calcBalance.getControlParams());
            // Only availability is checked here; no new occupation is booked.
            balanceCheck.setNeedOccupation(false);
            check = balanceCheck.calc();
        } else {
            getParameter().getResult().setResult(ControlResultEnum.PASS);
        }
        if (check) {
            try (TXHandle tx = TX.required()) {
                try {
                    Set<String> crTables = new HashSet<>(10);
                    // Collects every record table of the given models for the whole-document
                    // delete.
                    for (Map.Entry<Long, Set<Long>> entry : bizModelMap.entrySet()) {
                        if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                            for (Long bussModelId : entry.getValue()) {
                                crTables.add(BizModel.getBgControlRecordTable(bussModelId));
                            }
                        } else {
                            crTables.add("t_eb_bgcontrolrecord");
                        }
                    }
                    //先提前回写
                    BgControlRecordUtils.batchSaveOlap(models.values(), records, getParameter().getBizNumber());

                    // At entry level only the filtered records are deleted; otherwise every row of
                    // the entity and bizid in the collected tables is.
                    if (StringUtils.isNotEmpty(getParameter().getEntryId())) {
                        BgControlRecordUtils.delete(new HashSet<>(records));
                    } else {
                        BgControlRecordUtils.delete(getParameter().getEntityNumber(), getParameter().getBizId(), crTables);
                    }
                } catch (Throwable ex) {
                    // Any failure rolls back both the write-back and the delete, then propagates
                    // to the caller.
                    tx.markRollback();
                    throw ex;
                }
            }
        } else {
            // A failed availability check leaves the records untouched.
            stats.addInfo("check false.");
        }
    }
}
