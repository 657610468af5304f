package kd.epm.eb.common.member.f7;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.cache.IModelCacheHelper;
import org.jetbrains.annotations.NotNull;

public class MemberF7Parameter {
    private long busModelId;
    private Object customCommFilters;
    private Object customFilters;
    private List<Long> datasetIds;
    private long dimensionId;
    private String dimensionNumber;
    private IModelCacheHelper modelCacheHelper;
    private @org.jetbrains.annotations.NotNull Long modelId;
    private Set<Long> permissionIds;
    private @org.jetbrains.annotations.NotNull String returnClassName;
    private String rootText;
    private Set<Long> selectIds;
    private Set<Long> selectRangeIds;
    private Map<Long, Integer> selectedData;
    private long variableType;
    private boolean view;
    private long viewId;
    private boolean cutParentNode;
    private boolean cutTree;
    private boolean multiSelect;
    private boolean showLeaf;
    private boolean showVariable;
    private boolean verifyPermission;
    private boolean canSelectRoot;
    private Long datasetId;
    private String dimensionName;
    private boolean enableView;
    private String entityNumber;
    private int functionType;
    private boolean returnAllData;
    private boolean showAnalyseMember;
    private boolean showNotEnable;
    private String viewSign;
    private int defaultStopLevel;
    private Object showType;
    private Object virtualMembers;
    private boolean onlySelLeaf;

    public long getBusModelId() {
        return busModelId;
    }

    public void setBusModelId(long busModelId) {
        this.busModelId = busModelId;
    }

    public Object getCustomCommFilters() {
        return customCommFilters;
    }

    public void setCustomCommFilters(Object customCommFilters) {
        this.customCommFilters = customCommFilters;
    }

    public Object getCustomFilters() {
        return customFilters;
    }

    public void setCustomFilters(Object customFilters) {
        this.customFilters = customFilters;
    }

    public List<Long> getDatasetIds() {
        return datasetIds;
    }

    public void setDatasetIds(List<Long> datasetIds) {
        this.datasetIds = datasetIds;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    public @org.jetbrains.annotations.NotNull Long getModelId() {
        return modelId;
    }

    public void setModelId(@org.jetbrains.annotations.NotNull Long modelId) {
        this.modelId = modelId;
    }

    public Set<Long> getPermissionIds() {
        return permissionIds;
    }

    public void setPermissionIds(Set<Long> permissionIds) {
        this.permissionIds = permissionIds;
    }

    public @org.jetbrains.annotations.NotNull String getReturnClassName() {
        return returnClassName;
    }

    public void setReturnClassName(@org.jetbrains.annotations.NotNull String returnClassName) {
        this.returnClassName = returnClassName;
    }

    public String getRootText() {
        return rootText;
    }

    public void setRootText(String rootText) {
        this.rootText = rootText;
    }

    public Set<Long> getSelectIds() {
        return selectIds;
    }

    public void setSelectIds(Set<Long> selectIds) {
        this.selectIds = selectIds;
    }

    public Set<Long> getSelectRangeIds() {
        return selectRangeIds;
    }

    public void setSelectRangeIds(Set<Long> selectRangeIds) {
        this.selectRangeIds = selectRangeIds;
    }

    public Map<Long, Integer> getSelectedData() {
        return selectedData;
    }

    public void setSelectedData(Map<Long, Integer> selectedData) {
        this.selectedData = selectedData;
    }

    public long getVariableType() {
        return variableType;
    }

    public void setVariableType(long variableType) {
        this.variableType = variableType;
    }

    public boolean isView() {
        return view;
    }

    public void setView(boolean view) {
        this.view = view;
    }

    public long getViewId() {
        return viewId;
    }

    public void setViewId(long viewId) {
        this.viewId = viewId;
    }

    public boolean isCutParentNode() {
        return cutParentNode;
    }

    public void setCutParentNode(boolean cutParentNode) {
        this.cutParentNode = cutParentNode;
    }

    public boolean isCutTree() {
        return cutTree;
    }

    public void setCutTree(boolean cutTree) {
        this.cutTree = cutTree;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isShowLeaf() {
        return showLeaf;
    }

    public void setShowLeaf(boolean showLeaf) {
        this.showLeaf = showLeaf;
    }

    public boolean isShowVariable() {
        return showVariable;
    }

    public void setShowVariable(boolean showVariable) {
        this.showVariable = showVariable;
    }

    public boolean isVerifyPermission() {
        return verifyPermission;
    }

    public void setVerifyPermission(boolean verifyPermission) {
        this.verifyPermission = verifyPermission;
    }

    public boolean isCanSelectRoot() {
        return canSelectRoot;
    }

    public void setCanSelectRoot(boolean canSelectRoot) {
        this.canSelectRoot = canSelectRoot;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public boolean isEnableView() {
        return enableView;
    }

    public void setEnableView(boolean enableView) {
        this.enableView = enableView;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public int getFunctionType() {
        return functionType;
    }

    public void setFunctionType(int functionType) {
        this.functionType = functionType;
    }

    public boolean isReturnAllData() {
        return returnAllData;
    }

    public void setReturnAllData(boolean returnAllData) {
        this.returnAllData = returnAllData;
    }

    public boolean isShowAnalyseMember() {
        return showAnalyseMember;
    }

    public void setShowAnalyseMember(boolean showAnalyseMember) {
        this.showAnalyseMember = showAnalyseMember;
    }

    public boolean isShowNotEnable() {
        return showNotEnable;
    }

    public void setShowNotEnable(boolean showNotEnable) {
        this.showNotEnable = showNotEnable;
    }

    public String getViewSign() {
        return viewSign;
    }

    public void setViewSign(String viewSign) {
        this.viewSign = viewSign;
    }

    public int getDefaultStopLevel() {
        return defaultStopLevel;
    }

    public void setDefaultStopLevel(int defaultStopLevel) {
        this.defaultStopLevel = defaultStopLevel;
    }

    public Object getShowType() {
        return showType;
    }

    public void setShowType(Object showType) {
        this.showType = showType;
    }

    public Object getVirtualMembers() {
        return virtualMembers;
    }

    public void setVirtualMembers(Object virtualMembers) {
        this.virtualMembers = virtualMembers;
    }

    public boolean isOnlySelLeaf() {
        return onlySelLeaf;
    }

    public void setOnlySelLeaf(boolean onlySelLeaf) {
        this.onlySelLeaf = onlySelLeaf;
    }

}
