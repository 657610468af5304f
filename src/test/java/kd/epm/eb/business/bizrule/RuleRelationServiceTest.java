/*
 * Tests the rule relation service against rows written straight into the rule and template-binding
 * tables. The first test checks template lookups, which drop a disabled rule, and checkRelate,
 * which compares two dimension-to-member maps over a given list of dimensions. The second test
 * seeds a model, its Account dimension, a dataset and three legacy rules. It then runs
 * updateOldData once and reads back the migrated fields.
 */
package kd.epm.eb.business.bizrule;

import static kd.epm.eb.TestStore.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;

/** Old rule data is moved to the business model and Account groups; rules bound to templates are listed (enabled ones only), and a data scope relates to a rule only when every dimension intersects. */
class RuleRelationServiceTest {

    /**
     * Only id, status and number are written. Status "1" is the enabled case and "0" the disabled
     * one in the assertions below.
     */
    private static void rule(long id, String status) {
        DB.execute(BgBaseConstant.epm, "insert into t_eb_bizruleset (fid, fstatus, fnumber) values (?,?,?)", new Object[]{id, status, "R" + id});
    }

    /**
     * The rule id is stored as a string in fbizrule while the template id stays numeric, and each
     * binding row gets a fresh global id.
     */
    private static void bind(long rule, long template) {
        DB.execute(BgBaseConstant.epm, "insert into t_eb_leafbizruletempdis (fid, fbizrule, ftemplate) values (?,?,?)",
                new Object[]{DB.genGlobalLongId(), String.valueOf(rule), template});
    }

    /**
     * A null entity leaves the Entity key out entirely, an empty string maps it to an empty set,
     * and any other value is split on commas. Account is always present.
     */
    private static Map<String, Set<String>> scope(String entity, String account) {
        Map<String, Set<String>> scope = new HashMap<>();
        if (entity != null) {
            scope.put("Entity", entity.isEmpty() ? Collections.<String>emptySet() : new HashSet<>(Arrays.asList(entity.split(","))));
        }
        scope.put("Account", new HashSet<>(Arrays.asList(account.split(","))));
        return scope;
    }

    @Test
    void templateBindingsAndScopeRelations() {
        rule(12901L, "1");
        rule(12902L, "0");
        rule(12903L, "1");
        bind(12901L, 12911L);
        bind(12902L, 12911L);
        bind(12903L, 12912L);
        RuleRelationService service = RuleRelationService.getInstance();

        // Template 12911 binds rules 12901 and 12902, but only the status "1" rule is returned.
        assertEquals(Collections.singletonList(12901L), service.listRuleByTemplateId(12911L));
        // Only requested templates that have at least one binding come back, so 12913 drops out.
        // An empty request gives an empty result.
        assertEquals(new HashSet<>(Arrays.asList(12911L, 12912L)),
                service.listTemplateByTemplateId(Arrays.asList(12911L, 12912L, 12913L)));
        assertTrue(service.listTemplateByTemplateId(Collections.<Long>emptyList()).isEmpty());

        List<String> dims = Arrays.asList("Entity", "Account");
        // Every listed dimension must overlap; here E2 and A1 are shared.
        assertTrue(service.checkRelate(scope("E1,E2", "A1"), scope("E2", "A1,A2"), dims));
        assertFalse(service.checkRelate(scope("E1", "A1"), scope("E2", "A1"), dims));
        // A dimension missing from the first map does not block the relation. Against an empty set
        // in the other map, however, the result is false, as the next line shows.
        assertTrue(service.checkRelate(scope(null, "A1"), scope("E2", "A1"), dims));
        assertFalse(service.checkRelate(scope(null, "A1"), scope("", "A1"), dims));
        // This fails on Account alone, since A3 and A1 share nothing, whatever the missing Entity
        // would give.
        assertFalse(service.checkRelate(scope("E1", "A3"), scope(null, "A1"), dims));
    }

    @Test
    void oldRulesGetTheBusinessModelOfTheirDatasetAndTheAccountDimension() {
        long model = save("epm_model", "number", "RR_E3", "name", "RR_E3").getLong("id");
        long account = save("epm_dimension", "model", model, "number", "Account", "name", "Account").getLong("id");
        DB.execute(BgBaseConstant.epm, "insert into t_eb_dataset (fid, fmodel, fbizmodelid) values (?,?,?)", new Object[]{12951L, model, 12952L});
        // All three legacy rules share the model, dataset 12951, the account id, rule type and use
        // scope. Only id, name and number differ between them.
        String sql = "insert into t_eb_bizruleset (fid, fmodel, fdatasetid, faccountid, fname, fnumber, fruletype, fusescope,"
                + " fformulastring) values (?,?,12951,?,?,?,'0','[{\"dimensionNumber\":\"Metric\"}]','A=B')";
        DB.execute(BgBaseConstant.epm, sql, new Object[]{12961L, model, 12971L, "first", "DS1:R1"});
        DB.execute(BgBaseConstant.epm, sql, new Object[]{12962L, model, 12971L, "second", "Account:R2"});
        DB.execute(BgBaseConstant.epm, sql, new Object[]{12963L, model, 12971L, "third", "R3"});

        RuleRelationService.getInstance().updateOldData(model, false);

        DynamicObject first = QueryServiceHelper.queryOne("eb_bizruleset", "bizctrlrange,maindimension,number,index,description,groupid",
                new QFilter[]{new QFilter("id", "=", 12961L)});
        DynamicObject second = QueryServiceHelper.queryOne("eb_bizruleset", "number,index,groupid",
                new QFilter[]{new QFilter("id", "=", 12962L)});
        // bizctrlrange is taken from the dataset's fbizmodelid, 12952, and maindimension is the id
        // of the model's Account dimension.
        assertEquals(12952L, first.getLong("bizctrlrange"));
        assertEquals(account, first.getLong("maindimension"));
        // A number gains the "Account:" prefix unless it already starts with it: "DS1:R1" becomes
        // "Account:DS1:R1" while "Account:R2" is kept. The old name moves to description.
        assertEquals("Account:DS1:R1", first.getString("number"));
        assertEquals("first", first.getString("description"));
        assertEquals("Account:R2", second.getString("number"));
        // Indexes follow the seeded rules 12961, 12962, 12963 as 1, 2, 3, and the first two rules
        // end up in one groupid.
        assertEquals(1, first.getInt("index"));
        assertEquals(2, second.getInt("index"));
        assertEquals(first.getLong("groupid"), second.getLong("groupid"));
        // a number without a colon is prefixed too
        DynamicObject third = QueryServiceHelper.queryOne("eb_bizruleset", "number,index",
                new QFilter[]{new QFilter("id", "=", 12963L)});
        assertEquals("Account:R3", third.getString("number"));
        assertEquals(3, third.getInt("index"));
    }
}
