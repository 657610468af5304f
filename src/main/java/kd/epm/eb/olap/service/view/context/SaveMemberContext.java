package kd.epm.eb.olap.service.view.context;

import kd.epm.eb.common.cache.IModelCacheHelper;

/**
 * What a member save works on: the model, the dimension, the entity and table holding its members
 * and the view (0 for the dimension's own members).
 */
public class SaveMemberContext {

    private final IModelCacheHelper modelCache;

    private final String dimNumber;

    private final String memberModel;

    private final String memberTable;

    /**
     * Per the class comment, 0 means the dimension's own members. The value is boxed, so compare
     * it by value, not by reference, and allow for null.
     */
    private final Long viewId;

    public SaveMemberContext(IModelCacheHelper modelCache, String dimNumber, String memberModel, String memberTable, Long viewId) {
        this.modelCache = modelCache;
        this.dimNumber = dimNumber;
        this.memberModel = memberModel;
        this.memberTable = memberTable;
        this.viewId = viewId;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getMemberModel() {
        return memberModel;
    }

    public String getMemberTable() {
        return memberTable;
    }

    public Long getViewId() {
        return viewId;
    }
}
