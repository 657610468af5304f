package kd.epm.eb.common.member.f7;

import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import java.util.Collection;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.dataentity.entity.DynamicObject;
import java.util.ArrayList;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.entity.memberF7.F7PatternEnum;
import kd.bos.orm.query.QFilter;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import org.jetbrains.annotations.NotNull;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Settings of one member picker, carried as JSON: plain fields for the dialog, plus helpers that
 * derive the entity, fields, filters and order the tree is read with. Getters marked serialize =
 * false are left out of the JSON because fastjson serializes through getters and these load data.
 */
public class MemberF7Parameter {
    private long busModelId;
    private List<QFilter> customCommFilters;
    private List<QFilter> customFilters;
    private Collection<Long> datasetIds;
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
    /**
     * Pickers allow several members unless this is turned off.
     */
    private boolean multiSelect = true;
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
    private String showType;
    private List<Map<String, Object>> virtualMembers;
    private boolean onlySelLeaf;
    private boolean canSelectBudgetPeriodRoot;
    private Object combPermMap;
    private boolean hideDecompose;
    private F7PatternEnum pattern;
    private DimMembPermType permType;
    private F7RangeTypeEnum rangeType;
    private boolean showCustomProperty;
    private boolean showDebitAndCredit;

    public long getBusModelId() {
        return busModelId;
    }

    public void setBusModelId(long busModelId) {
        this.busModelId = busModelId;
    }

    public List<QFilter> getCustomCommFilters() {
        return customCommFilters;
    }

    public void setCustomCommFilters(List<QFilter> customCommFilters) {
        this.customCommFilters = customCommFilters;
    }

    public List<QFilter> getCustomFilters() {
        return customFilters;
    }

    public void setCustomFilters(List<QFilter> customFilters) {
        this.customFilters = customFilters;
    }

    public Collection<Long> getDatasetIds() {
        return datasetIds;
    }

    public void setDatasetIds(Collection<Long> datasetIds) {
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

    /** The model's cache; when none was set, the cache of the parameter's model. */
    @JSONField(serialize = false)
    public IModelCacheHelper getModelCacheHelper() {
        // The helper is not serialized, so after the parameter is read back from JSON it is
        // rebuilt here from modelId on first use and then kept. With no model, or model 0, it
        // stays null.
        if (modelCacheHelper == null && modelId != null && modelId != 0L) {
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        }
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

    /** Whether the tree is read from a view: set so, or a view is given. */
    public boolean isView() {
        // A view id alone is enough. The flag set without an id still reads the view entity, but
        // filters() then adds no view condition.
        return view || viewId != 0L;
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

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public List<Map<String, Object>> getVirtualMembers() {
        return virtualMembers;
    }

    public void setVirtualMembers(List<Map<String, Object>> virtualMembers) {
        this.virtualMembers = virtualMembers;
    }

    public boolean isOnlySelLeaf() {
        return onlySelLeaf;
    }

    public void setOnlySelLeaf(boolean onlySelLeaf) {
        this.onlySelLeaf = onlySelLeaf;
    }

    public boolean isCanSelectBudgetPeriodRoot() {
        return canSelectBudgetPeriodRoot;
    }

    public void setCanSelectBudgetPeriodRoot(boolean canSelectBudgetPeriodRoot) {
        this.canSelectBudgetPeriodRoot = canSelectBudgetPeriodRoot;
    }

    public Object getCombPermMap() {
        return combPermMap;
    }

    public void setCombPermMap(Object combPermMap) {
        this.combPermMap = combPermMap;
    }

    public boolean isHideDecompose() {
        return hideDecompose;
    }

    public void setHideDecompose(boolean hideDecompose) {
        this.hideDecompose = hideDecompose;
    }

    public F7PatternEnum getPattern() {
        return pattern;
    }

    public void setPattern(F7PatternEnum pattern) {
        this.pattern = pattern;
    }

    public DimMembPermType getPermType() {
        return permType;
    }

    public void setPermType(DimMembPermType permType) {
        this.permType = permType;
    }

    public F7RangeTypeEnum getRangeType() {
        return rangeType;
    }

    public void setRangeType(F7RangeTypeEnum rangeType) {
        this.rangeType = rangeType;
    }

    public boolean isShowCustomProperty() {
        return showCustomProperty;
    }

    public void setShowCustomProperty(boolean showCustomProperty) {
        this.showCustomProperty = showCustomProperty;
    }

    public boolean isShowDebitAndCredit() {
        return showDebitAndCredit;
    }

    public void setShowDebitAndCredit(boolean showDebitAndCredit) {
        this.showDebitAndCredit = showDebitAndCredit;
    }

    /**
     * The entity of view members, read instead of the member entity whenever isView() holds.
     */
    private static final String VIEW_MEMBER = "eb_viewmember";
    private String permissionType;
    private boolean showExclude;
    private boolean floatMember;
    private boolean floatAddNew;
    private Long floatParentId;
    private boolean verifyManagerPermission;
    private List<Integer> cusRange;
    private Integer defRangeValue;
    private Set<Long> excludeMemberIds;
    private boolean lockRangeSelect;
    private boolean mustSelected;
    private boolean showDisable;
    private boolean showDisableVisible;
    private boolean switchViewBySelMem;
    private boolean showLevel;

    /** Lets the root member be chosen. */
    public void canSelectRoot() {
        this.canSelectRoot = true;
    }

    /** The member entity of the dimension. */
    public String baseEntityNumber() {
        // A set entity number wins over the dimension's member model. The result is null when
        // neither the entity number nor a known dimension gives one.
        if (entityNumber != null && !entityNumber.isEmpty()) {
            return entityNumber;
        }
        IModelCacheHelper cache = getModelCacheHelper();
        if (cache != null && dimensionNumber != null) {
            Dimension dimension = cache.getDimension(dimensionNumber);
            if (dimension != null) {
                return dimension.getMemberModel();
            }
        }
        return null;
    }

    /** The entity the tree is read from: the view members when a view is used, else the members. */
    public String entityNumber() {
        // Under a view this is always VIEW_MEMBER, even when entityNumber is set.
        return isView() ? VIEW_MEMBER : baseEntityNumber();
    }

    /** The fields read for each node. */
    public String fields() {
        String fields = "id,number,name,parent.id,level,isleaf,dseq,longnumber,membersource";
        // View rows carry the member they stand for in memberid, which filters() matches the range
        // against.
        return isView() ? fields + ",memberid" : fields;
    }

    /** The base filters of the tree: model, dimension, view. */
    public QFBuilder filters() {
        return filters(false);
    }

    /** The base filters; with withRange also the members the choice is limited to. */
    public QFBuilder filters(boolean withRange) {
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("dimension", "=", dimensionId);
        // Only a real view id filters; isView() may be true from the flag alone.
        if (isView() && viewId != 0L) {
            builder.add("view", "=", viewId);
        }
        if (withRange && selectRangeIds != null && !selectRangeIds.isEmpty()) {
            // A null or empty range adds no condition, so it means no limit rather than no
            // members.
            builder.add(isView() ? "memberid" : "id", "in", selectRangeIds);
        }
        // Custom filters are added as they are, not copied, on every call.
        if (customFilters != null) {
            for (QFilter filter : customFilters) {
                builder.add(filter);
            }
        }
        return builder;
    }

    /** The filters of the list view: the base filters, only leaves when leaves alone are shown. */
    public QFBuilder listFilter() {
        QFBuilder builder = filters(true);
        if (onlySelLeaf) {
            // isleaf is compared with the string "1".
            builder.add("isleaf", "=", "1");
        }
        return builder;
    }

    /** The custom filters that limit which members can be chosen, joined; null when none. */
    public QFilter customCommFilter() {
        if (customCommFilters == null || customCommFilters.isEmpty()) {
            return null;
        }
        QFilter result = null;
        for (QFilter filter : customCommFilters) {
            // Copies are joined so the result shares no filter object with customCommFilters.
            // Example: filters a, b, c give a.copy() and b.copy() and c.copy().
            result = result == null ? filter.copy() : result.and(filter.copy());
        }
        return result;
    }

    /**
     * Appends to the stored list, creating it on first use. Null or empty input changes nothing,
     * and duplicates are kept.
     */
    public void addCustomCommFilter(List<QFilter> filters) {
        if (filters == null || filters.isEmpty()) {
            return;
        }
        if (customCommFilters == null) {
            customCommFilters = new ArrayList<>(filters.size());
        }
        customCommFilters.addAll(filters);
    }

    /** The filter of the variables shown: year or period variables only, or null for all. */
    public QFilter varFilters() {
        // Values of variableType other than 1 and 2, including 0, give no filter.
        if (variableType == 1L) {
            return new QFilter("grouptype", "!=", "2");
        }
        if (variableType == 2L) {
            return new QFilter("grouptype", "=", "2");
        }
        return null;
    }

    /** Whether the tree is loaded level by level from the default stop level. */
    public boolean stepLoad() {
        // Example: stop level 2 with no range loads step by step. Any range ids, or a stop level
        // of 0 or less, load the whole tree at once.
        return defaultStopLevel > 0 && (selectRangeIds == null || selectRangeIds.isEmpty());
    }

    /** The view the tree is read in (eb_dimensionview); null without a view. */
    @JSONField(serialize = false)
    public DynamicObject getView() {
        // Without a view id this returns null even when isView() is true from the flag.
        if (viewId == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(viewId, "eb_dimensionview");
    }

    /** Whether the number is shown beside the name for members of that entity (not for the periods). */
    public boolean isShowShowNumber(String memberEntity) {
        // Only the two period entities hide the number; a null entity shows it.
        return !"epm_periodmembertree".equals(memberEntity) && !"epm_yearmembertree".equals(memberEntity);
    }

    /** The members chosen before, as selected rows of the list. */
    public List<ListSelectedRow> selectedListRows() {
        // Never null. It is empty when nothing was chosen, and otherwise follows the order of
        // selectIds.
        List<ListSelectedRow> rows = new ArrayList<>(16);
        if (selectIds != null) {
            for (Long id : selectIds) {
                rows.add(new ListSelectedRow(id));
            }
        }
        return rows;
    }

    /** The members the user may read; null when permissions are not checked. */
    public Set<Long> loadPermission(LogStats stats) {
        // null means not checked, as distinct from any set returned below.
        if (!verifyPermission) {
            return null;
        }
        Set<Long> ids = DimMembPermHelper.getReadPermMembIds(dimensionNumber, modelId, busModelId, viewId, true);
        if (stats != null) {
            stats.add("load-permission");
        }
        // The result is also kept in permissionIds, replacing any earlier value. stats is told
        // only when permissions are checked.
        permissionIds = ids;
        return ids;
    }

    /** The members chosen before, each with the range it was chosen with. */
    public void setSelectIds(Map<Long, Integer> selected) {
        this.selectedData = selected;
        // selectIds is a new set in the map's key order, so later changes to the map's keys do not
        // reach it. A null map clears both.
        this.selectIds = selected == null ? null : new java.util.LinkedHashSet<>(selected.keySet());
    }

    public String getPermissionType() {
        return permissionType;
    }

    public void setPermissionType(String permissionType) {
        this.permissionType = permissionType;
    }

    public boolean isShowExclude() {
        return showExclude;
    }

    public void setShowExclude(boolean showExclude) {
        this.showExclude = showExclude;
    }

    public boolean isFloatMember() {
        return floatMember;
    }

    /**
     * Without the name the JSON property would be "float"; this pairs it with isFloatMember.
     */
    @JSONField(name = "floatMember")
    public void setFloat(boolean floatMember) {
        this.floatMember = floatMember;
    }

    public boolean isFloatAddNew() {
        return floatAddNew;
    }

    public void setFloatAddNew(boolean floatAddNew) {
        this.floatAddNew = floatAddNew;
    }

    public Long getFloatParentId() {
        return floatParentId;
    }

    public void setFloatParentId(Long floatParentId) {
        this.floatParentId = floatParentId;
    }

    public boolean isVerifyManagerPermission() {
        return verifyManagerPermission;
    }

    public void setVerifyManagerPermission(boolean verifyManagerPermission) {
        this.verifyManagerPermission = verifyManagerPermission;
    }

    public List<Integer> getCusRange() {
        return cusRange;
    }

    public void setCusRange(List<Integer> cusRange) {
        this.cusRange = cusRange;
    }

    public Integer getDefRangeValue() {
        return defRangeValue;
    }

    public void setDefRangeValue(Integer defRangeValue) {
        this.defRangeValue = defRangeValue;
    }

    public Set<Long> getExcludeMemberIds() {
        return excludeMemberIds;
    }

    public void setExcludeMemberIds(Set<Long> excludeMemberIds) {
        this.excludeMemberIds = excludeMemberIds;
    }

    public boolean isLockRangeSelect() {
        return lockRangeSelect;
    }

    public void setLockRangeSelect(boolean lockRangeSelect) {
        this.lockRangeSelect = lockRangeSelect;
    }

    public boolean isMustSelected() {
        return mustSelected;
    }

    public void setMustSelected(boolean mustSelected) {
        this.mustSelected = mustSelected;
    }

    public boolean isShowDisable() {
        return showDisable;
    }

    public void setShowDisable(boolean showDisable) {
        this.showDisable = showDisable;
    }

    public boolean isShowDisableVisible() {
        return showDisableVisible;
    }

    public void setShowDisableVisible(boolean showDisableVisible) {
        this.showDisableVisible = showDisableVisible;
    }

    public boolean isSwitchViewBySelMem() {
        return switchViewBySelMem;
    }

    public void setSwitchViewBySelMem(boolean switchViewBySelMem) {
        this.switchViewBySelMem = switchViewBySelMem;
    }

    /** The model the member pickers belong to (the same model). */
    public Long getEbModelId() {
        return modelId;
    }

    private Map<Long, Integer> rangeLevels;

    public Map<Long, Integer> getRangeLevels() {
        return rangeLevels;
    }

    public void setRangeLevels(Map<Long, Integer> rangeLevels) {
        this.rangeLevels = rangeLevels;
    }

    /** Adds the levels the ranges of chosen members reach down to (member id to level). */
    public void addRangeLevel(Map<Long, Integer> rangeLevels) {
        if (rangeLevels == null || rangeLevels.isEmpty()) {
            return;
        }
        if (this.rangeLevels == null) {
            // The map is created on first use. Later entries replace earlier levels of the same
            // member.
            this.rangeLevels = new java.util.LinkedHashMap<>(rangeLevels.size());
        }
        this.rangeLevels.putAll(rangeLevels);
    }

    /** Checks that the picker names its model and dimension; throws when not. */
    public void check() {
        // A model id of 0 counts as missing, as does null.
        if (modelId == null || modelId == 0L) {
            throw new KDBizException(ResManager.loadKDString("成员选择缺少体系。", "MemberF7Parameter_0", "epm-eb-common"));
        }
        // Either the dimension id or its number is enough.
        if (dimensionId == 0L && (dimensionNumber == null || dimensionNumber.isEmpty())) {
            throw new KDBizException(ResManager.loadKDString("成员选择缺少维度。", "MemberF7Parameter_1", "epm-eb-common"));
        }
    }

    /** The order of the members in the list. */
    public String orderBy() {
        // Budget periods are ordered by long number; other dimensions by level, then dseq, then
        // number.
        return "BudgetPeriod".equals(dimensionNumber) ? "longnumber" : "level,dseq,number";
    }

    /** The custom properties of the model's members. */
    @JSONField(serialize = false)
    public MemberPropCache getPropCache() {
        return MemberPropCacheService.getOrCreate(modelId);
    }

    public boolean isShowLevel() {
        return showLevel;
    }

    public void setShowLevel(boolean showLevel) {
        this.showLevel = showLevel;
    }
}
