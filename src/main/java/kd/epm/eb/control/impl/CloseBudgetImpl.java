/*
 * Closes the remaining budget occupation of a business bill by writing reversing records.
 * closeBudget collects the ids of the bill and of every related bill into the bizIds field, loads
 * their control records, and passes the bill's records to closeRecords, either entry by entry or
 * all together. closeRecords nets the bill's occupation against write-backs from other bills and
 * builds the closing records. Closing records that add occupation go through rule lookup, balance
 * calculation, the lock and checkResult. All other closing records are saved to OLAP and the
 * record table in a new transaction.
 */
package kd.epm.eb.control.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.calc.CalcBalance;
import kd.epm.eb.control.impl.calc.CloseBudgetCalc;
import kd.epm.eb.control.impl.model.AbstractBgControlRecord;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.impl.model.ControlOccRecord;
import kd.epm.eb.control.impl.model.ControlOccValue;
import kd.epm.eb.control.utils.BgControlParamUtils;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgControlRuleUtils;
import kd.epm.eb.control.utils.BgControlUtils;

public class CloseBudgetImpl extends AbstractCloseBudgetImpl{

    private final static Log log = LogFactory.getLog(CloseBudgetImpl.class);

    public CloseBudgetImpl(IControlParameter parameter) {
        super(parameter);
    }

    /**
     * Ids of the bill being closed plus every related bill found by closeBudget. The set lives on
     * the instance, so ids from an earlier call on the same object stay in it. closeRecords passes
     * it to BgControlUtils.getRecordPeriod.
     */
    private Set<String> bizIds = new HashSet<>();

    /**
     * Runs the whole close in order: checkParameter validates the input, related bill ids are
     * collected, records are loaded and filtered, and closing records are built and then either
     * checked against the balance or saved.
     */
    public void closeBudget(){
        LogStats stats =new LogStats("budget-control-log : ");
        stats.addInfo("begin closeBudget.");
        stats.addInfo(getParameter().getEntityNumber());
        stats.addInfo(getParameter().getBizId());
        stats.addInfo(getParameter().getEntryId());
        this.checkParameter();

        bizIds.add(this.getParameter().getBizId());

        try {
            // In standard mode the bill tracking service returns downstream bills by entity, and
            // their ids are merged so that their write-backs can be netted in closeRecords. In
            // flexible mode the map stays null and this step is skipped.
            Map<String,HashSet<Long>> targetBills = null;//查询目标单据
            if(this.getParameter().getControlManager().isStandard()){
                targetBills = BFTrackerServiceHelper.findTargetBills(this.getParameter().getEntityNumber(), new Long[]{Long.valueOf(this.getParameter().getBizId())});
            }
            if (targetBills != null && ! targetBills.isEmpty()) {
                log.info("botp-bills:"+JSONObject.toJSONString(targetBills));
                for(HashSet<Long> _bills : targetBills.values()){
                    _bills.forEach(_billId -> {
                        bizIds.add(String.valueOf(_billId));
                    });
                }
            }

            // Control-record tables linked to the entity and bill give further related bill ids.
            Set<String> tables = BgControlUtils.getCRTable(this.getParameter().getEntityNumber(),this.getParameter().getBizId());
            if (!tables.isEmpty()) {
			    for (String table : tables) {
                    bizIds.addAll(BgControlUtils.getBizIds(table,this.getParameter().getBizId()));
                }
            }
        }catch (Exception ex){
            log.error("close budget findDirtTargetBills error.",ex);
            ControlException.errorQueryTarget();
        }

        // For bills other than vouchers, vouchers generated from the bill are read from the
        // tracker table on the ai route by source bill id. A failure here is only logged, so the
        // close goes on without those voucher ids.
        if(!"gl_voucher".equals(this.getParameter().getEntityNumber())) {
            String sql = "select fvoucherid from t_ai_daptracker where fsourcebillid = ?";
            try (DataSet ds =
                DB.queryDataSet("query-GL-REF", DBRoute.of("ai"), sql, new Object[] {IDUtils.toLong(this.getParameter().getBizId())})) {
                if (ds != null) {
                    for (Row row : ds) {
                        bizIds.add(row.getString("fvoucherid"));
                    }
                }
            } catch (Throwable ex) {
                log.warn("query-gl-dap-error",ex);
            }
        }

        // Closing by entry applies only in flexible mode with an entry id given. Standard mode
        // with an entry id still closes per entry further down, but it skips the checks and
        // filtering in this block.
        Boolean isCloseByEntry = Boolean.FALSE;

        final String entryId = this.getParameter().getEntryId();
        if(StringUtils.isNotEmpty(entryId) && !this.getParameter().getControlManager().isStandard()){
            isCloseByEntry = Boolean.TRUE;
        }

        // Each lowerid of the bill object maps is added. A value with a comma after its first
        // character, such as "11, 12", is split and trimmed into 11 and 12, and empty pieces are
        // dropped.
        List<Map<String, Object>> objMaps = this.getParameter().getBizObjMaps();
        if (objMaps != null) {
            for (Map<String, Object> entry : objMaps) {
                String _lowerId = (String)entry.get("lowerid");
                if(StringUtils.isNotEmpty(_lowerId)) {
                    if (_lowerId.indexOf(",") > 0) {
                        String[] tmpStr = _lowerId.split(",");
                        if (tmpStr != null) {
                            for (String tmpLowerId : tmpStr) {
                                if(StringUtils.isNotEmpty(tmpLowerId)){
                                    bizIds.add(tmpLowerId.trim());
                                }
                            }
                        }
                    } else {
                        bizIds.add(_lowerId);
                    }
                }
            }
        }
        List<BgControlRecord> records = BgControlRecordUtils.query(bizIds);
        if(isCloseByEntry ){
            // Entry-level close is refused in two cases: the bill has a whole-bill record with no
            // reference and no entry, or another bill refers to it without a reference entry.
            // Neither kind of amount can be split by entry.
            if(records.stream().anyMatch(k -> this.getParameter().getBizId().equals(k.getBizId()) && StringUtils.isEmpty(k.getRefBizId()) && StringUtils.isEmpty(k.getEntryId()))){
                ControlException.errorWriteOffInfoError1(ResManager.loadKDString("关闭预算","CloseBudgetImpl_2","epm-eb-business") );
            }

            if(records.stream().anyMatch(k -> StringUtils.isNotEmpty(k.getRefBizId()) && this.getParameter().getBizId().equals(k.getRefBizId()) &&  StringUtils.isEmpty(k.getRefEntryId()))){
                ControlException.errorWriteOffInfoError1(ResManager.loadKDString("关闭预算","CloseBudgetImpl_2","epm-eb-business") );
            }
            if(records == null){
                return;
            }

            // Keeps only two kinds of record: the bill's own entry records for the requested
            // entries, and other bills' records that refer to those entries of this bill.
            records = records.stream().filter(k -> ( this.getParameter().getBizId().equals(k.getBizId()) && StringUtils.isEmpty(k.getRefBizId()) && StringUtils.isNotEmpty(k.getEntryId()) && this.getParameter().getEntryIdArr().contains(k.getEntryId()) )
                            || ( StringUtils.isNotEmpty(k.getRefBizId()) && k.getRefBizId().equals(this.getParameter().getBizId())  && this.getParameter().getEntryIdArr().contains(k.getRefEntryId()) )).collect(Collectors.toList());
        }

        if(records == null || records.isEmpty()){
        }else {

            // Business models of the bill's own records, keyed by model key; when two records
            // share a key, the first model wins.
            Map<Long, BizModel> bizModelMap = records.stream().filter(k -> this.getParameter().getBizId().equals(k.getBizId())).collect(
                            Collectors.toMap(key->key.getBizModel().getKey(), value->value.getBizModel(),(k1,k2) ->k1));

            List<BgControlRecord> reBgRecords = new ArrayList<BgControlRecord>();
            // With an entry id, closeRecords runs once per requested entry on that entry's own or
            // referring records, and the results are concatenated. Without an entry id, all
            // records are closed together.
            if (StringUtils.isNotEmpty(this.getParameter().getEntryId())) {
                List<String> entryIds = this.getParameter().getEntryIdArr();
                if(entryIds == null || entryIds.isEmpty()){

                }else {
                    for (String eryId : entryIds) {
                        List<BgControlRecord> rds = records.stream().filter(k ->
                                (this.getParameter().getBizId().equals(k.getBizId()) && eryId.equals(k.getEntryId())) ||
                                        (this.getParameter().getBizId().equals(k.getRefBizId()) && eryId.equals(k.getRefEntryId()))
                        ).collect(Collectors.toList());
                        if(rds == null || rds.isEmpty()){
                            continue;
                        }
                        reBgRecords.addAll(closeRecords(rds, eryId));
                    }
                }
            }else{
                reBgRecords = closeRecords(records,null);
            }

            if(reBgRecords == null || reBgRecords.isEmpty()){

            }else{
                // A positive closing amount means the close adds occupation instead of releasing
                // it, so those records must pass the control rules and the balance check. If every
                // amount is zero, negative or null, the records are simply saved.
                boolean hasNegativeOcc = false;
                for (BgControlRecord r : reBgRecords) {
                    if (r.getAmount() != null && r.getAmount().compareTo(BigDecimal.ZERO) > 0) {
                        hasNegativeOcc = true;
                        break;
                    }
                }

                if (hasNegativeOcc) {
                    // Closing records become occupation control params, and the model map is
                    // rebuilt from them, replacing the map derived from the queried records.
                    // Members are filled per model group before the rules are queried, because
                    // CalcBalance and CloseBudgetCalc work on the filled control data.
                    List<IControlParam> controlParams = BgControlRecord.createControlParam(this.getParameter(), reBgRecords);
                    if (controlParams == null || controlParams.isEmpty()) {
                        return;
                    }
                    controlParams.forEach(f -> f.setControlType(ControlTypeEnum.OCCUPATION));
                    bizModelMap = BgControlUtils.buildBizModelMap(controlParams);
                    BgControlData controlData = new BgControlData(true, null, null,stats);
                    controlData.setBizModels(bizModelMap);

                    Map<Long, List<IControlParam>> paramMap = BgControlUtils.buildParamMap(controlParams);
                    for (List<IControlParam> _param : paramMap.values()) {
                        BgControlParamUtils.get().setParameter(this.getParameter()).fillMembers(controlData,_param);
                    }
                    BgControlRuleUtils.getInterface().queryControlRule(controlData, controlParams);

                    CalcBalance calcbalance = new CalcBalance(this.getParameter(),controlData,null);
                    calcbalance.getControlParams().addAll(controlParams);
                    calcbalance.builderMembersForReturn(bizModelMap,controlParams);

                    CloseBudgetCalc reopenCalc = new CloseBudgetCalc(calcbalance, reBgRecords,new HashSet<>(),bizModelMap);
                    reopenCalc.setParameter(this.getParameter());
                    reopenCalc.setStats(stats);

                    // The lock and the calculation it guards run only when there are both models
                    // and records; checkResult runs in every case.
                    if (bizModelMap.isEmpty() || reBgRecords.isEmpty()) {
                        stats.addInfo("no-negativeocc.size=" + reBgRecords.size());
                    } else {
                        this.lock(reopenCalc);
                    }

                    this.checkResult(this.getParameter());
                    stats.addInfo("end-checkbalance.");

                    log.info(stats.toString());
                } else {
                    // OLAP is written before the record table, inside a new transaction. If either
                    // step throws, the transaction is rolled back, backOlap reverses the OLAP
                    // amounts, and the exception is rethrown.
                    TXHandle tx = TX.requiresNew("eb/CloseBudgetImpl/closeBudget");
                    try {
                        BgControlRecordUtils.batchSaveOlap(bizModelMap.values(),reBgRecords,this.getParameter().getBizNumber());
                        BgControlRecordUtils.save(reBgRecords, this.getParameter().getApplier());
                    } catch (Exception ex) {
                        log.error("budget-control-log : closeBudget - save bgRecord error :", ex);
                        tx.markRollback();
                        BgControlRecordUtils.backOlap(bizModelMap.values(),reBgRecords);
                        throw ex;
                    } finally {
                        tx.close();
                    }
                }
            }
        }

        stats.add("end closeBudget.");
        log.info(stats.toString());
    }

    /**
     * Builds the key used to group records: the member key ignoring change type, plus "!" and a
     * period number when periods count. The period is the occupation period if set; otherwise it
     * is the Period member for models where isEBByModel is true, and the BudgetPeriod member for
     * the rest. For example, key K with occupation period P gives "K!P".
     */
    private String getMemberKey(boolean hasOccPeriod,BgControlRecord record){
        String memberKey = record.getMemberKeyByIgnChangeType();
        if(hasOccPeriod){
            if(record.getOccPeriod() != null){
                memberKey += "!"+record.getOccPeriodNumber();
            }else {
                if(record.getBizModel().isEBByModel()) {
                    memberKey += "!" + record.getMemberNumber(SysDimensionEnum.Period.getNumber());
                }else{
                    memberKey += "!" + record.getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());
                }
            }
        }
        return memberKey;
    }

    /**
     * Nets the occupation of the parameter's bill against write-backs from other bills and returns
     * new CLSOCC records that bring each remaining balance to zero. The amounts of the source
     * records chosen for closing are changed in place. An empty list comes back when the bill has
     * no records in the input.
     */
    private List<BgControlRecord> closeRecords(List<BgControlRecord> records,String entryId){
        Map<String,List<BgControlRecord>> bgRecordMap = new HashMap<String,List<BgControlRecord>>();
        List<BgControlRecord> reBgRecords = new ArrayList<BgControlRecord>();
        // Records are split by bill id. Periods become part of the grouping key when any record
        // has a nonzero occupation period.
        boolean hasOccPeriod = false;
        for(BgControlRecord record : records){
            List<BgControlRecord> bgRecords = bgRecordMap.computeIfAbsent(record.getBizId(), f->new ArrayList<>());
            bgRecords.add(record);

            if(record != null && record.getOccPeriodId() != null && record.getOccPeriodId() != 0L){
                hasOccPeriod = true;
            }
        }


        // If no other bill has a write-back record for this bill, periods are always part of the
        // key, so each period is closed on its own.
        if(records.stream().noneMatch( k-> this.getParameter().getBizId().equals(k.getRefBizId()) ) ){//不存在回写
            hasOccPeriod = true;
        }

        List<BgControlRecord> bgRecords = bgRecordMap.get(this.getParameter().getBizId());
        if (bgRecords == null || bgRecords.isEmpty())
            return reBgRecords;

        //key:{orgid_year_execute},value:{ctNumber:value}
        Map<String, Map<String, BigDecimal>> bgRecordValueMap = new HashMap<>();
        Map<String, Map<String, BigDecimal>> tarRecordValueMap = new HashMap<>();
        //key:{orgid_year_execute}
        Map<String, List<BgControlRecord>> recordMap = new HashMap<>(bgRecords.size());
        //key:{ctNumber}
        Map<String, BigDecimal> dataKeyMap = null;
        String ctNumber = null;
        BigDecimal sumValue = null;
        String memberKey = null;
        // Sums the bill's own amounts per grouping key and change type, skipping records that
        // refer to some other bill. recordMap keeps the records of each key for building the
        // closing records.
        for (BgControlRecord record : bgRecords) {
            if(StringUtils.isNotEmpty(record.getRefBizId()) && !this.getParameter().getBizId().equals(record.getRefBizId())){//回冲单据反向回冲情况
                continue;
            }

            memberKey = getMemberKey(hasOccPeriod, record);

            dataKeyMap = bgRecordValueMap.computeIfAbsent(memberKey, f -> Maps.newLinkedHashMap());
            List<BgControlRecord> bgControlRecords = recordMap.computeIfAbsent(memberKey, f -> Lists.newArrayList());
            bgControlRecords.add(record);
            ctNumber = record.getMemberNumber(SysDimensionEnum.ChangeType.getNumber());
            sumValue = dataKeyMap.computeIfAbsent(ctNumber, f -> BigDecimal.ZERO);
            sumValue = sumValue.add(record.getAmount());
            dataKeyMap.put(ctNumber, sumValue);
        }

        // Sums, under the same keys, the amounts from other bills that refer to this bill, so that
        // their write-backs can be netted.
        Map.Entry<String, List<BgControlRecord>> entry = null;
        Iterator<Map.Entry<String, List<BgControlRecord>>> iter = bgRecordMap.entrySet().iterator();
        while (iter.hasNext()) {
            entry = iter.next();
            if(this.getParameter().getBizId().equals(entry.getKey())) continue;
            bgRecords = entry.getValue();
            for (BgControlRecord record : bgRecords) {
                if(StringUtils.isNotEmpty(record.getRefBizId()) && this.getParameter().getBizId().equals(record.getRefBizId())){

                    memberKey = getMemberKey(hasOccPeriod, record);

                    dataKeyMap = tarRecordValueMap.computeIfAbsent(memberKey, f -> Maps.newLinkedHashMap());
                    ctNumber = record.getMemberNumber(SysDimensionEnum.ChangeType.getNumber());
                    sumValue = dataKeyMap.computeIfAbsent(ctNumber, f -> BigDecimal.ZERO);
                    sumValue = sumValue.add(record.getAmount());
                    dataKeyMap.put(ctNumber, sumValue);
                }
            }
        }

        Date createTime = new Date() ;
        BigDecimal occValue = null;
        BigDecimal exeValue = null;

        BigDecimal _occValue = null;
        BigDecimal _exeValue = null;

        Map<String, BigDecimal> _changeTypeMap = null;
        Map<String, Map<String, Map<String, ControlOccValue>>> periodMap = new HashMap<>(10);
        List<BgControlRecord> addnewRecords = new ArrayList<>(10);
        List<ControlOccRecord> occRecords = new ArrayList<>(10);
        Map.Entry<String, Map<String, BigDecimal>> vEntry = null;
        // For each key, occValue is the bill's Occupation sum plus the write-back Occupation sum.
        // For example, 100 occupied and -60 written back leaves 40, which is closed with -40. Keys
        // whose net is zero need no closing record.
        Iterator<Map.Entry<String, Map<String, BigDecimal>>> iter1 = bgRecordValueMap.entrySet().iterator();
        while (iter1.hasNext()) {
            vEntry = iter1.next();

            _changeTypeMap = vEntry.getValue();
            _occValue = _changeTypeMap.get("Occupation");
            occValue = _occValue != null ? _occValue : BigDecimal.ZERO;

            _changeTypeMap = tarRecordValueMap.get(vEntry.getKey());
            if(_changeTypeMap != null){
                _occValue = _changeTypeMap.get("Occupation");
                if(_occValue != null) {
                    occValue = occValue.add(_occValue);
                }
            }

            //校验余额是否为0
            if(occValue.compareTo(BigDecimal.ZERO) == 0){
                continue;
            }

            addnewRecords.clear();
            List<BgControlRecord> bgControlRecords = recordMap.get(vEntry.getKey());

            // When closing by entry, the first record of the requested entries carries the close.
            // Its amount becomes minus occValue when occValue is no more than the sum of all
            // amounts under the key, and otherwise minus its own amount. For example, occValue 40
            // with a sum of 100 gives -40.
            if(StringUtils.isNotEmpty(this.getParameter().getEntryId())){
                List<BgControlRecord> collect = bgControlRecords.stream().filter(rd -> this.getParameter().getEntryIdArr().contains(rd.getEntryId())).collect(Collectors.toList());
                if(collect == null || collect.size() < 1){
                    continue;
                }
                BgControlRecord record = collect.get(0);
                BigDecimal amount = bgControlRecords.stream().map(AbstractBgControlRecord::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
                if(occValue.compareTo(amount) <= 0){
                    record.setAmount(occValue.negate());
                }else{
                    record.setAmount(record.getAmount().negate());
                }
                addnewRecords.add(record);
            }else {
                //判断正数的可占用金额
                periodMap.clear();
                periodMap = BgControlUtils.getRecordPeriod(bgControlRecords, null, false, bizIds, getParameter().getBizId(), periodMap,false,false,false);
                if (periodMap.get(this.getParameter().getBizId()) != null) {
                    for (Map<String, ControlOccValue> pMap : periodMap.get(this.getParameter().getBizId()).values()) {
                        for (ControlOccValue controlOcc : pMap.values()) {
                            occRecords.clear();
                            if (occValue.compareTo(BigDecimal.ZERO) > 0) {
                                controlOcc.occupation(occRecords, occValue, null);
                            } else {
                                controlOcc.negativeOcc(occRecords, occValue);
                            }
                            // Each slot takes the smaller of the remaining net and its free
                            // amount, and the loop stops once the net reaches zero. For example, a
                            // net of 40 over slots of 25 and 30 takes 25 and then 15, giving
                            // records of -25 and -15.
                            for (ControlOccRecord r : occRecords) {
                                if (BigDecimal.ZERO.compareTo(occValue) == 0) break;
                                if (BigDecimal.ZERO.compareTo(r.getCanOccValue()) == 0) {
                                    continue;
                                }
                                _occValue = occValue.compareTo(r.getCanOccValue()) > 0 ? r.getCanOccValue() : occValue;
                                occValue = occValue.subtract(_occValue);

                                BgControlRecord record = (BgControlRecord) r.getAmount();
                                record.setAmount(_occValue.negate());
                                addnewRecords.add(record);
                            }
                        }
                    }
                } else {
                    // When there are no period slots for the bill, the first record under the key
                    // takes the whole net.
                    BgControlRecord record = bgControlRecords.get(0);
                    record.setAmount(occValue.negate());
                    addnewRecords.add(record);
                }
            }
            // Closing records copy the chosen records, using one creation time for the whole
            // batch, the current operation, status "2" and the request's trace id. When an entry
            // is being closed, both the entry id and the reference entry id are set to it.
            for (int i = 0; i < addnewRecords.size(); i++) {
                BgControlRecord record = addnewRecords.get(i);
                BgControlRecord newRecord = BgControlRecord.createFromControlParam(record, createTime, this.getParameter().getOperation());
                if(StringUtils.isNotEmpty(entryId)) {
                    newRecord.setEntryId(entryId);
                    newRecord.setRefEntryId(entryId);
                }
                newRecord.setOccType(BgControlRecord.OccupationType.CLSOCC.getNumber());
                newRecord.setStatus("2");
                newRecord.setRequestId(RequestContext.get().getTraceId());
                reBgRecords.add(newRecord);
            }
        }
        return reBgRecords;
    }
}
