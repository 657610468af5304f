package kd.epm.eb.common.olapdao;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.MembersKey;

/**
 * Cells keyed by their members.
 */
public final class CellConvertUtils {

    private CellConvertUtils() {
    }

    /** The cells by key: slot 0 left empty, then the member of each dimension in order. */
    public static Map<MembersKey, BGCell> convertToMap(List<BGCell> cells, List<String> dimNumbers) {
        // Capacity is twice the cell count, which keeps the map below its resize threshold.
        Map<MembersKey, BGCell> map = new LinkedHashMap<>(cells == null ? 0 : cells.size() * 2);
        if (cells == null) {
            return map;
        }
        for (BGCell cell : cells) {
            // Slot 0 stays null. For example, dims [A, B] with A=x and B=y give the key {null, x,
            // y}.
            Object[] keys = new Object[dimNumbers.size() + 1];
            for (int i = 0; i < dimNumbers.size(); i++) {
                keys[i + 1] = cell.getMemberMap().get(dimNumbers.get(i));
            }
            // A cell whose key equals an earlier one replaces it and keeps the earlier position.
            map.put(new MembersKey(keys), cell);
        }
        return map;
    }
}
