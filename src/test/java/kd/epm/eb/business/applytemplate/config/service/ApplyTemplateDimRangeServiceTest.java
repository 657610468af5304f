/*
 * Tests the dimension-range service. Rows keyed by logical names are written to a template's own
 * table, whose physical columns come from the table config's column JSON. They are then read back
 * whole or filtered by status. Both tables are created directly on the epm route before the config
 * is saved.
 */
package kd.epm.eb.business.applytemplate.config.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.applyTemplate.constants.StatusEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateTableCfgEntity;

class ApplyTemplateDimRangeServiceTest {

    /**
     * Each entry pairs a table column, key, with the row-map name, colKey: fstatus holds status,
     * forg holds org, faccount holds account.
     */
    private static final String COLUMNS = "[{\"key\":\"fstatus\",\"colKey\":\"status\"},{\"key\":\"forg\",\"colKey\":\"org\"},"
            + "{\"key\":\"faccount\",\"colKey\":\"account\"}]";

    private static Map<String, Object> row(String status, String org, String account) {
        Map<String, Object> row = new HashMap<>();
        row.put("status", status);
        row.put("org", org);
        row.put("account", account);
        return row;
    }

    @Test
    void rangeRowsAreWrittenToTheTemplatesTableAndReadBackByStatus() {
        long template = 8_600_001L;
        String table = "t_eb_apr_8600001";
        DB.execute(DBRoute.of("epm"), "create table " + table + " (fid bigint, fstatus varchar, forg varchar, faccount varchar)");
        // A second table with no rows, to show that the record check looks only at the table it is
        // given.
        DB.execute(DBRoute.of("epm"), "create table t_eb_apr_8600002 (fid bigint, fstatus varchar)");
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("eb_applytemplate_tablecfg");
        cfg.set("applytemplateid", template);
        cfg.set("tablename", table);
        cfg.set("columnjson", COLUMNS);
        SaveServiceHelper.save(new DynamicObject[]{cfg});
        ApplyTemplateDimRangeService service = ApplyTemplateDimRangeService.getInstance();
        // The table config is read back through its own service, so saveDimRange gets the table
        // name and column mapping saved above.
        ApplyTemplateTableCfgEntity tableCfg = ApplyTemplateTableCfgService.getInstance().getTableCfgByTemplateId(template);
        assertFalse(service.isHasDimRangeRecords(table));

        // Two rows in status 1 and one in status 0; the second row has a null account.
        service.saveDimRange(Arrays.asList(row("1", "E1", "A1"), row("1", "E2", null), row("0", "E3", "A3")), tableCfg);

        assertTrue(service.isHasDimRangeRecords(table));
        assertFalse(service.isHasDimRangeRecords("t_eb_apr_8600002"));
        // ENABLE selects the two status-1 rows, and status reads back as enable rather than the
        // stored 1.
        List<Map<String, Object>> enabled = service.getDimRangeRecords(template, StatusEnum.ENABLE);
        assertEquals(2, enabled.size());
        List<String> orgs = new ArrayList<>();
        for (Map<String, Object> r : enabled) {
            assertEquals("enable", r.get("status"));
            orgs.add(String.valueOf(r.get("org")));
        }
        Collections.sort(orgs);
        assertEquals(Arrays.asList("E1", "E2"), orgs);
        // A null value is left out of the read-back map rather than returned as a null entry.
        assertFalse(enabled.stream().filter(r -> "E2".equals(r.get("org"))).findFirst().get().containsKey("account"));
        // A null status skips the filter and returns all three rows.
        assertEquals(3, service.getDimRangeRecords(template, null).size());
        // A template with no table config yields an empty list.
        assertTrue(service.getDimRangeRecords(template + 1, null).isEmpty());
    }
}
