/*
 * Builds the account tree Account > (A1 > A11), A2 once for the whole class, then runs member-set
 * functions by name on one member. The tests check which member numbers each function returns, and
 * the I-prefixed form is the one that includes the given member.
 */
package kd.epm.eb.business.expr.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static kd.epm.eb.TestStore.save;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.epm.eb.business.expr.expr.FunctionExpr;
import kd.epm.eb.business.expr.expr.MemberExpr;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Model;

/** The member-set functions of a rule, run by name on the account tree Account > (A1 > A11), A2. */
class FunctionExprServiceHelperTest {

    /**
     * Loaded once in accountTree and shared by every test, so the tests only read it.
     */
    private static Model model;

    /**
     * longNumber is the member's path from the root, with numbers joined by "!".
     */
    private static long member(long modelId, long dim, String number, long parent, String longNumber, boolean leaf) {
        return save("epm_accountmembertree", "model", modelId, "dimension", dim, "number", number, "name", number,
                "longnumber", longNumber, "isleaf", leaf, "parent", parent, "dseq", 1).getLong("id");
    }

    @BeforeAll
    static void accountTree() {
        long modelId = save("epm_model", "number", "TRE8FN", "shownumber", "TRE8FN", "name", "TRE8FN").getLong("id");
        long dim = save("epm_dimension", "model", modelId, "number", "Account", "name", "Account", "dseq", 1,
                "membermodel", "epm_accountmembertree").getLong("id");
        long root = member(modelId, dim, "Account", 0L, "Account", false);
        long a1 = member(modelId, dim, "A1", root, "Account!A1", false);
        member(modelId, dim, "A11", a1, "Account!A1!A11", true);
        member(modelId, dim, "A2", root, "Account!A2", true);
        // The model is taken from ModelCacheContext only after all members are saved, so the
        // cached copy holds the full tree.
        model = ModelCacheContext.getOrCreate(modelId).getModelobj();
    }

    /**
     * Wraps one Account member reference in a FunctionExpr with the given name and runs it; only
     * the keys of the resulting map count, and they are sorted so the string compares the same
     * whatever the map order.
     */
    private static String run(String function, String member) {
        MemberExpr param = new MemberExpr();
        param.setDimNumber("Account");
        param.setNumber(member);
        FunctionExpr expr = new FunctionExpr();
        expr.setFunctionName(function);
        expr.setParams(new ArrayList<>(Arrays.<IExpress>asList(param)));
        return new TreeSet<>(((Map<?, ?>) FunctionExprServiceHelper.run(expr, model)).keySet()).toString();
    }

    @Test
    void memberSetFunctionsTakeTheMemberItselfOnlyWithTheirIForm() {
        assertEquals("[A1, A11]", run("Idescendants", "A1"));
        // A1's only sibling is A2, and ISiblings adds A1 itself.
        assertEquals("[A2]", run("Siblings", "A1"));
        assertEquals("[A1, A2]", run("ISiblings", "A1"));
        // The ancestors of A11 are A1 and Account, and IAncestors adds A11 itself.
        assertEquals("[A1, Account]", run("Ancestors", "A11"));
        assertEquals("[A1, A11, Account]", run("IAncestors", "A11"));
    }
}
