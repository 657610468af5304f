/*
 * Builds the select-field list and the filter used to load one business bill for budget control.
 * builder() first calls clear(), looks up the scheme's biz model and checks that org, account and
 * currency fields are set. For each dimension it then derives the base, number and name paths,
 * records them in props under the key constants (extension paths also go into extProps), and
 * gathers every path in an ordered set that is joined into fields. It then adds apply fields,
 * entry id and seq paths, voucher direction fields, and an id filter plus the scheme filter in
 * builder. Callers read the results through the getters after builder() returns; static helpers
 * derive number, name and parent paths.
 */
package kd.epm.eb.control.utils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;
import lombok.Getter;

/*
 *  查询字段构造器
 */
public class OQLBuilder {

    // 组织属性
    public static final String orgUnit = "orgUnit";

    /**
     * Keys into props: the Num and Alias variants hold the number and name paths derived from the
     * base org path.
     */
    public static final String orgUnitNum = "orgUnitNum";

    public static final String orgUnitAlias = "orgUnitAlias";

    // 核算项目属性
    public static final String bizItem = "bizItem";

    public static final String bizItemNum = "bizItemNum";

    public static final String bizItemAlias = "bizItemAlias";

    // 期间属性
    public static final String bizTime = "bizTime";

    // 币种
    public static final String currency = "currency";

    public static final String currencyNum = "currencyNum";

    public static final String currencyAlias = "currencyAlias";

    // 变动类型属性
    public static final String changeType = "changeType";

    public static final String changeTypeNum = "changeTypeNum";

    public static final String changeTypeAlias = "changeTypeAlias";

    // 借贷方向属性
    public static final String entry_account_dc = "entry_account_dc";

    /**
     * Key for the voucher entry's own debit/credit path, filled only for gl_voucher.
     */
    public static final String entry_dc = "entrydc";

    // 明细行Id属性
    public static final String entryId_prop = "entryProp";

    /**
     * Key for the entry seq path that builder derives from a dotted apply field.
     */
    public static final String entrySeq_prop = "entrySeqProp";

    // 属性后缀
    public static final String Num = "Num";

    public static final String Alias = "Alias";

    public static final String Ext = "Ext";

    /**
     * select字段
     */
    @Getter
    private String fields = null;

    /**
     * 过滤条件
     */
    @Getter
    private QFBuilder builder = new QFBuilder();

    /**
     * 属性集合
     */
    @Getter
    private Map<String, String> props = new LinkedHashMap<>();

    /**
     * 扩展属性集合
     */
    @Getter
    private Set<String> extProps = new HashSet<>(32);

    /**
     * Entry id path taken from a dotted apply field; it stays null when no apply field contains a
     * dot after its first character.
     */
    @Getter
    private String entryProp = null;

    /**
     * Entry seq path built from the same apply field as entryProp; it is read through
     * getEntryPropSeq.
     */
    private String entrySeq = null;

    public String getEntryPropSeq() {
        return entrySeq;
    }

    /**
     * entryProp and entrySeq are reset here too, so values from an earlier build do not survive
     * into the next one.
     */
    public void clear() {
        fields = null;
        entryProp = null;
        entrySeq = null;
        // builder keeps this filter builder across calls, so without the clear the id filters of
        // earlier builds would pile up.
        getBuilder().clear();
        getProps().clear();
        getExtProps().clear();
    }

    /**
     * 构造BgControlShceme查询字段，过滤条件
     *
     * @param hasApplyField 是否需要申请字段
     */
    public void builder(IControlParameter parameter, final String entityNumber, BgControlData controlData,
            BgControlScheme schema, boolean hasApplyField) {

        // This return happens before clear(), so fields, props and filters from an earlier build
        // remain unchanged.
        if (parameter == null || StringUtils.isEmpty(entityNumber) || controlData == null
                || controlData.getBizModels() == null || schema == null) {
            return;
        }

        clear();

        // The biz model is looked up by the scheme's model key; it is used below only to decide
        // whether change-type fields are read.
        BizModel bizModel = controlData.getBizModels().get(schema.getBizModelKey());

        if (bizModel == null) {
            ControlException.errorBizModel();
            // This return stops the build only if errorBizModel returns normally.
            return;
        }

        // 1 判断组织/科目/币种是否为空
        StringBuilder checkStr = new StringBuilder();
        // Missing org, account and currency fields are collected into one comma-separated message,
        // so a single report names all of them.
        if (StringUtils.isEmpty(schema.getOrgUnitFields())) {
            checkStr.append(ResManager.loadKDString("组织", "OQLBuilder_0", "epm-eb-business", new Object[0])).append((','));
        }
        if (StringUtils.isEmpty(schema.getAccountFields())) {
            checkStr.append(ResManager.loadKDString("科目", "OQLBuilder_1", "epm-eb-business", new Object[0])).append((','));
        }
        if (StringUtils.isEmpty(schema.getCurrencyFields())) {
            checkStr.append(ResManager.loadKDString("币种", "OQLBuilder_2", "epm-eb-business", new Object[0])).append((','));
        }
        if (checkStr.length() > 0) {
            ControlException.propValueIsNull(checkStr.toString());
        }

        // 2 取出基本属性字段
        Set<String> select = new LinkedHashSet<>(128);
        select.add("id");// 单据ID
        select.add(parameter.getBizUtils().getBillNumberField(entityNumber));// 单据编号
        // a.组织
        String prop_org = getProp(schema.getOrgUnitFields());
        String prop_orgNumber = getNumberProp(
                ResManager.loadKDString("组织", "OQLBuilder_0", "epm-eb-business", new Object[0]),
                prop_org);
        String prop_orgAlias = getAliasProp(
                ResManager.loadKDString("组织", "OQLBuilder_0", "epm-eb-business", new Object[0]),
                prop_org);
        select.add(prop_org);
        select.add(prop_orgNumber);
        select.add(prop_orgAlias);
        getProps().put(orgUnit, prop_org);
        getProps().put(orgUnitNum, prop_orgNumber);
        getProps().put(orgUnitAlias, prop_orgAlias);
        // b.组织扩展
        String prop_org_ext = schema.getOrgUnitExtFields();
        if (StringUtils.isNotEmpty(prop_org_ext)) {
            String prop_org_extNumber = getNumberProp(ResManager.loadKDString("组织", "OQLBuilder_0", "epm-eb-business", new Object[0]),
                    prop_org_ext);
            String prop_org_extAlias = getAliasProp(ResManager.loadKDString("组织", "OQLBuilder_0", "epm-eb-business", new Object[0]),
                    prop_org_ext);
            select.add(prop_org_ext);
            select.add(prop_org_extNumber);
            select.add(prop_org_extAlias);
            // Extension keys are literal strings built from the base key names with an Ext suffix.
            getProps().put("orgUnitExt", prop_org_ext);
            getProps().put("orgUnitNumExt", prop_org_extNumber);
            getProps().put("orgUnitAliasExt", prop_org_extAlias);
            getExtProps().add(prop_org_ext);
            getExtProps().add(prop_org_extNumber);
            getExtProps().add(prop_org_extAlias);
        }
        // c.科目
        String prop_bizItem = getProp(schema.getAccountFields());
        String prop_bizItemNumber = getNumberProp(
                ResManager.loadKDString("科目", "OQLBuilder_1", "epm-eb-business", new Object[0]),
                prop_bizItem);
        String prop_bizItemAlias = getAliasProp(
                ResManager.loadKDString("科目", "OQLBuilder_1", "epm-eb-business", new Object[0]),
                prop_bizItem);
        select.add(prop_bizItem);
        select.add(prop_bizItemNumber);
        select.add(prop_bizItemAlias);
        getProps().put(bizItem, prop_bizItem);
        getProps().put(bizItemNum, prop_bizItemNumber);
        getProps().put(bizItemAlias, prop_bizItemAlias);
        // d.科目扩展
        String prop_bizItem_ext = schema.getAccountExtFields();
        if (StringUtils.isNotEmpty(prop_bizItem_ext)) {
            String prop_bizItemNumber_ext = getNumberProp(ResManager.loadKDString("科目", "OQLBuilder_1", "epm-eb-business", new Object[0]),
                    prop_bizItem_ext);
            String prop_bizItemAlias_ext = getAliasProp(ResManager.loadKDString("科目", "OQLBuilder_1", "epm-eb-business", new Object[0]),
                    prop_bizItem_ext);
            select.add(prop_bizItem_ext);
            select.add(prop_bizItemNumber_ext);
            select.add(prop_bizItemAlias_ext);
            getProps().put("bizItemExt", prop_bizItem_ext);
            getProps().put("bizItemNumExt", prop_bizItemNumber_ext);
            getProps().put("bizItemAliasExt", prop_bizItemAlias_ext);
            getExtProps().add(prop_bizItem_ext);
            getExtProps().add(prop_bizItemNumber_ext);
            getExtProps().add(prop_bizItemAlias_ext);
        }
        // e.币种
        String prop_currency = getProp(schema.getCurrencyFields());
        String prop_currencyNumber = getNumberProp(
                ResManager.loadKDString("币种", "OQLBuilder_2", "epm-eb-business", new Object[0]),
                prop_currency);
        String prop_currencyAlias = getAliasProp(
                ResManager.loadKDString("币种", "OQLBuilder_2", "epm-eb-business", new Object[0]),
                prop_currency);
        select.add(prop_currency);
        select.add(prop_currencyNumber);
        select.add(prop_currencyAlias);
        getProps().put(currency, prop_currency);
        getProps().put(currencyNum, prop_currencyNumber);
        getProps().put(currencyAlias, prop_currencyAlias);
        // f.币种扩展
        String prop_currency_ext = schema.getCurrencyExtFields();
        if (StringUtils.isNotEmpty(prop_currency_ext)) {
            String prop_currencyNumber_ext = getNumberProp(ResManager.loadKDString("币种", "OQLBuilder_2", "epm-eb-business", new Object[0]),
                    prop_currency_ext);
            String prop_currencyAlias_ext = getAliasProp(ResManager.loadKDString("币种", "OQLBuilder_2", "epm-eb-business", new Object[0]),
                    prop_currency_ext);
            select.add(prop_currency_ext);
            select.add(prop_currencyNumber_ext);
            select.add(prop_currencyAlias_ext);
            getProps().put("currencyExt", prop_currency_ext);
            getProps().put("currencyNumExt", prop_currencyNumber_ext);
            getProps().put("currencyAliasExt", prop_currencyAlias_ext);
            getExtProps().add(prop_currency_ext);
            getExtProps().add(prop_currencyNumber_ext);
            getExtProps().add(prop_currencyAlias_ext);
        }
        // g.日期
        String prop_period = schema.getPeriodFields().toLowerCase(Locale.getDefault());
        select.add(prop_period);
        getProps().put(bizTime, prop_period);
        // h.变化类型
        if (!bizModel.isEBByModel()) {
            String prop_ct = schema.getChangeTypeField();
            if (StringUtils.isNotEmpty(prop_ct)) {
                prop_ct = prop_ct.toLowerCase(Locale.getDefault());
                String prop_ctNumber = getNumberProp(
                        ResManager.loadKDString("变动类型", "OQLBuilder_3", "epm-eb-business", new Object[0]),
                        prop_ct);
                String prop_ctAlias = getAliasProp(
                        ResManager.loadKDString("变动类型", "OQLBuilder_3", "epm-eb-business", new Object[0]),
                        prop_ct);
                select.add(prop_ct);
                select.add(prop_ctNumber);
                select.add(prop_ctAlias);
                getProps().put(changeType, prop_ct);
                getProps().put(changeTypeNum, prop_ctNumber);
                getProps().put(changeTypeAlias, prop_ctAlias);
                // i.变化类型扩展
                String prop_ct_ext = schema.getChangeTypeExtField();
                if (StringUtils.isNotEmpty(prop_ct_ext)) {
                    String prop_ctNumber_ext = getNumberProp(ResManager.loadKDString("变动类型", "OQLBuilder_3", "epm-eb-business", new Object[0]),
                            prop_ct_ext);
                    String prop_ctAlias_ext = getAliasProp(ResManager.loadKDString("变动类型", "OQLBuilder_3", "epm-eb-business", new Object[0]),
                            prop_ct_ext);
                    select.add(prop_ct_ext);
                    select.add(prop_ctNumber_ext);
                    select.add(prop_ctAlias_ext);
                    // Change-type extension paths go into select and extProps, but no key for them
                    // is put into props.
                    getExtProps().add(prop_ct_ext);
                    getExtProps().add(prop_ctNumber_ext);
                    getExtProps().add(prop_ctAlias_ext);
                }
            }
        }
        // j.自定义属性
        Iterator<Map.Entry<String, String>> iterator = schema.getUserDefendPropMap().entrySet()
                .iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String prop_userDefend = entry.getValue();
            if (StringUtils.isNotEmpty(prop_userDefend)) {
                prop_userDefend = getProp(prop_userDefend);
                String prop_userDefendNumber = getNumberProp("useDefined Prop", prop_userDefend);
                String prop_userDefendAlias = getAliasProp("useDefined Prop", prop_userDefend);
                select.add(prop_userDefend);
                select.add(prop_userDefendNumber);
                select.add(prop_userDefendAlias);
                getProps().put(entry.getKey(), prop_userDefend);
                getProps().put(entry.getKey() + "Num", prop_userDefendNumber);
                getProps().put(entry.getKey() + "Alias", prop_userDefendAlias);
            }
        }

        // 3 取出申请相关字段
        Set<String> controlValFields = new HashSet<>(16);
        // Occupation takes priority: TAKEOPERATION when occupying, RUNOPERATION when executing,
        // otherwise null.
        BillFieldTypeEmum operation = parameter.getControlManager().isOccupation() ?
                BillFieldTypeEmum.TAKEOPERATION : parameter.getControlManager().isExecute() ?
                BillFieldTypeEmum.RUNOPERATION : null;
        // With an operation the scheme gives one control-value field for that operation's index
        // and the parameter's operation; if there is no operation or no such field, every apply
        // field of the data manager is used instead.
        String controlValField = operation != null ? schema.getControlValue(
                String.valueOf(operation.getIndex()), parameter.getOperation()) : null;
        if (controlValField != null) {
            controlValFields.add(controlValField);
        } else {
            controlValFields.addAll(parameter.getDataManager().getApplyFields());
        }
        // Apply fields are selected only when the caller asks for them with hasApplyField.
        if (hasApplyField && !controlValFields.isEmpty()) {
            // 取出申请字段
            for (String field : controlValFields) {
                if (StringUtils.isNotEmpty(field)) {
                    select.add(field);
                    // Example: "entryentity.amount" gives entryProp "entryentity.id" and entrySeq
                    // "entryentity.seq". With several dotted fields, the one visited last in
                    // HashSet order sets both values.
                    if (field.indexOf('.') > 0) {
                        entryProp = getEntryId(field);
                        entrySeq = getEntrySeq(field);
                    }
                }
            }
        }

        // 4 特殊字段处理
        // 总账凭证处理借贷方向属性
        if ("gl_voucher".equals(parameter.getEntityNumber())) {
            getProps().put(entry_account_dc, "entries.account.dc");
            getProps().put(entry_dc, "entries.entrydc");
            select.add("entries.account.dc");
            select.add("entries.entrydc");
        }

        // Under the standard interface the bill id is parsed as a long, so a non-numeric id throws
        // NumberFormatException; otherwise the id string is compared as given.
        if (parameter.getControlManager().isStandard()) {// 标准接口，单据id是long类型
            this.builder.add(new QFilter("id", "=", Long.parseLong(parameter.getBizId()))); // 单据id
        } else {
            this.builder.add(new QFilter("id", "=", parameter.getBizId())); // 单据id
        }

        // 5 附加过滤条件
        if (schema.getFilter() != null) {
            this.builder.add(schema.getFilter());
            select.addAll(schema.getCondProperty());
        }

        // 6 增加明细行ID属性字段
        if (entryProp != null) {
            select.add(entryProp);
            getProps().put(entryId_prop, entryProp);
        }
        if (entrySeq != null) {
            select.add(entrySeq);
            getProps().put(entrySeq_prop, entrySeq);
        }

        // 7 构造完成
        fields = String.join(",", select);
    }

    /**
     * The dot is expected to come after the first character, as builder checks with indexOf; a
     * field with no dot would make substring throw.
     */
    private String getEntryId(String applyProp) {
        if (applyProp == null) {
            return null;
        }
        int index = applyProp.lastIndexOf('.');
        return applyProp.substring(0, index) + ".id";
    }

    private String getEntrySeq(String applyProp) {
        if (applyProp == null) {
            return null;
        }
        int index = applyProp.lastIndexOf('.');
        return applyProp.substring(0, index) + ".seq";
    }

    /**
     * Paths starting with entries.assgrp keep their case; all other paths are lowercased with the
     * default locale.
     */
    private String getProp(String property) {
        if (property.startsWith("entries.assgrp")) {
            return property;
        }
        return property.toLowerCase(Locale.getDefault());
    }

    /**
     * Rejects an empty path by reporting propType, then delegates to the static form.
     */
    private String getNumberProp(String propType, String propValue) throws KDBizException {
        if (StringUtils.isEmpty(propValue)) {
            ControlException.propValueIsNull(propType);
        }
        return getNumberProp(propValue);
    }

    /**
     * Example: "org.id" becomes "org.number", "org" becomes "org.number", and "billnumber" or
     * "org.longnumber" are returned unchanged; null returns null.
     */
    public static String getNumberProp(String propValue) {
        if (propValue == null) {
            return null;
        }
        // The same case rule as getProp, so this static form gives the same result whether or not
        // the caller lowercased the path first.
        propValue = propValue.startsWith("entries.assgrp")? propValue: propValue.toLowerCase(Locale.getDefault());

        String propNumber;
        if (propValue.endsWith(".number")) {
            propNumber = propValue;
        } else if (propValue.endsWith(".longnumber")) {
            propNumber = propValue;
        } else if (propValue.endsWith(".id")) {
            propNumber = propValue.substring(0, propValue.length() - ".id".length()) + ".number";
        } else if (propValue.endsWith("number")) {
            propNumber = propValue;
        } else {
            propNumber = propValue + ".number";
        }
        return propNumber;
    }

    /**
     * Rejects an empty path by reporting propType, then delegates to the static form.
     */
    private String getAliasProp(String propType, String propValue) throws KDBizException {
        if (StringUtils.isEmpty(propValue)) {
            ControlException.propValueIsNull(propType);
        }
        return getAliasProp(propValue);
    }

    /**
     * Example: "org.number", "org.longnumber" and "org.id" all become "org.name", and "org"
     * becomes "org.name".
     */
    public static String getAliasProp(String propValue) {
        if (propValue == null) {
            return null;
        }
        propValue = propValue.startsWith("entries.assgrp")? propValue: propValue.toLowerCase(Locale.getDefault());

        String propAlias;
        if (propValue.endsWith(".number")) {
            propAlias = propValue.substring(0, propValue.length() - ".number".length()) + ".name";
        } else if (propValue.endsWith(".longnumber")) {
            propAlias = propValue.substring(0, propValue.length() - ".longnumber".length()) + ".name";
        } else if (propValue.endsWith(".id")) {
            propAlias = propValue.substring(0, propValue.length() - ".id".length()) + ".name";
        } else if (propValue.endsWith("number")) {
            // replaceAll swaps every "number" in the path, not only the last one: "billnumber"
            // becomes "billname", and "number.billnumber" becomes "name.billname".
            propAlias = propValue.replaceAll("number", "name");
        } else {
            propAlias = propValue + ".name";
        }
        return propAlias;
    }

    /**
     * 补充父级属性字段
     */
    public static void addParentField(Set<String> fieldList) {
        if (fieldList == null || fieldList.isEmpty()) {
            return;
        }
        Set<String> parentFields = new HashSet<>(10);
        Iterator<String> itF = fieldList.iterator();
        while (itF.hasNext()) {
            String field = itF.next();
            addParentField(field, parentFields);
        }
        fieldList.addAll(parentFields);
    }

    /**
     * 添加父级字段
     */
    private static void addParentField(String field, Set<String> parentFields) {
        if (StringUtils.isEmpty(field) || parentFields == null) {
            return;
        }
        int lastIndex = field.lastIndexOf('.');
        if (lastIndex > 0) {
            field = field.substring(0, lastIndex);
            parentFields.add(field);
            addParentField(field, parentFields);
        }
    }
}
