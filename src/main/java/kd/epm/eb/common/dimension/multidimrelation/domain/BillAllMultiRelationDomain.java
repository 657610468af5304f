/*
 * Gathers the multi-dimension relation data held for a bill. It keeps the schemes on its main
 * column, the keys of the main relation columns and of the other relation columns, and a map from
 * a string key to each scheme. All four are plain references set and read by callers, and nothing
 * here keeps the lists and the map consistent with one another.
 */
package kd.epm.eb.common.dimension.multidimrelation.domain;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.dimension.multidimrelation.dto.MultiDimRelationScheme;

public class BillAllMultiRelationDomain {
    /**
     * Null until set; no empty defaults are created for any field.
     */
    private List<MultiDimRelationScheme> billAllMultiDimMainColumnRelation;
    private List<String> mainRelationColumnKeyList;
    private List<String> relationColumnKeyList;
    private Map<String,MultiDimRelationScheme> schemeMap;

    public List<MultiDimRelationScheme> getBillAllMultiDimMainColumnRelation() {
        return billAllMultiDimMainColumnRelation;
    }

    public void setBillAllMultiDimMainColumnRelation(List<MultiDimRelationScheme> billAllMultiDimMainColumnRelation) {
        this.billAllMultiDimMainColumnRelation = billAllMultiDimMainColumnRelation;
    }

    public List<String> getMainRelationColumnKeyList() {
        return mainRelationColumnKeyList;
    }

    public void setMainRelationColumnKeyList(List<String> mainRelationColumnKeyList) {
        this.mainRelationColumnKeyList = mainRelationColumnKeyList;
    }

    public List<String> getRelationColumnKeyList() {
        return relationColumnKeyList;
    }

    public void setRelationColumnKeyList(List<String> relationColumnKeyList) {
        this.relationColumnKeyList = relationColumnKeyList;
    }

    public Map<String,MultiDimRelationScheme> getSchemeMap() {
        return schemeMap;
    }

    public void setSchemeMap(Map<String,MultiDimRelationScheme> schemeMap) {
        this.schemeMap = schemeMap;
    }

}
