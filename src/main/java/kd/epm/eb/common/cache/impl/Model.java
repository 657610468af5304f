package kd.epm.eb.common.cache.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.model.BizModel;

/**
 * The cached head of a model: id, number, name, application (report type), data source and cube.
 */
public class Model extends BaseCache {

    private static final long serialVersionUID = 1L;

    private String reportType;
    /**
     * 0 means no data source; the setter turns null into 0, so the getter does not return null
     * after it.
     */
    private Long dataSourceId = 0L;
    private String cubeNumber;
    private Long creator = 0L;

    public Model() {
    }

    public Model(Long id, String number, String name) {
        super(id, number, name);
    }

    /** From an epm_model object or row (id, shownumber or number, name, reporttype, datasource). */
    public static Model of(DynamicObject obj) {
        if (obj == null) {
            return null;
        }
        Model model = new Model();
        model.setId(CacheRows.toId(obj.get("id")));
        String number = CacheRows.toStr(obj.get("shownumber"));
        // shownumber wins; a null or blank one falls back to number.
        if (number == null || number.trim().isEmpty()) {
            number = CacheRows.toStr(obj.get("number"));
        }
        model.setNumber(number);
        model.setName(obj.getString("name"));
        model.setReportType(CacheRows.toStr(obj.get("reporttype")));
        model.setDataSourceId(CacheRows.toId(obj.get("datasource")));
        model.setCreator(CacheRows.toId(obj.get("creator")));
        return model;
    }

    public static Model of(BizModel bizModel) {
        if (bizModel == null) {
            return null;
        }
        // With a model cache present its model head is returned. Otherwise a head with only id,
        // number and name is built, and report type, data source and creator stay at their
        // defaults.
        if (bizModel.getModelCache() != null) {
            return bizModel.getModelCache().getModelobj();
        }
        return new Model(bizModel.getId(), bizModel.getNumber(), bizModel.getName());
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public Long getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(Long dataSourceId) {
        this.dataSourceId = dataSourceId == null ? 0L : dataSourceId;
    }

    /** The cube holding the model's data: set explicitly, else the model's number. */
    public String getCubeNumber() {
        // Only a null cube number falls back; an empty string is returned as it stands.
        return cubeNumber != null ? cubeNumber : getNumber();
    }

    public void setCubeNumber(String cubeNumber) {
        this.cubeNumber = cubeNumber;
    }

    /** A dimension of the model, from the model's cache. */
    public Dimension getDimension(String number) {
        return kd.epm.eb.common.cache.ModelCacheContext.getOrCreate(getId()).getDimension(number);
    }

    /** All dimensions of the model. */
    public java.util.List<Dimension> getDimension() {
        return kd.epm.eb.common.cache.ModelCacheContext.getOrCreate(getId()).getDimensionList();
    }

    public String[] getDimensionNums() {
        return kd.epm.eb.common.cache.ModelCacheContext.getOrCreate(getId()).getDimensionNums();
    }

    /** Reads the model's dimensions anew (the given ones, or all when none are given) with their members. */
    public void buildDimensions(java.util.Collection<String> dimNumbers) {
        kd.epm.eb.common.cache.IModelCacheHelper cache = kd.epm.eb.common.cache.ModelCacheContext.getOrCreate(getId(), true);
        for (Dimension d : cache.getDimensionList()) {
            // A null collection means every dimension; an empty one means none.
            if (dimNumbers == null || dimNumbers.contains(d.getNumber())) {
                // The result is discarded; the call is made to have the members read.
                d.getAllMembers();
            }
        }
    }

    /** Reads the members of every view of the model's dimensions (members shared into views). */
    public void buildShareMembers() {
        kd.epm.eb.common.cache.IModelCacheHelper cache = kd.epm.eb.common.cache.ModelCacheContext.getOrCreate(getId());
        for (Dimension d : cache.getDimensionList()) {
            for (Long viewId : d.getViewList()) {
                // Called for each registered view only so its members are read; nothing is kept
                // here.
                d.getAllMembers(viewId);
            }
        }
    }

    /** The user who made the model. */
    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator == null ? 0L : creator;
    }

    /** Whether the model is of the new standard kind: budgeting (EB) or the new standard budget (BG). */
    public boolean isModelByNewEB() {
        // A null report type gives false here and in isModelByEB.
        return isModelByEB() || ApplicationTypeEnum.BG.getIndex().equals(reportType);
    }

    /** Whether the model belongs to the budgeting (EB) application. */
    public boolean isModelByEB() {
        return ApplicationTypeEnum.EB.getIndex().equals(reportType);
    }
}
