/*
 * For each model being upgraded, this task moves the change-type member DataIntegration under
 * ActualChanges. If cube data exists under both members, it also adds a copy numbered
 * DataIntegration_1. backData saves the two member rows from the member tree table before any
 * change is made. execute loads those members, groups them by model, edits them and saves them all
 * in one batch. rollBack restores the rows from that backup, using a filter that also covers the
 * added copy, and then clears the member entity cache.
 */
package kd.epm.eb.business.ebupgrades.tasks.DimMemberUpgradesTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.ebupgrades.context.ModelContext;
import kd.epm.eb.business.ebupgrades.context.UpgradesContext;
import kd.epm.eb.business.ebupgrades.tasks.AbstractChildUpgradesTask;
import kd.epm.eb.business.ebupgrades.utils.UpgradesTaskUtil;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.EbShrekOlapServiceHelper;

public class ChangeTypeUpgradesTask extends AbstractChildUpgradesTask {

    @Override
    public void backData() {
        UpgradesContext context = getGlobalContext();
        List<Long> toUpModelIds = context.getToUpModelIds();
        QFilter qFilter = new QFilter("fmodelid", "in", toUpModelIds);
        // This filter uses the table's column names (fmodelid, fnumber) because backupsData is
        // given the table name rather than the entity; execute filters by the entity properties
        // instead.
        qFilter.and("fnumber", "in", Arrays.asList("ActualChanges","DataIntegration"));
        UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();
        instance.backupsData(SysDimensionEnum.ChangeType.getMemberTreetable(), qFilter.toString());
    }

    @Override
    public void execute() {
        UpgradesContext context = getGlobalContext();
        List<Long> toUpModelIds = context.getToUpModelIds();

        QFilter qFilter = new QFilter("model", "in", toUpModelIds);
        qFilter.and("number", "in", Arrays.asList("ActualChanges","DataIntegration"));
        List<Object> idList = CentralAppBillService.getInstance().getIdList(qFilter, SysDimensionEnum.ChangeType.getMemberTreemodel(), null);

        //查询待升级模型下的实际变动和数据集成成员
        DynamicObject[] changeTypes = BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType(SysDimensionEnum.ChangeType.getMemberTreemodel()));
        // The task stops only when no member is found for any model. A model that has no rows
        // simply does not appear in the grouped map.
        if (changeTypes.length == 0) {
            throw new KDBizException(ResManager.loadKDString("变动类型成员信息获取失败。", "ChangeTypeUpgradesTask_0", "epm-eb-formplugin"));
        }
        //将变动类型转换成 model在key，变动类型在value
        Map<Long, Map<String, DynamicObject>> changeTypeMap = convertToModelMap(changeTypes);

        List<DynamicObject> saveChangeTypes = new ArrayList<>(16);
        //遍历每个模型下的集成类型和实际变动
        for (Map.Entry<Long, Map<String, DynamicObject>> changeTypeEntry : changeTypeMap.entrySet()) {
            Long modelId = changeTypeEntry.getKey();
            Map<String, DynamicObject> changeTypeNumberMap = changeTypeEntry.getValue();
            ModelContext modelInfo = context.getModelInfo(modelId);
            DynamicObject dataIntegration = changeTypeNumberMap.get("DataIntegration");
            DynamicObject actualChanges = changeTypeNumberMap.get("ActualChanges");
            //数据集成和实际变动两个成员都有数据时,增加预占位成员
            if (EbShrekOlapServiceHelper.existCubeData(modelInfo.getModelCache(), SysDimensionEnum.ChangeType.getNumber(), new HashSet<>(Collections.singleton("DataIntegration")))
                    && EbShrekOlapServiceHelper.existCubeData(modelInfo.getModelCache(), SysDimensionEnum.ChangeType.getNumber(), new HashSet<>(Collections.singleton("ActualChanges")))) {
                // The copy is built before the original is reparented below, so its name and
                // longnumber get the "_1" suffix on the original's values.
                DynamicObject dataIntegrationCopy = BusinessDataServiceHelper.newDynamicObject(SysDimensionEnum.ChangeType.getMemberTreemodel());
                DynamicObjectUtils.copy(dataIntegration, dataIntegrationCopy);
                dataIntegrationCopy.set("number","DataIntegration_1");
                dataIntegrationCopy.set("name",dataIntegration.getString("name") + "_1");
                dataIntegrationCopy.set("longnumber",dataIntegration.getString("longnumber") + "_1");
                saveChangeTypes.add(dataIntegrationCopy);
            }
            //设置变动类型的parent
            putMemberToChild(dataIntegration, actualChanges);
            saveChangeTypes.add(dataIntegration);
            saveChangeTypes.add(actualChanges);
        }
        // The edited members of all models are written in a single save after the loop, so nothing
        // is saved if the loop throws.
        SaveServiceHelper.save(saveChangeTypes.toArray(new DynamicObject[0]));
    }

    /**
     * Members are grouped by model id and then by number. If a model has two members with the same
     * number, the one loaded last is kept.
     */
    private Map<Long, Map<String, DynamicObject>> convertToModelMap(DynamicObject[] changeTypes) {
        Map<Long, Map<String, DynamicObject>> modelMap = new HashMap<>(16);
        for (DynamicObject changeType : changeTypes) {
            Long modelId = changeType.getLong("model.id");
            Map<String, DynamicObject> changeTypeMap = modelMap.computeIfAbsent(modelId, k -> new HashMap<>(16));
            String number = changeType.getString("number");
            changeTypeMap.put(number, changeType);
        }
        return modelMap;
    }

    /**
     * Places child as the first child of parent and marks parent as no longer a leaf. Example: if
     * parent has level 2 and longnumber "A!ActualChanges", child gets level 3, dseq 1 and
     * longnumber "A!ActualChanges!DataIntegration", and its parent field is set to parent's id.
     */
    private void putMemberToChild(DynamicObject child, DynamicObject parent) {
        child.set("level", parent.getInt("level") + 1);
        child.set("dseq", 1);
        child.set("longnumber", parent.getString("longnumber") + "!" + child.getString("number"));
        child.set("parent", parent.getLong("id"));
        parent.set("isleaf", false);
    }


    @Override
    public void rollBack() {
        UpgradesContext context = getGlobalContext();
        List<Long> toUpModelIds = context.getToUpModelIds();
        QFilter qFilter = new QFilter("fmodelid", "in", toUpModelIds);
        // qf1 adds DataIntegration_1, so the copy made in execute falls within the restore. qf2
        // covers only the two numbers that were backed up.
        QFilter qf1 = new QFilter("fnumber", "in", Arrays.asList("ActualChanges","DataIntegration","DataIntegration_1"));
        QFilter qf2 = new QFilter("fnumber", "in", Arrays.asList("ActualChanges","DataIntegration"));
        UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();
        instance.rollDataFromBak(SysDimensionEnum.ChangeType.getMemberTreetable(),qf1.and(qFilter).toString(), qf2.and(qFilter).toString(),false);
        // The restore works at table level, so the member model's entity cache is cleared
        // afterwards.
        instance.clearDataEntityCache(SysDimensionEnum.ChangeType.getMemberTreemodel());
    }

    /**
     * loadData and release do nothing; this task keeps no state between calls.
     */
    @Override
    public void loadData() {

    }

    @Override
    public void release() {

    }
}
