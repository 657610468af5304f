/*
 * Turns general-ledger balance rows into data-gathering middle-table records and saves or deletes
 * them as "eb_datagatherdata" bills. assemblyData builds one DataGatherMiddleTable per row, adds
 * account and organization numbers and names, and then attaches auxiliary ranges that
 * DataGatherGLAssInfoService looks up. getSaveDataObjs folds all rows into one bill header with
 * one entry per row, and saveDataToMiddleTable persists it. deleteDataFromMiddleTable removes
 * bills by execute-scheme id. The service keeps no state apart from its single instance, but
 * within assemblyData the account and organization names must be set before the auxiliary ranges
 * are built, because those ranges copy them.
 */
package kd.epm.eb.business.dataGather.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataGather.entity.DataGatherCollectScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherExecuteScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherGL;
import kd.epm.eb.business.dataGather.entity.DataGatherGLMember;
import kd.epm.eb.business.dataGather.entity.DataGatherGLTypeRange;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;
import kd.epm.eb.business.dataGather.entity.DataGatherMiddleTable;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.model.BalanceQueryParam;

/**
* @Description 封装数据中间表的相关操作
 **/
public class DataGatherGLMiddleTableService {

    /**
     * Shared logger; every step logs through DataGatherCommon.doLogWithTime with begin time 0.
     */
    private final static Log log = LogFactory.getLog(DataGatherGLMiddleTableService.class);

    /**
     * Holder class: the JVM creates the single instance only when getInstance first touches
     * InnerClass, and class initialization makes that creation thread-safe without locking.
     */
    private static class InnerClass{
        private static DataGatherGLMiddleTableService instance = new DataGatherGLMiddleTableService();
    }

    /**
     * Returns the one shared instance; the constructor is private, so this is the only way to get
     * the service.
     */
    public static DataGatherGLMiddleTableService getInstance(){
        return InnerClass.instance;
    }

    private DataGatherGLMiddleTableService(){
    }

    /**
    * @Description 保存数据到中间表
     *  @param excuteSchemeInfo 执行方案信息
    * @param DataGatherMiddleTables
    * @param status 状态
    **/
    public void saveDataToMiddleTable(DataGatherExecuteScheme excuteSchemeInfo, List<DataGatherMiddleTable> DataGatherMiddleTables, String status){

        // getSaveDataObjs returns null only for a null list. Otherwise it returns exactly one
        // header bill, even when the list is empty; that bill then carries status "1" and no
        // entries.
        List<DynamicObject> saveDataObjs = getSaveDataObjs(excuteSchemeInfo, DataGatherMiddleTables, status);
        // In practice this branch is reached only for a null input list, so an empty list still
        // saves a header bill.
        if(saveDataObjs == null || saveDataObjs.size() == 0){
            DataGatherCommon.doLogWithTime(0, "saveDataObjs is null or 0 " + excuteSchemeInfo.getNumber(), log);
            return;
        }
        DataGatherCommon.doLogWithTime(0, "saveDataObjs.size: " + saveDataObjs.size() + ":" + excuteSchemeInfo.getNumber(), log);
        // The save takes its entity type from the first (and only) bill, so every element of the
        // array must be an "eb_datagatherdata" object.
        SaveServiceHelper.save(saveDataObjs.get(0).getDataEntityType(), saveDataObjs.toArray());
    }

    /**
    * @Description 根据执行方案ID删除对应的中间表数据
    * @Param excuteSchemeIds
    **/
    public void deleteDataFromMiddleTable(List<Long> excuteSchemeIds){
        // A null or empty id list does nothing, so no filter without ids is ever sent to the
        // delete.
        if(excuteSchemeIds != null && excuteSchemeIds.size() > 0){
            QFBuilder qFilters = new QFBuilder();
            // Matches every bill whose "excutescheme" is any of the given ids, so all entries of
            // those bills are deleted together.
            qFilters.add("excutescheme", "in", excuteSchemeIds);
            DeleteServiceHelper.delete("eb_datagatherdata", qFilters.toArray());
        }
    }

    /**
    * @Description 组装数据为中间表数据
     * @param excuteSchemeInfo
    * @Param collectSchemeInfo
    * @Param datas
    * @Param tableAccounts
    * @Param balanceQueryParam
    **/
    public List<DataGatherMiddleTable> assemblyData(DataGatherExecuteScheme excuteSchemeInfo,
                                                    DataGatherCollectScheme collectSchemeInfo,
                                                    List<Map<String, Object>> datas,
                                                    Map<Long, String> tableAccounts,
                                                    BalanceQueryParam balanceQueryParam,
                                                    DataGatherHandCallParam param){

        // The datas size is logged before the empty check, so null input logs 0 instead of
        // failing.
        doLogWithSchemeInfo(0, "begin assemblyData,datas.size = " + (datas == null ? 0 : datas.size()), excuteSchemeInfo, collectSchemeInfo);

        List<DataGatherMiddleTable> DataGatherMiddleTables = new ArrayList<>(DataGatherCommon.initSize);
        // Returns an empty list rather than null for no data, and in that case balanceQueryParam
        // is never read.
        if(datas == null || datas.size() == 0){
            return DataGatherMiddleTables;
        }

        doLogWithSchemeInfo(0,"begin assemblyData Loop: " + (datas == null ? 0 : datas.size()), excuteSchemeInfo, collectSchemeInfo);
        // One period id applies to every row of this batch, because the rows come from a single
        // balance query.
        long glPeriod = balanceQueryParam.getPeriodId();
        // Each map becomes one middle-table row in input order, first with the scheme ids and then
        // with the ledger fields.
        for (Map<String, Object> dataMap : datas) {
            DataGatherMiddleTable middleDataSingle = new DataGatherMiddleTable();

            assemblySchemeInfo(excuteSchemeInfo, collectSchemeInfo, middleDataSingle);

            assemblyEntryOtherFields(dataMap, middleDataSingle, glPeriod);

            DataGatherMiddleTables.add(middleDataSingle);
        }

        doLogWithSchemeInfo(0,"begin assemblyData, setGlAccountNumber: ", excuteSchemeInfo, collectSchemeInfo);
        // 设置财务科目Number
        setGlOrgAccountNumberAndDC(tableAccounts, DataGatherMiddleTables, collectSchemeInfo.getGlGather());

        doLogWithSchemeInfo(0,"begin assemblyData, getAssInfos: ", excuteSchemeInfo, collectSchemeInfo);
        // Must run after setGlOrgAccountNumberAndDC: the account and organization ranges built
        // here copy the numbers and names that call has just set.
        getAssInfos(DataGatherMiddleTables, param);
        doLogWithSchemeInfo(0,"end assemblyData Loop, DataGatherMiddleTables.size = " + DataGatherMiddleTables.size(), excuteSchemeInfo, collectSchemeInfo);

        return DataGatherMiddleTables;
    }

    /**
     * Linear scan that returns the first member whose id equals orgId, or null when the ledger
     * config or its org list is missing or nothing matches.
     */
    private DataGatherGLMember findGatherGLMember(DataGatherGL glGather, Long orgId){
        if(glGather == null || glGather.getGlOrgs() == null){
            return null;
        }

        Collection<DataGatherGLMember> gatherGLMembers = glGather.getGlOrgs();
        for (DataGatherGLMember gatherGLMember : gatherGLMembers) {
            // compareTo compares the numeric value, so two different Long objects with the same
            // value still match.
            if(orgId.compareTo(gatherGLMember.getId()) == 0){
                return gatherGLMember;
            }
        }

        return null;
    }

    /**
    * @Description 设置财务科目Number
     * @param tableAccounts
    * @Param GlDataTableDatas
     * @param glGather
    **/
    private void setGlOrgAccountNumberAndDC(Map<Long, String> tableAccounts,
                                      List<DataGatherMiddleTable> GlDataTableDatas,
                                     DataGatherGL glGather){

        // With no account map the method returns at once, so neither the account number and DC nor
        // the organization number and name are filled in.
        if(tableAccounts == null || tableAccounts.size() == 0){
            return;
        }

        if(GlDataTableDatas == null || GlDataTableDatas.size() == 0){
            return;
        }

        for (DataGatherMiddleTable GlDataTableData : GlDataTableDatas) {
            // Map values hold "number!dc". For example, "1001!1" gives the account number "1001"
            // and the DC "1"; an account missing from the map leaves both null.
            String glAccountNumberAndDC = tableAccounts.get(GlDataTableData.getGlAccount());
            GlDataTableData.setGlAccountNumber(glAccountNumberAndDC == null ? null : glAccountNumberAndDC.split("!")[0]);
            GlDataTableData.setDc(glAccountNumberAndDC == null ? null : glAccountNumberAndDC.split("!")[1]);

            // The row's org value is parsed through its string form into a Long. Rows whose org is
            // not among the configured ledger orgs get a null number and name.
            DataGatherGLMember gatherGLMember = findGatherGLMember(glGather, Long.valueOf(GlDataTableData.getGlOrg().toString()));
            GlDataTableData.setGlOrgNumber(gatherGLMember == null ? null : gatherGLMember .getNumber());
            GlDataTableData.setGlOrgName(gatherGLMember == null ? null : gatherGLMember .getName());
        }
    }

    /**
    * @Description 查询任务里的辅助项信息
    *
    *  @param DataGatherDatas ：DataGatherMiddleTable对象的列表
    **/
    private void getAssInfos(List<DataGatherMiddleTable> DataGatherDatas, DataGatherHandCallParam param){
        DataGatherCommon.doLogWithTime(0, "getAssInfos begin", log);
        // Collects the auxiliary-group id of every row, so repeated ids stay in the list passed to
        // the query.
        List<Long> assZuHeIds = getAssIds(DataGatherDatas);
        Collection<DataGatherGLTypeRange> assInfos = null;
        Map<String, List<DataGatherGLTypeRange>> assInfoMaps = null;
        if(assZuHeIds != null && assZuHeIds.size() != 0){
           // The query runs only when there is at least one id, and it is batched by the caller's
           // SQL batch setting.
           assInfos = DataGatherGLAssInfoService.getInstance().queryAssInfos(param.getSqlBatch(), assZuHeIds);
            DataGatherCommon.doLogWithTime(0, "getAssInfos after query", log);

            if(assInfos != null && assInfos.size() > 0){
                // Capacity of twice the result count plus one keeps the map from resizing while it
                // is filled.
                assInfoMaps = new HashMap<>(assInfos.size() * 2 + 1);
                Iterator<DataGatherGLTypeRange> iterator = assInfos.iterator();
                while (iterator.hasNext()){
                    DataGatherGLTypeRange next = iterator.next();
                    // Null ranges and ranges without a type id are dropped, because they cannot be
                    // keyed.
                    if(next == null){
                        iterator.remove();
                        continue;
                    }

                    Long typeId = next.getTypeId();
                    if(typeId == null){
                        iterator.remove();
                        continue;
                    }

                    // Groups ranges under the string form of their type id. getMatchedAssInfos
                    // later looks them up by a row's auxiliary-group id, so a row picks up the
                    // ranges whose type id equals that id.
                    List<DataGatherGLTypeRange> assInfoLsts = assInfoMaps.computeIfAbsent(typeId.toString(),
                            k -> new ArrayList<>(16));
                    assInfoLsts.add(next);
                    assInfoMaps.put(typeId.toString(), assInfoLsts);
                    // Each range is removed from the query result once it is grouped, so the
                    // returned collection ends up empty and only the map holds the ranges.
                    iterator.remove();
                }
            }
        }

        DataGatherCommon.doLogWithTime(0, "getAssInfos end", log);
        // assInfoMaps stays null when there were no ids or the query returned nothing; setAssInfos
        // then falls back to the account and organization ranges only.
        setAssInfos(DataGatherDatas, assInfoMaps);
    }

    private void setAssInfos(List<DataGatherMiddleTable> DataGatherDatas,
                               Map<String, List<DataGatherGLTypeRange>> assInfos){
        DataGatherCommon.doLogWithTime(0, "setAssInfos " + DataGatherDatas.size(), log);
        for (DataGatherMiddleTable DataGatherData : DataGatherDatas) {

            // Without any auxiliary map, each row gets exactly two ranges: its account and its
            // organization. Otherwise it also gets the matched auxiliary ranges placed before
            // those two.
            DataGatherData.setGlRowMembers(assInfos == null || assInfos.size() == 0 ? getAccountAndGLOrgToRangeObj(DataGatherData) : getMatchedAssInfos(assInfos, DataGatherData));
        }
    }

    private List<DataGatherGLTypeRange> getMatchedAssInfos(Map<String, List<DataGatherGLTypeRange>> assInfos,
                                                DataGatherMiddleTable DataGatherData) {
        if(assInfos == null || assInfos.size() == 0){
            return null;
        }

        // The result keeps a fixed order: matched auxiliary ranges first, then the account range,
        // then the organization range.
        List<DataGatherGLTypeRange> returns = new ArrayList<>(DataGatherCommon.initSize);
        // The auxiliary-group id is turned into a string to match the string keys built in
        // getAssInfos.
        String assZuHeId = DataGatherData.getAssZuHeID().toString();
        List<DataGatherGLTypeRange> dataGatherGLTypeRanges = assInfos.get(assZuHeId);
        if(dataGatherGLTypeRanges != null && dataGatherGLTypeRanges.size() > 0){
            returns.addAll(dataGatherGLTypeRanges);
        }
        List<DataGatherGLTypeRange> accountObj = getAccountAndGLOrgToRangeObj(DataGatherData);
        if(accountObj != null){
            returns.addAll(accountObj);
        }
        return returns;
    }

    /**
     * Builds a fresh two-element list holding the account range followed by the organization
     * range; it never returns null.
     */
    private List<DataGatherGLTypeRange> getAccountAndGLOrgToRangeObj(DataGatherMiddleTable DataGatherData) {
        List<DataGatherGLTypeRange> objs = new ArrayList<>(DataGatherCommon.initSize);
        objs.addAll(getAccountToRangeObj(DataGatherData));
        objs.addAll(getGLOrgToRangeObj(DataGatherData));
        return objs;
    }

    private List<DataGatherGLTypeRange> getAccountToRangeObj(DataGatherMiddleTable DataGatherData) {
        List<DataGatherGLTypeRange> objs = new ArrayList<>(DataGatherCommon.initSize);
        DataGatherGLTypeRange glTypeRange = new DataGatherGLTypeRange();
        // The form id for the account range comes from DataGatherGLTypeRangeUtils rather than from
        // the literal "bd_accountview" passed to it.
        glTypeRange.setTypeFormId(DataGatherGLTypeRangeUtils.getInstance().getAccountFormId("bd_accountview"));
        Collection<DataGatherGLMember> glMembers = new ArrayList<>(DataGatherCommon.initSize);
        DataGatherGLMember glMember = new DataGatherGLMember();
        // A null account becomes id 0; otherwise the value is parsed through its string form,
        // because the row stores it as Object.
        glMember.setId(DataGatherData.getGlAccount() == null ? 0L : Long.valueOf(DataGatherData.getGlAccount().toString()));
        // The number and name are read from the row when this is called, so they are null unless
        // setGlOrgAccountNumberAndDC filled them before.
        glMember.setNumber(DataGatherData.getGlAccountNumber());
        glMember.setName(DataGatherData.getGlAccountName());

        glMembers.add(glMember);

        glTypeRange.setSubMembers(glMembers);

        objs.add(glTypeRange);

        return objs;
    }

    private List<DataGatherGLTypeRange> getGLOrgToRangeObj(DataGatherMiddleTable DataGatherData) {
        List<DataGatherGLTypeRange> objs = new ArrayList<>(DataGatherCommon.initSize);
        DataGatherGLTypeRange glTypeRange = new DataGatherGLTypeRange();
        // The form id "gl_org" is what getAssInfoString uses to leave this range out of the saved
        // auxiliary text.
        glTypeRange.setTypeFormId("gl_org");
        Collection<DataGatherGLMember> glMembers = new ArrayList<>(DataGatherCommon.initSize);
        DataGatherGLMember glMember = new DataGatherGLMember();
        // A null organization becomes id 0; otherwise the value is parsed through its string form
        // into a Long.
        glMember.setId(DataGatherData.getGlOrg() == null ? 0L : Long.valueOf(DataGatherData.getGlOrg().toString()));
        glMember.setNumber(DataGatherData.getGlOrgNumber());
        glMember.setName(DataGatherData.getGlOrgName());

        glMembers.add(glMember);

        glTypeRange.setSubMembers(glMembers);

        objs.add(glTypeRange);

        return objs;
    }

    /**
     * Returns null for no rows and otherwise one id per row in row order, parsed from the string
     * form of each auxiliary-group value.
     */
    private List<Long> getAssIds(List<DataGatherMiddleTable> DataGatherDatas){
        if(DataGatherDatas == null || DataGatherDatas.size() == 0){
            return null;
        }

        List<Long> returns = new ArrayList<>(DataGatherCommon.initSize);
        for (DataGatherMiddleTable DataGatherData : DataGatherDatas) {
            returns.add(Long.parseLong(DataGatherData.getAssZuHeID().toString()));
        }
        return returns;
    }

    /**
    * @Description 将数据封装成中间表对象
     * @param excuteSchemeInfo
     * @param saveDataObjs
     * @param status
    **/
    private List<DynamicObject> getSaveDataObjs(DataGatherExecuteScheme excuteSchemeInfo, List<DataGatherMiddleTable> saveDataObjs, String status) {
        // Logs 0 for a null list before the null check so that logging cannot fail.
        DataGatherCommon.doLogWithTime(0, "begin getSaveDataObjs: " + (saveDataObjs == null ? 0 : saveDataObjs.size()), log);
        if(saveDataObjs == null){
            return null;
        }
        // The list always holds a single bill, whatever the number of rows.
        List<DynamicObject> returns = new ArrayList<>(saveDataObjs.size());
        DynamicObject billData = BusinessDataServiceHelper.newDynamicObject("eb_datagatherdata");
        billData.set("model", excuteSchemeInfo.getModelID()); // 模型
        billData.set("excutescheme", excuteSchemeInfo.getID()); // 执行方案
        // Stores today's date as yyyy-MM-dd text in the "middletable" field, so bills saved on the
        // same day share this value.
        billData.set("middletable", new SimpleDateFormat("yyyy-MM-dd").format(new Date())); // 中间表
        billData.set("excutedate", TimeServiceHelper.now()); // 执行日期
        billData.set("excuter", UserUtils.getUserId()); // 执行人
        // 无数据时状态为"1"
        billData.set("status",
                (saveDataObjs == null || saveDataObjs.size() == 0) ? "1" : status);
        DataGatherCommon.doLogWithTime(0, "begin getSaveDataObjs: data.size = " + (saveDataObjs == null ? 0 : saveDataObjs.size()), log);

        // Each row becomes a new entry in the "entryentity" collection of the same bill, in row
        // order.
        DynamicObjectCollection entryCollect = billData.getDynamicObjectCollection("entryentity");
        for (DataGatherMiddleTable saveDataObjEntry : saveDataObjs) {
            DynamicObject entry = entryCollect.addNew();
            entry.set("collectscheme", saveDataObjEntry.getCollectschemeId()); // 采集方案ID
            entry.set("glaccount", saveDataObjEntry.getGlAccount()); // 会计科目
            entry.set("debitfor", saveDataObjEntry.getDebitfor()); // 借方
            entry.set("creditfor", saveDataObjEntry.getCreditfor()); // 贷方
            entry.set("glperiod", saveDataObjEntry.getGlPeriod()); // 会计期间
            // The auxiliary ranges are flattened to text, which leaves out the account and
            // organization ranges.
            entry.set("asstinfo", getAssInfoString(saveDataObjEntry.getGlRowMembers())); // 辅助信息
            entry.set("ebdim", getEbDimInfoString(saveDataObjEntry)); // 维度
            entry.set("issuc", saveDataObjEntry.getIsSuc()); // 是否成功
            entry.set("value", saveDataObjEntry.getValue()); // 金额
            entry.set("glorg", saveDataObjEntry.getGlOrg()); // 核算组织
        }
        returns.add(billData);
        return returns;
    }

    private String getEbDimInfoString(DataGatherMiddleTable saveDataObj){
        return saveDataObj.getEbDimInfo();
    }

    /**
     * Builds one string from every auxiliary range. For example, a range named "Dept" with the
     * member "Sales" numbered "D01" gives "Dept--(Sales):D01;", and further ranges are appended
     * with no separator between them.
     */
    private String getAssInfoString(List<DataGatherGLTypeRange> assObjs) {
        if(assObjs == null || assObjs.size() == 0){
            return "";
        }

        StringBuilder str = new StringBuilder();
        for (DataGatherGLTypeRange assObj : assObjs) {
            // Skips ranges with a "bd_accountview" or "gl_org" form id, ignoring case, since the
            // entry already stores account and organization in their own fields.
            if("bd_accountview".equalsIgnoreCase(assObj.getTypeFormId())
                    || "gl_org".equalsIgnoreCase(assObj.getTypeFormId())){
                continue;
            }
            // Only value types 1, 2 and 3 produce text; a range of any other type adds nothing.
            switch (assObj.getValueType()){
                case 1 :
                case 2 :
                case 3 :
                    str.append(assObj.getTypeName()).append("--").append(linkAssInfo(assObj.getSubMembers()));
                    break;
            }
        }
        return str.toString();
    }

    /**
     * Writes each member as "(name):number;", and an empty or null member collection gives an
     * empty string.
     */
    private String linkAssInfo(Collection<DataGatherGLMember> subMembers) {
        if(subMembers == null || subMembers.size() == 0){
            return "";
        }

        StringBuilder str = new StringBuilder();
        for (DataGatherGLMember subMember : subMembers) {
            str.append("(").append(subMember.getName()).append(")").append(":").append(subMember.getNumber()).append(";");
        }
        return str.toString();
    }

    private void doLogWithSchemeInfo(long beginTime, String logInfo, DataGatherExecuteScheme excuteSchemeInfo, DataGatherCollectScheme collectSchemeInfo) {
        // Appends the execute-scheme and collect-scheme numbers to each message, so log lines from
        // concurrent schemes can be told apart.
        DataGatherCommon.doLogWithTime(beginTime, logInfo + "--" + excuteSchemeInfo.getNumber() + "--" + collectSchemeInfo.getNumber(), log);
    }

    /**
     * Gives every row the model, execute-scheme and collect-scheme ids, so each row carries its
     * scheme identity on its own.
     */
    private void assemblySchemeInfo(DataGatherExecuteScheme excuteSchemeInfo, DataGatherCollectScheme collectSchemeInfo, DataGatherMiddleTable middleDataSingle) {
        middleDataSingle.setModel(excuteSchemeInfo.getModelID());
        middleDataSingle.setExcuteschemeId(excuteSchemeInfo.getID());
        middleDataSingle.setCollectschemeId(collectSchemeInfo.getID());
    }

    private void assemblyEntryOtherFields(Map<String, Object> dataMap, DataGatherMiddleTable middleDataSingle, long glPeriod) {
        // A null or empty map leaves the row holding only the scheme ids; even the period is not
        // set then.
        if(dataMap == null || dataMap.size() == 0){
            return;
        }

        // The source keys "account", "debitfor", "creditfor", "assgrp" and "org" are copied as
        // Objects without conversion; later steps parse account, org and assgrp through their
        // string form.
        middleDataSingle.setGlAccount(dataMap.get("account"));
        middleDataSingle.setDebitfor(dataMap.get("debitfor"));
        middleDataSingle.setCreditfor(dataMap.get("creditfor"));
        middleDataSingle.setGlPeriod(glPeriod);
        middleDataSingle.setAssZuHeID(dataMap.get("assgrp"));
        middleDataSingle.setGlOrg(dataMap.get("org"));

    }

}
