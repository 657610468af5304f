/*
 * Decides which business application, if any, lets the current user open a given bill for viewing,
 * returning that application's key or throwing a KDBizException that explains the refusal.
 * checkViewPerm first collects the form and the enabled forms that name it as master in
 * bos_formmeta. It then gathers candidate applications for each form from the developer portal,
 * the runtime menu table and MenuCache list menus. Each candidate is tried against licence,
 * function permission on the bill's main or secondary organization, and the view data rule, and
 * the first one that passes all three is returned. All working state is local to the call.
 */
package kd.epm.eb.business.control;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.DataRule;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 单据预加载检测
 */
public class BillPreOpenCheckUtil{
    /**
     * One shared instance. The class has no instance fields, so one instance can serve every
     * caller.
     */
    private static final BillPreOpenCheckUtil instance = new BillPreOpenCheckUtil();
    public static BillPreOpenCheckUtil getInstance() {
        return instance;
    }

    private static final Log log = LogFactory.getLog(BillPreOpenCheckUtil.class);

    /**
     * Candidates are tried entity by entity and app by app in the order they were found, so the
     * master form and its own app come before extensions. billId must identify the bill under each
     * entity key tried, and view supplies the permission item id for the function check.
     */
    public String checkViewPerm(String billType, Object billId, IFormView view) {
        try {
            // Converts the id to Long when the bill's primary key is numeric, so cache loads and
            // the id filter compare like types. If this lookup fails, the failure is only logged
            // and billId is used as given.
            ISimpleProperty primaryKey = BusinessDataServiceHelper.newDynamicObject(billType).getDynamicObjectType().getPrimaryKey();
            if (primaryKey instanceof LongProp || primaryKey instanceof BasedataProp || primaryKey instanceof IntegerProp) {
                billId = IDUtils.toLong(billId);
            }
        } catch (Exception e) {
            log.info("checkViewPerm:" + e.toString());
        }

        QFilter qb = new QFilter("number", "=", billType);
        String selectFields = "id,number,name,type,masterid,parentid,bizappid,enabled,basedatafield";
        // When no form matches billType, every candidate step is skipped and the method ends by
        // throwing with a null message.
        DynamicObjectCollection entitys = QueryServiceHelper.query("bos_formmeta", selectFields, qb.toArray());
        DynamicObject bill = null;
        String appId = null;
        // Maps a form number to the id of the master entity it extends, so that extension forms
        // are later checked under the master entity's name.
        Map<String, String> masterIdMap = new HashMap<>(10);

        //检测权限
        boolean hasPermisson = false;
        Long orgId = null;
        Long extOrgId = null;
        String noDataRuleName = null;
        LicenseCheckResult result = null;
        // Keeps the latest failed licence result. It is thrown only when no candidate app had a
        // licence at all.
        LicenseCheckResult noLicense = null;
        boolean hasOneLicense = false;
        if (!(entitys == null || entitys.isEmpty())) {
            Set<String> appIds = new HashSet<>(10);
            // Maps each form number to its candidate app keys. LinkedHashMap and LinkedHashSet
            // keep discovery order, which is also the order in which apps are tried later.
            Map<String, Set<String>> entityAppIds = new LinkedHashMap<>(10);
            bill = entitys.get(0);

            String _number = entitys.get(0).getString("number");
            String _appId = entitys.get(0).getString("bizappid");
            if (StringUtils.isNotEmpty(entitys.get(0).getString("masterid"))) {
                masterIdMap.put(_number, entitys.get(0).getString("masterid"));
            }
            appIds.add(_appId);
            entityAppIds.computeIfAbsent(_number, f -> new LinkedHashSet<>(10)).add(_appId);

            //取应用向导引入
            String _id = entitys.get(0).getString("id");
            // Forms built through the application wizard point back to this form's id through
            // masterid. Disabled ones are ignored.
            qb = new QFilter("masterid", "=", _id);
            entitys = QueryServiceHelper.query("bos_formmeta", selectFields, qb.toArray());
            for (DynamicObject entity : entitys) {
                if (Boolean.TRUE.equals(entity.getBoolean("enabled"))) {
                    _number = entity.getString("number");
                    _appId = entity.getString("bizappid");
                    appIds.add(_appId);
                    entityAppIds.computeIfAbsent(_number, f -> new LinkedHashSet<>(10)).add(_appId);

                    if (StringUtils.isNotEmpty(entity.getString("masterid"))) {
                        masterIdMap.put(_number, entity.getString("masterid"));
                    }
                }
            }

            //取开发者门户id，number对应
            qb = new QFilter("id", "in", appIds);
            entitys = QueryServiceHelper.query("bos_devportal_bizapp", "id,number", qb.toArray());
            Map<String, String> idNumber = new HashMap<>(entitys.size());
            for (DynamicObject entity : entitys) {
                idNumber.put(entity.getString("id"), entity.getString("number"));
            }

            // Replaces each form's app ids with app numbers, in place. An id with no bizapp row is
            // dropped: for example, {x=[A1,A2]} where only A1 maps to n1 becomes {x=[n1]}. ids
            // holds a copy because the set is cleared before it is refilled.
            Set<String> ids = new LinkedHashSet<>(10);
            //使用number
            for (Map.Entry<String, Set<String>> entry : entityAppIds.entrySet()) {
                ids.clear();
                ids.addAll(entry.getValue());
                entry.getValue().clear();
                for (String id : ids) {
                    if (idNumber.containsKey(id)) {
                        entry.getValue().add(idNumber.get(id));
                    }
                }
            }

            //取表单菜单表配置
            StringBuilder sql = new StringBuilder("select fformid, fappid from t_meta_menuruntime where fformid in(").append(SqlBatchUtils.getBatchParamsSql(entityAppIds.size())).append(")");
            // Adds the apps that place each form in a runtime menu, with one bind parameter per
            // form number. A set emptied by the mapping above can be refilled here.
            try (DataSet ds = DB.queryDataSet("queryMenuruntime", DBRoute.meta, sql.toString(), entityAppIds.keySet().toArray(new String[0]))) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    entityAppIds.computeIfAbsent(row.getString("fformid"), f -> new LinkedHashSet<>(10)).add(row.getString("fappid"));
                }
            }
            //取列表菜单配置
            for (String entitynumber : entityAppIds.keySet()) {
                // A failed menu lookup returns null, which only skips these extra apps.
                List<MenuModel> menus = getEntityListMenu(entitynumber, false);
                if (menus != null) {
                    for (MenuModel menu : menus) {
                        //不做filter，后面有判断，不影响
                        if (menu != null && StringUtils.isNotEmpty(menu.getAppNumber())) {
                            entityAppIds.computeIfAbsent(entitynumber, f -> new LinkedHashSet<>(10)).add(menu.getAppNumber());
                        }
                    }
                }
            }
            // The user id string is parsed with Long.parseLong inside each licence and permission
            // call below.
            String curUserId = RequestContext.get().getUserId();
            for (Map.Entry<String, Set<String>> entry : entityAppIds.entrySet()) {
                try {
                    String entityKey = entry.getKey();
                    //应用向导处理
                    if (masterIdMap.containsKey(entry.getKey())) {
                        // Extension forms are checked under the name of the master entity type
                        // they point to.
                        entityKey = EntityMetadataCache.getDataEntityTypeById(masterIdMap.get(entry.getKey())).getName();
                    }
                    //获取主业务组织
                    String orgField = PermCommonUtil.getCheckPermOrg(entityKey);
                    // 获取主副业务组织
                    String extOrgField = PermCommonUtil.getCheckPermOrg(entityKey, "2");
                    // When no permission-check org is configured, the entity's main org field is
                    // used instead. If that lookup fails, orgField stays empty and the whole bill
                    // is loaded.
                    if (StringUtils.isEmpty(orgField)) {//组织为空用主业务组织
                        try {
                            String entityNumber = FormMetadataCache.getFormConfig(entityKey).getEntityTypeId();
                            MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
                            orgField = type.getMainOrg();
                        } catch (Throwable ex) {
                            log.info("getMainOrg-error:", ex);
                        }
                    }
                    DynamicObject billObject = null;
                    // Loads only the org fields when any are known, and the full bill otherwise.
                    // Both paths read through the cache.
                    if(StringUtils.isNotEmpty(orgField) || StringUtils.isNotEmpty(extOrgField)){//有组织字段，加载对应的字段
                        String field = "";
                        if(StringUtils.isNotEmpty(orgField)){
                            field = orgField;
                        }
                        if(StringUtils.isNotEmpty(extOrgField)){
                            field = field + "," + extOrgField;
                        }
                        billObject = BusinessDataServiceHelper.loadSingleFromCache(billId, entityKey, field);
                    }else{
                        billObject = BusinessDataServiceHelper.loadSingleFromCache(billId, entityKey);
                    }
                    // A bill not found under this entity key moves the loop on to the next entity.
                    if (billObject == null) {
                        log.info("no-found-bill:" + entry.getKey());
                        continue;
                    }
                    // Reset for each entity so that ids from an earlier bill never feed this
                    // entity's checks. After the loop they hold the orgs of the last bill loaded,
                    // which the error message uses.
                    orgId = null;
                    extOrgId = null;
                    //有主业务组织
                    Object orgObject = null;
                    Object extOrgObject = null;
                    if (StringUtils.isNotEmpty(orgField)) {
                        orgObject = billObject.get(orgField);
                    }
                    if (StringUtils.isNotEmpty(extOrgField)) {
                        extOrgObject = billObject.get(extOrgField);
                    }
                    // The org field may hold a raw id or a base-data object with an id. Anything
                    // else leaves orgId null.
                    if (orgObject instanceof Long) {
                        orgId = (Long) orgObject;
                    } else if (orgObject instanceof DynamicObject) {
                        DynamicObject org = (DynamicObject) orgObject;
                        if (org.containsProperty("id")) {
                            orgId = org.getLong("id");
                        }
                    }
                    //副业务组织
                    if (extOrgObject instanceof Long) {
                        extOrgId = (Long) extOrgObject;
                    } else if (extOrgObject instanceof DynamicObject) {
                        DynamicObject org = (DynamicObject) extOrgObject;
                        if (org.containsProperty("id")) {
                            extOrgId = org.getLong("id");
                        }
                    }
                    StringBuilder sbNotMatchTips = new StringBuilder();
                    for (String _appid : entry.getValue()) {
                        result = LicenseServiceHelper.checkLicenseRight(Long.parseLong(curUserId),
                                AppMetadataCache.getAppInfo(_appid).getId(), entityKey);
                        // A null result counts as licensed. Only an explicit non-true answer skips
                        // the app and records it in noLicense.
                        if (result != null && (!Boolean.TRUE.equals(result.getHasLicense()))) {
                            noLicense = result;
                            log.info("checkLicenseRight-appid-nolicense=" + _appid);
                            continue;
                        }
                        hasOneLicense = true;
                        log.info("checkLicenseRight-appid-haslicense=" + _appid);
                        // Function permission passes when the check returns 1 for the main org, or
                        // for the secondary org when one is present.
                        if ((1 == PermissionServiceHelper.checkPermission(Long.parseLong(curUserId), orgId, _appid, entityKey, view.getFormShowParameter().getPermissionItemId()))
                                || (extOrgId != null && 1 == PermissionServiceHelper.checkPermission(Long.parseLong(curUserId), extOrgId, _appid, entityKey, view.getFormShowParameter().getPermissionItemId()))) {
                            //判断数据权限
                            hasPermisson = true;
                            boolean noRule = false;
                            // With no view data rule, or a rule that yields no filter, the app
                            // passes. Otherwise the bill must be found by the rule filter narrowed
                            // to its id. The rule name is recorded whenever a filter exists.
                            DataRule rule = PermissionServiceHelper.getOperationRule(_appid, entityKey, "view");
                            if(rule != null) {
                                QFilter filter = PermissionServiceHelper.getOperationRuleFilter(Long.parseLong(curUserId), _appid
                                        , entityKey, "view", sbNotMatchTips);
                                if (filter != null) {
                                    filter.and("id", "=", billId);
                                    DynamicObject[] objects = BusinessDataServiceHelper.load(entityKey, "id", filter.toArray());
                                    if (objects == null || objects.length == 0 || objects[0] == null) {
                                        noRule = true;
                                    }
                                    noDataRuleName = rule.getName();
                                }
                            }
                            // Returns the first app that passes licence, function permission and
                            // data rule. The break below also stops the outer entity loop.
                            if (!noRule) {
                                appId = _appid;
                                break;
                            }
                        }
                    }
                } catch (Throwable e) {
                    // Any error, such as a failed metadata, licence or permission lookup, abandons
                    // this entity's remaining apps and continues with the next entity.
                    log.info("hasViewPermission", e);
                }
                if (appId != null) {
                    break;
                }
            }
        }
        if (appId != null) {
            return appId;
        }
        // A licence error is reported only when no candidate app had a licence. If even one app
        // was licensed, the permission message is used instead.
        if (!hasOneLicense && noLicense != null) {
            log.info("no-checkRightAppId-noLicense:" + billType);
            throw new KDBizException(noLicense.getMsg());
        }
        String msg = null;
        String org = "";
        // Builds the org label as number-name from the organization structure, using the last
        // loaded bill's main org. The label stays empty when no org id was found.
        if (orgId != null) {
            qb = new QFilter("org", "=", orgId);
            DynamicObject[] orgObject = BusinessDataServiceHelper.load("bos_org_structure", "id, org.number, org.name, name, number", qb.toArray());
            if (orgObject != null && orgObject.length > 0) {
                org = orgObject[0].getString("org.number") + "-" + orgObject[0].getString("org.name");
            }
        }
        if (bill != null) {
            // The data-rule message applies when function permission passed for some app and a
            // rule filter was built. Otherwise the plain no-view-permission message is used. When
            // the form was never found, msg stays null.
            if (hasPermisson && noDataRuleName != null) {
                msg = ResManager.loadResFormat("%1启用了名称为%2的特殊数据权限，无法查看当前单据。", "BillPreOpenCheckUtil_3", "epm-eb-business", bill.getString("name"), noDataRuleName);
            } else {
                msg = ResManager.loadResFormat("用户没有%1%2的查看权限。", "BillPreOpenCheckUtil_2", "epm-eb-business", org, bill.getString("name"));
            }
        }
        log.info("no-checkRightAppId:" + billType);
        throw new KDBizException(msg);
    }

    /**
     * Wraps MenuCache so that any lookup error is logged and returned as null instead of breaking
     * the permission check.
     */
    private static List<MenuModel> getEntityListMenu(String entityNumber, boolean reload) {
        try {
            return MenuCache.getEntityListMenu(entityNumber, reload);
        } catch (Throwable ex) {
            log.info("getEntityListMenu-error");
            log.error(ex);
            return null;
        }
    }
}
