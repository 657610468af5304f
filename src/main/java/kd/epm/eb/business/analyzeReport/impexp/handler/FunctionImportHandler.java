/*
 * Imports analysis-report order-function variables from spreadsheet rows into a target business
 * model. selectData runs three phases in order under a thread-bound import context. First,
 * selRefInfo parses each row's step data and turns referenced field numbers into context indexes,
 * then batch-loads existing and referenced objects by number. Next, validateDataAndBuildObj checks
 * each function's member filter, sort way and show layout against the target model's dimensions,
 * views, combinations and conditions, rewriting index references to target ids before queuing the
 * row for save. Last, selOtherInfo fills derived columns on every queued object and collects
 * member quote records. The number-keyed OrderFunction map is shared by all three phases and is
 * mutated in place.
 */
package kd.epm.eb.business.analyzeReport.impexp.handler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.business.analyzeReport.service.AnalyseRptFuncUtil;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.common.analysereport.constants.FieldTypeEnum;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.analysereport.pojo.VarImportContext;
import kd.epm.eb.common.analysereport.pojo.condition.Condition;
import kd.epm.eb.common.analysereport.pojo.condition.JudgeCondition;
import kd.epm.eb.common.analysereport.pojo.functions.OrderFunction;
import kd.epm.eb.common.analysereport.pojo.functions.steps.FieldLayout;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberFilter;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberInfo;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberRange;
import kd.epm.eb.common.analysereport.pojo.functions.steps.ShowLayout;
import kd.epm.eb.common.analysereport.pojo.functions.steps.SortWay;
import kd.epm.eb.common.analysereport.pojo.quote.RefDimColInfo;
import kd.epm.eb.common.analysereport.pojo.quote.RefDimStrInfo;
import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * Import handler for function variables; parent-class helpers such as getImportContext,
 * selObj2Save, getNewObjs and getUpdateObjs supply the shared import state.
 */
public class FunctionImportHandler extends ARptVarImportHandler {

    /**
     * The three phases must run in this order. selRefInfo fills allRefObj and functionData,
     * validation queues objects through selObj2Save, and selOtherInfo reads those queued objects.
     * The context is removed in finally so it is cleared even when a phase throws.
     */
    @Override
    protected void selectData(List<Map<String, Object>> allRowData) {
        // create ,check and save obj
        CommonUtils.putVarImportContext(this.getImportContext());
        try {
            // sel ref info
            Map<String/*model*/, Map<String/*number*/, DynamicObject>> allRefObj = new HashMap<>(16);
            // Keyed by the row's number; if two rows share a number, the later row's parsed
            // function replaces the earlier one.
            Map<String/*number*/, OrderFunction> functionData = new HashMap<>(16);
            selRefInfo(allRowData, allRefObj, functionData);

            // validate data and build obj data
            validateDataAndBuildObj(allRowData, allRefObj, functionData);

            // sel other info
            selOtherInfo(allRefObj, functionData);
        } finally {
            CommonUtils.removeVarImportContext();
        }
    }

    private void selRefInfo(List<Map<String, Object>> allRowData, Map<String, Map<String, DynamicObject>> allRefObj, Map<String, OrderFunction> functionData) {

        // prepare ref data
        Map<String, Set<String>> refDataNumbers = new HashMap<>(16);
        VarImportContext importContext = this.getImportContext();
        for (Map<String, Object> rowData : allRowData) {
            String number = (String) rowData.get("number");
            String stepStr = (String) rowData.get("allstepdata_tag");
            // Each row needs its own instance because the map keeps it and later checks rewrite
            // its step objects in place.
            OrderFunction function = new OrderFunction(); // must new
            function.setStepData(stepStr);
            // replace field number
            ShowLayout showLayout = function.getShowLayout();
            showLayout.getFieldLayoutList().forEach(fieldLayout -> {
                String fieldType = fieldLayout.getFieldType();
                String fieldValNumber = fieldLayout.getShowField();
                // Only dimension-group and condition fields are registered with the context; their
                // show field becomes the returned value as a string, which checkShowLayout later
                // parses as a Long index. Other field types keep their value unchanged.
                if (FieldTypeEnum.DIMGROUP.getValue().equals(fieldType)) {
                    fieldValNumber = String.valueOf(importContext.putFieldNumber(VariableTypeEnum.Combination.getMetadata(), fieldValNumber));
                } else if (FieldTypeEnum.CONDITION.getValue().equals(fieldType)) {
                    fieldValNumber = String.valueOf(importContext.putFieldNumber(VariableTypeEnum.Condition.getMetadata(), fieldValNumber));
                }
                fieldLayout.setShowField(fieldValNumber);
            });

            // put
            functionData.put(number, function);
            // Registering row numbers under Function metadata makes the batch load return existing
            // functions with the same number, which validation treats as objects to replace.
            refDataNumbers.computeIfAbsent(VariableTypeEnum.Function.getMetadata(), key -> new HashSet<>(16)).add(number);
        }

        // put add index data
        Map<String/*model*/, Map<Long/*index*/, String/*ref number*/>> indexNumberMap = importContext.getIndexNumberMap();
        // Adds every referenced number from the context's index maps (combinations, conditions,
        // views and so on) so that all referenced objects are loaded in one batch.
        indexNumberMap.forEach((entryKey, indexNumbMap) -> refDataNumbers.computeIfAbsent(entryKey, key -> new HashSet<>(16)).addAll(indexNumbMap.values()));

        // The result is keyed by metadata, then by number, which is how validateDataAndBuildObj
        // and selOtherInfo look objects up.
        allRefObj.putAll(getAllRefObject(refDataNumbers));

    }

    private void validateDataAndBuildObj(List<Map<String, Object>> allRowData, Map<String, Map<String, DynamicObject>> allRefObj,
                                         Map<String, OrderFunction> functionData) {

        // Validation runs per row against the target business model; the first failing check logs
        // one error and the row is not saved.
        Long bizModelId = this.getBizModelId();

        // 业务模型下的维度配置
        List<Dimension> dimensionList = this.getModelCacheHelper().getDimensionListByBusModel(bizModelId);
        // 业务模型的视图配置
        DynamicObject bizModelObj = BusinessDataServiceHelper.loadSingleFromCache(getBizModelId(), "eb_businessmodel");
        // Maps dimension number to a view-number-to-id map; checkMemberFilter uses it to translate
        // a source view into the target model's view.
        Map<String, Map<String, Long>> viewNumIdsByBusinessModel = BusinessModelServiceHelper.getViewGroupViewNumIdsByBusinessModel(bizModelObj);

        // 维度映射
        Map<String, Dimension> dimensionMap = dimensionList.stream().collect(Collectors.toMap(BaseCache::getNumber, d -> d));

        // 维度组中使用的维度
        Set<String> refDimNums = new HashSet<>(16);

        // 目标业务模型构建的函数参数维度组中包含的维度
        Set<String> dimNumsOnFuncDimGroup = AnalyseRptFuncUtil.getDimNumsOnFuncDimGroup(bizModelId);

        // 列配置
        BillColGroup colConfig = this.getColConfig();

        // 引用数据
        Map<String, DynamicObject> refFunctionObj = allRefObj.getOrDefault(VariableTypeEnum.Function.getMetadata(), new HashMap<>(16));
        // getOrDefault yields an empty map when nothing of that type was loaded, so any reference
        // of that type resolves to null and reports "does not exist".
        Map<String, DynamicObject> refCombObjs = allRefObj.getOrDefault(VariableTypeEnum.Combination.getMetadata(), new HashMap<>(16));
        Map<String, DynamicObject> refConditionObjs = allRefObj.getOrDefault(VariableTypeEnum.Condition.getMetadata(), new HashMap<>(16));

        for (Map<String, Object> rowData : allRowData) {
            // 清空维度集合
            refDimNums.clear();

            String number = this.getNumber(rowData);
            String name = this.getName(rowData);

            // 是否需要更新的值
            DynamicObject functionObj = refFunctionObj.get(number);

            // 名称编码数据校验
            if (this.checkNumberAndName(name, number)) {
                // Rows failing the name and number check are skipped before their step data is
                // examined.
                continue;
            }

            // 是否需要进行替换
            if (this.checkRepObj(functionObj, number, name)) {
                // checkRepObj receives the existing function with this number (or null), and a
                // true result skips the row.
                continue;
            }

            // 对象集合
            OrderFunction function = functionData.get(number);
            String errorInfo;

            // 检查过滤条件区-----
            errorInfo = this.checkMemberFilter(function.getMemberFilter(), dimensionMap, viewNumIdsByBusinessModel, dimNumsOnFuncDimGroup, refDimNums, refCombObjs);
            if (errorInfo != null) {
                this.addRowErrorLog(number, name, errorInfo);
                continue;
            }

            // 检查排序方式
            errorInfo = this.checkSortWay(function.getSortWay(), refDimNums, refCombObjs);
            if (errorInfo != null) {
                this.addRowErrorLog(number, name, errorInfo);
                continue;
            }

            // 检查展示方式
            errorInfo = this.checkShowLayout(function.getShowLayout(), refConditionObjs, refCombObjs, refDimNums);
            if (errorInfo != null) {
                this.addRowErrorLog(number, name, errorInfo);
                continue;
            }

            // functionObj is the existing function or null; the parent class decides from it
            // whether the row becomes an update or a new object.
            this.selObj2Save(colConfig, rowData, functionObj, null);
        }
    }

    /**
     * Runs only after validation, because only rows that passed are in getUpdateObjs and
     * getNewObjs. The functionData lookup relies on those objects carrying the same numbers as the
     * rows.
     */
    private void selOtherInfo(Map<String, Map<String, DynamicObject>> allRefObj, Map<String, OrderFunction> functionData) {
        List<DynamicObject> allFunctionObjs = new LinkedList<>();
        allFunctionObjs.addAll(this.getUpdateObjs());
        allFunctionObjs.addAll(this.getNewObjs());
        if (allFunctionObjs.size() > 0) {
            Map<String, DynamicObject> refCombObjs = allRefObj.getOrDefault(VariableTypeEnum.Combination.getMetadata(), new HashMap<>(16));
            Map<String, DynamicObject> refConditionObjs = allRefObj.getOrDefault(VariableTypeEnum.Condition.getMetadata(), new HashMap<>(16));
            List<String> dimNums = this.getModelCacheHelper().getDimensionListByBusModel(this.getBizModelId()).stream().map(BaseCache::getNumber).collect(Collectors.toList());
            AnalyseReportUtil analyseReportUtil = AnalyseReportUtil.getInstance();
            List<MemberQuoteDao> memberQuoteList = new LinkedList<>();

            // Re-keys loaded combinations and conditions by id because selQuoteInfo reports
            // references as ids; toMap throws on a duplicate id.
            Map<Long, DynamicObject> refCombObjs4Id = refCombObjs.values().stream().collect(Collectors.toMap(o1 -> o1.getLong("id"), o2 -> o2));
            Map<Long, DynamicObject> refConditionObjs4Id = refConditionObjs.values().stream().collect(Collectors.toMap(o1 -> o1.getLong("id"), o2 -> o2));
            for (DynamicObject obj : allFunctionObjs) {
                Long id = obj.getLong("id");
                String number = obj.getString("number");
                OrderFunction function = functionData.get(number);
                RefDimColInfo refDimColInfo = new RefDimColInfo();
                // selQuoteInfo appends this function's member quote records to memberQuoteList and
                // returns the combination and condition ids its step data references; these are
                // target ids, since validation already rewrote them.
                VarQuoteInfo varQuoteInfo = AnalyseRptFuncUtil.selQuoteInfo(getModelId(), function.getStepDataContainer(), memberQuoteList, id);

                // Each referenced combination and condition adds its dimension numbers to
                // refDimColInfo, which is then turned into the two stored dimension-number
                // strings.
                varQuoteInfo.getRefDimGroupIds().forEach(dId -> {
                    analyseReportUtil.selRefDimNumOnObj(refCombObjs4Id.get(dId), refDimColInfo);
                });

                varQuoteInfo.getRefConditionIds().forEach(dId -> {
                    analyseReportUtil.selRefDimNumOnObj(refConditionObjs4Id.get(dId), refDimColInfo);
                });
                // The strings are built from the collected dimensions together with the model's
                // dimension number list.
                RefDimStrInfo refDimNumsStr = analyseReportUtil.getRefDimNumsStr(refDimColInfo, dimNums);

                obj.set("refparamdimnums", refDimNumsStr.getRefParamDims());
                obj.set("reffunctiondimnums", refDimNumsStr.getRefFunctionDims());
                obj.set("showfields", AnalyseRptFuncUtil.buildShowField(function.getShowLayout(), this.getModelCacheHelper()));
                // Writes back the step data serialized after validation, so the saved object
                // carries target-model ids instead of source indexes.
                obj.set("allstepdata_tag", function.getStepDataStr());
            }
            // Quote records are handed to the parent list only once, after every object has been
            // processed.
            this.getMemberQuoteList().addAll(memberQuoteList);
        }
    }


    /**
     * Each range must name a dimension that exists in the target model and appears in a
     * function-parameter dimension group. It is then added to refDimNums, its view is translated,
     * and each member is looked up. A missing dimension or view stops the range loop. A missing
     * member exits only the member loop, and the message stays set because nothing resets it to
     * null, so the condition check is skipped.
     */
    private String checkMemberFilter(MemberFilter memberFilter, Map<String, Dimension> dimensionMap, Map<String, Map<String, Long>> viewNumIdsByBusinessModel, Set<String> dimNumsOnFuncDimGroup, Set<String> refDimNums, Map<String, DynamicObject> refCombObjs) {
        if (memberFilter == null) {
            return null;
        }
        String errorMes = null;
        List<MemberRange> memberRanges = memberFilter.getMemberRanges();
        VarImportContext importContext = this.getImportContext();
        for (MemberRange memberRange : memberRanges) {
            String dimNumber = memberRange.getDimNum();
            // 目标业务模型下的维度
            Dimension dimension = dimensionMap.get(dimNumber);
            //不存在则要抛错
            if (dimension == null) {
                errorMes = ResManager.loadResFormat("目标业务模型不存在函数引用的%1维度", "FunctionImportHandler_2", "epm-eb-business", dimNumber);
                break;
            }
            String dimName = dimension.getName();
            // 函数入参维度组中需包含该维度
            if (!dimNumsOnFuncDimGroup.contains(dimNumber)) {
                errorMes = ResManager.loadResFormat("目标业务模型下不存在配置了%1维度函数入参的指标", "FunctionImportHandler_3", "epm-eb-business", dimName);
                break;
            }
            // 放入维度使用集合
            refDimNums.add(dimNumber);

            // 检查视图信息
            Map<String, Long> viewIdNumMap = viewNumIdsByBusinessModel.get(dimNumber);
            // When the target model has no views for this dimension, the range's view is dropped
            // so members are looked up without a view.
            if (viewIdNumMap == null) {
                memberRange.setViewId(null);
            } else {
                Long viewId = memberRange.getViewId();
                if (viewId != null) {
                    // The stored view id is a context index. It resolves to a view number and then
                    // to the target id by that number; for example, index 5 becomes view number
                    // V1, then V1's id in the target model.
                    String viewNumber = importContext.getIndexNumberMap("eb_dimensionview").get(viewId);
                    viewId = viewIdNumMap.get(viewNumber);
                    if (viewId == null) {
                        errorMes = ResManager.loadResFormat("目标业务模型下不存在%1视图", "FunctionImportHandler_4", "epm-eb-business", viewNumber + dimName);
                        break;
                    }
                    memberRange.setViewId(viewId);
                }
            }

            // 检查每个成员
            for (MemberInfo memberInfo : memberRange.getMemberInfoList()) {
                // 不存在抛错
                if (dimension.getMember(memberRange.getViewId(), memberInfo.getMembNum()) == null) {
                    errorMes = ResManager.loadResFormat("目标业务模型下不存在成员过滤引用的%1成员", "FunctionImportHandler_5", "epm-eb-business", memberInfo.getMembNum() + dimName);
                    break;
                }
            }
        }

        if (errorMes == null) {
            // 检查过滤条件区
            JudgeCondition filterCondition = memberFilter.getFilterCondition();
            // Runs only when every range passed; passing true makes the left operands use check
            // type 2 and the right operands type 3.
            errorMes = checkCondition(ResManager.loadKDString("过滤条件", "FunctionImportHandler_6", "epm-eb-business"), filterCondition, true, refCombObjs, refDimNums);
        }

        return errorMes;
    }

    /**
     * The sort basis must be a numeric combination whose function parameter dimensions match
     * refDimNums exactly (type 2); on success setSortAccord receives the target id. Sort
     * conditions use type 1, so they may not reference function-parameter combinations.
     */
    private String checkSortWay(SortWay sortWay, Set<String> refDimNums, Map<String, DynamicObject> refCombObjs) {
        String errorInfo = null;
        if (sortWay != null) {
            String preText = ResManager.loadKDString("排序方式", "FunctionImportHandler_7", "epm-eb-business");
            errorInfo = checkRefObj(preText, VariableTypeEnum.Combination, refCombObjs, 2, true, refDimNums,
                    sortWay.getSortAccord(), sortWay::setSortAccord);
            if (errorInfo == null) {
                JudgeCondition sortCondition = sortWay.getSortCondition();
                errorInfo = this.checkCondition(preText, sortCondition, false, refCombObjs, refDimNums);
            }
        }
        return errorInfo;
    }

    private String checkShowLayout(ShowLayout showLayout, Map<String, DynamicObject> refConditionObjs,
                                   Map<String, DynamicObject> refCombObjs, Set<String> refDimNums) {
        String errorStr = null;
        if (showLayout != null) {
            // 值 1-100
            int showAmount = showLayout.getShowAmount();
            if (showAmount > 100) {
                showLayout.setShowAmount(100);
            }
            if (showAmount < 1) {
                showLayout.setShowAmount(1);
            }

            for (FieldLayout layout : showLayout.getFieldLayoutList()) {
                String fieldType = layout.getFieldType();
                String fieldValNumber = layout.getShowField();
                if (FieldTypeEnum.DIMGROUP.getValue().equals(fieldType)) {
                    // 获取组合 id
                    Long index = Long.valueOf(fieldValNumber);
                    String fieldName = ResManager.loadKDString("显示内容", "FunctionImportHandler_8", "epm-eb-business");
                    errorStr = checkRefObj(fieldName, VariableTypeEnum.Combination, refCombObjs, 2, false, refDimNums,
                            index, refObjId -> layout.setShowField(refObjId.toString()));
                    if (errorStr != null) {
                        break;
                    }
                } else if (FieldTypeEnum.CONDITION.getValue().equals(fieldType)) {
                    // 获取条件 id
                    Long index = Long.valueOf(fieldValNumber);
                    String fieldName = ResManager.loadKDString("显示内容", "FunctionImportHandler_8", "epm-eb-business");
                    errorStr = checkRefObj(fieldName, VariableTypeEnum.Condition, refConditionObjs, 2, false, refDimNums,
                            index, refObjId -> layout.setShowField(refObjId.toString()));
                    if (errorStr != null) {
                        break;
                    }
                }
            }
        }
        return errorStr;
    }

    /**
     * Resolves a context index to a number, then to a loaded target object. Combinations checked
     * for data type must have a numeric metric type, and the object's function-parameter
     * dimensions are compared using checkDimGroupType. Returns null on success and the formatted
     * error otherwise. When IDUtils.isNotNull rejects the index, nothing is checked and null is
     * returned, so an empty reference passes.
     */
    private String checkRefObj(String preText, VariableTypeEnum refValType, Map<String, DynamicObject> refObjs,
                               int checkDimGroupType, boolean checkDataType, Set<String> refDimNums,
                               Long indexNumber, Consumer<Long> refObjConsumer) {
        if (IDUtils.isNotNull(indexNumber)) {
            String fieldValNumber = this.getImportContext().getIndexNumberMap(refValType.getMetadata()).get(indexNumber);
            // 目标业务模型下是否存在
            DynamicObject refObj = refObjs.get(fieldValNumber);
            if (refObj == null) {
                // fieldValNumber is null if the index is missing from the context map, and it then
                // appears in the message as text.
                return ResManager.loadResFormat("%1引用的%2不存在", "FunctionImportHandler_9", "epm-eb-business", preText, refValType.getName() + fieldValNumber);
            }
            // 数据类型检测
            if (checkDataType && refValType == VariableTypeEnum.Combination) {
                if (!MetricDataTypeEnum.isNumber(refObj.getString("metricdatatype"))) {
                    return ResManager.loadResFormat("%1引用的%2不是数值类型", "FunctionImportHandler_11", "epm-eb-business", preText, refValType.getName() + fieldValNumber);
                }
            }
            // 关联的函数维度校验
            String errorDim = checkRefFuncParam(checkDimGroupType, refObj, refDimNums);
            if (errorDim != null) {
                return ResManager.loadResFormat("%1引用的%2关联的函数入参维度与当前函数不匹配：%3", "FunctionImportHandler_10", "epm-eb-business",
                        preText, refValType.getName() + fieldValNumber, errorDim);
            }
            if (refObjConsumer != null) {
                // Replaces the source index held in the step data with the target object's id.
                refObjConsumer.accept(refObj.getLong("id"));
            }
        }
        return null;
    }

    /**
     * Every condition's left and right operands must be numeric combinations. Inside a member
     * filter the left uses type 2 and the right type 3; elsewhere both use type 1. The first
     * failing operand's message is returned.
     */
    private String checkCondition(String preText, JudgeCondition filterCondition, boolean isMemberFilter, Map<String, DynamicObject> refCombObjs, Set<String> refDimNums) {
        String errorMes;
        if (filterCondition != null) {
            for (Condition condition : filterCondition.getConditionList()) {
                errorMes = checkRefObj(preText, VariableTypeEnum.Combination,
                        refCombObjs, isMemberFilter ? 2 : 1, true,
                        refDimNums, condition.getLeftVal(), condition::setLeftVal);
                if (errorMes != null) {
                    return errorMes;
                }
                errorMes = checkRefObj(preText, VariableTypeEnum.Combination,
                        refCombObjs, isMemberFilter ? 3 : 1, true,
                        refDimNums, condition.getRightVal(), condition::setRightVal);
                if (errorMes != null) {
                    return errorMes;
                }
            }
        }
        return null;
    }

    /**
     * Type 1 requires the object to have no function-parameter dimensions. Type 2 requires its
     * comma list to hold as many entries as refDimNums, each of them present in refDimNums. Type 3
     * is the same as type 2 but applies only when the list is non-empty. A null list never yields
     * an error. Example: "a" against {a,b} fails with "a->a,b"; "b,a" against {a,b} passes, since
     * order is ignored.
     */
    private String checkRefFuncParam(int checkType, DynamicObject obj, Set<String> refDimNums) {
        // 检查参数维度
        String refFunctionDimNums = obj.getString("reffunctiondimnums");
        if (checkType == 1 && StringUtils.isNotEmpty(refFunctionDimNums)) {
            // 不需要函数入参
            return refFunctionDimNums + "->";
        } else if (checkType == 2 || checkType == 3) {
            boolean notMatch = false;
            if (refFunctionDimNums != null) {
                String[] splitDimNums = refFunctionDimNums.split(",");
                // A differing count is a mismatch even before any name is compared.
                if (splitDimNums.length == refDimNums.size()) {
                    for (String dimNum : splitDimNums) {
                        if (!refDimNums.contains(dimNum)) {
                            notMatch = true;
                            break;
                        }
                    }
                } else {
                    // 维度数量不一致
                    notMatch = true;
                }
            }
            // 检查是否不一致
            if (notMatch) {
                // 类型 2 必须一致，类型 3 仅在引用对象的函数维度不为空时校验
                if (checkType == 2 || StringUtils.isNotEmpty(refFunctionDimNums)) {
                    // The returned text shows the object's dimensions, then "->", then the current
                    // function's dimensions.
                    return refFunctionDimNums + "->" + String.join(",", refDimNums);
                }
            }
        }
        return null;
    }
}
