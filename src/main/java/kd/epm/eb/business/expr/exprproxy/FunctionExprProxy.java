package kd.epm.eb.business.expr.exprproxy;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The member-set functions a rule formula may call; each is run by the method of the same name
 * in the function runner.
 */
public class FunctionExprProxy {

    /**
     * Read-only. Each name must match a runner method name character for character, including
     * case.
     */
    private static final List<String> FUNCTION_NAMES = Collections.unmodifiableList(Arrays.asList(
            "Self", "Descendants", "Idescendants", "Children", "IChildrens", "Siblings", "ISiblings",
            "Ancestors", "IAncestors", "Leafs", "NotLeafs"));

    private FunctionExprProxy() {
    }

    public static List<String> getFunctionName() {
        return FUNCTION_NAMES;
    }
}
