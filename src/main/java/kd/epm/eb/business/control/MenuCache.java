/*
 * Finds the list menus through which an entity can be opened, and caches them per session. A
 * lookup selects the forms whose basedatafield equals the entity's metadata id, then inner-joins
 * them with every runtime list-type menu on form number. Each menu is kept once, and only when its
 * app is in the displayable app set and the current user holds a licence for it. Results go into
 * an account-scoped local memory cache keyed by global session id and entity number, so repeated
 * calls in the same session skip the queries.
 */
package kd.epm.eb.business.control;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.ais.core.db.PortalFunctionCache;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class MenuCache {

    private static Log log = LogFactory.getLog(MenuCache.class);

    /**
     * Swaps the user and admin-org entity numbers for the form ids their menus are looked up
     * under. Other numbers pass through unchanged.
     */
    private static String getBillFormId(String entityNumber) {
        if ("bos_user".equalsIgnoreCase(entityNumber)) {
            return "bos_usertreelistview";
        } else if ("bos_adminorg".equalsIgnoreCase(entityNumber)) {
            return "bos_adminorg_structure";
        }
        return entityNumber;
    }

    /**
     * reload skips the cache read but still stores the fresh result. The key uses the entity
     * number as passed, before the form id swap. An empty list is cached too and is returned on
     * later hits.
     */
    public static List<MenuModel> getEntityListMenu(String entityNumber, boolean reload) {
        String key = getKey(entityNumber);
        if (!reload) {
            List<MenuModel> value = getCache(key);
            if (value != null) {
                return value;
            }
        }
        entityNumber = getBillFormId(entityNumber);
        List<MenuModel> menus = queryEntityListMenu(entityNumber);
        putCache(key, menus);
        return menus;
    }

    private static List<MenuModel> queryEntityListMenu(String entityNumber) {
        try (
                DataSet billFormDS = queryBillFormByEntity(entityNumber);
                DataSet menuDS = queryAppMenuOfListByBillFormId()
        ) {
            // menu inner join form
            JoinDataSet joinDataSet = billFormDS.join(menuDS, JoinType.INNER);
            // Matches form number to menu formId and keeps only the menu-side columns.
            try (
                    DataSet ds = joinDataSet.on("number", "formId").select(new String[]{},
                            new String[]{"id", "name", "appFid", "appNumber", "formId", "appName", "cloudName"}).finish()
            ) {
                // App ids allowed for display. A menu whose app is outside this set is dropped
                // before any licence call is made.
                Set<String> appFidSet = PortalFunctionCache.getCanShowAppPkidOfDBCenter();
                Set<String> hasCheckMenuIdSet = new HashSet<>(20);
                List<MenuModel> menus = new ArrayList<>(16);
                while(ds.hasNext()) {
                    Row r = ds.next();
                    String menuId = r.getString("id");
                    String appFid =  r.getString("appFid");
                    String billFormNumber = r.getString("formId");

                    // add returns false for a menu id already seen, so duplicate join rows yield
                    // one menu. The id is marked seen even when the app or licence check fails.
                    if (hasCheckMenuIdSet.add(menuId) && appFidSet.contains(appFid)) {
                        if (hasLicense(appFid, billFormNumber)) {
                            MenuModel menu = new MenuModel();
                            menu.setName(r.getString("name"));
                            menu.setMenuId(menuId);
                            menu.setBillFormId(billFormNumber);
                            menu.setAppFid(appFid);
                            menu.setAppNumber(r.getString("appNumber"));
                            menu.setAppName(r.getString("appName"));
                            menu.setCloudName(r.getString("cloudName"));
                            menus.add(menu);
                        }
                    }
                }
                return menus;
            }
        }
    }

    /**
     * Checks the current user's licence for the form under the app with the given id.
     */
    public static boolean hasLicense(String bizAppFid, String entityNumber) {

        LicenseCheckResult licenseCheckResult = LicenseServiceHelper.checkByAppAndBizObj(
                bizAppFid, entityNumber, RequestContext.get().getCurrUserId());
        return licenseCheckResult.getHasLicense();
    }

    /**
     * query form by from meta and entity meta
     * @param entityNumber entity number
     * @return DataSet
     */
    private static DataSet queryBillFormByEntity(String entityNumber) {
        long start = System.currentTimeMillis();

        String entitySelectFields = String.format("%s,%s", "number", "id");
        String formSelectFields = String.format("%s,%s", "number", "basedatafield");
        QFilter[] entityQFilters = new QFilter[] { new QFilter("number", "=", entityNumber) };
        // With no form filter, every form is read. The inner join on basedatafield = entity id
        // then keeps only the forms bound to this entity.
        QFilter[] formQFilters = null;
        String algoKey = MenuCache.class.getName();

        try (
                DataSet entityDataSet = QueryServiceHelper.queryDataSet(algoKey, "bos_entitymeta",
                        entitySelectFields, entityQFilters, null);
                DataSet formDataSet = QueryServiceHelper.queryDataSet(algoKey, "bos_formmeta",
                        formSelectFields, formQFilters, null)
        ) {
            // join form and entity to query by the data set
            JoinDataSet joinDataSet = formDataSet.join(entityDataSet, JoinType.INNER);
            // Only the form number survives, under the name number, which the menu join matches
            // against formId.
            DataSet result = joinDataSet.on("basedatafield", "id").select(new String[]{"number"}, null).finish();
            log.info(String.format("queryBillFormByEntity takes %s ms", System.currentTimeMillis() - start));
            return result;
        }
    }

    /**
     * 查询所有应用的列表菜单
     */
    private static DataSet queryAppMenuOfListByBillFormId() {
        long startTime = System.currentTimeMillis();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT menu.FID as ").append("id").append(", ");
        sql.append("menu.fformid as ").append("formId").append(", ");
        sql.append("menul.fname as ").append("name").append(", ");
        sql.append("app.fid as ").append("appFid").append(", ");
        sql.append("app.fnumber as ").append("appNumber").append(", ");
        sql.append("appl.fname as ").append("appName").append(", ");
        sql.append("cloudl.fname as ").append("cloudName").append(' ');
        sql.append("FROM T_META_MENURUNTIME menu ");
        sql.append("LEFT JOIN T_META_MENURUNTIME_L menul ON menu.FID=menul.FID ");
        // Localized names are joined in the current language. Because these are left joins, a
        // missing translation leaves that name column null rather than dropping the menu.
        sql.append(String.format("AND menul.FLOCALEID='%s' ", Lang.get().toString()));
        sql.append("LEFT JOIN T_META_APPRUNTIME_L appl ON menu.FAPPID=appl.FAPPID ");
        sql.append(String.format("AND appl.FLOCALEID='%s' ", Lang.get().toString()));
        // The app row is found by matching its number against the FAPPID of the localized app
        // table.
        sql.append("LEFT JOIN T_META_BIZAPP app ON app.FNUMBER = appl.FAPPID ");
        sql.append("LEFT JOIN T_META_BIZCLOUD_L cloudl on cloudl.FID = app.FBIZCLOUDID ");
        sql.append(String.format(" AND cloudl.FLOCALEID='%s' ", Lang.get().toString()));
        // Only menus that open a list view are read. The query spans all apps, and the entity
        // restriction comes from the later join.
        sql.append("WHERE fparamtype = 'ListShowParameter' ");
        DataSet ds = DB.queryDataSet("ais.getAppMenuOfListByBillFormId", DBRoute.meta, sql.toString(), null);
        log.info(String.format("queryAppMenuOfListByBillFormId takes %sms", System.currentTimeMillis() - startTime));
        return ds;
    }

    private static String getKey(String entityNumber) {
        RequestContext ctx = RequestContext.get();
        // The session-scoped key means each login session gets its own menu list, with licence
        // results computed for that session's user.
        return String.format("ais.menus.%s.%s", ctx.getGlobalSessionId(), entityNumber);
    }

    private static List<MenuModel> getCache(String key){
        return (List<MenuModel>) getCache().get(key);
    }

    private static void putCache(String key, List<MenuModel> value){
        getCache().put(key, value);
    }

    private static LocalMemoryCache getCache() {
        return getLocalMemoryCache("ais.menu");
    }

    private static LocalMemoryCache getLocalMemoryCache(String number){
        CacheConfigInfo info = new CacheConfigInfo();
        // The cache is scoped by account id and the name ais.menu, with a size cap of 300 in
        // addition to the expiry.
        info.setTimeout(3600);// 1小时过期
        info.setMaxMemSize(300);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(RequestContext.get().getAccountId(), number, info);
    }
}
