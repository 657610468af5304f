/*
 * Static helpers for examine rule formulas, member ranges and their upgrade, reached through a
 * stateless eagerly created singleton. A formula stores each member group in double quotes as
 * comma-separated "dim|member" or "dim|member|view" entries, optionally prefixed by
 * "Template|<id>#". findMembInfoStr pulls those quoted segments out in order and leaves numbered
 * "#<n>MARK" markers. replaceFormulaMemb, changeFormulaShow and mapDimMembNums then consume that
 * list by index, so they must walk the markers in the same left-to-right order. The upgrade
 * routines read t_eb_examine rows, rewrite ranges, main dimensions, formulas and formula
 * extensions, and save them with batch updates.
 */
package kd.epm.eb.business.examine;

import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.rule.RuleUtils;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.ebupgrades.utils.UpgradesTaskUtil;
import kd.epm.eb.business.examinev2.ExamineUtils;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.expr.expr.BinaryExpr;
import kd.epm.eb.business.expr.expr.MemberExpr;
import kd.epm.eb.business.expr.expr.MemberGroupExpr;
import kd.epm.eb.business.expr.expr.NameExpr;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.parse.ScriptParseUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.centralapproval.SimpleMemberDto;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.dao.variable.VariableCacheService;
import kd.epm.eb.common.dao.variable.VariableDto;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.examine.bo.ExamineViewMember;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.pojo.examine.ExamineFormulaExtend;
import kd.epm.eb.common.pojo.examine.ExamineFormulaInfo;
import kd.epm.eb.common.utils.AnalyzeRangeUtils;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.olap.service.view.ViewGroupManager;
import kd.epm.eb.olap.service.view.bean.DimensionView;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 勾稽公式后台处理服务类
 */
public class ExamineServiceHelper {

    /**
     * Used only by examineUpgrade, which logs each query it builds and any row that fails to
     * parse.
     */
    private static final Log log = LogFactory.getLog(ExamineServiceHelper.class);

    /**
     * Built once at class load; only upgradeExamineRangeData and its private helpers need the
     * instance, everything else is static.
     */
    private static final ExamineServiceHelper instance = new ExamineServiceHelper();

    /**
     * Placeholder that updateFormulaStr writes for every quoted segment before swapping it for
     * markStr2, which reduceFormulaModel2DBStr scans for.
     */
    public static final String markStr = "$$pp$$";
    public static ExamineServiceHelper getInstance() {
        return instance;
    }



    /**
     * 将实体上的范围解析到map
     * @return
     */
    public static Map<String, List<Pair<String, String>>> parseDimRangeStr2Map(String dimRangeStr) {

        // Parses the legacy text range "(dim|num!scope,num!scope)(dim| )". Example:
        // "(Account|A1!s1,A2!s2)(Entity| )" gives Account→[(A1,s1),(A2,s2)] and Entity→[] (an
        // empty list).
        Map<String, List<Pair<String, String>>> dimMembNumMap = new HashMap<>(16);
        // Blank input returns an empty map rather than null, so callers can iterate the result
        // directly.
        if(StringUtils.isBlank(dimRangeStr)){
            return dimMembNumMap;
        }
        List<Pair<String, String>> membNums = null;
        //去除最外面一层()
        dimRangeStr = dimRangeStr.substring(1,dimRangeStr.length()-1);
        // Splitting on ")(" leaves one "dim|members" string per dimension group.
        String[] dimGrops = dimRangeStr.split("\\)\\(");
        for (String dimInfoStr : dimGrops) {
            // Each group must contain "|"; a group without it throws
            // ArrayIndexOutOfBoundsException when index 1 is read.
            String dimNumber = dimInfoStr.split("\\|")[0];
            String dimMembStr = dimInfoStr.split("\\|")[1];
            membNums = new ArrayList<>(16);
            // A single space marks a dimension with no members; the dimension is still added, with
            // an empty list that later callers skip.
            if(!dimMembStr.equals(" ")) {
                String[] membGrops = dimMembStr.split(",");
                for (String membStr : membGrops) {
                    // Each member is "number!scope"; a repeated dimension key later in the string
                    // replaces the earlier list because put overwrites.
                    String memberNum = membStr.split("\\!")[0];
                    String scope = membStr.split("\\!")[1];
                    membNums.add(new Pair<String, String>(memberNum,scope));
                }
            }
            dimMembNumMap.put(dimNumber, membNums);
        }
        return dimMembNumMap;
    }

    /**
     * Builds dimension → (view id → member numbers) from two sources: the JSON range, keyed by the
     * business model's view of each dimension, and the quoted members of the formula. Either
     * string may be blank, in which case that source adds nothing.
     */
    public static Map<String, Map<Long,Set<String>>> parseDimViewRangeStr2Map(Long modelId,Long busModelId, String dimRangeStr,String formula) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);

        Map<String, Map<Long,Set<String>>> dimMembNumMap = new HashMap<>(16);
        if(!StringUtils.isBlank(dimRangeStr)) {
            // The range is JSON shaped as dimension number → list of MemberCondition.
            Map<String, List<MemberCondition>> parseDimRangeMap = ObjectSerialUtil.parseObject(dimRangeStr, new TypeReference<Map<String, List<MemberCondition>>>() {
            }, new Feature[0]);

            // Model parameter BG046 is only passed through to the range expansion below.
            String examinePropRelation = ParamQueryServiceHelper.getString(modelId, ParamEnum.BG046);

            for (Map.Entry<String, List<MemberCondition>> entry : parseDimRangeMap.entrySet()) {
                String dimNumber = entry.getKey();
                List<MemberCondition> memberCondition = entry.getValue();
                // Every range dimension gets an entry, even when its condition list is empty; the
                // view id key may be null if no view is found, which HashMap accepts.
                Map<Long,Set<String>> viewNumbers = dimMembNumMap.computeIfAbsent(dimNumber, v -> new HashMap<>(16));
                Long viewByBusModelAndDimNumber = modelCacheHelper.getViewByBusModelAndDimNumber(busModelId, dimNumber);
                Set<String> membNums = viewNumbers.computeIfAbsent(viewByBusModelAndDimNumber, v -> new HashSet<>(16));

                if (CollectionUtils.isNotEmpty(memberCondition)){
                    // Expands the conditions into concrete member numbers that are merged into the
                    // view's set.
                    Set<String> memNumbers = AnalyzeRangeUtils.analyzeMemberConditionToMember2(dimNumber,memberCondition,examinePropRelation, modelCacheHelper,memberPropCache,null,false);
                    membNums.addAll(memNumbers);
                }
            }
        }
        if(!StringUtils.isBlank(formula)){
            //提取勾稽公式成员确定维度和成员的关系
            List<String> membInfoStrList = new ArrayList<>(10);
            // Only the filled list is used here; the rewritten formula that findMembInfoStr
            // returns is ignored.
            findMembInfoStr(membInfoStrList,formula);
            List<ExamineFormulaInfo> examineFormulaInfos = new ArrayList<>(10);
            // Null view maps mean view numbers are not resolved; only member numbers are read
            // below.
            Map<String, Set<ExamineViewMember>> dimMapMembNums =  mapDimMembNums(examineFormulaInfos, membInfoStrList, null,null);
            for (Map.Entry<String, Set<ExamineViewMember>> entry : dimMapMembNums.entrySet()) {
                String dimNum = entry.getKey();
                Map<Long, Set<String>> viewNumbers = dimMembNumMap.computeIfAbsent(dimNum, v -> new HashMap<>(16));
                for (ExamineViewMember viewMember:entry.getValue()) {
                    String membNum = viewMember.getMemberNum();
                    Long id = null;
                    // Account members are keyed by the member's own dataset id instead of a view;
                    // a member missing from the cache is filed under a null key.
                    if(SysDimensionEnum.Account.getNumber().equals(dimNum)){
                        Member member = modelCacheHelper.getMember(dimNum, null,membNum);
                        if(member!=null) {
                            id = member.getDatasetId();
                        }
                    }else{
                        id = modelCacheHelper.getViewByBusModelAndDimNumber(busModelId, dimNum);
                    }
                    // Shared with the range pass, so range and formula members of the same
                    // dimension and view merge into one set.
                    Set<String> membNums = viewNumbers.computeIfAbsent(id, v -> new HashSet<>(16));
                    membNums.add(membNum);
                }
            }
        }
        return dimMembNumMap;
    }

    /**
     * 解析勾稽范围公式
     * @return
     */
    @Deprecated
    public static BinaryExpr switchFormulaStr2Express(String formualStr) {
        // Replaces every quoted segment with a "#<n>MARK" marker, parses the result and puts
        // member groups back into the tree. The first parsed expression is cast to BinaryExpr, so
        // a formula whose root is not binary throws ClassCastException; a null or empty parse
        // returns null.
        List<String> membInfoStrList = new ArrayList<>(16);
        //解析出所有维度成员的信息
        formualStr = findMembInfoStr(membInfoStrList, formualStr);
        //解析公式字符串，得到表达式对象
        ScriptParseUtils parse = new ScriptParseUtils();
        BinaryExpr formulaExpress = null;
        List<IExpress> exprList = parse.prase(formualStr);
        if(exprList != null && !exprList.isEmpty()){
            formulaExpress = (BinaryExpr)exprList.get(0);
            //解析整个公式中，最内层的分析的口径维度成员，将维度和成员及所属维度信息填入
            replaceFormulaMemb(formulaExpress, 0, membInfoStrList);
        }
        return formulaExpress;
    }

    /**
     * 填入公式中所有的分析口径
     * @param currentExpress 当前表达式
     * @param curMembCount 具体成员的序列
     * @param membInfoStrList 具体成员的值
     * @return
     */
    public static int replaceFormulaMemb(BinaryExpr currentExpress, int curMembCount, List<String> membInfoStrList) {

        // Walks left subtree before right and returns the advanced counter, so numbering continues
        // across siblings. Example: for ((#0MARK + #1MARK) > #2MARK) the left call consumes
        // indexes 0 and 1 and returns 2, and the right name takes index 2.
        IExpress left  = currentExpress.getLeft();
        IExpress right = currentExpress.getRight();
        if (left instanceof NameExpr) {
            // The whole toString must match, e.g. "#12MARK"; other name expressions on the left
            // are left as they are.
            if(left.toString().matches("#\\d+MARK")) {
                currentExpress.setLeft(getFormulaMembExpr(membInfoStrList.get(curMembCount++)));
            }
        }else if(left instanceof  BinaryExpr){
            curMembCount = replaceFormulaMemb((BinaryExpr)left, curMembCount, membInfoStrList);
        }
        if (right instanceof NameExpr) {
            currentExpress.setRight(getFormulaMembExpr(membInfoStrList.get(curMembCount++)));
        }else if(right instanceof  BinaryExpr){
            curMembCount = replaceFormulaMemb((BinaryExpr)right, curMembCount, membInfoStrList);
        }
        return curMembCount;
    }
    //获取一个公式的成员对象
    public static IExpress getFormulaMembExpr(String membStr) {
        // Turns one segment into a member group. Example: "Account|A1,Entity|E1" gives a group
        // holding MemberExpr(Account, A1) and MemberExpr(Entity, E1); any third "|" part (view) is
        // ignored.
        MemberGroupExpr membSetExpr = new MemberGroupExpr();
        MemberExpr membExpr = null;
        String[] dimGrops = membStr.split(",");
        for (String dimMembStr : dimGrops) {
            // Each comma piece must contain "|" or reading index 1 throws.
            String dimNum = dimMembStr.split("\\|")[0];
            String membNum = dimMembStr.split("\\|")[1];
            membExpr = new MemberExpr();
            membExpr.setDimNumber(dimNum);
            // The left operand is replaced only when it is a "#<n>MARK" placeholder, but any
            // NameExpr on the right is replaced unconditionally and consumes the next entry of
            // membInfoStrList; the counter must advance in the same left-to-right order that
            // findMembInfoStr recorded the quoted segments.
            membExpr.setNumber(membNum);
            membSetExpr.addMember(membExpr);
        }
        return membSetExpr;
    }

    /**
     * 提取出公式中所有的分析口径字段，并将其替换成一个特定的标记，便于成员表达式生成
     * @param membInfoStrList
     * @param formulaStr
     * @return
     */
    public static String findMembInfoStr(List<String> membInfoStrList, String formulaStr) {
        // Example: `"Account|A1,Entity|E1">="Account|A2"` returns `#0MARK>=#1MARK` and appends
        // "Account|A1,Entity|E1" then "Account|A2"; the quote characters themselves are dropped.
        // Marker numbers restart at 0 on every call while the list is only appended to, so callers
        // pass an empty list to keep marker n equal to list index n.
        char[] chars = formulaStr.toCharArray();
        StringBuilder sb = new StringBuilder();
        StringBuilder newSb = new StringBuilder();
        int index = 0;
        for (int i = 0; i < formulaStr.length(); i++) {
            if(chars[i]=='"'){
                newSb.append("#").append(index++).append("MARK");
                // Steps past the opening quote; the inner loop stops on the closing quote and the
                // for-loop increment skips it. An unclosed quote consumes the rest of the text and
                // is still recorded as a segment.
                i++;
                while((i<formulaStr.length())&&(chars[i]!='"')){
                    sb.append(chars[i]);
                    i++;
                }
                membInfoStrList.add(sb.toString());
                // The buffer is reused, so it is cleared before the next segment.
                sb.setLength(0);
            }else{
                newSb.append(chars[i]);
            }
        }
        return newSb.toString();
    }

    /**
     * 查询维度成员的信息
     * @param dimMapMembNums
     * @param modelId
     * @return
     */
    public static Map<String, DynamicInfoCollection> qureyDimMembInfo(Map<String, Set<ExamineViewMember>> dimMapMembNums, long modelId) {

        // Returns dimension → rows of (id, number, name, viewNum) for the given members, resolved
        // from the model cache or, for variables, from the variable cache.
        Map<String, DynamicInfoCollection> dimMembFullInfo = new HashMap<>(dimMapMembNums.size());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        //先把成员数据集维度的信息解析出来
        dimMapMembNums.remove("dataset");
        dimMapMembNums.remove("Dataset");

        // Views per dimension id, used to turn a member's view number back into a view id.
        Map<Long,List<DimensionView>> viewByModelId = ViewGroupManager.getInstance().getViewByModelId(modelId);
        // Variable entries are keyed "dimensionNumber:memberNumber", matching the lookup below.
        Map<String, VariableDto> variableMap = VariableCacheService.getInstance().listVariableFromLocalCache(modelId).getVariableDtoMap();

        for (Map.Entry<String, Set<ExamineViewMember>> entry : dimMapMembNums.entrySet()) {
            String dimNumber = entry.getKey();
            Set<ExamineViewMember> membNumbers = entry.getValue();
            DynamicInfoCollection dimMembInfo = new DynamicInfoCollection(ResManager.loadKDString("维度成员信息","ExamineServiceHelper_0","epm-eb-business",new Object[0]), new String[]{"id", "number", "name", "viewNum"});

            if (membNumbers != null && !membNumbers.isEmpty()) {
                for (ExamineViewMember examineViewMember : membNumbers) {
                    // A variable member must exist in the variable cache; if not, a KDBizException
                    // naming the dimension and variable stops the whole lookup.
                    if (TemplateVarCommonUtil.checkIsVar(examineViewMember.getMemberNum(),dimNumber)){
                        VariableDto dynamicObject = variableMap.get(dimNumber + ":" + examineViewMember.getMemberNum());
                        if (dynamicObject == null) {
                            throw new KDBizException(ResManager.loadResFormat("维度“%1”的变量成员“%2”不存在。", "EbExamineEditPlugin_57", "epm-eb-formplugin", dimNumber,examineViewMember.getMemberNum()));
                        }
                        String id = String.valueOf(dynamicObject.getId());
                        String number = dynamicObject.getNumber();
                        String name = dynamicObject.getName();
                        // The row takes the variable's own view number, not the view number asked
                        // for.
                        dimMembInfo.addInfo(new Object[]{id, number, name,dynamicObject.getViewNum()});
                        continue;
                    }

                    // Dimensions are matched case-insensitively, and the dimension list is
                    // filtered again for each member.
                    List<Dimension> dimensionList = modelCacheHelper.getDimensionList()
                            .stream()
                            .filter(e -> StringUtils.equalsIgnoreCase(dimNumber, e.getNumber()))
                            .collect(Collectors.toList());
                    for (Dimension dimension:dimensionList) {
                        // Stays 0 when the member has no view number or no view with that number
                        // exists, and 0 is then passed to the cache lookup.
                        Long viewId =0L;
                        if (org.apache.commons.lang.StringUtils.isNotEmpty(examineViewMember.getViewNum())){
                            //反向找出视图id
                            List<DimensionView> dimensionViews = viewByModelId.get(dimension.getId());
                            Optional<Long> first = dimensionViews.stream().filter(x -> x.getNumber().equals(examineViewMember.getViewNum())).map(x -> x.getId()).findFirst();
                            if (first.isPresent()){
                                viewId = first.get();
                            }
                        }

                        Member member = modelCacheHelper.getMember(dimension.getNumber(),viewId, examineViewMember.getMemberNum());
                        // The first dimension that yields the member wins; members not found add
                        // no row, so a collection can be shorter than its input set.
                        if (member !=null){
                            dimMembInfo.addInfo(new Object[]{member.getId().toString(), member.getNumber(), member.getName(), examineViewMember.getViewNum()});
                            break;
                        }
                    }
                }
            }
            // Every remaining dimension key gets a collection, empty if none of its members
            // resolved.
            dimMembFullInfo.put(dimNumber, dimMembInfo);
        }
        return dimMembFullInfo;
    }

    /**
     * 将公式字符串成员全名化
     * @param formulaStr
     * @param dimMembFullInfo
     * @return
     */
    public static String changeFormulaShow(String formulaStr, Map<String, DynamicInfoCollection> dimMembFullInfo, Map<Long,String> templateInfoMap,Dimension mainDimension) {

        // Rewrites a stored formula for display, turning each quoted segment into "{name|name}".
        // Example: `"Account|A1,Entity|E1">0` with names Cash and HQ and no main dimension gives
        // `{Cash|HQ}>0`. With a main dimension only its entries are shown, as
        // "{dimName|memberName}"; a template prefix puts the template's name first. Any exception
        // makes the method return "".
        String[] dimGroups;
        StringBuilder formulashowVal = null;
        try {
            List<String> membInfoStrList = new ArrayList<>(16);
            //解析出所有维度成员的信息
            formulaStr = findMembInfoStr(membInfoStrList,formulaStr);
            char[] newChars = formulaStr.toCharArray();
            int count = 0;

            StringBuilder formulaMembshowVal = new StringBuilder();
            formulashowVal = new StringBuilder();
            Boolean isParam = true;
            for (int i = 0; i < formulaStr.length(); i++) {
                // isParam is false while inside a marker; characters are skipped until the 'K' of
                // "MARK" turns copying back on. The jump past the index digits and the else-branch
                // i++ both skip ahead inside the marker, which relies on no 'K' appearing in the
                // index digits or skipped span.
                if(newChars[i] == '#'){
                    isParam = false;
                    // count is the marker index; it advances in the same order findMembInfoStr
                    // filled the list.
                    String membInfoStr = membInfoStrList.get(count++);
                    String[] split = membInfoStr.split("#");

                    if(split.length>1){
                        // The template id is the part after "|" in the prefix before "#" and must
                        // parse as a long.
                        String tempName = templateInfoMap.get(Long.parseLong(split[0].split("\\|")[1]));
                        formulaMembshowVal.append(tempName).append("|");
                        dimGroups = split[1].split(",");
                    }else{
                        dimGroups = split[0].split(",");
                    }

                    for (String dimInfo : dimGroups) {
                        // Entries mentioning a dataset in either letter case are left out of the
                        // display.
                        if(dimInfo.indexOf("dataset") > -1 || dimInfo.indexOf("Dataset") > -1) {
                            continue;
                        }
                        String dimNum = dimInfo.split("\\|")[0];
                        String membNum = dimInfo.split("\\|")[1];
                        // dimMembFullInfo must hold every dimension named in the formula; a
                        // missing one throws, and the catch turns that into "".
                        DynamicInfoCollection.InfoObject  dimMembInfo = dimMembFullInfo.get(dimNum).getInfoByOneProp("number",membNum);
                        if(dimMembInfo != null){
                            if(mainDimension == null){
                                String membName = (String) dimMembInfo.getValueByPropName("name");
                                formulaMembshowVal.append(membName);
                                formulaMembshowVal.append("|");
                            }else if(dimNum.equals(mainDimension.getNumber())){
                                formulaMembshowVal.append(mainDimension.getName());
                                formulaMembshowVal.append("|");
                                String membName = (String) dimMembInfo.getValueByPropName("name");
                                formulaMembshowVal.append(membName);
                                formulaMembshowVal.append("|");
                            }
                        }
                        //对应成员可能会被删除，这里需要考虑去判断
                    }
                    // Drops the trailing "|". If nothing was appended because every member was
                    // missing, substring(0, -1) throws and the method returns "".
                    formulashowVal.append("{").append(formulaMembshowVal.substring(0, formulaMembshowVal.length()-1)).append("}");
                    formulaMembshowVal.setLength(0);
                    // Lands on the marker's 'K'. Example: "#12MARK" with '#' at index 5 has two
                    // digits, so i becomes 10, the loop increment makes 11, which is 'K'. count -
                    // 1 is the index just used because count was already incremented.
                    i += String.valueOf(count - 1).length() + 3;
                }else if(!isParam && newChars[i] =='K' ){
                    isParam = true;
                }else if(isParam) {
                    formulashowVal.append(newChars[i]);
                }else{
                    i++;
                }
            }
        } catch (Exception e) {
            return "";
        }

        return formulashowVal.toString();
    }

    /**
     * 将维度成员拉平
     * @param membInfoStrList
     * @return
     */
    public static Map<String, Set<ExamineViewMember>> mapDimMembNums(List<ExamineFormulaInfo> examineFormulaInfos, List<String> membInfoStrList, Map<String, View> dimViewMap, Map<String, String> xuniMemberMap) {
        // Flattens quoted segments into dimension → members with view numbers, and appends one
        // ExamineFormulaInfo per segment, in order, to examineFormulaInfos. When that list is null
        // a local one is used, so the per-segment infos are not returned to the caller.
        if (examineFormulaInfos==null){
            examineFormulaInfos = new ArrayList<>(10);
        }

        Map<String, Set<ExamineViewMember>> dimMapMembNums = new HashMap<>(16);
        String dimNum;
        String membNum;
        String[] dimGroups;
        Set<ExamineViewMember> membNums = null;
        for (String membInfoStr : membInfoStrList) {
            ExamineFormulaInfo examineFormulaInfo = new ExamineFormulaInfo();
            // A "Template|<id>#" prefix stores the template id on the info; the dimension entries
            // follow the "#".
            String[] split = membInfoStr.split("#");
            if(split.length>1){
                examineFormulaInfo.setTemplateId(Long.parseLong(split[0].split("\\|")[1]));
                dimGroups = split[1].split(",");
            }else{
                dimGroups = split[0].split(",");
            }

            // Columns id, name and viewName stay null; only number, dimNum and viewNum are filled
            // below.
            DynamicInfoCollection membInfo = new DynamicInfoCollection(ResManager.loadKDString("勾稽成员信息","ExamineServiceHelper_1","epm-eb-business",new Object[0]), new String[]{"id", "number", "name","dimNum","viewNum","viewName"});

            for (String dimInfo : dimGroups) {
                String viewNum = null;
                // Only the lowercase text "dataset" is tested here.
                if(dimInfo.indexOf("dataset") > -1 ) {
                    continue;
                }
                String[] split1 = dimInfo.split("\\|");
                dimNum = dimInfo.split("\\|")[0];
                membNum = dimInfo.split("\\|")[1];
                // An explicit third "|" part wins, except for dimensions listed in
                // View.NoViewDimNums, whose view is always null.
                if (split1.length>=3 && !View.NoViewDimNums.contains(dimNum)) {
                    viewNum = dimInfo.split("\\|")[2];
                } else {
                    // Without an explicit view the fallback order is the virtual member map by
                    // member number, then the model's default view for the dimension. Example:
                    // "Entity|E1" with {E1→V2} in xuniMemberMap gets V2; otherwise it gets
                    // dimViewMap["Entity"]'s number, or null if neither map has it.
                    if(!View.NoViewDimNums.contains(dimNum) && CollectionUtils.isNotEmpty(dimViewMap)){
                        if(CollectionUtils.isNotEmpty(xuniMemberMap)){
                            viewNum = xuniMemberMap.get(membNum);
                        }
                        if(StringUtils.isEmpty(viewNum)){
                            View view = dimViewMap.get(dimNum);
                            if(view!=null){
                                viewNum = view.getNumber();
                            }
                        }
                    }
                }
                membNums = dimMapMembNums.get(dimNum);

                // membInfo is never null here, so every entry is recorded in segment order for
                // reduceFormulaModel2DBStr to replay.
                if (membInfo != null) {
                    membInfo.addInfo(new Object[]{null, membNum, null,dimNum,viewNum,null});
                }

                // The first member of a dimension creates and registers the set; both branches add
                // the same kind of ExamineViewMember.
                if(membNums == null){
                    membNums = new HashSet<>(16);
                    ExamineViewMember viewMember = new ExamineViewMember();
                    viewMember.setMemberNum(membNum);
                    viewMember.setViewNum(viewNum);
                    membNums.add(viewMember);
                    dimMapMembNums.put(dimNum, membNums);
                }else{
                    ExamineViewMember viewMember = new ExamineViewMember();
                    viewMember.setMemberNum(membNum);
                    viewMember.setViewNum(viewNum);
                    membNums.add(viewMember);
                }
            }
            // Attached even when every entry was skipped, leaving a collection with no rows.
            examineFormulaInfo.setDynamicInfoCollection(membInfo);
            if (examineFormulaInfos!=null){
                examineFormulaInfos.add(examineFormulaInfo);
            }
        }
        return dimMapMembNums;
    }

    /**
     * reduceFormulaModel2DBStr treats every '?' as a segment marker, so the unquoted formula text
     * must not contain '?' itself.
     */
    private static final Character markStr2 = '?';

    //维护实体-成员引用关系
    public static void createMemberReference(Long modelId) {
        // Loads every examine row of the model keyed by fid and collects a member reference for
        // each range and formula member that resolves in the model cache. All references are saved
        // in one service call, which is made only if at least one was found.
        Map<String, Map<String, Object>> ruleColumnRowMap = DbUtils.getColumnRowMap(RuleUtils.class.getName(), DBRoute.of("epm"),
                "select fid,frangediminfo,fformula,fdimsetinfo from t_eb_examine where fmodelid = ?", ObjUtils.getObjectArray(new Object[]{modelId}), "fid");

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId, true);
        List<MemberQuoteDao> quotes = Lists.newLinkedList();
        Dimension dimension;
        Member member;
        String memberNumber;
        DynamicObject dynamicObject;
        for (Map.Entry<String, Map<String, Object>> entry : ruleColumnRowMap.entrySet()) {
            Map<String, Object> rowMap = entry.getValue();
            // Unknown dimension numbers are skipped below because this map returns null for them.
            Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap();
            Long resourceId = ObjUtils.getLong(rowMap.get("fid"));

            String rangeStrs = ObjUtils.getString(rowMap.get("frangediminfo"));
            //范围字段不为空时，才有维度成员引用
            if (StringUtils.isNotBlank(rangeStrs)) {

                Map<String, List<MemberCondition>> parseDimRangeMap = ObjectSerialUtil.parseObject(ObjUtils.getString(rowMap.get("frangediminfo")), new TypeReference<Map<String, List<MemberCondition>>>() {
                }, new Feature[0]);
                for (Map.Entry<String, List<MemberCondition>> listEntry : parseDimRangeMap.entrySet()) {
                    String dimensionNumber = listEntry.getKey();
                    dimension = dimensionMap.get(dimensionNumber);
                    if (dimension == null) {
                        continue;
                    }
                    List<MemberCondition> value = listEntry.getValue();

                    if (CollectionUtils.isNotEmpty(value)) {
                        for (MemberCondition memberCondition : value) {
                            String number = memberCondition.getNumber();
                            // Variable numbers are resolved through eb_periodvariable and recorded
                            // as VARIABLE references; an unresolved variable is dropped and never
                            // falls through to the member lookup.
                            if (TemplateVarCommonUtil.checkIsVar(number,dimensionNumber)){
                                dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable", "id", new QFilter("model", "=", modelId).and("dimension.id", "=", dimension.getId()).and("number", "=", number).toArray());
                                if (dynamicObject != null){
                                    quotes.add(new MemberQuoteDao(modelId,Long.valueOf(0),dimension.getId(),Long.valueOf(dynamicObject.getLong("id")), MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.Examine,resourceId));
                                }
                                continue;
                            }
                            // Plain members are looked up in the dimension structure; numbers that
                            // no longer exist add no reference.
                            member = dimension.getStructOfMember(number);
                            if (member != null) {
                                quotes.add(new MemberQuoteDao(modelId,Long.valueOf(0),dimension.getId(),member.getId(),MemberQuoteResourceEnum.Examine,resourceId));
                            }
                        }
                    }

                }
            }
            //勾稽公式不为空时，才有维度成员引用
            String formula = ObjUtils.getString(rowMap.get("fformula"));
            if (StringUtils.isNotBlank(formula)) {
                // The parsed formula is cast to BinaryExpr; parseExpr returns at once if it is
                // null.
                BinaryExpr binaryExpr = (BinaryExpr) ExamineUtils.parse(formula);
                //先获取公式中的各个维度成员
                Map<String, Set<String>> memberMap = new HashMap<>(16);
                // Fills dimension number → member numbers, with duplicates removed by the sets.
                parseExpr(binaryExpr, memberMap);

                for (Map.Entry<String, Set<String>> entry1 : memberMap.entrySet()) {
                    String dimensionNumber = entry1.getKey();
                    dimension = dimensionMap.get(dimensionNumber);
                    if (dimension == null) {
                        continue;
                    }
                    for (String memberNumber1 : entry1.getValue()) {
                        memberNumber = memberNumber1;
                        if (TemplateVarCommonUtil.checkIsVar(memberNumber,dimension.getNumber())){
                            dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable", "id", new QFilter("model", "=", modelId).and("dimension.id", "=", dimension.getId()).and("number", "=", memberNumber).toArray());
                            if (dynamicObject != null){
                                quotes.add(new MemberQuoteDao(modelId,Long.valueOf(0),dimension.getId(),Long.valueOf(dynamicObject.getLong("id")), MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.Examine,resourceId));
                            }
                            continue;
                        }

                        member = dimension.getStructOfMember(memberNumber);
                        if (member != null) {
                            quotes.add(new MemberQuoteDao(modelId,Long.valueOf(0),dimension.getId(),member.getId(),MemberQuoteResourceEnum.Examine,resourceId));
                        }
                    }
                }
            }
        }
        //保存
        if (!quotes.isEmpty()){
            // Dispatched to the eb app's MemberQuoteService "save" with the whole list as one
            // argument.
            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save",
                    new Object[]{quotes});
        }

    }

    /**
     * Visits left then right, recursing into binary nodes and collecting from member groups and
     * single members; other expression types add nothing.
     */
    private static void parseExpr(BinaryExpr expr, Map<String, Set<String>> memberMap) {
        if (expr == null){
            return;
        }
        if(expr.getLeft() instanceof  BinaryExpr){
            parseExpr((BinaryExpr)expr.getLeft(), memberMap);
        }else if(expr.getLeft() instanceof  MemberGroupExpr){
            parseExpr((MemberGroupExpr)expr.getLeft(), memberMap);
        }else if(expr.getLeft() instanceof  MemberExpr){
            parseExpr((MemberExpr)expr.getLeft(), memberMap);
        }
        if(expr.getRight() instanceof  BinaryExpr){
            parseExpr((BinaryExpr)expr.getRight(), memberMap);
        }else if(expr.getRight() instanceof  MemberGroupExpr){
            parseExpr((MemberGroupExpr)expr.getRight(), memberMap);
        }else if(expr.getRight() instanceof  MemberExpr){
            parseExpr((MemberExpr)expr.getRight(), memberMap);
        }
    }
    /**
     * Each member of the group is added under its own dimension number.
     */
    private static void parseExpr(MemberGroupExpr expr, Map<String, Set<String>> memberMap) {
        if (expr == null){
            return;
        }
        List<MemberExpr> members = expr.getMembers();
        for (MemberExpr _expr : members) {
            parseExpr(_expr, memberMap);
        }
    }
    /**
     * Groups member numbers by dimension number; a null map or expression is ignored.
     */
    private static void parseExpr(MemberExpr expr, Map<String, Set<String>> memberMap) {
        if (expr!=null && memberMap!=null){
            Set<String> memberSet = memberMap.get(expr.getDimNumber());
            if (memberSet == null){
                memberSet = new HashSet<>(16);
                memberMap.put(expr.getDimNumber(), memberSet);
            }
            memberSet.add(expr.getNumber());
        }
    }

    /**
     * 查询维度成员的信息
     * @param dimMemberCondition
     * @param modelId
     * @return
     */
    public static Map<String, DynamicInfoCollection> qureyDimMembInfoByMemberCondition(Map<String, List<MemberCondition>> dimMemberCondition, long modelId) {
        // Same result shape as qureyDimMembInfo but built straight from MemberCondition lists,
        // with columns id, number and name only. It also removes the dataset keys from the
        // caller's map.
        QFilter qModel = new QFilter("model", "=", modelId);
        Map<String, DynamicInfoCollection> dimMembFullInfo = new HashMap<>(dimMemberCondition.size());
        //先把成员数据集维度的信息解析出来
        dimMemberCondition.remove("dataset");
        dimMemberCondition.remove("Dataset");
        for (Map.Entry<String, List<MemberCondition>> entry : dimMemberCondition.entrySet()) {
            String dimNumber = entry.getKey();
            List<MemberCondition> memberConditions = entry.getValue();
            DynamicInfoCollection dimMembInfo = new DynamicInfoCollection(ResManager.loadKDString("维度成员信息","ExamineServiceHelper_0","epm-eb-business",new Object[0]), new String[]{"id", "number", "name"});

            if (memberConditions != null && !memberConditions.isEmpty()) {
                // Only the budget period dimension checks for variables; other dimensions copy the
                // condition's id, number and name as they are.
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)){
                    for (MemberCondition memberCondition : memberConditions) {
                        if (TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(),dimNumber)){
                            // Variables are looked up in eb_periodvariable by model, number and
                            // dimension number; unresolved ones add no row.
                            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable", "id,number,name", new QFilter[]{qModel,
                                    new QFilter("number", "=", memberCondition.getNumber()),
                                    new QFilter("dimension.number","=",dimNumber)
                            });
                            if (dynamicObject == null) {
                                continue;
                            }

                            String id = dynamicObject.getString("id");
                            String number = dynamicObject.getString("number");
                            String name = dynamicObject.getString("name");
                            dimMembInfo.addInfo(new Object[]{id, number, name});
                            continue;
                        }
                        dimMembInfo.addInfo(new Object[]{memberCondition.getId(), memberCondition.getNumber(), memberCondition.getName()});
                    }
                }else {
                    for (MemberCondition memberCondition : memberConditions) {
                        dimMembInfo.addInfo(new Object[]{memberCondition.getId(), memberCondition.getNumber(), memberCondition.getName()});
                    }
                }
            }
            dimMembFullInfo.put(dimNumber, dimMembInfo);
        }
        return dimMembFullInfo;
    }

    public String upgradeExamineRangeData(Long modelId) {
        // A null or empty model id returns null instead of a message.
        if (IDUtils.isEmptyLong(modelId)) {
            return null;
        }
        String sql = "select fid,frangediminfo,fmaindimension from t_eb_examine where fmodelid =  " + modelId + " ;";
        Map<Long, String> needUpgradeData = new HashMap<>(16);
        Map<Long, String> mainDimensionData = new HashMap<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // One pass over the model's rows fills both maps through the lambda; the value the lambda
        // returns is not used.
        DB.query(DBRoute.of("epm"), sql, rs -> {
            while (rs.next()) {
                //勾稽规则id
                long fid = rs.getLong("fid");
                //勾稽规则使用范围数据
                String rangeDimInfo = rs.getString("frangediminfo");
                // 范围类型为单成员的情况
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(rangeDimInfo) && rangeDimInfo.contains("|")) {
                    needUpgradeData.put(fid, rangeDimInfo);
                }

                String oldMainDimension = rs.getString("fmaindimension");
                // 原有主维度没值的,设置为科目
                if (StringUtils.isBlank(oldMainDimension)) {
                    //获取科目维度,格式为id-number
                    Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber());
                    if (dimension != null) {
                        String mainDimension = dimension.getId() + "-" + dimension.getNumber();
                        mainDimensionData.put(fid, mainDimension);
                    }
                } else {
                    // 主维度有值时按编码重新获取维度, id-number不一致的进行更新
                    Dimension dimension = modelCacheHelper.getDimension(oldMainDimension.split("-")[1]);
                    if (dimension != null) {
                        String mainDimension = dimension.getId() + "-" + dimension.getNumber();
                        if (!mainDimension.equals(oldMainDimension)) {
                            mainDimensionData.put(fid, mainDimension);
                        }
                    }
                }
            }
            return needUpgradeData;
        });
        // Neither map has entries, so nothing is written and a no-upgrade message is returned.
        if (mainDimensionData.size() <= 0 && needUpgradeData.size() <= 0) {
            return ResManager.loadKDString("该体系勾稽关系无需升级。", "ExamineListPlugin_46", "epm-eb-formplugin",
                    new Object[0]);
        }
        if (mainDimensionData.size() > 0) {
            // 升级主维度字段
            String maindimensionSql = "update t_eb_examine set fmaindimension = ? where fid = ?";
            // Capacity is only a sizing hint; the list is filled from mainDimensionData.
            List<Object[]> paramList = new ArrayList<>(needUpgradeData.size());
            for (Map.Entry<Long, String> entry : mainDimensionData.entrySet()) {
                Object[] objects = new Object[2];
                objects[0] = entry.getValue();
                objects[1] = entry.getKey();
                paramList.add(objects);
            }
            DB.executeBatch(DBRoute.of("epm"), maindimensionSql, paramList);
        }
        if (needUpgradeData.size() > 0) {
            // Member ids and names for all legacy ranges are fetched first, one query per
            // dimension, so each row conversion is a map lookup.
            Map<String, Map<String, SimpleMemberDto>> needDimMemNumberId = this.getNeedDimMemberData(modelId,
                    needUpgradeData);
            // 升级使用范围字段
            String updateSql = "update t_eb_examine set frangediminfo = ? where fid = ?";
            List<Object[]> paramList = new ArrayList<>(needUpgradeData.size());
            for (Map.Entry<Long, String> entry : needUpgradeData.entrySet()) {
                Object[] objects = new Object[2];
                // Each legacy string becomes the JSON MemberCondition map that later range parsing
                // expects.
                objects[0] = this.upgradeRangeDimInfo(entry.getValue(), needDimMemNumberId);
                objects[1] = entry.getKey();
                paramList.add(objects);
            }
            DB.executeBatch(DBRoute.of("epm"), updateSql, paramList);
            // The entity cache is cleared only after ranges are rewritten, not when only main
            // dimensions changed.
            UpgradesTaskUtil.getInstance().clearDataEntityCache("eb_examine");
        }
        return ResManager.loadKDString("升级成功。", "ExamineListPlugin_45", "epm-eb-formplugin", new Object[0]);
    }

    private Map<String, Map<String, SimpleMemberDto>> getNeedDimMemberData(Long modelId,
                                                                           Map<Long, String> needUpgradeData) {
        /*
         * 收集需要查询的维度成员数据 map结构 key:维度编码, value: map{ key:成员编码, value: 成员信息}
         **/
        Map<String, Map<String, SimpleMemberDto>> needDimMemberData = new HashMap<>(16);
        // 按维度收集需要升级的成员编码
        Map<String, Set<String>> dimRangeMemberNumber = new HashMap<>(16);
        // Collects, per dimension, the member numbers of all legacy ranges as quoted SQL literals;
        // the set removes repeats across rules.
        for (Map.Entry<Long, String> entry : needUpgradeData.entrySet()) {
            String dimRangeStr = entry.getValue();
            Map<String, List<Pair<String, String>>> dimRangeDataMap = parseDimRangeStr2Map(dimRangeStr);
            for (Map.Entry<String, List<Pair<String, String>>> dimRangeDataEntry : dimRangeDataMap.entrySet()) {
                String dimNumber = dimRangeDataEntry.getKey();
                List<Pair<String, String>> memNumberScopes = dimRangeDataEntry.getValue();
                // Dimensions with no members are not queried, so they are absent from the result.
                if (CollectionUtils.isEmpty(memNumberScopes)) {
                    continue;
                }
                Set<String> memberNumbers = dimRangeMemberNumber.computeIfAbsent(dimNumber, e -> new HashSet<>(16));
                for (Pair<String, String> pair : memNumberScopes) {
                    // sql语句查询需要加单引号，编码中的单引号需转义
                    memberNumbers.add("'" + pair.getKey().replace("'", "''") + "'");
                }
            }
        }
        if (dimRangeMemberNumber.size() > 0) {
            for (Map.Entry<String, Set<String>> entry : dimRangeMemberNumber.entrySet()) {
                String dimNumber = entry.getKey();
                Set<String> memNums = entry.getValue();
                Map<String, SimpleMemberDto> dimMemberData = this.getDimMemberData(dimNumber, modelId, memNums);
                needDimMemberData.put(dimNumber, dimMemberData);
            }
        }
        return needDimMemberData;
    }

    private Map<String, SimpleMemberDto> getDimMemberData(String dimNumber, Long modelId, Set<String> memNums) {
        Map<String, SimpleMemberDto> dimMemberData = new HashMap<>(16);
        // The member table is chosen by dimension number; the name comes from the "_l" table for
        // the current language through a left join, so it can be null.
        String memberTable = SysDimensionEnum.getMemberTableByNumber(dimNumber);
        String memberTable_l = memberTable + "_l";
        Lang lang = Lang.get();
        String sql = "select a.fid,a.fnumber,b.fname from " + memberTable + " a left join " + memberTable_l
                + " b on a.fid = b.fid " + " AND B.FLocaleId = '" + lang.name() + "'" + " where a.fmodelid = "
                + modelId + " and a.fnumber in (" + String.join(",", memNums) + ");";

        try (DataSet ds = DB.queryDataSet("getNeedModelDimMemData", DBRoute.of("epm"), sql);) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long id = row.getLong("fid");
                String number = row.getString("fnumber");
                String name = row.getString("fname");
                // Keyed by member number; if the query returns the same number twice, the last row
                // wins.
                dimMemberData.put(number, new SimpleMemberDto(id, name, number));
            }
        }
        return dimMemberData;
    }


    private String upgradeRangeDimInfo(String dimRangeStr,
                                       Map<String, Map<String, SimpleMemberDto>> needDimMemberData) {
        // 封装需要更新的数据 格式为map{key:维度编码, value:list<memberCondition>}

        Map<String, List<MemberCondition>> dimMemberConditionMap = new HashMap<>(16);
        // Example: "(Account|A1!s1,A9!s2)" where A1 has id 100 and name Cash and A9 was not found
        // gives {"Account":[{id:"100",name:"Cash",number:"A1",range:"s1"}]}. Dimensions with no
        // members are left out, while a dimension whose members were all missing keeps an empty
        // list.
        Map<String, List<Pair<String, String>>> dimRangeDataMap = parseDimRangeStr2Map(dimRangeStr);
        for (Map.Entry<String, List<Pair<String, String>>> entry : dimRangeDataMap.entrySet()) {
            String dimNumber = entry.getKey();
            List<Pair<String, String>> memNumberScopes = entry.getValue();
            if (CollectionUtils.isEmpty(memNumberScopes)) {
                continue;
            }
            List<MemberCondition> memberConditions = new ArrayList<>(memNumberScopes.size());
            for (Pair<String, String> memNumberScope : memNumberScopes) {
                // 成员编码
                String memNumber = memNumberScope.getKey();
                // 范围
                String scope = memNumberScope.getValue();
                // 判断是不是在查询的数据中，如果不在，可能是维度成员被删除了
                if (needDimMemberData.get(dimNumber) != null && needDimMemberData.get(dimNumber).get(memNumber) != null) {
                    SimpleMemberDto simpleMemberDto = needDimMemberData.get(dimNumber).get(memNumber);
                    MemberCondition memberCondition = new MemberCondition();
                    memberConditions.add(memberCondition);
                    memberCondition.setId(String.valueOf(simpleMemberDto.getId()));
                    memberCondition.setName(simpleMemberDto.getName());
                    memberCondition.setNumber(simpleMemberDto.getNumber());
                    memberCondition.setRange(scope);
                } else {
                    // 不存在的情况： 可能是维度成员被删除，忽略。
                    Map<String, SimpleMemberDto> stringSimpleMemberDtoMap = needDimMemberData.get(dimNumber);
                }
            }
            dimMemberConditionMap.put(dimNumber, memberConditions);
        }
        return SerializationUtils.toJsonString(dimMemberConditionMap);
    }

    public static Boolean examineUpgrade(Long modelId) {
        // Four batches are filled and written at the end: formula extensions, formulas, ranges and
        // examine group member scopes.
        List<Object[]> updateVariables = new ArrayList<>(16);
        List<Object[]> updateFormula = new ArrayList<>(16);
        List<Object[]> updateRangeDimInfo = new ArrayList<>(16);
        List<Object[]> updateGroup = new ArrayList<>(16);
        // Each base query ends in "1=1" so model filters can be appended with " and ...".
        String sql = "select fid,fformula,fformulaextend,fmodelid,frangediminfo from t_eb_examine where 1=1";
        String sqlDefaultView = "select v.fid,v.fnumber viewNum,d.fnumber dimNum,v.fmodelid,v.fsource from t_eb_dimensionview v left join t_eb_dimension d on v.fdimensionid=d.fid where 1=1 ";
        String sqlRootMember = "select m.fid,m.fnumber,m.fmemberid,m.fmodelid,m.fviewid,d.fnumber dimNum from t_eb_viewmember m left join t_eb_dimension d on m.fdimensionid=d.fid where m.flevel='1'";
        String sqlExamineGroupMember = "select m.fentryid,m.fmemberscope,e.fmodelid,m.fdimnumber from t_eb_examine_memberscope m left join t_eb_examinecategory e on m.fid=e.fid where 1=1";
        String orgSql = "select fid from t_eb_structofent where fmembersource='5'";
        String userDefineSql = "select fid from t_eb_structofdefined where fmembersource='5'";
        String icEntSql = "select fid from t_eb_structoficentity where fmembersource='5'";
        // Ids read from the three structure tables with fmembersource '5'; when any exist they
        // restrict the virtual member query below.
        Set<Long> memberIds = new HashSet<>(16);
        //主维度下的虚拟成员
        String xuniMemberSql = "select fid,fnumber,fviewid,fmodelid from t_eb_viewmember where 1=1 ";
        Map<Long, Map<String, View>> viewMap = new HashMap<>(16);
        Map<Long, Map<Long, Member>> otherViewMap = new HashMap<>(16);
        Map<Long, Map<String, String>> xuniViewMemberMap = new HashMap<>(16);


        if (modelId != null) {
            sql += " and fmodelid = " + modelId;
            sqlDefaultView += " and v.fmodelid = " + modelId;
            sqlRootMember += " and m.fmodelid = " + modelId;
            sqlExamineGroupMember += " and e.fmodelid = " + modelId;
            xuniMemberSql += " and fmodelid = " + modelId;
            orgSql += " and fmodelid = " +modelId;
            userDefineSql += " and fmodelid = " +modelId;
            icEntSql += " and fmodelid = " +modelId;
        } else {
            //只要最近修改的20个模型
            String modelSql = " select fid from t_eb_model order by fmodifytime desc";
            DataSet modelDataset = DB.queryDataSet("ExamineUpgradeImpl.model", DBRoute.of("epm"), modelSql);
            List<Long> modelIds = new ArrayList<>(10);
            if (modelDataset != null && !modelDataset.isEmpty()) {
                Row row = null;
                while (modelDataset.hasNext()) {
                    row = modelDataset.next();
                    long id = row.getLong("fid");
                    modelIds.add(id);
                    if(modelIds.size()>=20){
                        break;
                    }
                }
            }
            if (CollectionUtils.isNotEmpty(modelIds)) {
                sql += " and fmodelid in(" + StringUtils.join(modelIds, ",") + ")";
                sqlDefaultView += " and v.fmodelid in(" + StringUtils.join(modelIds, ",") + ")";
                sqlRootMember += " and m.fmodelid in(" + StringUtils.join(modelIds, ",") + ")";
                sqlExamineGroupMember += " and e.fmodelid in(" + StringUtils.join(modelIds, ",") + ")";
                xuniMemberSql += " and fmodelid in(" + StringUtils.join(modelIds, ",") + ")";
                orgSql += " and fmodelid in(" + StringUtils.join(modelIds, ",") + ")";
                userDefineSql += " and fmodelid in(" + StringUtils.join(modelIds, ",") + ")";
                icEntSql += " and fmodelid in(" + StringUtils.join(modelIds, ",") + ")";
            }
        }
        log.info("icEntSql>>>>"+icEntSql);
        DataSet icEntDataset = DB.queryDataSet("ExamineUpgradeImpl.memberid", DBRoute.of("epm"), icEntSql);
        if (icEntDataset != null && !icEntDataset.isEmpty()) {
            Row row = null;
            while (icEntDataset.hasNext()) {
                row = icEntDataset.next();
                long id = row.getLong("fid");
                memberIds.add(id);
            }
        }
        log.info("userDefineSql>>>>"+userDefineSql);
        DataSet userDataset = DB.queryDataSet("ExamineUpgradeImpl.memberid", DBRoute.of("epm"), userDefineSql);
        if (userDataset != null && !userDataset.isEmpty()) {
            Row row = null;
            while (userDataset.hasNext()) {
                row = userDataset.next();
                long id = row.getLong("fid");
                memberIds.add(id);
            }
        }
        log.info("orgSql>>>>"+orgSql);
        DataSet orgDataset = DB.queryDataSet("ExamineUpgradeImpl.memberid", DBRoute.of("epm"), orgSql);
        if (orgDataset != null && !orgDataset.isEmpty()) {
            Row row = null;
            while (orgDataset.hasNext()) {
                row = orgDataset.next();
                long id = row.getLong("fid");
                memberIds.add(id);
            }
        }
        // With no ids, the virtual member query is not limited by member id.
        if (!memberIds.isEmpty()) {
            xuniMemberSql += " and fmemberid in(" + StringUtils.join(memberIds, ",") + ")";
        }

        // Maps every view id to its view number, while viewMap keeps only views with source '1',
        // per model and dimension number.
        Map<Long,String> viewNumMap =new HashMap<>(16);
        log.info("sqlDefaultView>>>>"+sqlDefaultView);
        DataSet modelDataset = DB.queryDataSet("ExamineUpgradeImpl.view", DBRoute.of("epm"), sqlDefaultView);
        if (modelDataset != null && !modelDataset.isEmpty()) {
            Row row = null;
            while (modelDataset.hasNext()) {
                row = modelDataset.next();
                // 默认视图和公共视图
                if ("1".equals(row.getString("fsource"))) {
                    Map<String, View> stringMap = viewMap.computeIfAbsent(row.getLong("fmodelid"), f -> Maps.newHashMap());
                    View view = new View();
                    view.setId(row.getLong("fid"));
                    view.setNumber(row.getString("viewNum"));
                    stringMap.put(row.getString("dimNum"), view);
                }
                viewNumMap.put(row.getLong("fid"),row.getString("viewNum"));
            }
        }
        log.info("xuniMemberSql>>>>"+xuniMemberSql);
        DataSet xuniMemberDataset = DB.queryDataSet("ExamineUpgradeImpl.member", DBRoute.of("epm"), xuniMemberSql);
        if (xuniMemberDataset != null && !xuniMemberDataset.isEmpty()) {
            Row row = null;
            while (xuniMemberDataset.hasNext()) {
                row = xuniMemberDataset.next();
                // Per model, member number → view number; a number present in several views keeps
                // the last one read.
                Map<String, String> stringMap = xuniViewMemberMap.computeIfAbsent(row.getLong("fmodelid"), f -> Maps.newHashMap());
                String viewNum = viewNumMap.get(row.getLong("fviewid"));
                stringMap.put(row.getString("fnumber"), viewNum);
            }
        }
        log.info("sqlRootMember>>>>"+sqlRootMember);
        DataSet memberDataset = DB.queryDataSet("ExamineUpgradeImpl.member", DBRoute.of("epm"), sqlRootMember);
        if (memberDataset != null && !memberDataset.isEmpty()) {
            Row row = null;
            while (memberDataset.hasNext()) {
                row = memberDataset.next();
                // Per model, view id → level-1 member; if a view has more than one, the last one
                // read is kept.
                Map<Long, Member> stringMap = otherViewMap.computeIfAbsent(row.getLong("fmodelid"), f -> Maps.newHashMap());
                Member member = new Member();
                member.setId(row.getLong("fmemberid"));
                member.setNumber(row.getString("fnumber"));
                stringMap.put(row.getLong("fviewid"), member);
            }
        }

        log.info("sqlExamineGroupMember>>>>"+sqlExamineGroupMember);
        DataSet groupDataset = DB.queryDataSet("ExamineUpgradeImpl.group", DBRoute.of("epm"), sqlExamineGroupMember);
        if (groupDataset != null && !groupDataset.isEmpty()) {
            Row row = null;
            while (groupDataset.hasNext()) {
                try {
                    row = groupDataset.next();
                    String dimNumber = row.getString("fdimnumber");
                    //过滤不使用视图的维度
                    if (View.NoViewDimNums.contains(dimNumber)) {
                        continue;
                    }
                    // Either map can be null for a model with no matching rows; a resulting
                    // exception is caught and logged for that row only.
                    Map<String, View> dimViewMap = viewMap.get(row.getLong("fmodelid"));
                    Map<Long, Member> dimViewStringMap = otherViewMap.get(row.getLong("fmodelid"));
                    long id = row.getLong("fentryid");
                    String fmemberscope = row.getString("fmemberscope");
                    if (StringUtils.isNotEmpty(fmemberscope)) {
                        List<MemberCondition> memberConditions = ObjectSerialUtil.parseObject(fmemberscope, new TypeReference<List<MemberCondition>>() {
                        }, new Feature[0]);
                        // Set when any condition lacks a view id or names the dimension itself on
                        // the default view; the whole list is then saved again, even if no view
                        // was found to fill in.
                        Boolean rangeBoolean = false;
                        for (MemberCondition memberCondition : memberConditions) {
                            View view = dimViewMap.get(dimNumber);
                            //未设置视图的成员取维度的默认视图
                            if (StringUtils.isEmpty(memberCondition.getViewId())) {
                                if (!rangeBoolean) {
                                    rangeBoolean = true;
                                }
                                if (view != null) {
                                    memberCondition.setViewId(String.valueOf(view.getId()));
                                }
                            } else if (dimNumber.equalsIgnoreCase(memberCondition.getNumber()) && view != null && view.getId().equals(IDUtils.toLong(memberCondition.getViewId()))) {
                                //成员为维度本身且视图为默认视图时，替换为该视图的根成员
                                if (!rangeBoolean) {
                                    rangeBoolean = true;
                                }
                                if(dimViewStringMap!=null){
                                    //查找该视图的根成员
                                    Member member = dimViewStringMap.get(IDUtils.toLong(memberCondition.getViewId()));
                                    if (member != null) {
                                        memberCondition.setId(String.valueOf(member.getId()));
                                        memberCondition.setNumber(member.getNumber());
                                        memberCondition.setLongnumber(member.getNumber());
                                    }
                                }
                            }
                        }
                        if (rangeBoolean) {
                            updateGroup.add(new Object[]{SerializationUtils.toJsonString(memberConditions), id});
                        }
                    }
                } catch (Exception e) {
                    log.error("examinegroup parse error:", e);
                }
            }
        }

        log.info("sql>>>>"+sql);
        DataSet dataSet = DB.queryDataSet("ExamineUpgradeImpl.formulaextend", DBRoute.of("epm"), sql);
        if (dataSet != null && !dataSet.isEmpty()) {
            Row row = null;
            while (dataSet.hasNext()) {
                row = dataSet.next();
                long id = row.getLong("fid");
                try {
                    String formulaStr = row.getString("fformula");
                    String fformulaextend = row.getString("fformulaextend");
                    // All per-model lookups are keyed by the row's model id; any may be null, and
                    // a failure in the row is logged and skipped.
                    Map<String, View> dimViewMap = viewMap.get(row.getLong("fmodelid"));
                    Map<String,String> xuniMemberMap = xuniViewMemberMap.get(row.getLong("fmodelid"));
                    Map<Long, Member> dimViewStringMap = otherViewMap.get(row.getLong("fmodelid"));
                    String rangeStrs = row.getString("frangediminfo");
                    if (StringUtils.isNotBlank(rangeStrs)) {
                        Map<String, List<MemberCondition>> parseDimRangeMap = ObjectSerialUtil.parseObject(rangeStrs, new TypeReference<Map<String, List<MemberCondition>>>() {
                        }, new Feature[0]);
                        Boolean rangeBoolean = false;

                        for (Map.Entry<String, List<MemberCondition>> entry : parseDimRangeMap.entrySet()) {
                            //过滤不使用视图的维度
                            if (View.NoViewDimNums.contains(entry.getKey())) {
                                continue;
                            }
                            for (MemberCondition memberCondition : entry.getValue()) {
                                View view = dimViewMap.get(entry.getKey());
                                //未设置视图的成员取维度的默认视图
                                if (StringUtils.isEmpty(memberCondition.getViewId())) {
                                    if (!rangeBoolean) {
                                        rangeBoolean = true;
                                    }
                                    if (view != null) {
                                        memberCondition.setViewId(String.valueOf(view.getId()));
                                    }
                                } else if (entry.getKey().equalsIgnoreCase(memberCondition.getNumber()) && view != null && view.getId().equals(IDUtils.toLong(memberCondition.getViewId()))) {
                                    //成员为维度本身且视图为默认视图时，替换为该视图的根成员
                                    if (!rangeBoolean) {
                                        rangeBoolean = true;
                                    }
                                    if(dimViewStringMap!=null){
                                        //查找该视图的根成员
                                        Member member = dimViewStringMap.get(IDUtils.toLong(memberCondition.getViewId()));
                                        if (member != null) {
                                            memberCondition.setId(String.valueOf(member.getId()));
                                            memberCondition.setNumber(member.getNumber());
                                            memberCondition.setLongnumber(member.getNumber());
                                        }
                                    }
                                }
                            }
                        }
                        if (rangeBoolean) {
                            updateRangeDimInfo.add(new Object[]{SerializationUtils.toJsonString(parseDimRangeMap), id});
                        }
                    }
                    //解析分析口径
                    //提取勾稽公式成员确定维度和成员的关系
                    List<String> membInfoStrList = new ArrayList<>(10);
                    List<ExamineFormulaInfo> examineFormulaInfos = new ArrayList<>(10);
                    // Only the collected segments are used; each becomes one ExamineFormulaInfo in
                    // mapDimMembNums.
                    findMembInfoStr(membInfoStrList,formulaStr);
                    mapDimMembNums(examineFormulaInfos, membInfoStrList, dimViewMap,xuniMemberMap);
                    // Example: `"Entity|E1">0` with default view V1 for Entity becomes
                    // `"Entity|E1|V1">0` and is queued; an unchanged string is not.
                    String updateFormulaStr = updateFormulaStr(formulaStr, examineFormulaInfos);
                    if (!updateFormulaStr.equals(formulaStr)) {
                        updateFormula.add(new Object[]{updateFormulaStr, id});
                    }


                    List<ExamineFormulaExtend> examineFormulaExtendsOld = null;
                    if (StringUtils.isNotBlank(fformulaextend)){
                        examineFormulaExtendsOld = JsonUtils.readValue(fformulaextend,new com.fasterxml.jackson.core.type.TypeReference<List<ExamineFormulaExtend>>() {});
                        // A matching count of old extensions and segments means the extension is
                        // kept; continue skips only the extension rebuild, since formula and range
                        // updates are already queued.
                        if (examineFormulaInfos.size() == examineFormulaExtendsOld.size()){
                            continue;
                        }
                    }

                    // One extension per segment, carrying the template id as text when the segment
                    // had a template prefix.
                    List<ExamineFormulaExtend> examineFormulaExtends = examineFormulaInfos.stream().map(x -> {
                        ExamineFormulaExtend examineFormulaExtend = new ExamineFormulaExtend();
                        examineFormulaExtend.setSelectDim(x.getSelectDim());
                        if (x.getTemplateId() != null) {
                            examineFormulaExtend.setLinkTemplateId(x.getTemplateId().toString());
                        }
                        examineFormulaExtend.setFormulaShowName(x.getFormulaShowName());
                        return examineFormulaExtend;
                    }).collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(examineFormulaExtends)) {
                        //保存信息
                        updateVariables.add(new Object[]{SerializationUtils.toJsonString(examineFormulaExtends), id});
                    }
                } catch (Exception e) {
                    log.error("ExamineUpgrade is error id:" + id + ":", e);
                }

            }
        }
        String sql1 = "update t_eb_examine set fformulaextend=? where fid=?";
        // True if any of the four batches ran.
        Boolean result = false;
        if (!updateVariables.isEmpty()) {
            DB.executeBatch(BgBaseConstant.epm, sql1, updateVariables);
            result = true;
        }
        String sql2 = "update t_eb_examine set fformula=? where fid=?";
        if (!updateFormula.isEmpty()) {
            DB.executeBatch(BgBaseConstant.epm, sql2, updateFormula);
            result = true;
        }
        String sql3 = "update t_eb_examine set frangediminfo=? where fid=?";
        if (!updateRangeDimInfo.isEmpty()) {
            DB.executeBatch(BgBaseConstant.epm, sql3, updateRangeDimInfo);
            result = true;
        }
        String sql4 = "update t_eb_examine_memberscope set fmemberscope=? where fentryid=?";
        if (!updateGroup.isEmpty()) {
            DB.executeBatch(BgBaseConstant.epm, sql4, updateGroup);
            result = true;
        }
        // Caches are cleared only for models present in viewMap, that is models with at least one
        // source '1' view.
        viewMap.keySet().forEach(x->{
            ExamineServiceImpl.getInstance().clearExamineCache(x);
            ExamineServiceImpl.getInstance().clearExamineGroupCache(x);
        });
        return result;
    }

    /**
     * Replaces each quoted segment by '?' and rebuilds it from examineFormulaInfos, whose order
     * must match the segment order. The segment text gathered in sb is discarded.
     */
    private static String updateFormulaStr(String formulaStr, List<ExamineFormulaInfo> examineFormulaInfos){
        char[] chars = formulaStr.toCharArray();
        StringBuilder sb = new StringBuilder();
        StringBuilder newSb = new StringBuilder();
        for (int i = 0; i < formulaStr.length(); i++) {
            if(chars[i]=='"'){
                newSb.append(markStr);
                i++;
                while((i<formulaStr.length())&&(chars[i]!='"')){
                    sb.append(chars[i]);
                    i++;
                }
                sb.setLength(0);
            }else{
                newSb.append(chars[i]);
            }
        }
        // markStr is swapped for '?' with an escaped regex, since '$' is special in patterns.
        String newformulaStr = newSb.toString().replaceAll("\\$\\$pp\\$\\$", markStr2.toString());
        return reduceFormulaModel2DBStr(newformulaStr, examineFormulaInfos);

    }

    /**
     * 将公式的成员信息从model层转到db层
     * @param formulaStr
     * @param formulaMembs
     * @return
     */
    public static String reduceFormulaModel2DBStr(String formulaStr, List<ExamineFormulaInfo> formulaMembs) {
        // Each '?' takes the next info and is written back as a quoted segment. Example: template
        // 7 with rows (Account, A1, no view) and (Entity, E1, V1) gives
        // "Template|7#Account|A1,Entity|E1|V1" in quotes. More '?' than infos throws
        // IndexOutOfBoundsException.
        int count = 0;
        StringBuilder sb = new StringBuilder();
        char[] chars = formulaStr.toCharArray();
        String membNum = null,dimNum = null,viewNum=null;
        for (int j = 0; j < formulaStr.length(); j++) {
            if(chars[j]==markStr2){
                ExamineFormulaInfo memberInfo = formulaMembs.get(count++);
                sb.append('"');
                if(memberInfo.getTemplateId()!=null) {
                    sb.append("Template").append('|').append(memberInfo.getTemplateId()).append('#');
                }
                for (DynamicInfoCollection.InfoObject dimMemb : memberInfo.getDynamicInfoCollection().getValues()) {
                    membNum = (String) dimMemb.getValueByPropName("number");
                    dimNum = (String) dimMemb.getValueByPropName("dimNum");
                    viewNum = (String) dimMemb.getValueByPropName("viewNum");

                    sb.append(dimNum);
                    sb.append('|');
                    sb.append(membNum);
                    if (StringUtils.isNotEmpty(viewNum)) {
                        sb.append('|');
                        sb.append(viewNum);
                    }
                    sb.append(',');
                }
                // The trailing comma becomes the closing quote; with no rows it overwrites the
                // opening quote or the '#' instead.
                sb.setCharAt(sb.length() - 1, '"');
            }else {
                sb.append(chars[j]);
            }
        }
        return sb.toString();
    }
}
