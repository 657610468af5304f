package kd.epm.eb.business.expr.expr;

import java.util.Arrays;

import kd.epm.eb.business.expr.face.IExpress;

/**
 * A numeric comparison checked with an absolute tolerance: args are the comparison and the
 * tolerance; it holds when the two sides differ by no more than the tolerance.
 */
public class AbsoluteCompareExpr extends FunctionExpr {

    public AbsoluteCompareExpr(IExpress[] args) {
        setFunctionName("absoluteCompare");
        // Arrays.asList is a fixed-size view over the caller's array: add or remove on getParams()
        // throws, and writes to the array show through.
        setParams(Arrays.asList(args));
    }

    public IExpress[] getArgs() {
        return args();
    }
}
