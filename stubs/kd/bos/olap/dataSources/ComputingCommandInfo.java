// Stand-in for the host platform's type kd.bos.olap.dataSources.ComputingCommandInfo.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

/** Runs formulas over the cells that lie in the filter, writing the results into the cube. */
public class ComputingCommandInfo extends CommandInfo {
    private static final long serialVersionUID = 1L;

    private List<DimensionFilterItem> filter = new ArrayList<>();
    private final List<AbstractLambdaExpressionItem> expressions = new ArrayList<>();
    private String mainMeaName;

    public List<DimensionFilterItem> getFilter() {
        return filter;
    }

    public void setFilter(List<DimensionFilterItem> filter) {
        this.filter = filter == null ? new ArrayList<DimensionFilterItem>() : filter;
    }

    public void addExpression(AbstractLambdaExpressionItem item) {
        expressions.add(item);
    }

    public List<AbstractLambdaExpressionItem> getExpressions() {
        return expressions;
    }

    public String getMainMeaName() {
        return mainMeaName;
    }

    public void setMainMeaName(String mainMeaName) {
        this.mainMeaName = mainMeaName;
    }

    @Override
    public String toString() {
        return "ComputingCommandInfo{cube=" + getCube() + ", filter=" + filter + ", expressions=" + expressions + "}";
    }
}
