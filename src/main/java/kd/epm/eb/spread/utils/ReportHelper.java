package kd.epm.eb.spread.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;

/**
 * Display helpers of reports.
 */
public final class ReportHelper {

    /**
     * Display types 5, 6 and 7 show long names / long numbers.
     */
    private static final int FIRST_LONG_DISPLAY = 5;

    private ReportHelper() {
    }

    /**
     * The name of a data unit: 0 yuan, 1 thousand, 2 ten thousand, 3 million, 4 hundred million.
     */
    public static String getDataUnitName(int dataUnit) {
        // Any other value, including negatives, falls back to the name of case 0.
        switch (dataUnit) {
            case 1:
                return ResManager.loadKDString("千", "ReportHelper_1", "epm-eb-spread");
            case 2:
                return ResManager.loadKDString("万", "ReportHelper_2", "epm-eb-spread");
            case 3:
                return ResManager.loadKDString("百万", "ReportHelper_3", "epm-eb-spread");
            case 4:
                return ResManager.loadKDString("亿", "ReportHelper_4", "epm-eb-spread");
            default:
                return ResManager.loadKDString("元", "ReportHelper_0", "epm-eb-spread");
        }
    }

    /**
     * The dimensions whose members are shown with their long name or number: all of the model's
     * under a long display type, none otherwise.
     */
    public static List<String> getLongDisplayDimNums(int displayTypeIndex, IModelCacheHelper modelCache) {
        List<String> dims = new ArrayList<>(16);
        // Below type 5 the model cache is never read and the list stays empty.
        if (displayTypeIndex >= FIRST_LONG_DISPLAY) {
            for (Dimension d : modelCache.getDimensionList()) {
                dims.add(d.getNumber());
            }
        }
        return dims;
    }
}
