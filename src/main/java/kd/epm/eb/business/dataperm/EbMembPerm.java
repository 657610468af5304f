/*
 * Mixin for form plugins that replaces the platform's basedata pick dialog (F7) for dimension
 * member fields with the model's member selector. The switch methods run from before-F7 events:
 * they resolve the dimension number via getCurrentDimNumber, build a MemberF7Parameter for the
 * model from getModelId, copy options from a BaseF7Parameter or from arguments, add list filters,
 * and open the selector. For keys listed in getMemberF7KeyStr, switchDimNewF7 stores the view id
 * in the page cache. After selection, dealMemberF7CloseCallback reads the view id from the
 * returned row or from that cache and passes it to dealSingleMemberF7Back.
 * addMemberF7AfterSelListener registers the after-select listener for those keys, and the hook
 * defaults return null, 0L and null.
 */
package kd.epm.eb.business.dataperm;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.entity.memberF7.BaseF7Parameter;
import kd.epm.eb.common.entity.memberF7.LeftTreeF7Parameter;
import kd.epm.eb.common.entity.memberF7.SingleTreeF7Parameter;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.DimMemberF7SelInfo;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonMethod;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 维度成员F7带权限
 */
public interface EbMembPerm {

    /**
     * A null parameter falls back to a default single-tree parameter; anything that is not a
     * LeftTreeF7Parameter must be a SingleTreeF7Parameter for the cast to succeed.
     */
    default void switchF7(BeforeF7SelectEvent evt, long busModelId, BaseF7Parameter f7Parameter) {
        if (f7Parameter == null) {
            f7Parameter = new SingleTreeF7Parameter();
        }

        if (f7Parameter instanceof LeftTreeF7Parameter) {
            this.switchLeftTreeF7(evt, busModelId, (LeftTreeF7Parameter) f7Parameter);
        } else {
            this.switchSingleTreeF7(evt, busModelId, (SingleTreeF7Parameter) f7Parameter);
        }
    }
    /**
     * 切换树形F7
     */
    default void switchSingleTreeF7(BeforeF7SelectEvent evt, long busModelId, SingleTreeF7Parameter f7Parameter){
        if (f7Parameter == null) {
            f7Parameter = new SingleTreeF7Parameter();
        }

        // The event source is expected to be a BasedataEdit, whose key is what getCurrentDimNumber
        // receives.
        BasedataEdit basedataEdit = (BasedataEdit) evt.getSource();
        // 有些分录实体的成员F7无法从F7控件上直接获取到维度编码, 需要调子类方法进行转换
        String dimNumber = this.getCurrentDimNumber(basedataEdit.getKey());

        // Always single select; the model comes from getModelId, while busModelId is only recorded
        // as the business model.
        MemberF7Parameter f7Param =  NewF7Utils.singleF7(this.getModelId(), NewF7Utils.getDimension(this.getModelId(), dimNumber),
                ListSelectedRow.class.getName());

        f7Param.setBusModelId(busModelId);
        // View id and dataset ids replace the selector's defaults only when the caller actually
        // set them.
        if(IDUtils.isNotNull(f7Parameter.getViewId())){
            f7Param.setViewId(f7Parameter.getViewId());
        }
        if(CollectionUtils.isNotEmpty(f7Parameter.getDataSetIds())){
            f7Param.setDatasetIds(f7Parameter.getDataSetIds());
        }

        f7Param.setOnlySelLeaf(f7Parameter.isOnlyLeaf());
        f7Param.setShowVariable(f7Parameter.isNeedVar());
        f7Param.setVerifyPermission(f7Parameter.isCheckPerm());
        // The force-disable-view flag and setEnableView mean opposite things, so the value is
        // inverted here.
        f7Param.setEnableView(!f7Parameter.isForceDisableView());
        // Hiding decomposed members is the inverse of the query-decompose option.
        f7Param.setHideDecompose(!f7Parameter.isQueryDecompose());
        f7Param.setShowDebitAndCredit(f7Parameter.isShowDrcrdirect());
        // Optional numbers narrow the selectable members to the ids found in the model cache for
        // this dimension and view; numbers with no cached member come back null and are dropped.
        if (f7Parameter.getOptionalNumber() != null&&!f7Parameter.getOptionalNumber().isEmpty()) {
            List<Member> members = f7Param.getModelCacheHelper().getMembers(f7Param.getDimensionNumber(),f7Param.getViewId(),f7Parameter.getOptionalNumber());
            f7Param.setSelectRangeIds(members.stream().filter(member->member!=null).map(BaseCache::getId).collect(Collectors.toSet()));
        }
        // Filters already on the original list dialog are carried into the member selector so it
        // shows no wider range.
        if ( evt.getFormShowParameter() instanceof ListShowParameter) {
            List<QFilter> qFilters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
            if ( CollectionUtils.isNotEmpty(qFilters))
                f7Param.addCustomCommFilter(qFilters);
        }
        NewF7Utils.openF7(evt,f7Param);
    }

    /**
     * 切换树形F7（可拖动的左右树结构）
     */
    default void switchLeftTreeF7(BeforeF7SelectEvent evt, long busModelId, LeftTreeF7Parameter f7Parameter){
        switchLeftTreeF7(evt,busModelId,f7Parameter,null);
    }
    /**
     * 切换树形F7（可拖动的左右树结构）
     */
    default void switchLeftTreeF7(BeforeF7SelectEvent evt, long busModelId, LeftTreeF7Parameter f7Parameter, CloseCallBack closeCallBack){

        if (f7Parameter == null) {
            f7Parameter = new LeftTreeF7Parameter();
        }

        // Both casts are unconditional here, so this path expects a BasedataEdit that opens a list
        // dialog.
        BasedataEdit basedataEdit = (BasedataEdit) evt.getSource();
        ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
        // 有些分录实体的成员F7无法从F7控件上直接获取到维度编码, 需要调子类方法进行转换
        String dimNumber = this.getCurrentDimNumber(basedataEdit.getKey());

        MemberF7Parameter f7Param;
        // Single or multiple selection follows the setting of the dialog being replaced.
        if( showParameter.isMultiSelect() ){
            f7Param =  NewF7Utils.multipleF7(this.getModelId(), NewF7Utils.getDimension(this.getModelId(), dimNumber),
                    ListSelectedRow.class.getName());
        }else{
            f7Param =  NewF7Utils.singleF7(this.getModelId(), NewF7Utils.getDimension(this.getModelId(), dimNumber),
                    ListSelectedRow.class.getName());
        }
        f7Param.setBusModelId(busModelId);
        if(IDUtils.isNotNull(f7Parameter.getViewId())){
            f7Param.setViewId(f7Parameter.getViewId());
        }
        if(CollectionUtils.isNotEmpty(f7Parameter.getDataSetIds())){
            f7Param.setDatasetIds(f7Parameter.getDataSetIds());
        }

        // The root-selection flags and the combined permission map are passed only on the
        // left-tree path.
        f7Param.setCanSelectRoot(f7Parameter.isCanSelectRoot());
        f7Param.setCanSelectBudgetPeriodRoot(f7Parameter.isCanSelectBudgetPeriodRoot());
        f7Param.setOnlySelLeaf(f7Parameter.isOnlyLeaf());
        f7Param.setShowVariable(f7Parameter.isNeedVar());
        f7Param.setVerifyPermission(f7Parameter.isCheckPerm());
        f7Param.setEnableView(!f7Parameter.isForceDisableView());
        f7Param.setHideDecompose(!f7Parameter.isQueryDecompose());
        f7Param.setShowDebitAndCredit(f7Parameter.isShowDrcrdirect());
        f7Param.setCombPermMap(f7Parameter.getCombPermMap());
        // Only a null optional list skips the range restriction here, while the single-tree
        // variant also skips an empty one.
        if (f7Parameter.getOptionalNumber() != null) {
            List<Member> members = f7Param.getModelCacheHelper()
                    .getMembers(f7Param.getDimensionNumber(),f7Param.getViewId(), f7Parameter.getOptionalNumber());
            f7Param.setSelectRangeIds(members.stream().filter(Objects::nonNull).map(BaseCache::getId).collect(Collectors.toSet()));
        }
        if ( evt.getFormShowParameter() instanceof ListShowParameter) {
            List<QFilter>  qFilters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
            if ( CollectionUtils.isNotEmpty(qFilters))
                f7Param.addCustomCommFilter(qFilters);
        }

        // closeCallBack is null when reached through the three-argument overload.
        NewF7Utils.openF7(evt,f7Param,closeCallBack);
    }

    /**
     * 切换动态实体维度F7
     */
    default void switchDimF7(BeforeF7SelectEvent beforeF7SelectEvent) {

        FormShowParameter showParameter = beforeF7SelectEvent.getFormShowParameter();
        // Only list dialogs whose bill form id maps to a system dimension tree are replaced; any
        // other dialog opens unchanged.
        if (showParameter instanceof ListShowParameter) {

            ListShowParameter listShowParameter = (ListShowParameter) showParameter;
            String billFormId = listShowParameter.getBillFormId();
            SysDimensionEnum EbDimensionEnum = null;
            // 判断是否是从特定单据进的F7
            EbDimensionEnum = SysDimensionEnum.getEnumByTreeNumber(billFormId);
            if (EbDimensionEnum!= null) {
                // 有些分录实体的成员F7无法从F7控件上直接获取到维度编码, 需要调子类方法进行转换
                String dimNumber = this.getCurrentDimNumber(beforeF7SelectEvent.getProperty().getName());
                if (dimNumber == null)
                    return;
                Long modelId = this.getModelId();
                // A null or zero model id, including the 0L default of getModelId, leaves the
                // platform dialog in place.
                if (modelId == null || modelId.equals(0L)) {
                    return;
                }

                // Opens in multiple-select mode with none of the view, dataset or permission
                // options that the other switch methods set.
                MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());

                NewF7Utils.openF7(beforeF7SelectEvent, f7Param);
            }


        }

    }

    /**
     * 动态实体维度F7(单选模式)
     */
    default void switchDimNewF7(BeforeF7SelectEvent evt) {
        // Overloads fill in defaults step by step: no business model, no dataset ids, permission
        // check on and no parameter consumer.
        switchDimNewF7(evt, null);
    }

    default void switchDimNewF7(BeforeF7SelectEvent evt, Long busModelId) {

        switchDimNewF7(evt, busModelId, null);

    }

    default void switchDimNewF7(BeforeF7SelectEvent evt, Long busModelId, List<Long> datasetIds) {
        switchDimNewF7(evt, busModelId, datasetIds, true, null);
    }

    /**
     * 切换动态实体维度F7（新）
     */
    default void switchDimNewF7(BeforeF7SelectEvent evt, Long busModelId, List<Long> datasetIds, boolean checkPerm, Consumer<MemberF7Parameter> f7ParameterConsumer) {

        FormShowParameter showParameter = evt.getFormShowParameter();
        String f7Key = evt.getProperty().getName();
        if (showParameter instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter) showParameter;
            String billFormId = listShowParameter.getBillFormId();
            // 判断是否是从特定单据进的F7
            SysDimensionEnum EbDimensionEnum = SysDimensionEnum.getEnumByTreeNumber(billFormId);
            if (EbDimensionEnum != null) {
                // Whether the key is in the unified-return set decides below whether the view id
                // is written to the page cache.
                boolean unifiedBackF7Val = this.getMemberF7KeySet().contains(f7Key);

                // 有些分录实体的成员F7无法从F7控件上直接获取到维度编码, 需要调子类方法进行转换
                String dimNumber = this.getCurrentDimNumber(f7Key);
                if (dimNumber == null)
                    return;
                Long modelId = this.getModelId();


                if (IDUtils.isNull(modelId)) {
                    return;
                }

                MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());

                if(null != busModelId){
                    f7Param.setBusModelId(busModelId);
                }
                if(null!=datasetIds){
                    f7Param.setDatasetIds(datasetIds);
                }
                // Filters come from the BasedataEdit control itself, unlike the tree variants,
                // which read them from the list dialog's filter parameter.
                Object source = evt.getSource();
                if (source instanceof BasedataEdit) {
                    BasedataEdit edit = (BasedataEdit) source;
                    if (CollectionUtils.isNotEmpty(edit.getQFilters())) {
                        f7Param.addCustomCommFilter(edit.getQFilters());
                    }
                }
                f7Param.setVerifyPermission(checkPerm);
                // The consumer runs after the defaults, so it can override them, and before the
                // view back-fill, so a view id it sets is the one kept.
                if(f7ParameterConsumer!=null) {
                    f7ParameterConsumer.accept(f7Param);
                }
                // 统一返回值的成员F7需回填视图id
                if (unifiedBackF7Val) {

                    // 如果维度支持视图
                    if (SysDimensionEnum.dimHasView(dimNumber)) {
                        Long viewId = f7Param.getViewId();
                        // With no view id set, the view is taken from the business model and
                        // dimension; with no business model either, viewId stays empty.
                        if (IDUtils.isEmptyLong(viewId)) {
                            Long bizModelId = f7Param.getBusModelId();
                            if (IDUtils.isNotEmptyLong(bizModelId)) {
                                viewId = ModelCacheContext.getOrCreate(modelId).getViewByBusModelAndDimNumber(bizModelId, dimNumber);
                                f7Param.setViewId(viewId);
                            }
                        }
                        // 参数设置的视图id回填
                        if (this instanceof AbstractFormPlugin) {
                            // A missing view is stored as "0", so the cache entry always holds a
                            // number; for dimension D the key is dimMembF7_D_viewId, which
                            // dealMemberF7CloseCallback reads.
                            if (viewId == null) {
                                viewId = 0L;
                            }
                            ((AbstractFormPlugin) this).getPageCache().put("dimMembF7_" + dimNumber + "_viewId", viewId.toString());
                        }
                    }

                }
                NewF7Utils.openF7(evt, f7Param);
            }
        }


    }


    /**
     * 处理需要统一返回视图的成员F7回调
     */
    default void dealMemberF7CloseCallback(AfterF7SelectEvent afterF7SelectEvent) {

        ListSelectedRow listSelectedRow = afterF7SelectEvent.getListSelectedRow();
        // 成员F7的F7key
        String f7Key = ((BasedataEdit) afterF7SelectEvent.getSource()).getKey();
        Set<String> memberF7KeySet = this.getMemberF7KeySet();
        // 只处理集合内的成员F7，其余沿用原先的成员f7填值逻辑
        if (memberF7KeySet.contains(f7Key)) {
            String dimNumber = this.getCurrentDimNumber(f7Key);
            // 默认设为0L,表示该成员F7不返回视图
            Long viewId = 0L;
            Long memberId = 0L;
            // With a selected row, the view comes from its "viewid" data entry and the member from
            // its primary key.
            if (listSelectedRow != null) {
                Map<String, Object> dataMap = listSelectedRow.getDataMap();
                if (dataMap != null)
                    viewId = ConvertUtils.toLong(dataMap.get("viewid"));
                memberId = IDUtils.toLong(listSelectedRow.getPrimaryKeyValue());
            } else {
                // Without a row but with typed input, the view id saved by switchDimNewF7 is read
                // back and the input text is taken as the member id; outside a form plugin both
                // stay 0L.
                if (StringUtils.isNotEmpty((String) afterF7SelectEvent.getInputValue())) {
                    if (this instanceof AbstractFormPlugin) {
                        AbstractFormPlugin formPlugin = ((AbstractFormPlugin) this);
                        viewId = IDUtils.toLong(formPlugin.getPageCache().get("dimMembF7_" + dimNumber + "_viewId"));
                        memberId = IDUtils.toLong(afterF7SelectEvent.getInputValue());
                    }
                }
            }

            DimMemberF7SelInfo f7SelInfo = new DimMemberF7SelInfo();
            f7SelInfo.setMemberId(memberId);
            f7SelInfo.setDimNumber(dimNumber);
            f7SelInfo.setF7Key(f7Key);
            f7SelInfo.setViewId(viewId);
            // The row index lets an implementation tell which entry row of a grid the selection
            // belongs to.
            f7SelInfo.setRowIndex(afterF7SelectEvent.getCurrentRowIndex());
            // 处理回调
            this.dealSingleMemberF7Back(f7SelInfo);
        }
    }

    /**
     * 处理单个成员F7返回的视图信息
     */
    default void dealSingleMemberF7Back(DimMemberF7SelInfo selMember) {

        // By default the only action is caching the view id under the F7 key, and only when the
        // implementer also implements CommonMethod; otherwise nothing happens unless overridden.
        if (this instanceof CommonMethod) {
            ((CommonMethod)this).cacheDimViewId(selMember.getViewId(), selMember.getF7Key());
        }


    }

    /**  为动态实体维度F7控件添加选择后监听器 **/
    default public void addMemberF7AfterSelListener(){

        // Registration needs the implementer to be both the listener and the form plugin that owns
        // the controls.
        if (this instanceof AfterF7SelectListener && (this instanceof AbstractFormPlugin)) {

            Set<String> memberF7KeySet = this.getMemberF7KeySet();

            AfterF7SelectListener f7SelectListener = (AfterF7SelectListener) this;
            AbstractFormPlugin formPlugin = (AbstractFormPlugin) this;

            if (memberF7KeySet.size() > 0) {
                for (String f7Key : memberF7KeySet) {
                    // Keys with no matching control on the form are skipped.
                    BasedataEdit basedataEdit = (BasedataEdit)formPlugin.getControl(f7Key);
                    if (basedataEdit != null) {
                        basedataEdit.addAfterF7SelectListener(f7SelectListener);
                    }
                }
            }
        }
    }

    /**
     * switchDimF7 and switchDimNewF7 return early when this yields null, so implementers override
     * it to map a control key to a dimension number.
     */
    default String getCurrentDimNumber(String controlKey){
        return null;
    }

    /**
     * The 0L default is treated as "no model" by switchDimF7 and switchDimNewF7.
     */
    default Long getModelId(){
        return 0L;
    }

    /**  解析动态实体维度F7控件的key集合 **/
    default Set<String> getMemberF7KeySet() {

        // A new set is built on every call from the key string.
        Set<String> f7Keys = new HashSet<>(16);

        String memberF7KeyStr = this.getMemberF7KeyStr();
        if (memberF7KeyStr != null) {
            // Empty pieces are dropped and duplicates collapse, so "a,,b,a" yields {"a", "b"}.
            String[] keys = memberF7KeyStr.split(",");
            for (String key : keys) {
                if (StringUtils.isNotEmpty(key)) {
                    f7Keys.add(key);
                }
            }
        }

        return f7Keys;

    }

    /**
     * 动态实体维度F7的key字符串，多个key用逗号间隔
     * 子类自行覆盖这个方法并实现, 返回当前单据所有"动态实体维度F7"控件的key
     */
    default String getMemberF7KeyStr() {
        // A null result produces an empty key set, so no control gets the unified view handling.
        return null;
    }

}
