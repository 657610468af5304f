/*
 * Parses IF, AND and OR formula texts with their proxy classes and computes them with a fresh
 * Evaluator. Each proxy's get returns an expression or null, or throws ParseException when the
 * argument list is malformed. The check method tells whether a text as a whole is that proxy's
 * kind of call.
 */
package kd.epm.eb.business.expr.exprproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.ParseException;
import kd.epm.eb.business.expr.face.IExpress;

/** IF/AND/OR formula texts are parsed by their proxies and computed with the default functions. */
class ConditionExpr2ProxyTest {

    /**
     * Initialises the expression against a new evaluator, then computes it; every assertion below
     * goes through these two steps.
     */
    private static Object eval(IExpress expr) {
        Evaluator evaluator = new Evaluator();
        expr.init(evaluator);
        return expr.calc(evaluator);
    }

    @Test
    void conditionAndLogicFormulasAreParsedAndComputed() {
        assertEquals(0, new BigDecimal("7").compareTo((BigDecimal) eval(ConditionExpr2Proxy.get("IF(2>3, 5, 7)"))));
        assertEquals(0, new BigDecimal("10").compareTo((BigDecimal) eval(ConditionExpr2Proxy.get("if(1+1=2, 5*2, 0)"))));
        assertEquals(Boolean.TRUE, eval(AndExprProxy.get("AND(3>2, 'a'<'b')")));
        assertEquals(Boolean.FALSE, eval(AndExprProxy.get("and(3>2, (1+2)*2<>6)")));
        // 10 / 4 = 2.5 holds, so OR is true even though 1 > 2 is false.
        assertEquals(Boolean.TRUE, eval(OrExprProxy.get("OR(1>2, 10/4=2.5)")));
        assertEquals(Boolean.FALSE, eval(OrExprProxy.get("OR(1>2, 2<1)")));

        // texts of another kind are not taken
        assertNull(AndExprProxy.get("OR(1>2, 2<1)"));
        // An IF nested inside a larger sum is not a condition text, while surrounding spaces do
        // not stop an OR text from being recognised.
        assertFalse(ConditionExpr2Proxy.check("1+IF(1>2,1,2)"));
        assertTrue(OrExprProxy.check(" OR(1>2, 2<1) "));
    }

    @Test
    void malformedArgumentListsAreRejected() {
        // AND and OR take exactly two arguments and IF exactly three, and text after AND's closing
        // parenthesis is rejected.
        assertThrows(ParseException.class, () -> AndExprProxy.get("AND(1>2)"));
        assertThrows(ParseException.class, () -> OrExprProxy.get("OR(1>2, 2>1, 3>1)"));
        assertThrows(ParseException.class, () -> ConditionExpr2Proxy.get("IF(1>2, 3)"));
        assertThrows(ParseException.class, () -> ConditionExpr2Proxy.get("IF(1>2, 3, 4, 5)"));
        assertThrows(ParseException.class, () -> AndExprProxy.get("AND(1>2), 2>(1)"));
        // an IF whose false branch is left empty gives no value when the condition fails
        assertNull(eval(ConditionExpr2Proxy.get("IF(1>2, 3,)")));
    }
}
