/*
 * Turns the text dimensions' member lists into one page of a cross-product grid, then into a row
 * table. buildTextFieldCell writes the header row and the page's member-name cells, and fills the
 * caller's row-key list and per-dimension member sets. The caller then adds value cells and passes
 * all cells to process, which lays them into rows kept for getRows. Each instance holds only the
 * last table processed.
 */
package kd.epm.eb.business.qinganalysis.processor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

import kd.epm.eb.business.qinganalysis.entity.QingAnalysisDS;
import kd.epm.eb.business.qinganalysis.model.DataCell;
import kd.epm.eb.common.cache.impl.Member;

/**
 * Provides the data of a light-analysis data source as a table: row 0 holds the column titles
 * (the text dimensions' numbers), each further row one combination of text members (the first
 * dimension changing slowest) followed by its values.
 */
public class DataProviderProcessor implements IQingAnalysisDSProcessor {

    private final QingAnalysisDS qingAnalysisDS;
    /**
     * Starts empty so getRows is never null before process runs; each process call replaces it.
     */
    private List<List<Object>> rows = new ArrayList<>(0);

    public DataProviderProcessor(QingAnalysisDS qingAnalysisDS) {
        this.qingAnalysisDS = qingAnalysisDS;
    }

    @Override
    public QingAnalysisDS getQingAnalysisDS() {
        return qingAnalysisDS;
    }

    @Override
    public Pair<Integer, List<DataCell>> buildTextFieldCell(Map<String, List<Member>> textFieldMembers, List<String> pageMemRowKeyList,
                                                            Map<String, Set<String>> pageMemNumberMap, int startRow, int limit) {
        // Column order is the map's iteration order, so an unordered map gives unstable columns.
        List<String> dims = new ArrayList<>(textFieldMembers.keySet());
        List<DataCell> cells = new ArrayList<>(Math.max(16, limit * dims.size()));
        for (int col = 0; col < dims.size(); col++) {
            cells.add(new DataCell(0, col, dims.get(col)));
            // put replaces any set the caller already had for the dimension, so each set holds
            // only this page's members.
            pageMemNumberMap.put(dims.get(col), new LinkedHashSet<>(16));
        }
        // Total combinations is the product of list sizes, e.g. 3 x 4 = 12; an empty list makes it
        // 0, and no dimensions also gives 0.
        long total = 1;
        for (String dim : dims) {
            total *= textFieldMembers.get(dim).size();
        }
        if (dims.isEmpty()) {
            total = 0;
        }
        int row = 1;
        // Walks indexes from startRow (negative treated as 0) until total or limit rows; rows are
        // numbered from 1 on every page, whatever startRow is.
        for (long index = Math.max(0, startRow); index < total && row <= limit; index++, row++) {
            long rest = index;
            Member[] combination = new Member[dims.size()];
            // Decodes the index as a mixed-radix number, last dimension fastest: with sizes 3 and
            // 4, index 5 gives 5%4=1 for the second and 5/4=1 for the first.
            for (int col = dims.size() - 1; col >= 0; col--) {
                List<Member> members = textFieldMembers.get(dims.get(col));
                combination[col] = members.get((int) (rest % members.size()));
                rest /= members.size();
            }
            StringBuilder rowKey = new StringBuilder();
            for (int col = 0; col < dims.size(); col++) {
                Member member = combination[col];
                cells.add(new DataCell(row, col, member.getName()));
                pageMemNumberMap.get(dims.get(col)).add(member.getNumber());
                // Row key is each member number followed by '!', e.g. "E01!A02!".
                rowKey.append(member.getNumber()).append('!');
            }
            pageMemRowKeyList.add(rowKey.toString());
        }
        return Pair.of(dims.size(), cells);
    }

    /**
     * Puts the cells into the table; cells outside the page are left out.
     */
    @Override
    public void process(List<DataCell> cells, int rowCount) {
        // Width is one past the highest column of any cell, so later value columns widen the
        // table; positions no cell fills stay null.
        int colCount = 0;
        for (DataCell cell : cells) {
            colCount = Math.max(colCount, cell.getCol() + 1);
        }
        List<List<Object>> table = new ArrayList<>(rowCount + 1);
        // rowCount+1 rows: row 0 for the header plus rowCount data rows.
        for (int r = 0; r <= rowCount; r++) {
            table.add(new ArrayList<>(Collections.nCopies(colCount, null)));
        }
        for (DataCell cell : cells) {
            // Cells with a row outside 0..rowCount are dropped rather than growing the table.
            if (cell.getRow() >= 0 && cell.getRow() <= rowCount) {
                table.get(cell.getRow()).set(cell.getCol(), cell.getValue());
            }
        }
        this.rows = table;
    }

    /**
     * The table of the last page processed.
     */
    public List<List<Object>> getRows() {
        return rows;
    }
}
