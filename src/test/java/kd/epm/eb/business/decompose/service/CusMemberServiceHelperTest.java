/*
 * Tests adding and removing a hidden child member under an Account member with
 * CusMemberServiceHelper, checking both the model cache and the stored tree row. A repeated add
 * must return the same member. deleteCosmicMember must keep the child while a decompose adjustment
 * refers to the parent's number, and must drop it from both cache and table once that adjustment
 * is deleted.
 */
package kd.epm.eb.business.decompose.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static kd.epm.eb.TestStore.save;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;

/** A hidden "<member>._inv" child is added under a member for approval adjustments, and removed once no adjustment uses it. */
class CusMemberServiceHelperTest {

    private static final Long MODEL = 11501L;

    /**
     * Looks up an Account member by number in the model cache. The final asserts expect null once
     * the hidden child is removed.
     */
    private static Member member(String number) {
        return ModelCacheContext.getOrCreate(MODEL).getMember("Account", null, number);
    }

    @Test
    void hiddenMembersAreAddedOnceAndRemovedWhenUnused() {
        save("epm_model", "id", MODEL, "number", "INV");
        long dim = save("epm_dimension", "model", MODEL, "number", "Account", "name", "Account",
                "membermodel", "epm_accountmembertree").getLong("id");
        // The parent A1 sits at level 1 with dataset 11591, and the child is expected to copy that
        // dataset one level lower.
        save("epm_accountmembertree", "model", MODEL, "dimension", dim, "number", "A1", "name", "Sales",
                "longnumber", "A1", "level", 1, "dataset", 11591L);

        // Worked case: number A1 becomes A1._inv, name Sales becomes Sales._inv, longnumber
        // becomes A1!A1._inv, and level becomes 2.
        Member hidden = CusMemberServiceHelper.addCosmicMember(MODEL, member("A1"), null);
        assertEquals("A1._inv", hidden.getNumber());
        assertEquals(member("A1").getId(), hidden.getParentId());
        DynamicObject row = QueryServiceHelper.queryOne("epm_accountmembertree", "name,longnumber,level,dataset,membersource",
                new QFilter[]{new QFilter("id", "=", hidden.getId())});
        assertEquals("Sales._inv", row.getString("name"));
        assertEquals("A1!A1._inv", row.getString("longnumber"));
        assertEquals(2, row.getInt("level"));
        assertEquals(11591L, row.getLong("dataset"));
        assertEquals("4", row.getString("membersource"));
        // A second add for the same parent returns the existing child's id instead of creating a
        // new member.
        assertEquals(hidden.getId(), CusMemberServiceHelper.addCosmicMember(MODEL, member("A1"), null).getId());

        Map<String, String> members = Collections.singletonMap("Account", "A1");
        // This adjustment names Account A1 in its dimensionjson, which keeps the child in place
        // through the first delete call.
        DynamicObject adjust = save("eb_decomposeadjust", "model", MODEL, "dimensionjson", "{\"Account\":\"A1\"}");
        CusMemberServiceHelper.deleteCosmicMember(MODEL, members, Collections.<String, Long>emptyMap());
        assertNotNull(member("A1._inv"));
        DeleteServiceHelper.delete("eb_decomposeadjust", new QFilter[]{new QFilter("id", "=", adjust.getLong("id"))});
        // With the adjustment gone, the same call now removes the child from the cache and from
        // the tree table.
        CusMemberServiceHelper.deleteCosmicMember(MODEL, members, Collections.<String, Long>emptyMap());
        assertNull(member("A1._inv"));
        assertNull(QueryServiceHelper.queryOne("epm_accountmembertree", "id", new QFilter[]{new QFilter("id", "=", hidden.getId())}));
    }
}
