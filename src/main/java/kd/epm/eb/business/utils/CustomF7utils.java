/*
 * Builds a MemberF7Parameter for a dimension member picker and opens it through NewF7Utils. The
 * RangeF7Param entry point picks one of three dialog kinds by pattern. openF8Range then copies
 * request flags onto the parameter and restores preselected members, either from member conditions
 * or from a serialized float member. Finally, when a view sign is given, it overlays the selection
 * held in the page cache. The deprecated overloads funnel into the fifteen-argument overload,
 * which applies a smaller set of the same steps. loadSelectedData and loadCacheSelectedData both
 * turn stored selections into a map from member id to range index, which the dialog receives as
 * its initial selection.
 */
package kd.epm.eb.business.utils;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.F7PatternEnum;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.RowColDimMember;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 新的F7打开公共类，F7参数1） IModelCacheHelper（可选) 2） modelId 3）dimNumber  4) viewId
 */
public class CustomF7utils {
    /**
     * Used only by loadCacheSelectedData to record JSON parse failures together with the raw
     * cached text.
     */
    private static final Log log = LogFactory.getLog(CustomF7utils.class);


    /**
     * The pattern decides both the builder and the open call. NORANGE uses multipleF7 with
     * RowColDimMember results and openF7. FLOAT uses multipleF8 with RowColDimMember results and
     * openF8Float. Any other pattern uses multipleF8 with DynamicObject results and openF8.
     */
    public static void openCustomF7Range(Long modelId, String dimNumber, Long viewId, IFormView formView,
                                         RangeF7Param f7Param) {
        DynamicObject dimension = NewF7Utils.getDimension(modelId, dimNumber);
        if (f7Param.getPattern() == F7PatternEnum.NORANGE) {//成员模式
            MemberF7Parameter f8Param = NewF7Utils.multipleF7(modelId, dimension, RowColDimMember.class.getName());
            openF8Range(formView, modelId, dimNumber, viewId, f7Param, f8Param);
            // 自定义成员树不允许选择根节点
            if ("epm_userdefinedmembertree".equals(f8Param.baseEntityNumber())) {
                // Runs after openF8Range, so it replaces whatever NewF7Utils.setCanSelectRoot
                // assigned there.
                f8Param.setCanSelectRoot(false);
            }
            NewF7Utils.openF7(formView, f8Param, f7Param.getCloseCallBack());
        } else if (f7Param.getPattern() == F7PatternEnum.FLOAT) {//浮动
            MemberF7Parameter f8Param = NewF7Utils.multipleF8(modelId, dimension, RowColDimMember.class.getName());
            openF8Range(formView, modelId, dimNumber, viewId, f7Param, f8Param);
            // Set after openF8Range, so the float dialog's showCustomProperty replaces the value
            // NewF7Utils.setShowCusProperty set inside openF8Range.
            f8Param.setPattern(f7Param.getPattern());
            f8Param.setShowCustomProperty(f7Param.isOpenProperty());
            NewF7Utils.openF8Float(formView, f8Param, f7Param.getCloseCallBack());
        } else {//范围模式
            MemberF7Parameter f8Param = NewF7Utils.multipleF8(modelId, dimension, DynamicObject.class.getName());
            // Only range mode asks for full data objects to be returned.
            f8Param.setReturnAllData(true);
            openF8Range(formView, modelId, dimNumber, viewId, f7Param, f8Param);
            NewF7Utils.openF8(formView, f8Param, f7Param.getCloseCallBack());
        }
    }

    /**
     * Fills the parameter in place, and the order matters because later steps overwrite earlier
     * ones. A non-empty user range replaces the rangeType set from the request. The page-cache
     * step at the end can replace the selection loaded from conditions or from the float member.
     */
    private static void openF8Range(@NotNull IFormView view, @NotNull Long modelId, @NotNull String dimNumber,
                                    Long viewId, @NotNull RangeF7Param f7Param, @NotNull MemberF7Parameter newF8Param) {
        // Ids are copied only when IDUtils.isNotNull accepts them, so absent ids leave the
        // parameter's own defaults.
        if (IDUtils.isNotNull(f7Param.getBizModelId())) {
            newF8Param.setBusModelId(f7Param.getBizModelId());
        }
        if (IDUtils.isNotNull(f7Param.getDatasetId())) {
            newF8Param.setDatasetId(f7Param.getDatasetId());
        }
        if (IDUtils.isNotNull(viewId)) {
            newF8Param.setViewId(viewId);
        }
        newF8Param.setEnableView(f7Param.isEnableView());
        newF8Param.setVerifyPermission(f7Param.isNeedPermCheck());
        if (f7Param.getPermType() != null) {
            newF8Param.setPermType(f7Param.getPermType());
        }
        NewF7Utils.setShowCusProperty(newF8Param, f7Param);
        NewF7Utils.setCanSelectRoot(newF8Param);
        newF8Param.setCanSelectBudgetPeriodRoot(f7Param.isCanSelectBudgetPeriodRoot());
        // Variables are shown only when the request string is exactly "isNeedVar"; null or any
        // other text gives false.
        newF8Param.setShowVariable(StringUtils.equals("isNeedVar", f7Param.getIsNeedVar()));
        // Both flags are inverted on the way across: queryDecompose false hides decomposed
        // members, and singleSelect true turns off multi-select.
        newF8Param.setHideDecompose(!f7Param.isQueryDecompose());
        newF8Param.setRangeType(f7Param.getRangeType());
        newF8Param.setLockRangeSelect(f7Param.isLockRangeSelect());
        newF8Param.setVariableType(f7Param.getVariableType());
        newF8Param.setMustSelected(f7Param.isMustSelected());
        newF8Param.setMultiSelect(!f7Param.isSingleSelect());
        newF8Param.setShowDisableVisible(f7Param.isShowDisableVisible());
        newF8Param.setShowDisable(f7Param.isShowDisable());
        newF8Param.setShowLevel(f7Param.isShowLevel());
        newF8Param.setSwitchViewBySelMem(f7Param.isSwitchViewBySelMem());
        if (CollectionUtils.isNotEmpty(f7Param.getUserRange())) {
            // Overrides the rangeType copied a few lines above whenever the caller supplied its
            // own member range.
            newF8Param.setRangeType(F7RangeTypeEnum.CUSTOMIZE);
            newF8Param.setCusRange(f7Param.getUserRange());
        }
        if (f7Param.getDefaultRange() != null) {
            newF8Param.setDefRangeValue(f7Param.getDefaultRange());
        }
        newF8Param.setShowExclude(f7Param.isShowExclude());
        // Reads the flag back from the parameter, so exclude ids are copied only when exclusion is
        // shown.
        if (newF8Param.isShowExclude()) {
            newF8Param.setExcludeMemberIds(f7Param.getExcludeMemberIds());
        }
        if (CollectionUtils.isNotEmpty(f7Param.getqFilters())) {
            // Only the list returned by filterF7Param becomes common filters, and only if it is
            // non-empty. The original list is still scanned below for a dataset filter.
            List<QFilter> after = NewF7Utils.filterF7Param(f7Param.getqFilters());
            if (!after.isEmpty()) {
                newF8Param.addCustomCommFilter(after);
            }
            // Derives the dataset from the filters only when the request has none. The first
            // filter whose property equals "dataset", ignoring case, ends the scan: a Long value
            // gives one dataset id, and a Collection gives a list of ids. Any other value type
            // stops the scan without setting anything.
            if (IDUtils.isNull(f7Param.getDatasetId())) {
                for (QFilter filter : f7Param.getqFilters()) {
                    if (filter.getProperty().equalsIgnoreCase("dataset")) {
                        if (filter.getValue() instanceof Long) {
                            newF8Param.setDatasetId((Long) filter.getValue());
                        } else if (filter.getValue() instanceof Collection) {
                            newF8Param.setDatasetIds(IDUtils.toLongs((Collection) filter.getValue()));
                        }
                        break;
                    }
                }
            }
        }
        // Member conditions take precedence; the serialized float member is read only when there
        // are no conditions.
        if (CollectionUtils.isNotEmpty(f7Param.getCon_list())) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            loadSelectedData(f7Param.getCon_list(), newF8Param, modelCacheHelper.getDimension(dimNumber));
        } else if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(f7Param.getMemberInfo())) {
            // Decodes the Base64 text into a RowColDimMember. A null result leaves every float
            // setting and the selection unchanged.
            RowColDimMember floatMember = (RowColDimMember) SerializationUtils.deSerializeFromBase64(f7Param.getMemberInfo());
            if (floatMember != null) {
                newF8Param.setFloat(floatMember.isFloat());
                newF8Param.setFloatAddNew(floatMember.isQuickAddNew());
                if (floatMember.getDefaultParent() != null) {
                    newF8Param.setFloatParentId(floatMember.getDefaultParent().getId());
                }
                if (floatMember.getMembers() != null) {
                    // A linked map keeps the members in their stored order, each id mapped to its
                    // scope.
                    Map<Long, Integer> selected = Maps.newLinkedHashMapWithExpectedSize(floatMember.getMembers().size());
                    for (IDimensionMember _member : floatMember.getMembers()) {
                        selected.put(_member.getId(), _member.getScope());
                    }
                    newF8Param.setSelectIds(selected);
                }
            }
        }

        //获取缓存
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(f7Param.getSign())) {
            // Runs last, so a non-empty cache entry under this sign replaces any selection set
            // earlier in this method.
            newF8Param.setViewSign(f7Param.getSign());
            loadCacheSelectedData(view, newF8Param);
        }
    }


    /**
     * 打开自定义F7。
     *
     * @param modelId       模型ID
     * @param dimNumber     维度编码
     * @param viewId        视图方案ID
     * @param isSingleSelect 是否单选
     * @param qFilters      过滤条件 （例如，根据数据集、报表类型进行过滤、列表）
     * @param closeCallBack 回调监听。
     * @param formView      表单视图
     * @param con_list      已选成员
     * @param sign          视图唯一编码
     * @deprecated 请使用：NewF7Utils.openF7()。
     */
    @Deprecated
    public static void openCustomF7Range(Long modelId, String dimNumber, Long viewId, boolean isSingleSelect,
                                         List<QFilter> qFilters, CloseCallBack closeCallBack, IFormView formView,
                                         List<MemberCondition> con_list, String sign) {
        // Delegates with the DEFAULT range type number and no show parameter.
        openCustomF7Range(modelId, dimNumber, viewId, isSingleSelect, qFilters, closeCallBack,
                formView, con_list, sign, F7RangeTypeEnum.DEFAULT.getNumber(), null);

    }

    /**
     * 打开自定义F7。
     *
     * @param modelId         模型ID
     * @param dimNumber       维度编码
     * @param viewId          视图方案ID
     * @param isSingleSelect  是否单选
     * @param qFilters        过滤条件 （例如，根据数据集、报表类型进行过滤、列表）
     * @param closeCallBack   回调监听。
     * @param formView        表单视图
     * @param con_list        已选成员
     * @param sign            视图唯一编码
     * @param rangeType       成员选择类型
     * @param showParameter   form进入参数信息
     * @deprecated 请使用：NewF7Utils.openF7()。
     */
    @Deprecated
    public static void openCustomF7Range(Long modelId, String dimNumber, Long viewId, boolean isSingleSelect,
                                         List<QFilter> qFilters, CloseCallBack closeCallBack, IFormView formView,
                                         List<MemberCondition> con_list, String sign, String rangeType, FormShowParameter showParameter) {
        // Delegates with the view disabled.
        openCustomF7Range(modelId, dimNumber, viewId, isSingleSelect, qFilters, closeCallBack,
                formView, con_list, sign, rangeType, showParameter, false);

    }

    /**
     * 打开自定义F7。
     *
     * @param modelId         模型ID
     * @param dimNumber       维度编码
     * @param viewId          视图方案ID
     * @param isSingleSelect  是否单选
     * @param qFilters        过滤条件 （例如，根据数据集、报表类型进行过滤、列表）
     * @param closeCallBack   回调监听。
     * @param formView        表单视图
     * @param con_list        已选成员
     * @param sign            视图唯一编码
     * @param rangeType       成员选择类型
     * @param showParameter   form进入参数信息
     * @param enableView      是否启用视图
     * @deprecated 请使用：NewF7Utils.openF7()。
     */
    @Deprecated
    public static void openCustomF7Range(Long modelId, String dimNumber, long viewId, boolean isSingleSelect,
                                         List<QFilter> qFilters, CloseCallBack closeCallBack, IFormView formView, List<MemberCondition> con_list,
                                         String sign, String rangeType, FormShowParameter showParameter, boolean enableView,
                                         boolean isNeedPermCheck, Long bizModelId) {
        // Passes a null cache helper, so the target creates one only when there are member
        // conditions to resolve.
        openCustomF7Range(modelId, dimNumber, viewId, isSingleSelect, qFilters, closeCallBack,
                formView, con_list, sign, rangeType, showParameter, enableView, isNeedPermCheck, bizModelId, null);
    }

    /**
     * 打开自定义F7。
     *
     * @param modelId         模型ID
     * @param dimNumber       维度编码
     * @param viewId          视图方案ID
     * @param isSingleSelect  是否单选
     * @param qFilters        过滤条件 （例如，根据数据集、报表类型进行过滤、列表）
     * @param closeCallBack   回调监听。
     * @param formView        表单视图
     * @param con_list        已选成员
     * @param sign            视图唯一编码
     * @param rangeType       成员选择类型
     * @param showParameter   form进入参数信息
     * @param enableView      是否启用视图
     * @param modelCacheHelper      模型缓存助手类
     */
    public static void openCustomF7Range(Long modelId, String dimNumber, long viewId, boolean isSingleSelect,
                                         List<QFilter> qFilters, CloseCallBack closeCallBack, IFormView formView,
                                         List<MemberCondition> con_list,
                                         String sign, String rangeType, FormShowParameter showParameter,
                                         boolean enableView, boolean isNeedPermCheck, Long bizModelId,IModelCacheHelper modelCacheHelper) {

        // Always builds a range-style parameter returning DynamicObject results. Unlike
        // openF8Range, it copies only the options passed here as arguments.
        MemberF7Parameter f8Param = NewF7Utils.multipleF8(modelId,
                NewF7Utils.getDimension(modelId, dimNumber), DynamicObject.class.getName());
        f8Param.setMultiSelect(!isSingleSelect);
        if (IDUtils.isNotNull(bizModelId)) {
            f8Param.setBusModelId(bizModelId);
        }
        if (IDUtils.isNotNull(viewId)) {
            f8Param.setViewId(viewId);
        }
        f8Param.setEnableView(enableView);
        // A non-empty rangeType is resolved through numberOf; an empty or null one falls back to
        // DEFAULT.
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(rangeType)) {
            f8Param.setRangeType(F7RangeTypeEnum.numberOf(rangeType));
        } else {
            f8Param.setRangeType(F7RangeTypeEnum.DEFAULT);
        }
        f8Param.setVerifyPermission(isNeedPermCheck);

        if (CollectionUtils.isNotEmpty(qFilters)) {
            List<QFilter> after = NewF7Utils.filterF7Param(qFilters);
            if (!after.isEmpty()) {
                f8Param.addCustomCommFilter(after);
            }
        }
        //已选成员
        if (CollectionUtils.isNotEmpty(con_list)) {
            // The model cache is fetched only when conditions exist, and a caller-supplied helper
            // is reused.
            if(modelCacheHelper == null) {
                modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            }
            loadSelectedData(con_list, f8Param, modelCacheHelper.getDimension(dimNumber));
        }

        //获取缓存
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(sign)) {
            // Runs after the conditions are loaded, so a cached selection under this sign replaces
            // them.
            f8Param.setViewSign(sign);
            loadCacheSelectedData(formView, f8Param);
        }

        //是否显示未启用成员
        if (showParameter != null && "true".equalsIgnoreCase((String) showParameter.getCustomParam("showNotEnable"))) {
            f8Param.setShowNotEnable(true);
        }


        // Falls back to the first "dataset" filter when the parameter has no dataset id list. It
        // follows the same Long and Collection rules as openF8Range, including stopping at the
        // first match.
        if ((f8Param.getDatasetIds() == null || f8Param.getDatasetIds().isEmpty()) && qFilters != null) {
            for (QFilter filter : qFilters) {
                if (filter.getProperty().equalsIgnoreCase("dataset")) {
                    if (filter.getValue() instanceof Long) {
                        f8Param.setDatasetId((Long) filter.getValue());
                    } else if (filter.getValue() instanceof Collection) {
                        f8Param.setDatasetIds(IDUtils.toLongs((Collection) filter.getValue()));
                    }
                    break;
                }
            }
        }

        NewF7Utils.openF8(formView, f8Param, closeCallBack);

    }

    /**
     * 打开自定义F7。
     *
     * @param modelId         模型ID
     * @param dimNumber       维度编码
     * @param viewId          视图方案ID
     * @param isSingleSelect  是否单选
     * @param qFilters        过滤条件 （例如，根据数据集、报表类型进行过滤、列表）
     * @param closeCallBack   回调监听。
     * @param formView        表单视图
     * @param con_list        已选成员
     * @param sign            视图唯一编码
     * @param rangeType       成员选择类型
     * @param showParameter   form进入参数信息
     * @param enableView      是否启用视图
     * @deprecated 请使用：NewF7Utils.openF7()。
     */
    @Deprecated
    public static void openCustomF7Range(Long modelId, String dimNumber, Long viewId, boolean isSingleSelect,
                                         List<QFilter> qFilters, CloseCallBack closeCallBack, IFormView formView, List<MemberCondition> con_list,
                                         String sign, String rangeType, FormShowParameter showParameter, boolean enableView) {
        // The target takes a primitive long, so a null viewId becomes 0L. Permission checking is
        // off and bizModelId is 0L.
        openCustomF7Range(modelId, dimNumber, viewId != null ? viewId : 0L, isSingleSelect, qFilters, closeCallBack,
                formView, con_list, sign, rangeType, showParameter, enableView, false, 0L);

    }


    /**
     * 从页面缓存加载已选成员信息
     */
    public static void loadCacheSelectedData(@NotNull IFormView formView, @NotNull MemberF7Parameter newF8Param) {
        // @NotNull is not enforced at runtime, so nulls are checked here and make the call a
        // no-op.
        if (null == formView || null == newF8Param) {
            return;
        }
        // The page cache is keyed by the view sign. Its value is read as a JSON list of maps
        // carrying id, number and scope.
        String selectedData = formView.getPageCache().get(newF8Param.getViewSign());
        if (StringUtils.isNotEmpty(selectedData)) {
            MemberPropCache propCache = MemberPropCacheService.getOrCreate(newF8Param.getModelId());
            List<Map<String, Object>> members = null;
            try {
                // A parse failure is logged and leaves members null, so the parameter's selection
                // stays unchanged.
                members = SerializationUtils.fromJsonString(selectedData, List.class);
            } catch (Exception ex) {
                log.error("f8-loadCacheSelectedData-error:", ex);
                log.error("f8-loadCacheSelectedData-error:", selectedData);
            }
            if (members != null) {
                Map<Long, Integer> selected = Maps.newLinkedHashMapWithExpectedSize(members.size());
                for (Map<String, Object> member : members) {
                    Object _scope = member.get("scope");
                    Long memberId = IDUtils.toLong(member.get("id"));
                    // If the cached id belongs to a custom property in the model's property cache,
                    // the id is swapped for the matching property value's id. That value is looked
                    // up by dimension number, property number and the cached member number. When
                    // no value matches, the original id is kept.
                    CustomProperty property = propCache.getProperty(memberId);
                    if (property != null) {
                        CustomPropertyValue propertyValue = propCache.getPropertyValue(newF8Param.getDimensionNumber(), property.getNumber(), (String) member.get("number"));
                        if (propertyValue != null) {
                            memberId = propertyValue.getId();
                        }
                    }
                    // Only a String scope is parsed; a numeric or missing scope falls back to
                    // ONLY. A non-numeric string makes Integer.parseInt throw
                    // NumberFormatException.
                    if (_scope instanceof String) {
                        selected.put(memberId, RangeEnum.getRangeByVal(Integer.parseInt((String) _scope)).getIndex());
                    } else {
                        selected.put(memberId, RangeEnum.ONLY.getIndex());
                    }
                }

                // Replaces the whole selection map on the parameter.
                newF8Param.setSelectIds(selected);
            }
        }
    }

    /**
     * 加载已选成员信息
     */
    public static void loadSelectedData(
            List<MemberCondition> members,
            @NotNull MemberF7Parameter f8Param,
            @NotNull Dimension dimension) {
        // Returns without touching the parameter when there is nothing to load or a required
        // argument is null.
        if (null == members || members.isEmpty() || null == f8Param || null == dimension) {
            return;
        }
        // Linked maps keep the resulting selection in condition order. For a duplicate id, the
        // later condition's range wins.
        Map<Long, Integer> selected = Maps.newLinkedHashMapWithExpectedSize(members.size());
        Map<Long, Integer> rangeLevels = Maps.newLinkedHashMapWithExpectedSize(members.size());
        MemberPropCache propCache = null;
        Map<String, Integer> varNumbers = Maps.newHashMapWithExpectedSize(members.size());
        for (MemberCondition member : members) {
            // An empty range string means ONLY. A non-numeric range makes Integer.parseInt throw
            // NumberFormatException.
            RangeEnum _range = RangeEnum.ONLY;
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(member.getRange())) {
                _range = RangeEnum.getRangeByVal(Integer.parseInt(member.getRange()));
            }
            // An explicit id takes precedence over the number. Such a condition skips every lookup
            // below, including the property and variable checks.
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(member.getId())) {
                Long memberId = IDUtils.toLong(member.getId());
                selected.put(memberId, _range.getIndex());
                // Range levels are recorded only when positive, so a level of zero or less is
                // ignored.
                if (member.getRangeLevel() > 0) {
                    rangeLevels.put(memberId, member.getRangeLevel());
                }
                continue;
            }
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(member.getNumber())) {
                if (member.isProp()) {
                    if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(member.getLongnumber())) {
                        // A property condition's long number must split on "!" into exactly two
                        // parts, property number and value number. For example, "P1!V1" is looked
                        // up as property P1, value V1. Any other shape, or an unknown value, is
                        // dropped.
                        String[] propNumbers = member.getLongnumber().split("!");
                        if (propNumbers.length == 2) {
                            // The property cache is created at most once per call, and only if a
                            // property condition needs it.
                            if (propCache == null) {
                                propCache = MemberPropCacheService.getOrCreate(f8Param.getModelId());
                            }
                            CustomPropertyValue propertyValue = propCache.getPropertyValue(f8Param.getDimensionNumber(), propNumbers[0], propNumbers[1]);
                            if (propertyValue != null) {
                                selected.put(propertyValue.getId(), _range.getIndex());
                            }
                        }
                    }
                    continue;
                }
                if (member.isVariable()) {
                    // Variables are collected by number and resolved together in a single query
                    // after the loop. A repeated number keeps the range of the last condition.
                    varNumbers.put(member.getNumber(), _range.getIndex());
                    continue;
                }
                // Plain members are resolved by number within the parameter's view. Numbers that
                // the dimension does not know are dropped without error.
                Member _member = dimension.getMember(f8Param.getViewId(), member.getNumber());
                if (_member != null) {
                    selected.put(_member.getId(), _range.getIndex());
                    if (member.getRangeLevel() > 0) {
                        rangeLevels.put(_member.getId(), member.getRangeLevel());
                    }
                }
            }
        }
        if (!varNumbers.isEmpty()) {
            QFBuilder builder = new QFBuilder();
            // Loads period variables that match the model, the dimension and any of the collected
            // numbers, reading only id, number and name.
            builder.add("model", "=", f8Param.getModelId());
            builder.add("dimension", "=", f8Param.getDimensionId());
            builder.add("number", "in", varNumbers.keySet());
            Map<Object, DynamicObject> vars = BusinessDataServiceHelper.loadFromCache(
                    "eb_periodvariable", "id,number,name", builder.toArray());
            if (vars != null && !vars.isEmpty()) {
                for (DynamicObject _var : vars.values()) {
                    // Each loaded variable's range is fetched back by its number, so its id is
                    // stored with the range that was collected for that number.
                    selected.put(_var.getLong("id"), varNumbers.get(_var.getString("number")));
                }
            }
        }
        // Replaces any selection already on the parameter. Range levels are added only when at
        // least one was recorded.
        f8Param.setSelectIds(selected);
        if (!rangeLevels.isEmpty()) {
            f8Param.addRangeLevel(rangeLevels);
        }
    }
}
