/*
 * Turns the text of a cross-check formula into an expression tree and records which dimension
 * members each member reference in the tree uses. The tree is also dry-run to check that it yields
 * a boolean. parse rewrites each quoted member group into an @MGE(...) call before Parse2RPN
 * builds the tree. The public fillExprRefMembers then walks that tree, with each level getting
 * fillEnvironment.pushTop(). Each member leaf appends one ExamineItem to the caller's list and
 * adds its members, grouped by dataset and then by dimension, to the caller's shared map. The keys
 * come from the list's size, so they depend on the order of the walk.
 */
package kd.epm.eb.business.examinev2;

import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.expr.Cube;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.MockDataReader;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.calc.FunCalcFactory;
import kd.epm.eb.business.expr.expr.BinaryExpr;
import kd.epm.eb.business.expr.expr.ConditionExpr;
import kd.epm.eb.business.expr.expr.FunctionExpr;
import kd.epm.eb.business.expr.expr.MemberExpr;
import kd.epm.eb.business.expr.expr.MemberGroupExpr;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.face.IParse;
import kd.epm.eb.business.expr.parse.Parse2RPN;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.bo.ExamineItem;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.utils.AnalyzeRangeUtils;
import kd.epm.eb.common.var.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

public class ExamineUtils {
    
    public static IExpress parse(String script) {
        // 把双引号替换为@MGE()函数
        script = dillFormulaString(script);
        IParse parse2rpn = new Parse2RPN();
        parse2rpn.parse(script);
        return parse2rpn.getExpr();
    }
    
    /**
     * 对双引号进行替换：上引号用"@MGE("替换、下引号用")"替换
     */
    private static String dillFormulaString(String script) {
        // Quotes are paired by a running count: an even count opens and an odd count closes. For
        // example, a"x"+"y" becomes a@MGE(x)+@MGE(y). With an odd number of quotes, the last @MGE(
        // is left without a closing parenthesis.
        StringBuilder stringBuilder = new StringBuilder();
        int i = 0;
        for(char c : script.toCharArray()) {
            if (c == '"') {
                if (i % 2 == 0) {
                    stringBuilder.append("@MGE(");
                } else {
                    stringBuilder.append(")");
                }
                i++;
            } else {
                stringBuilder.append(c);
            }
        }
        return stringBuilder.toString();
    }
    
    /**
     * A null node is skipped. Only ConditionExpr, FunctionExpr, BinaryExpr, MemberGroupExpr and
     * MemberExpr nodes are visited, and other node types are left untouched. A ConditionExpr
     * recurses into its condition and into only the first element of its lefts and rights.
     */
    public static void fillExprRefMembers(IExpress expr, Map<Long, Map<String, Set<String>>> exprRefMembers, List<ExamineItem> examineItemList, FillEnvironment fillEnvironment) {
        if (expr == null) {
            return;
        }
        // The node is marked from the environment it was reached with, before its children are
        // visited with a pushed environment.
        expr.setTop(fillEnvironment.isTop());
        //条件判断表达式
        if (expr instanceof ConditionExpr) {
            ConditionExpr conditionExpr = (ConditionExpr) expr;
            fillExprRefMembers(conditionExpr.getCondition(), exprRefMembers, examineItemList, fillEnvironment.pushTop());
            fillExprRefMembers(conditionExpr.getLefts().get(0), exprRefMembers, examineItemList, fillEnvironment.pushTop());
            fillExprRefMembers(conditionExpr.getRights().get(0), exprRefMembers, examineItemList, fillEnvironment.pushTop());
        }
        //函数表达式
        else if (expr instanceof FunctionExpr) {
            FunctionExpr functionExpr = (FunctionExpr) expr;
            List<IExpress> params = functionExpr.getParams();
            if (params != null) {
                for (IExpress param : params) {
                    fillExprRefMembers(param, exprRefMembers, examineItemList, fillEnvironment.pushTop());
                }
            }
        }
        //双值运算表达式
        else if (expr instanceof BinaryExpr) {
            BinaryExpr binaryExpr = (BinaryExpr) expr;
            fillExprRefMembers(binaryExpr.getLeft(), exprRefMembers, examineItemList, fillEnvironment.pushTop());
            fillExprRefMembers(binaryExpr.getRight(), exprRefMembers, examineItemList, fillEnvironment.pushTop());
        }
        //成员组合表达式
        else if (expr instanceof MemberGroupExpr) {
            fillExprRefMembers((MemberGroupExpr) expr, exprRefMembers, examineItemList, fillEnvironment.pushTop());
        }
        //成员表达式
        else if (expr instanceof MemberExpr) {
            fillExprRefMembers((MemberExpr) expr, exprRefMembers, examineItemList, fillEnvironment.pushTop());
        }
    }

    /**
     * The dataset is the main dataset, unless the group holds an Account member. In that case the
     * dataset of the first Account member found is used, and the rest of the group is not scanned
     * for this choice.
     */
    private static void fillExprRefMembers(MemberGroupExpr expr, Map<Long, Map<String, Set<String>>> exprRefMembers, List<ExamineItem> examineItemList, FillEnvironment fillEnvironment) {
        Long currentDataSetId = fillEnvironment.getMainDataSetId();
        IModelCacheHelper modelCache = fillEnvironment.getModelCache();
        for (MemberExpr member : expr.getMembers()) {
            String dimNumber = member.getDimNumber();
            if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, member.getNumber());
                currentDataSetId = accountMember.getDatasetId();
                break;
            }
        }
        Map<String, String> members = Maps.newLinkedHashMap();
        // The key is the list size before appending, so keys stay unique while the list only
        // grows. For example, with three items already present the key is MGE3.
        String memberKey = "MGE" + examineItemList.size();
        // The item holds the same members map that the loop below fills, so its entries appear in
        // the item after the loop runs.
        examineItemList.add(new ExamineItem(memberKey, currentDataSetId, members, fillEnvironment.isCheckItem()));
        expr.setMemberKey(memberKey);

        Map<String, Set<String>> currentDataSetRefMembers = exprRefMembers.computeIfAbsent(currentDataSetId, v -> Maps.newLinkedHashMap());
        Set<String> currentDataSetDims = modelCache.getDimensionMap(currentDataSetId).keySet();
        List<MemberExpr> realMembers = Lists.newLinkedList();
        boolean needRealMember = false;
        for (MemberExpr member : expr.getMembers()) {
            String dimNumber = member.getDimNumber();
            String memNumber = member.getNumber();
            // Members whose dimension is not in the chosen dataset are dropped from the item and
            // the shared map. Dropping one forces realMembers to be set.
            if (currentDataSetDims.contains(dimNumber)) {
                // A variable member is replaced by its value from the environment's variable
                // values. The message names this cross-check's number for the case where no value
                // is set.
                if (TemplateVarCommonUtil.checkIsVar(memNumber, dimNumber)) {
                    String msg = ResManager.loadResFormat("勾稽关系[%1]使用到的%2维度变量%3没有设置值，请在方案中设置。", "ReportVarUtil_8", "epm-eb-spread",
                            fillEnvironment.getExamineDto().getNumber(), dimNumber, memNumber);
                    String realMemberNumber = ReportVarUtil.transVarNumToRealNum(modelCache.getModelobj().getId(), dimNumber, memNumber,
                            fillEnvironment.getVarValues(), msg);
                    members.put(dimNumber, realMemberNumber);
                    currentDataSetRefMembers.computeIfAbsent(dimNumber, v -> Sets.newLinkedHashSet()).add(realMemberNumber);
                    MemberExpr e = new MemberExpr();
                    e.setDimNumber(dimNumber);
                    e.setNumber(realMemberNumber);
                    realMembers.add(e);
                    needRealMember = true;
                } else {
                    realMembers.add(member);
                    members.put(dimNumber, memNumber);
                    currentDataSetRefMembers.computeIfAbsent(dimNumber, v -> Sets.newLinkedHashSet()).add(memNumber);
                }
            } else {
                needRealMember = true;
            }
        }
        // realMembers replaces the original members only when a variable was resolved or a
        // dimension was dropped. Otherwise the expression keeps its own members.
        if (needRealMember) {
            expr.setRealMembers(realMembers);
        }
        expr.setDims(currentDataSetDims);
    }

    /**
     * A single member is handled like a one-member group, but with an ME key. Its dimension is
     * recorded without checking it against the dataset's dimensions, and without resolving
     * variables.
     */
    private static void fillExprRefMembers(MemberExpr expr, Map<Long, Map<String, Set<String>>> exprRefMembers, List<ExamineItem> examineItemList, FillEnvironment fillEnvironment) {
        Long currentDataSetId = fillEnvironment.getMainDataSetId();
        IModelCacheHelper modelCache = fillEnvironment.getModelCache();
        if (SysDimensionEnum.Account.getNumber().equals(expr.getDimNumber())) {
            Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, expr.getNumber());
            currentDataSetId = accountMember.getDatasetId();
        }
        Map<String, String> members = Maps.newLinkedHashMap();
        String memberKey = "ME" + examineItemList.size();
        examineItemList.add(new ExamineItem(memberKey, currentDataSetId, members, fillEnvironment.isCheckItem()));
        expr.setMemberKey(memberKey);

        Map<String, Set<String>> currentDataSetRefMembers = exprRefMembers.computeIfAbsent(currentDataSetId, v -> Maps.newLinkedHashMap());
        currentDataSetRefMembers.computeIfAbsent(expr.getDimNumber(), v -> Sets.newLinkedHashSet()).add(expr.getNumber());

        members.put(expr.getDimNumber(), expr.getNumber());
    }

    /**
     * 把范围信息 反序列化为Map对象
     */
    public static Map<String, Set<String>> parseDimRangeStrToMap(String rangediminfo, Long modelId, Long bizModelId) {
        // The range text is read as JSON mapping each dimension number to its member conditions.
        // The model's property cache and model cache are then fetched for the expansion.
        Map<String, List<MemberCondition>> parseDimRangeMap = ObjectSerialUtil.parseObject(rangediminfo, new TypeReference<Map<String, List<MemberCondition>>>(){}, new Feature[0]);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        return parseDimRangeStrToMap(parseDimRangeMap, memberPropCache, modelCache, bizModelId);
    }
    
    /**
     * 把范围信息 解析为维度和对应成员编码信息
     */
    public static Map<String, Set<String>> parseDimRangeStrToMap(Map<String, List<MemberCondition>> parseDimRangeMap, 
            MemberPropCache memberPropCache, IModelCacheHelper modelCache, Long bizModelId) {
        // The model's BG046 parameter string is passed unchanged to each dimension's range
        // expansion.
        String examinePropRelation = ParamQueryServiceHelper.getString(modelCache.getModelobj().getId(), ParamEnum.BG046);
        Map<String, Set<String>> dimMapMembNums = new HashMap<>(parseDimRangeMap.size());
        for (Map.Entry<String, List<MemberCondition>> entry : parseDimRangeMap.entrySet()) {
            String dimNum = entry.getKey();
            // Each dimension's conditions are expanded into member numbers, so the result has one
            // entry per input dimension. An empty input map gives an empty result.
            Set<String> members = AnalyzeRangeUtils.analyzeMemberConditionToMember2(dimNum, entry.getValue(), examinePropRelation, modelCache, memberPropCache, null, false);
            dimMapMembNums.put(dimNum, members);
        }
        return dimMapMembNums;
    }
    
    /**
     * 尝试执行一次公式，看是否没有问题
     */
    public static void tryOnceMockCheck(String number, IExpress express, Long modelId) {
        // The formula is run against mock data, an empty cube dimension list and no current
        // members. This checks that it evaluates at all without reading real data.
        Evaluator evaluator = new Evaluator();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        evaluator.setNumber(number);
        evaluator.setDataReader(new MockDataReader());
        evaluator.setFunCalcFactory(FunCalcFactory.getInstance());
        Cube cube = new Cube();
        cube.setDimensionList(new ArrayList<>());
        evaluator.setCube(cube);
        evaluator.setModelCache(modelCache);
        // init must run before calc, because it binds the expression to this evaluator and its
        // model cache. Any exception from init or calc reaches the caller.
        express.init(evaluator);
        kd.epm.eb.business.expr.Member[] dimmembers = new kd.epm.eb.business.expr.Member[0];
        evaluator.setCurrentMembers(dimmembers);
        express.calc(evaluator);
        // The return type is read after calc, and anything other than Boolean is rejected with a
        // business exception.
        if (express.getReturnType() != Type.Boolean) {
            throw new KDBizException(ResManager.loadKDString("勾稽关系公式必须是逻辑表达式，当前公式不构成逻辑比较公式，请检查。", "ExamineCheckServiceHelper_3", "epm-eb-business"));
        }
    }
}
