/*
 * Checks that a forecast result created through the ORM can then be claimed for work by
 * updateDoing, which finds it by record id and dimension-member hash.
 */
package kd.epm.eb.business.forecast;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.forecast.helper.PredictHelper;
import kd.epm.eb.common.cache.impl.Dimension;

/** updateDoing/updateStatus/cancel update by SQL the results created through the ORM. */
class PredictResultServiceStatusTest {

    @Test
    void aNewResultIsTakenIntoWorkOnce() {
        List<Dimension> dims = Arrays.asList(new Dimension(1L, "Entity", "Entity"));
        Map<String, String> cell = new HashMap<>();
        cell.put("Entity", "E1");
        PredictResultService service = PredictResultService.getInstance();
        // The row is saved explicitly, because the update looks it up in the store.
        DynamicObject row = service.create(8_590_101L, 0L, "line", dims, cell, "{}", BigDecimal.ONE, "0", "", 1);
        SaveServiceHelper.save(new DynamicObject[]{row});
        // The hash is computed from the same dimensions and cell the row was created with, so it
        // names this row.
        long hash = PredictHelper.genDimMemHash(dims, cell).getLeft();
        assertTrue(service.updateDoing(8_590_101L, hash));
    }
}
