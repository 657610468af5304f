/*
 * Checks root permission on a model. A user has it when a permission record of that model lists
 * the user or a group the user belongs to. Setting the system property isGalaxySystem to TRUE
 * turns the direct grant checked here into a refusal.
 */
package kd.epm.eb.model.permission;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.epm.eb.TestStore.save;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class MemberPermHelperTest {

    /**
     * Saves one permission record for the model, with one entry per id. As used below, an entry
     * may hold a group id as well as a user id.
     */
    private static void modelPerm(long model, long... users) {
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("epm_modelperm");
        perm.set("model", model);
        for (long u : users) {
            perm.getDynamicObjectCollection("modelpermentry").addNew().set("eusers", u);
        }
        SaveServiceHelper.save(new DynamicObject[]{perm});
    }

    @Test
    void rootPermissionComesFromTheUserOrOneOfItsGroups() {
        // A large fixed model id. No model record is saved; only permission rows point at it.
        long model = 8_500_001L;
        long inGroup = save("bos_user", "number", "u_grp").getLong("id");
        long direct = save("bos_user", "number", "u_direct").getLong("id");
        long other = save("bos_user", "number", "u_other").getLong("id");
        long group = save("bos_usergroup", "number", "g_admins").getLong("id");
        // Puts u_grp into g_admins, setting both the reference and its _id field.
        save("bos_usergroupstaff", "user", inGroup, "user_id", inGroup, "usergroup", group, "usergroup_id", group);
        modelPerm(model, group, direct);
        // A second model whose only grantee is u_other, so grants do not carry over between
        // models.
        modelPerm(model + 1, other);

        assertTrue(MemberPermHelper.ifUserHasRootPermByModel(inGroup, model));
        assertTrue(MemberPermHelper.ifUserHasRootPermByModel(direct, model));
        assertFalse(MemberPermHelper.ifUserHasRootPermByModel(other, model));
        assertFalse(MemberPermHelper.ifUserHasRootPermByModel(inGroup, model + 1));
        // The property is set only around this assertion and cleared in finally, so later tests
        // see it unset.
        System.setProperty("isGalaxySystem", "TRUE");
        try {
            assertFalse(MemberPermHelper.ifUserHasRootPermByModel(direct, model));
        } finally {
            System.clearProperty("isGalaxySystem");
        }
    }
}
