package kd.epm.eb.business.centralapproval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CentralSplitBillServiceTest {

    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private static DynamicObject save(String entity, Object... kv) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
        return save(obj);
    }

    private static DynamicObject bill(String billNo, String type, DynamicObject approveType, DynamicObject model,
                                      DynamicObject bizModel, DynamicObject org) {
        return save("eb_approvebill", "billno", billNo, "centralbilltype", type, "approvetype", approveType,
                "modelid", model, "bizmodelid", bizModel, "eborgid", org);
    }

    private static String typeOf(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "eb_approvebill").getString("centralbilltype");
    }

    @Test
    void billsThatCannotBeSplitAreApprovedAsNormalBills() {
        DynamicObject model = save("epm_model", "number", "CSB_V10", "name", "CSB_V10");
        DynamicObject entityDim = save("epm_dimension", "model", model.getLong("id"), "number", "Entity", "dseq", 1);
        DynamicObject org = save("epm_entitymembertree", "model", model.getLong("id"), "number", "E1", "name", "E1");
        DynamicObject bizModel = save("eb_businessmodel", "model", model.getLong("id"), "number", "BM1");
        DynamicObject noSplit = save("eb_approvaltypeentity", "number", "CSB_T0", "centralsplit", false);
        DynamicObject split = save("eb_approvaltypeentity", "number", "CSB_T1", "centralsplit", true);
        CentralSplitBillService service = CentralSplitBillService.getInstance();

        DynamicObject child = bill("CSB-001", "2", split, model, bizModel, org);
        assertThrows(KDBizException.class, () -> service.splitBill(child, null, false));
        assertEquals("2", typeOf(child));

        DynamicObject switchedOff = bill("CSB-002", "1", noSplit, model, bizModel, org);
        service.splitBill(switchedOff, null, false);
        assertEquals("0", typeOf(switchedOff));

        // no enabled central range on the business model
        DynamicObject noRange = bill("CSB-003", "1", split, model, bizModel, org);
        service.splitBill(noRange, Collections.<Long, Long>emptyMap(), false);
        assertEquals("0", typeOf(noRange));

        // a range, but no central relation reaching the submitting org
        DynamicObject range = BusinessDataServiceHelper.newDynamicObject("eb_centralrelrange");
        range.set("bizmodel", bizModel.getLong("id"));
        range.set("status", true);
        range.getDynamicObjectCollection("entryentity").addNew().set("dimension", entityDim);
        save(range);
        DynamicObject noRelation = bill("CSB-004", "1", split, model, bizModel, org);
        service.splitBill(noRelation, null, true);
        assertEquals("0", typeOf(noRelation));
    }
}
