package kd.epm.eb.business.quote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.epm.eb.TestStore.save;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

/**
 * U3: members still referenced by active quotes are found, per view, with the referring resources named; a template's
 * quotes are built from its model and saved.
 */
class QuoteCheckTest {

    private static final Long MODEL = 10600L;
    private static final Long DIM = 10610L;

    private static void quote(long id, long dim, long member, String status) {
        DB.execute(BgBaseConstant.epm, "insert into t_eb_memberquote (fid, fmodelid, fdimensionid, fmemberid, fstatus, ftype) values (?,?,?,?,?,?)",
                new Object[]{id, MODEL, dim, member, status, String.valueOf(MemberTypeEnum.VARIABLE.getType())});
    }

    private static void entry(long quoteId, long viewId, MemberQuoteResourceEnum source, long sourceId) {
        DB.execute(BgBaseConstant.epm, "insert into t_eb_memberquoteentry (fquoteid, fviewid, fsourcetype, fsourceid) values (?,?,?,?)",
                new Object[]{quoteId, viewId, String.valueOf(source.getType()), sourceId});
    }

    @BeforeAll
    static void quotes() {
        quote(10601L, DIM, 10621L, "1");
        quote(10602L, DIM, 10622L, "0");
        quote(10603L, 10611L, 10623L, "1");
        entry(10601L, 10631L, MemberQuoteResourceEnum.Template, 10641L);
        entry(10601L, 10631L, MemberQuoteResourceEnum.Template, 10642L);
        entry(10601L, 10632L, MemberQuoteResourceEnum.Scheme, 10643L);
        DynamicObject variable = BusinessDataServiceHelper.newDynamicObject("eb_periodvariable");
        variable.set("id", 10621L);
        variable.set("name", "Var1");
        variable.set("number", "V1");
        SaveServiceHelper.save(new DynamicObject[]{variable});
    }

    private static CheckQuote check(Long viewId) {
        CheckQuote check = new CheckQuote(MODEL, DIM, viewId, Arrays.asList(10621L, 10622L, 10623L), MemberTypeEnum.VARIABLE);
        check.setOnlyCurrView(true);
        return check;
    }

    @Test
    void onlyActiveQuotesOfTheDimensionAndViewCount() {
        assertEquals(Collections.singleton(10621L), QuoteCheck.get().checkQuote(check(null)));
        assertEquals(Collections.singleton(10621L), QuoteCheck.get().checkQuote(check(10632L)));
        assertTrue(QuoteCheck.get().checkQuote(check(10633L)).isEmpty());
        assertTrue(QuoteCheck.get().checkQuote(new CheckQuote(MODEL, DIM, Collections.<Long>emptyList(),
                MemberTypeEnum.VARIABLE)).isEmpty());
    }

    @Test
    void theResultNamesTheMemberAndItsReferringResources() {
        QuoteCheckResult result = QuoteCheck.get().checkQuoteResult(check(null));
        assertTrue(result.isQuote());
        assertTrue(result.getMsg().contains("Var1(V1)被Template(2)、Scheme(1)引用"), result.getMsg());

        CheckQuote examine = check(null);
        examine.setResourceEnum(MemberQuoteResourceEnum.Examine);
        assertFalse(QuoteCheck.get().checkQuoteResult(examine).isQuote());
    }

    @Test
    void aTemplateQuotesTheMembersVariablesAndViewsItUses() {
        long model = save("epm_model", "number", "TU3", "name", "TU3", "reporttype", "7").getLong("id");
        Map<String, Long> ids = new HashMap<>();
        String[][] trees = {{"Entity", "E01"}, {"Account", "A001", "A002"}, {"BudgetPeriod", "FY2024"}, {"Version", "V1"}, {"Metric", "Money"}};
        for (String[] t : trees) {
            String entity = SysDimensionEnum.getEnumByNumber(t[0]).getMemberTreemodel();
            ids.put("dim" + t[0], save("epm_dimension", "model", model, "number", t[0], "name", t[0], "dseq", ids.size() + 1,
                    "membermodel", entity).getLong("id"));
            for (String m : t) {
                ids.put(m, save(entity, "model", model, "dimension", ids.get("dim" + t[0]), "number", m, "name", m,
                        "longnumber", m.equals(t[0]) ? m : t[0] + "!" + m, "isleaf", !m.equals(t[0]), "parent", ids.get(t[0])).getLong("id"));
            }
        }
        // a shared Entity view of view group 10690, set on the dataset's business model
        long view = save("eb_dimensionview", "model", model, "dimension", ids.get("dimEntity"), "number", "EV", "source", "2",
                "viewgroup", 10690L).getLong("id");
        long viewRoot = save("eb_viewmember", "view", view, "memberid", ids.get("Entity"), "number", "Entity", "longnumber", "Entity",
                "parent", 0L, "isleaf", false, "dseq", 1).getLong("id");
        save("eb_viewmember", "view", view, "memberid", ids.get("E01"), "number", "E01", "longnumber", "Entity!E01", "parent", viewRoot,
                "isleaf", true, "dseq", 2);
        DynamicObject bizModel = save("eb_businessmodel", "number", "TU3_BM", "model", model);
        DynamicObject viewRow = bizModel.getDynamicObjectCollection("viewentry").addNew();
        viewRow.set("dimension", ids.get("dimEntity"));
        viewRow.set("view", view);
        viewRow.set("viewgroup", 10690L);
        SaveServiceHelper.save(new DynamicObject[]{bizModel});
        long dataset = save("eb_dataset", "number", "TU3_DS", "model", model, "bizmodel", bizModel.getLong("id")).getLong("id");
        long variable = save("eb_periodvariable", "model", model, "dimension", ids.get("dimBudgetPeriod"), "number", "@CurrentYear").getLong("id");
        String data = "{\"dimemsionViews\":{\"Entity\":" + view + "},"
                + "\"pagemembentry\":[{\"dimension\":{\"number\":\"Entity\"},\"members\":[{\"number\":\"E01\",\"scope\":20}]}],"
                + "\"viewpointmembentry\":[{\"dimension\":{\"number\":\"Version\"},\"member\":{\"number\":\"V1\",\"scope\":10}}],"
                + "\"partitionSetting\":{\"rowPartition\":[{\"rowColDimensionEntries\":[{\"dimension\":{\"number\":\"Account\"},"
                + "\"members\":[{\"number\":\"A001\",\"scope\":10},{\"number\":\"Account\",\"scope\":30}]}]}],"
                + "\"colPartition\":[{\"rowColDimensionEntries\":[{\"dimension\":{\"number\":\"BudgetPeriod\"},"
                + "\"members\":[{\"number\":\"@CurrentYear-1\",\"scope\":10}]}],\"metricDimMmebers\":[{\"id\":" + ids.get("Money") + "}]}]}}";
        long template = save("eb_templateentity", "number", "TU3T", "name", "T", "model", model, "dataset", dataset,
                "templatetype", 1, "data", data).getLong("id");

        assertEquals(1, new QuoteTemplateUpgradeService().saveTemplateMemberQuote(model));

        // member / type / range / view / offset of every quote entry of the template
        List<String> saved = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("tu3", BgBaseConstant.epm, "select q.fmemberid, q.ftype, e.frange, e.fviewid, e.fext"
                + " from t_eb_memberquote q join t_eb_memberquoteentry e on e.fquoteid = q.fid where q.fmodelid = ? and e.fsourceid = ?",
                new Object[]{model, template})) {
            for (Row r : ds) {
                saved.add(r.getLong(0) + "/" + r.getString(1) + "/" + r.getString(2) + "/" + r.getLong(3) + "/" + r.getString(4).trim());
            }
        }
        Collections.sort(saved);
        List<String> expected = new ArrayList<>(Arrays.asList(ids.get("A001") + "/0/10/0/", ids.get("Account") + "/0/30/0/",
                ids.get("E01") + "/0/20/" + view + "/", ids.get("Entity") + "/0/0/0/", ids.get("V1") + "/0/0/0/", ids.get("Money") + "/0/0/0/",
                variable + "/2/0/0/{\"offset\":\"-1\"}", view + "/4/0/0/"));
        Collections.sort(expected);
        assertEquals(expected, saved);
        assertEquals(Collections.singleton(ids.get("A001")), QuoteCheck.get().checkQuote(new CheckQuote(model, ids.get("dimAccount"),
                Arrays.asList(ids.get("A001"), ids.get("A002")), MemberTypeEnum.MEMBER)));
    }
}
