/*
 * Settings shared by the member pickers: LeftTreeF7Parameter adds its own flags on top, while
 * SingleTreeF7Parameter uses these alone. Being abstract, it is only ever created through a
 * subclass, and every field is read and written through a plain getter and setter.
 */
package kd.epm.eb.common.entity.memberF7;

import java.util.Set;

/**
 * What every member picker is opened with.
 */
public abstract class BaseF7Parameter {
    /**
     * Null until set; the setter keeps the caller's set itself, so later changes to that set show
     * through here.
     */
    private Set<Long> dataSetIds;
    private String optionalNumber;
    /**
     * A Long, so it can be null, which the boolean flags below cannot.
     */
    private Long viewId;
    /**
     * Each boolean flag starts false, so a picker built without calling the setters has every one
     * of these options off.
     */
    private boolean checkPerm;
    private boolean forceDisableView;
    private boolean needVar;
    private boolean onlyLeaf;
    private boolean queryDecompose;
    private boolean showDrcrdirect;

    public Set<Long> getDataSetIds() {
        return dataSetIds;
    }

    public void setDataSetIds(Set<Long> dataSetIds) {
        this.dataSetIds = dataSetIds;
    }

    public String getOptionalNumber() {
        return optionalNumber;
    }

    public void setOptionalNumber(String optionalNumber) {
        this.optionalNumber = optionalNumber;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public boolean isCheckPerm() {
        return checkPerm;
    }

    public void setCheckPerm(boolean checkPerm) {
        this.checkPerm = checkPerm;
    }

    public boolean isForceDisableView() {
        return forceDisableView;
    }

    public void setForceDisableView(boolean forceDisableView) {
        this.forceDisableView = forceDisableView;
    }

    public boolean isNeedVar() {
        return needVar;
    }

    public void setNeedVar(boolean needVar) {
        this.needVar = needVar;
    }

    public boolean isOnlyLeaf() {
        return onlyLeaf;
    }

    public void setOnlyLeaf(boolean onlyLeaf) {
        this.onlyLeaf = onlyLeaf;
    }

    public boolean isQueryDecompose() {
        return queryDecompose;
    }

    public void setQueryDecompose(boolean queryDecompose) {
        this.queryDecompose = queryDecompose;
    }

    public boolean isShowDrcrdirect() {
        return showDrcrdirect;
    }

    public void setShowDrcrdirect(boolean showDrcrdirect) {
        this.showDrcrdirect = showDrcrdirect;
    }

}
