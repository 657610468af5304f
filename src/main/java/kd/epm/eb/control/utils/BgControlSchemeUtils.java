/*
 * Loads the budget control schemes set up for one bill entity and groups them for checking. The
 * full query method first finds the rule groups bound to the entity, then fetches the rule rows
 * for those groups that match the models in the control data, and keeps only rows valid at the
 * business time unless it is in batch mode. For dynamic-value rules it also loads value fields,
 * process base data, source groups and write-off schemes, and attaches them to each
 * BgControlScheme. The result maps each group id, in group-number order, to its schemes sorted by
 * priority. The two shorter overloads fill in defaults and delegate.
 */
package kd.epm.eb.control.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.impl.model.BgControlSchemeValueField;
import kd.epm.eb.control.impl.model.WriteOff;

public class BgControlSchemeUtils {

    /**
     * Written to only when a dynamic-value scheme's write-off id is not found in the write-off
     * map.
     */
    private static final Log log = LogFactory.getLog(BgControlSchemeUtils.class);


    /**
     * 查控制方案
     */
    public static Map<String, Collection<BgControlScheme>> query(BgControlData controlData, String entityNumber,Boolean checkEmpty){
        // Passes isBatch as false, so the validity-time filter on the business time is applied.
        return query(controlData, entityNumber, false,checkEmpty);
    }


    /**
     * 查控制方案
     * @param isBatch 是否批量回写，是则不过滤有效期
     * @param checkEmpty 是否检查无映射关系，无映射关系的维度是否生效
     */
    public static Map<String, Collection<BgControlScheme>> query(BgControlData controlData, String entityNumber, boolean isBatch,Boolean checkEmpty){
        // Passes isQueryAll as false, so only groups with the enabled status are read.
        return query(controlData, entityNumber, isBatch, false,checkEmpty);
    }

    /**
     * 查控制方案
     * @param isBatch 是否批量回写，是则不过滤有效期
     * @param checkEmpty 是否检查无映射关系，无映射关系的维度是否生效
     * @param isQueryAll 是否查所有的规则，不论方案组状态
     */
    public static Map<String, Collection<BgControlScheme>> query(BgControlData controlData, String entityNumber, boolean isBatch, boolean isQueryAll, Boolean checkEmpty){
        Map<String, Collection<BgControlScheme>> controlSchemes = new HashMap<>(10);
        // A missing entity number, missing control data or no business models gives an empty map
        // with no database access.
        if(StringUtils.isEmpty(entityNumber) || controlData == null || controlData.getBizModels() == null || controlData.getBizModels().isEmpty()){
            return controlSchemes;
        }

        //先查该表单有效组
        SqlBuilder groupSql = new SqlBuilder();
        groupSql.append("select g.fid")
                .append(" from t_eb_dimmaterulegroup g inner join t_eb_structofbill b on g.fbill = b.fid")
                .append(" where")
                .append(" b.fnumber = ?", entityNumber);
        if(!isQueryAll){
            groupSql.append(" and g.fstatus = ?", '1'); // 方案启用
        }
        groupSql.append(" order by g.fnumber");

        // A LinkedHashSet keeps the group ids in the "order by g.fnumber" sequence. The final loop
        // uses this order to arrange the output.
        Set<Long> groupIds = new LinkedHashSet<>(10);
        try (DataSet ds = DB.queryDataSet("queryControlSchemaEntry", BgBaseConstant.epm, groupSql)) {
            if (ds != null) {
                ds.forEach(f -> groupIds.add(f.getLong("fid")));
            }
        }

        // When no group is found, the missing mapping is reported through ControlException only if
        // checkEmpty is set. In every case the method then returns an empty map.
        if(groupIds.isEmpty()){
            if( checkEmpty ) {
                ControlException.notDimensionMappings(entityNumber);
            }
            return controlSchemes;
        }
        // Data that is not multi-control may match only one group. If two or more groups are
        // found, the error is reported and no schemes are returned.
        if(!controlData.isMultiControl() && groupIds.size() > 1 ){
            ControlException.errorMoreGroup(entityNumber);
            return controlSchemes;
        }


        //查询方案明细
        Set<Long> modelIds = new HashSet<>(controlData.getBizModels().size());
        Set<Long> busModelIds = new HashSet<>(controlData.getBizModels().size());
        for (BizModel bizModel : controlData.getBizModels().values()) {
            modelIds.add(bizModel.getId());
            // A model with no control business model adds 0L, so the IN filter on t.fbussmodelid
            // matches rows stored with 0.
            if (bizModel.getControlBusModelId() == null) {
                busModelIds.add(0L);
            } else {
                busModelIds.add(bizModel.getControlBusModelId());
            }
        }

        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select g.fisonlycheck, t.fisonlycontrolsuit, g.fnumber groupnumber, g.fbill,g.fisdynamicvalue, t.fid, t.fwriteoffschemeid, t.fmodelid, t.fdetailid, t.fbillid, t.fnumber, t.fbussmodelid,")
                .append("t.feffectivetime,t.finvalidtime,")
                .append("t.fentryfieldid, t.faccountfieldid, t.fyearfieldid, t.fcurrencyfieldid, t.fchangetypefield, t.fmetricfield, ")
                .append("t.fuserdefined1fieldid, t.fuserdefined2fieldid, t.fuserdefined3fieldid, t.fuserdefined4fieldid, t.fuserdefined5fieldid, t.fuserdefined6fieldid, ")
                .append("t.fentryfieldextid, t.faccountfieldextid, t.fcurrencyfieldextid, t.fchangetypefieldextid, ")
                .append("t.fuserdefined1fieldextid, t.fuserdefined2fieldextid, t.fuserdefined3fieldextid, t.fuserdefined4fieldextid, t.fuserdefined5fieldextid, t.fuserdefined6fieldextid, ")
                .append("t.fentrydimsionmapid, t.faccountdimsionmapid, t.fcurrencydimsionmapid, t.fchangetypedimsionmapid, ")
                .append("t.fuserdefined1dimsionmapid, t.fuserdefined2dimsionmapid, t.fuserdefined3dimsionmapid, t.fuserdefined4dimsionmapid, t.fuserdefined5dimsionmapid, t.fuserdefined6dimsionmapid, t.fuserdefineddimid1, t.fuserdefineddimid2, t.fuserdefineddimid3, t.fuserdefineddimid4, t.fuserdefineddimid5, t.fuserdefineddimid6, ")
                .append("t.fqfilter,t.fserqfilter, t.fpriority")
                .append(" from t_eb_dimmaterulebill t")
                .append(" inner join t_eb_dimmaterulegroup g on g.fid = t.fid")
                .append(" inner join t_eb_structofbill b on g.fbill = b.fid ")
                .append(" where ")
                .append(" b.fnumber = ?", entityNumber)
                .appendIn(" and g.fid", groupIds.toArray())
                .appendIn(" and t.fbussmodelid", busModelIds.toArray())
                .appendIn(" and t.fmodelid", modelIds.toArray());
        // In non-batch mode a rule is kept only when its effective time is at or before the
        // business time, and its invalid time is empty or at or after it. For example, a rule with
        // effective time T1 and invalid time T2 is kept only when T1 ≤ bizTime ≤ T2.
        if(!isBatch) {
            sqlBuilder.append(" and t.feffectivetime <= ?", controlData.getBizTime());
            sqlBuilder.append(" and (t.finvalidtime is null or t.finvalidtime >= ?)", controlData.getBizTime());
        }

        List<Map<String, Object>> schemas = null;
        try (DataSet schemaDs = DB.queryDataSet("queryControlSchemaEntry", BgBaseConstant.epm, sqlBuilder)) {
            schemas = CommonServiceHelper.transDataSet(schemaDs);
        }

        //控制维度
        if(schemas.isEmpty() && checkEmpty && groupIds.size() > 0){
            DynamicObject[] groups = BusinessDataServiceHelper.load(groupIds.toArray(), BusinessDataServiceHelper.newDynamicObject("eb_adddimmaterule").getDynamicObjectType());
            if(groups != null && groups.length > 0){
                String s1 = Arrays.stream(groups).map(k -> k.getString("name")).collect(Collectors.joining("、"));
                String s2 = controlData.getBizModels().values().stream().map(k -> k.getName()).collect(Collectors.joining("、"));
                ControlException.notDimensionMappings1(s1, s2);
            }
        }


        Map<String, List<Map<String, Object>>> controlValueMap = new HashMap<>();
        Map<String, Set<Long>> processMap = new HashMap<>();
        Map<String, Set<Long>> sourceGroupMap = new HashMap<>();

        // Only dynamic-value rows take part. detailids drives the value and process queries, and
        // groupids (the rows' fid) drives the source-group query. With no dynamic rows, the three
        // extra queries are skipped and their maps stay empty.
        List<Long> detailids = schemas.stream().filter(f -> BgControlScheme.isDynamicvalue(f)).map(k -> IDUtils.toLong(k.get("fdetailid"))).collect(Collectors.toList());
        List<Long> groupids = schemas.stream().filter(f -> BgControlScheme.isDynamicvalue(f)).map(k -> IDUtils.toLong(k.get("fid"))).collect(Collectors.toList());

        if(!detailids.isEmpty()){
            //控制动态值
            SqlBuilder ruleValueSql = new SqlBuilder();
            ruleValueSql.append("select fdetailid,ftype,foperation,fvaluefield from t_eb_dimmaterulevalue where ");
            ruleValueSql.appendIn("fdetailid",detailids.toArray());
            try (DataSet valueDs = DB.queryDataSet("querydimmaterulevalue",BgBaseConstant.epm ,ruleValueSql)) {
                if (valueDs != null) {
                    List<Map<String, Object>> controlValues = CommonServiceHelper.transDataSet(valueDs);
                    // Grouped under the string form of fdetailid. This matches detailId, which is
                    // built with String.valueOf in the scheme loop.
                    controlValueMap = controlValues.stream()
                            .collect(Collectors.groupingBy(k -> String.valueOf(k.get("fdetailid"))));
                }
            }

            //执行效率分页的基础资料
            SqlBuilder processSql = new SqlBuilder();
            processSql.append("select fid,fbasedataid from t_eb_dimmateruleprc where ");
            processSql.appendIn("fid", detailids.toArray());
            try (DataSet processDs = DB.queryDataSet("querydimmateruleprocess", BgBaseConstant.epm, processSql)) {
                while (processDs != null && processDs.hasNext()) {
                    Row row = processDs.next();
                    // Collects the process base-data ids for each rule detail id. Duplicates fold
                    // into the set.
                    processMap.computeIfAbsent(row.getString("fid"), f -> new HashSet<>(10)).add(row.getLong("fbasedataid"));
                }
            }

            //数据来源分组
            SqlBuilder sourcegroupSql = new SqlBuilder();
            sourcegroupSql.append("select fid,fbasedataid from t_eb_dimmaterulesrc where ");
            sourcegroupSql.appendIn("fid", groupids.toArray());
            try (DataSet sourceDs = DB.queryDataSet("querydimmateruleprocess", BgBaseConstant.epm, sourcegroupSql)) {
                while (sourceDs != null && sourceDs.hasNext()) {
                    Row row = sourceDs.next();
                    // Collects the source base-data ids for each group id. They are looked up
                    // later by the scheme's group id as a string.
                    sourceGroupMap.computeIfAbsent(row.getString("fid"), f -> new HashSet<>(10)).add(row.getLong("fbasedataid"));
                }
            }
        }


        BgControlScheme controlScheme = null;
        if (schemas != null) {
            // Write-off scheme ids are first gathered as keys with null values. One cached load
            // then fills them in, so each id is fetched once however many schemes share it.
            Map<Long, DynamicObject> writeoffObj = new HashMap<>();
            for (Map<String, Object> schema : schemas) {
                String detailId = String.valueOf(schema.get("fdetailid"));
                BgControlLogUtils.infoThread(controlData.getStats(), true, () -> "schema = " + JSONUtils.toString(schema));

                // The row's fmodelid and fbussmodelid build the key into the control data's
                // business models. A row with no matching model is logged and skipped, so it
                // yields no scheme.
                Long key = BizModel.getKey(IDUtils.toLong(schema.get("fmodelid")), IDUtils.toLong(schema.get("fbussmodelid")));
                BizModel bizModel = controlData.getBizModels().get(key);
                if (bizModel == null) {
                    BgControlLogUtils.info(controlData.getStats(), true, "schema-nofound-bizmodel=" + key);
                    continue;
                }
                controlScheme = new BgControlScheme(entityNumber, bizModel, schema, controlData.getStats());

                boolean isdynamicvalue = controlScheme.isDynamicvalue();
                if (isdynamicvalue) {
                    if (controlValueMap != null && controlValueMap.containsKey(detailId)) {
                        List<Map<String, Object>> controlValues = controlValueMap.get(detailId);
                        BgControlSchemeValueField controlSchemeValueField = new BgControlSchemeValueField();
                        for (Map<String, Object> controlValue : controlValues) {
                            // Each value row's ftype is a numeric string, and it is used as the
                            // index into BillFieldTypeEmum. The row's operation and value field
                            // are added with it.
                            controlSchemeValueField.addFromControlProcess(BillFieldTypeEmum.getBillFieldTypeEmumByIndex(Integer.parseInt((String) controlValue.get("ftype"))),
                                    (String) controlValue.get("foperation"), (String) controlValue.get("fvaluefield"));
                        }
                        controlScheme.setControlSchemeValueField(controlSchemeValueField.getValueFields());
                    }
                    // Only dynamic-value schemes register their write-off id. A null or empty id,
                    // as judged by IDUtils, is left out.
                    Long writeid = controlScheme.getWriteoffSchemeId();
                    if (IDUtils.isNotNull(writeid)) {
                        writeoffObj.put(writeid, null);
                    }

                    //设置执行效率分页的基础资料
                    controlScheme.setProcessIds(processMap.get(detailId));
                    //设置数据来源
                    controlScheme.setSourceGroups(sourceGroupMap.get(String.valueOf(controlScheme.getGroupId())));
                }
                // The schemes are bucketed under getSchemeKey(). The final step reads these
                // buckets back by the group id string, so only buckets whose key equals a found
                // group id reach the result.
                controlSchemes.computeIfAbsent(controlScheme.getSchemeKey(), f -> new ArrayList<>(10)).add(controlScheme);
            }

            //查询核销方案
            if (!writeoffObj.isEmpty()) {
                // 查询出核销方案对应的实体，字段需与 WriteOff.of 读取的一致
                Map<Object, DynamicObject> maps = BusinessDataServiceHelper.loadFromCache("eb_writeoffscheme_pro",
                        "id, number, name, writeoffinfo.id, writeoffinfo.writeoffbill, writeoffinfo.writeoffbill.number, writeoffinfo.writeofftype, writeoffinfo.writeoffsourcebill, writeoffinfo.writeoffsourcebill.number, writeoffinfo.writeoffentry, writeoffinfo.writeoffentry.number, writeoffinfo.writeoffvalue, writeoffinfo.writeoffvalue.number, writeoffinfo.writeoffsourcebillentry, writeoffinfo.writeoffsourcebillentry.number",
                        new QFilter("id", "in", new HashSet<>(writeoffObj.keySet())).toArray());

                if (maps != null) {
                    for (DynamicObject obj : maps.values()) {
                        // Each loaded write-off object is stored under its own id, replacing the
                        // null placeholder.
                        writeoffObj.put(obj.getLong("id"), obj);
                    }
                }
                // Runs after every scheme is built, because write-off objects are only known once
                // all ids have been gathered and loaded together.
                for (Collection<BgControlScheme> schemeCol : controlSchemes.values()) {
                    if (schemeCol == null) {
                        continue;
                    }
                    for (BgControlScheme _controlScheme : schemeCol) {
                        boolean isdynamicvalue = _controlScheme.isDynamicvalue();
                        Long writeoffid = _controlScheme.getWriteoffSchemeId();
                        if (isdynamicvalue && IDUtils.isNotNull(writeoffid)) {
                            if (!writeoffObj.containsKey(writeoffid)) {
                                log.info("query-writeoff-no-found: " + writeoffid);
                                continue;
                            }
                            _controlScheme.setWriteOff(WriteOff.of(writeoffObj.get(writeoffid)));
                        }
                    }
                }
            }
        } else {
            BgControlLogUtils.info(controlData.getStats(), true, "schemas is null.");
        }

        //按组顺序输出，组内按优先级排序，无方案的组放空列表
        Map<String, Collection<BgControlScheme>> _controlSchemes = new LinkedHashMap<>(10);
        // Example: groups 101, 102 and 103, where 101 holds schemes with priorities 3 and 1. The
        // output is {101:[p1, p3], 102:[], 103:[]}, so every found group appears even when it has
        // no schemes.
        for (Long groupId : groupIds) {
            Collection<BgControlScheme> schemes = controlSchemes.get(String.valueOf(groupId));
            if (schemes != null) {
                ((List<BgControlScheme>) schemes).sort(Comparator.comparingInt(BgControlScheme::getPriority));
                _controlSchemes.put(String.valueOf(groupId), schemes);
            } else {
                _controlSchemes.put(String.valueOf(groupId), new ArrayList<>(1));
            }
        }

        return _controlSchemes;
    }
}
