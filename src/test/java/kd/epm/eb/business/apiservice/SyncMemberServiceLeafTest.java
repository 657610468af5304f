/*
 * Builds an Account root with one leaf, L100, syncs a new member L110 under it, and reloads L100
 * to check that its isleaf is now false.
 */
package kd.epm.eb.business.apiservice;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static kd.epm.eb.TestStore.save;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** A parent member that gets a child is no longer a leaf (its isleaf is updated by SQL on the member tree table t_eb_structofaccount). */
class SyncMemberServiceLeafTest {

    @Test
    void anExistingLeafGettingAChildIsNoLongerALeaf() {
        long model = save("epm_model", "number", "SMS_LEAF", "shownumber", "SMS_LEAF").getLong("id");
        long dim = save("epm_dimension", "model", model, "number", "Account", "dseq", 1).getLong("id");
        // The root is stored with level 1 and longnumber "Account"; child longnumbers add "!" and
        // the member number.
        long root = save("epm_accountmembertree", "model", model, "dimension", dim, "number", "Account",
                "longnumber", "Account", "level", 1, "isleaf", false).getLong("id");
        long leaf = save("epm_accountmembertree", "model", model, "dimension", dim, "number", "L100", "parent", root,
                "longnumber", "Account!L100", "level", 2, "isleaf", true).getLong("id");
        // The new member has only a number and a parentNumber, and its parent L100 is already
        // stored.
        SyncMemberService.getInstance().syncMember("{\"modelNumber\":\"SMS_LEAF\",\"dimensionNumber\":\"Account\","
                + "\"members\":[{\"number\":\"L110\",\"parentNumber\":\"L100\"}]}");
        // L100 is loaded again by id, so the check reads the stored value rather than an object
        // held in memory.
        assertFalse(BusinessDataServiceHelper.loadSingle(leaf, "epm_accountmembertree").getBoolean("isleaf"));
    }
}
