/*
 * Drives TemplatePermUpgradeHelper.upgradeModelTemplatePermData, which rewrites a model's
 * template-user entity grants so that each grant row names a dimension view group. The tests save
 * entity members, view groups, views and view members, and store grants with view group 0. They
 * then run the upgrade and read the view groups back through QueryServiceHelper. An upgrade record
 * per model decides whether a later run does anything: after a successful record the grants stay
 * unchanged, while a failed record lets the upgrade run again.
 */
package kd.epm.eb.business.templateperm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.epm.eb.TestStore.save;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Template users granted on an entity get one row per entity view group that holds the entity. */
class TemplatePermUpgradeHelperTest {

    /**
     * The model id is fixed in advance because the first assertion runs before the model row
     * exists.
     */
    private static final Long MODEL = 11101L;

    /**
     * Stores one grant row with view group 0. Template type 0, user type 1, range 10 and
     * not-excluded are the same for every row.
     */
    private static void templateUser(long model, long templateId, long userId, long entityId, String entityType) {
        save("eb_templateuser_entity", "modelid", model, "templateid", templateId, "templatetype", "0", "userid", userId,
                "usertype", "1", "entityid", entityId, "entitytype", entityType, "entity_range", "10",
                "entity_exclude", Boolean.FALSE, "viewgroup", 0L);
    }

    /** The view groups of the template user rows the filters select, in query order. */
    private static List<Long> viewGroups(QFilter... filters) {
        // Only the viewgroup field is selected, and the rows keep query order, so callers can
        // compare a list as well as a set.
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_templateuser_entity", "viewgroup", filters);
        return rows.stream().map(r -> r.getLong("viewgroup")).collect(Collectors.toList());
    }

    private static Set<Long> groupsOf(long templateId) {
        return new HashSet<>(viewGroups(new QFilter("modelid", "=", MODEL), new QFilter("templateid", "=", templateId)));
    }

    @Test
    void entityGrantsAreSplitByViewGroup() {
        // Before the model is saved, the upgrade must throw KDBizException.
        assertThrows(KDBizException.class, () -> TemplatePermUpgradeHelper.getInstance().upgradeModelTemplatePermData(MODEL));

        save("epm_model", "id", MODEL, "number", "TPU");
        long dim = save("epm_dimension", "model", MODEL, "number", "Entity", "name", "Entity",
                "membermodel", "epm_entitymembertree").getLong("id");
        long e1 = save("epm_entitymembertree", "model", MODEL, "number", "E1", "name", "E1").getLong("id");
        long e2 = save("epm_entitymembertree", "model", MODEL, "number", "E2", "name", "E2").getLong("id");
        save("eb_dimensionview_group", "id", 11121L, "model", MODEL, "number", "G1");
        save("eb_dimensionview_group", "id", 11122L, "model", MODEL, "number", "G2");
        // View V1 in group G1 (source 1) holds E1, and view V2 in group G2 (source 2) holds E2.
        save("eb_dimensionview", "id", 11111L, "model", MODEL, "dimension", dim, "number", "V1", "source", "1", "viewgroup", 11121L);
        save("eb_dimensionview", "id", 11112L, "model", MODEL, "dimension", dim, "number", "V2", "source", "2", "viewgroup", 11122L);
        save("eb_viewmember", "view", 11111L, "memberid", e1, "number", "E1", "name", "E1");
        save("eb_viewmember", "view", 11112L, "memberid", e2, "number", "E2", "name", "E2");
        // Template 11131 grants E1 with entity type 1. Template 11132 grants id 11199, which is
        // not a saved member, with entity type 2.
        templateUser(MODEL, 11131L, 11190L, e1, "1");
        templateUser(MODEL, 11132L, 11190L, 11199L, "2");

        TemplatePermUpgradeHelper.getInstance().upgradeModelTemplatePermData(MODEL);

        // The E1 grant lands only in G1, the one group whose view holds E1. The type 2 grant is
        // expected in both G1 and G2.
        assertEquals(new HashSet<>(Arrays.asList(11121L)), groupsOf(11131L));
        assertEquals(new HashSet<>(Arrays.asList(11121L, 11122L)), groupsOf(11132L));
        // The record for the model must report success and a count of 2.
        DynamicObject record = QueryServiceHelper.queryOne("eb_templateperm_uprecord", "issuccess,count",
                new QFilter[]{new QFilter("model", "=", MODEL)});
        assertTrue(record.getBoolean("issuccess"));
        assertEquals(2, record.getInt("count"));

        // a model is upgraded once
        templateUser(MODEL, 11133L, 11190L, e1, "1");
        TemplatePermUpgradeHelper.getInstance().upgradeModelTemplatePermData(MODEL);
        // The new grant keeps view group 0: with a successful record already present, the second
        // call leaves it as stored.
        assertEquals(new HashSet<>(Arrays.asList(0L)), groupsOf(11133L));
    }

    @Test
    void aFailedUpgradeIsRunAgain() {
        long model = 11141L;
        save("epm_model", "id", model, "number", "TPF");
        long dim = save("epm_dimension", "model", model, "number", "Entity", "name", "Entity",
                "membermodel", "epm_entitymembertree").getLong("id");
        long e1 = save("epm_entitymembertree", "model", model, "number", "E1", "name", "E1").getLong("id");
        save("eb_dimensionview_group", "id", 11161L, "model", model, "number", "G1");
        save("eb_dimensionview", "id", 11151L, "model", model, "dimension", dim, "number", "V1", "source", "1", "viewgroup", 11161L);
        save("eb_viewmember", "view", 11151L, "memberid", e1, "number", "E1", "name", "E1");
        templateUser(model, 11171L, 11181L, e1, "1");
        // A record for this model with issuccess false must not stop the upgrade.
        save("eb_templateperm_uprecord", "model", model, "issuccess", false, "count", 1, "log", "failed");

        TemplatePermUpgradeHelper.getInstance().upgradeModelTemplatePermData(model);

        // After the rerun the model holds exactly one grant row, now in G1 (11161), so the row was
        // rewritten in place rather than duplicated.
        assertEquals(Collections.singletonList(11161L), viewGroups(new QFilter("modelid", "=", model)));
    }
}
