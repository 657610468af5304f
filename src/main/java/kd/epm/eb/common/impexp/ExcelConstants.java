package kd.epm.eb.common.impexp;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.util.HSSFColor;

/**
 * Constants of Excel import and export.
 */
public final class ExcelConstants {

    /** Indexed (palette) color of a cell to its "#RRGGBB" text. */
    public static final Map<Integer, String> IndexedColorsMap = buildIndexedColors();

    private ExcelConstants() {
    }

    private static Map<Integer, String> buildIndexedColors() {
        Map<Integer, String> map = new HashMap<>(64);
        for (Map.Entry<Integer, HSSFColor> e : HSSFColor.getIndexHash().entrySet()) {
            short[] rgb = e.getValue().getTriplet();
            // Each RGB part (0-255) becomes two uppercase hex digits: 255, 0, 0 gives "#FF0000".
            map.put(e.getKey(), String.format("#%02X%02X%02X", rgb[0], rgb[1], rgb[2]));
        }
        // The map is read-only; put throws UnsupportedOperationException.
        return Collections.unmodifiableMap(map);
    }
}
