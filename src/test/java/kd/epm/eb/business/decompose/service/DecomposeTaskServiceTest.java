/*
 * Builds a minimal model with one dataset and nine system dimensions, each with top-level leaf
 * members. It then checks that getLastMember maps a budget cell on FY2025, V1, Budget and
 * CurrentPeriod to the previous year's actual cell. That cell is written to the cube with value 77
 * through DataDecomposeService.adjustToOlap. getValueFromOlap must read 77 for the mapped cell and
 * zero for the untouched budget cell.
 */
package kd.epm.eb.business.decompose.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static kd.epm.eb.TestStore.save;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;

/** A decomposition task reads the same period of the year before, in actual data, from the cube. */
class DecomposeTaskServiceTest {

    @Test
    void lastYearsActualOfACell() {
        long modelId = save("epm_model", "number", "DECT", "name", "DECT", "reporttype", "7").getLong("id");
        long biz = save("eb_businessmodel", "model", modelId, "number", "BM1").getLong("id");
        long dsId = save("eb_dataset", "model", modelId, "number", "DS1", "businessmodel", biz, "bizmodel", biz).getLong("id");
        // Each row is a dimension number followed by its members in order. The first member, d[1],
        // becomes the budget cell's coordinate. The second members, such as FY2024 aside, ACTUAL,
        // Actual and EBChanges, are the ones the mapped actual cell is expected to use.
        String[][] dims = {{"Entity", "E1"}, {"Account", "A1"}, {"BudgetPeriod", "FY2024", "FY2025"}, {"Version", "V1", "ACTUAL"},
                {"DataType", "Budget", "Actual"}, {"AuditTrail", "EntityInput"}, {"Currency", "CNY"},
                {"ChangeType", "CurrentPeriod", "EBChanges"}, {"Metric", "Money"}};
        Map<String, String> budget = new HashMap<>();
        for (String[] d : dims) {
            // The member entity comes from the enum per dimension, so each dimension's members are
            // saved into its own tree entity.
            String tree = SysDimensionEnum.getMemberTreemodelByNumber(d[0]);
            long dimId = save("epm_dimension", "model", modelId, "number", d[0], "name", d[0], "membermodel", tree,
                    "shortnumber", SysDimensionEnum.getEnumByNumber(d[0]).getShortNumber(), "issysdimension", true).getLong("id");
            for (int i = 1; i < d.length; i++) {
                // Parent 0 and level 1 make every member a top-level leaf, and dseq i keeps the
                // order given in the row.
                save(tree, "model", modelId, "dimension", dimId, "number", d[i], "name", d[i], "parent", 0L, "longnumber", d[i],
                        "level", 1, "isleaf", true, "dseq", i, "storagetype", "0", "aggoprt", "1", "datatype", "1", "dataset", dsId);
            }
            budget.put(d[0], d[1]);
        }
        // Overrides d[1] so that the previous year of the budget cell is a member that exists:
        // FY2025 becomes FY2024.
        budget.put("BudgetPeriod", "FY2025");
        DecomposeTaskService service = DecomposeTaskService.getInstance();
        // The later zero read relies on budget still naming FY2025 after this call.
        Map<String, String> actual = service.getLastMember(budget);
        // Only the mapped actual cell gets a value, so the budget cell stays empty in the cube.
        DataDecomposeService.getInstance().adjustToOlap(modelId, dsId, Collections.singletonList(new BGCell(actual, new BigDecimal("77"))),
                false, new HashMap<>());

        assertEquals("FY2024/ACTUAL/Actual/EBChanges", actual.get("BudgetPeriod") + "/" + actual.get("Version") + "/"
                + actual.get("DataType") + "/" + actual.get("ChangeType"));
        // compareTo ignores scale, so 77 and 77.00 both match.
        assertEquals(0, new BigDecimal("77").compareTo(service.getValueFromOlap(actual, ModelCacheContext.getOrCreate(modelId), new HashMap<>())));
        // A cell that was never written reads as zero here, not null.
        assertEquals(0, BigDecimal.ZERO.compareTo(service.getValueFromOlap(budget, ModelCacheContext.getOrCreate(modelId), new HashMap<>())));
    }
}
