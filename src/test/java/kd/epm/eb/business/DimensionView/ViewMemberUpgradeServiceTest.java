/*
 * Exercises the upgrade of models to view members through three entry points. upgradeOldModel
 * sorts the given models into already-upgraded, successful and failed lists, and also builds a
 * summary message and an error message. viewMemberUpgradeByAuto works from model modify times and
 * version numbers. viewMemberUpgradeByPage reports through the view's notices and throws on
 * failure. Most fixtures are written with raw SQL on the epm route, to get row shapes that entity
 * saves would not produce.
 */
package kd.epm.eb.business.DimensionView;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.model.preDimensionHelper.PreDimensionUtil;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.shrek.service.ShrekServiceFactory;
import kd.epm.eb.olap.service.view.bean.UpgradeViewResult;

class ViewMemberUpgradeServiceTest {

    private static final DBRoute EPM = DBRoute.of("epm");

    /**
     * Runs a raw SQL statement on the epm route.
     */
    private static void sql(String sql, Object... params) {
        DB.execute(EPM, sql, params);
    }

    /**
     * Returns the first column of the first row, or 0 when the query returns no row.
     */
    private static long count(String sql, Object... params) {
        return DB.query(EPM, sql, params, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    private static List<String> numbers(List<Model> models) {
        return models.stream().map(Model::getNumber).collect(Collectors.toList());
    }

    @Test
    void upgradedModelsAreSkippedMultiDimModelsLoseTheirViewsAndBadModelsFail() {
        long ok = 8_540_001L;
        long eb = 8_540_002L;
        long bad = 8_540_003L;
        // The model of type '1' has a view entry that already carries both a view id and a group
        // id. It is expected in the already-upgraded list and keeps its dimension view.
        sql("insert into t_eb_model (fid, freporttype, fshownumber) values (?, '1', 'VMU_OK')", ok);
        sql("insert into t_eb_businessmodel (fid, fmodelid, fnumber) values (?, ?, 'BM_OK')", ok + 100, ok);
        sql("insert into t_eb_viewentry (fid, fdimensionid, fviewid, fviewgroupid) values (?, ?, ?, ?)", ok + 100, ok + 200, ok + 300, ok + 400);

        // The model of type '4' has one dimension view. The upgrade removes it, while the view
        // inserted for the ok model on the next line survives, as the last two assertions check.
        sql("insert into t_eb_model (fid, freporttype, fshownumber) values (?, '4', 'VMU_EB')", eb);
        sql("insert into t_eb_dimensionview (fid, fmodelid, fsource) values (?, ?, '1')", eb + 100, eb);
        sql("insert into t_eb_dimensionview (fid, fmodelid, fsource) values (?, ?, '1')", eb + 101, ok);

        // The bad model's view entry has a dimension but no view or group, and this model is
        // expected to land in the fail list.
        sql("insert into t_eb_model (fid, freporttype, fshownumber) values (?, '1', 'VMU_BAD')", bad);
        sql("insert into t_eb_dimension (fid, fmodelid, fnumber) values (?, ?, 'Entity')", bad + 200, bad);
        sql("insert into t_eb_businessmodel (fid, fmodelid, fnumber) values (?, ?, 'BM_BAD')", bad + 100, bad);
        sql("insert into t_eb_viewentry (fid, fdimensionid) values (?, ?)", bad + 100, bad + 200);

        UpgradeViewResult result = ViewMemberUpgradeService.upgradeOldModel(Arrays.asList(ok, eb, bad));

        assertEquals(Arrays.asList("VMU_OK"), numbers(result.getAlreadyUpgradeModel()));
        assertEquals(Arrays.asList("VMU_EB"), numbers(result.getSuccessModel()));
        assertEquals(Arrays.asList("VMU_BAD"), numbers(result.getFailModel()));
        // The summary lists the three groups in a fixed order, each written as key:numbers;.
        assertEquals("alreadyUpgradeModel:VMU_OK;successModel:VMU_EB;failModel:VMU_BAD;", result.getMessage());
        // The error text starts with the failed model's number followed by ";traceId:".
        assertTrue(result.getErrorMessage().startsWith("VMU_BAD;traceId:"), result.getErrorMessage());
        assertEquals(0L, count("select count(*) from t_eb_dimensionview where fmodelid = ?", eb));
        assertEquals(1L, count("select count(*) from t_eb_dimensionview where fmodelid = ?", ok));
    }

    /**
     * Spreads modify times by whole days of 86,400,000 ms. For example, 40 days ahead is the
     * newest of the four models below and 10 is the oldest.
     */
    private static long model(String number, String reportType, String version, int daysAhead) {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("epm_model");
        model.set("number", number);
        model.set("shownumber", number);
        model.set("reporttype", reportType);
        model.set("versionnumber", version);
        model.set("modifytime", new java.util.Date(System.currentTimeMillis() + daysAhead * 86_400_000L));
        SaveServiceHelper.save(new DynamicObject[]{model});
        return model.getLong("id");
    }

    @Test
    void autoUpgradeTakesTheNewestThreeNotUpgradedModelsAndStampsTheUpgradedOnes() {
        // Version numbers before the upgrade are V2, null, V1 and an empty string. The null and
        // empty ones are expected to end up as V2, while V1 stays unchanged.
        model("VMA_DONE", "4", "V2", 40);
        long eb = model("VMA_EB", "4", null, 30);
        long old = model("VMA_OLD", "1", "V1", 20);
        model("VMA_EB2", "4", "", 10);
        // Gives VMA_EB a dimension view, which the auto upgrade is expected to delete.
        sql("insert into t_eb_dimensionview (fid, fmodelid, fsource) values (?, ?, '1')", DB.genGlobalLongId(), eb);
        DynamicObject bizModel = BusinessDataServiceHelper.newDynamicObject("eb_businessmodel");
        bizModel.set("model", old);
        bizModel.set("number", "BM_VMA");
        // The old model's business model gets a view entry with a group id already set.
        bizModel.getDynamicObjectCollection("viewentry").addNew().set("viewgroup", 8_540_099L);
        SaveServiceHelper.save(new DynamicObject[]{bizModel});

        ViewMemberUpgradeService.viewMemberUpgradeByAuto(new FormView(null, null));

        DynamicObject[] models = BusinessDataServiceHelper.load("epm_model", "number,versionnumber",
                new QFilter[]{new QFilter("number", "like", "VMA_%")}, "number");
        assertEquals("VMA_DONE:V2,VMA_EB:V2,VMA_EB2:V2,VMA_OLD:V1", Arrays.stream(models)
                .map(m -> m.getString("number") + ":" + m.getString("versionnumber")).collect(Collectors.joining(",")));
        assertEquals(0L, count("select count(*) from t_eb_dimensionview where fmodelid = ?", eb));
    }

    /** An old budget model of the number: the preset dimensions, views and view members, but no view groups yet; its id. */
    private static long oldModel(String number) {
        // Sets the model as a BGMD budget model with the fiscal settings that PreDimensionUtil
        // reads when it presets dimensions.
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("epm_model");
        model.set("number", number);
        model.set("shownumber", number);
        model.set("reporttype", ApplicationTypeEnum.BGMD.getIndex());
        model.set("startfy", 28);
        model.set("presetyear", 1);
        model.set("beginperiod", 1);
        model.set("sysperiod", "Q");
        SaveServiceHelper.save(new DynamicObject[]{model});
        PreDimensionUtil util = new PreDimensionUtil(model, ApplicationTypeEnum.BGMD);
        util.afterModelSaveBGMD(util.resolveDimemTrees(), true);
        long m = model.getLong("id");
        // Rewinds the preset model to the pre-upgrade shape. Each view entry points straight at
        // its dimension's view with no group, and the next line deletes the groups.
        sql("update t_eb_viewentry set fviewgroupid = null, fviewid = (select v.fid from t_eb_dimensionview v"
                + " where v.fdimensionid = t_eb_viewentry.fdimensionid) where fid in (select fid from t_eb_businessmodel where fmodelid = ?)", m);
        sql("delete from t_eb_dimensionview_group where fmodelid = ?", m);
        return m;
    }

    @Test
    void pageUpgradeOfAnOldBudgetModelGroupsItsViewsMovesItsViewMembersAndSyncsTheCube() {
        long m = oldModel("VMP_OLD");
        // The dataset takes every model dimension, so the cube synced by the upgrade covers all of
        // them.
        DynamicObject dataset = BusinessDataServiceHelper.loadSingle("eb_dataset", "id,datasetdim", new QFilter[]{new QFilter("model", "=", m)});
        for (DynamicObject dim : BusinessDataServiceHelper.load("epm_dimension", "id", new QFilter[]{new QFilter("model", "=", m)})) {
            dataset.getDynamicObjectCollection("datasetdim").addNew().set("fbasedataid", dim.getLong("id"));
        }
        SaveServiceHelper.save(new DynamicObject[]{dataset});
        long source = DB.genGlobalLongId();
        // Adds a data source for the current account and points the model at it, giving the cube
        // sync a server to reach.
        sql("insert into t_epbs_datasource (fid, fserveraddress, fport, faccountid) values (?, 'localhost', '8899', ?)", source, RequestContext.get().getAccountId());
        sql("update t_eb_model set fdatasource = ? where fid = ?", source, m);
        FormView view = new FormView(null, null);

        ViewMemberUpgradeService.viewMemberUpgradeByPage(Arrays.asList(m), view);

        // Only the first notice is checked for the success text.
        assertEquals("success: 体系升级完成。", view.getNotices().get(0).toString());
        // Expects three view entries, each linked to a view whose group is the entry's own group
        // in this model.
        assertEquals(3L, count("select count(*) from t_eb_viewentry e join t_eb_dimensionview v on v.fid = e.fviewid"
                + " join t_eb_dimensionview_group g on g.fid = v.fviewgroupid where e.fviewgroupid = g.fid and g.fmodelid = ?", m));
        // Long numbers join parent and child with "!", and are compared in sorted order.
        assertEquals("ChangeType,ChangeType!CurrentPeriod,Entity,InternalCompany,InternalCompany!ICNone",
                DB.query(EPM, "select flongnumber from t_eb_viewmember where fmodelid = ? order by flongnumber", new Object[]{m}, rs -> {
                    StringBuilder numbers = new StringBuilder();
                    while (rs.next()) {
                        numbers.append(numbers.length() == 0 ? "" : ",").append(rs.getString(1));
                    }
                    return numbers.toString();
                }));
        // The cube is named eb_cube_ plus the dataset id, and it must list InternalCompany and
        // ICNone.
        assertEquals("[InternalCompany, ICNone]", ShrekServiceFactory.SHREK_MEMBER
                .getAllMembers(null, "eb_cube_" + dataset.getLong("id"), "InternalCompany", false).toString());

        long bad = DB.genGlobalLongId();
        sql("insert into t_eb_model (fid, freporttype, fshownumber) values (?, '1', 'VMP_BAD')", bad);
        // Unlike upgradeOldModel, which only collects failures, the page entry throws, and its
        // message carries the model number and trace id.
        KDBizException failed = assertThrows(KDBizException.class, () -> ViewMemberUpgradeService.viewMemberUpgradeByPage(Arrays.asList(bad), view));
        assertTrue(failed.getMessage().contains("VMP_BAD;traceId:"), failed.getMessage());
    }

    @Test
    void anOldModelWithoutDatasetsIsUpgradedToo() {
        long m = oldModel("VMP_NODS");
        // Deleting the model's datasets must not stop the upgrade. The error message is shown if
        // the assertion fails.
        sql("delete from t_eb_dataset where fmodel = ?", m);

        UpgradeViewResult result = ViewMemberUpgradeService.upgradeOldModel(Arrays.asList(m));

        assertEquals(Arrays.asList("VMP_NODS"), numbers(result.getSuccessModel()), result.getErrorMessage());
    }
}
