/*
 * Holds everything a range-style member picker is opened with: the model, dataset and member
 * scope, permission settings, filters, display flags and a CloseCallBack. It does not extend
 * BaseF7Parameter, so flags both classes carry, such as queryDecompose, must be set on each
 * separately. Every field is a plain property with a getter and setter; object fields start null,
 * the boolean flags false and variableType 0. Lists and sets are stored as given, so the caller's
 * collections are shared.
 */
package kd.epm.eb.common.entity.memberF7;

import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.dao.formula.MemberCondition;
import java.util.Set;
import java.util.List;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.bos.form.CloseCallBack;
public class RangeF7Param {
    private CloseCallBack closeCallBack;
    /**
     * Null until set; F7PatternEnum has only FLOAT and NORANGE.
     */
    private F7PatternEnum pattern;
    private boolean openProperty;
    /**
     * needPermCheck and permType are separate: setting a permission type does not switch the check
     * on, and the check flag does not pick a type.
     */
    private boolean needPermCheck;
    private DimMembPermType permType;
    /**
     * bizModelId and datasetId are Long, so null is possible and is distinct from an id of 0.
     */
    private Long bizModelId;
    /**
     * Member conditions, reached through the accessors getCon_list and setCon_list, which keep the
     * field's underscore.
     */
    private List<MemberCondition> con_list;
    private Long datasetId;
    /**
     * An Integer, so null is distinct from 0; userRange below holds a list of Integers alongside
     * it.
     */
    private Integer defaultRange;
    /**
     * Stored as given; null and an empty set are both possible and are not told apart here.
     */
    private Set<Long> excludeMemberIds;
    /**
     * A String, not a boolean: getIsNeedVar returns exactly what was set, including null, and
     * nothing here parses it.
     */
    private String isNeedVar;
    private String memberInfo;
    private F7RangeTypeEnum rangeType;
    private String sign;
    private List<Integer> userRange;
    /**
     * Accessors are named getqFilters and setqFilters, keeping the field's lower-case q; the list
     * is stored as given.
     */
    private List<QFilter> qFilters;
    /**
     * A primitive long, so it cannot be null and reads 0 until set.
     */
    private long variableType;
    /**
     * Each boolean flag from here down starts false, so a new instance has every one of these
     * options off.
     */
    private boolean canSelectBudgetPeriodRoot;
    private boolean enableView;
    private boolean lockRangeSelect;
    private boolean mustSelected;
    /**
     * Separate from BaseF7Parameter's queryDecompose; setting one leaves the other unchanged.
     */
    private boolean queryDecompose;
    private boolean showDisable;
    /**
     * showDisable and showDisableVisible are two independent flags, and neither setter touches the
     * other.
     */
    private boolean showDisableVisible;
    private boolean showExclude;
    private boolean showLevel;
    private boolean singleSelect;
    private boolean switchViewBySelMem;

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public F7PatternEnum getPattern() {
        return pattern;
    }

    public void setPattern(F7PatternEnum pattern) {
        this.pattern = pattern;
    }

    public boolean isOpenProperty() {
        return openProperty;
    }

    public void setOpenProperty(boolean openProperty) {
        this.openProperty = openProperty;
    }

    public boolean isNeedPermCheck() {
        return needPermCheck;
    }

    public void setNeedPermCheck(boolean needPermCheck) {
        this.needPermCheck = needPermCheck;
    }

    public DimMembPermType getPermType() {
        return permType;
    }

    public void setPermType(DimMembPermType permType) {
        this.permType = permType;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public List<MemberCondition> getCon_list() {
        return con_list;
    }

    public void setCon_list(List<MemberCondition> con_list) {
        this.con_list = con_list;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Integer getDefaultRange() {
        return defaultRange;
    }

    public void setDefaultRange(Integer defaultRange) {
        this.defaultRange = defaultRange;
    }

    public Set<Long> getExcludeMemberIds() {
        return excludeMemberIds;
    }

    public void setExcludeMemberIds(Set<Long> excludeMemberIds) {
        this.excludeMemberIds = excludeMemberIds;
    }

    public String getIsNeedVar() {
        return isNeedVar;
    }

    public void setIsNeedVar(String isNeedVar) {
        this.isNeedVar = isNeedVar;
    }

    public String getMemberInfo() {
        return memberInfo;
    }

    public void setMemberInfo(String memberInfo) {
        this.memberInfo = memberInfo;
    }

    public F7RangeTypeEnum getRangeType() {
        return rangeType;
    }

    public void setRangeType(F7RangeTypeEnum rangeType) {
        this.rangeType = rangeType;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public List<Integer> getUserRange() {
        return userRange;
    }

    public void setUserRange(List<Integer> userRange) {
        this.userRange = userRange;
    }

    public long getVariableType() {
        return variableType;
    }

    public void setVariableType(long variableType) {
        this.variableType = variableType;
    }

    public boolean isCanSelectBudgetPeriodRoot() {
        return canSelectBudgetPeriodRoot;
    }

    public void setCanSelectBudgetPeriodRoot(boolean canSelectBudgetPeriodRoot) {
        this.canSelectBudgetPeriodRoot = canSelectBudgetPeriodRoot;
    }

    public boolean isEnableView() {
        return enableView;
    }

    public void setEnableView(boolean enableView) {
        this.enableView = enableView;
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

    public boolean isQueryDecompose() {
        return queryDecompose;
    }

    public void setQueryDecompose(boolean queryDecompose) {
        this.queryDecompose = queryDecompose;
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

    public boolean isShowExclude() {
        return showExclude;
    }

    public void setShowExclude(boolean showExclude) {
        this.showExclude = showExclude;
    }

    public boolean isShowLevel() {
        return showLevel;
    }

    public void setShowLevel(boolean showLevel) {
        this.showLevel = showLevel;
    }

    public boolean isSingleSelect() {
        return singleSelect;
    }

    public void setSingleSelect(boolean singleSelect) {
        this.singleSelect = singleSelect;
    }

    public boolean isSwitchViewBySelMem() {
        return switchViewBySelMem;
    }

    public void setSwitchViewBySelMem(boolean switchViewBySelMem) {
        this.switchViewBySelMem = switchViewBySelMem;
    }

    /** Extra filters of the members offered. */
    public List<QFilter> getqFilters() {
        return qFilters;
    }

    public void setqFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }
}
