// Stand-in for the host platform's aggregation formula of a computing command.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

/**
 * Rolls members of one dimension up into a target member: target = sum of the signed members, for
 * every combination of the other dimensions' members found in the filtered area.
 */
public class AggregationExpressionItem extends AbstractLambdaExpressionItem {
    private static final long serialVersionUID = 1L;

    private final String dimension;
    private final String target;
    private final List<AggPair> members;

    public AggregationExpressionItem(String dimension, String target, List<AggPair> members) {
        this.dimension = dimension;
        this.target = target;
        this.members = members == null ? new ArrayList<AggPair>() : members;
        setExpressLeft(dimension + "." + target);
        setExpression(String.valueOf(this.members));
    }

    public String getDimension() {
        return dimension;
    }

    public String getTarget() {
        return target;
    }

    public List<AggPair> getMembers() {
        return members;
    }
}
