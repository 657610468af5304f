package kd.epm.eb.business.expr.oper;

/**
 * The "not equal" comparison, which tolerance checks treat the other way round.
 */
public class NotEqualOper extends Oper {

    public NotEqualOper() {
        // Priority 1 makes it a comparison, binding looser than + - * /.
        super("<>", 1);
    }
}
