/*
 * Validates imported combination rows against the target business model and turns the accepted
 * ones into saved objects with quote records. Rows whose dimgrouptype equals
 * DimGroupTypeEnum.NUMBER carry member entries per dimension; every other row is handled as a
 * formula that may reference other combinations by number. selectData runs the pipeline:
 * selRefData sorts the rows and collects referenced numbers, the referenced objects are loaded in
 * batches, readNumberComb handles member rows, and readFormulaComb handles formula rows. Row maps
 * are changed in place, with member, view and dimension numbers replaced by ids. Problems are
 * reported per row through addRowErrorLog, and references are recorded through addQuote.
 */
package kd.epm.eb.business.analyzeReport.impexp.handler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.analysereport.constants.ApplicableObjectEnum;
import kd.epm.eb.common.analysereport.constants.DimGroupTypeEnum;
import kd.epm.eb.common.analysereport.constants.DimMemberTypeEnum;
import kd.epm.eb.common.analysereport.constants.UnitEnum;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.analysereport.pojo.MemberView;
import kd.epm.eb.common.analysereport.pojo.quote.RefDimColInfo;
import kd.epm.eb.common.analysereport.pojo.quote.RefDimStrInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

/**
 * @description: 指标导入
 */
public class CombinationImportHandler extends ARptVarImportHandler {

    /**
     * Entry point for one import batch. The step order matters: selRefData must split the rows and
     * collect every referenced number first, so that the later lookups can fetch all referenced
     * objects at once instead of once per row.
     */
    @Override
    protected void selectData(List<Map<String, Object>> allRowData) {
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Long bizModelId = getBizModelId();
        // Holds the number of every imported row, whether member or formula. It drives both the
        // lookup of existing objects and the check for which of them are already referenced.
        Set<String> allCombNumbers = new HashSet<>(16);
        // 所有指标引用的相关对象的编码
        Map<String, Map<String, Set<String>>> allRefData = new HashMap<>(16);
        // 公式指标的公式节点
        Map<String, List<Map<String, String>>> formulaNodes = new HashMap<>(16);
        // 成员指标数据
        List<Map<String, Object>> numberCombRowData = new LinkedList<>();
        // 公式指标数据
        List<Map<String, Object>> formulaCombRowData = new LinkedList<>();
        // Fills the two row lists, the reference map and the parsed formula nodes in a single
        // pass. The maps are keyed by base data key, then dimension number, then referenced
        // number.
        selRefData(allRowData, numberCombRowData, formulaCombRowData, allRefData, formulaNodes, allCombNumbers);
        // 所有指标引用的相关对象
        Map<String, Map<String, Map<String, DynamicObject>>> refDataObjs = getAllRefObj(allRefData);
        // 获取所有指标
        Map<String, DynamicObject> combObjs = getRefValObjs(VariableTypeEnum.Combination, allCombNumbers);
        // 获取已被引用的目标体系指标
        Set<String> allRefCombNumbers = readRefComb(modelCacheHelper.getModelobj().getId(), bizModelId, allCombNumbers, combObjs);
        // Member rows are read before formula rows. Between the two steps, the objects from
        // getNewObjs are put into combObjs by number, so a formula in this batch can reference a
        // combination created earlier in the same batch.
        BillColGroup colConfig = getColConfig();
        // 业务模型下所有维度
        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(bizModelId);
        // 读取成员指标
        readNumberComb(dimensionList, numberCombRowData, combObjs, allRefCombNumbers, refDataObjs, colConfig);
        // 新建的指标加入指标集合
        getNewObjs().forEach(obj -> combObjs.put(obj.getString("number"), obj));
        // 获取公式指标的指标信息
        readFormulaComb(formulaCombRowData, dimensionList, combObjs, allRefCombNumbers, colConfig, formulaNodes);
        System.out.println("");
    }

    /**
     * 指标引用信息
     *
     * @param allRowData
     * @param numberCombRowData
     * @param formulaCombRowData
     * @param allRefData
     * @param formulaNodes
     * @param allCombNumbers
     */
    private void selRefData(List<Map<String, Object>> allRowData
            , List<Map<String, Object>> numberCombRowData
            , List<Map<String, Object>> formulaCombRowData
            , Map<String, Map<String, Set<String>>> allRefData
            , Map<String, List<Map<String, String>>> formulaNodes
            , Set<String> allCombNumbers) {
        // Splits the rows by dimgrouptype and gathers what they reference. For member rows, only
        // entries whose memberclasstype is eb_periodvariable or eb_dimensionparameter are
        // recorded, keyed by that class and the entry's dimension. For formula rows, every
        // dimGroup node id is recorded under the Combination metadata key with a blank dimension
        // key. A row whose formula is empty still goes to formulaCombRowData but gets no
        // formulaNodes entry, which readFormulaComb later reports as an error.
        for (Map<String, Object> rowData : allRowData) {
            String number = (String) rowData.get("number");
            // Numbers are collected before the type split, so formula rows are also looked up as
            // existing objects.
            allCombNumbers.add(number);
            String type = (String) rowData.get("dimgrouptype");
            // 成员指标:只需要处理维度成员引用
            if (DimGroupTypeEnum.NUMBER.getIndex().equals(type)) {
                List<Map<String, Object>> entryRows = (List<Map<String, Object>>) rowData.get("memberentry");
                if (entryRows != null && entryRows.size() > 0) {
                    for (Map<String, Object> row : entryRows) {
                        String baseDataKey = (String) row.get("memberclasstype");
                        String dimNumber = (String) row.get("dimension");
                        // 判断非成员时：需要进行引用值校验，
                        if ("eb_periodvariable".equals(baseDataKey) || "eb_dimensionparameter".equals(baseDataKey)) {
                            // The nested computeIfAbsent calls create the inner map and set on
                            // first use. A repeated member number under the same dimension is
                            // stored once.
                            allRefData.computeIfAbsent(baseDataKey, key -> new HashMap<>(16))
                                    .computeIfAbsent(dimNumber, key -> new HashSet<>(16))
                                    .add((String) row.get("member"));
                        }
                    }
                }
                // After this, the member row skips the formula handling below.
                numberCombRowData.add(rowData);
                continue;
            }
            // 公式指标
            String formula = (String) rowData.get("formula");
            if (StringUtils.isNotEmpty(formula)) {
                // Parsing yields an ordered list of node maps. readFormulaComb later changes these
                // same maps in place, replacing each dimGroup node's id and name.
                List<Map<String, String>> nodeList = AnalyseReportUtil.getInstance().parseToFrontNodes(formula);
                for (Map<String, String> nodeData : nodeList) {
                    if ("dimGroup".equals(nodeData.get("type"))) {
                        allRefData.computeIfAbsent(VariableTypeEnum.Combination.getMetadata(), key -> new HashMap<>(16))
                                .computeIfAbsent("", key -> new HashSet<>(16))
                                .add(nodeData.get("id"));
                    }
                }
                // Keyed by the row number. If two formula rows share a number, the later parse
                // replaces the earlier one.
                formulaNodes.put(number, nodeList);
            }
            formulaCombRowData.add(rowData);
        }
    }

    /**
     * 获取公式相关数据
     *
     * @param formulaCombRowData
     * @param dimensionList
     * @param combObjs
     * @param refedCombNumbers
     * @param colConfig
     * @param formulaNodes
     */
    private void readFormulaComb(List<Map<String, Object>> formulaCombRowData, List<Dimension> dimensionList, Map<String, DynamicObject> combObjs,
                                 Set<String> refedCombNumbers, BillColGroup colConfig, Map<String, List<Map<String, String>>> formulaNodes) {
        // Resolves each formula row. Every dimGroup node must point to a combination in combObjs
        // whose metricdatatype is numeric and whose dimgrouptype is "1". Each node's number-based
        // id is then replaced with the object id and its name is filled in, and the referenced
        // dimensions are collected into refDimColInfo. If a row fails, all its messages are joined
        // with ";" into one log entry and nothing is saved. Otherwise the object is built, a quote
        // is registered, and the formula strings are produced.
        List<String> errorList = new LinkedList<>();
        AnalyseReportUtil analyseReportUtil = AnalyseReportUtil.getInstance();
        // Dimension numbers in business-model order. getRefDimNumsStr uses them to build the
        // referenced-dimension strings.
        List<String> dimNums = dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        for (Map<String, Object> rowData : formulaCombRowData) {
            // A single list is reused across rows, so it must be cleared here. Without the clear,
            // errors from one row would carry over to the next.
            errorList.clear();
            String number = getNumber(rowData);
            String name = getName(rowData);
            // This is null when the target model has no combination with this number, meaning the
            // row will create a new object.
            DynamicObject cObj = combObjs.get(number);
            // 编码名称必填和非占位符判断
            if (checkNumberAndName(name, number) || checkRepObj(cObj, number, name)) {
                continue;
            }
            List<Map<String, String>> nodeList = formulaNodes.get(number);
            if (nodeList == null) {
                addRowErrorLog(number, name, ResManager.loadKDString("公式配置为空", "CombinationImportHandler_2", "epm-eb-business", new Object[]{}));
                continue;
            }
            // 引用的对象（如维度、维度成员）搜集
            RefDimColInfo refDimColInfo = new RefDimColInfo();
            Set<Long> refDimGroupIds = new HashSet<>(16);
            for (Map<String, String> nodeData : nodeList) {
                if ("dimGroup".equals(nodeData.get("type"))) {
                    String nodeCombNumber = nodeData.get("id");
                    DynamicObject nodeCombObj = combObjs.get(nodeCombNumber);
                    // A missing reference is recorded and the loop goes on, so one row can report
                    // several bad references at once.
                    if (nodeCombObj == null) {
                        errorList.add(ResManager.loadResFormat("引用的指标%1不存在", "CombinationImportHandler_3", "epm-eb-business",
                                new Object[]{nodeCombNumber}));
                        continue;
                    }
                    // 校验引用指标的度量是否是数值类型
                    if (!MetricDataTypeEnum.isNumber(nodeCombObj.getString("metricdatatype"))) {
                        errorList.add(ResManager.loadResFormat("引用的指标%1的度量不是数值类型", "CombinationImportHandler_4", "epm-eb-business",
                                new Object[]{nodeCombNumber}));
                        continue;
                    }
                    //校验数值指标
                    if (!(nodeCombObj.getString("dimgrouptype").equals("1"))) {
                        errorList.add(ResManager.loadResFormat("引用的指标%1不是数值类型", "CombinationImportHandler_15", "epm-eb-business",
                                new Object[]{nodeCombNumber}));
                        continue;
                    }
                    // The node now carries the database id rather than the imported number. Both
                    // the comparison with the stored formula below and parseToFormulaString work
                    // on this id form.
                    nodeData.put("id", nodeCombObj.getString("id"));
                    nodeData.put("name", nodeCombObj.getString("name"));
                    refDimGroupIds.add(nodeCombObj.getLong("id"));
                    analyseReportUtil.selRefDimNumOnObj(nodeCombObj, refDimColInfo);
                }
            }
            // 目标模型已存在，且存在相同编码指标被引用时，判断是否一致
            if (isReplace() && errorList.isEmpty() && cObj != null && refedCombNumbers.contains(number)) {
                if (!cObj.getString("dimgrouptype").equals(rowData.get("dimgrouptype"))) {
                    errorList.add(ResManager.loadKDString("指标已被引用不可更改类型", "CombinationImportHandler_5", "epm-eb-business", new Object[]{}));
                } else {
                    String _formulaStr = cObj.getString("formula");
                    boolean diff = false;
                    if (StringUtils.isNotEmpty(_formulaStr)) {
                        List<Map<String, String>> _nodeList = AnalyseReportUtil.getInstance().parseToFrontNodes(_formulaStr);
                        // Nodes are compared by position using checkMapSame, ignoring "name". For
                        // example, a node {type=dimGroup, id=101, name=A} matches {type=dimGroup,
                        // id=101, name=B}. A different node count, or an empty stored formula,
                        // counts as a difference.
                        if (_nodeList.size() == nodeList.size()) {
                            for (int seq = 0; seq < nodeList.size(); seq++) {
                                if (!checkMapSame(nodeList.get(seq), _nodeList.get(seq), "name")) {
                                    diff = true;
                                    break;
                                }
                            }
                        } else {
                            diff = true;
                        }
                    } else {
                        diff = true;
                    }
                    if (diff) {
                        errorList.add(ResManager.loadKDString("目标业务模型已存在相同编码的指标被引用且公式配置不一致", "CombinationImportHandler_6", "epm-eb-business", new Object[]{}));
                    }
                }
            }

            // 报错，跳过数据
            if (errorList.size() > 0) {
                addRowErrorLog(number, name, String.join(";", errorList));
                continue;
            }
            RefDimStrInfo refDimNumsStr = analyseReportUtil.getRefDimNumsStr(refDimColInfo, dimNums);
            DynamicObject obj2Save = selObj2Save(colConfig, rowData, cObj, refDimNumsStr);
            Long objId = obj2Save.getLong("id");
            // A formula with no combination references still gets one DIMGROUP quote, with 0L in
            // place of the referenced ids. Otherwise one quote lists every referenced combination
            // id in the set.
            if (refDimGroupIds.size() == 0) {
                addQuote(new MemberQuoteDao(getModelId(), 0L, 0L, 0L,
                        MemberTypeEnum.DIMGROUP, MemberQuoteResourceEnum.DimGroup, objId));
            } else {
                // 引用其他指标
                addQuote(new MemberQuoteDao(getModelId(), 0L, 0L, refDimGroupIds,
                        MemberTypeEnum.DIMGROUP, MemberQuoteResourceEnum.DimGroup, objId));
            }
            // 公式详情值赋值
            StringBuilder formulaToShow = new StringBuilder();
            // The Pair of the new object's id and the row name goes to parseToFormulaString. That
            // call returns the stored formula and, as a side effect, fills formulaToShow with the
            // display text.
            String formulaString = analyseReportUtil.parseToFormulaString(nodeList, formulaToShow, new Pair(objId.toString(), name));
            obj2Save.set("formula_show", formulaToShow.toString());
            obj2Save.set("formula", formulaString);
        }
    }

    /**
     * 读取成员指标数据
     *
     * @param dimensionList
     * @param numberCombRowData
     * @param combObjs
     * @param refedCombNumbers
     * @param refDataObjs
     * @param colConfig
     */
    private void readNumberComb(List<Dimension> dimensionList, List<Map<String, Object>> numberCombRowData, Map<String, DynamicObject> combObjs,
                                Set<String> refedCombNumbers, Map<String, Map<String, Map<String, DynamicObject>>> refDataObjs,
                                BillColGroup colConfig) {
        // Resolves member rows. Each row's account and metric are validated first, because the
        // account sets the row's dataset, and that dataset limits which dimensions the entries may
        // use. Each entry is then checked by its dimmembertype. Quotes are gathered in a local
        // list and registered only once the saved object's id is known. Missing dataset dimensions
        // are filled in, and the entries are sorted into business-model dimension order before
        // saving.
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Map<String, String> dimMemberTypeMap = new HashMap<>(16);
        Map<Object, Integer> dimIndexMap = new HashMap<>(16);
        Map<String, Dimension> dimensionMap = new HashMap<>(dimensionList.size());
        AnalyseReportUtil analyseReportUtil = AnalyseReportUtil.getInstance();
        List<String> dimNums = new ArrayList<>(dimensionList.size());
        // For each dimension, the member whose number is the dimension's none-number under its
        // default view. checkAndFillNewDim uses these to fill dimensions on new combinations.
        Map<String, MemberView> allNoneMember = new HashMap<>(dimensionList.size());
        Map<String, Long> defaultViews = modelCacheHelper.getViewsByBusModel(getBizModelId());
        Map<Long, Set<Long>> dataSettDimMap = DatasetServiceHelper.getDataSettDimMap(getBizModelId());
        // The dataset-to-dimension-id map is converted to dimension numbers once here, so each
        // entry check is a plain set lookup by number.
        Map<Long, Set<String>> dataSettDimNumMap = new HashMap<>(dataSettDimMap.size());
        Set<Long> dataSetIds = new HashSet<>(dataSettDimMap.keySet());
        //初始化维度信息
        dimensionList.forEach(dim -> {
            dimensionMap.put(dim.getNumber(), dim);
            Long viewId = defaultViews.get(dim.getNumber());
            // A dimension with no such member gets no allNoneMember entry, and is therefore never
            // auto-filled.
            Member member = dim.getMember(viewId, dim.getNoneNumber());
            if (member != null) {
                allNoneMember.put(dim.getNumber(), new MemberView(member.getId(), viewId));
            }
            dimNums.add(dim.getNumber());
            // Gives each dimension id its position in dimensionList; the current map size serves
            // as the next index. For example, dimensions [A, B, C] get 0, 1 and 2. The sort at the
            // end of each row relies on this, after entries have had their dimension number
            // replaced by its id.
            dimIndexMap.put(dim.getId(), dimIndexMap.size());
        });
        // The business model's view groups, keyed by dimension number and then view number,
        // resolve the dimview codes given in rows and entries.
        DynamicObject bizModelObj = BusinessDataServiceHelper.loadSingleFromCache(getBizModelId(), "eb_businessmodel");
        Map<String, Map<String, Long>> viewNumIdsByBusinessModel = BusinessModelServiceHelper.getViewGroupViewNumIdsByBusinessModel(bizModelObj);
        dataSettDimMap.forEach((dataSetId, dimIdSet) -> {
            Set<String> dimNumbers = new HashSet<>(dimIdSet.size());
            // Dimension ids not found in the model cache are dropped from the dataset's number
            // set.
            dimIdSet.forEach(dimId -> {
                Dimension dimensionObj = modelCacheHelper.getDimension(dimId);
                if (dimensionObj != null) {
                    dimNumbers.add(dimensionObj.getNumber());
                }
            });
            dataSettDimNumMap.put(dataSetId, dimNumbers);
        });
        for (Map<String, Object> rowData : numberCombRowData) {
            // Each row gets its own error list, so the consumers below can add to it and the
            // entries loop can keep adding to the same list.
            List<String> errorList = new LinkedList<>();
            String number = (String) rowData.get("number");
            String name = (String) rowData.get("name");
            DynamicObject cObj = combObjs.get(number);
            // 编码名称必填和非占位符判断
            if (checkNumberAndName(name, number) || checkRepObj(cObj, number, name)) {
                continue;
            }
            List<MemberQuoteDao> quoteDaoList = new LinkedList<>();
            // 科目和度量，方便下面数据集判断
            // 科目check
            validateMember(modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber()), (String) rowData.get("account")
                    , viewNumIdsByBusinessModel, rowData, errorList, quoteDaoList, dataSetIds, member -> {
                        rowData.put("account", member.getId());
                        rowData.put("dataset", member.getDatasetId());
                    });
            // 度量成员check
            validateMember(modelCacheHelper.getDimension(SysDimensionEnum.Metric.getNumber()), (String) rowData.get("metric")
                    , viewNumIdsByBusinessModel, rowData, errorList, quoteDaoList, dataSetIds, member -> {
                        // A non-numeric metric member is accepted only when suitobject equals the
                        // Self applicable object index. Otherwise the metric is kept as a number
                        // and an error is recorded.
                        if (!(MetricDataTypeEnum.isNumber(member.getDatatype()) || ApplicableObjectEnum.Self.getIndex().equals(rowData.get("suitobject")))) {
                            errorList.add(ResManager.loadKDString("目标体系相同编码的度量为非数值类型，适用对象非“自身”时，不能使用非数值度量成员", "CombinationImportHandler_17", "epm-eb-business", new Object[]{}));
                        } else {
                            rowData.put("metricdatatype", member.getDatatype());
                            // A currency metric with no unit given defaults to the TEN_THOUSAND
                            // unit.
                            if (MetricDataTypeEnum.CURRENCY.getIndex().equals(member.getDatatype())
                                    && StringUtils.isEmpty((String) rowData.get("unit"))) {
                                rowData.put("unit", String.valueOf(UnitEnum.TEN_THOUSAND.getUnit()));
                            }
                            rowData.put("metric", member.getId());
                        }
                    });
            List<Map<String, Object>> entryRows = (List<Map<String, Object>>) rowData.get("memberentry");
            RefDimColInfo dimColInfo = new RefDimColInfo();
            // Rows without member entries go no further: nothing is saved or quoted for them.
            if (entryRows == null || entryRows.size() <= 0) {
                continue;
            }
            Object datasetId = rowData.get("dataset");
            dimMemberTypeMap.clear();
            for (Map<String, Object> row : entryRows) {
                String dimNumber = (String) row.get("dimension");
                Dimension dimension = dimensionMap.get(dimNumber);
                // The dataset membership check applies only when the account step stored a Long
                // dataset id. If account resolution failed, dataset is not a Long and only the
                // dimension's existence is checked. For example, with dataset 5 covering {Entity,
                // Account}, an entry for Period is rejected.
                if (dimension == null || (datasetId instanceof Long && !dataSettDimNumMap.getOrDefault(datasetId, new HashSet<>()).contains(dimNumber))) {
                    errorList.add(ResManager.loadResFormat("目标数据集不存在指标引用的%1维度","CombinationImportHandler_7", "epm-eb-business",
                            new Object[]{dimNumber}));
                    continue;
                }
                // From here on, the entry's dimension field holds the id. The sort below and the
                // rows added by checkAndFillNewDim both rely on this.
                row.put("dimension", dimension.getId());
                // 此处得到了指标有哪些维度引用了
                String memberType = (String) row.get("dimmembertype");
                // Records each referenced dimension and its member type. validateSameSetting
                // compares these with the existing object, and checkAndFillNewDim uses the keys to
                // decide which dimensions to skip.
                dimMemberTypeMap.put(dimNumber, memberType);
                String baseDataKey = (String) row.get("memberclasstype");
                String memberNumber = (String) row.get("member");
                if (DimMemberTypeEnum.MEMBER.getIndex().equals(memberType)) {
                    // Calls the String/refDataObjs overload, which handles period variables and
                    // otherwise delegates to the member check.
                    validateMember(dimension, memberNumber, viewNumIdsByBusinessModel, row, errorList, quoteDaoList, baseDataKey, refDataObjs);
                    continue;
                }
                if (DimMemberTypeEnum.FUNCTION.getIndex().equals(memberType)) {
                    // Function-type entries need no lookup. Only the dimension is recorded for the
                    // referenced-dimension string.
                    dimColInfo.getRefFunctionDims().add(dimNumber);
                    continue;
                }
                if (DimMemberTypeEnum.PARAM.getIndex().equals(memberType)) {
                    dimColInfo.getRefParamDims().add(dimNumber);
                    Long paramId = validateParam(baseDataKey, dimension, refDataObjs, memberNumber, errorList, quoteDaoList);
                    if (paramId != null) {
                        // If validateParam returns null, the member keeps its imported value, and
                        // any error has already been added to errorList.
                        row.put("member", paramId);
                    }
                }
            }
            // Must run after the entries loop, because it reads the completed dimMemberTypeMap.
            validateSameSetting(errorList, cObj, refedCombNumbers, number, rowData, dimMemberTypeMap);

            if (errorList.size() > 0) {
                addRowErrorLog(number, name, String.join(";", errorList));
                continue;
            }
            // 补充数据集中未配置的维度
            checkAndFillNewDim(cObj, rowData, entryRows, dimensionMap, dataSettDimNumMap, allNoneMember, dimMemberTypeMap.keySet());
            // 按维度顺序排列分录
            entryRows.sort(Comparator.comparing(row -> dimIndexMap.getOrDefault(row.get("dimension"), 0)));
            RefDimStrInfo refDimNumsStr = analyseReportUtil.getRefDimNumsStr(dimColInfo, dimNums);
            DynamicObject obj2Save = selObj2Save(colConfig, rowData, cObj, refDimNumsStr);
            // Member combinations never store a formula, so both formula fields are blanked. This
            // also clears any formula left on a replaced object.
            obj2Save.set("formula_show", "");
            obj2Save.set("formula", "");
            Long objId = obj2Save.getLong("id");
            // The quotes were built with 0L for model and resource. They are completed with the
            // model id and the saved object's id before being handed to addQuote.
            quoteDaoList.forEach(qObj -> {
                qObj.setModelId(getModelId());
                qObj.setResourceId(objId);
                addQuote(qObj);
            });
        }
    }

    /**
     * 按数据集补充指标未配置的维度：指标已存在时取其原有配置，否则取维度的空成员
     *
     * @param cObj
     * @param rowData
     * @param entryRows
     * @param dimensionMap
     * @param dataSettDimNumMap
     * @param allNoneMember
     * @param refDimNumSet
     */
    private void checkAndFillNewDim(DynamicObject cObj, Map<String, Object> rowData, List<Map<String, Object>> entryRows,
                                    Map<String, Dimension> dimensionMap, Map<Long, Set<String>> dataSettDimNumMap,
                                    Map<String, MemberView> allNoneMember, Set<String> refDimNumSet) {
        // A null or unknown dataset finds no dimension set, and nothing is added. Each added entry
        // uses the same keys as imported entries, with ids already resolved.
        Long datasetId = (Long) rowData.get("dataset");
        Set<String> datasetRefDimNumbers = dataSettDimNumMap.get(datasetId);

        // 无数据集维度信息时无需补充
        if (datasetRefDimNumbers != null) {
            // 已存在
            if (cObj != null) {
                // 检测维度
                DynamicObjectCollection memberEntry = cObj.getDynamicObjectCollection("memberentry");
                if (memberEntry != null) {
                    // For an existing combination, its stored entries are copied for dataset
                    // dimensions that the import leaves out, so the previous setting survives an
                    // update. Stored entries outside the dataset are not copied.
                    for (DynamicObject row : memberEntry) {
                        String dimNumber = row.getString("dimension.number");
                        if (datasetRefDimNumbers.contains(dimNumber) && !refDimNumSet.contains(dimNumber)) {
                            Map<String, Object> memberRow = new HashMap<>(4);
                            memberRow.put("dimmembertype", row.getString("dimmembertype"));

                            memberRow.put("member", row.getLong("member.id"));

                            memberRow.put("dimview", row.getLong("dimview.id"));
                            memberRow.put("memberclasstype", row.getString("memberclasstype"));
                            memberRow.put("dimension", row.getLong("dimension.id"));
                            entryRows.add(memberRow);
                        }

                    }
                }
            } else {
                // For a new combination, every dataset dimension not covered by the import gets
                // its none member under the default view, with dimmembertype "1". That is the same
                // value validateSameSetting accepts for dimensions absent on one side.
                for (String dimNum : datasetRefDimNumbers) {
                    if (!refDimNumSet.contains(dimNum)) {
                        MemberView memberView = allNoneMember.get(dimNum);
                        if (memberView != null) {
                            Dimension dimension = dimensionMap.get(dimNum);
                            if (dimension != null) {
                                Map<String, Object> memberRow = new HashMap<>(4);
                                memberRow.put("dimmembertype", "1");
                                memberRow.put("member", memberView.getMemberId());
                                memberRow.put("dimview", memberView.getViewId());

                                memberRow.put("memberclasstype", dimension.getMemberModel());
                                memberRow.put("dimension", dimension.getId());
                                entryRows.add(memberRow);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks a referenced existing combination in replace mode, and only when the row has no
     * errors yet. The dimgrouptype must be unchanged. For each stored entry, the imported
     * dimmembertype must match; if the import omits that dimension, the stored type must be "1".
     * Each imported dimension missing from the stored entries must have type "1". The
     * metricdatatype must also match. For example, stored {Entity:"1", Period:"2"} against
     * imported {Entity:"1"} fails, because Period's stored type is not "1".
     */
    private void validateSameSetting(List<String> errorList, DynamicObject cObj, Set<String> refedCombNumbers, String number,
                                     Map<String, Object> rowData, Map<String, String> dimMemberTypeMap) {
        if (errorList.isEmpty() && cObj != null) {
            if (isReplace() && refedCombNumbers.contains(number)) {
                if (cObj.getString("dimgrouptype").equals(rowData.get("dimgrouptype"))) {
                    DynamicObjectCollection memberEntry = cObj.getDynamicObjectCollection("memberentry");
                    boolean hasError = false;
                    Set<String> nowDimSet = new HashSet<>(memberEntry.size());
                    for (DynamicObject row : memberEntry) {
                        String _dimNumber = row.getString("dimension.number");
                        String _dimMemberType = row.getString("dimmembertype");
                        String dimMemberType = dimMemberTypeMap.get(_dimNumber);
                        nowDimSet.add(_dimNumber);
                        // A missing imported type is tolerated only when the stored type is "1". A
                        // present imported type must equal the stored one exactly.
                        if ((dimMemberType == null && !"1".equals(_dimMemberType))
                                || (dimMemberType != null && !dimMemberType.equals(_dimMemberType))) {
                            hasError = true;
                            break;
                        }
                    }
                    if (!hasError) {
                        for (Map.Entry<String, String> entry : dimMemberTypeMap.entrySet()) {
                            if (!nowDimSet.contains(entry.getKey()) && !"1".equals(entry.getValue())) {
                                hasError = true;
                                break;
                            }
                        }
                    }
                    // metricdatatype was written into rowData by the metric consumer, so this
                    // compares the stored type with the resolved member's type.
                    if (hasError || !cObj.getString("metricdatatype").equals(rowData.get("metricdatatype"))) {
                        errorList.add(ResManager.loadKDString("目标业务模型已存在相同编码的指标被引用且与当前配置不一致", "CombinationImportHandler_9", "epm-eb-business", new Object[]{}));
                    }
                } else {
                    errorList.add(ResManager.loadKDString("指标已被引用不可更改类型", "CombinationImportHandler_5", "epm-eb-business", new Object[]{}));
                }
            }
        }
    }

    /**
     * 校验指标引用的维度参数
     *
     * @param baseDataKey
     * @param dimension
     * @param refDataObjs
     * @param memberNumber
     * @param errorList
     * @param quoteDaoList
     * @return 维度参数id，仅处理预算期间维度
     */
    private Long validateParam(String baseDataKey, Dimension dimension, Map<String, Map<String, Map<String, DynamicObject>>> refDataObjs,
                               String memberNumber, List<String> errorList, List<MemberQuoteDao> quoteDaoList) {
        // Resolves a dimension parameter only when all three hold: the member number is non-empty,
        // the class is eb_dimensionparameter, and the dimension is BudgetPeriod. In every other
        // case it returns null without adding an error. The getOrDefault chain returns null, not
        // an exception, when nothing was loaded for that class or dimension.
        Long memberId = null;
        String dimNumber = dimension.getNumber();
        String dimName = dimension.getName();
        if (StringUtils.isNotEmpty(memberNumber) && "eb_dimensionparameter".equals(baseDataKey) &&
                SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
            DynamicObject refDataObj = refDataObjs.getOrDefault(baseDataKey, new HashMap<>(16))
                    .getOrDefault(dimNumber, new HashMap<>(16))
                    .get(memberNumber);
            // The loaded parameter must belong to this dimension. A parameter found by number but
            // tied to another dimension counts as missing.
            if (refDataObj == null || !dimNumber.equals(refDataObj.getString("dimension.number"))) {
                errorList.add(ResManager.loadResFormat("目标业务模型不存在指标引用的%1维度参数"
                        , "CombinationImportHandler_10", "epm-eb-business"
                        , new Object[]{memberNumber + dimName}));
            } else {
                memberId = refDataObj.getLong("id");
                // The quote's model and resource ids stay 0L until readNumberComb completes them
                // after saving.
                quoteDaoList.add(new MemberQuoteDao(0L, 0L, 0L, memberId
                        , MemberTypeEnum.DIMENSIONPARAM, MemberQuoteResourceEnum.DimGroup, 0L));
            }
        }
        return memberId;
    }


    /**
     * 校验成员类型的维度引用：成员变量(eb_periodvariable)校验引用对象，其它按维度成员校验
     *
     * @param dimension
     * @param memberNumber
     * @param viewNumIdsByBusinessModel
     * @param row
     * @param errorList
     * @param quoteList
     * @param baseDataKey
     * @param refDataObjs
     */
    private void validateMember(Dimension dimension, String memberNumber, Map<String, Map<String, Long>> viewNumIdsByBusinessModel
            , Map<String, Object> row, List<String> errorList, List<MemberQuoteDao> quoteList
            , String baseDataKey, Map<String, Map<String, Map<String, DynamicObject>>> refDataObjs) {
        //校验引用的成员变量(存在编码eb_periodvariable)
        String dimName = dimension.getName();
        // Period variables are looked up among the batch-loaded objects by class, dimension and
        // number, and must belong to this dimension. A match replaces the entry's member with the
        // variable id and adds a VARIABLE quote. Every other class goes to the Member-based
        // overload, with null for the dataset set and a consumer that stores the member id.
        String dimNumber = dimension.getNumber();
        if ("eb_periodvariable".equals(baseDataKey)) {
            DynamicObject refDataObj = refDataObjs.getOrDefault(baseDataKey, new HashMap<>(16))
                    .getOrDefault(dimension.getNumber(), new HashMap<>(16))
                    .get(memberNumber);

            if (refDataObj == null || !dimNumber.equals(refDataObj.getString("dimension.number"))) {
                errorList.add(ResManager.loadResFormat("目标业务模型不存在指标引用的%1成员变量"
                        , "CombinationImportHandler_11", "epm-eb-business"
                        , new Object[]{memberNumber + dimName}));

            } else {
                Long memberId = refDataObj.getLong("id");
                quoteList.add(new MemberQuoteDao(0L, 0L, dimension.getId(), memberId
                        , MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.DimGroup, 0L));

                row.put("member", memberId);
            }
            //成员
        } else {
            validateMember(dimension, memberNumber, viewNumIdsByBusinessModel, row, errorList, quoteList, null, member -> {
                row.put("member", member.getId());
            });
        }
    }

    /**
     * @param dimension
     * @param memberNumber
     * @param viewNumIdsByBusinessModel
     * @param row
     * @param errorList
     * @param quoteList
     * @param dataSetIds                业务模型下的数据集，科目成员须属于其中
     * @param memberConsumer            成员校验通过后的处理
     */
    private void validateMember(Dimension dimension, String memberNumber, Map<String, Map<String, Long>> viewNumIdsByBusinessModel
            , Map<String, Object> row, List<String> errorList, List<MemberQuoteDao> quoteList
            , Set<Long> dataSetIds, Consumer<Member> memberConsumer) {
        // Finds the member under the row's view when the business model defines views for the
        // dimension, and under no view otherwise. A view code not defined in the business model is
        // an error, and the member is then not looked up. An absent view code looks up with a null
        // view id. Once found, the member passes through the account dataset check, then the
        // consumer, and then gets a MEMBER quote. The quote is added only if errorList is still
        // empty, including errors the consumer just added.
        Map<String, Long> viewNumIdMapOnBizModel = viewNumIdsByBusinessModel.get(dimension.getNumber());
        Member member = null;
        String dimName = dimension.getName();
        String dimNumber = dimension.getNumber();
        if (viewNumIdMapOnBizModel != null) {
            String view = (String) row.get("dimview");
            Long viewId = viewNumIdMapOnBizModel.get(view);
            //配置的视图编码在业务模型下不存在
            if (viewId == null && view != null) {
                errorList.add(ResManager.loadResFormat("目标业务模型不存在指标引用的%1维度视图"
                        , "CombinationImportHandler_12", "epm-eb-business"
                        , new Object[]{view + dimName}));
            } else {
                member = dimension.getMember(viewId, memberNumber);
                if (view != null) {
                    // The row's view code is replaced by its id only when a code was given, so an
                    // absent view stays absent.
                    row.put("dimview", viewId);
                }
                if (member == null) {
                    errorList.add(ResManager.loadResFormat("目标业务模型%1维度%2视图不存在指标引用的%3成员"
                            , "CombinationImportHandler_16", "epm-eb-business"
                            , new Object[]{dimName, view, memberNumber}));

                } else if (IDUtils.isNotNull(viewId)) {
                    // A VIEW quote is added even when the member step below ends up failing. It is
                    // still dropped with the rest of the list if the row is rejected.
                    quoteList.add(new MemberQuoteDao(0L, 0L, dimension.getId(), viewId
                            , MemberTypeEnum.VIEW, MemberQuoteResourceEnum.DimGroup, 0L));
                }
            }
            //无视图则不指定视图编码
        } else {
            member = dimension.getMember(null, memberNumber);
            if (member == null) {
                errorList.add(ResManager.loadResFormat("目标业务模型不存在指标引用的%1成员"
                        , "CombinationImportHandler_13", "epm-eb-business"
                        , new Object[]{memberNumber + dimName}));
            }
        }
        if (member != null) {
            // The dataset check applies only to the Account dimension.
            if (SysDimensionEnum.Account.getNumber().equals(dimNumber) && !dataSetIds.contains(member.getDatasetId())) {
                errorList.add(ResManager.loadResFormat("指标引用的%1科目成员关联的数据集不配"
                        , "CombinationImportHandler_14", "epm-eb-business"
                        , new Object[]{memberNumber}));
            } else {
                memberConsumer.accept(member);
                if (errorList.isEmpty()) {
                    Long memberId = member.getId();
                    Long datasetId = member.getDatasetId();
                    // A member with no dataset is quoted with dataset 0L.
                    if (datasetId == null) {
                        datasetId = 0L;
                    }
                    quoteList.add(new MemberQuoteDao(0L, datasetId, dimension.getId(), memberId
                            , MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.DimGroup, 0L));
                }
            }
        }
    }

    /**
     * 验证公式节点相关信息是否相同相等
     *
     * @param sourceMap
     * @param targetMap
     * @param ignoreKey
     * @return
     */
    private boolean checkMapSame(Map<String, String> sourceMap, Map<String, String> targetMap, String ignoreKey) {
        // Two maps match when they have the same size and every key other than ignoreKey has an
        // equal value in the target, compared with StringUtils.equals. Since the sizes must match,
        // an extra key on either side makes them differ, even if that key is ignoreKey.
        boolean same = true;
        if (sourceMap.size() == targetMap.size()) {
            for (Map.Entry<String, String> entry : sourceMap.entrySet()) {
                if (!entry.getKey().equals(ignoreKey) && !StringUtils.equals(entry.getValue(), targetMap.get(entry.getKey()))) {
                    same = false;
                    break;
                }
            }
        } else {
            same = false;
        }
        return same;
    }

    /**
     * 获取已被引用的指标编码
     *
     * @param modelId
     * @param bizModelId
     * @param targetNumbers
     * @param combObjs
     * @return
     */
    private Set<String> readRefComb(Long modelId, Long bizModelId, Set<String> targetNumbers, Map<String, DynamicObject> combObjs) {
        // Only numbers that already exist in combObjs are checked. Their ids are sent in one
        // CheckQuote query as DIMGROUP members, and each id it returns is mapped back to its
        // number. New numbers therefore never count as referenced.
        Set<String> result = new HashSet<>(16);
        Map<Long, String> targetIdNumberMap = new HashMap<>(targetNumbers.size());
        targetNumbers.forEach(num -> {
            DynamicObject object = combObjs.get(num);
            if (object != null) {
                targetIdNumberMap.put(object.getLong("id"), num);
            }
        });
        CheckQuote checkQuote = new CheckQuote(modelId, 0L, targetIdNumberMap.keySet(), MemberTypeEnum.DIMGROUP);
        Set<Long> ref = MemberQuote.get().checkQuote(checkQuote);
        ref.forEach(id -> result.add(targetIdNumberMap.get(id)));
        return result;
    }

    private void addChangeTypeViewInfo(Dimension changeTypeDim, Map<String, Long> dimViewIdMap, Map<Long, Map<String, Long>> allAnalyseView) {
        if (changeTypeDim == null) {
            return;
        }
        QFBuilder qb = new QFBuilder();
        qb.add("model", "=", getModelId());
        qb.add("dimension", "=", changeTypeDim.getId());
        DynamicObjectCollection viewObj = QueryServiceHelper.query("eb_dimensionview", "id,number,source", qb.toArrays());
        if (viewObj != null) {
            Map<String, Long> refViewInfo = new HashMap<>(viewObj.size());
            for (DynamicObject obj : viewObj) {
                String number = obj.getString("number");
                Long id = obj.getLong("id");
                refViewInfo.put(number, id);
                if ("1".equals(obj.getString("source"))) {
                    allAnalyseView.put(id, refViewInfo);
                    dimViewIdMap.put(changeTypeDim.getNumber(), id);
                }
            }
        }
    }

}
