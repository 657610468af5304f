package kd.epm.eb.business.expr.expr;

import java.util.Arrays;

import kd.epm.eb.business.expr.face.IExpress;

/**
 * A numeric comparison checked with a relative tolerance: args are the comparison and the
 * tolerance; it holds when the left side differs from the right by no more than the tolerance
 * as a share of the right side.
 */
public class RelativeCompareExpr extends FunctionExpr {

    public RelativeCompareExpr(IExpress[] args) {
        setFunctionName("relativeCompare");
        // Arrays.asList is fixed-size and backed by the given array, so params can be neither
        // added nor removed.
        setParams(Arrays.asList(args));
    }

    public IExpress[] getArgs() {
        return args();
    }
}
