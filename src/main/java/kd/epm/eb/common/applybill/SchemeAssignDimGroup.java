/*
 * A value key made of five ids (model, scheme, year, version and data type) whose equals and
 * hashCode cover all five, so groups with the same ids collapse to one entry in a hash set or map.
 */
package kd.epm.eb.common.applybill;

public class SchemeAssignDimGroup {
    private Long dataTypeId;
    private Long modelId;
    private Long schemeId;
    private Long versionId;
    private Long yearId;

    public SchemeAssignDimGroup() {
    }

    /**
     * The argument order is model, scheme, year, version, data type, which differs from the field
     * declaration order; swapping two Long ids still compiles without error.
     */
    public SchemeAssignDimGroup(Long modelId, Long schemeId, Long yearId, Long versionId, Long dataTypeId) {
        this.modelId = modelId;
        this.schemeId = schemeId;
        this.yearId = yearId;
        this.versionId = versionId;
        this.dataTypeId = dataTypeId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public Long getYearId() {
        return yearId;
    }

    public void setYearId(Long yearId) {
        this.yearId = yearId;
    }


    /**
     * A null id equals only another null through Objects.equals, so a group with a null versionId
     * matches only groups whose versionId is also null. The setters change fields used here, so a
     * group must not be changed while it is a key in a hash-based collection.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SchemeAssignDimGroup)) {
            return false;
        }
        SchemeAssignDimGroup g = (SchemeAssignDimGroup) o;
        return java.util.Objects.equals(modelId, g.modelId) && java.util.Objects.equals(schemeId, g.schemeId)
                && java.util.Objects.equals(yearId, g.yearId) && java.util.Objects.equals(versionId, g.versionId)
                && java.util.Objects.equals(dataTypeId, g.dataTypeId);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(modelId, schemeId, yearId, versionId, dataTypeId);
    }
}
