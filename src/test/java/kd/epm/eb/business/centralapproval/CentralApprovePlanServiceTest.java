/*
 * Seeds approval plans with their central schemes, bill templates, auditors and adjustment
 * dimensions, then reads them through CentralApprovePlanService. Lookups only see plans of the
 * given model, and plan lists and template sets come from effective plans only. Configs map a
 * plan's entry rows into an ApprovePlan. Info maps are keyed by org number when a centralized plan
 * is present and by plan number otherwise, and quote maps run from a scheme to the names of the
 * plans using it. Each test uses its own model id, so their plans do not mix.
 */
package kd.epm.eb.business.centralapproval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.centralapproval.ApproveAdjDimTypeEnum;
import kd.epm.eb.common.centralapproval.ApproveAdjustDimEntry;
import kd.epm.eb.common.centralapproval.ApprovePlan;
import kd.epm.eb.common.centralapproval.ApproverTypeEnum;
import kd.epm.eb.common.centralapproval.CenClassifyTypeEnum;
import kd.epm.eb.common.centralapproval.entity.ApprovePlanDto;

class CentralApprovePlanServiceTest {

    /**
     * This is the base model id; the other two tests use MODEL + 1 and MODEL + 2.
     */
    private static final long MODEL = 8_450_001L;

    /**
     * Returns an unsaved object carrying only an id, which is enough to point a reference field at
     * a template or user record that these tests never create.
     */
    private static DynamicObject ref(String entity, long id) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("id", id);
        return o;
    }

    /**
     * Saves the object in place and returns it, so its generated id can be read afterwards.
     */
    private static DynamicObject saved(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /**
     * Each scheme gets its own org member, named "Org " plus its number. That number later keys
     * the plan info.
     */
    private static DynamicObject scheme(String number, String orgNumber) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("epm_entitymembertree");
        org.set("number", orgNumber);
        org.set("name", "Org " + orgNumber);
        saved(org);
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("eb_centralscheme");
        scheme.set("number", number);
        scheme.set("name", "Scheme " + number);
        scheme.set("entitynumber", org);
        return saved(scheme);
    }

    /**
     * Returns the plan unsaved so callers can add auditor and dimension rows or change the model
     * first. It adds one scheme row per scheme and one template row per id, and classify is always
     * "1".
     */
    private static DynamicObject plan(String number, boolean effective, boolean central, DynamicObject[] schemes, long... templates) {
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("eb_centralappplanentity");
        plan.set("model", MODEL);
        plan.set("number", number);
        plan.set("name", "Plan " + number);
        plan.set("effectstatus", effective);
        plan.set("centralizedstatus", central);
        plan.set("classify", "1");
        for (DynamicObject s : schemes) {
            plan.getDynamicObjectCollection("centralizedentryentity").addNew().set("centralizedscheme", s);
        }
        for (long t : templates) {
            plan.getDynamicObjectCollection("entryentity").addNew().set("billtemplate", ref("eb_applytemplate", t));
        }
        return plan;
    }

    @Test
    void plansAreReadFromTheEffectiveOnesOfTheModel() {
        DynamicObject s1 = scheme("CS1", "E01");
        DynamicObject s2 = scheme("CS2", "E02");
        DynamicObject p1 = plan("AP1", true, true, new DynamicObject[]{s1, s2}, 701L, 702L);
        DynamicObject auditor = p1.getDynamicObjectCollection("auditorentryentity").addNew();
        auditor.set("auditortype", ApproverTypeEnum.PERSON.getValue());
        auditor.set("person", ref("bos_user", 77L));
        DynamicObject dimension = BusinessDataServiceHelper.newDynamicObject("epm_dimension");
        dimension.set("number", "Account");
        saved(dimension);
        DynamicObject dimRow = p1.getDynamicObjectCollection("adjdimentryentity").addNew();
        dimRow.set("dimensionid", dimension);
        dimRow.set("rowid", "r1");
        dimRow.set("rangetype", ApproveAdjDimTypeEnum.RangeTypeEnum.RANGE_MEMBER.getValue());
        DynamicObjectCollection members = p1.getDynamicObjectCollection("adjmemberentryentity");
        // Each pair is a member id and a relation row number: 501, 502 and a repeat of 501 link to
        // r1, and 503 links to r2.
        long[][] memberRows = {{501L, 1}, {502L, 1}, {501L, 1}, {503L, 2}};
        for (long[] m : memberRows) {
            DynamicObject row = members.addNew();
            row.set("memberid", ref("epm_accountmembertree", m[0]));
            row.set("relationrowid", "r" + m[1]);
        }
        saved(p1);
        // AP2 is effective but not centralized, and AP3 is centralized but not effective.
        saved(plan("AP2", true, false, new DynamicObject[]{s1}, 702L, 703L));
        saved(plan("AP3", false, true, new DynamicObject[]{s2}, 709L));

        CentralApprovePlanService service = CentralApprovePlanService.getInstance();
        // Among effective plans only AP1 uses s2, since AP3 also uses s2 but is not effective. s1
        // is used by AP1 and AP2, giving the count of 2.
        List<ApprovePlanDto> byS2 = service.getApprovePlanByCentralPlanIds(s2.getLong("id"), MODEL);
        assertEquals(Collections.singletonList("AP1"), byS2.stream().map(ApprovePlanDto::getNumber).collect(Collectors.toList()));
        assertEquals(2, service.getApprovePlanByCentralPlanIds(s1.getLong("id"), MODEL).size());
        // Model 0 matches none of the saved plans.
        assertTrue(service.getApprovePlanByCentralPlanIds(s1.getLong("id"), 0L).isEmpty());

        List<ApprovePlan> cfg = service.getApprovePlanCfgByNumbers(Collections.singleton("AP1"), MODEL);
        assertEquals(1, cfg.size());
        ApprovePlan plan = cfg.get(0);
        assertEquals(CenClassifyTypeEnum.CENTRAL, plan.getTypeEnum());
        assertTrue(plan.isCenApprove());
        // The template and scheme lists keep the order of the entry rows.
        assertEquals(Arrays.asList(701L, 702L), plan.getTemplates());
        assertEquals(Arrays.asList(s1.getLong("id"), s2.getLong("id")), plan.getCentralPlans());
        assertEquals(77L, plan.getApprovers().get(ApproverTypeEnum.PERSON).get(0).getPerson());
        ApproveAdjustDimEntry dim = plan.getAppDimMemLevel().get(0);
        assertEquals("Account", dim.getDimNumber());
        assertEquals(ApproveAdjDimTypeEnum.RangeTypeEnum.RANGE_MEMBER, dim.getType());
        // The r1 dimension row's members collapse to {501, 502}: the repeated 501 counts once, and
        // 503 belongs to r2.
        assertEquals(new HashSet<>(Arrays.asList(501L, 502L)), dim.getMembers());

        // AP3's template 709 is absent because AP3 is not effective, and 702, used by two plans,
        // appears once.
        assertEquals(new HashSet<>(Arrays.asList(701L, 702L, 703L)),
                service.getApprovePlanTemplatesByNumbers(new HashSet<>(Arrays.asList("AP1", "AP2", "AP3")), MODEL));
    }

    @Test
    void planInfoPrefersCentralizedPlansAndQuotesAreInverted() {
        long model = MODEL + 1;
        DynamicObject s1 = scheme("CS4", "E04");
        DynamicObject s2 = scheme("CS5", "E05");
        DynamicObject central = plan("BP1", true, true, new DynamicObject[]{s1, s2});
        central.set("model", model);
        DynamicObject plain = plan("BP2", true, false, new DynamicObject[]{s1});
        plain.set("model", model);
        saved(central);
        saved(plain);

        CentralApprovePlanService service = CentralApprovePlanService.getInstance();
        Map<String, Map<String, Object>> both = service.getApprovePlanInfoByNumbers(new HashSet<>(Arrays.asList("BP1", "BP2")), model);
        // With a centralized plan among those asked, results are keyed by the org numbers of its
        // schemes, E04 and E05 from BP1, even though BP2 also uses CS4.
        assertEquals(new HashSet<>(Arrays.asList("E04", "E05")), both.keySet());
        assertEquals("BP1", both.get("E05").get("approveSchemeNumber"));
        assertEquals(s2.getLong("id"), both.get("E05").get("centralizePlanId"));
        assertEquals("Org E05", both.get("E05").get("centralizeApproveOrgName"));
        // When only a non-centralized plan is asked for, the key is the plan number and the value
        // carries its centralizedstatus.
        Map<String, Map<String, Object>> plainOnly = service.getApprovePlanInfoByNumbers(Collections.singleton("BP2"), model);
        assertEquals(Collections.singleton("BP2"), plainOnly.keySet());
        assertEquals(false, plainOnly.get("BP2").get("centralizedstatus"));
        assertTrue(service.getApprovePlanInfoByNumbers(Collections.<String>emptySet(), model).isEmpty());

        // Keys are scheme numbers and values are the names of the plans quoting them: CS4 is
        // quoted by both plans, CS5 only by BP1. The id variant keys the same data by scheme id.
        Map<String, Set<String>> quotes = service.getQuotedCentralSchemeNumbers(model);
        assertEquals(new HashSet<>(Arrays.asList("Plan BP1", "Plan BP2")), quotes.get("CS4"));
        assertEquals(Collections.singleton("Plan BP1"), quotes.get("CS5"));
        assertEquals(Collections.singleton("Plan BP1"), service.getQuotedCentralSchemeIds(model).get(s2.getLong("id")));
    }

    @Test
    void rowsWithoutSchemeOrTemplateAreSkipped() {
        long model = MODEL + 2;
        DynamicObject s1 = scheme("CS6", "E06");
        DynamicObject p = plan("CP1", true, true, new DynamicObject[]{s1}, 711L);
        p.set("model", model);
        // A scheme row and a template row with null references sit beside valid ones, and every
        // lookup below sees only CS6 and 711.
        p.getDynamicObjectCollection("centralizedentryentity").addNew().set("centralizedscheme", null);
        p.getDynamicObjectCollection("entryentity").addNew().set("billtemplate", null);
        saved(p);

        CentralApprovePlanService service = CentralApprovePlanService.getInstance();
        ApprovePlan plan = service.getApprovePlanCfgByNumbers(Collections.singleton("CP1"), model).get(0);
        assertEquals(Collections.singletonList(s1.getLong("id")), plan.getCentralPlans());
        assertEquals(Collections.singletonList(711L), plan.getTemplates());
        assertEquals(Collections.singleton(711L), service.getApprovePlanTemplatesByNumbers(Collections.singleton("CP1"), model));
        assertEquals(Collections.singleton("E06"), service.getApprovePlanInfoByNumbers(Collections.singleton("CP1"), model).keySet());
    }
}
