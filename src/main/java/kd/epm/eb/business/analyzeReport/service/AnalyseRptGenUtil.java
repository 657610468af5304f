/*
 * Builds and fills analysis report documents from a report template. getSaveDataTmpBase prepares
 * the report record for saving, either updating the existing one or creating a new one with its
 * variable entry rows. getVarDims reads the template's variable selections, looks up each
 * variable's definition to collect the dimension numbers it refers to, and fills in each
 * variable's number and name. It then caches the enriched list in the page cache. replaceVar later
 * evaluates the variables against the chosen dimension members and writes the results into the
 * WebOffice control as bookmark texts, tables and a regenerated document for report sections. It
 * collects any error messages in a caller-supplied list.
 */
package kd.epm.eb.business.analyzeReport.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.model.WebOfficeMark;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.epm.eb.business.word.TableConvert;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.analysereport.AnalyseWebOfficeVarEntity;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.analysereport.pojo.AnalyseRptEntity;
import kd.epm.eb.common.analysereport.pojo.MemberView;
import kd.epm.eb.common.analysereport.pojo.VarParams;
import kd.epm.eb.common.analysereport.pojo.VarValues;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupResult;
import kd.epm.eb.common.analysereport.pojo.functions.FunctionResult;
import kd.epm.eb.common.analysereport.pojo.functions.FunctionStrResult;
import kd.epm.eb.common.analysereport.pojo.functions.FunctionTableResult;
import kd.epm.eb.common.analysereport.pojo.quote.RefDimColInfo;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.Counter;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogSignHelper;
import kd.epm.eb.common.utils.UploadUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.var.ReportVarUtil;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * Stateless apart from the static logger, so the single shared instance can serve all callers;
 * obtain it through getInstance.
 */
public class AnalyseRptGenUtil {
    private static final Log log;

    /**
     * Holder class: its static initializer runs only when getInstance first touches it, which
     * gives lazy, thread-safe creation of the singleton through class-initialization rules.
     */
    private static class InnerClass {
        private static AnalyseRptGenUtil instance;

        static {
            instance = new AnalyseRptGenUtil();
        }
    }

    public static AnalyseRptGenUtil getInstance() {
        return AnalyseRptGenUtil.InnerClass.instance;
    }

    /**
     * Private so the holder's instance is the only one.
     */
    private AnalyseRptGenUtil() {
    }

    /**
     * Returns a collection with exactly one report object and does not persist it; the caller
     * saves it. The existing record is found by the entity's file id, which also serves as the new
     * record's primary key, so repeated saves of one report hit the same row.
     */
    public Collection<DynamicObject> getSaveDataTmpBase(
            AnalyseRptEntity rptTemp, String dimJson) {
        Collection<DynamicObject> needSaveRpts = new ArrayList(16);
        // Existing report: only the name, modifier, modify date and dimension JSON are refreshed;
        // model, template, creator and variable entry rows stay as stored.
        if (QueryServiceHelper.exists(
                "eb_analysereport",
                rptTemp.getFileId())) {
            DynamicObject load = BusinessDataServiceHelper.loadSingle(
                    rptTemp.getFileId(),
                    "eb_analysereport");

            // The report name arrives as a JSON object of language code to text; each entry
            // becomes one item of the multilingual name.
            Map<String, String> rptName = JSONUtils.parse(
                    rptTemp.getRptName(), HashMap.class);
            ILocaleString langName = new LocaleString();
            for (Map.Entry<String, String> entry : rptName
                    .entrySet()) {
                langName.setItem(entry.getKey(), entry.getValue());
            }
            load.set("name", langName);

            load.set("modifier", UserUtils.getUserId());
            load.set("modifydate", TimeServiceHelper.now());
            load.set("dimsjson", dimJson);

            needSaveRpts.add(load);
        } else {
            // New report: the id is set explicitly from the file id rather than generated, so a
            // later call finds this record through the exists check above.
            DynamicObject varObj = BusinessDataServiceHelper
                    .newDynamicObject("eb_analysereport");
            varObj.set("id", rptTemp.getFileId());
            varObj.set("number", rptTemp.getRptNumber());

            Map<String, String> rptName = JSONUtils.parse(
                    rptTemp.getRptName(), HashMap.class);
            ILocaleString langName = new LocaleString();
            for (Map.Entry<String, String> entry : rptName
                    .entrySet()) {
                langName.setItem(entry.getKey(), entry.getValue());
            }
            varObj.set("name", langName);
            varObj.set("model", rptTemp.getRptTemp().getModelid());
            varObj.set("rpttemp", rptTemp.getRptTemp().getId()); // 分析报告模板
            varObj.set("dimsjson", dimJson); // json数据
            varObj.set("creater", UserUtils.getUserId());
            varObj.set("createdate", getCurrentTime());
            varObj.set("modifier", UserUtils.getUserId());
            varObj.set("modifydate", getCurrentTime());

            DynamicObjectCollection varEntryRows = varObj
                    .getDynamicObjectCollection("varentryentity");
            // Fills the new object's variable entry collection in place from the entity's member
            // variable info, resolving members through the model cache of the entity's model id.
            AnalyseReportUtil.getInstance().buildVarEntryRows(
                    rptTemp.getMemberVarInfo(), varEntryRows,
                    ModelCacheContext.getOrCreate(rptTemp.getModelId()));
            needSaveRpts.add(varObj);
        }

        return needSaveRpts;
    }

    /**
     * Wall-clock time of this JVM, used only for the new-record branch; the update branch takes
     * the time from TimeServiceHelper instead.
     */
    private Date getCurrentTime() {
        return Convert.toDate(System.currentTimeMillis());
    }

    /**
     * Result is the union of dimension numbers referenced by all variables placed on the report's
     * template; as a side effect the page cache key "varSelInfos" receives the variables with
     * names filled in.
     */
    public Set<String> getVarDims(AnalyseRptEntity rptTemp, AbstractFormPlugin plugin) {
        Set<String> returns = new HashSet<>(16);

        Collection<AnalyseWebOfficeVarEntity> varIds = getVarIds(
                rptTemp.getRptTemp().getId(), plugin);
        returns = getDimFromVars(varIds, plugin);
        return returns;
    }

    /**
     * Each lookup below handles one variable type, adds the dimension numbers its definitions
     * reference, and writes number and name back onto the matching entities.
     */
    private Set<String> getDimFromVars(Collection<AnalyseWebOfficeVarEntity> refVarInfo,
                                       AbstractFormPlugin plugin) {
        Set<String> refParamDimNums = new HashSet<>(16);
        // An empty selection returns an empty set and leaves the page cache untouched, so any
        // earlier "varSelInfos" value stays.
        if (refVarInfo == null || refVarInfo.size() == 0) {
            return refParamDimNums;
        }

        selDimFromDimComb(refVarInfo, refParamDimNums);
        getDimFromConds(refVarInfo, refParamDimNums);
        selDimFromDimParas(refVarInfo, refParamDimNums);
        selDimFromFunction(refVarInfo, refParamDimNums);
        getRptSectionRefParamDim(refVarInfo, refParamDimNums);
        // Cached after all lookups have run so the serialized entities already carry their numbers
        // and names.
        plugin.getPageCache().put("varSelInfos",
                SerializationUtils.serializeToBase64(refVarInfo));
        return refParamDimNums;
    }

    /**
     * Report-section variables: their referenced dimensions are stored as one comma-separated
     * string per section definition.
     */
    private void getRptSectionRefParamDim(Collection<AnalyseWebOfficeVarEntity> refVarInfo,
                                          Set<String> refDimNumbers) {
        Map<Long, List<AnalyseWebOfficeVarEntity>> sectionMap = new HashMap<>(16);
        // Grouped by id because several bookmarks can point at the same section definition, and
        // each of those entities must get the name.
        refVarInfo.forEach(varEntity -> {
            if (VariableTypeEnum.RptSection.getNumber().equals(
                    varEntity.getVarType()))
                sectionMap.computeIfAbsent(varEntity.getId(), key -> new ArrayList<>())
                        .add(varEntity);
        });
        if (sectionMap.isEmpty()) {
            return;
        }
        // One query for all section ids, against the metadata entity named by the RptSection type.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                VariableTypeEnum.RptSection.getMetadata(),
                "id,refparamdimnums,number,name", new QFilter("id", "in",
                        sectionMap.keySet()).toArray());
        dynamicObjects.forEach(obj -> {
            // 设置到引用维度对象中
            List<AnalyseWebOfficeVarEntity> varEntityList = sectionMap
                    .get(obj.getLong("id"));
            // A returned id always came from the filter, but the null check keeps the lookup from
            // failing if the map and result ever disagree.
            if (varEntityList != null) {
                String name = obj.getString("name");
                String number = obj.getString("number");
                varEntityList.forEach(varEntity -> {
                    varEntity.setNumber(number);
                    varEntity.setName(name);
                });
            }
            // 设置到要返回的集合中
            for (String dimNum : obj.getString(
                    "refparamdimnums").split(",")) {
                // Empty pieces are skipped, so "Entity,,Period," yields only Entity and Period.
                if (StringUtils.isNotEmpty(dimNum))
                    refDimNumbers.add(dimNum);
            }
        });
    }

    /**
     * Applies the consumer to every entity whose type matches ignoring case; a null collection
     * does nothing.
     */
    private void matchVarFromVarObj(Collection<AnalyseWebOfficeVarEntity> varEntities,
                                    String varType,
                                    Consumer<AnalyseWebOfficeVarEntity> varEntityConsumer) {
        if (varEntities == null) {
            return;
        }
        for (AnalyseWebOfficeVarEntity obj : varEntities) {
            if (varType.equalsIgnoreCase(obj.getVarType())) {
                varEntityConsumer.accept(obj);
            }
        }
    }

    /**
     * A set, so two bookmarks on the same variable yield one id and one database lookup.
     */
    private Set<Long> getVarIdsFromVarObj(
            Collection<AnalyseWebOfficeVarEntity> varEntities, String varType) {
        Set<Long> returns = new HashSet<>(16);
        matchVarFromVarObj(varEntities, varType,
                varEntity -> returns.add(varEntity.getId()));
        return returns;
    }

    /**
     * Condition variables: reads each judge condition's referenced dimensions and copies its
     * number and name onto the entities with that id.
     */
    private void getDimFromConds(
            Collection<AnalyseWebOfficeVarEntity> varIds,
            Set<String> refParamDimNums) {
        Set<Long> dimConds = getVarIdsFromVarObj(varIds,
                VariableTypeEnum.Condition.getNumber());

        if (CollectionUtils.isEmpty(dimConds)) {
            return;
        }

        QFilter filter = new QFilter("id", "in", dimConds);
        String selectFields = "id,number,name,refparamdimnums";

        AnalyseReportUtil reportUtil = AnalyseReportUtil
                .getInstance();
        // The DataSet is closed by try-with-resources even if parsing a row throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                this.getClass().getName(),
                "eb_judgecondition", selectFields,
                new QFilter[]{filter}, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();

                // The stored reference string is turned into dimension numbers by
                // AnalyseReportUtil rather than a plain split.
                refParamDimNums.addAll(reportUtil.parserRefDimNums(
                        row.getString("refparamdimnums")));

                for (AnalyseWebOfficeVarEntity obj : varIds) {
                    // compareTo compares the Long values; == on two boxed Long objects would
                    // compare references and miss equal ids outside the small cached range.
                    if (row.getLong("id").compareTo(
                            obj.getId()) == 0) {
                        obj.setNumber(row.getString("number"));
                        obj.setName(row.getString("name"));
                    }
                }

            }
        }
    }

    /**
     * Dimension-combination variables: same pattern as conditions, reading
     * eb_dimcombinationentity.
     */
    private void selDimFromDimComb(
            Collection<AnalyseWebOfficeVarEntity> refVarInfo,
            Set<String> refParamDimNums) {
        Set<Long> dimCombs = getVarIdsFromVarObj(refVarInfo,
                VariableTypeEnum.Combination.getNumber());

        if (CollectionUtils.isEmpty(dimCombs)) {
            return;
        }

        QFilter filter = new QFilter("id", "in", dimCombs);
        String selectFields = "number,name,id,refparamdimnums";

        AnalyseReportUtil reportUtil = AnalyseReportUtil
                .getInstance();

        try (DataSet ds = QueryServiceHelper.queryDataSet(
                this.getClass().getName(),
                "eb_dimcombinationentity",
                selectFields, new QFilter[]{filter}, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // 设置到要返回的集合中
                refParamDimNums.addAll(reportUtil.parserRefDimNums(
                        row.getString("refparamdimnums")));

                // Linear scan per row, so the cost is rows times entities; each entity whose id
                // matches is updated.
                for (AnalyseWebOfficeVarEntity obj : refVarInfo) {
                    if (row.getLong("id").compareTo(
                            obj.getId()) == 0) {
                        obj.setNumber(row.getString("number"));
                        obj.setName(row.getString("name"));
                    }
                }

            }
        }
    }

    /**
     * Dimension-parameter variables each bind to one dimension, so the dimension's number is read
     * through the reference field instead of a stored list.
     */
    private void selDimFromDimParas(
            Collection<AnalyseWebOfficeVarEntity> varIds,
            Set<String> refParamDimNums) {
        Set<Long> dimParas = getVarIdsFromVarObj(varIds,
                VariableTypeEnum.Parameter.getNumber());

        if (CollectionUtils.isEmpty(dimParas)) {
            return;
        }

        QFilter filter = new QFilter("id", "in", dimParas);
        String selectFields = "dimension.number,id,number,name";
        try (
                DataSet ds = QueryServiceHelper.queryDataSet(
                        this.getClass().getName(),
                        "eb_dimensionparameter",
                        selectFields, new QFilter[]{filter}, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // A parameter row with no dimension would add null to the set.
                refParamDimNums.add(row.getString("dimension.number"));

                for (AnalyseWebOfficeVarEntity obj : varIds) {
                    if (row.getLong("id").compareTo(
                            obj.getId()) == 0) {
                        obj.setNumber(row.getString("number"));
                        obj.setName(row.getString("name"));
                    }
                }
            }
        }
    }

    /**
     * Function variables: their dimensions and display names are computed by AnalyseReportUtil,
     * not read from one column.
     */
    private void selDimFromFunction(Collection<AnalyseWebOfficeVarEntity> varIds,
                                    Set<String> refParamDimNums) {
        Set<Long> functionIds = getVarIdsFromVarObj(varIds,
                VariableTypeEnum.Function.getNumber());

        if (CollectionUtils.isEmpty(functionIds)) {
            return;
        }

        RefDimColInfo refDimColInfo = new RefDimColInfo();
        //计算出来的编码和名称缓存起来
        Map<Long, Pair<String, String>> numNameSel=new HashMap<>(functionIds.size());
        // Fills refDimColInfo with the referenced dimensions and numNameSel with id to (number,
        // name) pairs in one pass over the function ids.
        AnalyseReportUtil.getInstance().selRefDimNums(refDimColInfo,
                functionIds, VariableTypeEnum.Function.getMetadata(),
                numNameSel);
        // Entities without an entry in numNameSel keep their current number and name.
        varIds.forEach(entity -> {
            Pair<String, String> numName = numNameSel.get(entity.getId());
            if (numName != null) {
                entity.setNumber(numName.p1);
                entity.setName(numName.p2);
            }
        });
        // 设置到要返回的集合中
        refParamDimNums.addAll(refDimColInfo.getRefParamDims());

    }

    /**
     * Loads the template's variable selections straight from the table through the "epm" route;
     * only id, bookmark key and type are set here, and number and name stay empty until the
     * lookups above run.
     */
    private Collection<AnalyseWebOfficeVarEntity> getVarIds(Long tmpId, AbstractFormPlugin plugin) {
        Collection<AnalyseWebOfficeVarEntity> returns = new ArrayList<>(16);
        // Bound parameter, so the template id is never spliced into the SQL text.
        String sql = "select fvartype,fvarid,fvarkey from t_eb_analysevarsel where frpttempid = ?";
        try (DataSet ds = DB.queryDataSet("getVarIds", new DBRoute("epm"), sql,
                new Object[]{tmpId})) {
            while (ds.hasNext()) {
                Row row = ds.next();
                AnalyseWebOfficeVarEntity obj = new AnalyseWebOfficeVarEntity();
                obj.setId(row.getLong("fvarid"));
                obj.setVarKey(row.getString("fvarkey"));
                obj.setVarType(row.getString("fvartype"));
                returns.add(obj);
            }
        }

        return returns;
    }

    /**
     * Collects the ids of every variable type and hands them, with the page members, to
     * AnalyseRptVarExecUtil in one VarParams; returns null when there are no variables.
     */
    private VarValues execRptVar(String wordFieldUrl,
                                 Collection<AnalyseWebOfficeVarEntity> varInfos,
                                 Map<String, MemberView> varDimValues, Long modelId,
                                 Long bizModelId, Map<String, MemberView> memberVarInfoMap) {
        VarValues values = null;
        // 维度成员编码去掉!后面的
        Map<String, MemberView> varDimNumber = new HashMap<>(
                varDimValues.size());
        // The copied map keeps each view id but cuts the member number at the first "!", so
        // "Q1!Period" becomes "Q1".
        varDimValues.forEach((dimkey, valueNumber) -> {
            MemberView view = varDimNumber.put(dimkey, new MemberView(getNumber(valueNumber.getMemberNumber()), valueNumber.getViewId()));
        });

        // Returns null here, which replaceVar treats as no values: no bookmarks are written and no
        // errors are added.
        if (varInfos == null || varInfos.size() == 0) {
            return values;
        }
        // 处理各种变量类型
        // 条件
        Set<Long> conditionsId = getVarIdsFromVarObj(varInfos,
                VariableTypeEnum.Condition.getNumber());
        // 维度组合
        Set<Long> dimGroupsId = getVarIdsFromVarObj(varInfos,
                VariableTypeEnum.Combination.getNumber());

        // 维度参数
        Set<Long> paramsId = getVarIdsFromVarObj(varInfos,
                VariableTypeEnum.Parameter.getNumber());

        // 函数
        Set<Long> functionsId = getVarIdsFromVarObj(
                varInfos,
                VariableTypeEnum.Function.getNumber());

        // 报表段
        Set<Long> rptSectionsId = getVarIdsFromVarObj(
                varInfos,
                VariableTypeEnum.RptSection.getNumber());

        // Report-section ids travel with the rest, so the executor returns their sheets in the
        // same VarValues as the text values.
        VarParams varParams = new VarParams();
        varParams.setParamIds(paramsId);
        varParams.setFunctionIds(functionsId);
        varParams.setConditionIds(conditionsId);
        varParams.setDimMemberGroupIds(dimGroupsId);
        varParams.setModelId(modelId);
        varParams.setBizModelId(bizModelId);
        varParams.setPageDimMembers(varDimNumber);
        varParams.setWordFieldUrl(wordFieldUrl);
        varParams.setRptSectionIds(rptSectionsId);
        varParams.setMemberVarInfoMap(memberVarInfoMap);

        values = AnalyseRptVarExecUtil.executeVars(varParams);
        return values;
    }

    /**
     * Keeps the text before the first "!", or the whole text when there is none; "A!B!C" gives
     * "A".
     */
    private String getNumber(String memberNumber) {
        if (memberNumber.contains("!")) {
            return memberNumber.split("!")[0];
        }
        return memberNumber;
    }

    /**
     * Entry point for filling a report: evaluates the variables and pushes results to the
     * WebOffice control, appending messages to errorInfo. Nothing happens when bookmarks are empty
     * or variables or page members are null.
     */
    public void replaceVar(String wordUrl, List<String> errorInfo, Set<String> bookmarks,
                           AnalyseRptEntity templateData, Collection<AnalyseWebOfficeVarEntity> varInfos,
                           Map<String, MemberView> paramDimValues,
                           Map<String, MemberView> dimMemberVarValInfo, WebOffice webOffice) {
        if (null == bookmarks || bookmarks.isEmpty()) {
            return;
        }
        if (varInfos == null) {
            return;
        }
        if (paramDimValues == null) {
            return;
        }
        // 处理变量值
        VarValues varValues = execRptVar(wordUrl, varInfos, paramDimValues,
                templateData.getModelId(), templateData.getRptTemp()
                        .getBizModelid(), dimMemberVarValInfo);

        // 页面word的变量替换
        upVarVal2Word(wordUrl, errorInfo, varInfos, bookmarks, webOffice, varValues,
                templateData);

        // 各种错误信息
        if (varValues != null) {
            // Executor errors are appended after the per-bookmark errors from the write step.
            errorInfo.addAll(varValues.getErrorInfo());

            // Must run after the word update: the logging clears the report-section sheets in
            // varValues, which the update consumes.
            logVarReplaceInfo(varInfos, bookmarks, varValues, templateData);
        }
    }

    public String checkMemberVarValInfo(Long modelId,
                                        Map<String, MemberView> membVarValInfo,
                                        Map<Long, Set<Long>> dimGroupVarInfos) {
        String errorInfo = null;
        if (!dimGroupVarInfos.isEmpty()) {
            StringBuilder noValVarNames = new StringBuilder();

            // All group ids merged into one set so each variable definition is loaded once.
            Set<Long> allVarIds = new HashSet<Long>();
            dimGroupVarInfos.values().forEach(allVarIds::addAll);

            // Ids with no loaded definition are absent from this map and are skipped below without
            // an error.
            Map<Long, BasedataPojo> varObjs = new HashMap<Long, BasedataPojo>(allVarIds.size());
            for (DynamicObject obj : BusinessDataServiceHelper.load(
                    "eb_periodvariable", "id,number,name,grouptype",
                    new QFilter("id", "in", allVarIds).toArray())) {
                varObjs.put(obj.getLong("id"), new BasedataPojo(obj.getLong("id"),
                        obj.getString("name"), obj.getString("number")));
            }

            // A base year value enables the derivation; without it varMap stays empty and every
            // missing variable is reported.
            MemberView baseYearVal = membVarValInfo.get("@BaseY");
            Map<String, String> varMap = new HashMap<String, String>(1);
            if (baseYearVal != null) {
                varMap.put("BaseY!BaseY", baseYearVal.getMemberNumber());
            }


            // The same variable listed in two groups is checked twice, and if still unset its name
            // is appended twice.
            dimGroupVarInfos.values().forEach(varIds -> {
                varIds.forEach(varId -> {
                    BasedataPojo varObj = varObjs.get(varId);
                    if (varObj != null) {
                        // Variables are matched against the supplied values by number, not id.
                        if (!membVarValInfo.containsKey(varObj.getNumber())) {
                            // Only numbers starting with "@NextY", "@LastY" or "@BaseY." are
                            // computed from the base year; any other missing variable is an error.
                            if (varMap.size() > 0 && getInstance().isOffsetYearVar(varObj.getNumber())) {
                                String varVal = ReportVarUtil.getVarValueNoError(modelId,
                                        varObj.getNumber(), varMap, SysDimensionEnum.BudgetPeriod
                                                .getNumber());
                                if (varVal != null) {
                                    // Storing the derived value also means a second occurrence of
                                    // this variable finds it and is not recomputed.
                                    membVarValInfo.put(varObj.getNumber(), new MemberView(varVal, null));
                                } else {
                                    noValVarNames.append(varObj.getName()).append(
                                            ',');
                                }
                            } else {
                                noValVarNames.append(varObj.getName()).append(
                                        ',');
                            }
                        }
                    }
                });
            });

            // Removes the trailing comma: "A,B," becomes "A,B" before formatting.
            if (noValVarNames.length() > 0) {
                noValVarNames.setLength(noValVarNames.length() - 1);
                errorInfo = ResManager.loadResFormat("变量“%1”未赋值。", "AnalyseRptGenUtil_3", "epm-eb-formplugin",
	                 		new Object[] { noValVarNames.toString() });
            }
        }
        return errorInfo;
    }

    /**
     * Dumps inputs and results only when the "VarReplaceInfo" sign is enabled for the
     * "AnalyseRptReplaceVar" log group.
     */
    private void logVarReplaceInfo(Collection<AnalyseWebOfficeVarEntity> varInfos,
                                   Collection<String> bookmarks, VarValues varValues,
                                   AnalyseRptEntity templateData) {
        Set<String> signs = LogSignHelper
                .getLogSignByGropNum("AnalyseRptReplaceVar");
        // With the sign off, nothing is logged and varValues is left unchanged.
        if (signs.contains("VarReplaceInfo")) {
            CommonServiceHelper.handleLog(log, "VarReplace-varInfos",
                    SerializationUtils.toJsonString(varInfos));
            CommonServiceHelper.handleLog(log, "VarReplace-bookmarks",
                    SerializationUtils.toJsonString(bookmarks));
            CommonServiceHelper.handleLog(log,
                    "VarReplace-varValues-rptSectionSize",
                    SerializationUtils.toJsonString(varValues
                            .getRptSectionsData().keySet()));
            // Only the section ids are logged; the sheet map is then emptied so the POI sheets are
            // not serialized, which also discards them from the caller's varValues.
            varValues.getRptSectionsData().clear();
            CommonServiceHelper.handleLog(log, "VarReplace-varValues",
                    SerializationUtils.toJsonString(varValues));
            CommonServiceHelper.handleLog(log, "VarReplace-templateData",
                    SerializationUtils.toJsonString(templateData));
        }
    }

    /**
     * 把变量的值更新到word中
     */
    private void upVarVal2Word(String wordFieldUrl, List<String> errInfo,
                               Collection<AnalyseWebOfficeVarEntity> varInfos, Set<String> bookmarks,
                               WebOffice webOffice, VarValues varValues, AnalyseRptEntity templateData) {
        // Nothing is written when there are no values, no variables or no control; errors for
        // unknown bookmarks are then not reported either.
        if (varValues == null || varInfos == null || webOffice == null) {
            return;
        }
        doLog(" doReplace" + ".bookmarks:" + bookmarks.toString());
        // Collectors.toMap throws IllegalStateException on a duplicate key, so each bookmark key
        // must belong to at most one variable entity; entities without a key are dropped first.
        Map<String, AnalyseWebOfficeVarEntity> varEntityMap = varInfos.stream().filter(varEntity ->
                varEntity.getVarKey() != null).collect(Collectors.toMap(AnalyseWebOfficeVarEntity::getVarKey, entity -> entity));
        List<WebOfficeMark> marks = new ArrayList<WebOfficeMark>(16);
        Map<String, String[][]> tablesData = new HashMap<String, String[][]>(16);
        String rptNumber = templateData.getRptNumber();
        // Text and table values are only gathered in this loop; they are sent to the control after
        // the report-section document has been handled.
        for (String mark : bookmarks) {
            if (StringUtils.isEmpty(mark)) {
                doLog(" doReplace mark skip is null:" + mark);
                continue;
            }

            AnalyseWebOfficeVarEntity obj = varEntityMap.get(mark);
            // An unknown bookmark gets an error message and is set to a single space, so its
            // placeholder is cleared.
            if (!checkVarExist(obj, mark, errInfo, rptNumber)) {
                addErrorVarInfo(mark, marks);
                continue;
            }

            // 根据各种类型处理
            String varType = obj.getVarType();

            VariableTypeEnum variableTypeEnum = VariableTypeEnum.getVariableTypeByNumber(varType);
            // Report-section bookmarks fall to the default branch; they are handled together after
            // the loop because they replace the whole document file.
            switch (variableTypeEnum) {
                case Function:
                    doReplaceFunction(varValues, obj, mark, errInfo, rptNumber,
                            marks, tablesData);
                    break;
                case Condition:
                    doReplaceCondition(varValues, obj, mark, errInfo, rptNumber,
                            marks);
                    break;
                case Combination:
                    doReplaceDimGroup(varValues, obj, mark, errInfo, rptNumber,
                            marks);
                    break;
                case Parameter:
                    doReplaceDimParam(varValues, obj, mark, errInfo, rptNumber,
                            marks);
                    break;
                default:
                    break;
            }
        }

        // Returns a temporary URL of a rebuilt document when at least one section bookmark is
        // present, otherwise null.
        String newFieldUrl = doReplaceRptSection(bookmarks, varValues.getRptSectionsData(),
                wordFieldUrl, templateData, varInfos);

        // Reopening loads the rebuilt file before the table and bookmark edits below are issued to
        // the control.
        if (newFieldUrl != null) {
            webOffice.open(newFieldUrl);
        }
        // Each entry adds one table at the bookmark named by its key, using the function's rows.
        if (tablesData.size() > 0) {
            tablesData.forEach(webOffice::addTable);
        }

        // All text replacements go to the control in one call.
        if (!marks.isEmpty()) {
            webOffice.modifyMarks(marks);
        }
    }

    /**
     * Rebuilds the document file with each section bookmark's sheet inserted as a table and saves
     * it to the temporary file cache; returns its URL, or null when no section bookmark is in use.
     */
    private String doReplaceRptSection(Set<String> bookmarks, Map<Long,
            Sheet> allSheet, String wordFieldUrl, AnalyseRptEntity rptData,
                                       Collection<AnalyseWebOfficeVarEntity> varInfos) {
        String result = null;
        Map<String, Sheet> markKeyTableMap = new HashMap<String, Sheet>(allSheet.size());
        Map<String, String> markKeyNameMap = new HashMap<String, String>(16);
        Counter counter = new Counter();
        // Every section bookmark gets an "@name@" entry, but only those with a sheet get a table,
        // so sections without data still have their placeholder name passed to TableConvert.
        matchVarFromVarObj(varInfos, VariableTypeEnum.RptSection.getNumber(), varEntity -> {
            if (bookmarks.contains(varEntity.getVarKey())) {
                markKeyNameMap.put(varEntity.getVarKey(), "@" + varEntity.getName() + "@");
                Sheet sheet = allSheet.get(varEntity.getId());
                if (sheet != null) {
                    markKeyTableMap.put(varEntity.getVarKey(), sheet);
                }
                counter.addOne();
            }
        });
        // The counter counts matched bookmarks, not sheets, so a section bookmark without data
        // still forces a rebuild.
        if (counter.getSize() == 0) {
            return null;
        }
        // A null URL with section bookmarks present is a business error, since there is no file to
        // rebuild.
        if (wordFieldUrl == null) {
            log.info("wordFieldUrl null");
            throw new KDBizException(ResManager.loadKDString("报告文件读取失败", "AnalyseRptGenUtil_4", "epm-eb-business"));
        }
        // The source stream, the POI document and the output buffer are all closed even on
        // failure.
        try (InputStream fileInputStream = UploadUtil.getFileInputStream(wordFieldUrl);
             XWPFDocument doc = new XWPFDocument(fileInputStream);
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            TableConvert.replaceTable(doc, markKeyTableMap, markKeyNameMap);
            TempFileCache tfc = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // Cache lifetime in seconds: 10 * 60 = 600, so the rebuilt file is kept for ten
            // minutes.
            int timeout = 10 * 60;
            // The file name uses the report name in the current language, falling back to the
            // "GLang" entry when that language has none.
            Map<String, String> rptName = JSONUtils.parse(rptData.getRptName(), HashMap.class);
            String name = rptName.get(Lang.get().toString());
            if (name == null) {
                name = rptName.get("GLang");
            }
            // For name "Sales" and number "R01" this encodes "Sales(R01).docx" as UTF-8 URL text.
            String utf8FileName = URLEncoder.encode(name + "(" + rptData.getRptNumber() + ").docx", "utf-8");
            String tenantId = RequestContext.get().getTenantId();
            String accountId = RequestContext.get().getAccountId();
            // The path is built for the eb_analysereport attachment of this report's file id,
            // under the current tenant and account.
            String path = FileNameUtils.getAttachmentFileName(tenantId, accountId, "epm",
                    "eb_analysereport", rptData.getFileId(), utf8FileName);
            // The whole document is buffered in memory and re-read as a stream for the cache.
            doc.write(outputStream);
            try (InputStream finalInputStream = new ByteArrayInputStream(outputStream.toByteArray())) {
                result = tfc.saveAsFullUrl(path, finalInputStream, timeout);
            }
        } catch (Exception e) {
            // Any failure, including I/O and a KDBizException raised inside the try, is logged and
            // rethrown as a KDBizException carrying only the message.
            log.error(e);
            throw new KDBizException(e.getMessage());
        }
        return result;
    }

    /**
     * A single space rather than empty text is written for bookmarks with no variable.
     */
    private void addErrorVarInfo(String mark, List<WebOfficeMark> marks) {
        marks.add(new WebOfficeMark(mark, " "));
    }

    /**
     * Treats null, and for strings also empty text, as missing; adds a message naming the variable
     * type and name and returns false. Non-string values such as function results are only checked
     * for null.
     */
    private boolean checkVarHasVal(Object varVal, AnalyseWebOfficeVarEntity obj, String mark, List<String> errInfo, String rptNumber) {
        if (varVal == null || varVal instanceof String && StringUtils.isEmpty((String) varVal)) {
            doLog(StringUtils.join(" doReplace var has not value,rpt: ", rptNumber, " || mark:",
                    mark, ",id:", obj.getId()));
            errInfo.add(ResManager.loadResFormat("类型为 %1 的变量  %2 赋值为空。",
                    "AnalyseRptGenUtil_2", "epm-eb-formplugin",
                    new Object[]{VariableTypeEnum.getVariableTypeByNumber(obj.getVarType()).getName(), obj.getName()}));
            return false;
        }
        return true;
    }

    /**
     * A null entity means the bookmark has no variable on the template; adds an error with the
     * bookmark name and returns false.
     */
    private boolean checkVarExist(AnalyseWebOfficeVarEntity obj, String mark, List<String> errInfo, String rptNumber) {
        if (obj == null) {
            doLog(StringUtils.join(" doReplace mark isnot exist,rpt: ", rptNumber, " || mark:",
                    mark));
            errInfo.add(ResManager.loadResFormat("模板上不存在标签“%1”。", "AnalyseRptGenUtil_1", "epm-eb-formplugin",
                    new Object[]{mark}));
            return false;
        }
        return true;
    }

    /**
     * Combination values are looked up by variable id; a missing result becomes null, which
     * doReplaceText reports.
     */
    private void doReplaceDimGroup(VarValues varValues,
                                   AnalyseWebOfficeVarEntity obj, String mark, List<String> errInfo,
                                   String rptNumber, List<WebOfficeMark> marks) {
        DimGroupResult varVal = varValues.getMemberGroupVals()
                .get(obj.getId());
        String varValStr = varVal == null ? null : varVal.getShowResult();
        doReplaceText(varValStr, obj, mark, errInfo, rptNumber, marks);
    }

    /**
     * Table results go to tablesData keyed by the bookmark; string results become bookmark text. A
     * missing result only records an error, so unlike text variables no blank mark is written.
     */
    private void doReplaceFunction(VarValues varValues,
                                   AnalyseWebOfficeVarEntity obj, String mark, List<String> errInfo,
                                   String rptNumber, List<WebOfficeMark> marks,
                                   Map<String, String[][]> tablesData) {
        FunctionResult functionResult = varValues.getFunctionVals().get(obj.getId());
        if (checkVarHasVal(functionResult, obj, mark, errInfo, rptNumber)) {
            // Result types other than table and string produce no output.
            if (functionResult instanceof FunctionTableResult) {
                List<String[]> dataList2Show = ((FunctionTableResult) functionResult).getTableRows();
                String tableKey = mark;
                // The list is copied into an array of the same length; the row arrays themselves
                // are shared, not copied.
                String[][] tableData = new String[dataList2Show.size()][];
                int index = 0;
                for (String[] rowVals : dataList2Show) {
                    tableData[index] = rowVals;
                    index++;
                }

                tablesData.put(tableKey, tableData);
            } else if (functionResult instanceof FunctionStrResult) {
                // An empty string here also records an error and writes empty text.
                doReplaceText(((FunctionStrResult) functionResult).getShowStr(), obj, mark, errInfo, rptNumber, marks);
            }
        }
    }

    /**
     * Condition values are stored as ready text keyed by variable id.
     */
    private void doReplaceCondition(VarValues varValues,
                                    AnalyseWebOfficeVarEntity obj, String mark, List<String> errInfo,
                                    String rptNumber, List<WebOfficeMark> marks) {

        String varVal = varValues.getConditionVals().get(obj.getId());
        doReplaceText(varVal, obj, mark, errInfo, rptNumber, marks);
    }

    /**
     * Parameter values are stored as ready text keyed by variable id.
     */
    private void doReplaceDimParam(VarValues varValues,
                                   AnalyseWebOfficeVarEntity obj, String mark, List<String> errInfo,
                                   String rptNumber, List<WebOfficeMark> marks) {
        String varVal = varValues.getParamVals().get(obj.getId());
        doReplaceText(varVal, obj, mark, errInfo, rptNumber, marks);
    }

    /**
     * Always adds a mark for the bookmark, so a placeholder is cleared even when the value is
     * missing.
     */
    private void doReplaceText(String varVal, AnalyseWebOfficeVarEntity obj,
                               String mark, List<String> errInfo, String rptNumber,
                               List<WebOfficeMark> marks) {
        if (!checkVarHasVal(varVal, obj, mark, errInfo, rptNumber)) {
            // The error was already recorded by the check; empty text replaces the missing value
            // so the bookmark is still written.
            varVal = "";
        }
        doLog(StringUtils.join(" doReplace rpt: ", rptNumber, " || mark:", mark, " || varName: ", obj.getName(),
                " || varNumber: ", obj.getNumber(), " || value: ", varVal));
        marks.add(new WebOfficeMark(mark, varVal));
    }

    /**
     * Routes through AnalyzeRptWebOfficeCommon with this class's logger.
     */
    private void doLog(String info) {
        AnalyzeRptWebOfficeCommon.doLog(info, log);
    }

    static {
        // Initializes the logger used by every method of the class.
        log = LogFactory.getLog(AnalyseRptGenUtil.class);
    }

    public boolean isOffsetYearVar(String varNumber) {
        return varNumber != null && (varNumber.startsWith("@NextY") || varNumber.startsWith("@LastY") || varNumber.startsWith("@BaseY."));
    }
}
