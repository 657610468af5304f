/*
 * Exercises CentralSplitBillService.splitBill on approval bills stored through TestStore.save. The
 * first test covers bills that are refused or that fall back to an ordinary bill; the second
 * covers a full split into one child per central org. The helper bill saves an eb_approvebill with
 * its type, approval type, model, business model and org. typeOf reloads that bill from storage,
 * so the assertions see what splitBill saved rather than the in-memory object. The second test
 * builds everything splitBill reads, in order: a dataset with dimensions, synced budget data, an
 * enabled central range, a scheme with relation records, an approval type that links an org to the
 * scheme, and a template whose data JSON names the members.
 */
package kd.epm.eb.business.centralapproval;

import static kd.epm.eb.TestStore.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.apiservice.SyncBgmBudgetDataService;
import kd.epm.eb.business.centralrelation.CentralRelationService;
import kd.epm.eb.common.centralrelation.CentralRelationRecord;

class CentralSplitBillServiceTest {

    /**
     * Saves an approval bill from its parts. type is the centralbilltype code the tests compare
     * before and after splitBill, and approveType carries the centralsplit flag.
     */
    private static DynamicObject bill(String billNo, String type, DynamicObject approveType, DynamicObject model,
                                      DynamicObject bizModel, DynamicObject org) {
        return save("eb_approvebill", "billno", billNo, "centralbilltype", type, "approvetype", approveType,
                "modelid", model, "bizmodelid", bizModel, "eborgid", org);
    }

    private static String typeOf(DynamicObject bill) {
        // Loads the bill again by primary key, so the value read is the one splitBill wrote to
        // storage and not the field of the object the test still holds.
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

        // A bill already typed "2" is rejected with KDBizException, and the next assertion shows
        // that the rejection leaves its type as it was.
        DynamicObject child = bill("CSB-001", "2", split, model, bizModel, org);
        assertThrows(KDBizException.class, () -> service.splitBill(child, null, false));
        assertEquals("2", typeOf(child));

        // The approval type has centralsplit false, so a type-"1" bill comes back as "0" without
        // any range or relation being set up.
        DynamicObject switchedOff = bill("CSB-002", "1", noSplit, model, bizModel, org);
        service.splitBill(switchedOff, null, false);
        assertEquals("0", typeOf(switchedOff));

        // no enabled central range on the business model
        DynamicObject noRange = bill("CSB-003", "1", split, model, bizModel, org);
        // Passing an empty map instead of null gives the same "0" outcome, because no central
        // range exists yet for this business model.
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

    /**
     * Builds an enabled relation record for one org in a scheme. The JSON fixes the Account
     * dimension to a single member number, and this is what ties that org to that account.
     */
    private static CentralRelationRecord relation(long scheme, DynamicObject org, int seq, String account) {
        CentralRelationRecord r = new CentralRelationRecord();
        r.setSchemeId(scheme);
        r.setEntityId(org.getLong("id"));
        r.setStatus(true);
        r.setSeq(seq);
        r.setCentralDimMemberInfoJson("{\"Account\":{\"number\":\"" + account + "\",\"viewId\":\"0\"}}");
        return r;
    }

    @Test
    void aChildBillGoesToEachCentralOrgWhoseAccountsHoldDataOfTheTemplate() {
        long model = save("epm_model", "number", "CSS", "name", "CSS").getLong("id");
        DynamicObject bizModel = save("eb_businessmodel", "model", model, "number", "CSS_BM");
        DynamicObject ds = BusinessDataServiceHelper.newDynamicObject("eb_dataset");
        ds.set("model", model);
        ds.set("number", "CSS_DS");
        ds.set("businessmodel", bizModel.getLong("id"));
        DynamicObject entityDim = save("epm_dimension", "model", model, "number", "Entity", "name", "Entity", "dseq", 1);
        DynamicObject accountDim = save("epm_dimension", "model", model, "number", "Account", "name", "Account", "dseq", 2);
        ds.getDynamicObjectCollection("datasetdim").addNew().set("fbasedataid", entityDim.getLong("id"));
        ds.getDynamicObjectCollection("datasetdim").addNew().set("fbasedataid", accountDim.getLong("id"));
        long dsId = save(ds).getLong("id");
        DynamicObject[] orgs = new DynamicObject[4];
        // orgs[0] is saved first and is the non-leaf parent. orgs[1] to orgs[3] are leaves under
        // it: orgs[1] submits the bill, and orgs[2] and orgs[3] receive relations.
        for (int i = 0; i < orgs.length; i++) {
            orgs[i] = save("epm_entitymembertree", "model", model, "number", "E" + i, "name", "E" + i, "isleaf", i > 0,
                    "parent", i > 0 ? orgs[0].getLong("id") : 0L);
        }
        // Both accounts are leaves bound to the dataset, so the template's two row members both
        // exist. Only A1 receives data below.
        for (String a : new String[]{"A1", "A2"}) {
            save("epm_accountmembertree", "model", model, "number", a, "name", a, "isleaf", true, "dataset", dsId);
        }
        // Writes a single value, 120, at E1/A1. A2 is left without data, and that is the only
        // difference between the two central orgs.
        SyncBgmBudgetDataService.getInstance().syncData("{\"modelNumber\":\"CSS\",\"bizModelNumber\":\"CSS_DS\","
                + "\"datas\":[{\"Entity\":\"E1\",\"Account\":\"A1\",\"value\":\"120\"}]}");
        DynamicObject range = BusinessDataServiceHelper.newDynamicObject("eb_centralrelrange");
        range.set("bizmodel", bizModel.getLong("id"));
        range.set("status", true);
        range.getDynamicObjectCollection("entryentity").addNew().set("dimension", entityDim);
        range.getDynamicObjectCollection("entryentity").addNew().set("dimension", accountDim);
        // The scheme belongs to the parent org orgs[0] and points at the saved range, which covers
        // both Entity and Account.
        DynamicObject scheme = save("eb_centralrelscheme", "centralrange", save(range).getLong("id"), "entity", orgs[0].getLong("id"));
        // E2 centrally handles account A1 (E1 has data on it), E3 account A2 (no data)
        CentralRelationService.getInstance().saveCentralRelationRecord(Arrays.asList(
                relation(scheme.getLong("id"), orgs[2], 1, "A1"), relation(scheme.getLong("id"), orgs[3], 2, "A2")));
        // The approval type turns splitting on and maps the budget org orgs[0] to the scheme
        // through one valid relation row.
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("eb_approvaltypeentity");
        type.set("centralsplit", true);
        DynamicObject rel = type.getDynamicObjectCollection("entryentity_relation").addNew();
        rel.set("budgetorg", orgs[0]);
        rel.set("centralschema", scheme);
        rel.set("validstatus", true);
        // Template data fixes the page dimension Entity to E1 and puts Account members A1 and A2
        // in one row partition, so the template spans both accounts.
        String data = "{\"pagemembentry\":[{\"dimension\":{\"number\":\"Entity\"},\"members\":[{\"number\":\"E1\",\"scope\":10}]}],"
                + "\"partitionSetting\":{\"rowPartition\":[{\"rowColDimensionEntries\":[{\"dimension\":{\"number\":\"Account\"},"
                + "\"members\":[{\"number\":\"A1\",\"scope\":10},{\"number\":\"A2\",\"scope\":10}]}]}]}}";
        DynamicObject template = save("eb_templateentity", "model", model, "number", "T1", "data", data, "dataset", dsId);
        DynamicObject main = BusinessDataServiceHelper.newDynamicObject("eb_approvebill");
        main.set("billno", "CSS-001");
        main.set("centralbilltype", "1");
        main.set("approvetype", save(type));
        main.set("modelid", BusinessDataServiceHelper.loadSingle(model, "epm_model"));
        main.set("bizmodelid", bizModel);
        main.set("eborgid", orgs[1]);
        main.set("auditnode", "N1");
        main.set("rptprocesstype", "1");
        main.getDynamicObjectCollection("entryentity").addNew().set("tempid", template);

        // splitBill receives the saved bill, so main now carries the id that the child query below
        // filters on.
        CentralSplitBillService.getInstance().splitBill(save(main), null, false);

        // Children are found through parentbillid. The dotted field entryentity.tempid reads the
        // template id from each child's entry row.
        DynamicObjectCollection children = QueryServiceHelper.query("eb_approvebill", "billno,centralorg,billstatus,entryentity.tempid",
                new QFilter[]{new QFilter("parentbillid", "=", main.getLong("id"))});
        // Only one child is expected. E2 is related to A1, which holds data at E1, while E3's
        // account A2 has none, so no bill goes to E3. The child number is the parent number with
        // "-001" appended, and the parent keeps type "1".
        assertEquals(1, children.size());
        assertEquals("CSS-001-001", children.get(0).getString("billno"));
        assertEquals(orgs[2].getLong("id"), children.get(0).getLong("centralorg"));
        assertEquals(template.getLong("id"), children.get(0).getLong("entryentity.tempid"));
        assertEquals("B", children.get(0).getString("billstatus"));
        assertEquals("1", typeOf(main));
    }
}
