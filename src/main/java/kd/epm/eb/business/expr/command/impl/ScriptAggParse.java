/*
 * Walks the expression's dimension map in insertion order, skipping dimensions the model does not
 * know and members that are missing or leaves; each remaining parent gets its signed leaf list
 * from parseExprMembers and becomes one command. The command's expression text and its filter on
 * the other dimensions are both built in command, which reads the set of dimensions already
 * finished. Commands are rebuilt from scratch on every parse.
 */
package kd.epm.eb.business.expr.command.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.AggPair;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.epm.eb.business.expr.business.AggregateExpr;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;

/**
 * Turns a roll-up into computing commands, one per parent member: the parent's cell becomes the
 * signed sum of its leaves. Dimensions are rolled up one after another; while a dimension is
 * rolled up, the dimensions already done take all their members (so their parents are included)
 * and the ones still to do take only their leaves.
 */
public class ScriptAggParse extends AbstractParse {

    private final AggregateExpr expr;
    private final LinkedList<CommandInfo> commands = new LinkedList<>();

    public ScriptAggParse(AggregateExpr expr, IModelCacheHelper modelCacheHelper) {
        this.expr = expr;
        this.setModel(modelCacheHelper);
    }

    @Override
    public void parse() {
        super.parse();
        // Cleared so that a second parse replaces the commands instead of appending a duplicate
        // set.
        commands.clear();
        Map<String, Set<String>> members = expr.getMembers();
        // Holds the numbers of dimensions whose parents have all been turned into commands;
        // command reads it to decide which members of another dimension go into the filter.
        Set<String> done = new HashSet<>(members.size() * 2);
        for (Map.Entry<String, Set<String>> entry : members.entrySet()) {
            Dimension dimension = getModel().getDimension(entry.getKey());
            if (dimension == null) {
                continue;
            }
            for (String number : entry.getValue()) {
                Member member = dimension.getMember(null, number);
                if (member == null || member.isLeaf()) {
                    continue;
                }
                List<AggPair> leaves = parseExprMembers(dimension, member, null, null);
                // A parent that yields no leaves produces no command.
                if (!leaves.isEmpty()) {
                    commands.add(command(entry.getKey(), number, leaves, members, done));
                }
            }
            // Marked only after all parents of this dimension are done, so the dimension is not
            // yet in done while its own commands are built.
            done.add(entry.getKey());
        }
    }

    private ComputingCommandInfo command(String dimNumber, String parent, List<AggPair> leaves,
                                         Map<String, Set<String>> members, Set<String> done) {
        StringBuilder expression = new StringBuilder();
        for (AggPair leaf : leaves) {
            // Any sign other than the subtract name counts as plus. Example: parent P in Account
            // with leaves A(+), B(-), C(+) gives "v('Account.A')-v('Account.B')+v('Account.C')";
            // if B comes first the text starts "-v('Account.B')", while a leading plus is left
            // out.
            boolean minus = AggOprtEnum.SUBSTRACT.getName().equals(leaf.getSign());
            if (expression.length() > 0 || minus) {
                expression.append(minus ? '-' : '+');
            }
            expression.append("v('").append(dimNumber).append('.').append(leaf.getMember()).append("')");
        }
        FelLambdaExpressionItem item = new FelLambdaExpressionItem();
        item.setExpression(expression.toString());
        // The parent's cell is the left side, so the command writes the parent.
        item.setExpressLeft("v('" + dimNumber + '.' + parent + "')");

        List<DimensionFilterItem> filters = new ArrayList<>(members.size());
        for (Map.Entry<String, Set<String>> entry : members.entrySet()) {
            // The dimension being rolled up never filters itself, and a dimension with an empty
            // member set adds no filter item.
            if (entry.getKey().equals(dimNumber) || entry.getValue().isEmpty()) {
                continue;
            }
            List<String> values = new ArrayList<>(entry.getValue().size());
            Dimension other = getModel().getDimension(entry.getKey());
            for (String number : entry.getValue()) {
                Member member = other == null ? null : other.getMember(null, number);
                // For a finished dimension every listed number is kept; for one still to do only
                // leaves are kept, plus numbers the model cannot resolve. Example: Entity {E, E1,
                // E2} with E a parent, then Account: while Entity is rolled up an Account filter
                // holds only leaf accounts; while Account is rolled up the Entity filter holds E,
                // E1 and E2.
                if (done.contains(entry.getKey()) || member == null || member.isLeaf()) {
                    values.add(number);
                }
            }
            // A dimension whose listed members are all unfinished parents contributes no filter
            // item at all.
            if (!values.isEmpty()) {
                filters.add(new DimensionFilterItem(entry.getKey(), values));
            }
        }
        ComputingCommandInfo command = new ComputingCommandInfo();
        command.setFilter(filters);
        command.addExpression(item);
        command.setMainMeaName(getMeasure());
        ShrekIdCodeUtils.setTraceInfo(command, ShrekIdCodeUtils.getDefaultIdCodes(null));
        return command;
    }

    @Override
    public List<CommandInfo> getCommands() {
        // The live list, whose content is replaced on the next parse.
        return commands;
    }
}
