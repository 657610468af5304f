/*
 * Tests `MemberAddServiceHelper.batchAddMembers`, which takes a map from a parent member to the
 * number and name pairs to add under it. In a model whose dimension stores members in
 * `epm_userdefinedmembertree`, one existing child and one member elsewhere are saved first. A
 * batch is then added that repeats both numbers. The results are read straight from the tree table
 * by model and number.
 */
package kd.epm.eb.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static kd.epm.eb.TestStore.save;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** User-defined members are added under a parent with their long number, level and order; numbers already used are not added again. */
class MemberAddServiceHelperTest {

    private static final long MODEL = 12501L;
    private static final String TREE = "epm_userdefinedmembertree";

    /**
     * Looks a member up by model and number alone. `queryOne` gives null when no row matches,
     * which the last assertion relies on.
     */
    private static DynamicObject member(String number) {
        return QueryServiceHelper.queryOne(TREE, "id,parent,longnumber,level,dseq,isleaf",
                new QFilter[]{new QFilter("model", "=", MODEL), new QFilter("number", "=", number)});
    }

    @Test
    void childrenAreAddedOnceUnderTheirParent() {
        save("epm_model", "id", MODEL, "number", "ADD");
        // The dimension's membermodel names the tree entity that the new members are written to.
        long dim = save("epm_dimension", "model", MODEL, "number", "Prj", "name", "Prj", "membermodel", TREE).getLong("id");
        // P starts as a leaf, with isleaf "1" and parent 0, and with the long number P.
        DynamicObject parent = save(TREE, "model", MODEL, "dimension", dim, "number", "P", "name", "P", "longnumber", "P",
                "level", 1, "isleaf", "1", "parent", 0L);
        // P1 already exists under P at display order 1, so new children must continue after it.
        save(TREE, "model", MODEL, "dimension", dim, "number", "P1", "name", "p1", "longnumber", "P!P1", "level", 2,
                "dseq", 1, "parent", parent.getLong("id"));
        // X already exists under a different parent, so its number is taken in this model even
        // though it is not under P.
        save(TREE, "model", MODEL, "dimension", dim, "number", "X", "name", "x", "longnumber", "Q!X", "level", 2,
                "dseq", 1, "parent", 12599L);

        // The parent is loaded in full by `loadSingle` because the helper reads its id, long
        // number and level from it.
        Map<DynamicObject, java.util.List<String[]>> members = Collections.singletonMap(
                BusinessDataServiceHelper.loadSingle(parent.getLong("id"), TREE),
                Arrays.asList(new String[]{"P1", "p1"}, new String[]{"P2", "p2"}, new String[]{"P3", "p3"}, new String[]{"X", "x"}));
        MemberAddServiceHelper.getInstance().batchAddMembers(members, MODEL);

        DynamicObject p2 = member("P2");
        assertEquals(parent.getLong("id"), p2.getLong("parent"));
        // The long number is the parent's long number, then "!", then the new number: P + "!" + P2
        // = P!P2. The level is the parent's 1 + 1 = 2.
        assertEquals("P!P2", p2.getString("longnumber"));
        assertEquals(2, p2.getInt("level"));
        // Display order continues from the highest existing child: P1 has 1, so P2 gets 2 and P3
        // gets 3.
        assertEquals(2, p2.getInt("dseq"));
        assertEquals(3, member("P3").getInt("dseq"));
        // P1 is skipped as a duplicate, so its number still matches one row only.
        assertEquals(1, QueryServiceHelper.query(TREE, "id", new QFilter[]{new QFilter("model", "=", MODEL),
                new QFilter("number", "=", "P1")}).size());
        assertEquals(12599L, member("X").getLong("parent"));
        // Once P has children, its isleaf flag is set to "0".
        assertEquals("0", member("P").getString("isleaf"));
        // The ids of the members actually added, in the order given, are left in the helper's
        // thread-local; the skipped P1 and X are not among them.
        assertEquals(Arrays.asList(p2.getLong("id"), member("P3").getLong("id")), MemberAddServiceHelper.threadLocalId.get());
        assertNull(member("P4"));
    }
}
