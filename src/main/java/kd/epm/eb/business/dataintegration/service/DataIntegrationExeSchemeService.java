/*
 * Reads and writes execute-scheme records and walks the tree formed by their parent ids. Every
 * query goes through getExeScheme(QFilter), which orders rows by creation date and converts each
 * with translateObject. getCurExecuteSchemeCatLogAll collects a node together with all its
 * descendants. getCurBizModelDefaultFirstLeafExecuteScheme walks down from the first default node
 * to a leaf. Both first build a parent-to-children map from the queried rows.
 */
package kd.epm.eb.business.dataintegration.service;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationExeScheme;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.ExecuteSchemeNodeType;
import kd.epm.eb.common.utils.CollectionUtils;

public class DataIntegrationExeSchemeService {
    private DataIntegrationExeSchemeService(){}
    /**
     * The holder class delays creating the single instance until getInstance is first called.
     */
    private static class InnerClass{
        private final static DataIntegrationExeSchemeService instance = new DataIntegrationExeSchemeService();
    }
    public static DataIntegrationExeSchemeService getInstance(){return InnerClass.instance;}

    public void saveExecuteSchemes(List<DataIntegrationExeScheme> exeSchemes) {
        // A null or empty list saves nothing.
        if(CollectionUtils.isEmpty(exeSchemes)) return;

        List<DynamicObject> bizModelDefaultSchemes = new ArrayList<>(exeSchemes.size());
        for(DataIntegrationExeScheme exeScheme : exeSchemes){
            // Each scheme becomes a new object carrying the scheme's own id, and all of them are
            // saved in one call.
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_integraexecutescheme");
            object.set("id",exeScheme.getId());
            object.set("number",exeScheme.getNumber());
            // The name is wrapped in a LocaleString because the entity's name field is
            // multilingual.
            object.set("name",new LocaleString(exeScheme.getName()));
            object.set("type",exeScheme.getType().getVal());
            object.set("nodetype",exeScheme.getNodeType().getVal());
            object.set("parent",exeScheme.getParentId());
            object.set("bizmodel",exeScheme.getBizModelId());
            object.set("model",exeScheme.getModelId());
            bizModelDefaultSchemes.add(object);
        }
        SaveServiceHelper.save(bizModelDefaultSchemes.toArray(new DynamicObject[0]));
    }
    public List<DataIntegrationExeScheme> getExeScheme(Long modelId, DataIntegrationType type){
        QFilter qFilter = new QFilter("model","=",modelId);
        qFilter.and("type","=",type.getVal());
        return getExeScheme(qFilter);
    }
    public List<DataIntegrationExeScheme> getExeScheme(Long modelId,DataIntegrationType type,ExecuteSchemeNodeType nodeType){
        QFilter qFilter = new QFilter("model","=",modelId);
        qFilter.and("type","=",type.getVal());
        qFilter.and("nodetype","=",nodeType.getVal());
        return getExeScheme(qFilter);
    }
    public DataIntegrationExeScheme getExeScheme(Long id){
        QFilter qFilter = new QFilter("id","=",id);
        List<DataIntegrationExeScheme> exeSchemes = getExeScheme(qFilter);
        // Returns the first match, or null when no scheme has this id.
        if(CollectionUtils.isEmpty(exeSchemes)) return null;
        return exeSchemes.get(0);
    }
    public List<DataIntegrationExeScheme> getExeScheme(QFilter qFilter){
        // Sorting by createdate sets the order of the returned list, which the first-child descent
        // further down depends on.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_integraexecutescheme",
                "id,name,number,nodetype,parent,bizmodel,type,model", qFilter.toArray(),"createdate");
        // Returns an empty list rather than null, so callers can iterate without a check.
        if(CollectionUtils.isEmpty(dynamicObjects)) return new ArrayList<>(0);
        List<DataIntegrationExeScheme> exeSchemes = new ArrayList<>(dynamicObjects.size());
        for(DynamicObject dynamicObject : dynamicObjects){
            exeSchemes.add(translateObject(dynamicObject));
        }
        return exeSchemes;
    }
    /**
     * Reports whether another scheme in the same model and type already uses this name or number;
     * excluding selfId lets a scheme being edited keep its own value.
     */
    public boolean existExecuteScheme(Long modelId,DataIntegrationType type,String numberOrName,boolean isName,Long selfId){
        QFilter qFilter = new QFilter("model","=", modelId).and("type","=",type.getVal());
        qFilter.and((isName? "name":"number"),"=",numberOrName);
        qFilter.and("id","!=",selfId);
        return QueryServiceHelper.exists("eb_integraexecutescheme",qFilter.toArray());
    }
    /**
     * Returns executeSchemeId plus every descendant, found by depth-first search over a
     * parent-to-children map. With 1->{2,3} and 3->{4}, starting at 1 gives {1,2,3,4}. The start
     * id is included even when no scheme has it.
     */
    public Set<Long> getCurExecuteSchemeCatLogAll(Long modelId, DataIntegrationType type, Long executeSchemeId){
        List<DataIntegrationExeScheme> exeSchemes = getExeScheme(modelId, type);
        Map<Long, Set<Long>> parentToChildMap = new HashMap<>(16);

        for(DataIntegrationExeScheme exeScheme : exeSchemes){
            // Top-level schemes are grouped under their own parent value, so each parent id
            // collects the ids of its direct children.
            Set<Long> childIds = parentToChildMap.computeIfAbsent(exeScheme.getParentId(), e -> new HashSet<>(16));
            childIds.add(exeScheme.getId());
        }

        Set<Long> allIds = new HashSet<>(16);
        allIds.add(executeSchemeId);
        Deque<Long> stack = new ArrayDeque<>(16);
        stack.push(executeSchemeId);
        while(!stack.isEmpty()){
            Long currentId = stack.pop();
            Set<Long> ids = parentToChildMap.get(currentId);
            if(CollectionUtils.isNotEmpty(ids)){
                allIds.addAll(ids);
                for(Long id : ids){
                    stack.push(id);
                }
            }
        }
        return allIds;
    }

    public Long getCurBizModelDefaultFirstLeafExecuteScheme(Long bizModelId, DataIntegrationType dataIntegrationType) {
        QFilter qFilter = new QFilter("bizmodel","=",bizModelId);
        qFilter.and("type","=",dataIntegrationType.getVal());
        List<DataIntegrationExeScheme> exeSchemes = getExeScheme(qFilter);
        // Returns 0 instead of null both when no schemes exist and when none of them is a default
        // node.
        if(CollectionUtils.isEmpty(exeSchemes)) return 0L;
        Map<Long, List<Long>> parentToChildMap = new HashMap<>(16);
        for(DataIntegrationExeScheme exeScheme : exeSchemes){
            // Child lists keep creation order, so get(0) below is the earliest-created child.
            List<Long> childIds = parentToChildMap.computeIfAbsent(exeScheme.getParentId(), e -> new ArrayList<>(10));
            childIds.add(exeScheme.getId());
        }
        // The descent starts from the first DEFAULT node in creation order.
        Optional<DataIntegrationExeScheme> first = exeSchemes.stream().filter(e -> ExecuteSchemeNodeType.DEFAULT == e.getNodeType()).findFirst();
        if(first.isPresent()){
            // 从默认节点开始，逐层取第一个子节点，直到叶子节点
            Long firstLeafId = first.get().getId();
            // With default node 10 having children [11,12] and 11 having child [13], the loop goes
            // 10 -> 11 -> 13 and stops because 13 has no children.
            while(parentToChildMap.get(firstLeafId) != null){
                firstLeafId = parentToChildMap.get(firstLeafId).get(0);
            }
            return firstLeafId;
        }
        return 0L;
    }

    /**
     * Turns the stored nodetype and type strings back into their enums through getTypeByVal; the
     * other columns are copied as they are.
     */
    private DataIntegrationExeScheme translateObject(DynamicObject dynamicObject) {
        Long id = dynamicObject.getLong("id");
        String number =  dynamicObject.getString("number");
        String name = dynamicObject.getString("name");
        ExecuteSchemeNodeType nodeType = ExecuteSchemeNodeType.getTypeByVal(dynamicObject.getString("nodetype"));
        Long parent = dynamicObject.getLong("parent");
        Long bizModel = dynamicObject.getLong("bizmodel");
        Long modelId = dynamicObject.getLong("model");
        DataIntegrationType type = DataIntegrationType.getTypeByVal(dynamicObject.getString("type"));
        return new DataIntegrationExeScheme(id,number,name,type,nodeType,parent,modelId,bizModel);
    }
}
