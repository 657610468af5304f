package kd.epm.eb.business.examinev2.check;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.examine.domain.report.ExamineCheckResultForExamine;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultItem;

/**
 * Keeps the failed rows of one check report within a limit: rules are taken in turn while the total
 * stays within the maximum; once it would be passed, each further rule keeps only its first
 * (worst) sampling rows.
 */
public class ExamineReportRowCutHandler {

    private final int maxRow;
    private final int samplingRowSize;
    private int total;

    public ExamineReportRowCutHandler(Integer maxRow, Integer samplingRowSize) {
        // A null maximum means no limit; a null sample size means 0, so a rule past the limit
        // keeps no rows.
        this.maxRow = maxRow == null ? Integer.MAX_VALUE : maxRow;
        this.samplingRowSize = samplingRowSize == null ? 0 : samplingRowSize;
    }

    public void handler(ExamineCheckResultForExamine result) {
        List<ExamineCheckResultItem> items = result.getExamineCheckResultItemList();
        if (items == null || items.isEmpty()) {
            return;
        }
        // Cut only when the rule brings more rows than the sample: with maxRow 100, sample 10 and
        // total 95, a rule with 20 rows keeps 10 and the total becomes 105, while one with 8 rows
        // keeps all 8.
        if (total + items.size() > maxRow && items.size() > samplingRowSize) {
            // Copied so the kept list no longer rests on the full one.
            result.setExamineCheckResultItemList(new ArrayList<>(items.subList(0, samplingRowSize)));
        }
        // Counts rows kept, so the total can end above maxRow.
        total += result.getExamineCheckResultItemList().size();
    }

    public int getTotal() {
        return total;
    }
}
