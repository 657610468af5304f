/*
 * Holds the shared fixtures bgmModel and bgmBill, which AdjustBillValidatorTest also uses.
 * bgmModel saves a budget model with its dimensions and members. bgmBill saves adjust bills
 * against the array bgmModel returns, picking members by fixed index. The tests cover three
 * checks: CheckAdjust.bgmbatchIsSubmitAdjust on saved bills,
 * CheckAdjustment.batchIsSubmitAdjustment on encoded rows of the BgControlFixture model, and
 * CheckAdjustment.bgmIsAdjustment on unsaved bills wrapped in form views. Each batch check writes
 * its findings into the errorInfo column of the passed collection, which the tests read back.
 */
package kd.epm.eb.business.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.epm.eb.TestStore.save;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.control.BgControlFixture;

/** The submit check of adjustment bills flags a group whose adjustments do not sum to zero and leaves a balanced bill's group alone; the expense-budget batch check refuses a row adjusted below zero and, with the audit trail set, an adjustment beyond the balance; the budget form check refuses a row adjusted below zero. */
class CheckAdjustTest {

    /** A budget model with orgs E1, E2, account A1 and one member of each head dimension: {model, bizmodel, version, datatype, changetype, currency, period, metric, E1, E2, A1}. */
    static DynamicObject[] bgmModel(String number) {
        // A current user is set on the request context before any save, so records created by the
        // fixture belong to user 1001.
        RequestContext.getOrCreate().setCurrUserId(1001L);
        DynamicObject model = save("epm_model", "number", number, "name", number, "reporttype", "3");
        long m = model.getLong("id");
        // The position in this array becomes each dimension's dseq, from 1 to 10.
        String[] dims = {"Entity", "Account", "BudgetPeriod", "Year", "Version", "DataType", "ChangeType", "Currency", "AuditTrail", "Metric"};
        for (int i = 0; i < dims.length; i++) {
            save("epm_dimension", "model", m, "number", dims[i], "name", dims[i], "dseq", i + 1);
        }
        DynamicObject e1 = save("epm_entitymembertree", "model", m, "number", "E1", "name", "E1", "isleaf", true);
        DynamicObject e2 = save("epm_entitymembertree", "model", m, "number", "E2", "name", "E2", "isleaf", true);
        DynamicObject biz = save("eb_businessmodel", "model", m, "number", number + "BIZ", "name", "BIZ");
        // The dataset links account A1 to the business model, which is returned at index 1 and set
        // on each bill head.
        DynamicObject ds = save("eb_dataset", "model", m, "number", number + "DS", "name", "DS", "businessmodel", biz);
        DynamicObject a1 = save("epm_accountmembertree", "model", m, "number", "A1", "name", "A1", "isleaf", true, "dataset", ds);
        DynamicObject mt = save("epm_metricmembertree", "model", m, "number", "Money", "name", "Money", "isleaf", true);
        // The period's name, "Jan 2026", is what the expected error texts quote, not its number
        // BP01.
        DynamicObject p1 = save("epm_bperiodmembertree", "model", m, "number", "BP01", "name", "Jan 2026", "isleaf", true);
        // The year member is saved but not included in the returned array.
        save("epm_yearmembertree", "model", m, "number", "FY2026", "name", "FY2026", "isleaf", true);
        DynamicObject ver = save("epm_versionmembertree", "model", m, "number", "V1", "name", "V1", "isleaf", true);
        DynamicObject dt = save("epm_datatypemembertree", "model", m, "number", "Budget", "name", "Budget", "isleaf", true);
        DynamicObject ct = save("epm_changetypemembertree", "model", m, "number", "CT1", "name", "CT1", "isleaf", true);
        DynamicObject cur = save("epm_currencymembertree", "model", m, "number", "CNY", "name", "CNY", "isleaf", true);
        // This setting applies to bill type 1 and allows negatives. The form check test adds a
        // separate setting for bill type 2.
        save("eb_controlparamsetting", "model", m, "billtype", "1", "allownegative", true);
        return new DynamicObject[]{model, biz, ver, dt, ct, cur, p1, mt, e1, e2, a1};
    }

    /** A saved adjust bill of the model in the given status: one row in group 1 on account A1 per org, with its adjustment. */
    static DynamicObject bgmBill(DynamicObject[] m, String billno, String status, DynamicObject[] orgs, String... adjust) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bgm_adjustbill");
        bill.set("billno", billno);
        bill.set("model", m[0]);
        bill.set("billtype", "1");
        bill.set("billstatus", status);
        bill.set("bizmodel", m[1]);
        bill.set("version", m[2]);
        bill.set("datatype", m[3]);
        bill.set("changetype", m[4]);
        bill.set("currency", m[5]);
        // One row is added per org. The adjust varargs must have at least as many entries as orgs,
        // or the loop throws ArrayIndexOutOfBoundsException.
        for (int r = 0; r < orgs.length; r++) {
            DynamicObject row = bill.getDynamicObjectCollection("adjdetailentity").addNew();
            row.set("ordersign", r + ":x");
            // The group number is stored as given, with its leading space. The balance check's
            // expected message names it group 1.
            row.set("groupnum", " 1");
            row.set("budgetperiod", m[6]);
            row.set("metric", m[7]);
            row.set("entity", orgs[r]);
            row.set("account", m[10]);
            row.set("adjustdata", new BigDecimal(adjust[r]));
            // The final amount is 50 on every row whatever the adjustment, so these bills only
            // test the adjustment sums.
            row.set("finaldata", new BigDecimal("50"));
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    @Test
    void unbalancedGroupBlocksSubmit() {
        DynamicObject[] m = bgmModel("TRA4ADJ");
        DynamicObject[] orgs = {m[8], m[9]};
        DynamicInfoCollection infos = new DynamicInfoCollection("bills", new String[]{"billId", "billno", "errorInfo"});
        List<DynamicObject> bills = new ArrayList<>();
        // Each bill id maps to an empty list, which the check receives alongside the bills.
        Map<Long, List<DynamicObject>> defined = new HashMap<>();
        // Bill 0 sums to -100 + 100 = 0 and should pass. Bill 1 sums to -100 + 70 = -30 and should
        // be flagged.
        String[] second = {"100", "70"};
        for (int k = 0; k < 2; k++) {
            DynamicObject bill = bgmBill(m, "TRA4ADJ" + k, "A", orgs, "-100", second[k]);
            bills.add(bill);
            defined.put(bill.getLong("id"), new ArrayList<>());
            // errorInfo starts empty so that a passing bill can be checked against an empty
            // string.
            infos.addInfo(String.valueOf(bill.getLong("id")), "TRA4ADJ" + k, "");
        }

        CheckAdjust.bgmbatchIsSubmitAdjust(bills.toArray(new DynamicObject[0]), defined, infos);

        Map<String, String> errors = new HashMap<>();
        for (DynamicInfoCollection.InfoObject in : infos.getValues()) {
            errors.put((String) in.getValueByPropName("billno"), String.valueOf(in.getValueByPropName("errorInfo")));
        }
        assertEquals(2, errors.size());
        String sumError = "第1组调整金额合计不等于0";
        // The passing bill's text is trimmed before comparing, so whitespace left in errorInfo
        // does not fail the assertion.
        assertEquals("", errors.get("TRA4ADJ0").trim(), errors.toString());
        assertTrue(errors.get("TRA4ADJ1").contains(sumError), errors.toString());
    }

    @Test
    void ebBatchRefusesANegativeFinalBudget() throws Exception {
        long model = BgControlFixture.get().modelId;
        DynamicInfoCollection infos = new DynamicInfoCollection("bills",
                new String[]{"modelId", "modelCube", "billno", "billId", "headDimStr", "entityDimStrs", "errorInfo", "billtype"});
        // In each encoded amount, the last field is the second plus the third. Row 0 gives 1000 -
        // 1200 = -200, which should be refused. Row 1 gives 1000 - 300 = 700, which should pass.
        String[] rows = {"(null@1000@-1200@-200)", "(null@1000@-300@700)"};
        for (int k = 0; k < 2; k++) {
            // Values follow the collection's column order: model id, cube "KBUD", bill number,
            // bill id k, head string, a mutable list of row strings, null errorInfo, and bill type
            // "1". The head string is pipe-joined in the same order as the dimension list passed
            // to the check.
            infos.addInfo(String.valueOf(model), "KBUD", "TRA4EB" + k, String.valueOf(k), "Budget|V1|FY2026|CurrentPeriod|CNY",
                    new ArrayList<>(List.of("M_M01|KBUD_ORG|KA1|" + rows[k])), null, "1");
        }
        // The dimension numbers must line up one to one with the segments of headDimStr.
        CheckAdjustment.batchIsSubmitAdjustment(infos, List.of("DataType", "Version", "Year", "ChangeType", "Currency"), new HashMap<>());

        String refused = (String) infos.getValues().get(0).getValueByPropName("errorInfo");
        // The expected message begins with the below-zero notice and cites org KBUD_ORG, account
        // KA1, and the period as year and period number joined: FY2026M_M01.
        assertTrue(refused.startsWith("调整后预算数小于0") && refused.contains("(1)预算组织“KBUD_ORG”、预算科目为“KA1”、预算期间“FY2026M_M01”"), refused);
        // The passing row is expected to end with an empty string in errorInfo, even though it was
        // added as null.
        assertEquals("", infos.getValues().get(1).getValueByPropName("errorInfo"));
    }

    @Test
    void ebBatchCheckRefusesAnAdjustmentBeyondTheBalance() throws Exception {
        long model = BgControlFixture.get().modelId;
        // Allowing negatives for bill type 2 keeps the -200 final from being refused on that
        // ground. The ATTotal audit trail makes the check compare the adjustment against a
        // balance.
        save("eb_controlparamsetting", "model", model, "billtype", "2", "allownegative", true, "audittrail", "ATTotal");
        DynamicInfoCollection infos = new DynamicInfoCollection("bills",
                new String[]{"modelId", "modelCube", "billno", "billId", "headDimStr", "entityDimStrs", "errorInfo", "billtype"});
        // This is the same amounts as the refused row above, but with bill type "2", so the
        // setting saved just before applies.
        infos.addInfo(String.valueOf(model), "KBUD", "TRA4CHK", "0", "Budget|V1|FY2026|CurrentPeriod|CNY",
                new ArrayList<>(List.of("M_M01|KBUD_ORG|KA1|(null@1000@-1200@-200)")), null, "2");
        CheckAdjustment.batchIsSubmitAdjustment(infos, List.of("DataType", "Version", "Year", "ChangeType", "Currency"), new HashMap<>());

        // The test expects only the general refusal text, ending in CRLF, without the per-row
        // detail.
        assertEquals("调整检查未通过，无法提交。\r\n", infos.getValues().get(0).getValueByPropName("errorInfo"));
    }

    @Test
    void formCheckSumsRowsOfOneCombinationAndRefusesANegativeFinal() {
        DynamicObject[] m = bgmModel("TRA4FORM");
        // For bill type 2 negatives are not allowed, so a final below zero must be refused.
        save("eb_controlparamsetting", "model", m[0].getLong("id"), "billtype", "2", "allownegative", false);
        FormView[] views = new FormView[2];
        // Both bills share a first row of -20 adjusted to 30. Bill 0 adds 30 adjusted to 60, a net
        // of +10. Bill 1 adds -60 adjusted to -10, a net of -80 with a negative final on row 2.
        String[][] second = {{"30", "60"}, {"-60", "-10"}};
        for (int k = 0; k < 2; k++) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bgm_adjustbill");
            // Head fields are listed as key then value, and the loop steps by 2 to set each pair.
            Object[] head = {"billno", "TRA4F" + k, "model", m[0], "bizmodel", m[1], "version", m[2], "datatype", m[3],
                    "changetype", m[4], "currency", m[5]};
            for (int h = 0; h < head.length; h += 2) {
                bill.set((String) head[h], head[h + 1]);
            }
            // The budget period goes into the multi-select budgetperiods entry, in addition to
            // each row's adjbudgetperiod1.
            bill.getDynamicObjectCollection("budgetperiods").addNew().set("fbasedataid", m[6]);
            // Both rows use the same org, account, metric and period, so they form one combination
            // whose adjustments are summed.
            for (String[] amounts : new String[][]{{"-20", "30"}, second[k]}) {
                DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
                row.set("adjentity", m[8]);
                row.set("adjaccount", m[10]);
                row.set("adjmetric", m[7]);
                row.set("adjbudgetperiod1", m[6]);
                row.set("adjadjustdata1", new BigDecimal(amounts[0]));
                row.set("adjfinaldata1", new BigDecimal(amounts[1]));
            }
            // Each bill is wrapped in a form model and view without being saved, so the check
            // reads only in-memory values.
            views[k] = new FormView(null, new FormDataModel(bill));
        }
        // An empty dimension collection means the bills carry no custom dimensions.
        DynamicInfoCollection noCustomDims = new DynamicInfoCollection("dims", new String[]{"number"});

        // Bill 0's net increase is expected to skip the check: it returns false and posts a tip
        // notice on the view.
        assertFalse(CheckAdjustment.bgmIsAdjustment(views[0].getModel(), noCustomDims, views[0], "adjustcheck", "2", "2"));
        assertEquals("[tip: 调剂单调增预算，无需进行调整检查。]", views[0].getNotices().toString());
        // On "submit", bill 1 is expected to throw with a message that names the operation, row 2
        // and the period name.
        KDBizException e = assertThrows(KDBizException.class,
                () -> CheckAdjustment.bgmIsAdjustment(views[1].getModel(), noCustomDims, views[1], "submit", "2", "2"));
        assertEquals("“提交”失败，第2行的“Jan 2026”调整后的预算数小于0。", e.getMessage());
    }
}
