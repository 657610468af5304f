/*
 * Holds what an upload of one model's data into another model needs, as a plain mutable bag: the
 * source and target model caches are given at construction, and the business models,
 * dimension-mapping rows and member mappings are set later through setters. Nothing here is
 * derived or checked. Each getter returns the stored reference itself, so callers share the same
 * list, map and collection and can change them.
 */
package kd.epm.eb.business.dataupload;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.business.dataupload.entity.ModeluploadMapperInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;

/**
 * The state of uploading one model's data to another: the two models and business models, the dimension mappings and the member mappings.
 */
public class ModelUploadContext {

    private IModelCacheHelper srcModelCache;
    private IModelCacheHelper tarModelCache;
    private DynamicObject srcbiz;
    private DynamicObject tarbiz;
    /**
     * Dimension-mapping rows stored as given; the value is null until setDimmapentity is called.
     */
    private DynamicObjectCollection dimmapentity;
    private List<ModeluploadMapperInfo> mapperInfoList;
    /**
     * Member mappings keyed by a Long. The list and the map are set separately, so nothing here
     * keeps them in step with each other.
     */
    private Map<Long, ModeluploadMapperInfo> mapperInfoMap;

    /**
     * Only the two caches are set here. srcbiz, tarbiz, dimmapentity, mapperInfoList and
     * mapperInfoMap stay null until their setters run.
     */
    public ModelUploadContext(IModelCacheHelper srcModelCache, IModelCacheHelper tarModelCache) {
        this.srcModelCache = srcModelCache;
        this.tarModelCache = tarModelCache;
    }

    public IModelCacheHelper getSrcModelCache() {
        return srcModelCache;
    }

    public void setSrcModelCache(IModelCacheHelper srcModelCache) {
        this.srcModelCache = srcModelCache;
    }

    public IModelCacheHelper getTarModelCache() {
        return tarModelCache;
    }

    public void setTarModelCache(IModelCacheHelper tarModelCache) {
        this.tarModelCache = tarModelCache;
    }

    public DynamicObject getSrcbiz() {
        return srcbiz;
    }

    public void setSrcbiz(DynamicObject srcbiz) {
        this.srcbiz = srcbiz;
    }

    public DynamicObject getTarbiz() {
        return tarbiz;
    }

    public void setTarbiz(DynamicObject tarbiz) {
        this.tarbiz = tarbiz;
    }

    public DynamicObjectCollection getDimmapentity() {
        return dimmapentity;
    }

    public void setDimmapentity(DynamicObjectCollection dimmapentity) {
        this.dimmapentity = dimmapentity;
    }

    public List<ModeluploadMapperInfo> getMapperInfoList() {
        return mapperInfoList;
    }

    public void setMapperInfoList(List<ModeluploadMapperInfo> mapperInfoList) {
        this.mapperInfoList = mapperInfoList;
    }

    public Map<Long, ModeluploadMapperInfo> getMapperInfoMap() {
        return mapperInfoMap;
    }

    public void setMapperInfoMap(Map<Long, ModeluploadMapperInfo> mapperInfoMap) {
        this.mapperInfoMap = mapperInfoMap;
    }
}
