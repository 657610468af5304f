package kd.epm.eb.common.entity.memberF7;

import java.util.Set;
public class LeftTreeF7Parameter {
    private Object combPermMap;
    private Set<Long> dataSetIds;
    private String optionalNumber;
    private Long viewId;
    private boolean canSelectBudgetPeriodRoot;
    private boolean canSelectRoot;
    private boolean checkPerm;
    private boolean forceDisableView;
    private boolean needVar;
    private boolean onlyLeaf;
    private boolean queryDecompose;
    private boolean showDrcrdirect;

    public Object getCombPermMap() {
        return combPermMap;
    }

    public void setCombPermMap(Object combPermMap) {
        this.combPermMap = combPermMap;
    }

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

    public boolean isCanSelectBudgetPeriodRoot() {
        return canSelectBudgetPeriodRoot;
    }

    public void setCanSelectBudgetPeriodRoot(boolean canSelectBudgetPeriodRoot) {
        this.canSelectBudgetPeriodRoot = canSelectBudgetPeriodRoot;
    }

    public boolean isCanSelectRoot() {
        return canSelectRoot;
    }

    public void setCanSelectRoot(boolean canSelectRoot) {
        this.canSelectRoot = canSelectRoot;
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
