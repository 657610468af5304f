/*
 * Tests how SyncMemberService.syncMember places account members in an existing tree. It checks how
 * each member's parent, longnumber, level, dseq and isleaf are derived, whether the parent comes
 * from the same batch or from the stored tree. It also covers a member with an unknown parent, a
 * batch that names a member that already exists, a chain listed child first, a number repeated
 * within one batch, and refusal of unknown models and empty batches.
 */
package kd.epm.eb.business.apiservice;

import static kd.epm.eb.TestStore.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class SyncMemberServiceTest {

    /**
     * Loads a member by model and number, or returns null when none is stored, as the A999 check
     * relies on.
     */
    private static DynamicObject member(long model, String number) {
        return BusinessDataServiceHelper.loadSingle("epm_accountmembertree", null,
                new QFilter[]{new QFilter("model", "=", model), new QFilter("number", "=", number)});
    }

    @Test
    void newAccountsAreHungUnderTheirParentsInTheTree() {
        long model = save("epm_model", "number", "SMS_P4", "shownumber", "SMS_P4", "name", "SMS_P4").getLong("id");
        long dim = save("epm_dimension", "model", model, "number", "Account", "name", "Account", "dseq", 1).getLong("id");
        long root = save("epm_accountmembertree", "model", model, "dimension", dim, "number", "Account",
                "longnumber", "Account", "level", 1, "isleaf", false).getLong("id");
        // A100 is stored under the root with dseq 3, which the new sibling's dseq is measured
        // against below.
        long a100 = save("epm_accountmembertree", "model", model, "dimension", dim, "number", "A100", "parent", root,
                "longnumber", "Account!A100", "level", 2, "dseq", 3, "isleaf", true).getLong("id");

        // The batch lists A210 before its parent A200. A200 has no parent and goes under the root,
        // A110 goes under the stored A100, A999 names an unknown parent, and A100 already exists.
        SyncMemberService.getInstance().syncMember("{\"modelNumber\":\"SMS_P4\",\"dimensionNumber\":\"Account\",\"members\":["
                + "{\"number\":\"A210\",\"name\":\"Sales\",\"parentNumber\":\"A200\"},"
                + "{\"number\":\"A200\",\"name\":\"Revenue\"},"
                + "{\"number\":\"A110\",\"name\":\"Cash\",\"parentNumber\":\"A100\"},"
                + "{\"number\":\"A999\",\"name\":\"Lost\",\"parentNumber\":\"NOPE\"},"
                + "{\"number\":\"A100\",\"name\":\"Renamed\"}]}");

        DynamicObject a200 = member(model, "A200");
        // A200 goes under the root with longnumber "Account!A200" and level 2. Its dseq is 4, one
        // after A100's 3.
        assertEquals(root, a200.getLong("parent"));
        assertEquals("Account!A200", a200.getString("longnumber"));
        assertEquals(2, a200.getInt("level"));
        assertEquals(4, a200.getInt("dseq"));
        // A200 is not a leaf because A210 from the same batch was placed under it.
        assertFalse(a200.getBoolean("isleaf"));
        DynamicObject a210 = member(model, "A210");
        assertEquals(a200.getLong("id"), a210.getLong("parent"));
        assertEquals("Account!A200!A210", a210.getString("longnumber"));
        assertEquals(3, a210.getInt("level"));
        // As the first child of its parent, A210 gets dseq 1 and stays a leaf.
        assertEquals(1, a210.getInt("dseq"));
        assertTrue(a210.getBoolean("isleaf"));
        DynamicObject a110 = member(model, "A110");
        assertEquals(a100, a110.getLong("parent"));
        assertEquals("Account!A100!A110", a110.getString("longnumber"));
        // A member whose parent cannot be found is not saved at all.
        assertNull(member(model, "A999"));
        // The entry for the existing A100 leaves its longnumber unchanged.
        assertEquals("Account!A100", member(model, "A100").getString("longnumber"));
        // New members get the Account dimension id of the tree they join.
        assertEquals(dim, member(model, "A110").getLong("dimension"));
    }

    @Test
    void aNewChainIsHungParentFirstAndARepeatedNumberIsSavedOnce() {
        long model = save("epm_model", "number", "SMS_P4C", "shownumber", "SMS_P4C", "name", "SMS_P4C").getLong("id");
        long dim = save("epm_dimension", "model", model, "number", "Account", "name", "Account", "dseq", 1).getLong("id");
        save("epm_accountmembertree", "model", model, "dimension", dim, "number", "Account",
                "longnumber", "Account", "level", 1, "isleaf", false);

        // The chain is listed child first (SX, SB, SC), and SD appears twice with two different
        // names.
        SyncMemberService.getInstance().syncMember("{\"modelNumber\":\"SMS_P4C\",\"dimensionNumber\":\"Account\",\"members\":["
                + "{\"number\":\"SX\",\"name\":\"Leaf\",\"parentNumber\":\"SB\"},"
                + "{\"number\":\"SB\",\"name\":\"Middle\",\"parentNumber\":\"SC\"},"
                + "{\"number\":\"SC\",\"name\":\"Top\"},"
                + "{\"number\":\"SD\",\"name\":\"Once\"},"
                + "{\"number\":\"SD\",\"name\":\"Twice\"}]}");

        DynamicObject sx = member(model, "SX");
        assertEquals(member(model, "SB").getLong("id"), sx.getLong("parent"));
        // SX sits under SB, which sits under SC: longnumber "Account!SC!SB!SX" and level 4, three
        // levels below the root at level 1.
        assertEquals("Account!SC!SB!SX", sx.getString("longnumber"));
        assertEquals(4, sx.getInt("level"));
        // The repeated number SD is stored once; which of its two names is kept is not checked.
        assertEquals(1, QueryServiceHelper.query("epm_accountmembertree", "id",
                new QFilter[]{new QFilter("model", "=", model), new QFilter("number", "=", "SD")}).size());
    }

    @Test
    void unknownModelsAndEmptyBatchesAreRefused() {
        SyncMemberService service = SyncMemberService.getInstance();
        // An unknown model number throws.
        assertThrows(KDBizException.class, () -> service.syncMember(
                "{\"modelNumber\":\"SMS_NONE\",\"dimensionNumber\":\"Account\",\"members\":[{\"number\":\"X\"}]}"));
        save("epm_model", "number", "SMS_P4B", "shownumber", "SMS_P4B", "name", "SMS_P4B");
        // Unlike SyncBudgetDataService, an empty members list throws here even for a model that
        // exists.
        assertThrows(KDBizException.class, () -> service.syncMember(
                "{\"modelNumber\":\"SMS_P4B\",\"dimensionNumber\":\"Account\",\"members\":[]}"));
    }
}
