/*
 * Builds a model with an entity dimension of two members, a view listing both, and a scheme on
 * that view. It then stores single-entity template grants for two users and checks each grant
 * entity by entity through checkUserOrUserGroupTemplatePerm. Finally it links the template to the
 * scheme and reads getTemplateEntityPermMap for that scheme. The saves must run in this order
 * because later rows use ids returned by earlier ones.
 */
package kd.epm.eb.business.templateperm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.epm.eb.TestStore.save;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;

/** A user's grant of a template on one entity, checked per entity and per scheme. */
class TemplatePermCheckHelperTest {

    /**
     * Every saved row and every call below uses this model id.
     */
    private static final Long MODEL = 11201L;

    @Test
    void grantCoversOnlyItsEntity() {
        save("epm_model", "id", MODEL, "number", "TPC");
        save("eb_templateperm_uprecord", "model", MODEL, "issuccess", true);
        // The returned dimension id is reused by both members and by the view.
        long dim = save("epm_dimension", "model", MODEL, "number", "Entity", "name", "Entity", "dseq", 1,
                "membermodel", "epm_entitymembertree").getLong("id");
        long e1 = save("epm_entitymembertree", "model", MODEL, "dimension", dim, "number", "E1", "name", "E1").getLong("id");
        long e2 = save("epm_entitymembertree", "model", MODEL, "dimension", dim, "number", "E2", "name", "E2").getLong("id");
        save("eb_dimensionview_group", "id", 11221L, "model", MODEL, "number", "G1");
        // The view lists both E1 and E2, so a false result for either comes from the grants rather
        // than from a member missing from the view.
        save("eb_dimensionview", "id", 11211L, "model", MODEL, "dimension", dim, "number", "V1", "source", "1", "viewgroup", 11221L);
        save("eb_viewmember", "view", 11211L, "memberid", e1, "number", "E1", "name", "E1", "dimension", dim, "model", MODEL);
        save("eb_viewmember", "view", 11211L, "memberid", e2, "number", "E2", "name", "E2", "dimension", dim, "model", MODEL);
        // The scheme reaches view 11211 through orgview, and its id is passed to every check.
        long scheme = save("eb_rptscheme", "model", MODEL, "number", "S1", "orgview", 11211L).getLong("id");
        // the current user (1) may use template 11231 on E1 only
        save("eb_templateuser_entity", "modelid", MODEL, "templateid", 11231L, "templatetype", "0", "userid", 1L,
                "usertype", "1", "entityid", e1, "entitytype", "1", "entity_range", "10",
                "entity_exclude", Boolean.FALSE, "viewgroup", 11221L);

        // Only the entity differs between these two calls, so together they test the entity held
        // in the grant.
        assertTrue(TemplatePermCheckHelper.checkUserOrUserGroupTemplatePerm(MODEL, 1L, 11231L, e1, scheme));
        assertFalse(TemplatePermCheckHelper.checkUserOrUserGroupTemplatePerm(MODEL, 1L, 11231L, e2, scheme));
        // another user (2) granted E2 is judged by that user's grants, not the current user's
        save("eb_templateuser_entity", "modelid", MODEL, "templateid", 11231L, "templatetype", "0", "userid", 2L,
                "usertype", "1", "entityid", e2, "entitytype", "1", "entity_range", "10",
                "entity_exclude", Boolean.FALSE, "viewgroup", 11221L);
        assertTrue(TemplatePermCheckHelper.checkUserOrUserGroupTemplatePerm(MODEL, 2L, 11231L, e2, scheme));
        assertFalse(TemplatePermCheckHelper.checkUserOrUserGroupTemplatePerm(MODEL, 2L, 11231L, e1, scheme));

        // The link between template 11231 and the scheme is inserted by SQL on the epm route,
        // after the checks above have run.
        DB.execute(DBRoute.of("epm"), "insert into t_eb_templateorg (fid, ftemplateid, fschemeid) values (?, ?, ?)",
                new Object[]{11241L, 11231L, scheme});
        TemplateUserQueryResult result = TemplatePermServiceHelper.getTemplateEntityPermMap(MODEL, TemplateTypeEnum.BUDGET,
                Collections.singleton(scheme)).get(scheme);
        // The result must be {e1} even though user 2 holds E2 on the same template and scheme, so
        // the map must not merge both users' grants.
        assertEquals(Collections.singleton(e1), result.getEntities(11231L));
    }
}
