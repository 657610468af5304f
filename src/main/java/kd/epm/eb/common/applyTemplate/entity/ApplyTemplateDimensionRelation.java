/*
 * Holds a dimension relation of a template: the column that shows it and two maps keyed by
 * relation id. The first map gives, per relation, a map from string keys to sets of Long ids. The
 * second gives, per relation, a list of strings. All three fields are null until set, and the maps
 * are held as given, without copying.
 */
package kd.epm.eb.common.applyTemplate.entity;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;

public class ApplyTemplateDimensionRelation {
    private BaseColumn relationDimColumn;
    /**
     * Nested collections are exposed directly, so a change made through the getter changes what
     * this object holds.
     */
    private Map<Long,Map<String,Set<Long>>> relationIdMapSourceIdjoinMapTargetIds;
    private Map<Long,List<String>> relationIdMapsourceDimNumbersMap;

    public BaseColumn getRelationDimColumn() {
        return relationDimColumn;
    }

    public void setRelationDimColumn(BaseColumn relationDimColumn) {
        this.relationDimColumn = relationDimColumn;
    }

    public Map<Long,Map<String,Set<Long>>> getRelationIdMapSourceIdjoinMapTargetIds() {
        return relationIdMapSourceIdjoinMapTargetIds;
    }

    public void setRelationIdMapSourceIdjoinMapTargetIds(Map<Long,Map<String,Set<Long>>> relationIdMapSourceIdjoinMapTargetIds) {
        this.relationIdMapSourceIdjoinMapTargetIds = relationIdMapSourceIdjoinMapTargetIds;
    }

    public Map<Long,List<String>> getRelationIdMapsourceDimNumbersMap() {
        return relationIdMapsourceDimNumbersMap;
    }

    public void setRelationIdMapsourceDimNumbersMap(Map<Long,List<String>> relationIdMapsourceDimNumbersMap) {
        this.relationIdMapsourceDimNumbersMap = relationIdMapsourceDimNumbersMap;
    }

}
