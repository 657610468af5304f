/*
 * Caches a dataset's identity, its model and business model, the ids of its dimensions and, per
 * dimension id, the view ids of its view groups. The of method builds one from a stored row, and
 * the setters of these four fields keep them non-null.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A cached dataset of a model: its business model, its dimensions and the view groups' views per dimension.
 */
public class Dataset extends BaseCache {

    private static final long serialVersionUID = 1L;

    /**
     * Model and business model use 0 for none, and their setters turn null into 0.
     */
    private Long modelId = 0L;
    private Long busModelId = 0L;
    private List<Long> dimensionIdList = new ArrayList<>();
    private Map<Long, List<Long>> viewGroupViewsMapByDimId = new HashMap<>();

    public Dataset() {
    }

    public Dataset(Long id, String number) {
        setId(id);
        setNumber(number);
    }

    /** From an eb_dataset object or row (id, number, name, model, businessmodel). */
    public static Dataset of(DynamicObject obj) {
        // A null object gives no dataset rather than an empty one.
        if (obj == null) {
            return null;
        }
        Dataset ds = new Dataset(CacheRows.toId(obj.get("id")), obj.getString("number"));
        ds.setName(obj.getString("name"));
        // The model and businessmodel fields may hold the referenced object or its id; either
        // becomes a plain id, or 0 when absent.
        ds.setModelId(CacheRows.toId(obj.get("model")));
        ds.setBusModelId(CacheRows.toId(obj.get("businessmodel")));
        return ds;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId == null ? 0L : modelId;
    }

    public Long getBusModelId() {
        return busModelId;
    }

    public void setBusModelId(Long busModelId) {
        this.busModelId = busModelId == null ? 0L : busModelId;
    }

    public List<Long> getDimensionIdList() {
        // The live list is returned, so a caller that adds to it changes the dataset itself; the
        // same holds for the view map.
        return dimensionIdList;
    }

    public void setDimensionIdList(List<Long> dimensionIdList) {
        this.dimensionIdList = dimensionIdList == null ? new ArrayList<>() : dimensionIdList;
    }

    public Map<Long, List<Long>> getViewGroupViewsMapByDimId() {
        return viewGroupViewsMapByDimId;
    }

    public void setViewGroupViewsMapByDimId(Map<Long, List<Long>> viewGroupViewsMapByDimId) {
        this.viewGroupViewsMapByDimId = viewGroupViewsMapByDimId == null ? new HashMap<>() : viewGroupViewsMapByDimId;
    }
}
