/*
 * Builds a model with six dimensions and a dataset listing them, loads three budget cells through
 * the sync service, and defines a template with Accounts A1 and A2 on rows and Metric Money on
 * columns. A report-process record ties the template to entity E1 and to its period, data type and
 * version members. Two sections share that template and differ only in their Entity member.
 * Running RptSectionExecutor over both shows that the section matching a report process becomes a
 * sheet of names and values. The other section gets no sheet and an error entry that names it.
 */
package kd.epm.eb.business.analyzeReport.execute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.epm.eb.TestStore.save;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analyzeReport.context.RptSectionExecContext;
import kd.epm.eb.business.apiservice.SyncBgmBudgetDataService;
import kd.epm.eb.common.analysereport.pojo.section.RptSectionExecResult;
import kd.epm.eb.common.cache.ModelCacheContext;

/** Report sections are matched to their report instances and exported, one sheet a section. */
class RptSectionExecutorTest {

    /**
     * Each row holds a dimension number, the entity its members are saved in, and the one member
     * number created for it. dseq follows this order.
     */
    private static final String[][] DIMS = {{"Entity", "epm_entitymembertree", "E1"}, {"Account", "epm_accountmembertree", "A1"},
            {"BudgetPeriod", "epm_bperiodmembertree", "FY2024.M01"}, {"Version", "epm_versionmembertree", "V1"},
            {"DataType", "epm_datatypemembertree", "Budget"}, {"Metric", "epm_metricmembertree", "Money"}};

    /**
     * Builds one JSON property of a section's dimension info: a member reference by id with view
     * 0. Callers join several of these and wrap them in braces.
     */
    private static String member(String dim, long id) {
        return "\"" + dim + "\":{\"memberId\":" + id + ",\"type\":\"MEMBER\",\"viewId\":0}";
    }

    @Test
    void aSectionMatchingAReportInstanceBecomesASheetOfItsDataAndOthersAreReported() {
        long model = save("epm_model", "number", "RSE_R3", "name", "RSE_R3").getLong("id");
        DynamicObject ds = BusinessDataServiceHelper.newDynamicObject("eb_dataset");
        ds.set("model", model);
        ds.set("number", "RSE_DS");
        long[] dims = new long[DIMS.length];
        for (int i = 0; i < DIMS.length; i++) {
            dims[i] = save("epm_dimension", "model", model, "number", DIMS[i][0], "name", DIMS[i][0], "dseq", i + 1).getLong("id");
            // Each dimension is also added to the dataset's entry list, and the dataset is saved
            // once after the loop.
            ds.getDynamicObjectCollection("datasetdim").addNew().set("fbasedataid", dims[i]);
        }
        SaveServiceHelper.save(new DynamicObject[]{ds});
        Map<String, Long> ids = new HashMap<>();
        for (int i = 0; i < DIMS.length; i++) {
            // Member names end in " name" so the sheet assertions can tell names from numbers. The
            // same extra fields are set on every member entity alike.
            ids.put(DIMS[i][0], save(DIMS[i][1], "model", model, "dimension", dims[i], "number", DIMS[i][2], "name", DIMS[i][2] + " name",
                    "isleaf", true, "datatype", "1", "dataset", ds.getLong("id")).getLong("id"));
        }
        // A second account, so the template's row partition yields two rows.
        save("epm_accountmembertree", "model", model, "number", "A2", "name", "A2 name", "isleaf", true, "dataset", ds.getLong("id"));
        // E2 has no report-process record, which is what leaves the second section unmatched.
        long e2 = save("epm_entitymembertree", "model", model, "number", "E2", "name", "E2 name", "isleaf", true).getLong("id");
        // Loads cells by member number: E1/A1 120, E2/A1 999 and E1/A2 7. The A1 row of the sheet
        // showing 120 rather than 999 proves that the sheet is limited to E1.
        SyncBgmBudgetDataService.getInstance().syncData("{\"modelNumber\":\"RSE_R3\",\"bizModelNumber\":\"RSE_DS\",\"datas\":["
                + "{\"Entity\":\"E1\",\"Account\":\"A1\",\"BudgetPeriod\":\"FY2024.M01\",\"Version\":\"V1\",\"DataType\":\"Budget\",\"Metric\":\"Money\",\"value\":\"120\"},"
                + "{\"Entity\":\"E2\",\"Account\":\"A1\",\"BudgetPeriod\":\"FY2024.M01\",\"Version\":\"V1\",\"DataType\":\"Budget\",\"Metric\":\"Money\",\"value\":\"999\"},"
                + "{\"Entity\":\"E1\",\"Account\":\"A2\",\"BudgetPeriod\":\"FY2024.M01\",\"Version\":\"V1\",\"DataType\":\"Budget\",\"Metric\":\"Money\",\"value\":\"7\"}]}");
        String template = "{\"partitionSetting\":{"
                + "\"rowPartition\":[{\"rowColDimensionEntries\":[{\"dimension\":{\"number\":\"Account\"},\"members\":[{\"number\":\"A1\"},{\"number\":\"A2\"}]}]}],"
                + "\"colPartition\":[{\"rowColDimensionEntries\":[{\"dimension\":{\"number\":\"Metric\"},\"members\":[{\"number\":\"Money\"}]}]}]}}";
        long tpl = save("eb_templateentity", "model", model, "number", "RSE_TPL", "data", template, "templatetype", "1",
                "dataset", ds.getLong("id")).getLong("id");
        save("eb_reportprocess", "model", model, "template", tpl, "entity", ids.get("Entity"), "period", ids.get("BudgetPeriod"),
                "datatype", ids.get("DataType"), "version", ids.get("Version"));
        // Shared tail of both sections' dimension info: the Version, DataType and BudgetPeriod
        // members, then the closing brace.
        String others = "," + member("Version", ids.get("Version")) + "," + member("DataType", ids.get("DataType")) + ","
                + member("BudgetPeriod", ids.get("BudgetPeriod")) + "}";
        long matched = save("eb_rptsection", "number", "SEC_E1", "name", "E1 section", "template", tpl,
                "orderdiminfo", "{" + member("Entity", ids.get("Entity")) + others).getLong("id");
        long unmatched = save("eb_rptsection", "number", "SEC_E2", "name", "E2 section", "template", tpl,
                "orderdiminfo", "{" + member("Entity", e2) + others).getLong("id");

        RptSectionExecContext ctx = new RptSectionExecContext();
        ctx.setModelId(model);
        ctx.setBizModelId(0L);
        ctx.setModelCacheHelper(ModelCacheContext.getOrCreate(model));
        ctx.getRptSectionIds().add(matched);
        ctx.getRptSectionIds().add(unmatched);
        RptSectionExecResult result = new RptSectionExecutor().execute(ctx);

        // The sheet follows the template. Row 0 holds the column headers from cell 1 on. Each
        // later row starts with the account name in cell 0 and its value in cell 1, in template
        // member order.
        Sheet sheet = result.getTables().get(matched);
        assertEquals("Money name", sheet.getRow(0).getCell(1).getStringCellValue());
        assertEquals("A1 name", sheet.getRow(1).getCell(0).getStringCellValue());
        assertEquals(120d, sheet.getRow(1).getCell(1).getNumericCellValue(), 1e-9);
        assertEquals("A2 name", sheet.getRow(2).getCell(0).getStringCellValue());
        assertEquals(7d, sheet.getRow(2).getCell(1).getNumericCellValue(), 1e-9);
        assertFalse(result.getTables().containsKey(unmatched));
        // The error message is keyed by section id and must name the section, here "E2 section".
        assertTrue(result.getErrorSectionInfo().get(unmatched).contains("E2 section"), result.getErrorSectionInfo().toString());
        assertFalse(result.getErrorSectionInfo().containsKey(matched));
    }
}
