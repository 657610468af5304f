/*
 * Migrates shared-dimension data definitions for the models being upgraded from the old entity to
 * the new one, and can back up and restore the old tables. backData copies the old main rows (by
 * model) and their entry rows (by parent id) into backup tables. execute loads the old records,
 * builds new ones, saves them, then stores the old rows in each model's context before deleting
 * them. Building needs the per-model context to already hold old "epm_dimension" rows and, for
 * Year ranges, budget-period reference data. rollBack deletes the new records and restores both
 * old tables from backup.
 */
package kd.epm.eb.business.ebupgrades.tasks;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.ebupgrades.constants.DelRefKeyEnum;
import kd.epm.eb.business.ebupgrades.context.ModelContext;
import kd.epm.eb.business.ebupgrades.context.OldDataContext;
import kd.epm.eb.business.ebupgrades.context.UpgradesContext;
import kd.epm.eb.business.ebupgrades.interfaces.AbstractUpgradesTask;
import kd.epm.eb.business.ebupgrades.utils.UpgradesTaskUtil;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * <p>
 * 描述：共享维度数据升级任务
 *
 */
public class DimDataShareUpgradesTask extends AbstractUpgradesTask {

    /**
     * Entity names are used for ORM calls; the two table names are used for raw backup and
     * restore, which filter on column names such as fmodel and fid.
     */
    private static final String OldMeta = "eb_sharedimensiondata";
    private static final String NewMeta = "eb_sharedimension_nbg";
    private static final String Old_Main_Table = "t_eb_sharedimensiondata";
    private static final String Old_Sub_Table = "t_eb_sharedimdataentry";



    @Override
    public void backData() {
        List<Long> toUpModelIds = getGlobalContext().getToUpModelIds();

        final UpgradesTaskUtil inst = UpgradesTaskUtil.getInstance();
        // Main rows are backed up by their model column, so every old record of the selected
        // models is covered.
        inst.backupsDataByIds(Old_Main_Table, toUpModelIds, "fmodel");

        // Entry rows have no model column; they are found through their parent id, which is the
        // old main record's id.
        final List<Long> subRelIds = this.getSubRelIds(toUpModelIds);
        if( subRelIds.size() > 0 ){
            inst.backupsDataByIds(Old_Sub_Table, subRelIds, "fid");
        }
    }

    /**
     * Returns the ids of old main records belonging to the given models, or an empty list when
     * there are none; these ids are the fid values of the entry rows.
     */
    private List<Long> getSubRelIds(List<Long> toUpModelIds){
        List<Long> relIds = new ArrayList<>(10);

        DynamicObjectCollection query = QueryServiceHelper.query("eb_sharedimensiondata", "id", new QFilter("model", "in", toUpModelIds).toArray() );
        if(CollectionUtils.isEmpty(query)){
            return relIds;
        }

        for (DynamicObject object : query) {
            relIds.add(object.getLong("id"));
        }
        return relIds;
    }

    @Override
    public void execute() {

        UpgradesContext context = this.getGlobalContext();
        List<Long> toUpModelIds = context.getToUpModelIds();

        // Loads only the fields listed in getOldDataShareSelectField, so any field read later in
        // packageNewDataShareObjects must be in that list.
        DynamicObject[] oldDataShareObjects = BusinessDataServiceHelper.load(
                OldMeta,
                this.getOldDataShareSelectField(),
                new QFilter("model", "in", toUpModelIds).toArray()
                );

        // With nothing to convert, the method returns before delOldData, so no old data is
        // recorded or deleted.
        if( null == oldDataShareObjects
                || oldDataShareObjects.length == 0 ){
            // 当前操作可能需要添加日志， 标记当前模型没有要转化的数据
            return;
        }


        List<DynamicObject> newDataShareObjects =
                this.packageNewDataShareObjects(oldDataShareObjects, context);
        if( newDataShareObjects.size() > 0 ){
            SaveServiceHelper.save( newDataShareObjects.toArray(new DynamicObject[0]) );
        }

        // Deletion runs only after the save, so a failed build or save throws before any old row
        // is removed.
        this.delOldData();
    }


    /**
     * Keeps the old rows in each model's context for later tasks, then deletes them and clears the
     * entity cache so later loads do not return the deleted rows.
     */
    private void delOldData(){
        final UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();
        final UpgradesContext context = this.getGlobalContext();
        final List<Long> toUpModelIds = context.getToUpModelIds();

        final OldDataContext oldDataContext = new OldDataContext();
        oldDataContext.setTable(OldMeta);
        // Reuses the load field list so the kept rows carry the same fields that execute read.
        final String[] split = this.getOldDataShareSelectField().split(",");
        ArrayList<String> selectField = Lists.newArrayList(split);
        selectField.remove("model");// 由于内部会添加 model 字段， 这里调整
        oldDataContext.setSelectFields(selectField);

        QFilter qf = new QFilter("model", "in", toUpModelIds);

        // Returns the old rows grouped by model id.
        Map<Long, List<DynamicObject>> toDelDataMap =
                instance.queryAndFillDataContextByOrm(oldDataContext, qf);

        // Each model gets its own copy of the context; a model with no rows gets null as its old
        // data.
        toUpModelIds.forEach(e -> {
            ModelContext modelInfo = context.getModelInfo(e);
            OldDataContext oldDataContext_copy = instance.copyOldDataContext(oldDataContext);
            oldDataContext_copy.setOldData( toDelDataMap.get(e) );
            modelInfo.putOldDataContext( oldDataContext_copy );
        });

        DeleteServiceHelper.delete(OldMeta, new QFilter("model", "in", toUpModelIds).toArray());
        instance.clearDataEntityCache(OldMeta);
    }





    /**
     * Builds one new record per old record, except records whose model has no context and records
     * on the Scenario or Process dimension. The new record is filled before the dimension check,
     * so skipped records are simply not added to the result.
     */
    private List<DynamicObject> packageNewDataShareObjects(DynamicObject[] oldDataShareObjects, UpgradesContext context){
        List<DynamicObject> newDataShareObjects = new ArrayList<>(10);
        for (DynamicObject oldDataShareObject : oldDataShareObjects) {
            long modelId = oldDataShareObject.getLong("model.id");
            ModelContext modelInfo = context.getModelInfo(modelId);
            if( modelInfo == null ){
                continue;
            }

            // Old dimension rows are needed to tell which old dimension id is Year, Period,
            // Scenario or Process; without them the task fails.
            OldDataContext oldContext = modelInfo.getOldDataContext("epm_dimension");
            if( null == oldContext || CollectionUtils.isEmpty(oldContext.getOldData()) ){
                // 如果出现这种问题，只能说明有东西，我们没处理好
                throw new KDBizException("get old dimension data error !");
            }

            Long busModelId = modelInfo.getDefaultBusModel().getId();

            DynamicObject object = BusinessDataServiceHelper.newDynamicObject(NewMeta);
            object.set("model_id", modelId);//所属模型
            // The old boolean status becomes the string "1" for enabled and "0" otherwise.
            object.set("enable", oldDataShareObject.getBoolean("status") ? "1" :"0" );//是否启用
            object.set("number", oldDataShareObject.getString("number"));//编码
            object.set("name", oldDataShareObject.getString("name"));//名称
            object.set("bill_id", oldDataShareObject.getString("bill.id"));//来源单据
            object.set("field", oldDataShareObject.getString("field"));//维度字段名
            object.set("fieldnumber", oldDataShareObject.getString("fieldnumber"));//来源字段编码
            object.set("cloud_id", oldDataShareObject.getString("cloud.id"));//云类型
            object.set("app_id", oldDataShareObject.getString("app.id"));//所属业务系统
            object.set("creator",  UserUtils.getUserId());//创建人
            object.set("createtime", TimeServiceHelper.now());//创建时间
            object.set("bizmodel_id", busModelId);//业务模型
            object.set("filternonedata", 0);//是否过滤无数据
            // Also sets dimension_id on the new record; the returned number selects the range
            // handling below.
            String dimNumber = this.setNewDimId(modelInfo, object, oldDataShareObject, oldContext.getOldData());

            if( dimNumber.equals(SysDimensionEnum.Scenario.getNumber()) ){
                // 目前该维度不要
                continue;
            }

            if( dimNumber.equals(SysDimensionEnum.Process.getNumber()) ){
                // 目前该维度不要
                continue;
            }

            // Stored twice: once as JSON on the header and once as one dimentity row per range
            // entry.
            List<Map<String, Object>> newDimRangeData = dealDimRangeJsonData(oldDataShareObject, modelInfo, dimNumber);
            object.set("dimensionrangejson", SerializationUtils.toJsonString(newDimRangeData));//维度成员列表

            DynamicObjectCollection newEntryEntity = object.getDynamicObjectCollection("dimentity");
            if(CollectionUtils.isNotEmpty(newDimRangeData)){
                for (Map<String, Object> map : newDimRangeData) {
                    final DynamicObject newSubEntry = newEntryEntity.addNew();
                    newSubEntry.set("memberid", IDUtils.toLong(map.get("id")));
                    newSubEntry.set("membernumber", map.get("number"));
                    newSubEntry.set("membername", map.get("name"));
                    // Every entry row gets the same fixed range value; the member id and view id
                    // come from the map built by addNewDimRangeData.
                    newSubEntry.set("memberrange", "10");
                    newSubEntry.set("memberviewid", IDUtils.toLong(map.get("view")));
                }
            }

            newDataShareObjects.add(object);
        }
        return newDataShareObjects;
    }


    /**
     * Parses the old JSON range list and rebuilds it for the new model. Period entries expand to
     * one entry per year member, Year entries have their id replaced by the new budget-period
     * member id, and all other entries keep their values.
     */
    private List<Map<String, Object>> dealDimRangeJsonData(DynamicObject oldDataShareObject, ModelContext modelInfo, String dimNumber) {
        List<Map<String, Object>> newDimRangeData = new ArrayList<>(10);

        String dimRangeJsonData = oldDataShareObject.getString("dimensionrangejson_tag");
        List<Map<String, Object>> dimDatas = SerializationUtils.fromJsonString(dimRangeJsonData, List.class);

        for (Map<String, Object> dimRange : dimDatas) {
            // String.valueOf turns a missing id, parent or scope into the text "null", not a null
            // value.
            String id = String.valueOf( dimRange.get("id") );
            String number = (String) dimRange.get("number");
            String name = (String) dimRange.get("name");
            String parent = String.valueOf( dimRange.get("parent") );
            String scope = String.valueOf( dimRange.get("scope") );

            if( SysDimensionEnum.Period.getNumber().equals(dimNumber) ){
                dealPeriodDimRangeData(modelInfo, newDimRangeData, number, parent, scope);
            } else {
                if (SysDimensionEnum.Year.getNumber().equals(dimNumber)) {
                    // The reference data maps an old Year member id to its new budget-period
                    // Member; a missing mapping is logged and stops the upgrade.
                    Object member = modelInfo.getRefDelDataObject(DelRefKeyEnum.BUDGET_PERIOD, id);
                    if (member == null) {
                        this.addLogInfo("DimDataShareUpgradesTask.dealDimRangeJsonData getBudgetPeriodMember error!" + id);
                        throw new KDBizException("getBudgetPeriodMember error !");
                    }
                    id = ((Member) member).getId().toString();
                }

                this.addNewDimRangeData(newDimRangeData, id, number, name, parent, scope);
            }
        }
        return newDimRangeData;
    }

    /**
     * 处理期间维度数据
     *
     * 老的期间成员编码形如 前缀_后缀，
     * 新的编码为 各年度成员编码 + "." + 后缀，
     * 所以这里按每个年度成员拼接后再匹配
     */
    private void dealPeriodDimRangeData(ModelContext modelInfo, List<Map<String, Object>> newDimRangeData, String number, String parent, String scope) {

        Model modelCache = modelInfo.getModelCache();
        final Dimension dimension = modelCache.getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
        // Members on level 2 of the budget-period dimension are used as the year members.
        List<Member> yearMembers = dimension.getAllMembersOnSameLevel(2);
        for (Member yearMember : yearMembers) {

            // For example, with year members Y1 and Y2 and an old period number Q_03, this looks
            // up Y1.03 and then Y2.03. A number without an underscore throws an index exception
            // here.
            final String newPeriodMemNumber = yearMember.getNumber() + "." + number.split("_")[1];

            // Any lookup that fails stops the whole upgrade after logging the composed number and
            // the year member.
            Member newPeriodMember = dimension.getMember(0L, newPeriodMemNumber);
            if( newPeriodMember == null ){
                this.addLogInfo("DimDataShareUpgradesTask.dealDimRangeJsonData getNewPeriodMember error!"
                        + " newPeriodMemNumber:" + newPeriodMemNumber + "  yearMember:" + SerializationUtils.toJsonString(yearMember) );
                throw new KDBizException("getNewPeriodMember error !");
            }
            String id = newPeriodMember.getId().toString();

            this.addNewDimRangeData(newDimRangeData, id, newPeriodMember.getNumber(), newPeriodMember.getName(), parent, scope);
        }
    }

    /**
     * The map is added to the list before it is filled, so the entry keeps its position in input
     * order.
     */
    private void addNewDimRangeData(List<Map<String, Object>> newDimRangeData, String id, String number, String name, String parent, String scope) {
        // Each call runs a separate query, so one query per range entry.
        String viewId = this.getViewId(id);

        Map<String, Object> data = new HashMap<>(16);
        newDimRangeData.add( data );
        data.put("id", id );
        data.put("name", name );
        data.put("number", number );
        data.put("parent", parent );
        data.put("scope", scope );
        data.put("view", viewId );
    }

    /**
     * Looks up an eb_viewmember whose own id equals the given member id and returns its view id as
     * text, or "0" when none exists.
     */
    private String getViewId(String id){
        String viewId = "0";

        QFilter filter = new QFilter("id", "=", IDUtils.toLong(id));
        DynamicObject viewMember = BusinessDataServiceHelper.loadSingle("eb_viewmember", "id,view,memberid", filter.toArray());
        if( null != viewMember ){
            viewId = viewMember.getDynamicObject("view").getString("id");
        }
        return viewId;
    }


    /**
     * Compares the old record's dimension id with the old Year, Period, Scenario and Process ids.
     * Year and Period both map to the budget-period dimension; Scenario and Process return their
     * number without setting dimension_id, because the caller drops them. Other dimensions keep
     * their id and number.
     */
    private String setNewDimId(ModelContext modelInfo ,DynamicObject newDataShareObject, DynamicObject oldDataShareObject,
                               List<DynamicObject> oldDimData){

        long dimension = oldDataShareObject.getLong("dimension_id" );

        final long oldPeriodDimId = this.getOldPeriodDimId(oldDimData);
        final Long oldYearDimId = this.getOldYearDimId(oldDimData);
        final Long oldProcessDimId = this.getOldProcessDimId(oldDimData);
        final Long oldScenarioDimId = this.getOldScenarioDimId(oldDimData);

        final Dimension budgetPeriodDim = modelInfo.getModelCache().getDimension(SysDimensionEnum.BudgetPeriod.getNumber());

        // The Year check comes before Period. If a lookup found no row it returns 0, which matches
        // only a record whose dimension id is also 0.
        if( dimension == oldYearDimId ){
            newDataShareObject.set("dimension_id", budgetPeriodDim.getId() );
            return "Year";
        }

        if( dimension == oldPeriodDimId ){
            newDataShareObject.set("dimension_id", budgetPeriodDim.getId() );
            return "Period";
        }

        if( dimension == oldScenarioDimId ){
            return SysDimensionEnum.Scenario.getNumber();
        }

        if( dimension == oldProcessDimId ){
            return SysDimensionEnum.Process.getNumber();
        }

        newDataShareObject.set("dimension_id", dimension );
        return oldDataShareObject.getString("dimension.number");
    }

    /**
     * Each getter returns the id of the first old dimension row with the matching number, or 0
     * when no row has that number.
     */
    private Long getOldPeriodDimId(List<DynamicObject> oldDimData){
        for (DynamicObject oldDatum : oldDimData) {
            if( "Period".equals(oldDatum.getString("number"))){
                return oldDatum.getLong("id");
            }
        }
        return 0L;
    }
    private Long getOldYearDimId(List<DynamicObject> oldDimData){
        for (DynamicObject oldDatum : oldDimData) {
            if( "Year".equals(oldDatum.getString("number"))){
                return oldDatum.getLong("id");
            }
        }
        return 0L;
    }

    private Long getOldScenarioDimId(List<DynamicObject> oldDimData){
        for (DynamicObject oldDatum : oldDimData) {
            if( SysDimensionEnum.Scenario.getNumber().equals(oldDatum.getString("number"))){
                return oldDatum.getLong("id");
            }
        }
        return 0L;
    }
    private Long getOldProcessDimId(List<DynamicObject> oldDimData){
        for (DynamicObject oldDatum : oldDimData) {
            if( SysDimensionEnum.Process.getNumber().equals(oldDatum.getString("number"))){
                return oldDatum.getLong("id");
            }
        }
        return 0L;
    }


    @Override
    public void rollBack() {
        UpgradesContext context = this.getGlobalContext();
        List<Long> toUpModelIds = context.getToUpModelIds();

        final UpgradesTaskUtil inst = UpgradesTaskUtil.getInstance();

        final String filterParam = new QFilter("fmodel", "in", toUpModelIds).toString();

        // Rollback removes the new records for the models first, then restores the old data.
        DeleteServiceHelper.delete(NewMeta, new QFilter("model", "in", toUpModelIds).toArray());

        // The main table must be restored before getSubRelIds runs, because that query reads the
        // old entity, whose rows execute deleted.
        inst.reCoverFromBak(Old_Main_Table, filterParam);


        final List<Long> subRelIds = this.getSubRelIds(toUpModelIds);
        if( subRelIds.size() > 0 ){
            inst.reCoverFromBak(Old_Sub_Table, subRelIds, "fid");
        }

        // Only the new entity's cache is cleared here.
        inst.clearDataEntityCache(NewMeta);
    }

    @Override
    public void release() {
    }

    @Override
    public void loadData() {

    }


    /**
     * A comma-separated field list shared by the load in execute and by delOldData, which splits
     * it and drops model.
     */
    private String getOldDataShareSelectField(){
        return "model,number,bill,field,fieldnumber,status,cloud,app,dimensionrangejson_tag,dimension";
    }
}
