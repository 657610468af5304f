/*
 * Holds the inputs every analysis expression receives: its row parameters, the members shared by
 * the calculation, the rows by name and the model cache. AnalyseExprParse fills all four right
 * after choosing the concrete class, so subclasses can read them in getMetas and calc.
 */
package kd.epm.eb.olap.impl.ext.expr.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.impl.ext.expr.face.IAnalyseExpr;

/**
 * Holds what every analysis expression is given: its row parameters, the members shared by the
 * calculation, the rows by name and the model.
 */
public abstract class AbstractAnalyseExpr implements IAnalyseExpr {

    /**
     * Starts empty, and the setter turns null back into an empty list, so getParams never returns
     * null.
     */
    private List<String> params = new ArrayList<>(2);

    /**
     * These three stay null until set; they are stored by reference, not copied.
     */
    private Map<String, String> commMemberMap;

    private Map<String, IDataRow> dataRowMap;

    private IModelCacheHelper modelCacheHelper;

    @Override
    public List<String> getParams() {
        return params;
    }

    @Override
    public void setParams(List<String> params) {
        this.params = params == null ? new ArrayList<String>(2) : params;
    }

    @Override
    public Map<String, String> getCommMemberMap() {
        return commMemberMap;
    }

    @Override
    public void setCommMemberMap(Map<String, String> commMemberMap) {
        this.commMemberMap = commMemberMap;
    }

    @Override
    public Map<String, IDataRow> getDataRowMap() {
        return dataRowMap;
    }

    @Override
    public void setDataRowMap(Map<String, IDataRow> dataRowMap) {
        this.dataRowMap = dataRowMap;
    }

    @Override
    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    @Override
    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }
}
