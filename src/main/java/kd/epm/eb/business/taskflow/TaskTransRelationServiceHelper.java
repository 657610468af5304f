/*
 * Converts task transfer relation records between stored form data and TaskTransRelation objects.
 * Reading loads records from the cache by id and maps each entry row to a detail holding the org
 * ids of its input and output multi-select columns. Saving builds fresh records with the given ids
 * and writes them all in one save call. Each detail's row number is its position in the entry
 * collection, which matches the order in which saving adds rows.
 */
package kd.epm.eb.business.taskflow;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.taskflow.TaskTransRelation;
import kd.epm.eb.common.taskflow.TaskTransRelationDetail;
import kd.epm.eb.common.utils.CollectionUtils;

public class TaskTransRelationServiceHelper {
    /**
     * 获取任务流程转交关系对象映射
     */
    public static Map<Long, TaskTransRelation> getTaskTransRelationMap(Collection<Long> transRelationIds) {
        // An empty id collection returns an empty map before any cache load.
        if (transRelationIds.isEmpty()) {
            return Maps.newHashMap();
        }

        Map<Object, DynamicObject> relationMap = BusinessDataServiceHelper.loadFromCache(transRelationIds.toArray(),
                EntityMetadataCache.getDataEntityType("eb_tasktransrel"));
        // An empty cache result also returns an empty map.
        if (CollectionUtils.isEmpty(relationMap)) {
            return Maps.newHashMap();
        }

        // The map is keyed by each loaded record's id and sized to the number of loaded records.
        Map<Long, TaskTransRelation> taskTransRelationMap = new HashMap<>(relationMap.size());
        for (DynamicObject relation : relationMap.values()) {
            Long pkId = relation.getLong("id");

            TaskTransRelation taskTransRelation = new TaskTransRelation();
            taskTransRelation.setId(pkId);
            taskTransRelation.setNumber(relation.getString("number"));
            taskTransRelation.setName(relation.getString("name"));

            DynamicObjectCollection rowList = relation.getDynamicObjectCollection("entryentity");
            List<TaskTransRelationDetail> detailList = new ArrayList<>(rowList.size());
            for (int i = 0; i < rowList.size(); i++) {
                DynamicObject row = rowList.get(i);

                // The sets drop duplicate org ids within a row's column and do not keep their
                // order.
                Set<Long> inputOrgIds = new HashSet<>(16);
                DynamicObjectCollection inputOrgList = row.getDynamicObjectCollection("taskinput");
                for (DynamicObject inputOrg : inputOrgList) {
                    Long orgId = inputOrg.getLong("fbasedataid_id");
                    inputOrgIds.add(orgId);
                }

                Set<Long> outOrgIds = new HashSet<>(16);
                DynamicObjectCollection outputOrgList = row.getDynamicObjectCollection("taskoutput");
                for (DynamicObject outputOrg : outputOrgList) {
                    Long orgId = outputOrg.getLong("fbasedataid_id");
                    outOrgIds.add(orgId);
                }

                TaskTransRelationDetail detail = new TaskTransRelationDetail();
                // The row index i is the position in entryentity, starting at 0.
                detail.setRow(i);
                detail.setName(row.getString("showname"));
                detail.setInputOrgIds(inputOrgIds);
                detail.setOutputOrgIds(outOrgIds);

                detailList.add(detail);
            }

            taskTransRelation.setDetailList(detailList);

            taskTransRelationMap.put(pkId, taskTransRelation);
        }

        return taskTransRelationMap;
    }

    /**
     * 保存任务 流程转交关系
     */
    public static void saveTransRelations(List<TaskTransRelation> relationList) {
        // An empty list returns without calling save.
        if (relationList.isEmpty()) {
            return;
        }

        // All records are collected first so that a single save call writes the whole batch.
        List<DynamicObject> objects = new ArrayList<>(10);
        for (TaskTransRelation relation : relationList) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_tasktransrel");
            object.set("id", relation.getId());
            object.set("number", relation.getNumber());
            object.set("name", relation.getName());
            object.set("model", relation.getModelId());
            object.set("orgviewid", relation.getOrgViewId());

            List<TaskTransRelationDetail> detailList = relation.getDetailList();
            // Entry rows are added only when the detail list has items.
            if (CollectionUtils.isNotEmpty(detailList)) {
                DynamicObjectCollection entryColl = object.getDynamicObjectCollection("entryentity");

                for (TaskTransRelationDetail detail : detailList) {
                    DynamicObject entry = entryColl.addNew();
                    entry.set("showname", detail.getName());

                    DynamicObjectCollection taskInputColl = entry.getDynamicObjectCollection("taskinput");
                    Set<Long> inputOrgIds = detail.getInputOrgIds();
                    // Each org id becomes one row of the multi-select column under fbasedataid_id,
                    // the same field the loader reads.
                    for (Long inputOrgId : inputOrgIds) {
                        DynamicObject taskInput = taskInputColl.addNew();
                        taskInput.set("fbasedataid_id", inputOrgId);
                    }

                    DynamicObjectCollection taskOutputColl = entry.getDynamicObjectCollection("taskoutput");
                    Set<Long> outputOrgIds = detail.getOutputOrgIds();
                    for (Long outputOrgId : outputOrgIds) {
                        DynamicObject taskOutput = taskOutputColl.addNew();
                        taskOutput.set("fbasedataid_id", outputOrgId);
                    }

                    // remark is written here, while the loader fills only a detail's name, row and
                    // org ids.
                    entry.set("remark", detail.getRemark());
                }
            }
            objects.add(object);
        }

        SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
    }
}
