/*
 * Turns each account formula into OLAP computing commands, preceded by aggregation commands when
 * the formula reads non-leaf members. parse clears the command list, asks every formula for its
 * dimension filter and, for template runs, derives aggregation commands by reading the members
 * referenced inside v('...') on the right side and running a ScriptAggParse over them. It then
 * appends one computing command per formula that carries the expression, its left side, the filter
 * and the main measure. Formulas whose filter comes back null are left out and named in the
 * closing log entry.
 */
package kd.epm.eb.business.expr.command.impl;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.AbstractLambdaExpressionItem;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.epm.eb.business.expr.business.AccountExpr;
import kd.epm.eb.business.expr.business.AggregateExpr;
import kd.epm.eb.business.expr.command.entity.FormulaMemberInfo;
import kd.epm.eb.business.expr.command.entity.FormulaRightInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.dao.formula.service.FelExpress;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.LogUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ScriptAccParse extends AbstractParse {

    private static final LogUtils log = LogUtils.getInstance(ScriptAccParse.class);

    private final AccountExpr expr;

    protected AccountExpr getExpr() {
        return expr;
    }

    public ScriptAccParse(AccountExpr express, IModelCacheHelper modelCacheHelper) {
        this.expr = express;
        this.setModel(modelCacheHelper);
    }

    /**
     * Commands in the order they must run; each parse refills this same list.
     */
    private LinkedList<CommandInfo> commands = new LinkedList<>();

    @Override
    public void parse() {
        super.parse();

        // Clearing first means parse can be called again without duplicating commands from an
        // earlier run.
        getCommands().clear();
        LinkedList<FelExpress> formulas = getExpr().getFormulas();
        if (formulas == null || formulas.isEmpty()) {
            return;
        }

        log.begin("budget-script-log : ", "start deal account formula . size = "+ formulas.size());

        Model model = getModel().getModelobj();

        // 记录范围为空的公式，写入日志
        StringBuilder sb = new StringBuilder();
        for (FelExpress express : formulas) {
            Map<String, Set<String>> filters1 = express.getDimensionFilter(model, expr.getMembers());
            // A null filter means the formula has no range to compute over, so it gets no commands
            // and is only reported in the log.
            if (filters1 == null) {
                sb.append(express.getName()).append("  ");
                continue;
            }

            // 需要在公式前面添加汇总
            if (express.isTemplateExecute()) {// 模板执行的才加汇总
                // Aggregation commands are appended before the formula's own command so that the
                // summed values it reads already exist when it is computed.
                getAggCommand(filters1, express);// 根据参数和公式右边，生成汇总命令
            }
            addFelCommond(filters1, express.getExpression(), express.getExpressLeft());
        }

        // An empty builder means every formula had a range, so a plain end message is enough.
        if (sb.length() < 1) {
            log.end("end deal account formula.");
        } else {
            sb.append(ResManager.loadKDString("范围为空，end deal account formula.", "ScriptAccParse_0", "epm-eb-business", new Object[0]));
            log.end(sb.toString());
        }
    }


    /**
     * FCF1 =V(标准成本法.提高200.直接人工)
     * =V(标准成本法.成本差异.材料成本差异)
     */
    private void getAggCommand(Map<String, Set<String>> filters1, FelExpress express){

        // For each v('...') reference on the right side, a reference that names at least one
        // non-leaf member gets its own aggregation pass, whose commands are appended to this
        // parser's list. References made only of leaf members need no summing and add nothing.
        List<FormulaRightInfo> rightMemberList = getRightMemberInfo(express.getExpression());
        for (FormulaRightInfo formulaMemberInfo : rightMemberList) {
            List<FormulaMemberInfo> infos = formulaMemberInfo.getInfos();
            boolean isLeaf = true;
            // 如果存在一个维度不是叶子节点，就创建汇总命令
            for (FormulaMemberInfo info : infos) {
                IModelCacheHelper modelCache = getModel();
                Member m = modelCache.getMember(info.getDimNumber(), null, info.getMemberNumber());
                // A member the model cannot find is not treated as non-leaf, so it never triggers
                // aggregation by itself.
                if (m != null && !m.isLeaf()) {
                    isLeaf=false;
                    break;
                }
            }
            if(!isLeaf){
                // 构建汇总命令
                AggregateExpr aggregateExpr = new AggregateExpr();
                Map<String,Set<String>>  members = new HashMap<>(16);
                // 1.加入汇总维度字段
                for (FormulaMemberInfo info : infos) {
                    members.put(info.getDimNumber(), Sets.newHashSet(info.getMemberNumber()));
                }
                // 2.其余维度使用公式的过滤成员
                for (Map.Entry<String, Set<String>> entry : filters1.entrySet()) {
                    // Dimensions named in the reference stay fixed to that single member; the
                    // formula's filter only fills in the dimensions the reference does not
                    // mention.
                    if (!members.containsKey(entry.getKey())) {
                        members.put(entry.getKey(), entry.getValue());
                    }
                }
                aggregateExpr.addMembers(members);
                ScriptAggParse scriptAggParse = new ScriptAggParse(aggregateExpr, this.getModel());
                scriptAggParse.parse();
                List<CommandInfo> command = scriptAggParse.getCommands();
                commands.addAll(command);
            }
        }
    }

    private List<FormulaRightInfo> getRightMemberInfo(String formulaStr){
        // Upper-case V(' is folded to v(' so both spellings split the same way. For example
        // "v('Account@A1,Entity@E1')*2" gives one reference holding the pairs Account/A1 and
        // Entity/E1.
        formulaStr = StringUtils.replace(formulaStr,"V('","v('");
        String[] arr = StringUtils.splitByWholeSeparator(formulaStr,"v('");
        List<FormulaRightInfo> list =  new ArrayList<>(10);
        for (String s : arr) {
            int index = s.indexOf("')");
            // A segment without a closing "')" holds no member reference and is ignored.
            if (index >= 0){
                String memberStr = StringUtils.substring(s,0,index);
                String[] dimArr = StringUtils.splitByWholeSeparator(memberStr, ",");
                List<FormulaMemberInfo> formulaMemberInfos = new ArrayList<>(10);
                for (String memStr : dimArr) {
                    String[] memberArr;
                    // Each piece is split on "@" when it contains one, otherwise on ".". The first
                    // part is taken as the dimension and the second as the member. A piece without
                    // either separator has no second part and is skipped.
                    if (StringUtils.contains(memStr, "@")) {
                        memberArr = StringUtils.splitByWholeSeparator(memStr, "@");
                    } else {
                        memberArr = StringUtils.splitByWholeSeparator(memStr, ".");
                    }
                    if (memberArr.length < 2) {
                        continue;
                    }
                    FormulaMemberInfo formulaMemberInfo = new FormulaMemberInfo(memberArr[0], memberArr[1]);
                    formulaMemberInfos.add(formulaMemberInfo);
                }
                // A reference is kept even if none of its pieces could be split, in which case its
                // list is empty and it adds no aggregation.
                list.add(new FormulaRightInfo(formulaMemberInfos));
            }
        }
        return list;
    }


    private void addFelCommond(Map<String, Set<String>> filters1, String expression, String expressLeft) {
        ComputingCommandInfo command = new ComputingCommandInfo();

        AbstractLambdaExpressionItem item = new FelLambdaExpressionItem();
        item.setExpression(expression);
        item.setExpressLeft(expressLeft);

        List<DimensionFilterItem> filters = new ArrayList<>(16);
        for (Map.Entry<String, Set<String>> entry : filters1.entrySet()){
            // Dimensions whose member set is empty are left out, so the command does not filter on
            // that dimension at all.
            if(CollectionUtils.isNotEmpty(entry.getValue())){
                filters.add(new DimensionFilterItem(entry.getKey(), new ArrayList<>(entry.getValue())));
            }
        }

        command.setFilter(filters);
        command.addExpression(item);
        // The main measure comes from getMeasure, so a subclass overriding it changes the measure
        // of every computing command.
        command.setMainMeaName(this.getMeasure());

        //场景跟踪信息.代码.方案号.方案参数.业务参数
        ShrekIdCodeUtils.setTraceInfo(command, ShrekIdCodeUtils.getDefaultIdCodes(null));

        commands.add(command);
    }

    @Override
    protected void verify() {
        // No extra checks beyond the base class; only the model presence is required.
        super.verify();
    }


    @Override
    public List<CommandInfo> getCommands() {
        // Returns the live list, so callers see it emptied and refilled on the next parse.
        return commands;
    }
}
