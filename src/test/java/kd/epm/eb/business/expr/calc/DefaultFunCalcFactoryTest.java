package kd.epm.eb.business.expr.calc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.parse.Parse2RPN;

/** The default operators' rules for empty cells, division and the tolerance comparisons. */
class DefaultFunCalcFactoryTest {

    /** "@MGE(Account|A)" reads a cell; without a cube every cell is empty. */
    private static final String EMPTY = "@MGE(Account|A)";

    /**
     * Parses to postfix form and computes with a plain Evaluator, so no cube is attached.
     */
    private static Object eval(String formula) {
        Parse2RPN parser = new Parse2RPN(formula);
        parser.parse();
        IExpress expr = parser.getExpr();
        Evaluator evaluator = new Evaluator();
        expr.init(evaluator);
        return expr.calc(evaluator);
    }

    private static void assertNumber(String expected, Object actual) {
        // compareTo ignores scale, so "3" equals 3.00.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void emptyCellsAndDivision() {
        // An empty cell counts as zero for + and -, but a product with an empty cell is empty.
        assertNumber("3", eval(EMPTY + "+3"));
        assertNumber("-3", eval(EMPTY + "-3"));
        assertNull(eval(EMPTY + "*3"));
        // Division by zero yields no value rather than an exception.
        assertNull(eval("5/0"));
        // Quotients are cut to 12 decimal places.
        assertNumber("0.333333333333", eval("1/3"));
        // one empty side compares as zero, two empty sides hold only for inclusive comparisons
        assertEquals(Boolean.TRUE, eval(EMPTY + "<5"));
        assertEquals(Boolean.TRUE, eval(EMPTY + "=" + EMPTY));
        assertEquals(Boolean.FALSE, eval(EMPTY + ">" + EMPTY));
        assertEquals(Boolean.FALSE, eval(EMPTY + "<>" + EMPTY));
        assertNumber("2", eval("IF(NOTNULL(" + EMPTY + "), 1, 2)"));
        // NOTNULL takes only a cell reference; a literal argument is an error.
        assertThrows(KDBizException.class, () -> eval("NOTNULL(5)"));
    }

    @Test
    void toleranceComparisons() {
        // absolute: a difference of 2 is within a tolerance of 5, beyond a tolerance of 1
        assertEquals(Boolean.FALSE, eval("absoluteCompare(10<>12, 5)"));
        assertEquals(Boolean.TRUE, eval("absoluteCompare(10<>12, 1)"));
        assertEquals(Boolean.TRUE, eval("absoluteCompare(10=12, 5)"));
        assertEquals(Boolean.FALSE, eval("absoluteCompare(10=12, 1)"));
        // A tolerance of 0 lets any difference count, so 10 and 12 differ.
        assertEquals(Boolean.TRUE, eval("absoluteCompare(10<>12, 0)"));
        // relative: 110 against 100 deviates by 0.1
        assertEquals(Boolean.TRUE, eval("relativeCompare(110=100, 0.2)"));
        assertEquals(Boolean.FALSE, eval("relativeCompare(110=100, 0.05)"));
        assertEquals(Boolean.TRUE, eval("relativeCompare(110<>100, 0.05)"));
        assertEquals(Boolean.FALSE, eval("relativeCompare(110<>100, 0.2)"));
    }
}
