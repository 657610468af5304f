/*
 * Covers two uses of TemplateFormulaUtil. First, how a formula cell's value is resolved from a
 * report scheme assignment. Second, how formula cell keys are rewritten when rows and columns are
 * removed. The first test saves a year member, a version member and an assignment that points at
 * both, then asks for values by formula type. The second builds a map from cell range to formula
 * attributes and checks which ranges survive and where they move.
 */
package kd.epm.eb.business.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.ProcessTypeEnum;

/** Template formula cells: their values in a report process, and their positions after rows/columns are removed. */
class TemplateFormulaUtilTest {

    /**
     * Formula attributes holding only formulaType; nothing else is needed by these tests.
     */
    private static Map<String, String> formula(String type) {
        Map<String, String> f = new HashMap<>();
        f.put("formulaType", type);
        return f;
    }

    @Test
    void formulaValuesComeFromTheReportSchemeAssignment() {
        DynamicObject year = BusinessDataServiceHelper.newDynamicObject("epm_yearmembertree");
        year.set("id", 9501L);
        year.set("name", "FY2026");
        DynamicObject version = BusinessDataServiceHelper.newDynamicObject("epm_versionmembertree");
        version.set("id", 9502L);
        version.set("name", "Budget");
        DynamicObject assign = BusinessDataServiceHelper.newDynamicObject("eb_schemeassign");
        assign.set("id", 9503L);
        assign.set("year", year);
        assign.set("version", version);
        SaveServiceHelper.save(new DynamicObject[]{year, version, assign});

        TemplateFormulaUtil util = TemplateFormulaUtil.getInstance();
        String report = ProcessTypeEnum.REPORT.getNumber();
        // In a report process, a budget formula resolves to the name of the assignment's year and
        // a version formula to the name of its version.
        assertEquals("FY2026", util.getFormulaValue("", "budget", report, 9503L, null, 9500L, 0, 0L, false));
        assertEquals("Budget", util.getFormulaValue("", "version", report, 9503L, null, 9500L, 0, 0L, false));
        // without a process (design time) the formula's own description is shown
        assertEquals("预算", util.getFormulaValue("", "budget", "", 9503L, null, 9500L, 0, 0L, false));
        // A null formula type gives an empty string.
        assertEquals("", util.getFormulaValue("", null, report, 9503L, null, 9500L, 0, 0L, false));
    }

    @Test
    void formulaCellsMoveWithRemovedRowsAndColumns() {
        Map<String, Map<String, String>> formulas = new HashMap<>();
        Map<String, String> area = formula("budget");
        Map<String, String> single = formula("unit");
        formulas.put("B3:C4", area);
        formulas.put("D5:D5", formula("entity"));
        formulas.put("E10:E10", single);

        // Rows 0 and 4 and column 0 are removed. B3:C4 loses one row above it and column A, so it
        // becomes A2:B3. D5:D5 lies on removed row index 4 and is dropped. E10:E10 has both
        // removed rows above it and loses column A, so it becomes D8:D8.
        TemplateFormulaUtil.getInstance().updateFormulaMap(formulas, Arrays.asList(0, 4), Collections.singletonList(0));

        assertEquals(new HashSet<>(Arrays.asList("A2:B3", "D8:D8")), formulas.keySet());
        // The moved entries keep the very same attribute map objects.
        assertSame(area, formulas.get("A2:B3"));
        assertSame(single, formulas.get("D8:D8"));
        // hasSetFormula searches the remaining cells by formula type. The entity formula
        // disappeared along with D5.
        assertTrue(TemplateFormulaUtil.hasSetFormula(formulas, "unit"));
        assertFalse(TemplateFormulaUtil.hasSetFormula(formulas, "entity"));
    }
}
