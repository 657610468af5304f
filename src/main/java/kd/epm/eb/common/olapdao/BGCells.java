package kd.epm.eb.common.olapdao;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Makes cells from rows read from the cube.
 */
public final class BGCells {

    private BGCells() {
    }

    /** A cell from a row: the value first, then the member of each dimension in order. */
    public static BGCell of(Object[] row, List<String> dimNumbers) {
        Map<String, String> members = new LinkedHashMap<>(dimNumbers.size() * 2);
        // Stops at whichever runs out first: extra dimensions get no entry and extra row columns
        // are ignored. For example, 2 dims and row {5, a} give {d1=a}.
        for (int i = 0; i < dimNumbers.size() && i + 1 < row.length; i++) {
            members.put(dimNumbers.get(i), row[i + 1] == null ? null : row[i + 1].toString());
        }
        // An empty row gives a cell with a null value.
        return new BGCell(members, row.length > 0 ? row[0] : null);
    }
}
