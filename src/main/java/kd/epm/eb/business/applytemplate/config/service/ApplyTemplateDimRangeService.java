/*
 * Writes and reads rows of a per-template dynamic table in the epm database, where each row is one
 * configured business range holding dimension member ids, a budget-sum field key and business plan
 * sheet keys. Saving builds an insert of fid plus one column per TableColumn, builds parameter
 * arrays in the same column order from either map rows or DynamicObjects, and runs them as one
 * batch. Reading looks up the table config by template id, selects its columns and turns status
 * codes back into status values. getApplytemplateDimRange turns enabled rows into
 * ApplyTemplateBizRange objects using the model cache, and compareMemberId filters those ranges by
 * one dimension member.
 */
package kd.epm.eb.business.applytemplate.config.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.applyTemplate.constants.BussPlanEntryPresetFieldsEnum;
import kd.epm.eb.common.applyTemplate.constants.StatusEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateBizRange;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateTableCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.dto.TableColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 申请单模板数据表（业务规则）
 *
 */
public class ApplyTemplateDimRangeService {

    /**
     * Set on the first getApplytemplateDimRange call from that call's modelId; later calls on the
     * same instance keep using it whatever modelId they pass.
     */
    private IModelCacheHelper modelCacheHelper ;
    private static final Log log = LogFactory.getLog(ApplyTemplateDimRangeService.class);
    /**
     * Key suffixes that getApplytemplateDimRange matches against record field keys to pick the
     * budget-sum field and the plan sheet keys.
     */
    private static final String FIELD_MAINBUDGETINFO = "_mainbudgetinfo";
    private static final String FIELD_BUSINESSPLANSHEET = "_businessplansheet";

    /**
     * Each call builds a fresh instance, so the cached model helper is never shared between
     * callers.
     */
    public static ApplyTemplateDimRangeService getInstance() {
        return new ApplyTemplateDimRangeService();
    }

    private ApplyTemplateDimRangeService() {
    }

    /**
     * 保存
     * @param saveDatas
     * @param tableCfgEntity
     */
    public void saveDimRange(DynamicObjectCollection saveDatas, ApplyTemplateTableCfgEntity tableCfgEntity) {
        // Nothing is written when there is no data, no config, a blank table name or no columns;
        // the method just returns.
        if (CollectionUtils.isEmpty(saveDatas) || tableCfgEntity == null) {
            return;
        }
        String tableName = tableCfgEntity.getTablename();
        if (StringUtils.isEmpty(tableName)) {
            return;
        }
        List<TableColumn> columnList = tableCfgEntity.getColumnList();
        if (CollectionUtils.isEmpty(columnList)) {
            return;
        }
        // SQL placeholders and parameter arrays come from the same columnList, so placeholder i+1
        // always lines up with rowData[i].
        String sql = buildInsertSql(tableName, columnList);
        List<Object[]> paramsList = buildInsertParams(columnList, saveDatas);
        DB.executeBatch(BgBaseConstant.epm, sql, paramsList);
    }

    /**
     * 保存
     * @param saveDataList
     * @param tableCfgEntity
     */
    public void saveDimRange(List<Map<String, Object>> saveDataList, ApplyTemplateTableCfgEntity tableCfgEntity) {
        if (CollectionUtils.isEmpty(saveDataList) || tableCfgEntity == null) {
            return;
        }
        String tableName = tableCfgEntity.getTablename();
        if (StringUtils.isEmpty(tableName)) {
            return;
        }
        List<TableColumn> columnList = tableCfgEntity.getColumnList();
        if (CollectionUtils.isEmpty(columnList)) {
            return;
        }
        String sql = buildInsertSql(tableName, columnList);
        List<Object[]> paramsList = buildInsertParams(columnList, saveDataList);
        DB.executeBatch(BgBaseConstant.epm, sql, paramsList);
    }

    /**
     * 构造批量插入SQL的参数
     *
     * @param columnList
     * @param saveDataList
     * @return
     */
    private List<Object[]> buildInsertParams(List<TableColumn> columnList, List<Map<String, Object>> saveDataList) {
        // Slot 0 of each array is the fid and always gets a new global id, because map rows carry
        // none; slot i holds column i-1. A column key missing from the map is stored as null.
        List<Object[]> paramsList = new ArrayList<>(16);
        for (Map<String, Object> saveData : saveDataList) {
            Object[] rowData = new Object[columnList.size() + 1];
            rowData[0] = GlobalIdUtil.genGlobalLongId();
            for (int i = 1; i < rowData.length; i++) {
                TableColumn tableColumn = columnList.get(i - 1);
                String colKey = tableColumn.getColKey();
                Object value = saveData.get(colKey);
                // Modifier and modify date are always overwritten with the current user and the
                // current time, whatever the map holds.
                if (StringUtils.equals(colKey, BussPlanEntryPresetFieldsEnum.MODIFIER.getColKey())) {
                    rowData[i] = getUserId();
                } else if (StringUtils.equals(colKey, BussPlanEntryPresetFieldsEnum.MODIFY_DATE.getColKey())) {
                    // The current time from TimeServiceHelper is turned into a string and passed
                    // through DateTimeUtils.formatFromStr before storing.
                    rowData[i] = DateTimeUtils.formatFromStr(TimeServiceHelper.now() + "");
                } else {
                    rowData[i] = value;
                }
            }
            paramsList.add(rowData);
        }
        return paramsList;
    }

    /**
     * 构造批量插入SQL的参数
     *
     * @param columnList
     * @param saveDatas
     * @return
     */
    private List<Object[]> buildInsertParams(List<TableColumn> columnList, DynamicObjectCollection saveDatas) {
        List<Object[]> paramsList = new ArrayList<>(16);
        for (DynamicObject saveData : saveDatas) {
            Object[] rowData = new Object[columnList.size() + 1];
            //主键
            Long oldId = saveData.getLong("id");
            // An existing id is kept so the saved row keeps its fid; only a row with an empty id
            // gets a new global id.
            if (IDUtils.isEmptyLong(oldId)) {
                rowData[0] = GlobalIdUtil.genGlobalLongId();
            } else {
                rowData[0] = oldId;
            }
            for (int i = 1; i < rowData.length; i++) {
                TableColumn tableColumn = columnList.get(i - 1);
                String colKey = tableColumn.getColKey();
                Object value = saveData.get(colKey);
                if (StringUtils.equals(colKey, BussPlanEntryPresetFieldsEnum.MODIFIER.getColKey())) {
                    // A modifier given as a referenced user object is stored as that object's id;
                    // any other value falls back to the current request user.
                    if (value instanceof DynamicObject) {
                        rowData[i] = ((DynamicObject) value).getLong("id");
                    } else {
                        rowData[i] = getUserId();
                    }
                } else if (StringUtils.equals(colKey, BussPlanEntryPresetFieldsEnum.MODIFY_DATE.getColKey())) {
                    //修改日期为空时取当前时间
                    if (value != null && StringUtils.isNotEmpty(value.toString())) {
                        rowData[i] = value;
                    } else {
                        rowData[i] = DateTimeUtils.formatFromStr(TimeServiceHelper.now() + "");
                    }
                }else if (StringUtils.equals(colKey, BussPlanEntryPresetFieldsEnum.MAINBUDGETINFO.getColKey())) {
                    // 预算总额字段为空时存空串
                    if (value != null && StringUtils.isNotEmpty(value.toString())) {
                        rowData[i] = value;
                    } else {
                        rowData[i] = "";
                    }
                }else if (StringUtils.equals(colKey, BussPlanEntryPresetFieldsEnum.BUSINESSPLANSHEET.getColKey())) {
                    // 业务表单字段为空时存空串
                    if (value != null && StringUtils.isNotEmpty(value.toString())) {
                        rowData[i] = value;
                    } else {
                        rowData[i] = "";
                    }
                }  else {
                    // A multi-select base data collection is flattened into its ids joined by
                    // commas, for example entries pointing at ids 11 and 12 become "11,12", the
                    // form getApplytemplateDimRange later splits back into ids.
                    if (value instanceof DynamicObjectCollection) {
                        List<Long> baseDataIds = new ArrayList<>(16);
                        for (DynamicObject baseData : (DynamicObjectCollection) value) {
                            DynamicObject basedataObj = baseData.getDynamicObject("fbasedataid");
                            Long basedataId = (Long) basedataObj.getPkValue();
                            baseDataIds.add(basedataId);
                        }
                        rowData[i] = StringUtils.join(baseDataIds, ",");
                    } else {
                        rowData[i] = value;
                    }
                }
            }
            paramsList.add(rowData);
        }
        return paramsList;
    }

    /**
     * 构造批量插入SQL
     *
     * @param tableName
     * @param columnList
     * @return
     */
    private String buildInsertSql(String tableName, List<TableColumn> columnList) {
        // Column names come from getKey while the parameters read getColKey; for table t_x with
        // keys fa and fb the result is "insert into t_x(fid,fa,fb) values(?,?,?)". Table and
        // column names are joined into the text directly.
        StringBuilder sql = new StringBuilder("insert into ").append(tableName);
        sql.append("(fid");
        List<String> colKeys = columnList.stream().map(TableColumn::getKey).collect(Collectors.toCollection(() -> new ArrayList<>(16)));
        String keyStr = StringUtils.join(colKeys, ",");
        keyStr = "," + keyStr;
        sql.append(keyStr);
        sql.append(") values(?");
        List<String> flag = columnList.stream().map(tableColumn -> "?").collect(Collectors.toCollection(() -> new ArrayList<>(16)));
        String join = StringUtils.join(flag, ",");
        join = "," + join;
        sql.append(join);
        sql.append(")");
        return sql.toString();
    }

    /**
     * 根据表名判断是否已经有了数据
     *
     * @param tableName
     * @return
     */
    public boolean isHasDimRangeRecords(String tableName) {
        // A blank table name returns false without a query; otherwise every row in the table is
        // counted and any count above zero means records exist.
        if (StringUtils.isEmpty(tableName)) {
            return false;
        }
        String sql = "select count(fid) count from " + tableName;
        DataSet ds = DB.queryDataSet(this.getClass().getName(), new DBRoute("epm"), sql);
        try (ds) {
            if (ds != null && ds.hasNext()) {
                Row next = ds.next();
                Integer count = next.getInteger("count");
                return count > 0;
            }
            return false;
        }
    }

    /**
     * 根据模板Id读取已经配置了的业务规则
     *
     * @param templateId
     * @param statusEnum
     * @return
     */
    public List<Map<String, Object>> getDimRangeRecords(long templateId, StatusEnum statusEnum) {
        List<Map<String, Object>> result = new ArrayList<>(16);
        //1. 读取模板配置信息表
        ApplyTemplateTableCfgEntity tableCfgEntity = ApplyTemplateTableCfgService.getInstance().getTableCfgByTemplateId(templateId);
        String columnJson = tableCfgEntity.getColumnjson();
        // Without column json there are no columns to select, so an empty list is returned.
        if (StringUtils.isEmpty(columnJson)) {
            return result;
        }
        List<TableColumn> tableColumns = tableCfgEntity.getColumnList();
        //2. 组织查询语句
        String tableName = tableCfgEntity.getTablename();
        if (StringUtils.isEmpty(tableName)) {
            return result;
        }
        List<String> colKeys = tableColumns.stream().map(TableColumn::getKey).collect(Collectors.toList());
        String selectKeys = String.join(",", colKeys);
        String sql = "select " + selectKeys + " from " + tableName;
        // A null status reads every row; otherwise only rows whose column named "f" plus the
        // STATUS key equals the status code are read.
        if (statusEnum != null) {
            sql = sql + " where f" + BussPlanEntryPresetFieldsEnum.STATUS.getKey() + " = '" + statusEnum.getCode() + "'";
        }
        //3. 返回结果
        DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of("epm"), sql);
        try (ds) {
            while (ds != null && ds.hasNext()) {
                Row next = ds.next();
                Map<String, Object> map = new HashMap<>(16);
                for (TableColumn tableColumn : tableColumns) {
                    // Values are read by database column key but stored under the field colKey;
                    // null columns are left out of the map, so callers see no entry for them.
                    Object value = next.get(tableColumn.getKey());
                    if (value != null) {
                        if (StringUtils.equals(BussPlanEntryPresetFieldsEnum.STATUS.getColKey(), tableColumn.getColKey())) {
                            // The stored status code is replaced by the matching StatusEnum value;
                            // a code with no match is kept as read.
                            for (StatusEnum statusEnum1 : StatusEnum.values()) {
                                if (StringUtils.equals(statusEnum1.getCode(), value.toString())) {
                                    value = statusEnum1.getValue();
                                }
                            }
                        }
                        map.put(tableColumn.getColKey(), value);
                    }
                }
                result.add(map);
            }
        }
        return result;
    }

    /**
     * 获取动态表数据
     */
    public List<ApplyTemplateBizRange> getApplytemplateDimRange(Long templateId,Long datasetId,Long modelId){
        List<ApplyTemplateBizRange> results = new ArrayList<>(16);
        if(modelCacheHelper == null){
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        }
        //key 维度，value 视图id
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(datasetId);
        // Only enabled records become ranges.
        List<Map<String, Object>> dimRangeRecords = getDimRangeRecords(templateId,StatusEnum.ENABLE);

        for (Map<String, Object> dimRangeRecord : dimRangeRecords) {
            Map<String, List<Long>> map = new HashMap<>(16);
            ApplyTemplateBizRange range = new ApplyTemplateBizRange();
            for (Map.Entry<String, Object> entry : dimRangeRecord.entrySet()) {
                Object value = entry.getValue();
                String key = entry.getKey();
                //如果是过滤条件
                if (key.endsWith("_name")) {
                    //去掉多选框的默认前缀
                    String dimNumber = key.replace("entryentity_businessplan_", "").replace("_name","");
                    String[] splitValue = StringUtils.split(value.toString(), ",");
                    for (String val : splitValue) {
                        Long memberId = Long.parseLong(val);
                        dimNumber = dimNumber.substring(0, 1).toUpperCase() + dimNumber.substring(1);
                        // Ids that match no member are skipped. For a found member, the ids from
                        // getAllMembers are appended under the dimension, so two values can add
                        // the same id twice.
                        Member member = modelCacheHelper.getMember(dimNumber, dimViewMap.get(dimNumber), memberId);
                        if (member != null) {
                            List<Long> members = member.getAllMembers().stream().map(s -> s.getId()).collect(Collectors.toList());
                            List<Long> allmembers = map.computeIfAbsent(dimNumber, s -> new ArrayList<>(16));
                            allmembers.addAll(members);
                        }
                    }
                } else if(key.endsWith(FIELD_MAINBUDGETINFO)){
                    // A null value becomes an empty budget-sum field key.
                    String v = value == null ? "" : value.toString();
                    range.setBudgetSumFieldKey(v);
                } else if(key.endsWith(FIELD_BUSINESSPLANSHEET)){
                    String v = value == null ? "" : value.toString();
                    // "a,b" gives the keys [a, b]; an empty or null value gives a single empty
                    // key, not an empty list.
                    String[] split = v.split(",");
                    List<String> plankeys = new ArrayList<>(16);
                    for(String s:split){
                        plankeys.add(s);
                    }
                    range.setBizPlanKeys(plankeys);
                }
            }
            // Every record yields one range, even one with no member fields, whose member map is
            // then empty.
            range.setMembers(map);
            results.add(range);
        }
        return results;
    }

    /**
     * 维度成员Id 包含就返回
     */
    public List<ApplyTemplateBizRange> compareMemberId(List<ApplyTemplateBizRange> dimRange,String dimNumber,Long dimMemberId){
        // Returns the matching ranges in their input order; an empty input gives an empty list.
        List<ApplyTemplateBizRange> finds = new ArrayList<>(16);
        for(ApplyTemplateBizRange range:dimRange){
            Map<String, List<Long>> members = range.getMembers();
            // A range with no member restrictions at all never matches.
            if(members.isEmpty()){
                continue;
            }
            List<Long> memberids = members.get(dimNumber);
            if (memberids == null){
                // A range that has members but none for this dimension is not limited on this
                // dimension, so it matches and the remaining ranges are still checked.
                finds.add(range);
                continue;
            }
            // A dimension present with an empty id list matches nothing.
            if(memberids.isEmpty()){
                continue;
            }
            if(memberids.contains(dimMemberId)){
                finds.add(range);
            }
        }
        return finds;
    }


    /**
     * Builds a composite key by joining the two parts with "@", for example "100" and "Entity"
     * give "100@Entity".
     */
    public String getTemplateIdAndDimStr(String templateId,String dimstr){
        return templateId + "@" + dimstr;
    }

    /**
     * Reads the current request's user id and converts it to a Long for the modifier column.
     */
    private Long getUserId() {
        return IDUtils.toLong(RequestContext.get().getUserId());
    }
}
