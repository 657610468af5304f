/*
 * Inserts data-lock cases and their detail rows with plain SQL, runs DataLockUpViewService.update
 * with views grouped under a base view and the model's Entity dimension, then reads the details
 * back in id order. Only the Entity detail of the case locked on UV1 is renamed to Entity_UV1. UV1
 * has source "0" and lies on the mapped Entity dimension. Account details keep their entity, as
 * does the case on UV2, a view of a dimension absent from the map.
 */
package kd.epm.eb.business.datalock;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.model.Dimension;

/** The entity of a data-lock case's details is renamed after the user view the case locks on. */
class DataLockUpViewServiceTest {

    private static final Long MODEL = 11901L;
    private static final Long DIM = 11902L;

    private static Map<String, Object> view(Long id, String number, Long dim, String source) {
        Map<String, Object> view = new HashMap<>();
        view.put("fid", id);
        view.put("fnumber", number);
        view.put("fmodelid", MODEL);
        view.put("fdimensionid", dim);
        view.put("fsource", source);
        return view;
    }

    /**
     * Inserts one case on the given view plus one detail per id; even ids get entity "Entity" and
     * odd ones "Account", so 11931 is Account while 11932 and 11934 are Entity.
     */
    private static void lockCase(long caseId, long viewId, long... details) {
        DB.execute(BgBaseConstant.epm, "insert into t_bgmd_datalockcase (fid, fmodelid, fentityviewid) values (?,?,?)",
                new Object[]{caseId, MODEL, viewId});
        for (long detail : details) {
            DB.execute(BgBaseConstant.epm, "insert into t_bgmd_datalockcasedetail (fid, fcaseid, fentity) values (?,?,?)",
                    new Object[]{detail, caseId, detail % 2 == 0 ? "Entity" : "Account"});
        }
    }

    @Test
    void detailsOfCasesOnAUserViewNameThatView() {
        lockCase(11911L, 11921L, 11931L, 11932L);
        lockCase(11912L, 11922L, 11934L);
        Map<Long, Map<String, Object>> views = new HashMap<>();
        // All three views are grouped under key 11920, the BASE view with source "1"; UV2 lies on
        // dimension 11903, which the dimension map passed below does not hold.
        views.put(11920L, view(11920L, "BASE", DIM, "1"));
        views.put(11921L, view(11921L, "UV1", DIM, "0"));
        views.put(11922L, view(11922L, "UV2", 11903L, "0"));
        Dimension entity = new Dimension("Entity");
        entity.setId(DIM);
        DataLockUpViewService.update(Collections.singletonMap(11920L, views),
                Collections.singletonMap(MODEL, Collections.singletonMap(DIM, entity)), MODEL);

        List<String> details = new ArrayList<>();
        // Both cases' details are read ordered by id so they can be compared as one list.
        try (DataSet ds = DB.queryDataSet("dl", BgBaseConstant.epm, "select fid, fentity from t_bgmd_datalockcasedetail where fcaseid in (?, ?) order by fid",
                new Object[]{11911L, 11912L})) {
            for (Row row : ds) {
                details.add(row.getLong(0) + ":" + row.getString(1));
            }
        }
        // 11931 stays Account, 11932 becomes Entity plus "_" plus the view number UV1, and 11934,
        // under the case on UV2, stays Entity.
        assertEquals(Arrays.asList("11931:Account", "11932:Entity_UV1", "11934:Entity"), details);
    }
}
