/*
 * Rewrites metric formulas on export so that referenced dimension-group nodes carry numbers
 * instead of ids. The first pass collects every referenced id from all rows, one batch query maps
 * those ids to numbers, and the second pass rewrites each formula. The base sort by number runs
 * last.
 */
package kd.epm.eb.business.analyzeReport.impexp.handler;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.analysereport.pojo.VarExportContext;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 维度组合（指标）的导出：公式指标的公式中引用的指标由 id 换成编码，导入时按编码找到目标业务模型下的指标。
 */
public class CombinationExportHandler extends ARptVarExportHandler {

    public CombinationExportHandler(VarExportContext varExportContext) {
        super(varExportContext);
    }

    @Override
    public void handleData(List<Map<String, Object>> rowsData) {
        // The same util instance parses formulas in both passes and serializes them back.
        AnalyseReportUtil util = AnalyseReportUtil.getInstance();
        Set<Long> refIds = new HashSet<>(16);
        for (Map<String, Object> row : rowsData) {
            Object formula = row.get("formula");
            // Rows without a formula are skipped in both passes.
            if (formula == null || StringUtils.isEmpty(formula.toString())) {
                continue;
            }
            for (Map<String, String> node : util.parseToFrontNodes(formula.toString())) {
                // Nodes with an empty id are not collected.
                if ("dimGroup".equals(node.get("type")) && StringUtils.isNotEmpty(node.get("id"))) {
                    refIds.add(IDUtils.toLong(node.get("id")));
                }
            }
        }
        Map<Long, String> numbers = queryNumbers(VariableTypeEnum.Combination.getMetadata(), refIds);
        for (Map<String, Object> row : rowsData) {
            Object formula = row.get("formula");
            if (formula == null || StringUtils.isEmpty(formula.toString())) {
                continue;
            }
            List<Map<String, String>> nodes = util.parseToFrontNodes(formula.toString());
            for (Map<String, String> node : nodes) {
                if ("dimGroup".equals(node.get("type"))) {
                    // A node whose id has no matching record keeps its id.
                    String number = numbers.get(IDUtils.toLong(node.get("id")));
                    if (number != null) {
                        node.put("id", number);
                    }
                }
            }
            // Every non-empty formula is rebuilt from its nodes, whether or not any node changed.
            row.put("formula", util.parseToFormulaString(nodes, null, null));
        }
        super.handleData(rowsData);
    }
}
