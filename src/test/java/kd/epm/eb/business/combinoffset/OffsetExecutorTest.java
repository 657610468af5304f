/*
 * Tests OffsetExecutor, which is built from an OffsetExecuteParam and two string ids, run with
 * execute, and read through getExecuteResult, a map holding status and msg. The first test runs
 * two business models that cannot start and expects status "2", a message fragment, and two failed
 * eb_offsetexecutelog rows created by the current user. The second test builds a full model: ten
 * dimensions, views for Entity, InternalCompany and ChangeType, an entity tree G holding S01, S02
 * and Goffsetentry, an AR/AP rule on G, and two saved cells. It then runs the offset and checks
 * the OLAP cells on Goffsetentry and the saved offset entries. The member helper shares the ids,
 * rows and longNumbers maps across calls, so each parent must be created before its children.
 */
package kd.epm.eb.business.combinoffset;

import static kd.epm.eb.TestStore.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.biztemplate.SaveBizTemplate;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

/**
 * An offset run over two entities' intercompany balances writes the offset cells on the consolidation org's
 * offset entity; a run that cannot start fails with the reason in its result and writes a failed run log.
 */
class OffsetExecutorTest {

    /**
     * Saves a business model that lists the given dimension ids in viewentry without views. The
     * dimensions passed decide which start check fails.
     */
    private static long bizModel(long model, String number, long... dims) {
        DynamicObject bm = BusinessDataServiceHelper.newDynamicObject("eb_businessmodel");
        bm.set("number", number);
        bm.set("model", model);
        for (long d : dims) {
            bm.getDynamicObjectCollection("viewentry").addNew().set("dimension", d);
        }
        SaveServiceHelper.save(new DynamicObject[]{bm});
        return bm.getLong("id");
    }

    /**
     * Runs with only model, business model, data type and version set, with no orgs or periods,
     * and returns the executor so its result can be read.
     */
    private static OffsetExecutor run(long model, long bizModel) {
        OffsetExecuteParam p = new OffsetExecuteParam();
        p.setModelID(model);
        p.setBusmodelID(bizModel);
        p.setDatatype("Budget");
        p.setVersion("V1");
        OffsetExecutor ex = new OffsetExecutor(p, "tri8page", "tri8trace");
        ex.execute();
        return ex;
    }

    @Test
    void runsThatCannotStartFailAndAreLogged() {
        // The run logs are expected to carry this user id as creater.
        RequestContext.getOrCreate().setCurrUserId(1001L);
        long m = save("epm_model", "number", "TRI8OFF", "name", "TRI8OFF", "reporttype", "1").getLong("id");
        long ent = save("epm_dimension", "model", m, "number", "Entity", "name", "Entity", "dseq", 1).getLong("id");
        long acc = save("epm_dimension", "model", m, "number", "Account", "name", "Account", "dseq", 2).getLong("id");
        long ic = save("epm_dimension", "model", m, "number", "InternalCompany", "name", "IC", "dseq", 3).getLong("id");

        // This business model lacks the InternalCompany dimension, and the message must contain
        // the fragment checked.
        OffsetExecutor noIc = run(m, bizModel(m, "TRI8BM1", ent, acc));
        assertEquals("2", String.valueOf(noIc.getExecuteResult().get("status")));
        assertTrue(String.valueOf(noIc.getExecuteResult().get("msg")).contains("往来组织维度"), String.valueOf(noIc.getExecuteResult()));

        // With InternalCompany present, the run still fails, because no offset rule is saved for
        // this model.
        OffsetExecutor noRule = run(m, bizModel(m, "TRI8BM2", ent, acc, ic));
        assertEquals("2", String.valueOf(noRule.getExecuteResult().get("status")));
        assertTrue(String.valueOf(noRule.getExecuteResult().get("msg")).contains("没有找到可执行的抵销规则"), String.valueOf(noRule.getExecuteResult()));

        // Each failed run writes one log row for the model, so two rows with status "2" are
        // expected.
        DynamicObjectCollection logs = QueryServiceHelper.query("eb_offsetexecutelog", "id,status,msg,creater",
                new QFilter[]{new QFilter("model", "=", m)});
        assertEquals(2, logs.size());
        for (DynamicObject log : logs) {
            assertEquals("2", log.getString("status"));
            assertEquals(1001L, log.getLong("creater"));
        }
    }

    /** Number to base member id, and to view member row id and long number, of the full model. */
    private final Map<String, Long> ids = new HashMap<>();
    /**
     * Keyed by dimension id and number in the same way as ids, and holding eb_viewmember row ids.
     */
    private final Map<String, Long> rows = new HashMap<>();
    /**
     * Long numbers joined with "!" from the dimension root, for example Entity!G!S01.
     */
    private final Map<String, String> longNumbers = new HashMap<>();

    /** A member of the dimension's tree and, with a view, its row in the view. */
    private void member(long model, long dim, String tree, long view, String number, String parent, Object... kv) {
        // Keys combine dimension id and number, because S01 and S02 exist in both Entity and
        // InternalCompany.
        String key = dim + ":" + number;
        // The parent must already be registered. Its long number is extended with "!" and this
        // member's number, and the level is the count of parts, so G under Entity becomes Entity!G
        // at level 2.
        String ln = parent == null ? number : longNumbers.get(dim + ":" + parent) + "!" + number;
        longNumbers.put(key, ln);
        // kv[0] is read as the leaf flag and is always skipped when fields are copied. Any further
        // entries are appended as field and value pairs, such as drcrdirect and dataset for the
        // accounts.
        boolean leaf = kv.length > 0 && Boolean.TRUE.equals(kv[0]);
        List<Object> fields = new ArrayList<>(Arrays.asList("model", model, "dimension", dim, "number", number, "name", number,
                "parent", parent == null ? 0L : ids.get(dim + ":" + parent), "longnumber", ln, "level", ln.split("!").length,
                "isleaf", leaf, "storagetype", "0", "datatype", "1", "aggoprt", "1"));
        fields.addAll(Arrays.asList(kv).subList(Math.min(1, kv.length), kv.length));
        ids.put(key, save(tree, fields.toArray()).getLong("id"));
        // Only members with a view also get an eb_viewmember row, whose parent is the parent's
        // view row id taken from rows. G is the only member flagged with mergernode "1".
        if (view != 0L) {
            rows.put(key, save("eb_viewmember", "model", model, "dimension", dim, "view", view, "memberid", ids.get(key),
                    "number", number, "name", number, "parent", parent == null ? 0L : rows.get(dim + ":" + parent),
                    "longnumber", ln, "level", ln.split("!").length, "isleaf", leaf, "enable", "1", "disable", "0",
                    "mergernode", "G".equals(number) ? "1" : "0").getLong("id"));
        }
    }

    /**
     * Builds one cell coordinate over all ten dimensions, fixing period, currency, data type,
     * version, change type and metric to the single leaves created in the test.
     */
    private static Map<String, String> cell(String entity, String ic, String account, String audit) {
        Map<String, String> m = new HashMap<>();
        m.put("Entity", entity); m.put("InternalCompany", ic); m.put("Account", account); m.put("BudgetPeriod", "FY2026.M01");
        m.put("Currency", "CNY"); m.put("AuditTrail", audit); m.put("DataType", "Budget"); m.put("Version", "V1");
        m.put("ChangeType", "CurrentPeriod"); m.put("Metric", "Money");
        return m;
    }

    @Test
    void intercompanyBalancesAreOffsetOnTheConsolidationOrg() {
        RequestContext.getOrCreate().setCurrUserId(1001L);
        long m = save("epm_model", "number", "TRI8FULL", "name", "TRI8FULL", "reporttype", "7").getLong("id");
        long ds = save("eb_dataset", "model", m, "number", "TRI8DS", "name", "TRI8DS").getLong("id");
        DynamicObject bm = BusinessDataServiceHelper.newDynamicObject("eb_businessmodel");
        bm.set("number", "TRI8FULLBM");
        bm.set("model", m);
        String[] dims = {"Entity", "InternalCompany", "Account", "BudgetPeriod", "Currency", "AuditTrail", "DataType", "Version", "ChangeType", "Metric"};
        Map<String, Long> dimIds = new HashMap<>();
        Map<String, Long> views = new HashMap<>();
        // Each dimension gets dseq i + 1 and a root member numbered like the dimension, so that
        // later members can hang under it.
        for (int i = 0; i < dims.length; i++) {
            String d = dims[i];
            SysDimensionEnum sys = SysDimensionEnum.getEnumByNumber(d);
            long dim = save("epm_dimension", "model", m, "number", d, "name", d, "dseq", i + 1, "membermodel", sys.getMemberTreemodel(),
                    "shortnumber", sys.getShortNumber(), "issysdimension", true).getLong("id");
            dimIds.put(d, dim);
            long view = 0L;
            // Only Entity and InternalCompany, the first two dimensions, and ChangeType get a
            // view. The others enter viewentry without one and pass view 0 to member.
            if (i < 2 || "ChangeType".equals(d)) {
                view = save("eb_dimensionview", "model", m, "dimension", dim, "number", d + "View", "name", d + "View", "source", "1").getLong("id");
                views.put(d, view);
                DynamicObject row = bm.getDynamicObjectCollection("viewentry").addNew();
                row.set("dimension", dim);
                row.set("view", view);
            } else {
                bm.getDynamicObjectCollection("viewentry").addNew().set("dimension", dim);
            }
            member(m, dim, sys.getMemberTreemodel(), view, d, null);
        }
        SaveServiceHelper.save(new DynamicObject[]{bm});
        long ent = dimIds.get("Entity"), ic = dimIds.get("InternalCompany");
        // G sits under the Entity root and holds S01, S02 and Goffsetentry as leaves.
        member(m, ent, "epm_entitymembertree", views.get("Entity"), "G", "Entity");
        for (String org : new String[]{"S01", "S02", "Goffsetentry"}) {
            member(m, ent, "epm_entitymembertree", views.get("Entity"), org, "G", true);
        }
        // The InternalCompany tree is ICTotal, then ICEntity, then the leaves S01 and S02, with
        // ICNone as a separate leaf under the root.
        member(m, ic, "epm_icmembertree", views.get("InternalCompany"), "ICTotal", "InternalCompany");
        member(m, ic, "epm_icmembertree", views.get("InternalCompany"), "ICEntity", "ICTotal");
        member(m, ic, "epm_icmembertree", views.get("InternalCompany"), "S01", "ICEntity", true);
        member(m, ic, "epm_icmembertree", views.get("InternalCompany"), "S02", "ICEntity", true);
        member(m, ic, "epm_icmembertree", views.get("InternalCompany"), "ICNone", "InternalCompany", true);
        long acc = dimIds.get("Account");
        // AR and AP have no view and are bound to the dataset. Their drcrdirect codes are passed
        // as given.
        member(m, acc, "epm_accountmembertree", 0L, "AR", "Account", true, "drcrdirect", 5, "dataset", ds);
        member(m, acc, "epm_accountmembertree", 0L, "AP", "Account", true, "drcrdirect", 6, "dataset", ds);
        // Each remaining dimension gets one leaf, except AuditTrail, which gets EntityInput for
        // the rule's source and OffsetAdj for its target.
        String[][] leaves = {{"BudgetPeriod", "FY2026.M01"}, {"Currency", "CNY"}, {"AuditTrail", "EntityInput"}, {"AuditTrail", "OffsetAdj"},
                {"DataType", "Budget"}, {"Version", "V1"}, {"ChangeType", "CurrentPeriod"}, {"Metric", "Money"}};
        for (String[] l : leaves) {
            long view = views.getOrDefault(l[0], 0L);
            member(m, dimIds.get(l[0]), SysDimensionEnum.getEnumByNumber(l[0]).getMemberTreemodel(), view, l[1], l[0], true);
        }

        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("eb_offsetrule");
        rule.set("model", m);
        rule.set("busmodel", bm.getLong("id"));
        rule.set("number", "TRI8R1");
        rule.set("name", "TRI8R1");
        rule.set("enable", Boolean.TRUE);
        rule.set("offsetrulecatalog", save("eb_offsetrulecatalog", "model", m, "number", "TRI8FULLBM", "longnumber", "EB.OFFSET.ARAP").getLong("id"));
        // The rule reads audit trail EntityInput and writes OffsetAdj, in CNY and Money, for the
        // single org G.
        rule.set("audittrail", ids.get(dimIds.get("AuditTrail") + ":EntityInput"));
        rule.set("destaudittrail", ids.get(dimIds.get("AuditTrail") + ":OffsetAdj"));
        rule.set("currency", ids.get(dimIds.get("Currency") + ":CNY"));
        rule.set("metric", ids.get(dimIds.get("Metric") + ":Money"));
        rule.set("varhandle", 1);
        rule.set("unilateral", "0");
        rule.getDynamicObjectCollection("orgs").addNew().set("org", ids.get(ent + ":G"));
        // AR is marked as the sender account and AP as the receiving account, which pairs S01's AR
        // with S02's AP.
        DynamicObject ar = rule.getDynamicObjectCollection("accounts").addNew();
        ar.set("account", ids.get(acc + ":AR"));
        ar.set("senderaccount", Boolean.TRUE);
        DynamicObject ap = rule.getDynamicObjectCollection("accounts").addNew();
        ap.set("account", ids.get(acc + ":AP"));
        ap.set("senderaccount", Boolean.FALSE);
        SaveServiceHelper.save(new DynamicObject[]{rule});

        List<BGCell> cells = new ArrayList<>();
        // S01 reports a receivable of 100 from S02, and S02 reports a payable of 80 to S01, so the
        // two sides differ by 20.
        cells.add(new BGCell(cell("S01", "S02", "AR", "EntityInput"), new BigDecimal("100")));
        cells.add(new BGCell(cell("S02", "S01", "AP", "EntityInput"), new BigDecimal("80")));
        SaveBizTemplate.newInstance().doService(new SaveRequest(m, ds, cells));

        OffsetExecuteParam p = new OffsetExecuteParam();
        p.setModelID(m);
        p.setBusmodelID(bm.getLong("id"));
        p.setDatatype("Budget");
        p.setVersion("V1");
        // This run names org G in the Entity view and the single period FY2026.M01 of year FY2026.
        p.setViewId(views.get("Entity"));
        p.setOrgs(Collections.singletonList("G"));
        p.setYearPeriodMap(Collections.singletonMap("FY2026", Collections.singletonList("FY2026.M01")));
        OffsetExecutor ex = new OffsetExecutor(p, "tri8fullpage", "tri8fulltrace");
        ex.execute();
        // Success is status "1", compared with "2" for the failed runs, and the whole result map
        // is printed if the status differs.
        assertEquals("1", String.valueOf(ex.getExecuteResult().get("status")), String.valueOf(ex.getExecuteResult()));

        // Reads the offset cells at Goffsetentry with ICNone and OffsetAdj, widening Account to
        // both AR and AP.
        Map<String, Set<String>> q = new HashMap<>();
        for (Map.Entry<String, String> e : cell("Goffsetentry", "ICNone", "AR", "OffsetAdj").entrySet()) {
            q.put(e.getKey(), new HashSet<>(Collections.singleton(e.getValue())));
        }
        q.put("Account", new HashSet<>(Arrays.asList("AR", "AP")));
        // "use the bigger": S02's payable 80 is raised to S01's receivable 100, and both are reversed in full.
        Map<String, BigDecimal> offsets = new HashMap<>();
        // Maps each returned cell's account to its value, parsed through its string form.
        for (BGCell c : OlapManager.getInstance().queryList(new QueryRequest(m, ds, q))) {
            offsets.put(c.getMemberMap().get("Account"), new BigDecimal(String.valueOf(c.getValue())));
        }
        assertEquals(2, offsets.size(), String.valueOf(offsets));
        // compareTo ignores scale, so a stored -100 matches whether it comes back as -100 or
        // -100.00.
        assertEquals(0, new BigDecimal("-100").compareTo(offsets.get("AR")), String.valueOf(offsets));
        assertEquals(0, new BigDecimal("-100").compareTo(offsets.get("AP")), String.valueOf(offsets));
        // Two offset entries are saved for the rule. The first entry carries G as consolidation
        // org and Goffsetentry as offset org.
        DynamicObjectCollection entries = QueryServiceHelper.query("eb_offsetentry", "cslorg,offsetorg,entryentity.amount",
                new QFilter[]{new QFilter("offsetrule", "=", rule.getLong("id"))});
        assertEquals(2, entries.size());
        assertEquals(ids.get(ent + ":G").longValue(), entries.get(0).getLong("cslorg"));
        assertEquals(ids.get(ent + ":Goffsetentry").longValue(), entries.get(0).getLong("offsetorg"));
    }
}
