/*
 * Prepares custom function rows for export. Each row's step data is parsed into an OrderFunction,
 * the metric and condition ids it refers to are collected, and one batch query per entity resolves
 * them. Show-layout fields of metric or condition type get their id replaced by the number. Ids
 * used in filter and sort conditions stay as ids and are covered by a REF_COMBINATIONS map. The
 * rewritten step data is written back into the row, and then the base sort runs.
 */
package kd.epm.eb.business.analyzeReport.impexp.handler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.analysereport.constants.FieldTypeEnum;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.analysereport.pojo.VarExportContext;
import kd.epm.eb.common.analysereport.pojo.condition.Condition;
import kd.epm.eb.common.analysereport.pojo.condition.JudgeCondition;
import kd.epm.eb.common.analysereport.pojo.functions.OrderFunction;
import kd.epm.eb.common.analysereport.pojo.functions.steps.FieldLayout;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 自定义函数的导出：展示方式中引用的指标、判断条件由 id 换成编码（导入时按编码匹配）；
 * 筛选、排序条件中比较的指标另记在 refcombinations（指标 id -> 编码）。
 */
public class FunctionExportHandler extends ARptVarExportHandler {

    /**
     * Row key that holds the serialized step data.
     */
    private static final String STEP_KEY = "allstepdata_tag";

    public FunctionExportHandler(VarExportContext varExportContext) {
        super(varExportContext);
    }

    @Override
    public void handleData(List<Map<String, Object>> rowsData) {
        // Only rows with step data get an entry here. Other rows pass through unchanged except for
        // the sort.
        Map<Map<String, Object>, OrderFunction> functions = new HashMap<>(rowsData.size());
        Set<Long> combinationIds = new HashSet<>(16);
        Set<Long> conditionIds = new HashSet<>(16);
        for (Map<String, Object> row : rowsData) {
            Object step = row.get(STEP_KEY);
            if (step == null || StringUtils.isEmpty(step.toString())) {
                continue;
            }
            OrderFunction function = new OrderFunction();
            // setStepData parses the string, and the getters below read the parsed steps.
            function.setStepData(step.toString());
            functions.put(row, function);
            if (function.getShowLayout() != null && function.getShowLayout().getFieldLayoutList() != null) {
                for (FieldLayout field : function.getShowLayout().getFieldLayoutList()) {
                    if (FieldTypeEnum.DIMGROUP.getValue().equals(field.getFieldType())) {
                        // Metric and condition fields keep their id as text in showField.
                        combinationIds.add(IDUtils.toLong(field.getShowField()));
                    } else if (FieldTypeEnum.CONDITION.getValue().equals(field.getFieldType())) {
                        conditionIds.add(IDUtils.toLong(field.getShowField()));
                    }
                }
            }
            if (function.getMemberFilter() != null) {
                // Filter condition sides are collected as metric ids.
                collect(function.getMemberFilter().getFilterCondition(), combinationIds);
            }
            if (function.getSortWay() != null) {
                collect(function.getSortWay().getSortCondition(), combinationIds);
                if (function.getSortWay().getSortAccord() != null) {
                    // The sort basis is collected as a metric id as well.
                    combinationIds.add(function.getSortWay().getSortAccord());
                }
            }
        }
        // One query per entity; an empty id set skips its query.
        Map<Long, String> combinationNumbers = queryNumbers(VariableTypeEnum.Combination.getMetadata(), combinationIds);
        Map<Long, String> conditionNumbers = queryNumbers(VariableTypeEnum.Condition.getMetadata(), conditionIds);
        functions.forEach((row, function) -> {
            if (function.getShowLayout() != null && function.getShowLayout().getFieldLayoutList() != null) {
                for (FieldLayout field : function.getShowLayout().getFieldLayoutList()) {
                    // Chooses the lookup by field type. Any other field type is left unchanged.
                    Map<Long, String> numbers = FieldTypeEnum.DIMGROUP.getValue().equals(field.getFieldType()) ? combinationNumbers
                            : FieldTypeEnum.CONDITION.getValue().equals(field.getFieldType()) ? conditionNumbers : null;
                    // An id with no matching record stays as an id.
                    if (numbers != null && numbers.containsKey(IDUtils.toLong(field.getShowField()))) {
                        field.setShowField(numbers.get(IDUtils.toLong(field.getShowField())));
                    }
                }
            }
            // Every function row receives the full id-to-number map of metrics collected across
            // all rows. For example, if one row refers to 1 and another to 2, each row gets both
            // entries.
            Map<String, String> refNumbers = new HashMap<>(combinationNumbers.size());
            combinationNumbers.forEach((id, number) -> refNumbers.put(String.valueOf(id), number));
            row.put(ConditionExportHandler.REF_COMBINATIONS, refNumbers);
            // Writes the step data back, now carrying numbers in the show layout.
            row.put(STEP_KEY, function.getStepDataStr());
        });
        super.handleData(rowsData);
    }

    /**
     * Adds the left and right values of every condition. A null judge condition or list adds
     * nothing.
     */
    private void collect(JudgeCondition judgeCondition, Set<Long> ids) {
        if (judgeCondition == null || judgeCondition.getConditionList() == null) {
            return;
        }
        for (Condition condition : judgeCondition.getConditionList()) {
            if (condition.getLeftVal() != null) {
                ids.add(condition.getLeftVal());
            }
            if (condition.getRightVal() != null) {
                ids.add(condition.getRightVal());
            }
        }
    }
}
