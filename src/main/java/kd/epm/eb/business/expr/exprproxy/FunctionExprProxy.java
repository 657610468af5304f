package kd.epm.eb.business.expr.exprproxy;

public class FunctionExprProxy {

    private FunctionExprProxy() {
    }
}
