/*
 * Tests member-quote bookkeeping in two tables. t_eb_memberquote holds one row per model,
 * dimension and member, with its status and type. t_eb_memberquoteentry adds the view, resource
 * type and resource id for each quote. Rows are inserted directly in SQL or produced by the
 * template, version-copy and upgrade services, and are then checked through QuoteCheck,
 * MemberQuote or raw queries. The quotes seeded in @BeforeAll are shared by the first two tests.
 * The later tests each build their own model through model(), whose map of numbers to ids drives
 * their expected rows. rows() turns query results into sorted strings, so insertion order never
 * affects a comparison.
 */
package kd.epm.eb.business.quote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.epm.eb.TestStore.save;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.olap.dataSources.OlapCube;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.quote.utils.VersionCopyQuoteUtils;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.period.PeriodLeadUtils;

/**
 * Members still referenced by active quotes are found, per view, with the referring resources named; a template's
 * quotes are built from its model and saved; quotes are saved, queried and removed by resource; registered tables and
 * cube data hold members; a version copy records its quotes; the old quote table is upgraded.
 */
class QuoteCheckTest {

    /**
     * The fixed model and dimension ids are shared by the seeded quotes and by check().
     */
    private static final Long MODEL = 10600L;
    private static final Long DIM = 10610L;

    private static void quote(long id, long dim, long member, String status) {
        // Every seeded quote row has the VARIABLE member type.
        DB.execute(BgBaseConstant.epm, "insert into t_eb_memberquote (fid, fmodelid, fdimensionid, fmemberid, fstatus, ftype) values (?,?,?,?,?,?)",
                new Object[]{id, MODEL, dim, member, status, String.valueOf(MemberTypeEnum.VARIABLE.getType())});
    }

    private static void entry(long quoteId, long viewId, MemberQuoteResourceEnum source, long sourceId) {
        DB.execute(BgBaseConstant.epm, "insert into t_eb_memberquoteentry (fquoteid, fviewid, fsourcetype, fsourceid) values (?,?,?,?)",
                new Object[]{quoteId, viewId, String.valueOf(source.getType()), sourceId});
    }

    @BeforeAll
    static void quotes() {
        // Quote 10601 is on DIM with status "1", 10602 is on DIM with status "0", and 10603 is
        // status "1" but on another dimension. The first test shows that only member 10621 is
        // reported.
        quote(10601L, DIM, 10621L, "1");
        quote(10602L, DIM, 10622L, "0");
        quote(10603L, 10611L, 10623L, "1");
        // Quote 10601 has two Template entries under view 10631 and one Scheme entry under view
        // 10632. These give the counts Template(2) and Scheme(1) in the message test.
        entry(10601L, 10631L, MemberQuoteResourceEnum.Template, 10641L);
        entry(10601L, 10631L, MemberQuoteResourceEnum.Template, 10642L);
        entry(10601L, 10632L, MemberQuoteResourceEnum.Scheme, 10643L);
        // The variable with id 10621 supplies the "Var1(V1)" name that the result message shows
        // for the quoted member.
        DynamicObject variable = BusinessDataServiceHelper.newDynamicObject("eb_periodvariable");
        variable.set("id", 10621L);
        variable.set("name", "Var1");
        variable.set("number", "V1");
        SaveServiceHelper.save(new DynamicObject[]{variable});
    }

    private static CheckQuote check(Long viewId) {
        // All three seeded members are checked, and onlyCurrView limits matching to entries of the
        // given view.
        CheckQuote check = new CheckQuote(MODEL, DIM, viewId, Arrays.asList(10621L, 10622L, 10623L), MemberTypeEnum.VARIABLE);
        check.setOnlyCurrView(true);
        return check;
    }

    @Test
    void onlyActiveQuotesOfTheDimensionAndViewCount() {
        // A null view counts entries of any view, 10632 holds the Scheme entry, and 10633 has no
        // entries, so only the third call comes back empty.
        assertEquals(Collections.singleton(10621L), QuoteCheck.get().checkQuote(check(null)));
        assertEquals(Collections.singleton(10621L), QuoteCheck.get().checkQuote(check(10632L)));
        assertTrue(QuoteCheck.get().checkQuote(check(10633L)).isEmpty());
        // An empty member list yields an empty result.
        assertTrue(QuoteCheck.get().checkQuote(new CheckQuote(MODEL, DIM, Collections.<Long>emptyList(),
                MemberTypeEnum.VARIABLE)).isEmpty());
    }

    @Test
    void theResultNamesTheMemberAndItsReferringResources() {
        QuoteCheckResult result = QuoteCheck.get().checkQuoteResult(check(null));
        assertTrue(result.isQuote());
        // The message names the variable as name(number), then each referring resource type with
        // its entry count. The message itself is passed as the failure text.
        assertTrue(result.getMsg().contains("Var1(V1)被Template(2)、Scheme(1)引用"), result.getMsg());

        CheckQuote examine = check(null);
        // None of the seeded entries has the Examine type, so with the resource set to Examine the
        // result is not a quote.
        examine.setResourceEnum(MemberQuoteResourceEnum.Examine);
        assertFalse(QuoteCheck.get().checkQuoteResult(examine).isQuote());
    }

    /** The rows of the query, each with its columns joined by "/", sorted. */
    private static List<String> rows(String sql, Object... params) {
        List<String> rows = new ArrayList<>();
        // try-with-resources closes the DataSet even if an assertion inside fails.
        try (DataSet ds = DB.queryDataSet("tu3", BgBaseConstant.epm, sql, params)) {
            for (Row r : ds) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < ds.getRowMeta().getFieldCount(); i++) {
                    // Columns are joined in select order. Each value is trimmed so that padded
                    // character columns compare equal, and a null column appears as "null".
                    row.append(i == 0 ? "" : "/").append(String.valueOf(r.get(i)).trim());
                }
                rows.add(row.toString());
            }
        }
        // Sorting makes the result independent of database order, which is why every expected list
        // is sorted as well.
        Collections.sort(rows);
        return rows;
    }

    /** A model of the type with the dimensions (first number) and their leaf members: "model", "dimX" and member number to id. */
    static Map<String, Long> model(String number, String reportType, String[]... trees) {
        long model = save("epm_model", "number", number, "name", number, "reporttype", reportType).getLong("id");
        Map<String, Long> ids = new HashMap<>();
        ids.put("model", model);
        for (String[] t : trees) {
            // The dimension number picks the member entity that both the dimension and its members
            // use.
            String entity = SysDimensionEnum.getEnumByNumber(t[0]).getMemberTreemodel();
            // dseq is the map size before the put, so it grows with members too. With Entity/E01
            // first, Entity gets dseq 1, and the next dimension gets 4 ("model", "dimEntity",
            // "Entity" and "E01" are then in the map).
            ids.put("dim" + t[0], save("epm_dimension", "model", model, "number", t[0], "name", t[0], "dseq", ids.size(),
                    "membermodel", entity).getLong("id"));
            // t[0] itself is saved first, as the non-leaf root with longnumber equal to its
            // number. At that moment ids has no entry for it, so its parent is null, while each
            // later member gets the root as its parent. Members are keyed by number alone, so one
            // number used in two dimensions would overwrite the first id.
            for (String m : t) {
                ids.put(m, save(entity, "model", model, "dimension", ids.get("dim" + t[0]), "number", m, "name", m,
                        "longnumber", m.equals(t[0]) ? m : t[0] + "!" + m, "isleaf", !m.equals(t[0]), "parent", ids.get(t[0])).getLong("id"));
            }
        }
        return ids;
    }

    /** A shared Entity view of the view group over the members, set on a new business model: view and business model ids. */
    private static long[] entityView(Map<String, Long> ids, long group, String... members) {
        long view = save("eb_dimensionview", "model", ids.get("model"), "dimension", ids.get("dimEntity"), "number", "EV", "source", "2",
                "viewgroup", group).getLong("id");
        // The view's root points at the model's Entity root member and has parent 0. The listed
        // members hang under it as leaves with the longnumber Entity!member.
        long viewRoot = save("eb_viewmember", "view", view, "memberid", ids.get("Entity"), "number", "Entity", "longnumber", "Entity",
                "parent", 0L, "isleaf", false, "dseq", 1).getLong("id");
        for (String m : members) {
            save("eb_viewmember", "view", view, "memberid", ids.get(m), "number", m, "longnumber", "Entity!" + m, "parent", viewRoot,
                    "isleaf", true, "dseq", 2);
        }
        // The view id is part of the business model number, so each call creates a distinct
        // business model.
        DynamicObject bizModel = save("eb_businessmodel", "number", "BM" + view, "model", ids.get("model"));
        // The view entry ties the Entity dimension to this view and view group. The business model
        // is saved a second time so that the new row is stored.
        DynamicObject viewRow = bizModel.getDynamicObjectCollection("viewentry").addNew();
        viewRow.set("dimension", ids.get("dimEntity"));
        viewRow.set("view", view);
        viewRow.set("viewgroup", group);
        SaveServiceHelper.save(new DynamicObject[]{bizModel});
        return new long[]{view, bizModel.getLong("id")};
    }

    @Test
    void aTemplateQuotesTheMembersVariablesAndViewsItUses() {
        Map<String, Long> ids = model("TU3", "7", new String[]{"Entity", "E01"}, new String[]{"Account", "A001", "A002"},
                new String[]{"BudgetPeriod", "FY2024"}, new String[]{"Version", "V1"}, new String[]{"Metric", "Money"});
        long model = ids.get("model");
        // a shared Entity view of view group 10690, set on the dataset's business model
        long[] viewAndBizModel = entityView(ids, 10690L, "E01");
        long view = viewAndBizModel[0];
        long dataset = save("eb_dataset", "number", "TU3_DS", "model", model, "businessmodel", viewAndBizModel[1]).getLong("id");
        long variable = save("eb_periodvariable", "model", model, "dimension", ids.get("dimBudgetPeriod"), "number", "@CurrentYear").getLong("id");
        // The template data uses a view for Entity: E01 as a page member with scope 20, V1 as the
        // viewpoint with scope 10, and A001 with scope 10 plus the Account root with scope 30 in
        // the rows. The columns hold @CurrentYear-1 and the metric by its id.
        String data = "{\"dimemsionViews\":{\"Entity\":" + view + "},"
                + "\"pagemembentry\":[{\"dimension\":{\"number\":\"Entity\"},\"members\":[{\"number\":\"E01\",\"scope\":20}]}],"
                + "\"viewpointmembentry\":[{\"dimension\":{\"number\":\"Version\"},\"member\":{\"number\":\"V1\",\"scope\":10}}],"
                + "\"partitionSetting\":{\"rowPartition\":[{\"rowColDimensionEntries\":[{\"dimension\":{\"number\":\"Account\"},"
                + "\"members\":[{\"number\":\"A001\",\"scope\":10},{\"number\":\"Account\",\"scope\":30}]}]}],"
                + "\"colPartition\":[{\"rowColDimensionEntries\":[{\"dimension\":{\"number\":\"BudgetPeriod\"},"
                + "\"members\":[{\"number\":\"@CurrentYear-1\",\"scope\":10}]}],\"metricDimMmebers\":[{\"id\":" + ids.get("Money") + "}]}]}}";
        long template = save("eb_templateentity", "number", "TU3T", "name", "T", "model", model, "dataset", dataset,
                "templatetype", 1, "data", data).getLong("id");

        // The model has one template, and 1 is the expected return value.
        assertEquals(1, new QuoteTemplateUpgradeService().saveTemplateMemberQuote(model));

        // member / type / range / view / offset of every quote entry of the template
        List<String> saved = rows("select q.fmemberid, q.ftype, e.frange, e.fviewid, e.fext from t_eb_memberquote q"
                + " join t_eb_memberquoteentry e on e.fquoteid = q.fid where q.fmodelid = ? and e.fsourceid = ?", model, template);
        // Each quote row reads as member/type/range/view/ext. A001 and Account carry their scopes
        // 10 and 30 as the range, and E01 carries 20 with the view id. The Entity root, V1 and
        // Money have range 0, the variable has type 2 with offset -1 in ext, and the view itself
        // is quoted with type 4.
        List<String> expected = new ArrayList<>(Arrays.asList(ids.get("A001") + "/0/10/0/", ids.get("Account") + "/0/30/0/",
                ids.get("E01") + "/0/20/" + view + "/", ids.get("Entity") + "/0/0/0/", ids.get("V1") + "/0/0/0/", ids.get("Money") + "/0/0/0/",
                variable + "/2/0/0/{\"offset\":\"-1\"}", view + "/4/0/0/"));
        Collections.sort(expected);
        assertEquals(expected, saved);
        // A002 is not used by the template, so of the two accounts checked only A001 is reported.
        assertEquals(Collections.singleton(ids.get("A001")), QuoteCheck.get().checkQuote(new CheckQuote(model, ids.get("dimAccount"),
                Arrays.asList(ids.get("A001"), ids.get("A002")), MemberTypeEnum.MEMBER)));
    }

    @Test
    void aTemplateQuotesAMetricGivenByNumberOnly() {
        Map<String, Long> ids = model("TU3M", "7", new String[]{"Entity", "E01"}, new String[]{"Metric", "Money"});
        long model = ids.get("model");
        long dataset = save("eb_dataset", "number", "TU3M_DS", "model", model).getLong("id");
        // Here the metric is given only by number, and the expected row below holds the id of
        // Money.
        String data = "{\"partitionSetting\":{\"colPartition\":[{\"rowColDimensionEntries\":[],"
                + "\"metricDimMmebers\":[{\"number\":\"Money\"}]}]}}";
        long template = save("eb_templateentity", "number", "TU3MT", "name", "T", "model", model, "dataset", dataset,
                "templatetype", 1, "data", data).getLong("id");

        assertEquals(1, new QuoteTemplateUpgradeService().saveTemplateMemberQuote(model));

        assertEquals(Collections.singletonList(String.valueOf(ids.get("Money"))), rows("select q.fmemberid from t_eb_memberquote q"
                + " join t_eb_memberquoteentry e on e.fquoteid = q.fid where q.fmodelid = ? and e.fsourceid = ?", model, template));
    }

    /** A quoted period variable's offset keeps the month form of the model's members: "FY2024.01" or "FY2024.M01". */
    @Test
    void aPeriodOffsetKeepsTheMonthForm() {
        // Shifting January back by -1 crosses into December of the previous year, and the output
        // keeps the input's month form, with or without "M".
        assertEquals("FY2023.12", PeriodLeadUtils.get("FY2024.01", PeriodLeadUtils.parse("-1"), null));
        assertEquals("FY2023.M12", PeriodLeadUtils.get("FY2024.M01", PeriodLeadUtils.parse("-1"), null));
    }

    @Test
    void savedQuotesAreFoundByResourceAndSwitchedOffWithTheirLastResource() {
        Map<String, Long> ids = model("TU3Q", "7", new String[]{"Entity", "E01", "E02"});
        long model = ids.get("model"), dim = ids.get("dimEntity"), e01 = ids.get("E01"), e02 = ids.get("E02");
        // Template 10651 quotes E01 and E02, and Scheme 10652 quotes E02 only.
        MemberQuote.get().save(Arrays.asList(new MemberQuoteDao(model, 0L, dim, Arrays.asList(e01, e02), MemberQuoteResourceEnum.Template, 10651L),
                new MemberQuoteDao(model, 0L, dim, e02, MemberQuoteResourceEnum.Scheme, 10652L)));
        // The expected shape maps the dimension to view key "0" and then to the quoted member ids.
        Map<Long, Map<String, Set<Long>>> byTemplate = Collections.singletonMap(dim, Collections.singletonMap("0", new HashSet<>(Arrays.asList(e01, e02))));
        assertEquals(byTemplate, MemberQuote.get().queryQuoteWithResourceId(Collections.singleton(10651L)).get(10651L));
        assertEquals(byTemplate, MemberQuote.get().queryQuote(10651L));

        assertTrue(MemberQuote.get().delete(MemberQuoteResourceEnum.Template.getType(), Collections.singleton(10651L)));
        // After the template is deleted, E01 has no resource left and drops to status 0. E02 is
        // still held by the Scheme, so it stays at 1.
        assertEquals(Arrays.asList(e01 + "/0", e02 + "/1"), rows("select fmemberid, fstatus from t_eb_memberquote where fmodelid = ?", model));
        // Only the Scheme resource is still found once the template's entries are gone.
        assertEquals(Collections.singleton(10652L), MemberQuote.get().queryQuoteWithResourceId(Arrays.asList(10651L, 10652L)).keySet());
    }

    @Test
    void resourcesAreFilteredByTheCellsTheirQuotesCover() {
        Map<String, Long> ids = model("TU3F", "7", new String[]{"Entity", "E01", "E02"}, new String[]{"Account", "A1", "A2"});
        long model = ids.get("model"), dimE = ids.get("dimEntity"), dimA = ids.get("dimAccount");
        long bizModel = entityView(ids, 10790L, "E01", "E02")[1];
        // 10701: E01 and A1; 10702: the view's root (every entity) and Account with all below it; 10703: E02 and A1
        MemberQuote.get().save(Arrays.asList(new MemberQuoteDao(model, 0L, dimE, ids.get("E01"), MemberQuoteResourceEnum.Template, 10701L),
                new MemberQuoteDao(model, 0L, dimA, ids.get("A1"), MemberQuoteResourceEnum.Template, 10701L),
                new MemberQuoteDao(model, 0L, dimE, ids.get("Entity"), MemberQuoteResourceEnum.Template, 10702L),
                new MemberQuoteDao(model, 0L, dimA, Collections.singleton(ids.get("Account")), MemberQuoteResourceEnum.Template, 10702L,
                        Collections.singletonMap(ids.get("Account"), Collections.singleton(30))),
                new MemberQuoteDao(model, 0L, dimE, ids.get("E02"), MemberQuoteResourceEnum.Template, 10703L),
                new MemberQuoteDao(model, 0L, dimA, ids.get("A1"), MemberQuoteResourceEnum.Template, 10703L)));
        Map<Long, Long> cell = new HashMap<>();
        // The first cell is E01 with A1.
        cell.put(dimE, ids.get("E01"));
        cell.put(dimA, ids.get("A1"));
        Set<Long> resources = new HashSet<>(Arrays.asList(10701L, 10702L, 10703L));
        // 10701 matches exactly, and 10702 covers the cell through the view root and Account with
        // its descendants. 10703 needs E02, so it is filtered out.
        assertEquals(new HashSet<>(Arrays.asList(10701L, 10702L)),
                MemberQuote.get().filterQuote(model, bizModel, resources, new HashMap<>(), Collections.singletonList(cell)));
        // With A2, 10701 fails because it quotes only A1, while 10702 still covers A2 under
        // Account.
        cell.put(dimA, ids.get("A2"));
        assertEquals(Collections.singleton(10702L), MemberQuote.get().filterQuote(model, bizModel, resources, new HashMap<>(),
                Collections.singletonList(cell)));
    }

    @Test
    void membersHeldByARegisteredTableOrByCubeDataAreReported() {
        Map<String, Long> ids = model("TU3R", "1", new String[]{"Entity", "E01", "E02", "E03", "E04"}, new String[]{"Account", "A1"});
        long model = ids.get("model");
        // report processes refer to entities of their model through fentity, control records (of EB models) through forgunitid
        save("eb_memberquotereg", "storage", "0", "membertype", 0, "resourcetype", MemberQuoteResourceEnum.Report.getType(),
                "entitynumber", "epm_entitymembertree", "tablename", "t_eb_reportprocess", "field", "fentity", "pkfield", "fid", "checktype", 0);
        save("eb_memberquotereg", "storage", "1", "membertype", 0, "resourcetype", MemberQuoteResourceEnum.BGCONTROLRECORD.getType(),
                "entitynumber", "epm_entitymembertree", "field", "forgunitid", "checktype", 0);
        // Process 10661 refers to E02 of this model, and 10662 refers to E03 but under model 1, so
        // E03 is expected to go unreported.
        DB.execute(BgBaseConstant.epm, "insert into t_eb_reportprocess (fid, fentity, fmodel) values (?,?,?), (?,?,?)",
                new Object[]{10661L, ids.get("E02"), model, 10662L, ids.get("E03"), 1L});
        DB.execute(BgBaseConstant.epm, "insert into t_eb_bgcontrolrecord (fid, fmodelid, forgunitid) values (?,?,?)", new Object[]{10663L, model, ids.get("E04")});
        Map<String, String> cell = new HashMap<>();
        cell.put("Entity", "E01");
        cell.put("Account", "A1");
        // The cube is opened by the model number TU3R, and its one data cell sits on E01.
        OlapCube cube = OlapCube.get("TU3R");
        cube.addDimension("Entity");
        cube.addDimension("Account");
        cube.save(cell, "FMONEY", BigDecimal.ONE, false);

        // Only the Entity root is checked. checkChild brings in E01 to E04 below it, and dataCheck
        // adds the cube data check.
        CheckQuote check = new CheckQuote(model, ids.get("dimEntity"), new ArrayList<>(Collections.singleton(ids.get("Entity"))), MemberTypeEnum.MEMBER);
        check.setCheckChild(true);
        check.setDataCheck(true);
        // The expected message names E02 with a Report count of 1, E04 by its control record
        // without a count, and E01 through cube data, and does not name E03.
        assertEquals("E02(E02)被Report(1)引用,E04(E04)被BGCONTROLRECORD引用,维度成员(E01)被多维数据库数据引用",
                MemberQuote.get().checkQuoteResult(check).getMsg());
    }

    @Test
    void aVersionCopyQuotesItsBusinessModelVersionsMembersAndAuditTrails() {
        Map<String, Long> ids = model("TU3V", "7", new String[]{"Entity", "E01"}, new String[]{"Version", "V1", "V2"},
                new String[]{"AuditTrail", "AT1"});
        long model = ids.get("model"), bizModel = save("eb_businessmodel", "number", "TU3V_BM", "model", model).getLong("id");
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject("eb_versioncopy");
        copy.set("model", BusinessDataServiceHelper.loadSingle(model, "epm_model"));
        copy.set("businessmodel", BusinessDataServiceHelper.loadSingle(bizModel, "eb_businessmodel"));
        copy.set("srcversion", BusinessDataServiceHelper.loadSingle(ids.get("V1"), "epm_versionmembertree"));
        copy.set("tarversion", BusinessDataServiceHelper.loadSingle(ids.get("V2"), "epm_versionmembertree"));
        copy.set("dimmemberjson", "[{\"dimNumber\":\"Entity\",\"conditions\":[{\"id\":\"" + ids.get("E01") + "\"}]}]");
        copy.getDynamicObjectCollection("ent_srctrial").addNew().set("id", ids.get("AT1"));
        // The copy is saved first, so it has the id that the quote entries use as their source id.
        SaveServiceHelper.save(new DynamicObject[]{copy});
        VersionCopyQuoteUtils.get().saveMemberQuote(new DynamicObject[]{copy});

        // dimension / member / type / dataset of the copy's quotes
        List<String> expected = new ArrayList<>(Arrays.asList("0/" + bizModel + "/12/0", ids.get("dimVersion") + "/" + ids.get("V1") + "/0/" + bizModel,
                ids.get("dimVersion") + "/" + ids.get("V2") + "/0/" + bizModel, ids.get("dimEntity") + "/" + ids.get("E01") + "/0/" + bizModel,
                ids.get("dimAuditTrail") + "/" + ids.get("AT1") + "/0/" + bizModel));
        Collections.sort(expected);
        assertEquals(expected, rows("select q.fdimensionid, q.fmemberid, q.ftype, q.fdatasetid from t_eb_memberquote q join t_eb_memberquoteentry e"
                + " on e.fquoteid = q.fid where e.fsourcetype = ? and e.fsourceid = ?", MemberQuoteResourceEnum.VersionCopy.getType(), copy.getLong("id")));
    }

    @Test
    void theUpgradeMovesAModelsOldQuotesOntoItsMembersAndResources() {
        Map<String, Long> ids = model("TU3U", "7", new String[]{"Entity", "E01", "E02"});
        long model = ids.get("model"), template = save("eb_templateentity", "number", "TU3U_T", "model", model).getLong("id");
        // These rows let the upgrade resolve the model number TU3U and the dimension Entity to
        // their ids.
        DB.execute(BgBaseConstant.epm, "insert into t_eb_model (fid, fshownumber, freporttype) values (?, 'TU3U', '7')", new Object[]{model});
        DB.execute(BgBaseConstant.epm, "insert into t_eb_dimension (fid, fnumber, fmodelid) values (?, 'Entity', ?)", new Object[]{ids.get("dimEntity"), model});
        // the template and an unknown resource quote E02, a rule (no resource of that number) quotes E01
        DB.execute(BgBaseConstant.epm, "insert into t_eb_member_quote (fmodelnumber, fdimensionnumber, fmembernumber, fquotenumber, fresource)"
                + " values ('TU3U','Entity','E02','TU3U_T','01'), ('TU3U','Entity','E02','TU3U_T','05'), ('TU3U','Entity','E01','R1','02')", new Object[0]);
        QuoteUpgradeService.get().updateMemberQuote(new LogStats("tu3"));
        // Of the three old rows, only the template's E02 quote with resource '01' survives, as
        // status 1, source type 1 and the template id. The '05' row and the rule R1 leave nothing.
        assertEquals(Collections.singletonList(ids.get("E02") + "/1/1/" + template), rows("select q.fmemberid, q.fstatus, e.fsourcetype, e.fsourceid"
                + " from t_eb_memberquote q join t_eb_memberquoteentry e on e.fquoteid = q.fid where q.fmodelid = ?", model));
    }
}
