/*
 * Builds and reads the stored data of analysis report templates: template and variable-selection
 * entities for saving, the selection rows still present as web office bookmarks, and variable
 * selections resolved into id, number, name, type and varkey maps that fill form entry tables. The
 * usual read path runs queryVarSel, which groups a template's saved selections by type and by
 * variable id, then getVarSels, which looks each type up and emits one map per key, then
 * setEntryValueSel or setEntryValueSet. getRefDimGroupIds follows member-quote references layer by
 * layer to reach dimension groups. Per-template variable value records are kept with direct SQL.
 * The shared instance holds no state between calls.
 */
package kd.epm.eb.business.analyzeReport.service;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.analysereport.pojo.AnalyseRptEntity;
import kd.epm.eb.common.analysereport.pojo.MemberView;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.UserUtils;

public class AnalyseRptTmpUtil {

    /**
     * Holder class for the shared instance; the JVM initializes it once, on the first getInstance
     * call.
     */
    private static class InnerClass {
        private static AnalyseRptTmpUtil instance = new AnalyseRptTmpUtil();
    }

    public static AnalyseRptTmpUtil getInstance() {
        return InnerClass.instance;
    }

    /**
     * Private so that getInstance hands out the only instance.
     */
    private AnalyseRptTmpUtil() {
    }

    /**
     * 获取webOffice书签中的非空变量标识
     */
    public Set<String> getBookMarkVar(List<String> bookmarks) {
        // Null and empty marks are dropped, and the set removes duplicates.
        Set<String> returns = new HashSet(16);
        for (String mark : bookmarks) {
            if (StringUtils.isEmpty(mark))
                continue;
            returns.add(mark);
        }
        return returns;
    }

    /**
     * 获取要保存的模板数据
     */
    public Collection<DynamicObject> getSaveDataTmpBase(AnalyseRptEntity rptTemp, IDataModel thisModel) {

        Collection<DynamicObject> needSaveRpts = new ArrayList<>(16);
        // The existence check picks update or insert. An update only changes name, number,
        // description, modifier, modify date and share users, so model, bizmodel, status and
        // creator keep their stored values. An insert reuses the entity's id so selection rows
        // saved with that id refer to it.
        if (QueryServiceHelper.exists("eb_analysereporttemplate", rptTemp.getRptTemp().getId())) {
            DynamicObject load = BusinessDataServiceHelper.loadSingle(rptTemp.getRptTemp().getId(), "eb_analysereporttemplate");
            load.set("name", rptTemp.getRptTemp().getName());
            load.set("number", rptTemp.getRptTemp().getNumber());
            load.set("description", rptTemp.getRptTemp().getDescription());
            load.set("modifier", UserUtils.getUserId());
            load.set("modifydate", TimeServiceHelper.now());
            load.set("shareusers", thisModel.getValue("shareusers")); // 分享到的人
            needSaveRpts.add(load);
        } else {
            DynamicObject varObj = BusinessDataServiceHelper.newDynamicObject("eb_analysereporttemplate");
            varObj.set("id", rptTemp.getRptTemp().getId());
            varObj.set("number", rptTemp.getRptTemp().getNumber());
            varObj.set("name", rptTemp.getRptTemp().getName());
            varObj.set("description", rptTemp.getRptTemp().getDescription());
            varObj.set("model", rptTemp.getRptTemp().getModelid());
            varObj.set("status", 1);
            varObj.set("bizmodel", rptTemp.getRptTemp().getBizModelid());
            varObj.set("creater", UserUtils.getUserId());
            varObj.set("createdate", TimeServiceHelper.now());
            varObj.set("modifier", UserUtils.getUserId());
            varObj.set("modifydate", TimeServiceHelper.now());
            varObj.set("shareusers", thisModel.getValue("shareusers")); // 分享到的人
            needSaveRpts.add(varObj);
        }
        return needSaveRpts;
    }

    /**
     * 获取选择数据
     */
    public Collection<DynamicObject> getVarSelFromWebOffice(DynamicObjectCollection varSelEntity, Set<String> bookMarks) {
        Collection<DynamicObject> returns = new ArrayList(16);
        // Either input empty gives an empty list, never null.
        if (varSelEntity == null || varSelEntity.size() == 0) {
            return returns;
        }
        if (bookMarks == null || bookMarks.size() == 0) {
            return returns;
        }
        for (DynamicObject dynamicObject : varSelEntity) {
            String varKey = dynamicObject.getString("varselkey");
            // Keeps only rows whose varselkey is among the bookmarks. For example, rows keyed a
            // and b with bookmarks {b} give only the b row.
            if (!bookMarks.contains(varKey))
                continue;
            returns.add(dynamicObject);
        }

        return returns;
    }

    /**
     * 获取要保存的选择数据
     */
    public Collection<DynamicObject> getSaveDataVarSel(Long rtpTempId, Collection<DynamicObject> varSelEntity) {
        // Returns null, not an empty list, for null or empty input, so callers must check for
        // null.
        if (varSelEntity == null || varSelEntity.size() == 0) {
            return null;
        }
        DynamicObject varObj = null;
        Collection<DynamicObject> needSaveRpts = new ArrayList<>(16);
        for (DynamicObject dynamicObject : varSelEntity) {
            // Each row becomes a new eb_analysevarsel entity linked to the given template id. The
            // entry's varselkey, varidsel and vartypesel fields are copied to varkey, var and
            // vartype.
            varObj = BusinessDataServiceHelper.newDynamicObject("eb_analysevarsel");
            varObj.set("varkey", dynamicObject.getString("varselkey"));
            varObj.set("var", dynamicObject.getLong("varidsel"));
            varObj.set("vartype", dynamicObject.getString("vartypesel"));
            varObj.set("rpttemp", rtpTempId);
            needSaveRpts.add(varObj);
        }
        return needSaveRpts;
    }

    /**
     * Appends varId to the list for its type and varKey to the list for its id, creating each list
     * on first use. Duplicates are kept. For example, (5,"A","k1") then (5,"A","k2") gives
     * A->[5,5] and 5->[k1,k2].
     */
    public void putMap(Long varId, String varType, String varKey, Map<String, List<Long>> varTypeMap, Map<Long, List<String>> varIdKeys) {
        List<Long> varTypes = varTypeMap.get(varType);
        if (varTypes == null) {
            varTypes = new ArrayList<>(16);
        }
        varTypes.add(varId);
        // The put is needed when the list was just created; for an existing list it stores the
        // same list again.
        varTypeMap.put(varType, varTypes);
        List<String> varIdKey = varIdKeys.get(varId);
        if (varIdKey == null) {
            varIdKey = new ArrayList<>(16);
        }
        varIdKey.add(varKey);
        varIdKeys.put(varId, varIdKey);
    }


    /**
     * Reads every saved selection row of the template and groups it through putMap. The returned
     * map is type->ids, while outMap is filled in place with id->keys, so outMap must be non-null
     * and mutable.
     */
    public Map<String, List<Long>> queryVarSel(Long modleid, Long templateid,
                                               Map<Long, List<String>> outMap) {
        Map<String, List<Long>> varTypeMap = new HashMap<>(16);
        String selectFields = "var.id,vartype,varkey";
        QFilter qf = new QFilter("rpttemp", "=", templateid);
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_analysevarsel", selectFields,
                qf.toArray(), null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                putMap(row.getLong("var.id"), row.getString("vartype"), row.getString("varkey"), varTypeMap, outMap);
            }
        }
        return varTypeMap;
    }

    /**
     * Runs one query per variable type through getVarSel and concatenates the results. The order
     * across types follows HashMap iteration.
     */
    public List<Map<String, String>> getVarSels(Map<String, List<Long>> varTypeMap, Map<Long, List<String>> varIdKeys) {
        List<Map<String, String>> lists = new ArrayList<>(10);
        if (varTypeMap == null || varTypeMap.size() == 0)
            return lists;
        if (varIdKeys == null || varIdKeys.size() == 0)
            return lists;

        for (Map.Entry<String, List<Long>> varTypes : varTypeMap.entrySet()) {
            lists.addAll(getVarSel(varTypes.getKey(), varTypes.getValue(), varIdKeys));
        }
        return lists;
    }

    /**
     * 根据类型获取选择变量
     */
    private List<Map<String, String>> getVarSel(String varType, List<Long> varIds, Map<Long, List<String>> varIdKeys) {
        List<Map<String, String>> lists = new ArrayList<>(10);
        if (varIds == null || varIds.size() == 0)
            return lists;
        if (varIdKeys == null || varIdKeys.size() == 0)
            return lists;
        // The id list may hold repeats from putMap, but the in-filter returns each record once.
        // The key loop below then emits one map per key, so var 5 with keys k1 and k2 yields two
        // maps.
        QFBuilder qfilter = new QFBuilder("id", "in", varIds);
        // The entity to query is chosen by looking up the type number in VariableTypeEnum.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                VariableTypeEnum.getVariableTypeByNumber(varType).getMetadata(), "id,number,name",
                qfilter.toArray(), null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                List<String> varIdKey = varIdKeys.get(row.getLong("id"));
                // Records with no saved key produce no rows.
                if (varIdKey == null)
                    continue;
                for (String varId_Key : varIdKey) {
                    Map<String, String> map = new HashMap(8);
                    map.put("id", row.getString("id"));
                    map.put("number", row.getString("number"));
                    map.put("name", row.getString("name"));
                    map.put("type", varType);
                    map.put("varkey", varId_Key);
                    lists.add(map);
                }
            }
        }
        return lists;
    }

    /**
     * 设置变量表集值
     */
    public TableValueSetter setEntryValueSet(AnalyseRptEntity info, List<Map<String, String>> varLst) {
        // Returns null when there are no variables.
        if (varLst == null || varLst.size() == 0) {
            return null;
        }
        // Values in each row follow the column order. vartypenumber gets the enum name looked up
        // from the type value.
        TableValueSetter tableValueSetter = new TableValueSetter(
                new String[]{"varid", "varname", "varnumber", "vartype", "vartypenumber"});
        for (Map<String, String> vars : varLst) {
            tableValueSetter.addRow(new Object[]{vars.get("id"), vars.get("name"), vars.get("number"), vars.get("type"),
                    VariableTypeEnum.getVariableTypeByNumber(vars.get("type")).getName()
            });
        }
        return tableValueSetter;
    }

    /**
     * 设置变量选择表集值
     */
    public TableValueSetter setEntryValueSel(List<Map<String, String>> varLst) {
        // A null list becomes empty, so a setter is always returned, possibly with no rows.
        if (varLst == null)
            varLst = new ArrayList<>(16);
        TableValueSetter tableValueSetter = new TableValueSetter(
                new String[]{"varidsel", "varnamesel", "varnumbersel", "vartypesel", "varselkey", "vartypenumbersel"});
        for (Map<String, String> vars : varLst) {
            tableValueSetter.addRow(new Object[]{vars.get("id"), vars.get("name"), vars.get("number"), vars.get("type"),
                    vars.get("varkey"), VariableTypeEnum.getVariableTypeByNumber(vars.get("type")).getName()
            });
        }
        return tableValueSetter;
    }

    public Set<Long> getRefDimGroupIds(Long sourceId, int typeVal) {
        // Wraps the single id in a set and delegates to the set version.
        return getRefDimGroupIds(Sets.newHashSet(new Object[]{sourceId}), typeVal);
    }

    public Set<Long> getRefRptSectionIds(Long sourceId) {
        MemberQuote memberQuote = MemberQuote.get();
        // queryQuote results are read under key 0L and then by member type as a string. Absent
        // entries fall back to an empty set.
        Map<Long, Map<String, Set<Long>>> refDimGroupResult = (Map) memberQuote.queryQuote(Collections.singletonList(sourceId));
        Map<String, Set<Long>> tempQuoteInfo = refDimGroupResult.getOrDefault(0L, new HashMap<>(16));
        return tempQuoteInfo.getOrDefault(String.valueOf(MemberTypeEnum.RPTSECTION.getType()), new HashSet<>(16));
    }

    /**
     * Chooses the reference chain: typeVal 1 follows report functions, then judge conditions, then
     * dimension groups; typeVal 2 follows judge conditions, then dimension groups; any other value
     * looks only for dimension groups.
     */
    public Set<Long> getRefDimGroupIds(Set<Object> sourceId, int typeVal) {

        List<MemberTypeEnum> quoteTypes = new ArrayList<>(16);
        if (typeVal == 1) {
            quoteTypes.add(MemberTypeEnum.RPTFUNCTION);
            quoteTypes.add(MemberTypeEnum.JUDGECONDITION);
        } else if (typeVal == 2) {
            quoteTypes.add(MemberTypeEnum.JUDGECONDITION);
        }
        quoteTypes.add(MemberTypeEnum.DIMGROUP);

        MemberQuote memberQuote = MemberQuote.get();
        // Slot 0 holds the sources and slot k+1 collects ids of quoteTypes[k], so the list ends
        // with size+1 sets.
        List<Set<Object>> allQuoteIds = new ArrayList<>(quoteTypes.size());
        allQuoteIds.add(sourceId);
        for (int i = 0; i < quoteTypes.size(); i++) {
            allQuoteIds.add(new HashSet(16));
        }
        Map<Long, Map<String, Set<Long>>> refDimGroupResult;
        Map<String, Set<Long>> tempQuoteInfo;
        Set<Long> refIds;
        // 逐层查询引用，每层结果作为下一层的查询来源
        for (int i = 0; i < quoteTypes.size(); i++) {
            refDimGroupResult = (Map) memberQuote.queryQuote(allQuoteIds.get(i));
            tempQuoteInfo = refDimGroupResult.get(0L);
            // A layer with no quote info adds nothing, and later slots may stay empty.
            if (tempQuoteInfo == null) {
                continue;
            }
            // Each layer's references are sorted into the current and all later type slots, so a
            // source that refers to a dimension group directly is caught too. For typeVal 2: the
            // sources' condition refs go to slot 1 and their group refs to slot 2, then the
            // conditions are queried and their group refs are added to slot 2.
            for (int j = i; j < quoteTypes.size(); j++) {
                MemberTypeEnum type = quoteTypes.get(j);
                refIds = tempQuoteInfo.get(String.valueOf(type.getType()));
                if (refIds == null) {
                    continue;
                }
                allQuoteIds.get(j + 1).addAll(refIds);
            }
        }

        // The last slot always holds the DIMGROUP ids.
        return IDUtils.toLongs(allQuoteIds.get(allQuoteIds.size() - 1));
    }


    /**
     * Replaces all records of the template with the map contents. Pair p1 is stored as fvarvalid
     * and p2 as fviewid, each row with a newly generated global id. An empty or null map returns
     * before the delete, so existing records stay.
     */
    public void addVarValUserRecord(Long templateId, Map<Long, Pair<Long, Long>> varValMap) {
        if(varValMap == null || varValMap.isEmpty()) {
            return;
        }
        String delSql = "delete from t_eb_varvaluserrecord where fsourceid = " + templateId;
        String insertSql = "insert into t_eb_varvaluserrecord(fid,fsourceid,fvarid,fvarvalid,fviewid) values(?,?,?,?,?)";

        List<Object[]> allValParams = new ArrayList<>(varValMap.size());
        varValMap.forEach((varId, varValInfo) -> {
            Object[] valParams = new Object[5];
            valParams[0] = GlobalIdUtil.genGlobalLongId();
            valParams[1] = templateId;
            valParams[2] = varId;
            valParams[3] = varValInfo.p1;
            valParams[4] = varValInfo.p2;
            allValParams.add(valParams);
        });
        // Runs in its own new transaction. Any failure marks it for rollback and rethrows, so the
        // delete and the inserts take effect together or not at all.
        try(TXHandle tx = TX.requiresNew("addVarValUserRecord")) {
            try {
                DB.execute(BgFormConstant.DBROUTE, delSql);
                DB.executeBatch(BgFormConstant.DBROUTE, insertSql,allValParams);
            } catch (Throwable t) {
                tx.markRollback();
                throw t;
            }
        }
    }

    /**
     * One entry per variable id. If rows repeat an fvarid, the last row read wins. A template with
     * no records gives an empty map.
     */
    public Map<Long, MemberView> getVarValUserRecord(Long templateId){
        Map<Long, MemberView> result = new HashMap<>(16);
        String sql = "select fvarid,fvarvalid,fviewid from t_eb_varvaluserrecord where fsourceid = " + templateId;
        try(DataSet dataSet = DB.queryDataSet("getVarValUserRecord", BgFormConstant.DBROUTE, sql)){
            for(Row row : dataSet){
                result.put(row.getLong("fvarid"), new MemberView(row.getLong("fvarvalid"), row.getLong("fviewid")));
            }
        }
        return result;
    }

    public void delVarValUserRecord(Collection<Long> tempIds){
        if(tempIds == null || tempIds.isEmpty()) {
            return;
        }
        // Builds one placeholder per id, and the ids are bound as parameters. This delete runs
        // without its own transaction.
        String sql = "delete from t_eb_varvaluserrecord where fsourceid in("
                + SqlBatchUtils.getBatchParamsSql(tempIds.size()) + ")";
        DB.execute(BgFormConstant.DBROUTE, sql, tempIds.toArray());
    }

}
