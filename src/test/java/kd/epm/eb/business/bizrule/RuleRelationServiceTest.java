package kd.epm.eb.business.bizrule;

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

import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;

/** E3: rules bound to templates are listed (enabled ones only), and a data scope relates to a rule only when every dimension intersects. */
class RuleRelationServiceTest {

    private static void rule(long id, String status) {
        DB.execute(BgBaseConstant.epm, "insert into t_eb_bizruleset (fid, fstatus, fnumber) values (?,?,?)", new Object[]{id, status, "R" + id});
    }

    private static void bind(long rule, long template) {
        DB.execute(BgBaseConstant.epm, "insert into t_eb_leafbizruletempdis (fid, fbizrule, ftemplate) values (?,?,?)",
                new Object[]{DB.genGlobalLongId(), String.valueOf(rule), template});
    }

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

        assertEquals(Collections.singletonList(12901L), service.listRuleByTemplateId(12911L));
        assertEquals(new HashSet<>(Arrays.asList(12911L, 12912L)),
                service.listTemplateByTemplateId(Arrays.asList(12911L, 12912L, 12913L)));
        assertTrue(service.listTemplateByTemplateId(Collections.<Long>emptyList()).isEmpty());

        List<String> dims = Arrays.asList("Entity", "Account");
        assertTrue(service.checkRelate(scope("E1,E2", "A1"), scope("E2", "A1,A2"), dims));
        assertFalse(service.checkRelate(scope("E1", "A1"), scope("E2", "A1"), dims));
        assertTrue(service.checkRelate(scope(null, "A1"), scope("E2", "A1"), dims));
        assertFalse(service.checkRelate(scope(null, "A1"), scope("", "A1"), dims));
        assertFalse(service.checkRelate(scope("E1", "A3"), scope(null, "A1"), dims));
    }
}
