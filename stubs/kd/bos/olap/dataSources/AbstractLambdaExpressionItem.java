// Stand-in for the host platform's type kd.bos.olap.dataSources.AbstractLambdaExpressionItem.
package kd.bos.olap.dataSources;

import java.io.Serializable;

/**
 * One formula of a computing command: the right side (an expression over cell references
 * {@code v('Dim.member,Dim2.member')}) and the left side naming the cell written.
 */
public abstract class AbstractLambdaExpressionItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String expression;
    private String expressLeft;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExpressLeft() {
        return expressLeft;
    }

    public void setExpressLeft(String expressLeft) {
        this.expressLeft = expressLeft;
    }

    @Override
    public String toString() {
        return expressLeft + " = " + expression;
    }
}
