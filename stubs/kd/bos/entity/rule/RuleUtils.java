// Stand-in for the host platform's type kd.bos.entity.rule.RuleUtils (the project only uses its
// name, as the tag of a database read).
package kd.bos.entity.rule;

/** Helpers of form rules. */
public final class RuleUtils {

    private RuleUtils() {
        throw new AssertionError("RuleUtils has no instances");
    }
}
