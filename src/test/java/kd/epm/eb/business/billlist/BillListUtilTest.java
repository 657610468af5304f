/*
 * Triggers the bill-tree preset and checks the registry rows it writes. Two visits are made, and
 * the total of 19 nodes checked afterwards is what shows the preset was not applied twice. The
 * test follows one bill, er_tripreqbill, up through its application node tra to ESC. It then
 * counts the control fields preset for that bill and the data rows that reference it.
 */
package kd.epm.eb.business.billlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The first visit of the bill tree presets the registry of bills under control from billandfield/billper.json. */
class BillListUtilTest {

    @Test
    void theFirstVisitPresetsTheBillsUnderControlOnce() {
        new BillListUtil().getUserBillTree();
        new BillListUtil().getUserBillTree();

        // A null flag returns every node; true returns only the outer node and false the rest, so
        // 1 plus 18 gives 19.
        DynamicObjectCollection rows = BillListUtil.queryNodeBySys(null);
        assertEquals(19, rows.size());
        // Rows are indexed by number so the parent chain can be followed through ids.
        Map<String, DynamicObject> byNumber = new HashMap<>();
        for (DynamicObject row : rows) {
            byNumber.put(row.getString("number"), row);
        }
        DynamicObject bill = byNumber.get("er_tripreqbill");
        assertEquals("bill", bill.getString("billtype"));
        assertEquals("er_tripreqbill", bill.getString("fieldtable"));
        // The bill's name is resolved from a resource by its number, not stored as literal text.
        assertEquals(BillListUtil.getResName("er_tripreqbill"), bill.getString("name"));
        DynamicObject app = byNumber.get("tra");
        assertEquals(app.getLong("id"), bill.getLong("parent"));
        assertEquals("application", app.getString("billtype"));
        assertNull(app.getString("fieldtable"));
        assertEquals(byNumber.get("ESC").getLong("id"), app.getLong("parent"));

        DynamicObjectCollection outer = BillListUtil.queryNodeBySys(true);
        assertEquals(1, outer.size());
        assertEquals("OUTER_NODE", outer.get(0).getString("number"));
        assertEquals(18, BillListUtil.queryNodeBySys(false).size());

        // each bill's preset fields, as the bill's type names them
        DynamicObjectCollection fields = QueryServiceHelper.query("eb_bgcontrolbizreg", "number,name,type,isentryfield",
                new QFilter[]{new QFilter("bizunitid", "=", bill.getLong("id"))});
        assertEquals(10, fields.size());
        // Indexing by type keeps the last field of each type; the test reads only the CONTROLVALUE
        // and TAKEOPERATION entries.
        Map<String, DynamicObject> byType = new HashMap<>();
        for (DynamicObject field : fields) {
            byType.put(field.getString("type"), field);
        }
        assertEquals("tripentry.amount", byType.get("CONTROLVALUE").getString("number"));
        assertEquals("行程明细.金额", byType.get("CONTROLVALUE").getString("name"));
        assertTrue(byType.get("CONTROLVALUE").getBoolean("isentryfield"));
        assertEquals("提交", byType.get("TAKEOPERATION").getString("name"));
        // Ten registration data rows point back at the bill, one for each of the ten preset
        // fields.
        assertEquals(10, QueryServiceHelper.query("eb_conbizregdata", "id", new QFilter[]{new QFilter("bill", "=", bill.getLong("id"))}).size());
    }
}
