package kd.epm.eb.business.billlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** B8: the first visit of the bill tree presets the registry of bills under control from billandfield/billper.json. */
class BillListUtilTest {

    @Test
    void theFirstVisitPresetsTheBillsUnderControlOnce() {
        new BillListUtil().getUserBillTree();
        new BillListUtil().getUserBillTree();

        DynamicObjectCollection rows = BillListUtil.queryNodeBySys(null);
        assertEquals(19, rows.size());
        Map<String, DynamicObject> byNumber = new HashMap<>();
        for (DynamicObject row : rows) {
            byNumber.put(row.getString("number"), row);
        }
        DynamicObject bill = byNumber.get("er_tripreqbill");
        assertEquals("bill", bill.getString("billtype"));
        assertEquals("er_tripreqbill", bill.getString("fieldtable"));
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
    }
}
