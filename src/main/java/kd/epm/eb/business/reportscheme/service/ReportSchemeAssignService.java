/*
 * Reads and writes scheme assignment records in the eb_schemeassign entity, and answers related
 * questions about template allocations and scheme variables. Most methods run in two steps,
 * through the platform query, load, save and delete helpers: a light query for IDs or fields, then
 * a load or update of full objects. Several lookups use direct SQL on the epm route:
 * getPeriodsOfSchemeHasApTem chains three queries from model to schemes to apply-template schemes
 * to periods, and getSchemeVariableInfo first finds each scheme's latest assignment, then reads
 * its variables. The singleton holds no mutable state, so each call is self-contained.
 */
package kd.epm.eb.business.reportscheme.service;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.reportscheme.entity.TebSchemeAssign;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ReportSchemeAssignService {
    private static ReportSchemeAssignService instance = new ReportSchemeAssignService();

    private ReportSchemeAssignService() {
    }

    public static ReportSchemeAssignService getInstance() {
        return instance;
    }

    /**
     * 落表记录信息
     * @param tebSchemeAssigns
     * @return
     */
    public Object[] saveAssignRecord(List<TebSchemeAssign> tebSchemeAssigns) {
        // Builds one new object per input in list order and saves them all with one call; an empty
        // list saves an empty array.
        DynamicObject[] dynamicObjects = new DynamicObject[tebSchemeAssigns.size()];
        for (int i = 0; i < tebSchemeAssigns.size(); i++) {
            dynamicObjects[i] = newSaveDynamic(tebSchemeAssigns.get(i));
        }
        return SaveServiceHelper.save(dynamicObjects);
    }

    /**
     * Copies the DTO fields onto a new eb_schemeassign object. createdate is set only when the DTO
     * has one, so a null there leaves the entity's default value in place.
     */
    private DynamicObject newSaveDynamic(TebSchemeAssign schemeAssign) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_schemeassign");
        dynamicObject.set("scheme", schemeAssign.getSchemeId());
        dynamicObject.set("year", schemeAssign.getYear());
        dynamicObject.set("datatype", schemeAssign.getDataType());
        dynamicObject.set("version", schemeAssign.getVersion());
        dynamicObject.set("assigner", schemeAssign.getAssignerId());
        dynamicObject.set("assigntime", schemeAssign.getAssignTime());
        if (schemeAssign.getCreatedate() != null) {
            dynamicObject.set("createdate", schemeAssign.getCreatedate());
        }
        dynamicObject.set("assignseq", schemeAssign.getSeq());
        dynamicObject.set("bizrange", schemeAssign.getBizrangeId());
        dynamicObject.set("model", schemeAssign.getModelId());
        dynamicObject.set("applyscope", schemeAssign.getApplyscope());
        dynamicObject.set("description", schemeAssign.getDescription());
        dynamicObject.set("name", schemeAssign.getName());
        return dynamicObject;
    }

    /**
     * 获取该模型的最大下发seq
     * @param modelId
     * @return
     */
    public int getMaxSeq(Long modelId) {
        // Sorts by assignseq descending and fetches one row, so the result is the highest
        // sequence, e.g. 7 for records numbered 3, 7 and 5. A model with no records gives 0.
        QFilter qf = new QFilter("model", "in", modelId);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_schemeassign", "assignseq", new QFilter[]{qf}, "assignseq desc", 1);
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return 0;
        }
        return dynamicObjects.get(0).getInt("assignseq");
    }

    /**
     * 获取当前模型的下发记录
     * @param modelId
     * @return
     */
    public DynamicObject[] queryRecordByModel(Long modelId, Set<Long> schemeIds) {
        // Matches records on both the model and any of the given schemes, then loads full objects
        // by the matched IDs; a null query result gives an empty array.
        QFilter qf = new QFilter("model", "in", modelId);
        qf.and("scheme","in",schemeIds);
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eb_schemeassign", "id", new QFilter[]{qf});
        if (dynamicObjectCollection == null) {
            return new DynamicObject[0];
        }
        Set<Long> ids = dynamicObjectCollection.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
        return BusinessDataServiceHelper.load(ids.toArray(), ORM.create().getDataEntityType("eb_schemeassign"));
    }

    /**
     * Same lookup with no model restriction, so only the given filters apply.
     */
    public DynamicObject[] queryRecordByQFilters(List<QFilter> qFilters) {
        return queryRecordByQFilters(null, qFilters);
    }

    /**
     * Adds a model equality filter only when IDUtils reports the model ID as set, then passes it
     * together with the caller's filters as one array. The IDs go through a Set before loading, so
     * a duplicate ID is loaded once.
     */
    public DynamicObject[] queryRecordByQFilters(Long modelId, List<QFilter> qFilters) {
        List<QFilter> qFilterList = new LinkedList<>();
        if (IDUtils.isNotNull(modelId)) {
            qFilterList.add(new QFilter("model", "=", modelId));
        }
        if (qFilters != null) {
            qFilterList.addAll(qFilters);
        }
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eb_schemeassign", "id", qFilterList.toArray(new QFilter[0]));
        if (dynamicObjectCollection == null) {
            return new DynamicObject[0];
        }
        Set<Long> ids = dynamicObjectCollection.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
        return BusinessDataServiceHelper.load(ids.toArray(), ORM.create().getDataEntityType("eb_schemeassign"));
    }

    /**
     * 根据方案获取下发记录
     * @param schemeIds
     * @return
     */
    public DynamicObjectCollection queryRecordByScheme(List<Long> schemeIds) {
        // Returns plain query rows with the listed fields, not loaded objects, ordered from the
        // oldest assign time to the newest.
        String selects = "id,scheme,year,datatype,version,assigner,assigntime,assignseq,bizrange,model,applyscope";
        QFilter qf = new QFilter("scheme","in",schemeIds);
        return QueryServiceHelper.query("eb_schemeassign", selects,new QFilter[]{qf}, "assigntime asc");
    }

    /**
     * 删除下发记录
     * @param ids
     */
    public void deleteAssignRecord(List<Long> ids) {
        DeleteServiceHelper.delete("eb_schemeassign", new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * Returns true only when one record matches all four values: scheme, year, version and data
     * type.
     */
    public static Boolean checkSchemeAssgin(Long year,Long version,Long datatype,Long scheme){
        QFBuilder qfBuilder = new QFBuilder("scheme","=",scheme);
        qfBuilder.add("year","=",year);
        qfBuilder.add("version","=",version);
        qfBuilder.add("datatype","=",datatype);
        return QueryServiceHelper.exists("eb_schemeassign",qfBuilder.toArrays());
    }

    /**
     * A null or zero model returns null, not an empty collection. A null year, version or data
     * type adds no filter, so that dimension matches any value. Rows are ordered by assign time,
     * then by scheme number.
     */
    public DynamicObjectCollection querySchemesGroup(Long year,Long version,Long datatype,Long model){
        if(model==null||model==0){
            return null;
        }else{
            String selectFields = "id,scheme,scheme.name,year,year.name,datatype,datatype.name,version,version.name,bizrange";

            QFBuilder qfBuilder = new QFBuilder("model","in",model);
            if(year!=null){
                qfBuilder.add("year","=",year);
            }
            if(version!=null){
                qfBuilder.add("version","=",version);
            }
            if(datatype!=null){
                qfBuilder.add("datatype","=",datatype);
            }
            return QueryServiceHelper.query("eb_schemeassign",selectFields,qfBuilder.toArrays(),"assigntime asc,scheme.number");
        }
    }

    /**
     * A null or empty ID set does nothing. The description must not be null, since its isEmpty is
     * called; an empty description, or one with an empty value for the current locale, clears the
     * stored description.
     */
    public void updateModifyMsg(Set<Long> ids,  OrmLocaleValue description,String schemetext) {
        if (ids != null && !ids.isEmpty()) {
            QFilter qFilter = new QFilter("id", "in", ids);
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eb_schemeassign", "id, name,assigner, assigntime, description", qFilter.toArray());
            // One timestamp and the current user are shared by every updated record, so all of
            // them show the same assigner and time.
            Date date = new Date();

            for(DynamicObject dynamicObject : dynamicObjects) {
                dynamicObject.set("assigner", UserUtils.getUserId());
                dynamicObject.set("assigntime", date);

                if (description.isEmpty() || StringUtils.isEmpty(description.getLocaleValue())) {
                    dynamicObject.set("description", null);
                }else{
                    dynamicObject.set("description", description);
                }

                dynamicObject.set("name", schemetext);
            }

            SaveServiceHelper.update(dynamicObjects);
        }
    }

    /**
     * 根据模型获取预算方案用了申请模板的期间
     * @param modelId
     * @return
     */
    public Set<Long> getPeriodsOfSchemeHasApTem(Long modelId) {
        // Each of the three steps returns the empty set at once if it finds nothing, so later
        // queries never run with an empty IN list. Any database error is rethrown as
        // KDBizException with its message. Each DataSet is closed in a finally block, even when
        // reading rows fails.
        Set<Long> periods = new HashSet<>(16);
        // 当前模型下的预算方案
        Set<Long> schemeIds = new HashSet<>(16);
        String sql = "select fid from t_eb_rptscheme where fmodelid = " + modelId;
        try {
            DataSet ds = DB.queryDataSet("query_curmodel_schemes", BgBaseConstant.epm, sql);
            try {
                while (ds != null && ds.hasNext()) {
                    Row row = ds.next();
                    schemeIds.add(row.getLong("fid"));
                }
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }

        if (schemeIds.size() < 1) {
            return periods;
        }

        Set<Long> hasApplyTemSchemeIds = new HashSet<>(16);
        // 获取某个预算方案分配了申请模板的下发记录
        String sql1 = "select fschemeid from t_eb_templateorg where ftemplatetype = '1' and fschemeid in (" + SqlBatchUtils.getBatchParamsSql(schemeIds.size()) +")";
        try {
            // The placeholder count built by SqlBatchUtils must equal the number of bound values,
            // so both come from the same schemeIds set.
            DataSet ds = DB.queryDataSet("query_applytemplate_allocate_record", BgBaseConstant.epm, sql1,schemeIds.toArray());
            try {
                while (ds != null && ds.hasNext()) {
                    Row row = ds.next();
                    hasApplyTemSchemeIds.add(row.getLong("fschemeid"));
                }
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }

        if (hasApplyTemSchemeIds.size() < 1) {
            return periods;
        }

        // 根据方案ID获取发布到的期间
        String sql2 = "select fyearid from t_eb_schemeassign where fschemeid in (" + SqlBatchUtils.getBatchParamsSql(hasApplyTemSchemeIds.size()) +")";
        try {
            // Collecting into a Set means a year reached by several schemes or records appears
            // once.
            DataSet ds = DB.queryDataSet("query_assignRecord_period", BgBaseConstant.epm, sql2,hasApplyTemSchemeIds.toArray());
            try {
                while (ds != null && ds.hasNext()) {
                    Row row = ds.next();
                    periods.add(row.getLong("fyearid"));
                }
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        return periods;
    }

    /**
     * 获取各方案下发时间最新的下发记录中的变量
     * @param schemeIds 方案主表id集合
     * @return  Map<Long, Map<String, Object>>
     */
    public Map<Long, Map<String, Object>> getSchemeVariableInfo(List<Long> schemeIds) {
        // Keeps, for each scheme, the record with the latest assign time, replacing it only when a
        // later row is strictly newer. For example, scheme 10 with records at T1 and T2 (T2 later)
        // keeps the T2 record; on a tie, the first row seen stays. The varInfo map here is
        // returned only when no scheme has a record.
        Map<Long, Map<String, Object>> varInfo = new LinkedHashMap(schemeIds.size() * 5);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_schemeassign", "id,scheme,assigntime", new QFilter("scheme", "in", schemeIds).toArray());
        Map<Long, DynamicObject> map = new HashMap<>(16);
        for (DynamicObject dynamicObject:query){
            DynamicObject value = map.get(dynamicObject.getLong("scheme"));
            if (value == null){
                map.put(dynamicObject.getLong("scheme"), dynamicObject);
                continue;
            }
            if (dynamicObject.getDate("assigntime").compareTo(value.getDate("assigntime")) > 0) {
                map.put(dynamicObject.getLong("scheme"), dynamicObject);
            }
        }
        if (map.isEmpty()){
            return varInfo;
        }
        // The variables of all chosen records are read in one query, so the result is one merged
        // map, not a map per scheme.
        List<Long> assignIds = map.values().stream().map(x-> x.getLong("id")).collect(Collectors.toList());
        return getSchemeVariableByAssignId(assignIds);
    }

    /**
     * 获取eb_schemeassign记录中的变量
     * @param assignIds eb_schemeassign:id
     * @return  Map<Long, Map<String, Object>>
     */
    public Map<Long, Map<String, Object>> getSchemeVariableByAssignId(List<Long> assignIds) {
        // Reads the variable rows for the given assignment IDs in fseq order and keys each one by
        // its fvariablenumber read as a Long. If two rows share a variable number, the later row's
        // data replaces the earlier one, while the LinkedHashMap keeps the key where it was first
        // inserted. The DataSet is closed in finally.
        Map<Long, Map<String, Object>> varInfo = new LinkedHashMap(assignIds.size() * 5);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(" select v.fdimension,v.fvariablenumber,v.fvariable,v.fvariablejsontext from t_eb_schemevariable v ");
        sqlBuilder.append(" where ");
        sqlBuilder.appendIn(" v.fid", assignIds.toArray());
        sqlBuilder.append(" order by v.fseq");

        DataSet rows = DB.queryDataSet("getSchemeVariableInfo", DBRoute.of("epm"), sqlBuilder);
        try {
            while (rows.hasNext()) {
                Row memberRow = rows.next();
                Long varId = memberRow.getLong("fvariablenumber");
                Map<String, Object> data = new HashMap<>(16);
                data.put("dimension",memberRow.get("fdimension"));
                data.put("variable",memberRow.get("fvariablenumber"));
                data.put("variableValue",memberRow.getString("fvariable"));
                data.put("variableJson",memberRow.getString("fvariablejsontext"));
                varInfo.put(varId, data);
            }
        } finally {
            rows.close();
        }
        return varInfo;
    }

    /**
     * Fills the caller's two collections instead of returning a result. A row with type "1" adds
     * its apply template ID to the set, and any other type, including null, adds its budget
     * template ID to the list. Because the list keeps duplicates, a template allocated several
     * times appears that many times.
     */
    public void getSchemeTemplateInfoMap(Set<Long> schemeIds, List<Long> budgetTemplateIds, Set<Long> applyTemplateIds) {
        DynamicObjectCollection allocateRecord = QueryServiceHelper.query("eb_templateorg","templatetype,template,applytemplate", new QFilter("scheme","in", schemeIds).toArray());
        if (allocateRecord != null && allocateRecord.size() > 0) {
            for (DynamicObject record : allocateRecord) {
                String templateType = record.getString("templatetype");
                if ("1".equals(templateType)) {
                    applyTemplateIds.add(record.getLong("applytemplate"));
                } else {
                    budgetTemplateIds.add(record.getLong("template"));
                }
            }
        }
    }

    /**
     * Builds a label per record in the form name-year-version-datatype, using the record's own
     * name when it is non-empty and the scheme name otherwise; e.g. an empty name with scheme S1,
     * year Y1, version V1 and data type D1 gives "S1-Y1-V1-D1". An empty ID set or no matching
     * rows gives an empty map.
     */
    public Map<Long,String> getSchemeAssignInfoUseOfTip(Set<Long> schemeAssignRecordIds){
        if (schemeAssignRecordIds.isEmpty()){
            return new HashMap<>(0);
        }
        String selectFields = "year.name,version.name,datatype.name,scheme.name,scheme.number,id,name";
        QFilter qFilter = new QFilter("id","in",schemeAssignRecordIds);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_schemeassign", selectFields, qFilter.toArray());
        if (CollectionUtils.isEmpty(query)) {
            return new HashMap<>(0);
        }
        Map<Long,String> schemeAssignInfo = new HashMap<>(16);
        for (DynamicObject assignRecord:query){
            long schemeAssignRecordId = assignRecord.getLong("id");
            String assignSchemeName = StringUtils.isNotEmpty(assignRecord.getString("name")) ? assignRecord.getString("name") : assignRecord.getString("scheme.name");
            String assignStr = assignSchemeName + "-" + assignRecord.getString("year.name") + "-" + assignRecord.getString("version.name") + "-" + assignRecord.getString("datatype.name");
            schemeAssignInfo.put(schemeAssignRecordId,assignStr);
        }
        return schemeAssignInfo;
    }
}
