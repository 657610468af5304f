/*
 * Builds a model with an Account tree and an Entity dimension, puts leaf values into its cube,
 * then runs a template's account rule through ScriptCommand. The rule T = P * 2 reads the non-leaf
 * P, so the test also checks that P is first rolled up from its children with their signs. Data
 * moves from saved dimension rows, through the rule loaded for the template's catalog, into cube
 * values that the test reads back.
 */
package kd.epm.eb.business.expr.command.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static kd.epm.eb.TestStore.save;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.olap.dataSources.OlapCube;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.expr.business.AccountExpr;
import kd.epm.eb.business.expr.command.ScriptCommand;
import kd.epm.eb.business.utils.ExprServiceHelper;

/** A template's account formula T = P * 2 runs on the cube after the non-leaf P = A1 - A2 is rolled up first. */
class ScriptAccParseTest {

    /**
     * Saves one member row and returns its id; sign is stored as aggoprt, the sign the member
     * carries when its parent rolls up.
     */
    private static long member(long model, long dim, String entity, String number, long parent, String sign, boolean leaf) {
        return save(entity, "model", model, "dimension", dim, "number", number, "name", number, "isleaf", leaf,
                "parent", parent, "aggoprt", sign, "dseq", 1).getLong("id");
    }

    /**
     * A LinkedHashMap keeps Account before Entity, the order the dimensions were given through
     * dseq.
     */
    private static Map<String, String> cell(String account) {
        Map<String, String> cell = new LinkedHashMap<>();
        cell.put("Account", account);
        cell.put("Entity", "E1");
        return cell;
    }

    @Test
    void templateFormulaRollsUpItsOperandsFirst() {
        long model = save("epm_model", "number", "TRE8SA", "shownumber", "TRE8SA", "name", "TRE8SA").getLong("id");
        long account = save("epm_dimension", "model", model, "number", "Account", "name", "Account", "dseq", 1,
                "membermodel", "epm_accountmembertree").getLong("id");
        long entity = save("epm_dimension", "model", model, "number", "Entity", "name", "Entity", "dseq", 2,
                "membermodel", "epm_entitymembertree").getLong("id");
        // The tree is Account > P > (A1 +, A2 -) plus the leaf T; E1 is the only Entity member.
        long root = member(model, account, "epm_accountmembertree", "Account", 0L, "+", false);
        long p = member(model, account, "epm_accountmembertree", "P", root, "+", false);
        member(model, account, "epm_accountmembertree", "A1", p, "+", true);
        member(model, account, "epm_accountmembertree", "A2", p, "-", true);
        member(model, account, "epm_accountmembertree", "T", root, "+", true);
        member(model, entity, "epm_entitymembertree", "E1", 0L, "+", true);
        OlapCube cube = OlapCube.get("TRE8SA");
        // Only the leaves hold data: A1 = 10 and A2 = 4, both under E1.
        cube.save(cell("A1"), "fmoney", new BigDecimal("10"), false);
        cube.save(cell("A2"), "fmoney", new BigDecimal("4"), false);

        long template = save("eb_templateentity", "model", model, "number", "TRE8T").getLong("id");
        long catalog = save("eb_brcatalog", "model", model, "number", "TRE8C").getLong("id");
        // The allocation row links the template to the catalog, and the rule is loaded for the
        // template through that catalog.
        save("eb_brallocateentity", "template", template, "catalog", catalog, "execseq", 1);
        // Status 1 and executeseq 1 give a single rule whose content assigns T from P.
        save("eb_bizruleentity", "model", model, "catalog", catalog, "status", "1", "generate", "0", "executeseq", 1,
                "name", "T", "number", "TRE8R", "content", "v('Account.T') = v('Account.P') * 2");
        // The member scope names only the target T and the entity E1, and P still has to be worked
        // out for the formula to have a value.
        Map<String, Set<String>> members = new LinkedHashMap<>();
        members.put("Account", new HashSet<>(Collections.singleton("T")));
        members.put("Entity", new HashSet<>(Collections.singleton("E1")));
        AccountExpr expr = ExprServiceHelper.loadFromReportAccExpr(template, members, new QFilter("catalog", "=", catalog));

        // Obtains the command for the TRE8SA cube through getIntance, the method's spelling, and
        // runs the loaded expression for the model.
        ScriptCommand.getIntance(ScriptCommand.getOlapConnection("TRE8SA")).execute(model, expr);

        // P rolls up as 10 - 4 = 6, and T is then 6 * 2 = 12.
        assertEquals(0, new BigDecimal("6").compareTo(new BigDecimal(String.valueOf(cube.value(cell("P"), "fmoney")))));
        assertEquals(0, new BigDecimal("12").compareTo(new BigDecimal(String.valueOf(cube.value(cell("T"), "fmoney")))));
    }
}
