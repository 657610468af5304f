package kd.epm.eb.business.memberf7;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.MemberParamsUtils;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.RowColDimMember;

import org.jetbrains.annotations.NotNull;

/**
 * MemberF7 工具类
 * 包含MemberF7、MemberF8以及虚拟F7的打开与返回数据处理
 */
@SuppressWarnings("unused")
public class NewF7Utils {

    /**
     * Logger for the serialized parameter dump, parse failures on returned selection values, and
     * class lookup errors in returnData.
     */
    private static final Log log = LogFactory.getLog(NewF7Utils.class);
    /**
     * 默认F7动态表单
     */
    private static final String DEFAULT_LEAF_LIST = "eb_memberf7";
    /**
     * 默认F7动态表单 视图
     */
    private static final String DEFAULT_LEAF_LIST_VIEW = "eb_memberf7_view";
    /**
     * 默认F8 动态表单
     */
    private static final String DEFAULT_LEAF_RANGE = "eb_memberf8";
    /**
     * 分配维选择F8 动态表单
     */
    private static final String DEFAULT_LEAF_RANGE_TEMPLATE = "eb_memberf8_template";

    /**
     * 虚拟F7 动态表单
     */
    private static final String DEFAULT_LEAF_VIRTUAL_TREE = "eb_virtualf7";

    /**
     * 需要追加过滤的F7来源方法
     */
    private static final String F7_LOOKUP_LIST = "getLookUpList";
    /**
     * Together with F7_LOOKUP_LIST, these are the event source method names for which the
     * event-based open methods add extra filtering; for any other source method the list gets only
     * the parameter's list filter plus the field's search filter.
     */
    private static final String F7_SET_BY_ID = "setItemByIdFromClient";
    private static final String F7_SET_BY_NUM = "setItemByNumber";
    public static final int F7_LOOKUP_LIST_SIZE = 15;

    /**
     * Shared selector instances behind the static open methods; none of these classes declares
     * fields, so one instance of each serves every call, and the subclass chosen fixes the form id
     * and the show-parameter type.
     */
    private static final F7 F7 = new F7();
    private static final F8 F8 = new F8();
    private static final F8Float F8Float = new F8Float();
    private static final VirtualF7 VIRTUALF7 = new VirtualF7();

    /**
     * 打开基础模式的F7
     *
     * @param evt     事件，若设置了searchFilter会一并加入过滤
     * @param f7Param 参数
     */
    public static void openF7(@NotNull BeforeF7SelectEvent evt,
                              @NotNull final MemberF7Parameter f7Param) {
        // Passes a null callback, and dealListShowParameter sets a callback only when one is
        // given, so the event's show parameter keeps whatever close callback it already carries.
        F7.open(evt, f7Param, null);
    }

    /**
     * 打开基础模式的F7
     *
     * @param evt     事件，若设置了searchFilter会一并加入过滤
     * @param f7Param 参数
     */
    public static void openF7(@NotNull BeforeF7SelectEvent evt,
                              @NotNull final MemberF7Parameter f7Param,
                              final CloseCallBack closeCallBack) {
        F7.open(evt, f7Param, closeCallBack);
    }

    /**
     * 在表单中打开F7
     *
     * @param view          表单或分录
     * @param f7Param       相关参数
     * @param closeCallBack 关闭回调
     */
    public static void openF7(@NotNull final IFormView view,
                              @NotNull final MemberF7Parameter f7Param,
                              @NotNull final CloseCallBack closeCallBack) {
        // Unlike the event overloads, this path builds a fresh show parameter and shows it through
        // the view itself, so it works outside a before-select event.
        F7.open(view, f7Param, closeCallBack);
    }

    /**
     * 打开分配F8选择 基础模式的F7
     *
     * @param evt     事件，若设置了searchFilter会一并加入过滤
     * @param f7Param 参数
     */
    public static void openF8(@NotNull BeforeF7SelectEvent evt,
                              @NotNull final MemberF7Parameter f7Param) {
        // F8 inherits F7's event handling unchanged except for the form id, because the event path
        // uses the event's own show parameter and never calls the overridden show-parameter
        // factory.
        F8.open(evt, f7Param, null);
    }

    /**
     * 在表单中打开F8选择
     *
     * @param view          表单或分录
     * @param f7Param       相关参数
     * @param closeCallBack 关闭回调
     */
    public static void openF8(@NotNull final IFormView view,
                              @NotNull final MemberF7Parameter f7Param,
                              @NotNull final CloseCallBack closeCallBack) {
        // On this view path F8 builds a plain FormShowParameter, so the list-only switches,
        // preselected rows and list filters are all skipped and the selector gets its inputs
        // through the serialized parameter.
        F8.open(view, f7Param, closeCallBack);
    }

    /**
     * 打开分配维选择F8
     */
    public static void openF8Float(@NotNull final IFormView view,
                              @NotNull final MemberF7Parameter f7Param,
                              @NotNull final CloseCallBack closeCallBack) {
        // F8Float differs from F8 only in the form id it opens.
        F8Float.open(view, f7Param, closeCallBack);
    }

    /**
     * 打开虚拟F7选择器
     */
    public static void openVirtualF7(@NotNull BeforeF7SelectEvent evt,
                              @NotNull final MemberF7Parameter f7Param){
        // VirtualF7 forces function type 2 and switches off both permission checks on the
        // parameter before opening, overriding whatever the caller had set.
        VIRTUALF7.open(evt, f7Param);
    }

    /**
     * 打开虚拟F7选择器
     */
    public static void openVirtualF7(@NotNull BeforeF7SelectEvent evt,
                              @NotNull final MemberF7Parameter f7Param,
                                     final CloseCallBack closeCallBack){
        VIRTUALF7.open(evt, f7Param, closeCallBack);
    }

    /**
     * 在表单中打开虚拟F7选择
     *
     * @param view          表单或分录
     * @param f7Param       相关参数
     * @param closeCallBack 关闭回调
     */
    public static void openVirtualF7(@NotNull final IFormView view,
                              @NotNull final MemberF7Parameter f7Param,
                              @NotNull final CloseCallBack closeCallBack) {
        VIRTUALF7.open(view, f7Param, closeCallBack);
    }

    public static void openVirtualF74JC(@NotNull final IFormView view,
                                     @NotNull final MemberF7Parameter f7Param,
                                     @NotNull final CloseCallBack closeCallBack) {
        // When checkBcmJCDataPerm fails for the model, permission type "A" replaces any caller
        // value; otherwise "R" is applied only as a default for a null permission type. Both are
        // set before opening because the parameter is serialized during the open.
        if(!CommonUtils.checkBcmJCDataPerm(f7Param.getEbModelId(),true)){
            f7Param.setPermissionType("A");
        }else if(f7Param.getPermissionType()==null){
            f7Param.setPermissionType("R");
        }
        openVirtualF7(view,f7Param,closeCallBack);
    }

    /**
     * 处理ListShowParameter
     */
    private static void dealListShowParameter(@NotNull final FormShowParameter showParameter,
                                              @NotNull final MemberF7Parameter f7Param,
                                              final CloseCallBack closeCallBack) {
        // The parameter is serialized once, here, into an immutable string; setters called on
        // f7Param afterwards are not seen by the opened form, so every adjustment must come before
        // this call.
        final String f7ParamStr = JSON.toJSONString(f7Param);
        log.info("f7Parameter-" + f7ParamStr);
        //传参
        showParameter.setCustomParam("Member_F7_Param", f7ParamStr);
        //设置打开样式
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(false);
        // The list-only switches (lookup mode, the used and approved display flags, multi-select)
        // apply only to a ListShowParameter; the plain FormShowParameter used by F8 and F8Float
        // skips them.
        if (showParameter instanceof ListShowParameter) {
            //列表界面设置
            ((ListShowParameter) showParameter).setLookUp(true);
            ((ListShowParameter) showParameter).setShowUsed(false);
            ((ListShowParameter) showParameter).setShowApproved(false);
            ((ListShowParameter) showParameter).setMultiSelect(f7Param.isMultiSelect());
        }
        // A null callback leaves any callback already on the parameter in place rather than
        // clearing it.
        if (closeCallBack != null) {
            //设置回调action
            showParameter.setCloseCallBack(closeCallBack);
        }
        // Fixed modal size of 1200 by 750 pixels, the same size the public overload below applies.
        final StyleCss css = new StyleCss();
        css.setWidth("1200px");
        css.setHeight("750px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        // Preselection runs last and only for list parameters; it branches on the same
        // multi-select flag that was just copied onto the list parameter.
        if (showParameter instanceof ListShowParameter) {
            //处理已经选择的数据
            dealSelectRows(((ListShowParameter) showParameter), f7Param);
        }
    }

    /**
     * Lighter variant for callers that prepare their own parameter: it hides the title and applies
     * the same fixed size, but sets no custom parameter, modal type, callback or preselection.
     */
    public static void dealListShowParameter(@NotNull final FormShowParameter parameter) {
        parameter.setShowTitle(false);
        final StyleCss css = new StyleCss();
        css.setWidth("1200px");
        css.setHeight("750px");
        parameter.getOpenStyle().setInlineStyleCss(css);
    }

    /**
     * 处理选择的数据
     */
    private static void dealSelectRows(final ListShowParameter showParameter,
                                       final MemberF7Parameter f7Param) {

        // The collection is cleared first so rows left on a reused show parameter never carry
        // over; with null or empty select ids the form opens with nothing preselected.
        final ListSelectedRowCollection selectedRows = showParameter.getListSelectedRowCollection();
        selectedRows.clear();
        if (f7Param.getSelectIds() == null || f7Param.getSelectIds().isEmpty()) {
            return;
        }
        // Multi-select copies every row from selectedListRows, while single select keeps only the
        // first row it returns.
        if (f7Param.isMultiSelect()) {
            selectedRows.addAll(f7Param.selectedListRows());
        } else {
            selectedRows.add(f7Param.selectedListRows().get(0));
        }
    }

    /**
     * 按事件的原始值设置已选行
     */
    public static void dealSelectRows(final ListShowParameter showParameter, final BeforeF7SelectEvent event) {

        // Seeds the preselection from the field's current value only when that value is a single
        // DynamicObject, using its id; any other value, including a collection, leaves the
        // selection empty.
        final ListSelectedRowCollection selectedRows = showParameter.getListSelectedRowCollection();
        selectedRows.clear();

        if(event.getOriginalValue() instanceof DynamicObject){
            DynamicObject obj = (DynamicObject)event.getOriginalValue();
            selectedRows.add(new ListSelectedRow(obj.getLong("id")));
        }
    }

    /**
     * 判断是否能选择根节点
     */
    public static void cantSelectRoot(@NotNull final List<QFilter> filters,
                                      @NotNull final MemberF7Parameter f7Param) {
        // When the root may not be selected, adds a filter excluding the member whose number
        // equals the dimension number.
        if (!f7Param.isCanSelectRoot()) {
            filters.add(new QFilter("number", "!=", f7Param.getDimensionNumber()));
        }
    }


    /**
     * 默认CloseCallBack实现
     */
    public static CloseCallBack closeCallBack(final IFormPlugin plugin,
                                              final String actionId) {
        return new CloseCallBack(plugin, actionId);
    }

    /**
     * 单选F7参数
     */
    public static MemberF7Parameter singleF7(@NotNull final Long modelId, @NotNull final Long dimensionId) {
        // getDimension by id can come back empty; createDefaultParam then throws KDBizException
        // instead of building a parameter without a dimension.
        final MemberF7Parameter f7Param = createDefaultParam(modelId, getDimension(dimensionId));
        // Single select is set explicitly here, whereas the multipleF7 builders leave the mode as
        // createDefaultParam produced it.
        f7Param.setMultiSelect(false);
        return f7Param;
    }

    /**
     * 单选F7参数
     */
    public static MemberF7Parameter singleF7(@NotNull final Long modelId, @NotNull final String dimensionNumber) {
        final MemberF7Parameter f7Param = createDefaultParam(modelId, getDimension(modelId, dimensionNumber));
        f7Param.setMultiSelect(false);
        return f7Param;
    }

    /**
     * 单选F7参数
     */
    public static MemberF7Parameter singleF7(@NotNull final Long modelId, @NotNull final DynamicObject dimension) {
        final MemberF7Parameter f7Param = createDefaultParam(modelId, dimension);
        f7Param.setMultiSelect(false);
        return f7Param;
    }

    /**
     * 单选F7参数
     * 返回类型【returnClassName】
     */
    public static MemberF7Parameter singleF7(@NotNull final Long modelId,
                                             @NotNull final DynamicObject dimension,
                                             @NotNull final String returnClassName) {
        final MemberF7Parameter f7Param = createDefaultParam(modelId, dimension);
        f7Param.setMultiSelect(false);
        // The class name is resolved with Class.forName in returnData; a name that cannot be
        // loaded makes returnData log the error and return null.
        f7Param.setReturnClassName(returnClassName);
        return f7Param;
    }

    /**
     * 多选F7参数
     */
    public static MemberF7Parameter multipleF7(@NotNull Long modelId, @NotNull Long dimensionId) {
        // Returns createDefaultParam unchanged; no multi-select flag is set here, so the selection
        // mode is whatever MemberF7Parameter starts with.
        return createDefaultParam(modelId, dimensionId);
    }

    /**
     * 多选F7参数
     */
    public static MemberF7Parameter multipleF7(@NotNull Long modelId, @NotNull DynamicObject dimension) {
        return createDefaultParam(modelId, dimension);
    }

    /**
     * 多选F7参数
     * 返回类型【className】
     * <p>
     * ！请保证类[className]存在
     */
    public static MemberF7Parameter multipleF7(@NotNull Long modelId,
                                               @NotNull DynamicObject dimension,
                                               @NotNull String className) {
        final MemberF7Parameter f7Param = createDefaultParam(modelId, dimension);
        // In returnData only ListSelectedRow, DynamicObject, DynamicObjectCollection and
        // RowColDimMember, or a supertype of one of them, produce data; any other loadable class
        // yields null.
        f7Param.setReturnClassName(className);
        return f7Param;
    }

    /**
     * F8-多选参数
     */
    public static MemberF7Parameter multipleF8(@NotNull final Long modelId,
                                               @NotNull final DynamicObject dimension,
                                               @NotNull final String className) {
        // Builds the F8 defaults first, then only adds the return type on top.
        final MemberF7Parameter f8Param = multipleF8(modelId, dimension);
        f8Param.setReturnClassName(className);
        return f8Param;
    }

    /**
     * F8-多选参数
     */
    public static MemberF7Parameter multipleF8(@NotNull final Long modelId,
                                               @NotNull final String dimensionNumber,
                                               @NotNull final String className) {
        // The dimension is looked up by model and number; a missing dimension surfaces as
        // KDBizException from createDefaultParam.
        final DynamicObject dimension = getDimension(modelId, dimensionNumber);
        return multipleF8(modelId, dimension, className);
    }

    /**
     * F8-多选参数
     */
    public static MemberF7Parameter multipleF8(@NotNull final Long modelId,
                                               @NotNull final String dimensionNumber) {
        final DynamicObject dimension = getDimension(modelId, dimensionNumber);
        return multipleF8(modelId, dimension);
    }

    public static MemberF7Parameter multipleF8(@NotNull final Long modelId,
                                               @NotNull final DynamicObject dimension) {
        // These four settings run after createDefaultParam, so for F8 the show-leaf value it
        // derived from the cached model settings is always replaced with true.
        final MemberF7Parameter f8Param = createDefaultParam(modelId, dimension);
        f8Param.setFunctionType(1);//默认F8
        f8Param.setShowLeaf(true);//默认展示直属
        f8Param.setShowAnalyseMember(false);//默认不显示层级属性
        f8Param.setCutTree(false);//默认F8显示全部树形
        return f8Param;
    }

    private static MemberF7Parameter createDefaultParam(@NotNull final Long modelId,
                                                        @NotNull final Long dimensionId) {
        return createDefaultParam(modelId, getDimension(dimensionId));
    }

    private static MemberF7Parameter createDefaultParam(@NotNull final Long modelId,
                                                        final DynamicObject dimension) {
        // Guards every builder: the dimension lookups feed their result straight in, so an unknown
        // dimension id or number ends here with a localized business exception.
        if (dimension == null) {
            throw new KDBizException(ResManager.loadKDString("维度信息不能为空", "NewF7Utils_0", "epm-eb-business", new Object[0]));
        }
        final MemberF7Parameter f7Param = new MemberF7Parameter();
        f7Param.setModelId(modelId);
        // The dimension record must carry id, number, name and membermodel, which are among the
        // fields getDimension selects; membermodel becomes the parameter's entity number.
        f7Param.setDimensionId(dimension.getLong("id"));
        f7Param.setDimensionNumber(dimension.getString("number"));
        f7Param.setDimensionName(dimension.getString("name"));
        f7Param.setEntityNumber(dimension.getString("membermodel"));
        setCanSelectRoot(f7Param);
        // With a null range parameter setShowCusProperty changes nothing, so the custom-property
        // flag keeps its initial value here.
        setShowCusProperty(f7Param, null);

        // Show-leaf comes from the model's cached F7 settings: true when this dimension id is
        // among the selected dimensions, false when it is not, and left untouched when there are
        // no settings or no selected-dimension set.
        MemberParamsUtils.F7Params f7SetParams = MemberParamsUtils.getF7ParamsByCache(modelId);
        if (f7SetParams != null && f7SetParams.getSelectedDims() != null) {
            f7Param.setShowLeaf(f7SetParams.getSelectedDims().contains(f7Param.getDimensionId()));
        }

        return f7Param;
    }

    public static void setCanSelectRoot(MemberF7Parameter f7Param) {
        f7Param.canSelectRoot();
    }

    public static void setShowCusProperty(MemberF7Parameter f7Param, RangeF7Param rangeF7) {
        // The flag is copied from the range parameter only for the entity dimension or a base
        // entity of epm_userdefinedmembertree, and only when a range parameter is given; in every
        // other case it stays as it was.
        if ((SysDimensionEnum.Entity.getNumber().equals(f7Param.getDimensionNumber())
                || "epm_userdefinedmembertree".equals(f7Param.baseEntityNumber())) && rangeF7 != null) {
            f7Param.setShowCustomProperty(rangeF7.isOpenProperty());
        }
    }

    /**
     * 初始化MemberF7Parameter 的已选数据
     */
    private static void loadFromBaseDataEdit(MemberF7Parameter f7Param, Object value) {
        // Reads the field's current value into select ids before the parameter is serialized, so
        // the form and the preselected rows see it; unsupported value types and empty results
        // leave existing select ids alone.
        if (f7Param == null || value == null) {
            return;
        }
        // Insertion-ordered set: keeps the order of the original value and drops duplicate ids.
        final Set<Long> ids = Sets.newLinkedHashSet();

        if (value instanceof ListSelectedRowCollection) {
            final ListSelectedRowCollection rows = (ListSelectedRowCollection) value;
            for (ListSelectedRow row : rows) {
                ids.add(IDUtils.toLong(row.getPrimaryKeyValue()));
            }
        } else if (value instanceof DynamicObject) {
            ids.add(((DynamicObject) value).getLong("id"));
        } else if (value instanceof DynamicObjectCollection) {
            final DynamicObjectCollection objs = (DynamicObjectCollection) value;
            for (DynamicObject obj : objs) {
                // Entries of a collection value are read through the fbasedataid_id field, not
                // through id.
                ids.add(obj.getLong("fbasedataid_id"));
            }
        } else if (value instanceof Long) {
            ids.add((Long) value);
        }
        if (!ids.isEmpty()) {
            f7Param.setSelectIds(ids);
        }
    }

    /**
     * 转化集合
     *
     * @param members   原始维度成员
     * @param className 需要转化的类型
     */
    public static <T> List<?> to(final List<?> members, @NotNull Class<?> className) {
        // Null input gives null rather than an empty list; null elements are skipped.
        if (members == null) {
            return null;
        }
        // The result collection follows the target class: a ListSelectedRowCollection when the
        // target is ListSelectedRow or a supertype of it, otherwise an ArrayList sized to the
        // input.
        final List<Object> result = (List<Object>) createList(className, members.size());
        for (Object srcMember : members) {
            if (srcMember == null) {
                continue;
            }
            // An element is kept as is when its class is the target class or a supertype of it;
            // otherwise it is converted only when its class is Member or a supertype of Member,
            // and every other element is dropped.
            if (srcMember.getClass().isAssignableFrom(className)) {
                result.add(srcMember);
            } else if (srcMember.getClass().isAssignableFrom(Member.class)) {
                // toMember throws IllegalStateException for targets other than ListSelectedRow or
                // the cache Member, so an unsupported target fails only when a convertible element
                // is actually present.
                final T target = toMember(((Member) srcMember), className);
                if (target != null) {
                    result.add(target);
                }
            }
        }
        return result;
    }

    private static List<?> createList(@NotNull Class<?> className, final int intiSize) {
        if (className.isAssignableFrom(ListSelectedRow.class)) {
            return new ListSelectedRowCollection();
        }
        return new ArrayList<>(intiSize);
    }

    /**
     * 目前只支持两种
     */
    private static <T> T toMember(final Member member, @NotNull Class<?> className) {
        T converted = null;

        // The checks run in order, so a target of Object matches the ListSelectedRow branch first
        // and yields rows, not cache members.
        if (className.isAssignableFrom(ListSelectedRow.class)) {
            converted = (T) toListSelectedRow(member);
        } else if (className.isAssignableFrom(kd.epm.eb.common.cache.impl.Member.class)) {
            converted = (T) toMember(member);
        } else {
            throw new IllegalStateException();
        }
        return converted;
    }

    /**
     * 转换
     */
    private static ListSelectedRow toListSelectedRow(final Member member) {
        // Copies only id, number and name; no data map is attached, unlike the rows built from
        // selector results.
        final ListSelectedRow row = new ListSelectedRow();
        row.setPrimaryKeyValue(member.getId());
        row.setNumber(member.getNumber());
        row.setName(member.getName());
        return row;
    }

    private static kd.epm.eb.common.cache.impl.Member toMember(final Member member) {
        // Only id, number and name are carried into the cache member.
        final kd.epm.eb.common.cache.impl.Member cacheMember = new kd.epm.eb.common.cache.impl.Member();
        cacheMember.setId(member.getId());
        cacheMember.setNumber(member.getNumber());
        cacheMember.setName(member.getName());
        return cacheMember;
    }

    /**
     * 获取维度信息
     *
     * @param modelId       模型id
     * @param dimensionType 维度类型
     * @return 维度
     */
    public static DynamicObject getDimension(@NotNull Long modelId, @NotNull SysDimensionEnum dimensionType) {
        // Resolves the enum to its number and reuses the number-based lookup.
        return getDimension(modelId, dimensionType.getNumber());
    }

    /**
     * 获取维度信息
     */
    public static DynamicObject getDimension(@NotNull final Long modelId,
                                             @NotNull final String dimensionNumber) {
        // Matches both model and number; the selected fields are the ones createDefaultParam reads
        // from the record.
        final QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("number", "=", dimensionNumber);
        return BusinessDataServiceHelper.loadSingleFromCache("epm_dimension",
                "id,name,number,membermodel,shortnumber",
                builder.toArray());
    }

    /**
     * 获取维度信息
     */
    public static DynamicObject getDimension(@NotNull final Long dimensionId) {
        // Same field list as the number-based lookup, loaded by primary key.
        return BusinessDataServiceHelper.loadSingleFromCache(dimensionId,
                "epm_dimension", "id,name,number,membermodel,shortnumber");
    }

    public static String getDimNumber(String dimKey) {
        // Case-insensitive match against the system dimensions, returning the enum's own spelling
        // of the number; any other key gives null.
        SysDimensionEnum dimEnum = SysDimensionEnum.getEnumByNumberIgnoreCase(dimKey);
        if (dimEnum != null) {
            return dimEnum.getNumber();
        }
        return null;
    }

    /**
     * 成员编码转换为成员id
     */
    public static Set<Long> transMemberNumber(String dimNumber, Long viewId, Collection<String> memberNumbers, IModelCacheHelper modelCacheHelper) {
        // Null numbers or a null cache helper give null; an empty collection, an unknown dimension
        // or a null id list give an empty set.
        if (memberNumbers == null || modelCacheHelper == null) {
            return null;
        }

        // Sized for the input count; ids returned more than once collapse into one entry in the
        // set.
        final Set<Long> selectRangeIds = Sets.newHashSetWithExpectedSize(memberNumbers.size());

        if (!memberNumbers.isEmpty()) {
            final Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            if (dimension != null) {
                final List<Long> memberIds = dimension.getMemberId(viewId, memberNumbers);
                if (memberIds != null) {
                    selectRangeIds.addAll(memberIds);
                }
            }
        }
        return selectRangeIds;
    }

    public static Object returnData(@NotNull MemberF7Parameter f7Param, Map<String, Map<String, String>> selectDatas,
                                    @NotNull Map<String, Object> dataParams) {
        // Null input returns null, while an empty map still yields an empty result of the
        // requested type, except in single-select DynamicObject mode, where the result stays null.
        if (selectDatas == null) {
            return null;
        }
        // The dimension taken from the model cache is what the typed branches use to look up
        // members, the dimension number and custom properties.
        final IModelCacheHelper modelCacheHelper = f7Param.getModelCacheHelper();
        final Dimension dimension = modelCacheHelper.getDimension(f7Param.getDimensionId());
        Object returnData = null;

        /*
         *   className为空时默认转化为 Member
         *   否则按className转化
         */
        if (StringUtils.isEmpty(f7Param.getReturnClassName())) {
            //默认返回memberList
            final List<Member> memberList = new ArrayList<>(selectDatas.size());
            // Each selection map uses short keys: id, na for the name, nu for the number, sc for
            // the scope, snu for the show number, and ty for the entry type, where C marks a
            // custom property.
            for (Map<String, String> select : selectDatas.values()) {
                final Member member = new Member(IDUtils.toLong(select.get("id")), select.get("na"), select.get("nu"));
                // A missing or non-numeric sc is logged as a warning and leaves the range unset,
                // so one bad scope does not drop the member.
                try {
                    member.setRange(Integer.parseInt(select.get("sc")));
                } catch (Exception ex) {
                    log.warn(ex.getMessage());
                }
                member.setShowNumber(select.get("snu"));
                // The view id is attached only when the parameter is in view mode.
                if (f7Param.isView()) {
                    member.setViewId(f7Param.getViewId());
                }
                //自定义属性
                if ("C".equals(select.get("ty"))) {
                    member.setIsProperty(true);
                }
                memberList.add(member);
            }
            returnData = memberList;
        } else {
            try {
                // Branch order matters because each test asks whether the requested class is the
                // named class or a supertype of it; a request for Object therefore produces a
                // ListSelectedRowCollection.
                final Class<?> className = Class.forName(f7Param.getReturnClassName());
                if (className.isAssignableFrom(ListSelectedRow.class)) {
                    final ListSelectedRowCollection rowList = new ListSelectedRowCollection();
                    ListSelectedRow data;
                    for (Map<String, String> select : selectDatas.values()) {
                        data = transSelectedRow(select, dimension, f7Param);
                        if (data != null) {
                            rowList.add(data);
                        }
                    }
                    // An empty result still comes back as a collection, not null, with its clear
                    // flag set.
                    if (rowList.isEmpty()) {
                        rowList.setClearFlag(true);
                    }
                    returnData = rowList;
                } else if (className.isAssignableFrom(DynamicObject.class)) {
                    // A PlainObject type is built per call, with fields depending on the dimension
                    // and the return-all flag, and shared by every object in this result.
                    final DynamicObjectType dt = new DynamicObjectType("PlainObject");
                    registerProperty(dt, f7Param);
                    if (f7Param.isMultiSelect()) {
                        final DynamicObjectCollection objects = new DynamicObjectCollection();
                        DynamicObject object;
                        for (Map<String, String> select : selectDatas.values()) {
                            object = transObject(dt, select, dimension, f7Param);
                            if (object != null) {
                                objects.add(object);
                            }
                        }
                        returnData = objects;
                    } else if (!selectDatas.isEmpty()) {
                        returnData = transObject(dt, selectDatas.values().iterator().next(), dimension, f7Param);
                    }
                } else if (className.isAssignableFrom(DynamicObjectCollection.class)) {
                    final DynamicObjectType dt = new DynamicObjectType("PlainObject");
                    registerProperty(dt, f7Param);
                    final DynamicObjectCollection objects = new DynamicObjectCollection();
                    DynamicObject object;
                    for (Map<String, String> select : selectDatas.values()) {
                        object = transObject(dt, select, dimension, f7Param);
                        if (object == null) {
                            continue;
                        }
                        objects.add(object);
                        // In single-select mode the loop stops after the first object that could
                        // be built, so entries that were skipped do not use up the one slot; the
                        // result is still a collection.
                        if (!f7Param.isMultiSelect() && !objects.isEmpty()) {
                            break;
                        }
                    }
                    returnData = objects;

                } else if (className.isAssignableFrom(RowColDimMember.class)) {
                    //分配
                    final RowColDimMember members = new RowColDimMember();
                    // The float and quick-add flags default to false unless the data parameters
                    // hold real Boolean values under chkfloat and chkaddnew.
                    Object value = dataParams.get("chkfloat");
                    if (value instanceof Boolean) {
                        members.setFloat((Boolean) value);
                    } else {
                        members.setFloat(false);
                    }
                    value = dataParams.get("chkaddnew");
                    if (value instanceof Boolean) {
                        members.setQuickAddNew((Boolean) value);
                    } else {
                        members.setQuickAddNew(false);
                    }
                    Object parentValue = dataParams.get("parent");
                    // A parent is applied only when given as a DynamicObject; its id, number and
                    // name become the default parent.
                    if (parentValue instanceof DynamicObject) {
                        final DynamicObject parent = (DynamicObject) parentValue;
                        final IDimensionMember defaultMember = new DefaultDimMember();
                        defaultMember.setId(parent.getLong("id"));
                        defaultMember.setNumber(parent.getString("number"));
                        defaultMember.setName(parent.getString("name"));
                        members.setDefaultParent(defaultMember);
                    }
                    IDimensionMember object;
                    for (Map<String, String> select : selectDatas.values()) {
                        // transMember resolves each id as a cached member, then a custom property,
                        // then a period variable; ids matching none of them are dropped.
                        object = transMember(select, dimension, f7Param);
                        if (object != null) {
                            members.getMembers().add(object);
                        }
                    }
                    returnData = members;
                }
            } catch (ClassNotFoundException ex) {
                // An unloadable class name is logged and the method returns null; a loadable class
                // that matches no branch also returns null.
                log.error(CommonServiceHelper.getStackTraceStr(ex));
            }
        }

        return returnData;
    }

    /**
     * 构建数据->ListSelectedRow
     */
    private static ListSelectedRow transSelectedRow(Map<String, String> selectData,
                                                    @NotNull Dimension dimension,
                                                    @NotNull MemberF7Parameter f7Param) {
        // Null or empty maps yield no row; id, number and name are copied only when present.
        if (selectData == null || selectData.isEmpty()) {
            return null;
        }
        final ListSelectedRow selectedRow = new ListSelectedRow();
        String value = selectData.get("id");
        if (value != null) {
            selectedRow.setPrimaryKeyValue(IDUtils.toLong(value));
        }
        value = selectData.get("nu");
        if (value != null) {
            selectedRow.setNumber(value);
        }
        value = selectData.get("na");
        if (value != null) {
            selectedRow.setName(value);
        }
        // The data map always carries id, number, name, memberid and viewid; the remaining keys
        // depend on the entry type in ty.
        final Map<String, Object> dataMap = new HashMap<>(32);
        dataMap.put("id", selectedRow.getPrimaryKeyValue());
        dataMap.put("number", selectedRow.getNumber());
        dataMap.put("name", selectedRow.getName());
        dataMap.put("memberid", selectedRow.getPrimaryKeyValue());
        dataMap.put("viewid", f7Param.getViewId());
        //先判断类型
        value = selectData.get("ty");
        // Type A: cache details are added only when the member exists in the dimension for the
        // parameter's view; otherwise the row keeps just the base keys and the type.
        if (StringUtils.equals("A", value)) {
            dataMap.put("type", RangeF7PropertyCataEnum.Member.getIndex());
            final kd.epm.eb.common.cache.impl.Member cacheMember = dimension.getMember(f7Param.getViewId(), (Long) selectedRow.getPrimaryKeyValue());
            if (cacheMember != null) {
                // Number and name from the cache fill in only what the selection left empty.
                if (StringUtils.isEmpty(selectedRow.getNumber())) {
                    selectedRow.setNumber(cacheMember.getNumber());
                }
                if (StringUtils.isEmpty(selectedRow.getName())) {
                    selectedRow.setName(cacheMember.getName());
                }
                dataMap.put("shownumber", cacheMember.getShowNumber());
                dataMap.put("pid", cacheMember.getParentId());
                dataMap.put("longnumber", cacheMember.getLongNumber());
                dataMap.put("level", cacheMember.getLevel());
                dataMap.put("isleaf", cacheMember.isLeaf());
                dataMap.put("aggoprt", cacheMember.getAggType());
                // The aggregation flag, as "1" or "0", and the use value are added only for the
                // metric dimension.
                if (SysDimensionEnum.Metric.getNumber().equals(f7Param.getDimensionNumber())) {
                    dataMap.put("isagg", cacheMember.hasAgg() ? "1" : "0");
                    dataMap.put("use", cacheMember.getUse());
                }
                // getScopeStr falls back to the ONLY index when sc is missing, non-numeric or
                // unknown.
                dataMap.put("scope", getScopeStr(selectData.get("sc")));
                dataMap.put("dimNumber", f7Param.getDimensionNumber());
                dealLevel(selectData, dataMap);
                dealExclude(selectData, dataMap);
            }
        } else if (StringUtils.equals("B", value)) {
            // Type B: the show number is the selected number, and only scope and exclude are
            // added.
            dataMap.put("type", RangeF7PropertyCataEnum.Var.getIndex());
            dataMap.put("shownumber", selectedRow.getNumber());
            dataMap.put("scope", getScopeStr(selectData.get("sc")));
            dealExclude(selectData, dataMap);
        } else if (StringUtils.equals("C", value)) {
            // Type C: scope is always ONLY, the long number comes from ln, and property id, number
            // and name are added only when the property cache resolves the selected id.
            dataMap.put("type", RangeF7PropertyCataEnum.Property.getIndex());
            dataMap.put("shownumber", selectedRow.getNumber());
            dataMap.put("scope", String.valueOf(RangeEnum.ONLY.getIndex()));
            dataMap.put("longnumber", selectData.get("ln"));
            final CustomPropertyValue propertyValue = f7Param.getPropCache().getPropertyValue(dimension.getNumber(),
                    IDUtils.toLong(selectedRow.getPrimaryKeyValue()));

            if (propertyValue != null && propertyValue.getProp() != null) {
                dataMap.put("propid", propertyValue.getProp().getId());
                dataMap.put("propnumber", propertyValue.getProp().getNumber());
                dataMap.put("propname", propertyValue.getProp().getName());
            }
            dealExclude(selectData, dataMap);
        }
        // Entries of any other type keep only the base keys and get no type key.
        selectedRow.setDataMap(dataMap);
        return selectedRow;
    }

    /**
     * Reduced variant for the virtual selector: id, number and name only, with no data map.
     */
    private static ListSelectedRow transSelectedRow(Map<String, String> selectData) {
        if (selectData == null || selectData.isEmpty()) {
            return null;
        }
        final ListSelectedRow selectedRow = new ListSelectedRow();
        String value = selectData.get("id");
        if (value != null) {
            selectedRow.setPrimaryKeyValue(IDUtils.toLong(value));
        }
        value = selectData.get("nu");
        if (value != null) {
            selectedRow.setNumber(value);
        }
        value = selectData.get("na");
        if (value != null) {
            selectedRow.setName(value);
        }
        return selectedRow;
    }

    /**
     * 处理level
     */
    private static void dealLevel(Map<String, String> selectData, Map<String, Object> dataMap) {
        try {
            // A missing or non-numeric le throws inside the try, is logged as a warning, and
            // leaves scopelevel out of the map.
            dataMap.put("scopelevel", Integer.parseInt(selectData.get("le")));
        } catch (Exception ex) {
            log.warn(ex.getMessage());
        }
    }

    private static void dealLevel(Map<String, String> selectData, DynamicObject object) {
        try {
            String value = selectData.get("le");
            // Empty values are skipped so the registered default of 0 for scopelevel stays; a
            // non-numeric value is logged and also leaves the default.
            if (StringUtils.isNotEmpty(value)) {
                object.set("scopelevel", Integer.parseInt(value));
            }
        } catch (Exception ex) {
            log.info("dealLevel-error:", ex);
        }
    }

    /**
     * 处理exclude
     */
    private static void dealExclude(Map<String, String> selectData, Map<String, Object> dataMap) {
        try {
            // Exclude is stored as an Integer; empty values are skipped and parse failures are
            // only logged.
            String value = selectData.get("ex");
            if (StringUtils.isNotEmpty(value)) {
                dataMap.put("exclude", Integer.parseInt(value));
            }
        } catch (Exception ex) {
            log.info("dealExclude-error:", ex);
        }
    }

    /**
     * 处理exclude
     */
    private static void dealExclude(Map<String, String> selectData, DynamicObject object) {
        // Same rule as the map variant, written to the object field instead.
        try {
            String value = selectData.get("ex");
            if (StringUtils.isNotEmpty(value)) {
                object.set("exclude", Integer.parseInt(value));
            }
        } catch (Exception ex) {
            log.info("dealExclude-error:", ex);
        }
    }

    /**
     * 构建DynamicObjectType
     * 兼容分配数据
     */
    private static void registerProperty(@NotNull DynamicObjectType dt, @NotNull MemberF7Parameter f7Param) {
        //id
        dt.registerSimpleProperty(new DynamicSimpleProperty("id", Long.class, null));
        //维度成员id
        dt.registerSimpleProperty(new DynamicSimpleProperty("memberid", Long.class, null));
        // transObject sets id, mid and memberid all to the same selected id.
        dt.registerSimpleProperty(new DynamicSimpleProperty("mid", Long.class, null));

        //维度编码
        dt.registerSimpleProperty(new DynamicSimpleProperty("dimNum", String.class, null));
        //编码
        dt.registerSimpleProperty(new DynamicSimpleProperty("number", String.class, null));
        //显示编码
        dt.registerSimpleProperty(new DynamicSimpleProperty("shownumber", String.class, null));
        //名称
        dt.registerSimpleProperty(new DynamicSimpleProperty("name", String.class, null));
        //选择范围
        dt.registerSimpleProperty(new DynamicSimpleProperty("scope", String.class, null));
        //范围层级，默认为0
        dt.registerSimpleProperty(new DynamicSimpleProperty("scopelevel", Integer.class, 0));
        //父级id
        dt.registerSimpleProperty(new DynamicSimpleProperty("pid", Long.class, null));
        //视图id
        dt.registerSimpleProperty(new DynamicSimpleProperty("viewid", Long.class, null));

        //类型
        dt.registerSimpleProperty(new DynamicSimpleProperty("type", String.class, null));
        //排除
        dt.registerSimpleProperty(new DynamicSimpleProperty("exclude", String.class, null));
        //属性id
        dt.registerSimpleProperty(new DynamicSimpleProperty("propid", Long.class, null));
        //属性编码
        dt.registerSimpleProperty(new DynamicSimpleProperty("propnumber", Long.class, null));
        //属性名称
        dt.registerSimpleProperty(new DynamicSimpleProperty("propname", Long.class, null));
        //使用状态
        final boolean isMetric = SysDimensionEnum.Metric.getNumber().equals(f7Param.getDimensionNumber());
        // use is registered only for the metric dimension, matching transObject, which sets it
        // only in that case.
        if (isMetric) {
            dt.registerSimpleProperty(new DynamicSimpleProperty("use", String.class, null));
        }
        // The long number is registered always, as transObject fills it for a custom property
        // whatever the flag. The other hierarchy fields are registered only when all data is
        // requested, matching the fields transObject fills under the same flag.
        dt.registerSimpleProperty(new DynamicSimpleProperty("longnumber", String.class, null));
        if (f7Param.isReturnAllData()) {
            dt.registerSimpleProperty(new DynamicSimpleProperty("level", Integer.class, null));
            //聚合类型
            dt.registerSimpleProperty(new DynamicSimpleProperty("aggoprt", String.class, null));
            //是否聚合
            if (isMetric) {
                dt.registerSimpleProperty(new DynamicSimpleProperty("isagg", String.class, null));
            }
        }
    }

    /**
     * 构建DynamicObjectType
     */
    private static void registerProperty(@NotNull DynamicObjectType dt) {
        //id
        dt.registerSimpleProperty(new DynamicSimpleProperty("id", Long.class, null));
        //编码
        dt.registerSimpleProperty(new DynamicSimpleProperty("number", String.class, null));
        //名称
        dt.registerSimpleProperty(new DynamicSimpleProperty("name", String.class, null));
    }

    /**
     * 构建数据->DynamicObject
     *
     * @return DynamicObject
     */
    private static DynamicObject transObject(@NotNull DynamicObjectType dt,
                                             Map<String, String> selectData,
                                             @NotNull Dimension dimension,
                                             @NotNull MemberF7Parameter f7Param) {
        if (selectData == null) {
            return null;
        }
        final String value = selectData.get("id");//f7返回的 memberid
        // A missing id becomes 0 rather than null, so id, mid and memberid are always set.
        final Long id = value != null ? IDUtils.toLong(value) : 0L;
        final DynamicObject object = new DynamicObject(dt);
        //id memberid 都为 memberid
        object.set("id", id);
        object.set("mid", id);
        object.set("number", selectData.get("nu"));
        object.set("name", selectData.get("na"));

        object.set("memberid", id);
        object.set("viewid", f7Param.getViewId());
        object.set("dimNum", dimension.getNumber());

        final String type = selectData.get("ty");
        // Type A needs the member in the dimension's cache for the parameter's view; without it
        // the whole entry is dropped by returning null.
        if (StringUtils.equals("A", type)) {
            object.set("type", RangeF7PropertyCataEnum.Member.getIndex());
            kd.epm.eb.common.cache.impl.Member cacheMember = dimension.getMember(f7Param.getViewId(), id);
            if (cacheMember == null) {
                cacheMember = dimension.getMember(f7Param.getViewId(), id);
            }
            if (cacheMember == null) {
                return null;
            }
            // The show number comes from snu here, while types B and C reuse nu.
            object.set("shownumber", selectData.get("snu"));
            object.set("scope", getScopeStr(selectData.get("sc")));
            dealLevel(selectData, object);
            dealExclude(selectData, object);
            object.set("pid", cacheMember.getParentId());

            final boolean isMetric = SysDimensionEnum.Metric.getNumber().equals(f7Param.getDimensionNumber());
            if (isMetric) {
                object.set("use", cacheMember.getUse());
            }
            if (f7Param.isReturnAllData()) {
                object.set("longnumber", cacheMember.getLongNumber());
                object.set("level", cacheMember.getLevel());
                object.set("aggoprt", cacheMember.getAggType());
                if (isMetric) {
                    object.set("isagg", cacheMember.hasAgg() ? "1" : "0");
                }
            }
        } else if (StringUtils.equals("B", type)) {
            // Type B gets only type, show number, scope and exclude; parent and hierarchy fields
            // stay unset.
            object.set("type", RangeF7PropertyCataEnum.Var.getIndex());
            object.set("shownumber", selectData.get("nu"));
            object.set("scope", getScopeStr(selectData.get("sc")));
            dealExclude(selectData, object);
        } else if (StringUtils.equals("C", type)) {
            // Type C: scope is fixed to ONLY, and the property fields are filled only when the
            // property cache resolves the id.
            object.set("type", RangeF7PropertyCataEnum.Property.getIndex());
            object.set("shownumber", selectData.get("nu"));
            object.set("scope", String.valueOf(RangeEnum.ONLY.getIndex()));
            object.set("longnumber", selectData.get("ln"));
            final CustomPropertyValue propertyValue = f7Param.getPropCache().getPropertyValue(dimension.getNumber(), id);
            if (propertyValue != null && propertyValue.getProp() != null) {
                object.set("propid", propertyValue.getProp().getId());
                object.set("propnumber", propertyValue.getProp().getNumber());
                object.set("propname", propertyValue.getProp().getName());
            }
            dealExclude(selectData, object);
        } else {
            // Entries with no recognised type keep the base fields and get an empty type.
            object.set("type", "");
        }
        return object;
    }

    /**
     * 虚拟f7控件调用该方法生成DynamicObject
     * @param dt       类型
     * @param selectData 查询数据
     */
    private static DynamicObject transObject(@NotNull DynamicObjectType dt, Map<String, String> selectData) {
        // Fills the three-field type with id, which becomes 0 when missing, plus number and name;
        // nothing is looked up in any cache.
        if (selectData == null) {
            return null;
        }
        final String value = selectData.get("id");
        final Long id = value != null ? IDUtils.toLong(value) : 0L;
        final DynamicObject object = new DynamicObject(dt);
        object.set("id", id);
        object.set("number", selectData.get("nu"));
        object.set("name", selectData.get("na"));
        return object;
    }

    /**
     * 范围类型转字符串
     *
     * @return 范围类型
     */
    public static String getScopeStr(String scopeVal) {
        // Example: "abc" fails to parse, the error is logged, and the ONLY index is returned as a
        // string.
        return String.valueOf(getScope(scopeVal));
    }

    public static int getScope(String scopeVal) {
        // A value that is null, non-numeric or unknown to RangeEnum falls back to the ONLY index,
        // so callers always get a defined scope.
        RangeEnum range = null;
        try {
            if (scopeVal != null) {
                range = RangeEnum.getRangeByVal(Integer.parseInt(scopeVal));
            }
        } catch (Exception ex) {
            log.info("getScope-error:", ex);
        }
        return range != null ? range.getIndex() : RangeEnum.ONLY.getIndex();
    }

    /**
     * 构建数据->IDimensionMember
     */
    private static IDimensionMember transMember(Map<String, String> selectData,
                                                @NotNull Dimension dimension,
                                                @NotNull MemberF7Parameter f7Param) {
        if (selectData == null || selectData.isEmpty()) {
            return null;
        }
        DefaultDimMember member = null;
        // The same id is tried in three stores in order: the dimension's member cache for the
        // view, then the custom property cache, then the eb_periodvariable records; the first hit
        // decides the type.
        final Long id = IDUtils.toLong(selectData.get("id"));
        final kd.epm.eb.common.cache.impl.Member cacheMember = dimension.getMember(f7Param.getViewId(), id);
        if (cacheMember != null) {
            member = new DefaultDimMember();
            member.setId(id);
            member.setNumber(selectData.get("nu"));
            member.setShowNumber(selectData.get("snu"));
            member.setName(selectData.get("na"));
            member.setScope(getScope(selectData.get("sc")));
            member.setLeaf(cacheMember.isLeaf());
            member.setLongNumber(cacheMember.getLongNumber());
            member.setType(RangeF7PropertyCataEnum.Member.getIndex());
        } else {
            //查找属性 或 期间变量
            final CustomPropertyValue propValue = f7Param.getPropCache().getPropertyValue(dimension.getNumber(), id);
            if (propValue != null) {
                member = new DefaultDimMember();
                // For a property the member takes the property value's own id, number and name, a
                // fixed ONLY scope, and a long number made of the property number and value number
                // joined by '!'.
                member.setId(propValue.getId());
                member.setNumber(propValue.getNumber());
                member.setShowNumber(propValue.getNumber());
                member.setName(propValue.getName());
                member.setScope(RangeEnum.ONLY.getIndex());
                member.setLongNumber(propValue.getProp().getNumber() + '!' + propValue.getNumber());
                member.setType(RangeF7PropertyCataEnum.Property.getIndex());
            } else {
                final DynamicObject varObj = BusinessDataServiceHelper.loadSingleFromCache(id,
                        "eb_periodvariable", "id,number,name");
                if (varObj != null) {
                    member = new DefaultDimMember();
                    member.setId(varObj.getLong("id"));
                    member.setNumber(varObj.getString("number"));
                    member.setShowNumber(varObj.getString("number"));
                    member.setName(varObj.getString("name"));
                    member.setScope(getScope(selectData.get("sc")));
                    // A period variable gets a long number made of the dimension number and the
                    // variable number joined by '!'.
                    member.setLongNumber(dimension.getNumber() + '!' + member.getNumber());
                    member.setType(RangeF7PropertyCataEnum.Var.getIndex());
                }
            }
        }
        return member;
    }


    /**
     * 去掉 model、dimension 过滤条件
     * 遇到 dataset 条件时追加 0 并结束
     */
    public static List<QFilter> filterF7Param(List<QFilter> filters) {
        // Null or empty input returns null, not an empty list.
        if (filters == null || filters.isEmpty()) {
            return null;
        }

        final List<QFilter> after = new ArrayList<>(filters.size());
        for (QFilter filter : filters) {
            // model and dimension filters are dropped; property names match case-insensitively.
            if (filter.getProperty().equalsIgnoreCase("model")) {
                continue;
            }
            if (filter.getProperty().equalsIgnoreCase("dimension")) {
                continue;
            }
            // The first dataset filter ends the scan: 0 is appended in place to its value
            // collection, changing the caller's filter, and only the filters kept before it are
            // returned. Example: model, number, dataset, name returns just number.
            if (filter.getProperty().equalsIgnoreCase("dataset")) {
                //增加数据集特殊处理
                if (filter.getValue() instanceof Collection) {
                    ((Collection<Object>) filter.getValue()).add(0L);
                }
                return after;
            }
            after.add(filter);
        }
        return after;
    }

    /**
     * 不同的控件返回不同的数据类型
     */
    public static Object returnVirtualData(MemberF7Parameter f7Param, Map<String, Map<String, String>> selectDatas){
        // Null data returns null; an empty map gives an empty collection in multi-select and null
        // in single-select.
        if(selectDatas == null){
            return null;
        }
        Object result = null;
        // Return types are matched by exact class name, not by assignability; multi-select accepts
        // only DynamicObjectCollection or ListSelectedRowCollection, and any other name gives
        // null.
        if(f7Param.isMultiSelect()){
            //多选F7返回DynamicObjectCollection或ListSelectedRowCollection
            if(StringUtils.equals(DynamicObjectCollection.class.getName(), f7Param.getReturnClassName())){
                result = getVirtualDataByDynamicObjects(selectDatas);
            }else if(StringUtils.equals(ListSelectedRowCollection.class.getName(), f7Param.getReturnClassName())){
                result = getVirtualDataByListSelectedRows(selectDatas);
            }

        }else{
            //单选F7按返回类型取数据
            if(!selectDatas.isEmpty()){
                // Single select with DynamicObject or ListSelectedRow returns the first built
                // item, while ListSelectedRowCollection returns every selected row even in
                // single-select mode.
                if(StringUtils.equals(DynamicObject.class.getName(), f7Param.getReturnClassName())){
                    final DynamicObjectCollection objects = getVirtualDataByDynamicObjects(selectDatas);
                    result = objects.isEmpty() ? null : objects.get(0);
                }else if(StringUtils.equals(ListSelectedRowCollection.class.getName(), f7Param.getReturnClassName())){
                    result = getVirtualDataByListSelectedRows(selectDatas);
                }else if(StringUtils.equals(ListSelectedRow.class.getName(), f7Param.getReturnClassName())){
                    final ListSelectedRowCollection rows = getVirtualDataByListSelectedRows(selectDatas);
                    result = rows.isEmpty() ? null : rows.get(0);
                }
            }

        }
        return result;
    }

    private static ListSelectedRowCollection getVirtualDataByListSelectedRows(Map<String, Map<String, String>> selectDatas) {
        final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
        ListSelectedRow selectedRow;
        for (Map<String, String> select : selectDatas.values()) {
            selectedRow = transSelectedRow(select);
            if(selectedRow != null){
                selectedRows.add(selectedRow);
            }
        }
        return selectedRows;
    }

    private static DynamicObjectCollection getVirtualDataByDynamicObjects(Map<String, Map<String, String>> selectDatas) {
        final DynamicObjectCollection objects = new DynamicObjectCollection();
        final DynamicObjectType dt = new DynamicObjectType("PlainObject");
        // Uses the three-field type (id, number, name) instead of the full registration used by
        // returnData.
        registerProperty(dt);

        DynamicObject object;
        for (Map<String, String> select : selectDatas.values()) {
            object = transObject(dt, select);
            if(object != null){
                objects.add(object);
            }
        }
        return objects;
    }

    public static class F7 {
        public void open(@NotNull BeforeF7SelectEvent evt, @NotNull MemberF7Parameter f7Param) {
            open(evt, f7Param, null);
        }

        public void open(@NotNull BeforeF7SelectEvent evt, @NotNull MemberF7Parameter f7Param, CloseCallBack closeCallBack) {
            // check runs before anything reads the parameter, so if it throws, the event's show
            // parameter is left untouched.
            f7Param.check();

            // Only BasedataEdit sources are configured; for any other source the event's show
            // parameter stays as it was.
            if (evt.getSource() instanceof BasedataEdit) {
                //基础界面设置
                final BasedataEdit basedataEdit = (BasedataEdit) evt.getSource();
                // The field's current value is loaded into select ids before the setup below
                // serializes the parameter, so it reaches the form and the preselected rows.
                loadFromBaseDataEdit(f7Param, evt.getOriginalValue());
                // The cast expects the event to carry a ListShowParameter; the form id is switched
                // to this selector's form before the shared setup.
                final ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                showParameter.setFormId(getShowFormId());
                dealListShowParameter(showParameter, f7Param, closeCallBack);
                //设置过滤器
                final List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
                // Filters are rebuilt from scratch as the parameter's list filter plus the field's
                // search filter, discarding any filters already on the event.
                filters.clear();
                filters.addAll(f7Param.listFilter().toList());
                if (basedataEdit.getSearchFilter() != null) {
                    filters.add(basedataEdit.getSearchFilter());
                }
                showParameter.getListFilterParameter().setOrderBy(f7Param.orderBy());

                /*只有以下方式需要过滤*/
                if (F7_LOOKUP_LIST.equals(evt.getSourceMethod()) || F7_SET_BY_ID.equals(evt.getSourceMethod()) || F7_SET_BY_NUM.equals(
                        evt.getSourceMethod())) {
                    // Extra filtering for lookup and set-by-id or set-by-number sources: in view
                    // mode the combined filters are run against the view entity to collect member
                    // ids, then replaced by a single id-in filter, and an empty result becomes the
                    // list holding 0 so the in-list is never empty.
                    if (f7Param.isView()) {
                        final DynamicObjectCollection query = QueryServiceHelper.query(f7Param.entityNumber(),
                                "memberid",
                                filters.toArray(new QFilter[0]),
                                f7Param.orderBy());

                        final List<Long> memberIds = query.stream()
                                .map(d -> d.getLong("memberid"))
                                .collect(Collectors.toList());
                        if (memberIds.isEmpty()) {
                            memberIds.add(0L);
                        }

                        filters.clear();
                        // The list and search filters were already applied through the query, so
                        // the final list holds only the id filter; root exclusion is added only in
                        // the non-view branch.
                        filters.add(new QFilter("id", "in", memberIds));
                    } else {
                        //判断是否能选择根节点
                        cantSelectRoot(filters, f7Param);

                    }
                }
            }
        }

        public void open(@NotNull IFormView view, @NotNull MemberF7Parameter f7Param, @NotNull CloseCallBack closeCallBack) {
            f7Param.check();

            // getShowParameter is the hook subclasses override: F7 uses a list parameter, while F8
            // and F8Float use a plain FormShowParameter.
            final FormShowParameter showParameter = getShowParameter();
            //生成唯一pageId
            final String pageId = view.getPageId() + "_" + f7Param.getDimensionId() + "_" + DBServiceHelper.genStringId();
            showParameter.setPageId(pageId);
            dealListShowParameter(showParameter, f7Param, closeCallBack);
            showParameter.setFormId(getShowFormId());

            // Only list parameters get filters and ordering here; unlike the event path, no search
            // filter and no root exclusion are added.
            if (showParameter instanceof ListShowParameter) {
                //设置过滤器
                final List<QFilter> filters = ((ListShowParameter) showParameter).getListFilterParameter().getQFilters();
                filters.clear();
                filters.addAll(f7Param.listFilter().toList());
                ((ListShowParameter) showParameter).getListFilterParameter().setOrderBy(f7Param.orderBy());
            }
            view.showForm(showParameter);
        }

        protected FormShowParameter getShowParameter() {
            return new ListShowParameter();
        }

        protected String getShowFormId() {
            return DEFAULT_LEAF_LIST_VIEW;
        }
    }

    /**
     * 高级分配选择器F8
     */
    public static class F8 extends F7 {

        @Override
        protected FormShowParameter getShowParameter() {
            // Returning a non-list parameter makes the view-based open skip filters and ordering
            // for F8 and F8Float.
            return new FormShowParameter();
        }

        @Override
        protected String getShowFormId() {
            return DEFAULT_LEAF_RANGE;
        }

    }

    /**
     * 分配维选择器F8
     */
    public static class F8Float extends F8 {

        @Override
        protected String getShowFormId() {
            // Only the form id differs from F8.
            return DEFAULT_LEAF_RANGE_TEMPLATE;
        }

    }

    /**
     * 虚拟控件
     */
    public static class VirtualF7{
        public VirtualF7() {
        }

        public void open(@NotNull BeforeF7SelectEvent evt, @NotNull MemberF7Parameter f7Param) {
            open(evt, f7Param, null);
        }

        public void open(@NotNull BeforeF7SelectEvent evt, @NotNull MemberF7Parameter f7Param, CloseCallBack closeCallBack) {
            // Function type 2 and the disabled permission checks are set after check and before
            // the parameter is serialized, so the virtual form always receives them.
            f7Param.check();
            f7Param.setFunctionType(2);
            f7Param.setVerifyPermission(false);
            f7Param.setVerifyManagerPermission(false);

            // Same event handling as F7 except that view mode gets no id conversion: for lookup
            // and set sources only the root rule is added.
            if (evt.getSource() instanceof BasedataEdit) {
                //基础界面设置
                final BasedataEdit basedataEdit = (BasedataEdit) evt.getSource();
                loadFromBaseDataEdit(f7Param, evt.getOriginalValue());
                final ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                showParameter.setFormId(getShowFormId());
                dealListShowParameter(showParameter, f7Param, closeCallBack);
                //设置过滤器
                final List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
                filters.clear();
                filters.addAll(f7Param.listFilter().toList());
                if (basedataEdit.getSearchFilter() != null) {
                    filters.add(basedataEdit.getSearchFilter());
                }
                showParameter.getListFilterParameter().setOrderBy(f7Param.orderBy());

                /*只有以下方式需要过滤*/
                if (F7_LOOKUP_LIST.equals(evt.getSourceMethod()) || F7_SET_BY_ID.equals(evt.getSourceMethod()) || F7_SET_BY_NUM.equals(
                        evt.getSourceMethod())) {
                    //判断是否能选择根节点
                    cantSelectRoot(filters, f7Param);
                }
            }
        }

        public void open(@NotNull IFormView view, @NotNull MemberF7Parameter f7Param, @NotNull CloseCallBack closeCallBack) {
            f7Param.check();
            f7Param.setFunctionType(2);
            f7Param.setVerifyPermission(false);
            f7Param.setVerifyManagerPermission(false);

            final FormShowParameter showParameter = getShowParameter();
            //生成唯一pageId
            final String pageId = view.getPageId() + "_" + f7Param.getDimensionId() + "_" + DBServiceHelper.genStringId();
            showParameter.setPageId(pageId);
            dealListShowParameter(showParameter, f7Param, closeCallBack);
            showParameter.setFormId(getShowFormId());

            // Unlike F7, the virtual selector clears list filters and ordering entirely; its
            // inputs reach the form through the serialized parameter and the preselected rows.
            if (showParameter instanceof ListShowParameter) {
                //清空过滤器
                final List<QFilter> filters = ((ListShowParameter) showParameter).getListFilterParameter().getQFilters();
                filters.clear();
                ((ListShowParameter) showParameter).getListFilterParameter().setOrderBy(null);
            }
            view.showForm(showParameter);
        }

        protected FormShowParameter getShowParameter() {
            return new ListShowParameter();
        }

        protected String getShowFormId() {
            return DEFAULT_LEAF_VIRTUAL_TREE;
        }
    }
}
