package kd.epm.eb.business.qinganalysis.processor;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

import kd.epm.eb.business.qinganalysis.entity.QingAnalysisDS;
import kd.epm.eb.business.qinganalysis.model.DataCell;
import kd.epm.eb.common.cache.impl.Member;

/**
 * Builds one page of a light-analysis data source's grid: first the text columns (the member
 * combinations of the page), then, once the value columns are filled in, hands the cells on.
 */
public interface IQingAnalysisDSProcessor {

    QingAnalysisDS getQingAnalysisDS();

    /**
     * Lays out the text columns of the page.
     *
     * @param textFieldMembers members of each text dimension, in column order
     * @param pageMemRowKeyList filled with the key of each row of the page
     * @param pageMemNumberMap filled with the members of each text dimension used on the page
     * @param startRow first combination of the page (0-based)
     * @param limit combinations per page
     * @return the number of text columns, and the cells made so far (header and text cells)
     */
    Pair<Integer, List<DataCell>> buildTextFieldCell(Map<String, List<Member>> textFieldMembers, List<String> pageMemRowKeyList,
                                                     Map<String, Set<String>> pageMemNumberMap, int startRow, int limit);

    /**
     * Receives the page's cells, text and value alike; rowCount counts data rows, leaving the
     * header row 0 aside.
     */
    void process(List<DataCell> cells, int rowCount);
}
