package kd.epm.eb.common.formula;

import java.util.Map;

import kd.epm.eb.common.pojo.DimViewMember;

/**
 * What a parsed formula reads: the model, the dataset and one member per dimension.
 */
public abstract class AcctFormulaConfig {

    /**
     * May return null. getModelNum and getDatasetNum then give null.
     */
    public abstract DimViewMember getModel();

    public abstract DimViewMember getDataset();

    public abstract Map<String, DimViewMember> getDimMembers();

    /** The number the formula gives for the model. */
    public String getModelNum() {
        // getModel is called twice here, so a subclass must return the same object on each call.
        return getModel() == null ? null : getModel().getNumber();
    }

    /** The number the formula gives for the dataset. */
    public String getDatasetNum() {
        return getDataset() == null ? null : getDataset().getNumber();
    }
}
