/*
 * Holds the parts of a parsed formula in mutable fields and hands them to the base class through
 * its accessors, so the inherited model and dataset number lookups read whatever was last set
 * here.
 */
package kd.epm.eb.common.formula;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.common.pojo.DimViewMember;

/**
 * A parsed budget value formula (VBud): model, dataset and the members of the value read.
 */
public class BudFormulaConfig extends AcctFormulaConfig {
    private DimViewMember model;
    private DimViewMember dataset;
    /**
     * Starts as an empty insertion-ordered map, so members come back in the order they were put
     * in; setDimMembers keeps the caller's map itself, so later changes to that map show here too.
     */
    private Map<String, DimViewMember> dimMembers = new LinkedHashMap<>(16);

    @Override
    public DimViewMember getModel() {
        return model;
    }

    public void setModel(DimViewMember model) {
        this.model = model;
    }

    @Override
    public DimViewMember getDataset() {
        return dataset;
    }

    public void setDataset(DimViewMember dataset) {
        this.dataset = dataset;
    }

    @Override
    public Map<String, DimViewMember> getDimMembers() {
        return dimMembers;
    }

    public void setDimMembers(Map<String, DimViewMember> dimMembers) {
        this.dimMembers = dimMembers;
    }
}
