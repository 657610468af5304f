package kd.epm.eb.common.formula;

public class Iexpression {
    private Object leftExpr;
    private Object rightExpr;
    private GlDataExpContext context;

    public Object getLeftExpr() {
        return leftExpr;
    }

    public void setLeftExpr(Object leftExpr) {
        this.leftExpr = leftExpr;
    }

    public Object getRightExpr() {
        return rightExpr;
    }

    public void setRightExpr(Object rightExpr) {
        this.rightExpr = rightExpr;
    }

    public GlDataExpContext getContext() {
        return context;
    }

    public void setContext(GlDataExpContext context) {
        this.context = context;
    }

}
