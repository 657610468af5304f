// Stand-in for the host platform's type kd.bos.olap.dataSources.FelLambdaExpressionItem.
package kd.bos.olap.dataSources;

/** An arithmetic formula over cell references. */
public class FelLambdaExpressionItem extends AbstractLambdaExpressionItem {
    private static final long serialVersionUID = 1L;
}
