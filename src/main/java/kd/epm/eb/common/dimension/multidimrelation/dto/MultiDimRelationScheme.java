/*
 * One multi-dimension relation scheme. It holds its id, the column key of its main dimension, the
 * relation items (each pairing a main member with related members) and a string-to-Long map of
 * dimension numbers to ids.
 */
package kd.epm.eb.common.dimension.multidimrelation.dto;

import java.util.List;
import java.util.Map;

public class MultiDimRelationScheme {
    private Map<String,Long> dimNumberIdMap;
    /**
     * Null until set; unlike the list in MultiDimRelationItem, no empty default is created.
     */
    private List<MultiDimRelationItem> dimRelationItems;
    private String mainDimColumnKey;
    /**
     * Primitive long, so it reads 0 when unset, unlike the nullable ids of the member and column
     * beans.
     */
    private long multiDimRelationSchemeId;

    public Map<String,Long> getDimNumberIdMap() {
        return dimNumberIdMap;
    }

    public void setDimNumberIdMap(Map<String,Long> dimNumberIdMap) {
        this.dimNumberIdMap = dimNumberIdMap;
    }

    public List<MultiDimRelationItem> getDimRelationItems() {
        return dimRelationItems;
    }

    public void setDimRelationItems(List<MultiDimRelationItem> dimRelationItems) {
        this.dimRelationItems = dimRelationItems;
    }

    public String getMainDimColumnKey() {
        return mainDimColumnKey;
    }

    public void setMainDimColumnKey(String mainDimColumnKey) {
        this.mainDimColumnKey = mainDimColumnKey;
    }

    public long getMultiDimRelationSchemeId() {
        return multiDimRelationSchemeId;
    }

    public void setMultiDimRelationSchemeId(long multiDimRelationSchemeId) {
        this.multiDimRelationSchemeId = multiDimRelationSchemeId;
    }

}
