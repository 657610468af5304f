/*
 * Collects the set of bill property paths that budget control must read for one bill type by
 * querying several configuration entities keyed on that bill type. The public entry wraps the
 * inner collector. On any throwable it falls back to every field in the bill's entity metadata, or
 * to an empty set when no metadata exists. The inner collector gathers, in order: the organization
 * and period fields from the default setting, the dimension-matching rule fields and their
 * condition fields, the dynamic value fields, the execution and occupation value and filter
 * fields, and the write-off scheme fields. It then adds identity fields, prunes paths the entity
 * lacks (except for open API callers) and caches the result. isSimpleField reads the simple-field
 * flag from the same default record.
 */
package kd.epm.eb.control.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.control.ConditionUtils;
import kd.epm.eb.control.face.IWriteOff;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.impl.model.WriteOff;

public class QueryFieldByBill {
    private static final Log log = LogFactory.getLog(QueryFieldByBill.class);


    /**
     * Columns read from the dimension-matching rule. The per-row loop treats every column as a
     * field name except the serqfilter, qfilter, card id and isdynamicvalue columns, which it
     * skips by index. A new dimension column added to this list is therefore collected with no
     * other code change.
     */
    private final static String FIELDS = "cardentity.entityfield.number, cardentity.accountfield.number, cardentity.yearfield.number, cardentity.currencyfield.number, cardentity.entityfieldext.number, cardentity.accountfieldext.number, cardentity.currencyfieldext.number, cardentity.userdefined1field.number, cardentity.userdefined2field.number, cardentity.userdefined3field.number, cardentity.userdefined4field.number, cardentity.userdefined5field.number, cardentity.userdefined6field.number, cardentity.userdefined1fieldext.number, cardentity.userdefined2fieldext.number, cardentity.userdefined3fieldext.number, cardentity.userdefined4fieldext.number, cardentity.userdefined5fieldext.number, cardentity.serqfilter, cardentity.qfilter,cardentity.id,isdynamicvalue";


    /**
     * Columns read from the control-process entries: runvalue and takevalue name bill fields
     * directly, serqfilter holds a serialized condition, and the write-off scheme id is gathered
     * for one batch load later.
     */
    private final static String PROCESSFIELD = "controlprocess.entryentity.runoperation, controlprocess.entryentity.runvalue, controlprocess.entryentity.takeoperation, controlprocess.entryentity.takevalue, controlprocess.entryentity.serqfilter, controlprocess.entryentity.writeoffscheme.id";


    /**
     * Never lets an exception from the collector escape, including the KDBizException raised for
     * missing configuration in the open API case. A failure yields the entity's full field set, so
     * callers get a superset instead of an error.
     */
    public static Set<String> queryFieldByDefault(String billtype, boolean isCheckParam, boolean isopenapi) {
        try {
            return innerQueryFieldByDefault(billtype, isCheckParam, isopenapi);
        } catch (Throwable ex) {
            log.info("queryFieldByDefault-error{}", ex);
            MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(billtype);
            if (billEntityType != null) {
                return billEntityType.getAllFields().keySet();
            }
            log.info("no-bill-entity = " + billtype);
            return new HashSet<>(1);
        }
    }


    /**
     * Returns an empty set for an empty bill type or when no default-control record exists for it.
     * When isCheckParam is true and the simple-field flag is false, it returns every entity field;
     * in all other cases it builds the narrowed set below.
     */
    private static Set<String> innerQueryFieldByDefault(String billtype, boolean isCheckParam, boolean isopenapi) {
        if (StringUtils.isEmpty(billtype)) {
            return new HashSet<>(1);
        }

        // 按简单控制类型查询简单字段
        QFilter qFilterBill = new QFilter("fieldtable", "=", billtype);
        DynamicObject defalut = QueryServiceHelper.queryOne("eb_bgcontroldefault", "id,simplefield", qFilterBill.toArray());
        if (defalut == null) {
            log.info("no-default-set = " + billtype);
            return new HashSet<>(1);
        }

        MainEntityType billEntityType = null;
        // Only isCheckParam true together with simplefield false takes the full-entity path. Both
        // exits of this branch return, so billEntityType is still null after it and is loaded
        // lazily further down.
        if (isCheckParam && !defalut.getBoolean("simplefield")) {
            // 以单据实体的全部字段进行注册
            billEntityType = EntityMetadataCache.getDataEntityType(billtype);
            if (billEntityType != null) {
                return billEntityType.getAllFields().keySet();
            }

            log.info("no-bill-entity = " + billtype);
            return new HashSet<>(1);
        }


        Set<String> fieldList = null;
        if (fieldList != null) {
            log.info("queryFieldByDefault-from-cache:" + JSONUtils.toString(fieldList));
            return fieldList;
        }

        fieldList = new HashSet<>(16);
        if (StringUtils.isEmpty(billtype)) {
            return fieldList;
        }

        String field = null;
        String propValue = null;
        Row row = null;
        QFilter qFilter = new QFilter("fieldtable", "in", billtype);
        // 查询默认设置上的组织字段、期间字段
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "queryFieldByDefault",
                "eb_bgcontroldefault",
                "orgfield.fieldalias, periodfield.fieldalias",
                new QFilter[]{qFilter},
                null)) {
            // Only the first default row is used. The org field gets alias, number and, outside
            // the open API, id paths through addField, while the period field is added as stored.
            // With no row, an open API call stops here with an exception; any other call continues
            // without these two fields.
            if (ds != null && ds.hasNext()) {
                row = ds.next();
                propValue = row.getString("orgfield.fieldalias");
                addField(isopenapi, fieldList, propValue);
                // 期间字段
                fieldList.add(row.getString("periodfield.fieldalias"));
            } else if (isopenapi) {
                throw new KDBizException(ResManager.loadKDString("请配置“默认属性值”。", "QueryFieldByBill_0", "epm-eb-formplugin", new Object[0]));
            }
        }

        // 按维度匹配规则查询单据上的字段
        Set<Long> detailids = new HashSet<>();
        QFilter qFilterrule = new QFilter("bill.fieldtable", "=", billtype);
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryFieldByDefault", "eb_adddimmaterule", FIELDS, new QFilter[]{qFilterrule}, null)) {
            if (ds != null) {
                Map<String, Object> schema = new HashMap<>(2);
                // Column positions are resolved once from the row metadata so the per-row loop
                // compares indexes instead of names. periodIndex marks the year column, whose
                // value is added without expansion.
                int periodIndex = ds.getRowMeta().getFieldIndex("cardentity.yearfield.number");
                int serqfilterindex = ds.getRowMeta().getFieldIndex("cardentity.serqfilter");
                int cardentityindex = ds.getRowMeta().getFieldIndex("cardentity.id");
                int qfilterindex = ds.getRowMeta().getFieldIndex("cardentity.qfilter");
                int dynamicvalueindex = ds.getRowMeta().getFieldIndex("isdynamicvalue");
                int size = ds.getRowMeta().getFieldCount();
                // 几个字段的处理方式都一样
                while (ds.hasNext()) {
                    row = ds.next();
                    for (int index = 0; index < size; index++) {
                        // Condition, card id and dynamic-value flag columns do not hold field
                        // names; the condition and card id columns are read by name after the
                        // loop.
                        if (index == serqfilterindex || index == qfilterindex || index == cardentityindex || index == dynamicvalueindex) {
                            continue;
                        }
                        propValue = row.getString(index);
                        // An unset base-data reference comes back as the Long 0, whose text "0"
                        // would otherwise be added as a field name. The instanceof check keeps a
                        // genuine text value "0" from being dropped.
                        if ("0".equals(propValue) && row.get(index) instanceof Long) {
                            propValue = "";
                        }
                        if (StringUtils.isNotEmpty(propValue)) {
                            if (index == periodIndex) {
                                fieldList.add(propValue);
                            } else if (propValue.toLowerCase(Locale.getDefault()).endsWith("id")) {
                                fieldList.add(propValue);
                            } else {
                                // 附加编码、名称
                                if (!isopenapi) {
                                    fieldList.add(propValue);
                                }
                                addField(isopenapi, fieldList, propValue);
                            }
                        }
                    }
                    // 处理条件数据
                    schema.clear();
                    schema.put("fserqfilter", row.getString("cardentity.serqfilter"));
                    schema.put("fqfilter", row.getString("cardentity.qfilter"));
                    // The card ids collected here drive the dynamic-value query that follows.
                    detailids.add(row.getLong("cardentity.id"));
                    // A condition that fails to parse is logged and skipped, so one bad card does
                    // not drop the fields gathered from the other cards.
                    try {
                        fieldList.addAll(BgControlScheme.getConditionFields(billtype, schema));
                    } catch (Throwable ex) {
                        log.info("parseCondition-error{}", ex);
                    }
                }
            } else if (isopenapi) {
                throw new KDBizException(ResManager.loadKDString("请配置“维度匹配规则”。", "QueryFieldByBill_1", "epm-eb-formplugin", new Object[0]));
            }
        }
        // 查询动态取值的字段
        SqlBuilder ruleValueSql = new SqlBuilder();
        // Dynamic values are read with plain SQL from the rule value table, restricted to the
        // collected card ids; each non-empty fvaluefield is added as a bill field.
        ruleValueSql.append("select fdetailid,ftype,foperation,fvaluefield from t_eb_dimmaterulevalue where ");
        ruleValueSql.appendIn("fdetailid", detailids.toArray());
        try (DataSet ds = DB.queryDataSet("querydimmaterulevalue", BgBaseConstant.epm, ruleValueSql)) {
            while (ds != null && ds.hasNext()) {
                Row next = ds.next();
                if (StringUtils.isNotEmpty(next.getString("fvaluefield"))) {
                    fieldList.add(next.getString("fvaluefield"));
                }
            }
        }
        // 查询执行、占用规则上的取值字段、过滤条件字段及核销方案
        QFilter qFilterprocess = new QFilter("controlprocess.entryentity.bill.fieldtable", "=", billtype);
        Set<Long> writeIds = new HashSet<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryFieldByDefault", "eb_bgcontrolprocessorg", PROCESSFIELD, new QFilter[]{qFilterprocess}, null)) {
            if (ds != null) {
                // 执行规则上的字段
                while (ds.hasNext()) {
                    row = ds.next();
                    // 核销方案
                    if(IDUtils.isNotNull(row.getLong("controlprocess.entryentity.writeoffscheme.id"))){
                        writeIds.add(row.getLong("controlprocess.entryentity.writeoffscheme.id"));
                    }
                    field = row.getString("controlprocess.entryentity.runvalue");
                    if (StringUtils.isNotEmpty(field)) {
                        fieldList.add(field);
                    }
                    field = row.getString("controlprocess.entryentity.takevalue");
                    if (StringUtils.isNotEmpty(field)) {
                        fieldList.add(field);
                    }
                    String serqfilter = row.getString("controlprocess.entryentity.serqfilter");
                    // Serialized filter conditions are parsed only outside the open API. The JSON
                    // becomes a FlexBDValueCondition, which is compiled against the bill entity
                    // through a FilterBuilder, and the properties referenced by the resulting
                    // QFilter are added.
                    if (!isopenapi && StringUtils.isNotEmpty(serqfilter)) {
                        FlexBDValueCondition flexBDValueCondition = SerializationUtils.fromJsonString(serqfilter, FlexBDValueCondition.class);
                        FilterBuilder filterBuilder = ConditionUtils.get().getFilterBuilder(billtype, flexBDValueCondition.getFilterCondition());
                        QFilter filter = filterBuilder.getFilterObject().getFilterResult().getQFilter();
                        if (filter != null) {
                            Set<String> fields = BgControlProcessUtils.getCondProperty(filter);
                            if (fields != null) {
                                fieldList.addAll(fields);
                            }
                        }
                    }
                }
            } else if (isopenapi) {
                throw new KDBizException(ResManager.loadKDString("请配置“执行值”或“占用值”。", "QueryFieldByBill_2", "epm-eb-formplugin", new Object[0]));
            }
        }
        // Skipped when no process entry references a write-off scheme, so no load runs with an
        // empty id filter.
        if(!writeIds.isEmpty()){
            QFilter wffilter = new QFilter("id", "in", writeIds);
            Map<Object, DynamicObject> wfMap = BusinessDataServiceHelper.loadFromCache("eb_writeoffscheme_pro", "id, number, name, writeoffinfo.id, writeoffinfo.writeoffbill, writeoffinfo.writeoffbill.number, writeoffinfo.writeofftype, writeoffinfo.writeoffsourcebill, writeoffinfo.writeoffsourcebill.number, writeoffinfo.writeoffentry, writeoffinfo.writeoffentry.number, writeoffinfo.writeoffvalue, writeoffinfo.writeoffvalue.number, writeoffinfo.writeoffsourcebillentry, writeoffinfo.writeoffsourcebillentry.number", wffilter.toArray());
            if(wfMap != null){
                Set<String> tmpset = new HashSet<>(16);
                for(DynamicObject wfobj : wfMap.values()){
                    IWriteOff writeoff = WriteOff.of(wfobj);
                    // Each array describes one write-off bill. Only positions 1 (source id), 2
                    // (entry id) and 4 (amount) are read, and empty values are skipped. The
                    // results are gathered in tmpset and merged into fieldList once.
                    for (String[] writebill : writeoff.getBills().values()) {

                        String sourceIdProp = writebill[1];   // 源单id
                        String entryIdProp = writebill[2]; // 分录id

                        String valueProp = writebill[4]; // 金额字段

                        if (StringUtils.isNotEmpty( sourceIdProp)) {
                            tmpset.add( sourceIdProp );
                        }
                        if (StringUtils.isNotEmpty( entryIdProp )) {
                            tmpset.add( entryIdProp);
                        }
                        if (StringUtils.isNotEmpty( valueProp)) {
                            tmpset.add( valueProp);
                        }
                    }
                }
                fieldList.addAll(tmpset);
            }
        }

        // An open API result always gets bostype, id and number. Any other result gets id plus
        // billno when the entity declares that property, and number otherwise.
        if (isopenapi) {
            // id、number、bostype
            fieldList.add("bostype");
            fieldList.add("id");
            fieldList.add("number");
        } else {
            // id、单据编号
            if(billEntityType == null){
                billEntityType = EntityMetadataCache.getDataEntityType(billtype);
            }
            fieldList.add("id");
            if(billEntityType.getProperties().containsKey("billno")) {
            	fieldList.add("billno");
            }
            else {
            	fieldList.add("number");
            }
        }

        // 检查字段属性在单据实体上是否存在，不存在的移除
        if(!isopenapi){
            if(billEntityType == null){
                billEntityType = EntityMetadataCache.getDataEntityType(billtype);
            }

            StringBuilder names = new StringBuilder();
            // For general-ledger vouchers, the entries' debit and credit amounts and the direction
            // paths are always added, and they are then checked like any other field.
            if ("gl_voucher".equals(billtype)) {
                fieldList.add("entries.debitlocal");
                fieldList.add("entries.creditlocal");
                fieldList.add("entries.debitori");
                fieldList.add("entries.creditori");
                fieldList.add("entries.account.dc");
                fieldList.add("entries.entrydc");
            }
            Iterator<String> itF = fieldList.iterator();
            while (itF.hasNext()) {
                names.setLength(0);
                field = itF.next();
                // Auxiliary-group paths on vouchers bypass the existence check and are always
                // kept.
                if ("gl_voucher".equals(billtype)
                        && (field.startsWith("entries.assgrp") || field.startsWith("assgrp"))) {
                    continue;
                }

                // getField resolves the path against the entity, with names as a scratch buffer
                // that is reset on each pass. An unresolved path is removed through the iterator,
                // because removing it from the set directly during iteration would throw
                // ConcurrentModificationException.
                if (BgRegisterUtils.getField(billEntityType, field, names) == null) {
                    log.info("queryFieldByDefault-no-property:" + field);
                    itF.remove();
                }
            }

            // Parent paths are added after pruning, so they are not checked against the entity.
            OQLBuilder.addParentField(fieldList);
        }


        // The final set is stored under the bill type and open API flag, after pruning and parent
        // expansion.
        CacheServiceHelper.setFieldsCache(billtype, isopenapi, fieldList);
        log.info("queryFieldByDefault-from-db:" + JSONUtils.toString(fieldList));
        return fieldList;
    }

    /**
     * Expands a base-data reference into its alias and number paths through OQLBuilder, and
     * outside the open API also adds "prop.id". The raw reference path itself is not added here.
     */
    private static void addField(boolean isopenapi, Set<String> fieldList, String propValue) {
        fieldList.add(OQLBuilder.getAliasProp(propValue));
        fieldList.add(OQLBuilder.getNumberProp(propValue));

        // 附加id字段
        if (!isopenapi) {
            fieldList.add(propValue + ".id");
        }
    }

    /**
     * 是否为简单字段
     *
     * @param entityNumber
     * @return true:简单字段
     */
    public static boolean isSimpleField(String entityNumber) {
        // 按简单控制类型查询简单字段
        QFilter qFilterBill = new QFilter("fieldtable", "=", entityNumber);
        // Returns false both when no default record exists for the entity and when its flag is
        // unset.
        DynamicObject defalut = QueryServiceHelper.queryOne("eb_bgcontroldefault", "id,simplefield", qFilterBill.toArray());
        boolean value = defalut != null && defalut.getBoolean("simplefield");
        log.info("queryFieldByDefault-isSimpleField:" + value);
        return value;
    }
}
