/*
 * Helpers for analysis reports: parsing and rebuilding calculation formulas, tracking dimension
 * codes used as functions or parameters, shifting period codes, and refreshing member-reference
 * records. Formula text goes through parseToFormulaNode into a node tree inside a
 * FormulaCheckResult. parseToFrontNodes and parseToFormulaString convert the same text to and from
 * a flat list of maps for the page. Variable values travel between forms as JSON under the
 * MemberVarValInfo parameter key; cacheVarValInfo2Redis parks them in the cache, and
 * getAndDelVarValInfoFromCache reads them back once. Rebuilt dimension combinations or report
 * sections are saved with a MemberQuoteService call in one transaction.
 */
package kd.epm.eb.business.analyzeReport.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.billimpexp.BillImpExpUtils;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.analysereport.constants.DimGroupTypeEnum;
import kd.epm.eb.common.analysereport.constants.DimMemberTypeEnum;
import kd.epm.eb.common.analysereport.constants.FunOperationEnum;
import kd.epm.eb.common.analysereport.constants.LogicOperationEnum;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.analysereport.pojo.AnalyseRptEntity;
import kd.epm.eb.common.analysereport.pojo.MemberView;
import kd.epm.eb.common.analysereport.pojo.formula.CalculateFormulaNode;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupFormulaNode;
import kd.epm.eb.common.analysereport.pojo.formula.FormulaCheckResult;
import kd.epm.eb.common.analysereport.pojo.formula.FormulaNode;
import kd.epm.eb.common.analysereport.pojo.formula.FunFormulaNode;
import kd.epm.eb.common.analysereport.pojo.formula.NumberFormulaNode;
import kd.epm.eb.common.analysereport.pojo.quote.RefDimColInfo;
import kd.epm.eb.common.analysereport.pojo.quote.RefDimStrInfo;
import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;
import kd.epm.eb.common.analysereport.pojo.section.RptSection;
import kd.epm.eb.common.analysereport.pojo.var.MemberVarValObj;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.AbstractTree;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.TemplateStatus;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.Counter;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.common.utils.cache.ICache;
import kd.epm.eb.common.var.ReportVarUtil;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;

/**
 * Stateless apart from the static logger, so the single shared instance can serve any number of
 * callers at once; every method works only on its arguments and on platform services.
 */
public class AnalyseReportUtil {

    /**
     * Eagerly created singleton returned by getInstance; several methods below call back through
     * getInstance rather than this.
     */
    private static final AnalyseReportUtil instance = new AnalyseReportUtil();

    private static final String FORMKEY = "eb_rptvarreference";
    private static final Log log = LogFactory.getLog(AnalyseReportUtil.class);

    public static AnalyseReportUtil getInstance(){
        return instance;
    }

    /**
     * 可用于计算的指标数据类型
     */
    public static final List<String> dataTypes = Arrays.asList(
            MetricDataTypeEnum.CURRENCY.getIndex(), MetricDataTypeEnum.NONMONETARY.getIndex(),
            MetricDataTypeEnum.RATE.getIndex()
    );

    /**
     * 计算公式中用到的用户对应的所有维度编码(函数 和 参数)
     * @param varQuoteInfo 维度组合和条件等的id
     * @param modelId
     * @param bizModelId
     * @return 返回值 所有维度编码 , 分割
     */
    public RefDimStrInfo getRefDimNumsByQuote(VarQuoteInfo varQuoteInfo, Long modelId, Long bizModelId){
        // Conditions are collected before dimension groups, but both feed the same RefDimColInfo,
        // so the order does not affect the result; the final string is ordered by the business
        // model's dimension order, not by discovery order.
        RefDimColInfo refDimColInfo = new RefDimColInfo();
        selRefDimNumsOnCondition(refDimColInfo, varQuoteInfo.getRefConditionIds());
        selRefDimNumsOnDimGroup(refDimColInfo, varQuoteInfo.getRefDimGroupIds());

        return getRefDimNumsStr(refDimColInfo, modelId, bizModelId);
    }

    /**
     * 构造用户维度组合在方案OU下的计算公式中作为函数以及参数被使用的维度编码
     * @param refDimColInfo 函数 参数 被使用的维度编码 键值
     * @param modelId
     * @param bizModelId
     * @return 维度编码
     */
    public RefDimStrInfo getRefDimNumsStr(RefDimColInfo refDimColInfo, Long modelId, Long bizModelId){
        // The dimension list of the business model fixes the output order, so codes gathered from
        // different objects come out in one stable sequence.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(bizModelId);
        List<String> dimNums = dimensionList.stream()
                .map(BaseCache::getNumber).collect(Collectors.toList());

        return getRefDimNumsStr(refDimColInfo, dimNums);
    }

    /**
     * 构造用户维度组合在方案OU下的计算公式中作为函数以及参数被使用的维度编码
     * @param refDimColInfo 函数 参数 被使用的维度编码 键值
     * @param dimNums 所有维度编码
     * @return 维度编码
     */
    public RefDimStrInfo getRefDimNumsStr(RefDimColInfo refDimColInfo, List<String> dimNums){
        // Walks dimNums in order and keeps each code found in the function set (sb1) or parameter
        // set (sb2); a code may land in both. Example: dimNums [A,B,C], function dims {C,A},
        // parameter dims {B} gives ("A,C", "B"). Codes absent from dimNums are dropped.
        StringBuilder sb1 = new StringBuilder();
        StringBuilder sb2 = new StringBuilder();
        dimNums.forEach(
                dimNum -> {
                    if (refDimColInfo.getRefFunctionDims().contains(dimNum))
                        sb1.append(dimNum).append(',');

                    if (refDimColInfo.getRefParamDims().contains(dimNum))
                        sb2.append(dimNum).append(',');
                }
        );

        // Removes the trailing comma left by the loop; an empty builder stays empty, so a side
        // with no matches yields an empty string rather than null.
        if (sb1.length() > 0)
            sb1.deleteCharAt(sb1.length()-1);
        if (sb2.length() > 0)
            sb2.deleteCharAt(sb2.length()-1);

        return new RefDimStrInfo(sb1.toString(), sb2.toString());
    }

    /**
     * 获取用户维度组合集合对应的函数以及参数被使用的维度编码
     * @param refDimColInfo 维度编码键值
     * @param dimGroupIds 用户维度组合id
     */
    public void selRefDimNumsOnDimGroup(RefDimColInfo refDimColInfo, Set<Long> dimGroupIds){
        selRefDimNums(refDimColInfo, dimGroupIds, "eb_dimcombinationentity", null);
    }

    /**
     * 获取条件集合对应的函数以及参数被使用的维度编码
     * @param refDimColInfo 维度编码键值
     * @param conditionIds 条件id
     */
    public void selRefDimNumsOnCondition(RefDimColInfo refDimColInfo, Set<Long> conditionIds){
        selRefDimNums(refDimColInfo, conditionIds, "eb_judgecondition", null);
    }

    /**
     * 获取指定表集合对应的函数以及参数被使用的维度编码 reffunctiondimnums refparamdimnums
     * @param refDimColInfo 维度编码键值
     * @param objIds 指定表id
     * @param formKey
     * @param numNameSel 非空时同时收集 id 对应的编码和名称
     */
    public void selRefDimNums(RefDimColInfo refDimColInfo, Set<Long> objIds, String formKey, Map<Long, Pair<String, String>> numNameSel){
        // Null or empty id sets return at once, so callers may pass unset ids without a query
        // being issued.
        if (objIds == null || objIds.size() <= 0)
            return;
        String selField = "reffunctiondimnums,refparamdimnums";
        // When a map for numbers and names is given, the query also fetches id, number and name so
        // one round trip serves both purposes.
        if (numNameSel != null)
            selField += ",id,number,name";
        DataSet dataSet = QueryServiceHelper.queryDataSet("getRefDimNumsOnDimGroup",
                formKey, selField, new QFilter("id", "in", objIds).toArray(), null);
        // Try-with-resources closes the DataSet even if parsing a row throws; the loop appends
        // every row's codes to the shared RefDimColInfo, so repeated calls accumulate rather than
        // replace.
        try (DataSet ds = dataSet){
            for (Row row : ds){
                String reffunctiondimnums = row.getString("reffunctiondimnums");
                String refparamdimnums = row.getString("refparamdimnums");

                refDimColInfo.getRefFunctionDims().addAll(
                        parserRefDimNums(reffunctiondimnums)
                );
                refDimColInfo.getRefParamDims().addAll(
                        parserRefDimNums(refparamdimnums)
                );
                if (numNameSel != null)
                    numNameSel.put(row.getLong("id"), new Pair<>(row.getString("number"), row.getString("name")));
            }
        }
    }

    /**
     * 以及保存到数据库对象 的维度编码获取
     * @param object 对象 维度组合 或 条件
     * @param refDimColInfo 维度编码
     */
    public void selRefDimNumOnObj(DynamicObject object, RefDimColInfo refDimColInfo){
        // A null object adds nothing; otherwise the two stored comma strings are split and
        // appended to the function and parameter collections.
        if (object == null)
            return;
        String dimStrOnFunc = object.getString("reffunctiondimnums");
        refDimColInfo.getRefFunctionDims().addAll(
                parserRefDimNums(dimStrOnFunc));
        String dimStrOnParam = object.getString("refparamdimnums");
        refDimColInfo.getRefParamDims().addAll(
                parserRefDimNums(dimStrOnParam));
    }

    /**
     * 维度 编码字符串变成 维度编码集合
     * @param dimNumStr
     * @return
     */
    public List<String> parserRefDimNums(String dimNumStr){
        // Null or empty input gives an empty list; empty pieces from doubled or trailing commas
        // are skipped, so "A,,B," yields [A, B]. LinkedList is returned, so index access is
        // linear.
        List<String> result = new LinkedList<>();
        if (StringUtils.isNotEmpty(dimNumStr)){
            String[] split = dimNumStr.split(",");
            for (String dimNum : split){
                if (StringUtils.isNotEmpty(dimNum)){
                    result.add(dimNum);
                }
            }
        }
        return result;
    }

    /**
     * 设置公式的节点,用于保存，下次打开的还原
     * @param formulaString 公式
     * @param modelId 模型id
     * @param bizModelId 方案ou id
     * @param checkExist 校验 【公式中的维度组合】是否都存在
     * @return
     */
    public FormulaCheckResult parseToFormulaNode(String formulaString,
                                                 Long modelId,
                                                 Long bizModelId,
                                                 Boolean checkExist) {
        // Single left-to-right pass with an operator stack (op), a node stack (nodes) and a
        // one-shot marker stack (specialOp). A tag "@type[{json}]" is read in record mode; digits
        // and dots build numbers; + - * / , ( ) drive the stacks. Example "2+3*4": the result root
        // is node 2, linked by + to a CalculateFormulaNode wrapping 3*4. Any malformed input ends
        // in a KDBizException.
        FormulaCheckResult checkResult = new FormulaCheckResult();

        if (StringUtils.isEmpty(formulaString) || StringUtils.isEmpty(formulaString.trim())) {
            throw new KDBizException(ResManager.loadKDString("公式不允许为空", "AnalyseReportUtil_0",
                    "epm-eb-business",
                    new Object[]{}));
        }

        //步骤二 进行计算部分的解析
        //运算符预期
        Stack<String> op = new Stack<>();
        // Holds at most one marker, pushed after a dimension group ("endNode"), after a function
        // tag ("funArgs") or after ")" ("endNode"), and popped by the very next character outside
        // a tag.
        Stack<String> specialOp = new Stack<>();
        //节点栈
        Stack<FormulaNode> nodes = new Stack<>();

        //步骤三 记录过程中的新字符串
        StringBuilder formulaPartString = new StringBuilder();
        //是否需要记录函数或字符串
        Character endRecordChar = null;
        // endRecordChar is null outside a tag, '[' while reading the tag type, and ']' while
        // reading the JSON payload.
        char[] chars = formulaString.toCharArray();
        for (char aChar : chars) {
            // Blanks are dropped everywhere, including inside tag payloads, so names containing
            // spaces lose them in the parsed map.
            if (' ' == aChar || 160 == aChar) {
                continue;
            }

            // Record mode: every character up to the awaited terminator is buffered; the
            // terminator itself is consumed here and never reaches the operator logic below.
            if (endRecordChar != null) {
                //说明正在函数或指标解析
                if (endRecordChar.charValue() == aChar) {
                    //遇到终止字符 说明字符收集完整 可以解析
                    if ('[' == endRecordChar.charValue()) {
                        //期待遇到 function(函数) dimGroup(指标) 的结束
                        String type = formulaPartString.toString();
                        // Only the two literal type words are accepted, case-sensitive; the type
                        // stays on op until the payload closes so the payload knows what to build.
                        if (!"function".equals(type) && !"dimGroup".equals(type)){
                            throw new KDBizException(ResManager.loadResFormat("存在错误的类型：%1。", "AnalyseReportUtil_1",
                                    "epm-eb-business",
                                    new Object[]{type}));
                        }

                        op.push(type);
                        //期望 ] 结束
                        endRecordChar = ']';
                    } else {
                        //期待遇到终止符
                        endRecordChar = null;

                        String dataMapJson = formulaPartString.toString();
                        // The payload must be JSON with id and name entries; the type pushed at
                        // '[' is popped here to choose between a dimension group and a function.
                        Map<String, String> dataMap = (Map<String, String>) SerializationUtils.fromJsonString(dataMapJson, HashMap.class);
                        String type = pop(op);
                        if ("dimGroup".equals(type)) {
                            //解析指标
                            DimGroupFormulaNode dimGroupFormulaNode = new DimGroupFormulaNode();
                            // A non-numeric id makes Long.parseLong throw NumberFormatException
                            // rather than a KDBizException.
                            long dimGroupId = Long.parseLong(dataMap.get("id")) ;
                            dimGroupFormulaNode.setDimCombinationId(dimGroupId);
                            dimGroupFormulaNode.setDimCombinationName(dataMap.get("name"));
                            // pushNode may fold this node into a pending multiplication or
                            // division; the id is recorded so checkDimGroupExist and
                            // getDimGroupVarInfos can see every referenced group.
                            pushNode(nodes, op, dimGroupFormulaNode);

                            //添加引用的维度组合id，用于后续判断
                            checkResult.getRelateDimGroups().add(dimGroupId);
                            //结束节点
                            specialOp.push("endNode");
                        } else {
                            //解析函数
                            String index = dataMap.get("id");
                            String name = dataMap.get("name");
                            // The id must match a known function and the name must equal that
                            // function's expression; either mismatch rejects the formula.
                            FunOperationEnum functionOperate = FunOperationEnum.getFunctionEnumByIndex(index);
                            if (functionOperate == null){
                                throw new KDBizException(ResManager.loadResFormat("错误的函数：%1", "AnalyseReportUtil_2",
                                        "epm-eb-business",
                                        new Object[]{index}));
                            }

                            if (!functionOperate.getExpress().equals(name)){
                                throw new KDBizException(ResManager.loadKDString("函数编码与名称不符。", "AnalyseReportUtil_3",
                                        "epm-eb-business",
                                        new Object[]{}));
                            }

                            //期望函数的参数部分，即期待遇到（
                            op.push(index);
                            // The function index goes on op and later serves as the opening
                            // bracket for its argument list; "funArgs" forces the next significant
                            // character to be '('.
                            specialOp.push("funArgs");
                        }
                    }
                    //置空字符缓存
                    formulaPartString = new StringBuilder();
                } else {
                    //非终止字符 继续收集
                    if (aChar == '@') {
                        // An '@' inside a tag means a new tag started before the old one closed,
                        // so it is refused.
                        throw new KDBizException(ResManager.loadResFormat("存在错误的字符：%1", "AnalyseReportUtil_8",
                                "epm-eb-business",
                                new Object[]{aChar}));
                    }

                    formulaPartString.append(aChar);
                }

                continue;
            }

            //下一节点 解析用枚举
            String specialOperate = null;
            // Popping here means the marker applies only to the single next character outside a
            // tag.
            if (specialOp.size() != 0){
                //存在函数的特殊标记
                specialOperate = pop(specialOp);
            }
            boolean isEndNode = "endNode".equals(specialOperate);
            //判断函数是否带括号
            if ("funArgs".equals(specialOperate) && '(' != aChar){
                throw new KDBizException(ResManager.loadResFormat("%1 函数后必须为括号", "AnalyseReportUtil_4",
                        "epm-eb-business",
                        new Object[]{FunOperationEnum.getFunctionEnumByIndex(pop(op))}));
            }

            if (isEndNode) {
                //函数或指标的合法计算符号解析 + ,)支持紧随其后
                LogicOperationEnum logicOperate = LogicOperationEnum.getLogicEnumByExpress(String.valueOf(aChar));

                // After a closed item only an arithmetic operator, ')' or ',' may follow, so
                // "@dimGroup[..]2" or a tag followed directly by '(' is rejected.
                if (!LogicOperationEnum.isCalculateOperation(logicOperate) && ')' != aChar && ',' != aChar){
                    throw new KDBizException(ResManager.loadResFormat("存在错误的计算逻辑：%1", "AnalyseReportUtil_5",
                            "epm-eb-business",
                            new Object[]{pop(nodes).toString() + aChar}));
                }
            }

            //首先判断是否需要数值收集
            if (isNumerical(aChar)) {
                // Number text is only buffered here; it becomes a node when the next operator,
                // bracket or the end of input arrives.
                formulaPartString.append(aChar);
                continue;
            } else if ('@' == aChar || '(' == aChar) {
                //进行前置检验
                if (formulaPartString.length() != 0) {
                    // A pending number directly before a tag or '(' (as in "2(") has no operator
                    // between them, so it is refused.
                    throw new KDBizException(ResManager.loadKDString("数值列、函数或左括号处存在错误的计算逻辑",
                            "AnalyseReportUtil_6",
                            "epm-eb-business", new Object[]{}));
                }

                // '@' switches to record mode; '(' either opens a grouping bracket or, when the
                // top of op is a function index, just starts that function's arguments.
                if ('@' == aChar) {
                    //函数或指标收集
                    endRecordChar = '[';
                } else {
                    //特殊说明：(可能是函数的左括号 也可能只是计算逻辑的左括号，因此需要进行判断。
                    //只有前一个元素不是函数 说明是计算的左括号 因此可以从中间进行计算括号的连接
                    if (op.size() == 0 ||
                            FunOperationEnum.getFunctionEnumByIndex(op.elementAt(op.size() - 1)) == null) {
                        //左边的括号紧随前一个计算类型 因此其后一个必定不是函数 因此无须检验其后元素非函数
                        CalculateFormulaNode calculateFormulaNode = new CalculateFormulaNode();
                        // The empty grouping node is pushed (possibly inside a pending * or /) and
                        // "(" is put on op, so a later ')' can locate it in matchLeftParentheses.
                        calculateFormulaNode.setHasLeftParentheses(true);
                        //为后期连接准备
                        pushNode(nodes, op, calculateFormulaNode);
                        op.push(String.valueOf(aChar));
                    }
                }
                continue;
            }

            //非收集 且之前有新字符产生
            NumberFormulaNode numberFormulaNode = null;
            // A node is built only when digits were buffered; null tells pushNumberNode that the
            // operator follows a closed item instead.
            if (formulaPartString.length() != 0) {
                numberFormulaNode = createNumberNode(formulaPartString.toString());
            }

            // Commas push the argument node straight onto nodes without operator folding;
            // matchLeftParentheses later links the pieces into the argument chain.
            if (',' == aChar) {
                //参数分隔符
                pushNumberNode(nodes, op, numberFormulaNode, isEndNode, true);
                op.push(String.valueOf(aChar));
            } else if ('+' == aChar || '-' == aChar || '*' == aChar || '/' == aChar) {
                //四则计算符号 入跟连接
                pushNumberNode(nodes, op, numberFormulaNode, isEndNode, false);
                // The operator is pushed after the left operand is placed, so pushNode sees it
                // when the right operand arrives and can bind * and / first.
                op.push(String.valueOf(aChar));
            } else if (')' == aChar) {
                //遇到右括号 说明可以进行匹配
                pushNumberNode(nodes, op, numberFormulaNode, isEndNode, false);
                // The closing bracket resolves back to the nearest "(" or function index, and the
                // result counts as a closed item for the next character.
                matchLeftParentheses(nodes, op, null);
                //结束节点
                specialOp.push("endNode");
            } else {
                // Any other character, such as letters or '%', is refused.
                throw new KDBizException(ResManager.loadResFormat("存在错误的字符：%1", "AnalyseReportUtil_8",
                        "epm-eb-business",
                        new Object[]{aChar}));
            }

            //收集完成 新开始收集
            formulaPartString = new StringBuilder();
        }

        //步骤四 终结处理工作
        //步骤四-1 完成可能仍未完成的数字记录
        if (formulaPartString.length() != 0) {
            // A trailing number such as the 4 in "2+3*4" is placed here, still subject to a
            // pending * or /.
            pushNumberNode(nodes, op, createNumberNode(formulaPartString.toString()), false, false);
        }

        if (endRecordChar != null) {
            // Input ended inside a tag, so the '@' has no matching ']'.
            throw new KDBizException(ResManager.loadResFormat("存在错误的字符：%1", "AnalyseReportUtil_8",
                    "epm-eb-business",
                    new Object[]{"@"}));
        }

        //步骤四-2 与数字节点的合并连接 (前面括号的合并完成)
        if (nodes.size() - op.size() != 1) {
            // After all folding, operands must outnumber operators by one; "2+" leaves one node
            // and one operator and fails here.
            throw new KDBizException(ResManager.loadResFormat("存在多余的逻辑符号: %1", "AnalyseReportUtil_9",
                    "epm-eb-business",
                    new Object[]{pop(op)}));
        }

        // A leftover "(" means a bracket was never closed, as in "(2+3".
        if (op.contains(LogicOperationEnum.LEFTPARENTHESES.getExpress())){
            //存在多余的左括号
            throw new KDBizException(ResManager.loadKDString("存在计算逻辑问题", "AnalyseReportUtil_11",
                    "epm-eb-business",
                    new Object[]{}));
        }

        //步骤四-3 剩余元素连接
        relateAllNodes(nodes, op, null);

        // Existence is checked only when asked; getDimGroupVarInfos passes false and only collects
        // ids.
        if (checkExist){
            //步骤五 检验部分维度组合是否存在
            checkDimGroupExist(checkResult, modelId, bizModelId);
        }

        //步骤六 构造根节点 后续直接遍历运行即可
        checkResult.setSuccess(true);
        // The remaining single node is the head of the top-level chain and is what later
        // evaluation walks.
        checkResult.setFormulaNode(pop(nodes));

        return checkResult;
    }

    /**
     * 依据数值字符串创建数值节点
     * @param calculate 数值字符串
     * @return
     */
    private NumberFormulaNode createNumberNode(String calculate) {
        // Text such as "1.5" is accepted; when ConvertUtils.toDecimal returns null the text is
        // reported as an invalid number.
        BigDecimal bigDecimal = ConvertUtils.toDecimal(calculate);
        if (bigDecimal == null){
            throw new KDBizException(ResManager.loadResFormat("存在错误的数值：%1", "AnalyseReportUtil_7",
                    "epm-eb-business",
                    new Object[]{calculate}));
        }
        NumberFormulaNode numberFormulaNode = new NumberFormulaNode();
        numberFormulaNode.setNumericalValue(bigDecimal);
        return numberFormulaNode;
    }

    /**
     * 合并连接数值节点
     * @param nodes 节点栈
     * @param op 逻辑运算符
     * @param numberFormulaNode 数值节点
     * @param isEndNode 上一个是否是结束节点
     * @param onlyPushNode  除了正常添加 仅仅只是添加节点到 节点栈？
     */
    private void pushNumberNode(Stack<FormulaNode> nodes, Stack<String> op,
                                NumberFormulaNode numberFormulaNode,
                                boolean isEndNode, boolean onlyPushNode) {
        // No number before an operator is allowed only right after a closed item; "2++3" fails at
        // the second + because nothing was buffered and the marker was not "endNode".
        if (numberFormulaNode == null) {
            //不存在数值节点 要求上一结束节点是function|指标
            if (!isEndNode){
                throw new KDBizException(ResManager.loadKDString("存在逻辑问题",
                        "AnalyseReportUtil_10",
                        "epm-eb-business", new Object[]{}));
            }
        } else {
            if (onlyPushNode) {
                nodes.push(numberFormulaNode);
            } else {
                pushNode(nodes, op, numberFormulaNode);
            }
        }
    }

    /**
     * 判断字符是否是数值
     * @param aChar 字符
     * @return
     */
    private boolean isNumerical(char aChar) {
        // Only ASCII digits and '.' count, so a leading minus sign is never part of a number; the
        // decimal conversion decides whether the dots are valid.
        return (aChar >= '0' && aChar <= '9') || aChar == '.';
    }

    /**
     * 向节点栈中推入节点
     * @param nodeStack 节点栈
     * @param op 逻辑运算符 stack
     * @param formulaNode 被推入节点
     */
    private void pushNode(Stack<FormulaNode> nodeStack, Stack<String> op, FormulaNode formulaNode) {
        //遇到* / 进行优先级的判断
        // 若为+- 直接推入，优先级判断会在下一步进行
        // 由于会在下一步进行优先级判断 因此会遇到 A + (B * C) 的情况 为了简单，此情况下 ，会优先推入 乘法
        int size = op.size();
        // Binds * and / immediately. Trace "2+3*4": pushing 3 pops "+", which is not * or /, so 3
        // is pushed and "+" restored; pushing 4 pops "*" and wraps 3*4 into one
        // CalculateFormulaNode, leaving nodes [2, calc] and op [+] for relateAllNodes.
        if (size == 0) {
            nodeStack.push(formulaNode);
            return;
        }

        // Popping and, for non-multiplicative operators, restoring the top operator lets one
        // method decide precedence without peeking.
        String operate = pop(op);
        if ("*".equals(operate) || "/".equals(operate)) {
            //如果为优先级的 *或者/ 本次推入的节点应当推入栈顶节点中
            FormulaNode preNode = pop(nodeStack);
            if (preNode instanceof CalculateFormulaNode) {
                // A closed bracket like "(a+b)*c" must stay intact, so it becomes the inner node
                // of a new wrapper that carries the multiplication.
                if (preNode.isHasRightParentheses()) {
                    //如果栈顶是已闭合的计算节点（体现为括号）
                    CalculateFormulaNode calNode = new CalculateFormulaNode();
                    calNode.setInnerNode(preNode);
                    preNode.setLogicOperation(LogicOperationEnum.getLogicEnumByExpress(operate));
                    preNode.setNextNode(formulaNode);
                    nodeStack.push(calNode);
                } else {
                    //寻找 节点链条的结束节点 添加
                    FormulaNode node =
                            ((CalculateFormulaNode) preNode).getInnerNode();

                    // An open wrapper is an earlier * or / chain such as a*b; walking to its last
                    // link and appending gives a*b*c, evaluated left to right.
                    while (node.getNextNode() != null) {
                        node = node.getNextNode();
                    }

                    node.setNextNode(formulaNode);
                    node.setLogicOperation(LogicOperationEnum.getLogicEnumByExpress(operate));
                    nodeStack.push(preNode);
                }
            } else {
                //将栈顶节点构造为计算节点 二元计算 改变优先级
                CalculateFormulaNode calNode = new CalculateFormulaNode();
                // A plain operand followed by * or / is wrapped so the product acts as one unit in
                // any surrounding + or - chain.
                calNode.setInnerNode(preNode);
                preNode.setLogicOperation(LogicOperationEnum.getLogicEnumByExpress(operate));
                preNode.setNextNode(formulaNode);
                nodeStack.push(calNode);
            }
        } else {
            //可以推入
            nodeStack.push(formulaNode);
            // +, -, ",", "(" and function indexes are restored, leaving the node as a separate
            // operand to be linked later.
            op.push(operate);
        }
    }

    /**
     * 遇到右括号时 向前匹配左括号或函数
     * @param nodes 节点栈
     * @param op 逻辑运算符 stack
     * @param node 当前已连接的节点，为空时从节点栈中取出
     */
    private void matchLeftParentheses(Stack<FormulaNode> nodes, Stack<String> op, FormulaNode node) {
        // Recursive: each call pops one operator and grows curNode to the left until it reaches
        // "(" or a function index.
        FormulaNode curNode = node;
        if (curNode == null) {
            curNode = pop(nodes);
        }

        // Between brackets only +, -, ",", "(" and function indexes can remain on op, because
        // pushNode already folded every * and /.
        String operate = pop(op);
        LogicOperationEnum logicOperation = LogicOperationEnum.getLogicEnumByExpress(operate);
        if (logicOperation != null) {
            switch (logicOperation) {
                case PLUS:
                case SUBTRACT:
                    // Links the left operand in front of the current chain, so "a+b-c" inside
                    // brackets becomes a +→ b -→ c.
                    FormulaNode preNode = pop(nodes);
                    preNode.setLogicOperation(logicOperation);
                    preNode.setNextNode(curNode);
                    curNode = preNode;
                    matchLeftParentheses(nodes, op, curNode);
                    break;
                case LEFTPARENTHESES:
                    // The grouping node pushed at '(' must be directly below; an already-closed
                    // one means two ')' met one "(".
                    FormulaNode calNode = pop(nodes);
                    if (calNode instanceof CalculateFormulaNode) {
                        CalculateFormulaNode calculateNode = (CalculateFormulaNode) calNode;
                        //只有一种情况会走这个路子（指示上一个括号未匹配）即非空括号
                        if (calculateNode.isHasRightParentheses()){
                            throw new KDBizException(ResManager.loadKDString("存在计算逻辑问题",
                                    "AnalyseReportUtil_11",
                                    "epm-eb-business", new Object[]{}));
                        }

                        // An empty inner node is the usual case: the collected chain becomes the
                        // bracket's content and the bracket is marked closed.
                        if (calculateNode.getInnerNode() == null){
                            calculateNode.setHasRightParentheses(true);
                            calculateNode.setInnerNode(curNode);
                        } else {
                            // A non-empty inner node means a * or / was folded into the bracket
                            // node before it closed; the bracket sits as the next link of that
                            // inner node or one step further, and receives the chain there.
                            FormulaNode nextNode = calculateNode.getInnerNode().getNextNode();
                            if (nextNode == null){
                                //括号之间必须有至少一个节点链条
                                throw new KDBizException(ResManager.loadKDString("存在计算逻辑问题",
                                        "AnalyseReportUtil_11",
                                        "epm-eb-business", new Object[]{}));
                            }

                            nextNode.setHasRightParentheses(true);

                            if (nextNode instanceof CalculateFormulaNode){
                                ((CalculateFormulaNode) nextNode).setInnerNode(curNode);
                            } else {
                                ((CalculateFormulaNode)nextNode.getNextNode()).setInnerNode(curNode);
                            }
                        }
                        // The completed bracket goes back on the node stack as a single operand.
                        nodes.push(calNode);
                    } else {
                        //跟随者必定为计算节点 如若不是 则存在逻辑问题
                        throw new KDBizException(ResManager.loadKDString("存在计算逻辑问题",
                                "AnalyseReportUtil_11",
                                "epm-eb-business", new Object[]{}));
                    }
                    break;
                // Any other logic operator, such as a * that escaped folding, is reported by its
                // symbol.
                default:
                    throw new KDBizException(ResManager.loadResFormat("存在错误的逻辑符号：%1", "AnalyseReportUtil_12",
                            "epm-eb-business",
                            new Object[]{operate}));
            }
        } else {
            FunOperationEnum funOperation = FunOperationEnum.getFunctionEnumByIndex(operate);
            if (funOperation != null) {
                // Arguments are the chain pieces joined without an operator; the count must equal
                // the function's declared argument size.
                List<FormulaNode> argNodes = getAllArgNodes(curNode);
                //函数完结 构造函数节点 函数的每一个参数的类型设置
                if (argNodes.size() != funOperation.getArgSize()){
                    throw new KDBizException(ResManager.loadKDString("函数的参数数量不匹配",
                            "AnalyseReportUtil_13",
                            "epm-eb-business", new Object[]{}));
                }

                //参数的类型由函数类决定
                FunFormulaNode funFormulaNode = new FunFormulaNode();
                funFormulaNode.setFunOperation(funOperation);
                funFormulaNode.setFunArgs(argNodes);
                // The function node then behaves like any operand, including binding to a pending
                // * or /.
                pushNode(nodes, op, funFormulaNode);
            } else if (",".equals(operate)) {
                // A comma joins the previous argument to the current chain with no logic
                // operation, which is what getAllArgNodes later splits on.
                FormulaNode preNode = pop(nodes);
                preNode.setNextNode(curNode);
                curNode = preNode;
                matchLeftParentheses(nodes, op, curNode);
            }
        }
    }

    /**
     * Converts an empty-stack pop into the generic calculation-logic business error, so inputs
     * like ")" or "+" surface as KDBizException instead of EmptyStackException.
     */
    private <T> T pop(Stack<T> nodes) {
        if (nodes.isEmpty()) {
            //非法数据
            throw new KDBizException(ResManager.loadKDString("存在计算逻辑问题",
                    "AnalyseReportUtil_11",
                    "epm-eb-business", new Object[]{}));
        }

        return nodes.pop();
    }

    /**
     * 构建 函数节点构造 需要的参数
     * @param curNode 函数的参数集合节点
     * @return
     */
    private List<FormulaNode> getAllArgNodes(FormulaNode curNode) {
        // 参数节点
        List<FormulaNode> nodes = new ArrayList<>(16);
        // A null chain yields no arguments, which fails the argument-count check for any function
        // needing one or more.
        if (curNode == null){
            return nodes;
        }

        // 第一个参数
        nodes.add(curNode);

        // A link with an operator continues the same argument; a link without one starts the next.
        // Example a,(null) b +→ c gives [a, b], where b heads the expression b+c.
        while (curNode.getNextNode() != null) {
            //寻找接下来的参数节点
            LogicOperationEnum logicOperation = curNode.getLogicOperation();
            curNode = curNode.getNextNode();
            if (logicOperation == null) {
                nodes.add(curNode);
            }
        }
        return nodes;
    }

    /**
     * 合并连接剩余节点
     * @param nodes 节点栈
     * @param op 逻辑运算符 stack
     * @param node 被推入的剩余节点
     */
    private void relateAllNodes(Stack<FormulaNode> nodes, Stack<String> op, FormulaNode node) {
        // Recursively pairs the top two nodes with the top operator, linking pre →op→ node until
        // op is empty; [a,b,c] with [+,-] becomes a +→ b -→ c, and a is pushed back as the root.
        if (op.size() == 0) {
            if (node != null)
                nodes.push(node);
            return;
        }

        if (node == null) {
            node = pop(nodes);
        }

        // The earlier operand becomes the head, so precedence among the remaining + and - is plain
        // left to right.
        FormulaNode preNode = pop(nodes);
        String operate = pop(op);

        preNode.setNextNode(node);
        preNode.setLogicOperation(LogicOperationEnum.getLogicEnumByExpress(operate));

        relateAllNodes(nodes, op, preNode);
    }

    /**
     * 检查是否存在 不存在的维度组合
     * @param formulaCheckResult 检验结果（存在的维度组合id）
     * @param modelId 模型id
     * @param bizModelId 方案OU id
     */
    private void checkDimGroupExist(FormulaCheckResult formulaCheckResult, Long modelId, Long bizModelId) {
        //步骤五 检验部分维度组合是否存在
        List<Long> relateDimGroups = formulaCheckResult.getRelateDimGroups();
        //不存在维度组合
        if (relateDimGroups.size() == 0) {
            return;
        }

        // Only groups in the same model and business model count as existing, so an id from
        // another model is reported as missing.
        QFilter qFilter = new QFilter("id", "in", relateDimGroups);
        qFilter.and("model", "=", modelId);
        qFilter.and("bizModel", "=", bizModelId);
        DynamicObjectCollection query = QueryServiceHelper.query(VariableTypeEnum.Combination.getMetadata(), "id", new QFilter[]{qFilter});

        Set<Long> tmp = new HashSet<>(relateDimGroups);
        List<Long> existIds = query.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        tmp.removeAll(existIds);
        // Every missing id is listed in one message, joined with "、".
        if (tmp.size() != 0) {
            throw new KDBizException(ResManager.loadResFormat("不存在id为 %1 的维度组合", "AnalyseReportUtil_14",
                    "epm-eb-business",
                    new Object[]{tmp.stream().map(String::valueOf).collect(Collectors.joining("、"))}));
        }
    }
    
    /**
     * 根据当期编码计算同比或环比的期间编码，期间成员不存在时报错
     */
    public String calcPeriod(String period, IModelCacheHelper orCreate, boolean isRing) {
    	// Computes the shifted code first, then requires it to exist in the BudgetPeriod
    	// dimension, looked up with a null view.
    	String periodNum = this.calcPeriod(period, isRing);
        Member member = orCreate.getDimension("BudgetPeriod").getMember(null, periodNum);
        if (member == null) {
            throw new KDBizException(ResManager.loadResFormat("期间：%1不存在，无法计算同比或环比。",
                    "AnalyseRptTemplateService_1", "epm-eb-formplugin",
                    new Object[]{periodNum}));
        }

    	return periodNum;
    }

    /**
     * Pure code arithmetic on "FY<year>[.<suffix>]"; "FY" is stripped and the rest of the first
     * part must parse as an int. Year-on-year keeps the suffix and subtracts one year;
     * period-on-period steps one month, half or quarter back, wrapping into the prior year.
     */
    public String calcPeriod(String period, boolean isRing) {
        String[] split = period.split("\\.");
        int year = Integer.parseInt(split[0].replace("FY", ""));

        // A code with no dot is a whole year, and both comparison modes then give the previous
        // year, e.g. FY9999 gives FY9998.
        String stuff = split.length == 1 ? "" : split[1];
        String p = null;
        if (StringUtils.isEmpty(stuff)) {
            // 年的同比 或环比 都是 当前 - 1
            // FY9999 -> FY9998
            year--;
            p = "FY" + year;
        } else {
            //环比或者同比
            if (!isRing) {
                //同比 e.g. FY2023.M01 -> FY2022.M01
                year--;
                p = "FY" + year + "." + stuff;
            } else {
                //环比 e.g. FY2023.M01 -> FY2022.M12
                //FY2023.HF1 -> FY2022.HF2
                //FY2023.Q1 -> FY2022.Q4
                int st = Integer.parseInt(
                        stuff.replaceFirst("M", "")
                                .replaceFirst("HF", "")
                                .replaceFirst("Q", ""));

                // The first "M", "HF" or "Q" is removed and the remainder parsed, so a suffix with
                // other letters throws NumberFormatException. Any suffix without M or HF is
                // handled as a quarter.
                if(stuff.contains("M")) {
                    if (st == 1) {
                        year--;
                        st = 12;
                    } else {
                        st--;
                    }
                    // Months are zero-padded to two digits, so M10 goes to M09 and M01 goes to M12
                    // of the previous year.
                    p = "FY" + year + ".M" + String.format("%02d", st);
                }else if(stuff.contains("HF")){
                    if (st == 1) {
                        year--;
                        st = 2;
                    } else {
                        st--;
                    }
                    p = "FY" + year + ".HF" + st;
                }else{
                    if (st == 1) {
                        year--;
                        st = 4;
                    } else {
                        st--;
                    }
                    p = "FY" + year + ".Q" + st;
                }
                
            }
        }

        return p;
    }

    /**
     * Matches rows whose own metric data type, or whose linked metric's data type, is one of
     * dataTypes.
     */
    public QFilter getMetricTypeQFilter(){
        QFilter qFilter = new QFilter("metricdatatype", "in", dataTypes);
        qFilter.or("metric.datatype", "in", dataTypes);

        return qFilter;
    }

    /**
     * 按业务模型的维度重建数值型维度组合的成员分录，并刷新成员引用
     * @param modelId
     */
    public void updateDimGroups(Long modelId, Long datasetId) {
        // Only number-type combinations of this model and dataset are rebuilt; formula
        // combinations are left untouched.
        QFilter qfilter = new QFilter("dataset", "=", datasetId);
        qfilter.and("model", "=", modelId);
        qfilter.and("dimgrouptype", "=", DimGroupTypeEnum.NUMBER.getIndex());
        List<Object> idList = CentralAppBillService.getInstance().getIdList(qfilter, VariableTypeEnum.Combination.getMetadata(), null);

        DynamicObject[] combinations = BusinessDataServiceHelper
                .load(idList.toArray(), MetadataServiceHelper.getDataEntityType(VariableTypeEnum.Combination.getMetadata()));
        // No matching combinations means nothing is saved and no quotes are written.
        if (combinations.length == 0){
            return;
        }

        // Quotes are gathered across all combinations and saved in the same transaction as the
        // combinations.
        List<MemberQuoteDao> quotes = new ArrayList<>(16);
        try {
            //获取维度
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);

            // 待保存的对象数组
            List<DynamicObject> toSaveCombinations = new ArrayList<>(16);
            // 需要忽略的字段
            Set<String> ignoreKeys = new HashSet<>(Arrays.asList("id", "seq"));

            //遍历 实体
            for (DynamicObject combination : combinations) {
                // Account and metric are read before the entries are cleared, because those two
                // dimensions take their members from these header fields, not from entries.
                Long combineId = combination.getLong("id");
                Long accountId = combination.getLong("account.id");
                Long metricId = combination.getLong("metric.id");
                //用于后期的修改
                DynamicObjectCollection memberEntity = combination.getDynamicObjectCollection("memberentry");
                //map 便于复制
                Map<String, DynamicObject> memberEntryMap = memberEntity.stream()
                        .collect(Collectors.toMap(e -> e.getString("dimension.number"), e -> e, (n1, n2) -> n2));

                // 清除原始实体对象
                memberEntity.clear();
                //逐维度
                for (Dimension dimension : dimensionList) {
                    String number = dimension.getNumber();
                    Long dimensionId = dimension.getId();
                    //科目为要素科目 不予调整
                    if (SysDimensionEnum.Account.getNumber().equals(number)) {
                        quotes.add(new MemberQuoteDao(modelId, datasetId, dimensionId, accountId,
                                MemberQuoteResourceEnum.DimGroup, combineId));
                        continue;
                    }

                    //度量同样取自实体对象本身
                    if (SysDimensionEnum.Metric.getNumber().equals(number)) {
                        quotes.add(new MemberQuoteDao(modelId, datasetId, dimensionId, metricId,
                                MemberQuoteResourceEnum.DimGroup, combineId));
                        continue;
                    }

                    //新增entry
                    DynamicObject memberEntry = memberEntity.addNew();
                    // Existing entries are copied except id and seq, so the new rows get fresh
                    // keys and positions.
                    DynamicObject entry = memberEntryMap.get(number);
                    //不需要重新选  则复制
                    if (entry != null) {
                        // 直接复制entry 中的值
                        DynamicObjectUtils.copy(entry, memberEntry, ignoreKeys);

                        //判断维度属性类型
                        String dimMemberType = memberEntry.getString("dimmembertype");
                        // Parameter entries add a quote only for BudgetPeriod with a selected
                        // parameter, under dataset 0; other parameters add none.
                        if (DimMemberTypeEnum.PARAM.getIndex().equals(dimMemberType)) {
                            //事前的参数类型
                            DynamicObject param = memberEntry.getDynamicObject("member");
                            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(number) && param != null) {
                                quotes.add(new MemberQuoteDao(modelId, 0L, dimensionId, param.getLong("id"),
                                        MemberTypeEnum.DIMENSIONPARAM, MemberQuoteResourceEnum.DimGroup, combineId));
                            }
                            // Skips the view check below, which applies only to member entries.
                            continue;
                        } else if (DimMemberTypeEnum.MEMBER.getIndex().equals(dimMemberType)) {
                            //普通维度
                            quotes.add(new MemberQuoteDao(modelId, datasetId, dimensionId,
                                    memberEntry.getLong("member.id"), MemberQuoteResourceEnum.DimGroup, combineId));
                            // Member entries quote the member and, when set, the view; entries of
                            // any other member type are copied without quotes.
                            DynamicObject dimView = memberEntry.getDynamicObject("dimview");
                            if (dimView != null) {
                                long dimViewId = dimView.getLong("id");
                                quotes.add(new MemberQuoteDao(modelId, 0L, dimensionId,
                                        dimViewId, MemberTypeEnum.VIEW, MemberQuoteResourceEnum.DimGroup, combineId));
                            }
                        }
                    } else {
                        //原分录中不存在该维度，使用默认视图下的空成员
                        Long noneMemberId = dimension.getMember
                                (dimension.getDefaultViewId(), dimension.getNoneNumber()).getId();
                        // A dimension new to the combination gets its none member in the default
                        // view, and that member is quoted like any other.
                        memberEntry.set("dimension", dimensionId);
                        memberEntry.set("dimmembertype", DimMemberTypeEnum.MEMBER.getIndex());

                        memberEntry.set("memberclasstype", SysDimensionEnum.getMemberTreemodelByNumber(dimension.getNumber()));
                        memberEntry.set("member", noneMemberId);
                        memberEntry.set("dimview", dimension.getDefaultViewId());

                        quotes.add(new MemberQuoteDao(modelId, datasetId, dimensionId,
                                noneMemberId, MemberQuoteResourceEnum.DimGroup, combineId));
                    }
                }

                // Every loaded combination is saved, even if its entries ended up identical.
                toSaveCombinations.add(combination);
            }

            // The save and the quote service call share one transaction; any failure marks it for
            // rollback so neither is kept.
            TXHandle tx = TX.required("updateDimGroup");
            try {
                // 事务内保存
                SaveServiceHelper.save(toSaveCombinations.toArray(new DynamicObject[0]));
                //保存引用关系
                DispatchServiceHelper.invokeBizService("epm", "eb",
                        "MemberQuoteService", "save", new Object[] {quotes});
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            } finally {
                if (tx != null) {
                    tx.close();
                }
            }
        } catch (Exception e) {
            // Failures, including a missing none member, are only logged; callers are not told
            // that the update failed.
            log.error("update dimGroup failed:", e);
        }
    }
    
    /**
     * 从分析报告章节中检出所涉及的期间财务变量,key-维度id，value-财务变量集合
     * @param sectionIds 章节id
     * @return
     */
    public Map<Long,Set<Long>> getRptSectionVarInfos(Set<Long> sectionIds) {
    	// Dimension id maps to the set of period-variable ids used by any of the sections;
    	// sections that fail to load are simply absent from the loaded array.
    	Map<Long,Set<Long>> varInfoMap = new HashMap<>(16);
    	DynamicObject[] objs = BusinessDataServiceHelper.load(sectionIds.toArray(),
                MetadataServiceHelper.getDataEntityType(VariableTypeEnum.RptSection.getMetadata()));
    	for (DynamicObject object : objs) {
    		// The consumer receives Long ids because needNumber is false; the casts rely on that
    		// choice.
    		this.getRptSectionVarInfos(object, false, (dimId, varId) -> {
    			varInfoMap.computeIfAbsent((Long)dimId, key -> new HashSet<>(16)).add((Long)varId);
    		});
		}
		return varInfoMap;
    }
    
    /**
     * Reports each period-variable use to varConsumer as (dimension, variable), as numbers or as
     * ids depending on needNumber; a null object reports nothing.
     */
    public void getRptSectionVarInfos(DynamicObject obj, boolean needNumber,
								  BiConsumer<Object, Object> varConsumer) {
    	if (obj == null) {
            return;
        }
    	
    	// Member entries use the plain field names.
    	for (DynamicObject memberRow : obj.getDynamicObjectCollection("memberentry")) {//m列fields字段组成部分
        	if ("eb_periodvariable".equals(memberRow.getString("memberclasstype"))) {
        		if (needNumber) {
        			 varConsumer.accept(memberRow.getString("dimension.number"), memberRow.getString("member.number"));
				} else {
					varConsumer.accept(memberRow.getLong("dimension.id"), memberRow.getLong("member.id"));
				}
			}
        }
        // Order entries use the same fields with a "1" suffix, so both collections are scanned
        // with parallel keys.
        for (DynamicObject memberRow : obj.getDynamicObjectCollection("orderentry")) {//c列参数  include  m列排序
        	if ("eb_periodvariable".equals(memberRow.getString("memberclasstype1"))) {
        		if (needNumber) {
        			varConsumer.accept(memberRow.getString("dimension1.number"), memberRow.getString("member1.number"));
				} else {
					varConsumer.accept(memberRow.getLong("dimension1.id"), memberRow.getLong("member1.id"));
				}
			}
        }
	}
    
    /**
     * 获取某个分析报告模板使用到的期间类变量
     * @param rptTemplateId
     * @return
     */
    public Map<Long,Set<Long>> getTempRefVarInfos(Long rptTemplateId){
    	// Template-level usage is the union of its dimension groups (with formula references
    	// expanded) and its sections, merged by dimension id.
    	Set<Long> refDimGroupIds = AnalyseRptTmpUtil.getInstance().getRefDimGroupIds(rptTemplateId, 1);//多维表格体中引用的维度组合
    	Set<Long> refRptSectionIds = AnalyseRptTmpUtil.getInstance().getRefRptSectionIds(rptTemplateId);//多维表格体中引用的章节
    	
    	Map<Long, Set<Long>> dimGroupVarInfos = AnalyseReportUtil.getInstance().getDimGroupVarInfos(refDimGroupIds);
    	Map<Long, Set<Long>> sectionVarInfos = AnalyseReportUtil.getInstance().getRptSectionVarInfos(refRptSectionIds);
    	// The group map is extended in place and returned, so a dimension used by both sources
    	// gets one combined set.
    	sectionVarInfos.forEach((dimId, varSet) -> {
    		dimGroupVarInfos.computeIfAbsent(dimId, key -> new HashSet<>()).addAll(varSet);
    	});
    	return dimGroupVarInfos;
    }
    
    public Map<Long,Set<Long>> getDimGroupVarInfos(Set<Long> dimGroupIds){
    	Map<Long, Set<Long>> dimGroupVarInfoMap = new HashMap<>(16);//维度组合所使用的的所有期间类变量
    	// Starts from the given ids and grows with every group referenced by a formula.
    	Set<Long> dimGroupIds_all = new HashSet<>(dimGroupIds);//包含公式引用的所有维度组合
    	QFilter formula = new QFilter("id", "in", dimGroupIds);
		formula.and("dimgrouptype", "=", DimGroupTypeEnum.FORMULA.getIndex());
		DynamicObjectCollection formulas = QueryServiceHelper.query(VariableTypeEnum.Combination.getMetadata(),
				"id, model, bizmodel, formula", new QFilter[] { formula });
		// Formula groups are parsed without the existence check, only to learn which groups they
		// reference; a malformed formula still throws and aborts the whole call.
		for (DynamicObject dynamicObject : formulas) {
			String formulaString = dynamicObject.getString("formula");
			if (StringUtils.isEmpty(formulaString)) {
				continue;
			}
			FormulaCheckResult formulaCheckResult = AnalyseReportUtil.getInstance().parseToFormulaNode(formulaString,
					dynamicObject.getLong("model"), dynamicObject.getLong("bizmodel"), false);
			dimGroupIds_all.addAll(formulaCheckResult.getRelateDimGroups());
		}
		// Only number-type groups carry member entries, so the second query looks just at those,
		// filtered to period-variable entries.
		QFilter qFilter = new QFilter("id", "in", dimGroupIds_all);
		qFilter.and("dimgrouptype", "=", DimGroupTypeEnum.NUMBER.getIndex());
		qFilter.and("memberentry.memberclasstype", "=", "eb_periodvariable");
		DynamicObjectCollection query = QueryServiceHelper.query(VariableTypeEnum.Combination.getMetadata(),
				"id, memberentry.dimension as dimension, memberentry.member as member", new QFilter[] { qFilter });
		// Each returned row is one matching entry, so one group can contribute several dimension
		// and variable pairs.
		for (DynamicObject dynamicObject : query) {
			long dimId = dynamicObject.getLong("dimension");
			Set<Long> dimGroupVarInfo = dimGroupVarInfoMap.computeIfAbsent(dimId, k -> new HashSet<>(16));
			dimGroupVarInfo.add(dynamicObject.getLong("member"));
		}
    	return dimGroupVarInfoMap;
    }

	/**
	 * Opens the analysis report in a new main tab: passes the template id, optional number and
	 * name, edit status and primary key for saved reports, serialized variable values and a
	 * read-only flag.
	 */
	public void openBaseForm(Long tempId, boolean isReadOnly, AnalyseRptEntity rptData,
							 IFormView formView, CloseCallBack closeCallBack) {
		Map<String, Object> openParameter = new HashMap<>(4);
		openParameter.put("formId", "eb_analysereport");
		FormShowParameter formShowParameter = BaseShowParameter.createFormShowParameter(openParameter);
		formShowParameter.setCustomParam("tempid", String.valueOf(tempId));
		if (rptData != null){
			if (kd.bos.util.StringUtils.isNotEmpty(rptData.getRptNumber())) {
				formShowParameter.setCustomParam("rptnumber", rptData.getRptNumber());
			}
			if (kd.bos.util.StringUtils.isNotEmpty(rptData.getRptName())) {
				formShowParameter.setCustomParam("rptname", rptData.getRptName());
			}
			// Only a saved report gets the file id as primary key and EDIT status; otherwise the
			// form opens without a key.
			if (rptData.isSaved()) {
				((BaseShowParameter) formShowParameter).setPkId(rptData.getFileId());
				formShowParameter.setStatus(OperationStatus.EDIT);
			}
			// Variable values travel as JSON under MemberVarValInfo, the key getVarValStrFromParam
			// and getVarValInfoFromParam read.
			if (!rptData.getMemberVarInfo().isEmpty()) {
				getInstance().addVarValInfo4Params(rptData.getMemberVarInfo(), formShowParameter.getCustomParams());
			}
		}
		// The flag is passed as the string "1" or "0".
		formShowParameter.setCustomParam("isReadOnly", isReadOnly ? "1" : "0");
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		if (closeCallBack != null){
			formShowParameter.setCloseCallBack(closeCallBack);
		}
		formShowParameter.setCaption(ResManager.loadKDString("分析报告", "AnalyseReportListPlugin_16",
				"epm-eb-formplugin",
				new Object[] {}));

		formView.showForm(formShowParameter);
	}

	/**
	 *
	 * @param rptId
	 * @return key 变量编码 value 变量视图 和 变量的值信息
	 */
	public Map<String, MemberView> parseVarInfo(Long rptId) {
		//目标数据
		DynamicObject rptObj = BusinessDataServiceHelper.loadSingleFromCache(rptId, "eb_analysereport");
		// A missing report gives an empty map rather than null.
		if (rptObj != null){
			return parseVarInfo(rptObj.getDynamicObjectCollection("varentryentity"), rptObj.getLong("model.id"));
		}
		return new HashMap<>(16);
	}

	/**
	 *
	 * @param varRows
	 * @param modelId
	 * @return key 维度编码 value 同维度的变量 会被放到一起
	 */
	public Map<String, List<MemberVarValObj>> selValInfo(DynamicObjectCollection varRows, Long modelId, Long bizModelId) {
		Map<String, List<MemberVarValObj>> result = new HashMap<>();

		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		Map<String, Long> defaultViews = modelCacheHelper.getViewsByBusModel(bizModelId);

		for (DynamicObject row : varRows){
			String dimNum = row.getString("vardim.number");
			String varNum = row.getString("varitem.number");

			Long varValId = row.getLong("varvalid");
			Long viewId = row.getLong("varvalviewid");
			// A row with no view id gets the business model's default view, but only for
			// dimensions that have views.
			if (IDUtils.isEmptyLong(viewId) && SysDimensionEnum.dimHasView(dimNum)){
				//特别判断有无视图属性
				viewId = defaultViews.get(dimNum);
			}
			Long varId = row.getLong("varitem.id");
			List<MemberVarValObj> varInfo = result.computeIfAbsent(dimNum, key -> new ArrayList<>(16));
			varInfo.add(new MemberVarValObj(varId, varNum, varValId, viewId));
		}
		return result;
	}
	
	/**
	 * 解析变量的真实计算值
	 * @param rptData
	 * @return key -- number
	 */
	public Map<String, MemberView> parseVarInfo(AnalyseRptEntity rptData){
		Map<String, MemberView> memberVarValInfo ;
		// Saved reports are read back from their stored variable rows; unsaved ones resolve from
		// the in-memory variable info.
		if (rptData.isSaved()) {//已保存的分析报告
			memberVarValInfo = parseVarInfo(rptData.getFileId());
		} else {// 刷新前的分析报告
			memberVarValInfo = new HashMap<>();
			Map<String, List<MemberVarValObj>> memberVarInfo = rptData.getMemberVarInfo();
			if (memberVarInfo.size() > 0){
				IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(rptData.getModelId());
				Map<String, String> map = new HashMap<>(1);
				
				memberVarInfo.forEach(	
						(dimNum, membVarInfos) -> {
							Dimension dimension = modelCacheHelper.getDimension(dimNum);
							// Unknown dimensions and empty variable lists are skipped without
							// error.
							if (dimension != null && CollectionUtils.isNotEmpty(membVarInfos)){
								membVarInfos.forEach(
										varValObj -> {
											Member member = dimension.getMember(varValObj.getViewId(), varValObj.getVarValId());
											if (member != null){
												 
												// Variable numbers starting with these three
												// prefixes store the chosen member's number
												// directly, with no view.
												if(varValObj.getVarNum().startsWith("@NextY") || varValObj.getVarNum().startsWith("@LastY") || varValObj.getVarNum().startsWith("@BaseY")) {
													memberVarValInfo.put(varValObj.getVarNum(), new MemberView(member.getNumber(),  null));
												}else {
													// Other variables are evaluated by ReportVarUtil
													// with one "varNum!varNum" to member-number entry;
													// the map is cleared afterwards so each evaluation
													// sees only its own entry.
													map.put(varValObj.getVarNum() + "!" + varValObj.getVarNum(), member.getNumber());
													
													// The view id is taken only when the member belongs
													// to a View; a member hanging directly under its
													// dimension gets null.
													AbstractTree viewOrDim = member.getViewOrDim();
													Long viewId = viewOrDim instanceof View ? viewOrDim.getId() : null;
													
													String varValNumber = ReportVarUtil.getVarValueNoError(rptData.getModelId(), varValObj.getVarNum(), map, dimNum);
													memberVarValInfo.put(varValObj.getVarNum(), new MemberView(varValNumber, viewId));
												}
												
												map.clear();
											}
										}
								);
							}
						}
				);
			}
		}

		return memberVarValInfo;
	}

	/**
	 * 解析变量的真实计算值
	 * @param varRows
	 * @param modelId
	 * @return key varNum
	 */
	public Map<String, MemberView> parseVarInfo(DynamicObjectCollection varRows, Long modelId){
		Map<String, MemberView> result = new HashMap<>(16);
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		Map<String, String> numMap = new HashMap<>(16);
		for (DynamicObject row : varRows){
			String dimNum = row.getString("vardim.number");
			String varNum = row.getString("varitem.number");
			Long memberId = row.getLong("varvalid");
			//视图信息
			Long viewId = row.getLong("varvalviewid");
			// A row whose member cannot be resolved, or whose variable number is null, adds
			// nothing to the result.
			Member member = modelCacheHelper.getMember(dimNum, viewId, memberId);
			if (member != null && varNum != null){
				String realMembNum;
				// Same prefix rule as the entity overload, but the view id stored is the row's own
				// view id, not the member's.
				if(varNum.startsWith("@NextY") || varNum.startsWith("@LastY") || varNum.startsWith("@BaseY")) {
					result.put(varNum, new MemberView(member.getNumber(),  null));
				}else {
					// The single-entry map is rebuilt and cleared per row, so one variable's
					// mapping never leaks into the next evaluation.
					numMap.put(varNum + "!" + varNum, member.getNumber());
					realMembNum = ReportVarUtil.getVarValueNoError(modelId, varNum, numMap, dimNum);
					result.put(varNum, new MemberView(realMembNum, viewId));
				}
				numMap.clear();
				
			}
		}

		return result;
	}
	
	/**
	 * 暂存任务，需要缓存的变量值信息写入缓存
	 * @param params
	 */
	public void cacheVarValInfo2Redis(Map<String, Object> params) {
		// The serialized value is removed from params, so after this call the params carry only
		// the cache key.
		String valStr = getVarValStrFromParam(params, true);
		if (valStr != null) {
			String varCacheId = String.valueOf(GlobalIdUtil.genGlobalLongId());
			// Stored under "MemberVarValInfo" plus a generated id for ten minutes; a later read
			// after expiry finds nothing and yields an empty map.
			Cache.get().set("MemberVarValInfo"+varCacheId, valStr, 10, TimeUnit.MINUTES);
			params.put("varCacheKey", varCacheId);
		}
	}
	
	/**
	 * 当开始运算时，从缓存中取出，并从缓存中移除
	 * @param params
	 * @return
	 */
	public Map<String, List<MemberVarValObj>> getAndDelVarValInfoFromCache(Map<String, Object> params){
		// Reads the key left by cacheVarValInfo2Redis; without a key, or with an expired entry, an
		// empty map is returned.
		String cacheKey = (String)params.get("varCacheKey");
		if (StringUtils.isNotEmpty(cacheKey)) {
			ICache cache = Cache.get();
			String cacheStr = cache.get("MemberVarValInfo"+cacheKey);
			if (StringUtils.isNotEmpty(cacheStr)) {
				Map<String, List<MemberVarValObj>> result = null;
				ObjectMapper objectMapper = SerializationUtils.getObjectMapper2();
				try {
					// The entry is removed only after it parses, so each cached value can be
					// consumed once; a second call gets an empty map.
					result = objectMapper.readValue(cacheStr, new TypeReference<Map<String, List<MemberVarValObj>>>(){});
					cache.remove("MemberVarValInfo"+cacheKey);
					return result;
				} catch (Exception e) {
					// Parse failures are logged and rethrown as a KDBizException with the same
					// message.
					log.error(e);
					throw new KDBizException(e.getMessage());
				}
			}
		}
		return new HashMap<>();
	}
	
	/**
	 * Writes the JSON form under MemberVarValInfo, replacing any earlier value in params.
	 */
	public void addVarValInfo4Params(Map<String, List<MemberVarValObj>> varValInfo,
												  Map<String, Object> params) {
		params.put("MemberVarValInfo", SerializationUtils.toJsonString(varValInfo));
	}

	/**
	 * 序列化后的字符串
	 * @param params
	 * @param remove
	 * @return
	 */
	public String getVarValStrFromParam(Map<String, Object> params, boolean remove){
		// With remove set, the entry is taken out of params; a missing or non-string value yields
		// null.
		Object val = remove ? params.remove("MemberVarValInfo") : params.get("MemberVarValInfo");
		if(val instanceof String){
			return (String)val;
		}
		return null;
	}
	
	/**
	 * Reads without removing, so the params still hold the value afterwards; a missing value gives
	 * an empty map.
	 */
	public Map<String, List<MemberVarValObj>> getVarValInfoFromParam(Map<String, Object> params){
		String cacheStr = getVarValStrFromParam(params, false);
		if (cacheStr != null){
			ObjectMapper objectMapper = SerializationUtils.getObjectMapper2();
			try {
				return objectMapper.readValue(cacheStr, new TypeReference<Map<String, List<MemberVarValObj>>>(){});
			} catch (Exception e) {
				log.error(e);
				throw new KDBizException(e.getMessage());
			}
		}
		return new HashMap<>(16);
	}

	/**
	 * 模型 或 期间切换时 构造变量取值动态构造表体的值 （表单上修改）
	 * @param varValObjs key 维度编码
	 * @param entryRows entry表对应的行集合
	 * @param modelCacheHelper 模型缓存
	 * @return 是否有新的行
	 */
	public boolean buildVarEntryRows(Map<String, List<MemberVarValObj>> varValObjs,
											 DynamicObjectCollection entryRows,
											 IModelCacheHelper modelCacheHelper){
		//变量id 得到 变量取值成员及视图
		Map<Long, MemberView> varValInfo = new HashMap<>(16);
		//维度id 与 变量id集合
		Map<Long, Set<Long>> memberVarInfo = new HashMap<>(16);

		// Converts dimension numbers to ids through the model cache; every number is expected to
		// exist there.
		varValObjs.forEach(
				(dimNum, varsInfo) -> {
					Long dimId = modelCacheHelper.getDimension(dimNum).getId();
					Set<Long> varIds = memberVarInfo.computeIfAbsent(dimId, key -> new HashSet<>(16));

					varsInfo.forEach(
							varValObj -> {
								varIds.add(varValObj.getVarId());
								// If one variable id appears twice, the later value overwrites the
								// earlier one.
								varValInfo.put(varValObj.getVarId(), new MemberView(varValObj.getVarValId(), varValObj.getViewId()));
							}
					);
				}
		);

		return buildVarEntryRows(entryRows, memberVarInfo, varValInfo, modelCacheHelper);
	}

	/**
	 * 模型 或 期间切换时 构造变量取值动态构造表体的值（非表单保存）
	 * @param entryRows entry表对应的行集合
	 * @param memberVarInfo 维度与变量的对应关系（这些维度 和 变量会作为 变量动态构建）
	 * @param varValInfo 每种变量取值信息（成员id 与 视图id）
	 * @param modelCacheHelper 模型缓存
	 * @return 是否有新的行
	 */
	public boolean buildVarEntryRows(DynamicObjectCollection entryRows,
									 Map<Long, Set<Long>> memberVarInfo,
									 Map<Long, MemberView> varValInfo,
									 IModelCacheHelper modelCacheHelper) {
		//动态列
		Count rowChanged = new Count();
		// With no dimension-variable pairs nothing is loaded and false is returned.
		if (memberVarInfo.size() > 0){
			//找维度 变量实体 (批量)
			Set<Long> dimIds = new HashSet<>(memberVarInfo.size());
			Set<Long> allVIds = new HashSet<>(16);
			memberVarInfo.forEach((dId, vIds)->{
				dimIds.add(dId);
				allVIds.addAll(vIds);
			});
			Map<Long, DynamicObject> dimObjs = new HashMap<>(dimIds.size());

			Map<Long, DynamicObject> varObjs = new HashMap<>(allVIds.size());

			// Dimensions and variables are each loaded in one batch query, then looked up by id in
			// the loop.
			DynamicObject[] objs = BusinessDataServiceHelper.load("epm_dimension",
					"id,number,name",
					new QFilter("id", "in", dimIds).toArray());
			if (objs != null){
				for (DynamicObject obj : objs){
					dimObjs.put(obj.getLong("id"), obj);
				}
			}
			objs = BusinessDataServiceHelper.load("eb_periodvariable", "id,number,name,grouptype",
					new QFilter("id", "in", allVIds).toArray());
			if (objs != null){
				for (DynamicObject obj : objs){
					varObjs.put(obj.getLong("id"), obj);
				}
			}

			// Dimensions or variables that did not load are skipped, so no row is made for them.
			memberVarInfo.forEach(
					(dId, vIds)->{
						DynamicObject dimObj = dimObjs.get(dId);
						if (dimObj != null){
							String dimNum = dimObj.getString("number");
							for (Long vId : vIds){
								DynamicObject varObj = varObjs.get(vId);
								if (varObj != null){
									// New rows are appended; existing rows in entryRows are not
									// cleared, so a caller wanting a fresh table must clear it
									// first.
									DynamicObject newRow = entryRows.addNew();
									newRow.set("id", GlobalIdUtil.genGlobalLongId());
									newRow.set("vardim", dimObj);
									newRow.set("varitem", varObj);

									rowChanged.addOne();

									//根据指定的取值信息，找出对应的成员
									MemberView varValRecord = varValInfo.get(vId);
									// The value fields are filled only when a value is known and
									// its member resolves in the given view; otherwise the row
									// stays without a value.
									if (varValRecord != null){
										Member member1 = modelCacheHelper.getMember(dimNum, varValRecord.getViewId(), varValRecord.getMemberId());
										if (member1 != null){
											newRow.set("varvaltext", member1.getName());
											newRow.set("varvalid", varValRecord.getMemberId());
											newRow.set("varvalviewid", varValRecord.getViewId());
										}
									}
								}
							}
						}
					}
			);
		}

		// True once any row was added, even when none of them got a value.
		return rowChanged.getCount() > 0;
	}

	public Long getBaseYearVarId(Long modelId){
		QFilter qFilter = new QFilter("model", "=", modelId)
				.and("number", "=", "@BaseY");
		DynamicObject obj = BusinessDataServiceHelper
				.loadSingleFromCache("eb_periodvariable", "id", qFilter.toArray());
		if (obj != null){
			return obj.getLong("id");
		}
		// 0L stands for no such variable, so callers should test with an empty-id check rather
		// than for null.
		return 0L;
	}

	/**
	 *
	 * @param rptSectionIds
	 * @return key -- 分析报告章节id， value -- 分析报告章节
	 */
	public Map<Long, RptSection> queryRptSection(Collection<Long> rptSectionIds) {
		Map<Long, RptSection> result= new HashMap<>(16);
		// Null or empty input returns an empty map without a query.
		if (CollectionUtils.isEmpty(rptSectionIds))
			return result;
		DynamicObject[] load = BusinessDataServiceHelper.load(rptSectionIds.toArray(),
				EntityMetadataCache.getDataEntityType(VariableTypeEnum.RptSection.getMetadata()));
		for (DynamicObject obj : load) {
			RptSection rptSection = RptSection.of(obj);
			// Sections for which RptSection.of returns null are left out of the map.
			if (rptSection != null){
				result.put(rptSection.getId(), rptSection);
			}
		}
		return result;
	}

	/**
	 * 获取前端显示需要的公式节点信息
	 * {type:dimGroup/function, id:1, name:}
	 * @param formulaString
	 * @return
	 */
	public List<Map<String, String>> parseToFrontNodes(String formulaString){
		// Splits formula text into page nodes: text runs become {type:text, data}, and each
		// "@type[{json}]" becomes a map with type plus the payload keys. Unlike
		// parseToFormulaNode, nothing is validated except an empty payload, and blanks are kept.
		List<Map<String, String>> formulaNodeList = new ArrayList<>(16);
		if (StringUtils.isEmpty(formulaString))
			return formulaNodeList;

		char[] chars = formulaString.toCharArray();
		//非空 表示正在记录
		Character endRecordChar = null;
		//与endRecordChar相关性 记录
		StringBuilder recordString = new StringBuilder();
		String formulaType = null;
		// Same record-mode scheme as parseToFormulaNode: '[' ends the type word and ']' ends the
		// JSON payload.
		for (char aChar : chars) {
			if (endRecordChar != null) {
				//说明正在函数或指标
				if (endRecordChar.charValue() == aChar) {
					//遇到终止 说明可以构造新节点结束收集
					if ('[' == aChar) {
						//期待遇到 function(函数) dimGroup(指标) 的结束
						formulaType = recordString.toString();
						endRecordChar = ']';
					} else {
						//期待遇到终止符
						endRecordChar = null;
						// "@x[]" has an empty payload and is refused with the type in the message.
						if (recordString.length() == 0){
							throw new KDBizException(ResManager.loadResFormat("错误的类型参数：类型 %1 参数 %2", "DimensionCombinationEditNewPlugin_8",
									"epm-eb-formplugin",
									new Object[]{formulaType, recordString.toString()}));
						}

						//生成新节点
						Map<String, String> nodeInfos = (Map<String, String>) SerializationUtils.fromJsonString(recordString.toString(), HashMap.class);
						formulaNodeList.add(createFormulaNode(nodeInfos, formulaType));
						formulaType = null;
					}

					//置空字符缓存
					recordString = new StringBuilder();
				} else {
					//非终止字符 继续收集
					recordString.append(aChar);
				}

				continue;
			}

			// Text gathered before an '@' is flushed as a text node, so "1+@dimGroup[..]" gives a
			// text node "1+" and then the group node.
			if ('@' == aChar) {
				//收集中的文本节点收集
				if (recordString.length() != 0) {
					//说明新的业务字符在产生 构造新的文本节点 同理进行后续字符的收集
					formulaNodeList.add(createTextNode(recordString.toString()));
					recordString = new StringBuilder();
				}

				//开始指标或函数节点字符収集
				endRecordChar = '[';
			} else {
				//一般字符暂存
				recordString.append(aChar);
			}
		}

		//结尾的普通字符 暂存
		if (recordString.length() != 0)
			formulaNodeList.add(createTextNode(recordString.toString()));

		return formulaNodeList;
	}

	/**
	 * 依据函数节点参数 构造函数节点
	 * @param nodeInfos type id name 的json 结构
	 * @param operate 字符串类型 用于区分是否为函数
	 * @return
	 */
	private Map<String, String> createFormulaNode(Map<String, String> nodeInfos, String operate) {
		Map<String, String> formulaNodeMap = new HashMap<>(16);
		formulaNodeMap.put("type", operate);
		// Payload keys are put after the type, so a payload carrying its own "type" entry replaces
		// it.
		formulaNodeMap.putAll(nodeInfos);
		return formulaNodeMap;
	}

	/**
	 * 文本节点的创建
	 * @param text
	 * @return
	 */
	private Map<String, String> createTextNode(String text) {
		Map<String, String> textNodeMap = new HashMap<>(16);
		textNodeMap.put("type", "text");
		textNodeMap.put("data", text);
		return textNodeMap;
	}

	/**
	 * Inverse of parseToFrontNodes: text nodes are appended as they are, others become tags with
	 * JSON {id, name}. An empty list gives null.
	 */
	public String parseToFormulaString(List<Map<String, String>> formulaNodes,
									   StringBuilder formulaToShow,
									   Pair<String, String> baseInfo) {
		if (formulaNodes.size() == 0)
			return null;

		StringBuilder formulaString = new StringBuilder();
		for (Map<String, String> formulaNode : formulaNodes) {
			// Text nodes keep their content in data, others in name; the fallback serves both.
			String data = formulaNode.get("data");
			if (data == null)
				data = formulaNode.get("name");

			String type = formulaNode.get("type");
			if ("text".equals(type)) {
				//文本节点e.g. 运算符号、数字
				formulaString.append(data);
			} else {
				//其余函数或指标的信息
				String id = formulaNode.get("id");
				// The tag type is chosen from the id: a known function index makes a function tag,
				// any other id a dimGroup tag.
				FunOperationEnum funOperation = FunOperationEnum.getFunctionEnumByIndex(id);
				if (funOperation != null) {
					//函数节点
					formulaString.append("@function[");
				} else {
					//指标节点
					formulaString.append("@dimGroup[");
				}

				Map<String, String> dataMap = new HashMap<>(16);
				dataMap.put("id", id);
				// The name is refreshed from baseInfo first, so both the stored tag and the
				// display text carry the updated name.
				data = getUpdatedName(baseInfo, id, data);
				dataMap.put("name", data);
				formulaString.append(SerializationUtils.toJsonString(dataMap));
				formulaString.append("]");
			}

			//公式展示
			if (formulaToShow != null){
				// The display string holds only plain text and names, without tags or JSON.
				formulaToShow.append(data);
			}
		}

		return formulaString.toString();
	}

	/**
	 * Returns baseInfo.p2 when its p1 equals the node id, so one renamed object updates every tag
	 * that points to it.
	 */
	private String getUpdatedName(Pair<String, String> baseInfo, String id, String data) {
		if (baseInfo == null)
			return data;

		String pkId = baseInfo.p1;
		if (pkId.equals(id)){
			return baseInfo.p2;
		}
		return data;
	}

	/**
	 * 查询附件表中报表模板的文件信息
	 * @param tempIdsStr
	 * @return key -- 模板id， value -- 文件id
	 */
	public Map<String, String> getFileUrl(Set<String> tempIdsStr) {
		// Maps each template id to its attachment file id; if a template has several attachment
		// rows, the last one read wins.
		Map<String, String> result = new HashMap<>(16);
		String selectFields = "ffileid,finterid";
		QFilter qf = new QFilter("finterid", "in", tempIdsStr);
		QFilter qf1 = new QFilter("fBillType", "=", "eb_analysereporttemplate");
		DataSet dataSet = QueryServiceHelper.queryDataSet("getFileUrl",
				"bos_attachment", selectFields, new QFilter[] { qf, qf1 }, null);
		try (DataSet ds = dataSet){
			for (Row row : ds){
				result.put(row.getString("finterid"), row.getString("ffileid"));
			}
		}

		return result;
	}

	/**
	 * Opens the shared import page, titled for templates or for variables, with a matching import
	 * plugin and the model ids as strings.
	 */
	public void openImportPage(IFormView formView, boolean isTemp, Long modelId, Long bizModelId, CloseCallBack closeCallBack){
		String title = isTemp ? ResManager.loadKDString("分析报告模板", "AnalyseReportUtil_15", "epm-eb-business",
				new Object[]{}) :
				ResManager.loadKDString("分析报告变量", "AnalyseReportUtil_16", "epm-eb-business", new Object[]{});
		Map<String, Object> customParam = new HashMap<>(16);

		// Ids that are null or empty are left out of the custom params.
		if (IDUtils.isNotEmptyLong(modelId)){
			customParam.put("modelId", modelId.toString());
		}

		if (IDUtils.isNotEmptyLong(bizModelId))
			customParam.put("bizModelId", bizModelId.toString());


		String cusPluginName = isTemp ? "kd.epm.eb.formplugin.analysereport.ARptTemplateImportPlugin" :
				"kd.epm.eb.formplugin.analysereport.ARptVarImportPlugin";
		BillImpExpUtils.openImportTempPage(formView, customParam, null, title, cusPluginName, closeCallBack);
	}

	/**
	 * 打开模板的分析报告章节配置，前提是模板已保存且无未保存的修改
	 * @param templateModel
	 */
	public void openRptSectionForm4BgTemp(ITemplateModel templateModel, IFormView formView){
		// A null template model opens nothing.
		if(templateModel==null){
			return;
		}

		Long modelId = templateModel.getModelId();
		// A result code of 0 means the user lacks the add right on the variable list and stops
		// with an error before any other check.
		int resultCode = FunPermissionHelper.checkItemPermission(UserUtils.getUserId(), modelId,
				formView.getFormShowParameter().getAppId(), "eb_analyserptvariablelist", "47156aff000000ac");
		if (resultCode == 0){
			throw new KDBizException(ResManager.loadKDString("当前用户没有分析报告变量列表的新增权限", "AnalyseReportUtil_17",
					"epm-eb-business",
					new Object[]{}));
		}

		BgTemplate templateBaseInfo = templateModel.getTemplateBaseInfo();
		String dataChangMark = formView.getPageCache().get("isdatachanged");

		//判断是否是已保存的模板
		DynamicObject tempObj = QueryServiceHelper.queryOne("eb_templateentity",
				"templatestatus", new QFilter("id", "=", templateBaseInfo.getId()).toArray());
		// The section form needs a stored template with no unsaved changes, judged by the
		// page-cache flag "isdatachanged" being "true".
		if(tempObj == null || (StringUtils.isNotEmpty(dataChangMark) && "true".equals(dataChangMark))){
			// The tip asks to publish when the stored status is PUBLISH and to save otherwise,
			// including when no stored template exists.
			String status = tempObj != null && TemplateStatus.PUBLISH.getValue().equals(tempObj.getString("templatestatus")) ?
					ResManager.loadKDString("发布", "AnalyseReportUtil_19",
							"epm-eb-business",
							new Object[]{}) :
					ResManager.loadKDString("保存", "AnalyseReportUtil_20",
							"epm-eb-business",
							new Object[]{});
			formView.showTipNotification(ResManager.loadKDString("请先%s模板", "AnalyseReportUtil_18",
					"epm-eb-business",
					new Object[]{status}));
			return;
		}

		BaseShowParameter formShowParameter = getRptSectionForm(formView,
				templateBaseInfo.getModelID(), templateBaseInfo.getBizModel(), null);
		// Page dimension entries and dimension views are passed as Base64-serialized objects for
		// the section form to restore.
		formShowParameter.setCustomParam("pageViewInfo", SerializationUtils.serializeToBase64(
				templateModel.getPagemembentry()));
		formShowParameter.setCustomParam("dimViewMap", SerializationUtils.serializeToBase64(
				templateModel.getDimemsionViews()));
		formShowParameter.setCustomParam("templateId", templateBaseInfo.getId());
		formView.showForm(formShowParameter);
	}

	/**
	 * 获取分析报告章节的模态框
	 * @param currentView
	 * @param modelI
	 * @param bizModelId
	 * @param formId 为空时使用分析报告章节表单
	 * @return
	 */
	public BaseShowParameter getRptSectionForm(IFormView currentView, Long modelI, Long bizModelId, String formId){
		// A null formId falls back to the report-section form.
		if(formId==null){
			formId = VariableTypeEnum.RptSection.getMetadata();
		}
		Map<String, Object> openParameter = new HashMap<>(16);
		openParameter.put("formId", formId);
		FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
		formShowParameter.setFormId(formId);

		formShowParameter.setParentPageId(currentView.getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("modelId", modelI);
		formShowParameter.setCustomParam("bizModelId", bizModelId);

		// Opens modally with this view as parent page; the model and business model ids go as
		// custom params.
		return (BaseShowParameter) formShowParameter;
	}

	/**
	 * 模板信息变换后调整已关联的分析报告章节 增加新增的page对应的维度
	 * @param templateModel 模板模型对象
	 */
	public void upRptSection4TempChange(ITemplateModel templateModel) {
		// Brings every section bound to the template in line with its page dimensions: member rows
		// of dimensions no longer on the page are removed, new page dimensions get parameter rows,
		// and changed sections are saved with refreshed quotes. Two page entries with the same
		// dimension number make Collectors.toMap throw.
		Long tempId = templateModel.getTemplateBaseInfo().getId();
		Long modelId = templateModel.getModelId();
		//参数的成员维度
		Map<String, IPageDimensionEntry> pageMemberEntry = templateModel.getPagemembentry().stream()
				.collect(Collectors.toMap(dim -> dim.getDimension().getNumber(), dim -> dim));

		//新增参数
		DynamicObject[] sectionObjs = BusinessDataServiceHelper.load(
				VariableTypeEnum.RptSection.getMetadata(),
				"model,bizmodel,number,memberentry.dimension,memberentry.dimview,memberentry.member,memberentry.dimmembertype," +
						"orderentry.dimension1,orderentry.dimview1,orderentry.member1,orderentry.dimmembertype1," +
						"refparamdimnums,reffunctiondimnums",
				new QFilter("template", "=", tempId).toArray()
		);

		// A template with no sections needs no change.
		if (sectionObjs.length > 0){
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
			//待保存的 dobj
			List<DynamicObject> toUpObjs = new LinkedList<>();
			//维度的引用对象
			List<MemberQuoteDao> quotes = new LinkedList<>();
			for (DynamicObject object : sectionObjs){
				// Counts removals and additions for this section only, so unchanged sections are
				// neither resaved nor re-quoted.
				Counter counter = new Counter();
				DynamicObjectCollection memberEntry = object.getDynamicObjectCollection("memberentry");

				Iterator<DynamicObject> iterator = memberEntry.iterator();
				//m列的维度集合
				Set<String> dimNums = new HashSet<>(memberEntry.size());
				while (iterator.hasNext()){
					DynamicObject row = iterator.next();
					String dimNum = row.getString("dimension.number");
					//已经不存在了的维度 归属于参数类型，应被清除
					if (!pageMemberEntry.containsKey(dimNum)){
						// Removing through the iterator keeps the loop valid while the collection
						// shrinks.
						iterator.remove();
						counter.addOne();
					} else {
						dimNums.add(dimNum);
					}
				}

				//存在的维度
				pageMemberEntry.forEach(
						(dimNum, entry)->{
							//新增
							if (!dimNums.contains(dimNum)){
								DynamicObject newRow = memberEntry.addNew();
								Dimension dimension = modelCacheHelper.getDimension(dimNum);
								DynamicObject dimObj = BusinessDataServiceHelper
										.newDynamicObject("epm_dimension");
								dimObj.set("id", dimension.getId());
								dimObj.set("number", dimension.getNumber());
								newRow.set("dimension", dimObj);
								newRow.set("memberclasstype", dimension.getMemberModel());
								// New rows are parameter rows with the dimension's member model
								// and no member, so the section takes the page's selection.
								newRow.set("dimmembertype", DimMemberTypeEnum.PARAM.getIndex());

								counter.addOne();
							}
						}
				);

				//存在变动 调整
				if (counter.getSize() > 0){
					//维度引用调整
					selRptSectionRefDimInfo(object, quotes);
					// Quotes are recomputed from both entry lists of changed sections, which also
					// rewrites their stored dimension-code strings.
					toUpObjs.add(object);
				}
			}

			if (toUpObjs.size() > 0){
				//事务提交
				TXHandle tx = TX.required("saveRptSection4TempChange");
				try {
					// Sections and quotes are saved in one transaction; any failure rolls back
					// both and surfaces as a KDBizException.
					SaveServiceHelper.save(toUpObjs.toArray(new DynamicObject[1]));
					//刷新维度引用
					DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService",
							"save", new Object[]{quotes});
				} catch (Exception e){
					tx.markRollback();
					log.error("saveRptSection4TempChange: \n" + e);
					throw new KDBizException(e.getMessage());
				} finally {
					if (tx != null){
						tx.close();
					}
				}
			}
		}
	}

	/**
	 * 收集分析报告章节的成员引用信息，并更新章节引用的维度编码
	 * @param object 具体的对象
	 * @param quotes 引用信息载体
	 */
	public void selRptSectionRefDimInfo(DynamicObject object, List<MemberQuoteDao> quotes) {
		// Collects member quotes from both entry lists under dataset 0, then stores the function
		// and parameter dimension codes in business-model order back on the object; the caller
		// must still save it.
		Long modelId = object.getLong("model.id");
		Long bizModelId = object.getLong("bizmodel.id");

		Long id = object.getLong("id");
		//函数 参数使用过的维度信息
		RefDimColInfo refDimColInfo = new RefDimColInfo();

		//添加维度成员引用(参数)
		selMemberEntryQ(modelId, true, object.getDynamicObjectCollection("memberentry"),
				MemberQuoteResourceEnum.RPTSECTION, quotes, refDimColInfo, 0L, id);
		//添加维度成员引用（界面顺序）
		selMemberEntryQ(modelId, false, object.getDynamicObjectCollection("orderentry"),
				MemberQuoteResourceEnum.RPTSECTION, quotes, refDimColInfo, 0L, id);

		RefDimStrInfo refDimStrInfo = getRefDimNumsStr(refDimColInfo, modelId, bizModelId);
		object.set("refparamdimnums", refDimStrInfo.getRefParamDims());
		object.set("reffunctiondimnums", refDimStrInfo.getRefFunctionDims());
	}

	/**
	 * 抽取维度数据的引用信息中的维度信息
	 * @param modelId 模型id
	 * @param isMemberEntry true memberentry ; false orderentry
	 * @param entryRows 对应的行集合
	 * @param resourceEnum 引用来源
	 * @param quotes 构造的引用集合
	 * @param refDimColInfo 引用涉及的维度编码
	 * @param datasetId 维度的所属业务模型
	 * @param objId 维度所属的对象
	 */
	public void selMemberEntryQ(Long modelId, boolean isMemberEntry, DynamicObjectCollection entryRows,
								MemberQuoteResourceEnum resourceEnum,
								List<MemberQuoteDao> quotes, RefDimColInfo refDimColInfo, Long datasetId, Long objId) {
		// Order entries use the same fields with a "1" suffix, so one loop serves both
		// collections.
		String dimKey = isMemberEntry ? "dimension" : "dimension1";
		String dimViewKey = isMemberEntry ? "dimview" : "dimview1";
		String memberTypeKey = isMemberEntry ? "memberclasstype" : "memberclasstype1";
		String memberKey = isMemberEntry ? "member" : "member1";
		String dimTypeKey = isMemberEntry ? "dimmembertype" : "dimmembertype1";

		String dimIdKey = dimKey + ".id";
		String dimNumKey = dimKey + ".number";
		String memberIdKey = memberKey + ".id";

		for (DynamicObject memberEntry : entryRows) {
			String dimMemberType = memberEntry.getString(dimTypeKey);
			String dimNum = memberEntry.getString(dimNumKey);
			DynamicObject dimView = memberEntry.getDynamicObject(dimViewKey);

			// Function rows only record their dimension code; they add no member quote.
			if (DimMemberTypeEnum.FUNCTION.getIndex().equals(dimMemberType)){
				refDimColInfo.getRefFunctionDims().add(dimNum);
				continue;
			}

			Long dimensionId = memberEntry.getLong(dimIdKey);
			//事前的维度 参数类型
			if (DimMemberTypeEnum.PARAM.getIndex().equals(dimMemberType)){
				// Parameter rows record the code and, for BudgetPeriod with a selected parameter,
				// quote that parameter with dimension id 0.
				refDimColInfo.getRefParamDims().add(dimNum);
				DynamicObject param = memberEntry.getDynamicObject(memberKey);
				if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNum) && param != null){
					quotes.add(new MemberQuoteDao(modelId, 0L, 0L, param.getLong("id"),
							MemberTypeEnum.DIMENSIONPARAM, resourceEnum, objId));
				}
				continue;
			}

			Long memberId = memberEntry.getLong(memberIdKey);
			String type = memberEntry.getString(memberTypeKey);
			// Period-variable rows are quoted as variables; other rows as ordinary members.
			if ("eb_periodvariable".equals(type)){
				quotes.add(new MemberQuoteDao(modelId, datasetId, dimensionId, memberId,
						MemberTypeEnum.VARIABLE, resourceEnum, objId));
			} else {
				quotes.add(new MemberQuoteDao(modelId, datasetId, dimensionId, memberId, resourceEnum, objId));
			}
			// A selected view adds a view quote with dataset 0.
			if(dimView != null){
				//引用的视图信息
				long dimViewId = dimView.getLong("id");
				quotes.add(new MemberQuoteDao(modelId, 0L, dimensionId,
						dimViewId, MemberTypeEnum.VIEW, resourceEnum, objId));
			}
		}
	}


	/**
	 * Maps each BudgetPeriod parameter number of the model and business model to its offset; an
	 * empty offset counts as 0.
	 */
	public Map<String, Integer> getAllParamOffset(Long modelId, Long bizModelId){
		Map<String, Integer> result = new HashMap<>(16);

		QFBuilder qb = new QFBuilder("model", "=", modelId);
		qb.add("bizmodel", "=", bizModelId);
		qb.add("dimension.number", "=", SysDimensionEnum.BudgetPeriod.getNumber());
		QueryServiceHelper.query(VariableTypeEnum.Parameter.getMetadata(), "offset,number",
				qb.toArrays()).forEach(
						obj -> {
							String offsetStr = obj.getString("offset");
								int offset;

							if (StringUtils.isEmpty(offsetStr)){
								offset = 0;
							} else {
								// A non-numeric offset makes Integer.parseInt throw
								// NumberFormatException and aborts the whole lookup.
								offset = Integer.parseInt(offsetStr);
							}

							result.put(obj.getString("number"), offset);

						}
		);

		return result;
	}

}
