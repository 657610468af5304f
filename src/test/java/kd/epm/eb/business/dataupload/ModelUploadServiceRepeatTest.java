/*
 * Tests two paths of ModelUploadService. One saves an upload scheme plus a log row for it and
 * expects validRepeatRun to refuse a further run. The other builds a source model and a target
 * model, each with one business model, a four-dimension dataset and one stored cell. It then runs
 * executeUpload with a scheme that maps Entity by number and Account through a member map, and
 * checks the target's cells and the upload log.
 */
package kd.epm.eb.business.dataupload;

import static kd.epm.eb.TestStore.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.SaveRequest;

/** An upload maps the source cells onto the target; a running upload logged through the ORM (addLog) is seen by validRepeatRun's SQL. */
class ModelUploadServiceRepeatTest {

    @Test
    void aSecondUploadFromTheSameSourceModelIsRefusedWhileOneRuns() {
        DynamicObject src = BusinessDataServiceHelper.newDynamicObject("epm_model");
        src.set("number", "MUS_REP");
        SaveServiceHelper.save(new DynamicObject[]{src});
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("eb_modelupload");
        scheme.set("number", "MUS_REP1");
        scheme.set("srcmodel", src);
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        DynamicObject running = BusinessDataServiceHelper.newDynamicObject("eb_modelupload_log");
        running.set("modelupload", scheme.getLong("id"));
        // Status 3 makes this log row the running upload for the scheme, which is what the refused
        // second run depends on.
        running.set("status", 3);
        running.set("createdatefield", new Date());
        SaveServiceHelper.save(new DynamicObject[]{running});

        assertThrows(KDBizException.class, () -> ModelUploadService.getInstance().validRepeatRun(scheme.getLong("id")));
    }

    /**
     * Dimension numbers in dataset order. model() uses the same index for dseq, member numbers and
     * member trees, so these three arrays must stay aligned.
     */
    private static final String[] DIMS = {"Entity", "Account", "Version", "BudgetPeriod"};

    /** A model with one business model, one dataset of the four dimensions and one leaf member each. */
    private static DynamicObject[] model(String number, String version, String account, BigDecimal value) {
        // The model and its business model share the given number. The dataset's dimension entries
        // are added in the loop below and saved together afterwards.
        DynamicObject model = save("epm_model", "number", number, "name", number);
        DynamicObject biz = save("eb_businessmodel", "model", model.getLong("id"), "number", number);
        DynamicObject ds = BusinessDataServiceHelper.newDynamicObject("eb_dataset");
        ds.set("model", model.getLong("id"));
        ds.set("businessmodel", biz.getLong("id"));
        DynamicObject[] dims = new DynamicObject[DIMS.length];
        for (int i = 0; i < DIMS.length; i++) {
            dims[i] = save("epm_dimension", "model", model.getLong("id"), "number", DIMS[i], "dseq", i + 1);
            ds.getDynamicObjectCollection("datasetdim").addNew().set("fbasedataid", dims[i].getLong("id"));
        }
        SaveServiceHelper.save(new DynamicObject[]{ds});
        // Only the account and version members differ between models. E1 and FY2024.M01 exist in
        // both, so Entity and period resolve by number.
        String[] members = {"E1", account, version, "FY2024.M01"};
        String[] trees = {"epm_entitymembertree", "epm_accountmembertree", "epm_versionmembertree", "epm_bperiodmembertree"};
        Map<String, String> cell = new HashMap<>();
        DynamicObject ver = null;
        for (int i = 0; i < DIMS.length; i++) {
            ver = save(trees[i], "model", model.getLong("id"), "dimension", dims[i].getLong("id"), "number", members[i],
                    "name", members[i], "isleaf", true, "dataset", ds.getLong("id"));
            cell.put(DIMS[i], members[i]);
        }
        // Writes a single cell holding the given value at the four leaf members into the model's
        // dataset.
        OlapManager.getInstance().saveList(new SaveRequest(model.getLong("id"), ds.getLong("id"),
                new ArrayList<>(Collections.singletonList(new BGCell(cell, value)))));
        // Callers index into this array: 0 is the model, 1 the business model, 2 the dataset, 3
        // and 4 the Entity and Account dimensions, and 5 the member saved last in the loop.
        return new DynamicObject[]{model, biz, ds, dims[0], dims[1], ver};
    }

    @Test
    void uploadReplacesTheTargetCellsWithTheSourceCellsMappedByNumberAndByMemberMap() {
        // The source holds 7 at A1/V1 and the target holds 5 at B1/V2. After the upload, the
        // target should hold only the source value.
        DynamicObject[] src = model("MUP_SRC", "V1", "A1", new BigDecimal("7"));
        DynamicObject[] tar = model("MUP_TAR", "V2", "B1", new BigDecimal("5"));
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("eb_modelupload");
        scheme.set("number", "MUP_P5");
        scheme.set("srcmodel", src[0]);
        scheme.set("tarmodel", tar[0]);
        scheme.set("srcbiz", src[1]);
        scheme.set("tarbiz", tar[1]);
        // The member-map header is saved through the store. Its single entry, A1 to B1 in state
        // '1', is inserted straight into the entry table with a new global id.
        DynamicObject map = save("eb_dim_membermap", "status", "1");
        DB.execute(DBRoute.of("epm"), "insert into t_eb_dim_membermapval (fid, fentryid, fsrcmembernumber, ftarmembernumber, fstate)"
                + " values (?, ?, 'A1', 'B1', '1')", new Object[]{map.getLong("id"), DB.genGlobalLongId()});
        // Indexes 3 and 4 pick the Entity and Account dimensions out of model()'s array. Only
        // Account (i == 4) gets the member map, so Entity maps by number.
        for (int i = 3; i <= 4; i++) {
            DynamicObject row = scheme.getDynamicObjectCollection("dimmapentity").addNew();
            row.set("srcdim", src[i]);
            row.set("tardim", tar[i]);
            row.set("membermap", i == 4 ? map : null);
        }
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        // The page values choose the source and target versions and fix the entity and period for
        // the run.
        Map<String, String> page = new HashMap<>();
        page.put("srcVersion", "V1");
        page.put("tarVersion", "V2");
        page.put("tarVersionId", tar[5].getString("id"));
        page.put("org", "E1");
        page.put("bp", "FY2024.M01");

        ModelUploadService.getInstance().executeUpload(scheme.getLong("id"), page, null, "MUP_P5");

        // The target now holds one cell: 7 at E1, B1, V2, FY2024.M01. The target's own 5 at B1 is
        // gone, and A1 has become B1 through the member map.
        assertEquals("[[7, E1, B1, V2, FY2024.M01]]", Arrays.deepToString(OlapManager.getInstance()
                .readDetail(tar[0].getLong("id"), tar[2].getLong("id"), DIMS, new HashMap<>(), null).toArray()));
        DynamicObject log = QueryServiceHelper.queryOne("eb_modelupload_log", "status,successcount",
                new QFilter[]{new QFilter("modelupload", "=", scheme.getLong("id"))});
        // Status and success count are joined into one string so that one assert checks both.
        assertEquals("1:1", log.getString("status") + ":" + log.getString("successcount"));
    }
}
