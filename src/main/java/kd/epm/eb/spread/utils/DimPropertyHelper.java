package kd.epm.eb.spread.utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.spread.template.headerarea.IHeaderInfo;

/**
 * Positions of dimensions among a data area's headers.
 */
public final class DimPropertyHelper {

    private DimPropertyHelper() {
    }

    /**
     * Each header's dimension number (a property header counts for the dimension it belongs to,
     * unless that dimension has its own header) with its position among the headers.
     */
    public static Map<String, Integer> getDimPosMap(List<IHeaderInfo> headers) {
        Map<String, Integer> pos = new LinkedHashMap<>(8);
        if (headers == null) {
            return pos;
        }
        for (int i = 0; i < headers.size(); i++) {
            IHeaderInfo h = headers.get(i);
            // Own headers are placed first, so they win over a property header of the same
            // dimension even when that header comes earlier.
            if (!"Property".equals(h.getType()) && h.getNumber() != null) {
                pos.put(h.getNumber(), i);
            }
        }
        for (int i = 0; i < headers.size(); i++) {
            IHeaderInfo h = headers.get(i);
            if ("Property".equals(h.getType()) && h.getRefDimension() != null) {
                // Among several property headers of one dimension, the first position counts:
                // [prop of Account, Account] gives Account=1.
                pos.putIfAbsent(h.getRefDimension(), i);
            }
        }
        return pos;
    }
}
