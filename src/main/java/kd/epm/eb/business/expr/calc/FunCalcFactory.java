package kd.epm.eb.business.expr.calc;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.epm.eb.business.expr.Type;

/**
 * Finds the overload of an operator or function for given argument types among the defined ones.
 */
public class FunCalcFactory {

    private static final FunCalcFactory INSTANCE = new FunCalcFactory();

    public static FunCalcFactory getInstance() {
        return INSTANCE;
    }

    private FunCalcFactory() {
    }

    /**
     * The overloads of a name (function names in any case); empty when there are none.
     */
    public List<FunCalc> getFunCalcs(String name) {
        // The exact name is tried first, then the upper-case name. Locale.ROOT keeps the lookup
        // independent of the default locale, e.g. a Turkish locale would turn "i" into a dotted
        // capital.
        Map<String, List<FunCalc>> table = DefaultFunCalcFactory.getDefaultFunTable();
        List<FunCalc> calcs = table.get(name);
        if (calcs == null && name != null) {
            calcs = table.get(name.toUpperCase(Locale.ROOT));
        }
        // A found list is the table's own list, not a copy.
        return calcs == null ? Collections.<FunCalc>emptyList() : calcs;
    }

    /**
     * The first overload, in definition order, that takes the given types; null when none does.
     */
    public FunCalc getFunCalc(String name, Type[] argTypes) {
        // The first accepting overload wins, so when two overloads both fit, definition order
        // decides.
        for (FunCalc calc : getFunCalcs(name)) {
            if (calc.accepts(argTypes)) {
                return calc;
            }
        }
        return null;
    }
}
