/*
 * Adds to each condition export row a map of referenced metric ids to their numbers, under
 * REF_COMBINATIONS. The condition JSON itself keeps the ids, and the import side reads this map
 * into its index. Ids are gathered per row, looked up in one batch query, and then written back
 * row by row before the base sort.
 */
package kd.epm.eb.business.analyzeReport.impexp.handler;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.analysereport.pojo.VarExportContext;
import kd.epm.eb.common.analysereport.pojo.condition.Condition;
import kd.epm.eb.common.analysereport.pojo.condition.JudgeCondition;

import org.apache.commons.lang3.StringUtils;

/**
 * 判断条件的导出：条件项比较的指标以 id 保存，导出行另带 refcombinations（指标 id -> 编码），
 * 导入时据此把条件项换成目标业务模型下同编码指标的 id。
 */
public class ConditionExportHandler extends ARptVarExportHandler {

    /**
     * Row key that holds the condition JSON.
     */
    private static final String CONDITION_KEY = "condition_tag";

    /**
     * Package-visible so that the import handler and FunctionExportHandler read and write the same
     * row key.
     */
    static final String REF_COMBINATIONS = "refcombinations";

    public ConditionExportHandler(VarExportContext varExportContext) {
        super(varExportContext);
    }

    @Override
    public void handleData(List<Map<String, Object>> rowsData) {
        Map<Map<String, Object>, Set<Long>> rowRefs = new HashMap<>(rowsData.size());
        Set<Long> allRefs = new HashSet<>(16);
        for (Map<String, Object> row : rowsData) {
            Object json = row.get(CONDITION_KEY);
            if (json == null || StringUtils.isEmpty(json.toString())) {
                continue;
            }
            // A null parse result or a missing condition list still gives the row an entry with no
            // ids, so that row gets an empty map.
            JudgeCondition judgeCondition = JSON.parseObject(json.toString(), JudgeCondition.class);
            Set<Long> refs = new HashSet<>(4);
            if (judgeCondition != null && judgeCondition.getConditionList() != null) {
                for (Condition condition : judgeCondition.getConditionList()) {
                    // Both sides of a condition are treated as metric ids, and null sides are
                    // skipped.
                    if (condition.getLeftVal() != null) {
                        refs.add(condition.getLeftVal());
                    }
                    if (condition.getRightVal() != null) {
                        refs.add(condition.getRightVal());
                    }
                }
            }
            rowRefs.put(row, refs);
            allRefs.addAll(refs);
        }
        // A single query covers the ids of all rows.
        Map<Long, String> numbers = queryNumbers(VariableTypeEnum.Combination.getMetadata(), allRefs);
        rowRefs.forEach((row, refs) -> {
            Map<String, String> refNumbers = new HashMap<>(refs.size());
            refs.forEach(id -> {
                if (numbers.containsKey(id)) {
                    // Only ids found by the query are written, with decimal string keys; for
                    // example, 1001 becomes "1001" -> "ZB01".
                    refNumbers.put(String.valueOf(id), numbers.get(id));
                }
            });
            // Rows without condition JSON get no REF_COMBINATIONS key.
            row.put(REF_COMBINATIONS, refNumbers);
        });
        super.handleData(rowsData);
    }
}
