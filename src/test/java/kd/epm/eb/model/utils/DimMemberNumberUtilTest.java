/*
 * Checks that the next free member code is drawn from a code rule and that reserved words are
 * refused as codes. Codes already used in the same dimension are skipped whatever their case,
 * while codes of another model are not counted.
 */
package kd.epm.eb.model.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.epm.eb.TestStore.save;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;

class DimMemberNumberUtilTest {

    @Test
    void drawsTheNextCodeNotUsedInTheDimensionIgnoringCase() {
        long model = save("epm_model", "number", "DMN_D5", "name", "DMN_D5").getLong("id");
        long account = save("epm_dimension", "model", model, "number", "Account", "name", "Account", "dseq", 1).getLong("id");
        // AC001 and lower-case ac002 are taken in this dimension. AC003 belongs to another model
        // and dimension, so it stays free here.
        save("epm_accountmembertree", "model", model, "dimension", account, "number", "AC001");
        save("epm_accountmembertree", "model", model, "dimension", account, "number", "ac002");
        save("epm_accountmembertree", "model", model + 1, "dimension", account + 1, "number", "AC003");
        // The rule draws codes as the prefix AC followed by a three-digit sequence that starts
        // after 0.
        save("bos_coderule", "bizobject", "epm_accountmembertree", "prefix", "AC", "seqlength", 3, "currentseq", 0L);
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(model);

        // These calls run in order on one rule, so each expected code depends on the calls before
        // it. The first gives AC003, the call with true gives AC004, and the next call with false
        // gives AC004 again.
        assertEquals("AC003", DimMemberNumberUtil.getCodeNumber(cache, "Account", null, false));
        assertEquals("AC004", DimMemberNumberUtil.getCodeNumber(cache, "Account", null, true));
        assertEquals("AC004", DimMemberNumberUtil.getCodeNumber(cache, "Account", null, false));
        // An unknown dimension number gives null rather than an exception.
        assertNull(DimMemberNumberUtil.getCodeNumber(cache, "NoSuchDim", null, false));
    }

    @Test
    void reservedWordsAreRefusedAsCodes() {
        // Reserved words are refused in any letter case, and the message starts with the word
        // followed by a colon.
        for (String reserved : new String[]{"ALL", "none", "Other", "NULL"}) {
            String msg = DimMemberNumberUtil.doCheck(reserved);
            assertNotNull(msg, reserved);
            assertTrue(msg.startsWith(reserved + ":"), msg);
        }
        // Null means the code is accepted.
        assertNull(DimMemberNumberUtil.doCheck("Sales01"));
    }
}
