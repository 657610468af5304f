/*
 * Builds a static table of the built-in operators and functions for the expression evaluator. Each
 * name or symbol maps to a list of overloads that differ in return and argument types. The static
 * initializer runs definedDefault once when the class loads; it registers anonymous FunCalc
 * subclasses through define, and callers read the result through getDefaultFunTable. Each calc
 * evaluates its argument expressions against the shared Evaluator, and NOTNULL, absoluteCompare
 * and relativeCompare read or reset its all-null flag. The tolerance functions reuse the numeric
 * "-" entry, compare and isNumber, and the comparison operators send null pairs to
 * handlerNullTuple.
 */
package kd.epm.eb.business.expr.calc;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.expr.BinaryExpr;
import kd.epm.eb.business.expr.expr.MemberGroupExpr;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.oper.NotEqualOper;

import org.apache.commons.lang3.StringUtils;

/**
 * Has no instance state: every member is static, and the table is filled once by the static block
 * below.
 */
public class DefaultFunCalcFactory {

    /**
     * Key is the operator symbol or function name, value is its overloads in the order define
     * registered them. absoluteCompare looks up get("-").get(0), so it depends on the numeric
     * subtraction being the first entry under "-".
     */
    private static Map<String, List<FunCalc>> defaultFunTable;

    /**
     * Built with BigDecimal.valueOf(double), so it has scale 1 (1.0). relativeCompare subtracts it
     * from a ratio to turn 1.1 into 0.1.
     */
    public static final BigDecimal oneDecimal = BigDecimal.valueOf(1.0);
    /**
     * Used by numeric "-" to negate the right operand when the left one is null.
     */
    public static final BigDecimal negOneDecimal = BigDecimal.valueOf(-1.0);
    /**
     * Checked with compareTo rather than equals, so 0, 0.0 and 0.00 all match it. The numeric
     * comparisons also use it in place of a single null operand.
     */
    public static final BigDecimal zeroDecimal = BigDecimal.valueOf(0.0);

    static {
        // Runs once at class load, so the table is complete before any caller can reach
        // getDefaultFunTable.
        definedDefault();
    }

    /**
     * Returns the field itself rather than a copy, so every caller shares the same mutable
     * HashMap.
     */
    public static Map<String, List<FunCalc>> getDefaultFunTable() {
        return defaultFunTable;
    }

    private static void definedDefault() {
        // Sixteen distinct keys are registered below. With HashMap's default 0.75 load factor, a
        // capacity of 16 resizes once after the twelfth key.
        defaultFunTable = new HashMap<>(16);
        // Numeric addition treats a null operand as absent rather than as an error. For example 5
        // + null gives 5, and null + null stays null, so an all-empty input does not turn into 0.
        define(
                new FunCalc("+", ResManager.loadKDString("加", "FunCalcFactory_01", "epm-eb-business"),
                        Type.Number, new Type[]{Type.Number, Type.Number}) {

                    @Override
                    public Object calc(Evaluator evaluator, IExpress[] args) {
                        BigDecimal o0 = (BigDecimal) args[0].calc(evaluator);
                        BigDecimal o1 = (BigDecimal) args[1].calc(evaluator);
                        if (o0 == null && o1 == null) {
                            return null;
                        } else if (o0 == null) {
                            return o1;
                        } else if (o1 == null) {
                            return o0;
                        } else {
                            return o0.add(o1);
                        }
                    }
                }
        );
        // String concatenation follows the same null rule as numeric "+". "a" + null returns "a",
        // not the text "anull" that plain Java concatenation would produce.
        define(
                new FunCalc("+", ResManager.loadKDString("加", "FunCalcFactory_01", "epm-eb-business"),
                        Type.String, new Type[]{Type.String, Type.String}) {

                    @Override
                    public Object calc(Evaluator evaluator, IExpress[] args) {
                        String o0 = (String) args[0].calc(evaluator);
                        String o1 = (String) args[1].calc(evaluator);
                        if (o0 == null && o1 == null) {
                            return null;
                        } else if (o0 == null) {
                            return o1;
                        } else if (o1 == null) {
                            return o0;
                        } else {
                            return o0 + o1;
                        }
                    }
                }
        );
        // A null left operand yields the negated right operand, so null - 3 gives 3 × -1.0 = -3.0.
        // A null right operand returns the left one unchanged. absoluteCompare depends on this
        // behaviour when one side of its condition is empty.
        define(
                new FunCalc("-", ResManager.loadKDString("减", "FunCalcFactory_02", "epm-eb-business"),
                        Type.Number, new Type[]{Type.Number, Type.Number}) {

                    @Override
                    public Object calc(Evaluator evaluator, IExpress[] args) {
                        BigDecimal o0 = (BigDecimal) args[0].calc(evaluator);
                        BigDecimal o1 = (BigDecimal) args[1].calc(evaluator);
                        if (o0 == null && o1 == null) {
                            return null;
                        } else if (o0 == null) {
                            return o1.multiply(negOneDecimal);
                        } else if (o1 == null) {
                            return o0;
                        } else {
                            return o0.subtract(o1);
                        }
                    }
                }
        );
        define(
                new FunCalc("*", ResManager.loadKDString("乘", "FunCalcFactory_03", "epm-eb-business"),
                        Type.Number, new Type[]{Type.Number, Type.Number}) {

                    @Override
                    public Object calc(Evaluator evaluator, IExpress[] args) {
                        BigDecimal o0 = (BigDecimal) args[0].calc(evaluator);
                        BigDecimal o1 = (BigDecimal) args[1].calc(evaluator);
                        // Unlike "+" and "-", a single null operand makes the whole product null.
                        return o0 == null || o1 == null ? null : o0.multiply(o1);
                    }
                }
        );
        define(
                new FunCalc("/", ResManager.loadKDString("除", "FunCalcFactory_04", "epm-eb-business"),
                        Type.Number, new Type[]{Type.Number, Type.Number}) {

                    @Override
                    public Object calc(Evaluator evaluator, IExpress[] args) {
                        BigDecimal o0 = (BigDecimal) args[0].calc(evaluator);
                        BigDecimal o1 = (BigDecimal) args[1].calc(evaluator);
                        // A divisor of zero at any scale returns null instead of letting divide
                        // throw ArithmeticException. A null operand also returns null.
                        if (o0 == null || o1 == null || zeroDecimal.compareTo(o1) == 0) {
                            return null;
                        } else {
                            // Always rounds the quotient to 12 decimal places half-up, so 1 / 3
                            // gives 0.333333333333 and 2 / 3 gives 0.666666666667.
                            return o0.divide(o1, 12, BigDecimal.ROUND_HALF_UP);
                        }
                    }
                }
        );
        define(
                new FunCalc("AND", ResManager.loadKDString("与", "FunCalcFactory_05", "epm-eb-business"),
                        Type.Boolean, new Type[]{Type.Boolean, Type.Boolean}) {

                    @Override
                    public Object calc(Evaluator evaluator, IExpress[] args) {
                        // Both operands are evaluated before && is applied, so the right side runs
                        // even when the left is false. A null result from either operand fails the
                        // cast to boolean with NullPointerException.
                        boolean o0 = (boolean) args[0].calc(evaluator);
                        boolean o1 = (boolean) args[1].calc(evaluator);
                        return o0 && o1;
                    }
                }
        );
        define(
                new FunCalc("OR", ResManager.loadKDString("或", "FunCalcFactory_06", "epm-eb-business"),
                        Type.Boolean, new Type[]{Type.Boolean, Type.Boolean}) {

                    @Override
                    public Object calc(Evaluator evaluator, IExpress[] args) {
                        // Both operands are evaluated before || is applied, so there is no
                        // short-circuit. The unboxing cast has the same null rule as AND.
                        boolean o0 = (boolean) args[0].calc(evaluator);
                        boolean o1 = (boolean) args[1].calc(evaluator);
                        return o0 || o1;
                    }
                }
        );
        define(
                new FunCalc("NOTNULL", ResManager.loadKDString("不为空", "FunCalcFactory_07", "epm-eb-business"),
                        Type.Boolean, new Type[]{Type.Number}) {

                    @Override
                    public Object calc(Evaluator evaluator, IExpress[] args) {
                        // Clears the evaluator's all-null flag before the argument is checked or
                        // evaluated. A NOTNULL call therefore resets whatever that flag held
                        // before it.
                        evaluator.setAllNull(false);
                        // The argument must be a MemberGroupExpr. Any other expression, such as a
                        // literal or an arithmetic result, throws KDBizException, and the message
                        // includes the argument's text.
                        if (!(args[0] instanceof MemberGroupExpr)) {
                            throw new KDBizException(ResManager.loadResFormat("NOTNULL函数参数必须为成员,当前参数[%1]", "ExamineCheckServiceHelper_5", "epm-eb-business", args[0].toString()));
                        }
                        BigDecimal o = (BigDecimal) args[0].calc(evaluator);
                        // True exactly when the member evaluates to a non-null number, so a stored
                        // zero counts as present.
                        return o != null;
                    }
                }
        );
        define(
                new FunCalc("NOTNULL", ResManager.loadKDString("不为空", "FunCalcFactory_07", "epm-eb-business"),
                        Type.Boolean, new Type[]{Type.String}) {

                    @Override
                    public Object calc(Evaluator evaluator, IExpress[] args) {
                        // Resets the all-null flag just as the numeric overload does.
                        evaluator.setAllNull(false);
                        if (!(args[0] instanceof MemberGroupExpr)) {
                            throw new KDBizException(ResManager.loadResFormat("NOTNULL函数参数必须为成员,当前参数[%1]", "ExamineCheckServiceHelper_5", "epm-eb-business", args[0].toString()));
                        }
                        String o = (String) args[0].calc(evaluator);
                        // StringUtils.isNotEmpty treats the empty string like null, so "" yields
                        // false while " " yields true.
                        return StringUtils.isNotEmpty(o);
                    }
                }
        );
        define(
                new FunCalc("IF", "if", Type.Boolean, new Type[]{Type.Boolean, Type.Number, Type.Number}, new boolean[]{false, false, false}) {
                    @Override
                    public Object calc(Evaluator evaluator, IExpress[] args) {
                        // Only this numeric overload evaluates the condition against
                        // evaluator.push(). Its branches and the String and Boolean overloads all
                        // use the evaluator they were given.
                        boolean o0 = (boolean) args[0].calc(evaluator.push());
                        IExpress arg;
                        if (o0) {
                            arg = args[1];
                        } else {
                            arg = args[2];
                        }
                        // Only the chosen branch is evaluated, so side effects of the other branch
                        // never run. A null branch expression yields null.
                        return arg != null ? arg.calc(evaluator) : null;
                    }
                });
        define(
                new FunCalc("IF", "if", Type.Boolean, new Type[]{Type.Boolean, Type.String, Type.String}, new boolean[]{false, false, false}) {
                    @Override
                    public Object calc(Evaluator evaluator, IExpress[] args) {
                        // Same selection as the numeric IF, but the condition is evaluated on the
                        // evaluator passed in.
                        boolean o0 = (boolean) args[0].calc(evaluator);
                        IExpress arg;
                        if (o0) {
                            arg = args[1];
                        } else {
                            arg = args[2];
                        }
                        return arg != null ? arg.calc(evaluator) : null;
                    }
                }
        );
        define(
                new FunCalc("IF", "if", Type.Boolean, new Type[]{Type.Boolean, Type.Boolean, Type.Boolean}, new boolean[]{false, false, false}) {
                    @Override
                    public Object calc(Evaluator evaluator, IExpress[] args) {
                        // Same selection again, for Boolean branches.
                        boolean o0 = (boolean) args[0].calc(evaluator);
                        IExpress arg;
                        if (o0) {
                            arg = args[1];
                        } else {
                            arg = args[2];
                        }
                        return arg != null ? arg.calc(evaluator) : null;
                    }
                }
        );
        define(
                new FunCalc("absoluteCompare", "absoluteCompare", Type.Boolean, new Type[]{Type.Boolean, Type.Number}) {
                    @Override
                    public Object calc(Evaluator evaluator, IExpress[] args) {
                        // The first argument is a comparison and the second a tolerance. The
                        // comparison result is kept unless the tolerance check below overrides it.
                        boolean o0 = (boolean) args[0].calc(evaluator);
                        // Records the all-null flag as it stands after the condition. It is
                        // restored once the tolerance has been evaluated, so the tolerance
                        // expression does not change the flag the caller sees.
                        boolean allNull = evaluator.isAllNull();
                        // For a "<>" condition only a true result is reconsidered: a difference
                        // within tolerance becomes false. For any other operator only a false
                        // result is reconsidered.
                        if (args[0] instanceof BinaryExpr && ((BinaryExpr) args[0]).getOperType() instanceof NotEqualOper) {
                            if (o0) {
                                BigDecimal tolerance = (BigDecimal) args[1].calc(evaluator);
                                evaluator.setAllNull(allNull);
                                // A missing or zero tolerance keeps the plain comparison result of
                                // true.
                                if (tolerance == null || BigDecimal.ZERO.compareTo(tolerance) == 0) {
                                    return true;
                                }
                                BinaryExpr binaryExpr = (BinaryExpr) args[0];
                                IExpress[] args1 = new IExpress[]{binaryExpr.getLeft(), binaryExpr.getRight()};
                                for (IExpress iExpress : args1) {
                                    // The tolerance logic only applies when both sides of the
                                    // condition are Number. Otherwise the original true stands.
                                    if (iExpress.getReturnType() != Type.Number) {
                                        return true;
                                    }
                                }
                                // Evaluates left minus right through the registered numeric "-",
                                // so both sides are evaluated a second time. A single null side
                                // counts as absent (null - 3 gives -3.0). Example: 100 <> 103 is
                                // true, the difference is -3 and its absolute value 3 is within
                                // tolerance 5, so the result becomes false.
                                BigDecimal calcResult = (BigDecimal) defaultFunTable.get("-").get(0).calc(evaluator, args1);
                                if (calcResult == null) {
                                    return true;
                                }
                                // The original operator chooses the test in compare. For "<>" it
                                // is tolerance < |difference|.
                                return compare(binaryExpr.getOperType().getOper(), tolerance, calcResult);
                            } else {
                                return false;
                            }
                        } else {
                            // The condition is not "<>", so a true result stands and only a false
                            // result is reconsidered. This path casts args[0] to BinaryExpr, so
                            // the condition must be a binary comparison here.
                            if (!o0) {
                                BigDecimal tolerance = (BigDecimal) args[1].calc(evaluator);
                                evaluator.setAllNull(allNull);
                                if (tolerance == null || BigDecimal.ZERO.compareTo(tolerance) == 0) {
                                    // A missing or zero tolerance keeps the plain comparison
                                    // result of false.
                                    return false;
                                }
                                BinaryExpr binaryExpr = (BinaryExpr) args[0];
                                IExpress[] args1 = new IExpress[]{binaryExpr.getLeft(), binaryExpr.getRight()};
                                for (IExpress iExpress : args1) {
                                    if (iExpress.getReturnType() != Type.Number) {
                                        return false;
                                    }
                                }
                                // Example: 100 = 103 is false and the difference is -3. With
                                // tolerance 5, compare("=") checks 5 >= 3 and returns true, so
                                // values within tolerance count as equal.
                                BigDecimal calcResult = (BigDecimal) defaultFunTable.get("-").get(0).calc(evaluator, args1);
                                if (calcResult == null) {
                                    return false;
                                }
                                // For "<" and ">" the test is tolerance > |difference|. Example:
                                // 100 > 103 with tolerance 5 becomes true, because 5 > 3.
                                return compare(binaryExpr.getOperType().getOper(), tolerance, calcResult);
                            } else {
                                return true;
                            }
                        }
                    }
                }
        );
        define(
                new FunCalc("relativeCompare", "relativeCompare", Type.Boolean, new Type[]{Type.Boolean, Type.Number}) {
                    @Override
                    public Object calc(Evaluator evaluator, IExpress[] args) {
                        // Mirrors absoluteCompare, but measures the deviation as a ratio left /
                        // right - 1 instead of a difference.
                        boolean o0 = (boolean) args[0].calc(evaluator);
                        boolean allNull = evaluator.isAllNull();
                        if (args[0] instanceof BinaryExpr && ((BinaryExpr) args[0]).getOperType() instanceof NotEqualOper) {
                            if (o0) {
                                BigDecimal tolerance = (BigDecimal) args[1].calc(evaluator);
                                // Restores the all-null flag recorded after the condition, as
                                // absoluteCompare does.
                                evaluator.setAllNull(allNull);
                                if (tolerance == null || BigDecimal.ZERO.compareTo(tolerance) == 0) {
                                    return true;
                                }
                                BinaryExpr binaryExpr = (BinaryExpr) args[0];
                                if (binaryExpr.getLeft().getReturnType() != Type.Number || binaryExpr.getRight().getReturnType() != Type.Number) {
                                    return true;
                                }
                                // Evaluates both sides of the condition again, directly this time
                                // rather than through the "-" entry.
                                BigDecimal o1 = (BigDecimal) binaryExpr.getLeft().calc(evaluator);
                                BigDecimal o2 = (BigDecimal) binaryExpr.getRight().calc(evaluator);
                                BigDecimal calcResult = null;
                                // with no usable divisor the left value itself is compared against the tolerance
                                if (o2 == null || BigDecimal.ZERO.compareTo(o2) == 0) {
                                    calcResult = o1;
                                } else if (o1 != null) {
                                    // The ratio is rounded to 8 decimal places half-up before 1.0
                                    // is subtracted. Example: 110 / 100 = 1.10000000, and
                                    // 1.10000000 - 1.0 = 0.10000000. A null left side with a
                                    // nonzero right leaves calcResult null.
                                    calcResult = o1.divide(o2, 8, RoundingMode.HALF_UP).subtract(oneDecimal);
                                }
                                // A null deviation keeps the original true. isNumber also rejects
                                // values whose double form overflows to infinity.
                                if (calcResult == null || !isNumber(calcResult)) {
                                    return true;
                                }
                                // Example: 110 <> 100 with tolerance 0.2 gives a deviation of 0.1.
                                // Since 0.2 < 0.1 is false, the result becomes false.
                                return compare(binaryExpr.getOperType().getOper(), tolerance, calcResult);
                            } else {
                                return false;
                            }
                        } else {
                            if (!o0) {
                                // Same flag handling and tolerance rules as the "<>" branch above,
                                // but here a false result is the one being reconsidered.
                                BigDecimal tolerance = (BigDecimal) args[1].calc(evaluator);
                                evaluator.setAllNull(allNull);
                                if (tolerance == null || BigDecimal.ZERO.compareTo(tolerance) == 0) {
                                    return false;
                                }
                                BinaryExpr binaryExpr = (BinaryExpr) args[0];
                                if (binaryExpr.getLeft().getReturnType() != Type.Number || binaryExpr.getRight().getReturnType() != Type.Number) {
                                    return false;
                                }
                                BigDecimal o1 = (BigDecimal) binaryExpr.getLeft().calc(evaluator);
                                BigDecimal o2 = (BigDecimal) binaryExpr.getRight().calc(evaluator);
                                BigDecimal calcResult = null;
                                if (o2 == null || BigDecimal.ZERO.compareTo(o2) == 0) {
                                    // A zero or missing divisor compares the raw left value, as in
                                    // the "<>" branch. A left value of 0.5 with tolerance 1 passes
                                    // an "=" check.
                                    calcResult = o1;
                                } else if (o1 != null) {
                                    calcResult = o1.divide(o2, 8, RoundingMode.HALF_UP).subtract(oneDecimal);
                                }
                                if (calcResult == null || !isNumber(calcResult)) {
                                    return false;
                                }
                                // Example: 110 = 100 is false and the deviation is 0.1. With
                                // tolerance 0.2, compare("=") checks 0.2 >= 0.1 and returns true.
                                return compare(binaryExpr.getOperType().getOper(), tolerance, calcResult);
                            } else {
                                return true;
                            }
                        }
                    }
                });
        define(
                new FunCalc("<", "<", Type.Boolean, new Type[]{Type.Number, Type.Number}) {

                    @Override
                    public Object calc(Evaluator evaluator, IExpress[] args) {
                        // Numeric comparisons evaluate both operands before any null handling is
                        // applied.
                        BigDecimal o0 = (BigDecimal) args[0].calc(evaluator);
                        BigDecimal o1 = (BigDecimal) args[1].calc(evaluator);

                        if (o0 == null && o1 == null) {
                            // Both operands null is resolved by operator name in handlerNullTuple
                            // rather than by comparing zeros.
                            return handlerNullTuple(this, evaluator);
                        } else if (o0 == null) {
                            // A single null operand is compared as zero, so null < 5 evaluates 0 <
                            // 5 and returns true.
                            o0 = zeroDecimal;
                        } else if (o1 == null) {
                            o1 = zeroDecimal;
                        }
                        // compareTo ignores scale, so 2.0 and 2.00 compare as equal.
                        return o0.compareTo(o1) < 0;
                    }
                }
        );
        define(
                new FunCalc("<=", "<=", Type.Boolean, new Type[]{Type.Number, Type.Number}) {

                    @Override
                    public Object calc(Evaluator evaluator, IExpress[] args) {
                        BigDecimal o0 = (BigDecimal) args[0].calc(evaluator);
                        BigDecimal o1 = (BigDecimal) args[1].calc(evaluator);

                        if (o0 == null && o1 == null) {
                            // Both null gives true here through handlerNullTuple. One null side is
                            // compared as zero.
                            return handlerNullTuple(this, evaluator);
                        } else if (o0 == null) {
                            o0 = zeroDecimal;
                        } else if (o1 == null) {
                            o1 = zeroDecimal;
                        }
                        return o0.compareTo(o1) <= 0;
                    }
                }
        );
        define(
                new FunCalc("<>", "<>", Type.Boolean, new Type[]{Type.Number, Type.Number}) {

                    @Override
                    public Object calc(Evaluator evaluator, IExpress[] args) {
                        BigDecimal o0 = (BigDecimal) args[0].calc(evaluator);
                        BigDecimal o1 = (BigDecimal) args[1].calc(evaluator);

                        if (o0 == null && o1 == null) {
                            // Both null gives false through handlerNullTuple, even though a single
                            // null is read as zero. Under that zero reading, null <> 0 is false
                            // and null <> 5 is true.
                            return handlerNullTuple(this, evaluator);
                        } else if (o0 == null) {
                            o0 = zeroDecimal;
                        } else if (o1 == null) {
                            o1 = zeroDecimal;
                        }
                        return o0.compareTo(o1) != 0;
                    }
                }
        );
        define(
                new FunCalc("=", "=", Type.Boolean, new Type[]{Type.Number, Type.Number}) {

                    @Override
                    public Object calc(Evaluator evaluator, IExpress[] args) {
                        BigDecimal o0 = (BigDecimal) args[0].calc(evaluator);
                        BigDecimal o1 = (BigDecimal) args[1].calc(evaluator);

                        if (o0 == null && o1 == null) {
                            // Both null gives true. A single null is compared as zero, so null = 0
                            // is true.
                            return handlerNullTuple(this, evaluator);
                        } else if (o0 == null) {
                            o0 = zeroDecimal;
                        } else if (o1 == null) {
                            o1 = zeroDecimal;
                        }
                        return o0.compareTo(o1) == 0;
                    }
                }
        );
        define(
                new FunCalc(">", ">", Type.Boolean, new Type[]{Type.Number, Type.Number}) {

                    @Override
                    public Object calc(Evaluator evaluator, IExpress[] args) {
                        BigDecimal o0 = (BigDecimal) args[0].calc(evaluator);
                        BigDecimal o1 = (BigDecimal) args[1].calc(evaluator);

                        if (o0 == null && o1 == null) {
                            // Same zero substitution as the other numeric comparisons. null > -1
                            // is true because 0 > -1.
                            return handlerNullTuple(this, evaluator);
                        } else if (o0 == null) {
                            o0 = zeroDecimal;
                        } else if (o1 == null) {
                            o1 = zeroDecimal;
                        }
                        return o0.compareTo(o1) > 0;
                    }
                }
        );
        define(
                new FunCalc(">=", ">=", Type.Boolean, new Type[]{Type.Number, Type.Number}) {

                    @Override
                    public Object calc(Evaluator evaluator, IExpress[] args) {
                        BigDecimal o0 = (BigDecimal) args[0].calc(evaluator);
                        BigDecimal o1 = (BigDecimal) args[1].calc(evaluator);

                        if (o0 == null && o1 == null) {
                            // Both null gives true. null >= 0 is true through the zero
                            // substitution.
                            return handlerNullTuple(this, evaluator);
                        } else if (o0 == null) {
                            o0 = zeroDecimal;
                        } else if (o1 == null) {
                            o1 = zeroDecimal;
                        }
                        return o0.compareTo(o1) >= 0;
                    }
                }
        );
        define(
                new FunCalc("<", "<", Type.Boolean, new Type[]{Type.String, Type.String}) {

                    @Override
                    public Object calc(Evaluator evaluator, IExpress[] args) {
                        // String comparisons do not substitute a value for null. Instead null
                        // sorts before every string, so null < "a" is true and "a" < null is
                        // false.
                        String o0 = (String) args[0].calc(evaluator);
                        String o1 = (String) args[1].calc(evaluator);
                        if (o0 == null && o1 == null) {
                            return handlerNullTuple(this, evaluator);
                        } else if (o0 == null) {
                            return true;
                        } else if (o1 == null) {
                            return false;
                        } else {
                            // String.compareTo orders by UTF-16 code units, so "B" < "a" is true
                            // and the comparison is case-sensitive.
                            return o0.compareTo(o1) < 0;
                        }
                    }
                }
        );
        define(
                new FunCalc("<=", "<=", Type.Boolean, new Type[]{Type.String, Type.String}) {

                    @Override
                    public Object calc(Evaluator evaluator, IExpress[] args) {
                        String o0 = (String) args[0].calc(evaluator);
                        String o1 = (String) args[1].calc(evaluator);
                        if (o0 == null && o1 == null) {
                            return handlerNullTuple(this, evaluator);
                        } else if (o0 == null) {
                            // A single null on the left makes "<=" true and a single null on the
                            // right makes it false, which matches null sorting first.
                            return true;
                        } else if (o1 == null) {
                            return false;
                        } else {
                            return o0.compareTo(o1) <= 0;
                        }
                    }
                }
        );
        define(
                new FunCalc("<>", "<>", Type.Boolean, new Type[]{Type.String, Type.String}) {

                    @Override
                    public Object calc(Evaluator evaluator, IExpress[] args) {
                        String o0 = (String) args[0].calc(evaluator);
                        String o1 = (String) args[1].calc(evaluator);
                        if (o0 == null && o1 == null) {
                            return handlerNullTuple(this, evaluator);
                        } else if (o0 == null) {
                            // A single null differs from any string, including "", so either
                            // one-sided case returns true.
                            return true;
                        } else if (o1 == null) {
                            return true;
                        } else {
                            return !o0.equals(o1);
                        }
                    }
                }
        );
        define(
                new FunCalc("=", "=", Type.Boolean, new Type[]{Type.String, Type.String}) {

                    @Override
                    public Object calc(Evaluator evaluator, IExpress[] args) {
                        String o0 = (String) args[0].calc(evaluator);
                        String o1 = (String) args[1].calc(evaluator);
                        if (o0 == null && o1 == null) {
                            return handlerNullTuple(this, evaluator);
                        } else if (o0 == null) {
                            // A single null never equals a string, even the empty one.
                            return false;
                        } else if (o1 == null) {
                            return false;
                        } else {
                            return o0.equals(o1);
                        }
                    }
                }
        );
        define(
                new FunCalc(">", ">", Type.Boolean, new Type[]{Type.String, Type.String}) {

                    @Override
                    public Object calc(Evaluator evaluator, IExpress[] args) {
                        String o0 = (String) args[0].calc(evaluator);
                        String o1 = (String) args[1].calc(evaluator);
                        if (o0 == null && o1 == null) {
                            return handlerNullTuple(this, evaluator);
                        } else if (o0 == null) {
                            // Consistent with null sorting first, null > "a" is false and "a" >
                            // null is true.
                            return false;
                        } else if (o1 == null) {
                            return true;
                        } else {
                            return o0.compareTo(o1) > 0;
                        }
                    }
                }
        );
        define(
                new FunCalc(">=", ">=", Type.Boolean, new Type[]{Type.String, Type.String}) {

                    @Override
                    public Object calc(Evaluator evaluator, IExpress[] args) {
                        String o0 = (String) args[0].calc(evaluator);
                        String o1 = (String) args[1].calc(evaluator);
                        if (o0 == null && o1 == null) {
                            return handlerNullTuple(this, evaluator);
                        } else if (o0 == null) {
                            // "a" >= null is true and null >= "a" is false. Two nulls go to
                            // handlerNullTuple, which returns true.
                            return false;
                        } else if (o1 == null) {
                            return true;
                        } else {
                            return o0.compareTo(o1) >= 0;
                        }
                    }
                }
        );
    }

    // result of a comparison when both operands are null: only the inclusive operators hold
    private static boolean handlerNullTuple(FunCalc funCalc, Evaluator evaluator) {
        // The choice uses only the overload's name, so numeric and String overloads get the same
        // answers for null pairs.
        switch (funCalc.getName()) {
            case "<":
            case ">":
                return false;
            case ">=":
            case "=":
            case "<=":
                return true;
            // Two nulls count as equal, so "<>" is false for them.
            case "<>":
                return false;
            // Any other name, such as an arithmetic operator, yields false.
            default:
                return false;
        }
    }

    /**
     * Returns whether the tolerant comparison holds, given the absolute deviation calcResult and
     * the operator symbol written in the condition. Each case tests only the magnitude of the
     * deviation, so the deviation's sign never changes the result.
     */
    private static Boolean compare(String symbol, BigDecimal tolerance, BigDecimal calcResult) {
        switch (symbol) {
            case "!=":
            case "<>":
                // A not-equal condition holds only when the deviation is strictly larger than the
                // tolerance. With tolerance 5, a deviation of 5 gives false and 6 gives true.
                return tolerance.compareTo(calcResult.abs()) < 0;
            case "=":
            case "==":
                // Equality holds when the deviation is at most the tolerance, boundary included.
                return tolerance.compareTo(calcResult.abs()) >= 0;
            case ">":
            case "<":
                // A strict "<" or ">" succeeds only when the deviation is strictly below the
                // tolerance. With tolerance 5, a deviation of 5 gives false.
                return tolerance.compareTo(calcResult.abs()) > 0;
            case ">=":
            case "<=":
                // The inclusive operators include the boundary, so a deviation of exactly 5 with
                // tolerance 5 gives true.
                return tolerance.compareTo(calcResult.abs()) >= 0;
        }
        // Reached for any symbol not listed above, which makes the tolerant comparison fail.
        return false;
    }

    private static boolean isNumber(BigDecimal calc) {
        // doubleValue never throws. It maps magnitudes beyond the double range to an infinity, and
        // that is what this check detects.
        Double _double = calc.doubleValue();
        return !_double.isInfinite() && !_double.isNaN();
    }

    private static void define(FunCalc funCalc) {
        // computeIfAbsent creates a list sized for two overloads the first time a name appears,
        // and later definitions are appended in call order. Defining the same signature twice
        // keeps both entries.
        defaultFunTable
                .computeIfAbsent(funCalc.getName(), v -> Lists.newArrayListWithExpectedSize(2))
                .add(funCalc);
    }

}
