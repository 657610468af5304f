/*
 * Persists and queries flow node instances and the per-node status counters kept beside them, in
 * two tables reached through the epm database route. Instance rows record one referenced object at
 * one node of one flow instance, with a PRE, ING or END status. Status rows hold, for each flow
 * instance and node key, counts of instances not started, in progress and ended, plus an overall
 * node status. updateStatus ties the two tables together in one transaction: it writes new
 * instance statuses, adds the counter deltas, then recomputes each node's status from its
 * counters. The remaining methods insert, read, group or delete rows, building SQL with the
 * select, update and delete builders.
 */
package kd.epm.eb.business.bizflow.util;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.bizflow.pojo.InstanceStatus;
import kd.epm.eb.business.bizflow.pojo.NodeInstance;
import kd.epm.eb.business.bizflow.pojo.NodeStatusObj;
import kd.epm.eb.business.db.DelSqlBuilder;
import kd.epm.eb.business.db.SelSqlBuilder;
import kd.epm.eb.business.db.UpdateSqlBuilder;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.Counter;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.UserUtils;

public class NodeInstanceUtil {

    private static final String NodeInsTable = "t_eb_flownodeinstance";
    private static final String NI_id_K = "fid";
    private static final String NI_flowInsId_K = "fflowid";
    private static final String NI_status_K = "fstatus";
    private static final String NI_createDate_K = "fcreatedate";
    private static final String NI_creator_K = "fcreator";
    private static final String NI_modifyDate_K = "fmodifydate";
    private static final String NI_modifier_K = "fmodifier";
    private static final String NI_nodeKey_K = "fcurrentnode";
    private static final String NI_refObj_K = "fsource";
    private static final String NI_dimMember_K = "fdimmember";

    private static final String NodeStatusTable = "t_eb_flownodeinsstatus";
    private static final String NS_id_K = "fid";
    private static final String NS_flowInsId_K = "fflowid";
    private static final String NS_status_K = "fstatus";
    private static final String NS_nodeKey_K = "fnodekey";
    private static final String NS_notStartInsSum_K = "fnotstartinssum";
    private static final String NS_ingInsSum_K = "finginssum";
    private static final String NS_endInsSum_K = "fendinssum";
    private static final String NS_modifyDate_K = "fmodifydate";
    private static final String NS_modifier_K = "fmodifier";

    /**
     * Values bind by position, so NodeInstance.toArray() must yield exactly these ten values in
     * this column order, with the id first.
     */
    private static final String insertNISql = "insert into t_eb_flownodeinstance (fid,fflowid,fstatus,fcreatedate,fcreator,fmodifydate,fmodifier,fcurrentnode,fsource,fdimmember)"+
            "values(?,?,?,?,?,?,?,?,?,?)";

    private static final String insertNSSql = "insert into t_eb_flownodeinsstatus(fid,fflowid,fstatus,fnodekey,fnotstartinssum,finginssum,fendinssum,fmodifydate,fmodifier) "+
            "values(?,?,?,?,?,?,?,?,?)";

    /**
     * Adds signed deltas to the stored counters instead of overwriting them, so callers pass
     * differences, which may be negative; only the row matching both flow id and node key changes.
     */
    private static final String updateStatusSumSql = "update t_eb_flownodeinsstatus set "+
                "fnotstartinssum = fnotstartinssum + ?,finginssum = finginssum + ?,fendinssum = fendinssum + ?,fmodifier = ?,fmodifydate = ? "+
            "where fflowid = ? and fnodekey = ?";

    /**
     * Executed once per parameter row, each row holding a flow instance id and a node key.
     */
    private static final String delNodeInsBatSql = "delete from  t_eb_flownodeinstance where fflowid = ? and fcurrentnode = ?";


    /**
     * Status filter is null, so instances of any status are returned.
     */
    public static List<NodeInstance> getInsByTarObj(Long targetObj) {
        return getInsByTarObjs(Collections.singletonList(targetObj),null);
    }

    /**
     * A null targetStatus leaves out the status filter and returns every instance whose source
     * column is in targetObjIds.
     */
    public static List<NodeInstance> getInsByTarObjs(Collection<Long> targetObjIds,InstanceStatus targetStatus) {

        List<NodeInstance> result = new ArrayList<>(16);

        SelSqlBuilder selSqlBuilder = getNInsSelSqlBuilder();
        selSqlBuilder.addFieldKeys(NI_id_K,NI_flowInsId_K,NI_status_K,NI_creator_K,NI_createDate_K,
                NI_modifyDate_K,NI_modifier_K, NI_nodeKey_K,NI_refObj_K,NI_dimMember_K);
        selSqlBuilder.addInFilter(NI_refObj_K,targetObjIds);
        if(targetStatus != null){
            selSqlBuilder.addEqualsFilter(NI_status_K,targetStatus.name());
        }

        CommonServiceHelper.queryDataSetByDB("getInsByTarObjs",selSqlBuilder.buildSql(),rowData -> result.add(toNodeIns(rowData)));

        return result;
    }

    /**
     * Only END and ING targets are written, with one update per status; instances whose new status
     * is PRE or null are skipped here.
     */
    public static void updateInstanceStatus(List<NodeInstance> nodeInstanceList){

        List<Long> ingNodeInsList = new LinkedList<>();
        List<Long> endNodeInsList = new LinkedList<>();

        for(NodeInstance nodeInstance : nodeInstanceList){
            if(nodeInstance.getNewStatus() == InstanceStatus.END){
                endNodeInsList.add(nodeInstance.getId());
            }else if(nodeInstance.getNewStatus() == InstanceStatus.ING){
                ingNodeInsList.add(nodeInstance.getId());
            }
        }

        updateInsStatusById(ingNodeInsList,InstanceStatus.ING);
        updateInsStatusById(endNodeInsList,InstanceStatus.END);
    }

    /**
     * An empty id list issues no SQL; otherwise one statement sets status, modifier and modify
     * time on every listed row.
     */
    public static void updateInsStatusById(List<Long> nodInsIds,InstanceStatus targetStatus){

        if(nodInsIds.size()>0){

            UpdateSqlBuilder sqlBuilder = getNInsUpSqlBuilder();

            sqlBuilder.addUpdate(NI_status_K,targetStatus.name());

            sqlBuilder.addUpdate(NI_modifier_K, UserUtils.getUserId());
            sqlBuilder.addUpdate(NI_modifyDate_K, TimeServiceHelper.now());

            sqlBuilder.addInFilter(NI_id_K,nodInsIds);

            CommonServiceHelper.executeEpmDB(sqlBuilder.buildSql());
        }

    }

    /**
     * Fills in each instance before insert: a fresh id from one bulk id request, PRE status, the
     * current user and the current time as defaults when unset, and always the current user and
     * time as the update stamp. The instances themselves are changed, so callers see the assigned
     * ids afterwards.
     */
    public static void addNodeInstances(Collection<NodeInstance> nodeInstances){

        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();

        int seq = 0;
        // Ids are requested once for the whole batch and handed out in iteration order through
        // seq.
        long[] ids = GlobalIdUtil.genGlobalLongIds(nodeInstances.size());

        List<Object[]> allValues = new ArrayList<>(nodeInstances.size());
        for(NodeInstance instance : nodeInstances){
            instance.setId(ids[seq++]);
            if(instance.getStatus() == null) {
                instance.setStatus(InstanceStatus.PRE);
            }
            if(instance.getStartUser() == null) {
                instance.setStartUser(userId);
            }
            if(instance.getBeginTime() == null) {
                instance.setBeginTime(now);
            }
            instance.setUpdateUser(userId);
            instance.setUpdateTime(now);
            allValues.add(instance.toArray());
        }

        DB.executeBatch(BgFormConstant.DBROUTE,insertNISql,allValues);
    }

    /**
     * Counts status rows of this flow instance that are END and whose node key is listed, and is
     * true only when that count equals the number of keys. For keys {A, B} with only A ended, one
     * row matches and the result is false; a key given twice raises the size above any possible
     * count.
     */
    public static boolean checkNodeAllComplete(Long flowInsId,Collection<String> nodeKeys){


        SelSqlBuilder sqlBuilder = getNStatusSelSqlBuilder();
        sqlBuilder.addFieldKeys(NS_id_K);
        sqlBuilder.addEqualsFilter(NS_flowInsId_K,flowInsId);
        sqlBuilder.addEqualsFilter(NS_status_K,InstanceStatus.END.name());
        sqlBuilder.addInFilter(NS_nodeKey_K,nodeKeys);

        Counter counter = new Counter();
        CommonServiceHelper.queryDataSetByDB("checkNodeComplete",sqlBuilder.buildSql(),row -> counter.addOne());

        return nodeKeys.size() == counter.getSize();



    }

    /**
     * A null list does nothing. Only instances of the given flow instance and target node are
     * kept, and nothing runs when none match.
     */
    public static void updateStatus (List<NodeInstance> refNodeInstance,Long flowInsId,String targetNode){

        if(refNodeInstance == null){
            return;
        }

        List<NodeInstance> _refNodeInstance = new LinkedList<>();
        for(NodeInstance nodeInstance : refNodeInstance){
            if(nodeInstance.getFlowInstanceId().equals(flowInsId)&&
                    targetNode.equals(nodeInstance.getNodeKey())){
                _refNodeInstance.add(nodeInstance);
            }
        }

        if(_refNodeInstance.size()>0){

            // Instance statuses and the counter deltas are written in one transaction, so a
            // failure in either marks the whole unit for rollback before the exception is
            // rethrown.
            try(
                    TXHandle txHandle = TX.required("updateNodeStatus");
            ){
                try {

                    // Instance rows are written first; updateSingleNodeStatus then reads each
                    // instance's old status and new status from the objects, which the instance
                    // update leaves unchanged.
                    updateInstanceStatus(_refNodeInstance);
                    updateSingleNodeStatus(_refNodeInstance,flowInsId,targetNode);

                }catch (Exception e){
                    txHandle.markRollback();
                    throw e;
                }
            }

        }

    }

    /**
     * Takes flow instance id to node key to status object; each object is stamped with both keys,
     * the current user and time, and PRE when it has no status, then converted to an insert row.
     */
    public static void addNodeStatusRecord(Map<Long, Map<String, NodeStatusObj>> newRecordsMap){
        if(newRecordsMap.isEmpty()){
            return;
        }
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        List<Object[]> paramVal = new LinkedList<>();
        newRecordsMap.forEach((flowInsId,statusObjMap) -> {
            statusObjMap.forEach((nodeKey,statusObj) -> {
                statusObj.setModifier(userId);
                statusObj.setModifyDate(now);
                statusObj.setFlowInsId(flowInsId);
                statusObj.setNodeKey(nodeKey);
                if(statusObj.getStatus() == null) {
                    statusObj.setStatus(InstanceStatus.PRE);
                }
                paramVal.add(statusObj.toArrays());
            });
        });

        // Ids are assigned after the nested maps are flattened, because only then is the row count
        // known; slot 0 of each array is the fid column of insertNSSql.
        int seq = 0;
        long[] ids = GlobalIdUtil.genGlobalLongIds(paramVal.size());
        for(Object[] values : paramVal){
            values[0] = ids[seq++];
        }

        DB.executeBatch(BgFormConstant.DBROUTE,insertNSSql,paramVal);

    }

    /**
     * Turns each instance's change from old to new status into counter deltas, applies them to the
     * node's status row, then recomputes that node's overall status. Unchanged instances are
     * skipped.
     */
    private static void updateSingleNodeStatus(List<NodeInstance> refNodeInstance,Long flowInsId,String currentNodeKey){

        int subPreSum = 0;
        int subIngSum = 0;
        int subEndSum = 0;

        for(NodeInstance nodeInstance : refNodeInstance){

            if(nodeInstance.getStatus() == nodeInstance.getNewStatus()){
                continue;
            }

            // Moving to ING takes one from ended when the old status was END, otherwise from not
            // started, which also covers a null old status.
            if(nodeInstance.getNewStatus() == InstanceStatus.ING){

                if(nodeInstance.getStatus() != InstanceStatus.END){
                    subPreSum--;
                }else{
                    subEndSum--;
                }

                subIngSum++;
                continue;
            }

            // Example: one instance going PRE to END and one going ING to END give end +2, not
            // started -1, in progress -1.
            if(nodeInstance.getNewStatus() == InstanceStatus.END){

                subEndSum++;

                if(nodeInstance.getStatus() == InstanceStatus.PRE){
                    subPreSum--;
                }else{
                    subIngSum--;
                }

                continue;
            }

            // Moving back to PRE takes one from ended when the old status was END, otherwise from
            // in progress.
            if(nodeInstance.getNewStatus() == InstanceStatus.PRE){

                subPreSum++;

                if(nodeInstance.getStatus() == InstanceStatus.END){
                    subEndSum--;
                }else{
                    subIngSum--;
                }
            }
        }

        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();

        DB.execute(BgFormConstant.DBROUTE,updateStatusSumSql,new Object[]{
           subPreSum,subIngSum,subEndSum,userId,now,flowInsId,currentNodeKey
        });

        // Recomputes the overall status from the counters just updated, for this single flow
        // instance and node key.
        updateNodeStatus(Sets.newHashSet(flowInsId),Sets.newHashSet(currentNodeKey));

    }

    /**
     * Groups matching instances by flow instance id, then by node key, in row order. A null status
     * matches all statuses; groups with no rows are absent rather than empty.
     */
    public static Map<Long,Map<String,List<NodeInstance>>> getNodeInsByNode(Collection<Long> flowInsIds,Collection<String> nodeKeys,InstanceStatus instanceStatus){

        Map<Long,Map<String,List<NodeInstance>>> result = new HashMap<>(16);

        SelSqlBuilder selSqlBuilder = getNInsSelSqlBuilder();
        selSqlBuilder.addFieldKeys(NI_id_K,NI_flowInsId_K,NI_status_K,NI_creator_K,NI_createDate_K,
                NI_modifyDate_K,NI_modifier_K, NI_nodeKey_K,NI_refObj_K,NI_dimMember_K);
        selSqlBuilder.addInFilter(NI_flowInsId_K,flowInsIds);
        selSqlBuilder.addInFilter(NI_nodeKey_K,nodeKeys);

        if(instanceStatus != null){
            selSqlBuilder.addEqualsFilter(NI_status_K,instanceStatus.name());
        }

        CommonServiceHelper.queryDataSetByDB("getNodeInsByNode",selSqlBuilder.buildSql(),row -> {
            NodeInstance instance = toNodeIns(row);
            result.computeIfAbsent(instance.getFlowInstanceId(),key -> new HashMap<>(16))
                    .computeIfAbsent(instance.getNodeKey(),key -> new ArrayList<>(16))
                    .add(instance);
        });

        return result;
    }

    /**
     * Re-keys the grouped instances by source object id inside each node; when two instances of
     * one node share a source object, the one read later replaces the earlier.
     */
    public static Map<Long,Map<String,Map<Long,NodeInstance>>> getNodeInsMapByNode(Collection<Long> flowInsIds,Collection<String> nodeKeys){

        Map<Long,Map<String,Map<Long,NodeInstance>>> nodeInsRptMap = new HashMap<>(16);

        Map<Long,Map<String,List<NodeInstance>>> nodeInsByNode = getNodeInsByNode(flowInsIds, nodeKeys, null);

        nodeInsByNode.forEach((flowInsId,nodeInsListMap) -> {

            Map<String, Map<Long, NodeInstance>> nodeInsMap = new HashMap<>(nodeInsListMap.size());

            nodeInsListMap.forEach((nodeKey,insList) -> {

                Map<Long, NodeInstance> insRptMap = new HashMap<>(insList.size());

                insList.forEach(ins -> insRptMap.put(ins.getRefObj(), ins));

                nodeInsMap.put(nodeKey, insRptMap);

            });

            nodeInsRptMap.put(flowInsId, nodeInsMap);

        });

        return nodeInsRptMap;

    }

    /**
     * A null nodeKeys returns instances of every node of the flow instance.
     */
    public static List<NodeInstance> getNodeInstanceByNode(Long flowInsId,Collection<String> nodeKeys){
        List<NodeInstance> result = new ArrayList<>(16);
        SelSqlBuilder selSqlBuilder = getNInsSelSqlBuilder();

        selSqlBuilder.addFieldKeys(NI_id_K,NI_flowInsId_K,NI_status_K,NI_creator_K,NI_createDate_K,
                NI_modifyDate_K,NI_modifier_K, NI_nodeKey_K,NI_refObj_K,NI_dimMember_K);

        selSqlBuilder.addEqualsFilter(NI_flowInsId_K, flowInsId);
        if(nodeKeys != null) {
            selSqlBuilder.addInFilter(NI_nodeKey_K, nodeKeys);
        }

        CommonServiceHelper.queryDataSetByDB("getInsByTarObjs",selSqlBuilder.buildSql(),rowData -> result.add(toNodeIns(rowData)));

        return result;
    }

    /**
     * An empty or null orgIds set returns an empty list without querying; otherwise instances are
     * matched on the dimension member column, optionally limited to nodeKeys.
     */
    public static List<NodeInstance> getNodeInstanceByOrg(Long flowInsId, Set<Long> orgIds, Collection<String> nodeKeys) {
        List<NodeInstance> result = new ArrayList<>(16);

        if(CollectionUtils.isNotEmpty(orgIds)) {
            SelSqlBuilder selSqlBuilder = getNInsSelSqlBuilder();

            selSqlBuilder.addFieldKeys(NI_id_K, NI_flowInsId_K, NI_status_K, NI_creator_K, NI_createDate_K,
                    NI_modifyDate_K, NI_modifier_K, NI_nodeKey_K, NI_refObj_K, NI_dimMember_K);

            selSqlBuilder.addEqualsFilter(NI_flowInsId_K, flowInsId);
            selSqlBuilder.addInFilter(NI_dimMember_K, orgIds);
            if(nodeKeys != null) {
                selSqlBuilder.addInFilter(NI_nodeKey_K, nodeKeys);
            }
            CommonServiceHelper.queryDataSetByDB("getInsByTarObjs",selSqlBuilder.buildSql(),rowData -> result.add(toNodeIns(rowData)));
        }
        return result;
    }

    /**
     * When the flow has no entry in the returned map, the ids are null and the lookup below
     * returns an empty list.
     */
    public static List<NodeStatusObj> selNodeStatusByFlow(Long flowId,List<String> refNodeKeys){
        Map<Long, List<Long>> flowInsMapByFlowId = BizFlowInstanceUtil.getFlowInsMapByFlowId(Collections.singletonList(flowId));
        List<Long> insIds = flowInsMapByFlowId.get(flowId);
        return selNodeStatusByFlowIns(insIds,refNodeKeys);
    }

    /**
     * Null or empty flowInsIds gives an empty list without a query; null refNodeKeys matches every
     * node key. The modify columns are selected but not copied onto the objects.
     */
    public static List<NodeStatusObj> selNodeStatusByFlowIns(Collection<Long> flowInsIds,Collection<String> refNodeKeys){

        List<NodeStatusObj> results = new ArrayList<>(16);

        if(flowInsIds!=null && flowInsIds.size()>0) {

            SelSqlBuilder sqlBuilder = getNStatusSelSqlBuilder();

            sqlBuilder.addFieldKeys(NS_id_K, NS_flowInsId_K, NS_status_K, NS_nodeKey_K
                    , NS_notStartInsSum_K, NS_ingInsSum_K, NS_endInsSum_K, NS_modifyDate_K, NS_modifier_K);

            sqlBuilder.addInFilter(NS_flowInsId_K, flowInsIds);

            if(refNodeKeys != null) {
                sqlBuilder.addInFilter(NS_nodeKey_K, refNodeKeys);
            }

            CommonServiceHelper.queryDataSetByDB("selNodeStatusByFlow", sqlBuilder.buildSql(), row -> {

                NodeStatusObj statusObj = new NodeStatusObj();

                statusObj.setId(row.getLong(NS_id_K));
                // Enum.valueOf throws when the stored status is not a constant name, so every
                // stored status must be PRE, ING or END or one of the enum's other constants.
                statusObj.setStatus(InstanceStatus.valueOf(row.getString(NS_status_K)));
                statusObj.setFlowInsId(row.getLong(NS_flowInsId_K));
                statusObj.setNodeKey(row.getString(NS_nodeKey_K));

                statusObj.setIngInsSum(row.getInteger(NS_ingInsSum_K));
                statusObj.setNotStartInsSum(row.getInteger(NS_notStartInsSum_K));
                statusObj.setEndInsSum(row.getInteger(NS_endInsSum_K));

                results.add(statusObj);
            });
        }
        return results;
    }


    /**
     * Returns only when both arguments are empty; if one is null, only the other filter is
     * applied, which can delete across all flow instances or all nodes.
     */
    public static void delNodeInsByFlowAndNode(Collection<Long> flowInsIds,Collection<String> nodeKeys){
        if(CollectionUtils.isEmpty(flowInsIds) && CollectionUtils.isEmpty(nodeKeys)){
            return;
        }

        DelSqlBuilder sqlBuilder = getNInsDelSqlBuilder();

        if(flowInsIds!=null) {
            sqlBuilder.addInFilter(NI_flowInsId_K, flowInsIds);
        }

        if(nodeKeys != null) {
            sqlBuilder.addInFilter(NI_nodeKey_K, nodeKeys);
        }

        CommonServiceHelper.executeEpmDB(sqlBuilder.buildSql());

    }

    /**
     * Each pair's p1 is bound as the flow instance id and p2 as the node key, one delete per pair
     * in a single batch.
     */
    public static void delNodeInsByFlowAndNodeBat(Collection<Pair<Long,String>> nodeInsPair){
        if(CollectionUtils.isEmpty(nodeInsPair)){
            return;
        }

        List<Object[]> params = new LinkedList<>();
        nodeInsPair.forEach(pair -> {
            params.add(new Object[]{pair.p1,pair.p2});
        });

        DB.executeBatch(BgFormConstant.DBROUTE,delNodeInsBatSql,params);
    }


    /**
     * Empty or null ids issue no SQL.
     */
    public static void delNodeStatusById(Collection<Long> nodeStatusIds){
        if(CollectionUtils.isEmpty(nodeStatusIds)){
            return;
        }
        DelSqlBuilder sqlBuilder = getNStatusDelSqlBuilder();
        sqlBuilder.addInFilter(NS_id_K, nodeStatusIds);
        CommonServiceHelper.executeEpmDB(sqlBuilder.buildSql());
    }


    /**
     * Same filter rules as delNodeInsByFlowAndNode, applied to the status table: one null argument
     * drops that filter.
     */
    public static void delNodeStatusByFlowAndNode(Collection<Long> flowInsIds,Collection<String> nodeKeys){
        if(CollectionUtils.isEmpty(flowInsIds) && CollectionUtils.isEmpty(nodeKeys)){
            return;
        }

        DelSqlBuilder sqlBuilder = getNStatusDelSqlBuilder();

        if(flowInsIds!=null) {
            sqlBuilder.addInFilter(NS_flowInsId_K, flowInsIds);
        }
        if(nodeKeys != null) {
            sqlBuilder.addInFilter(NS_nodeKey_K, nodeKeys);
        }

        CommonServiceHelper.executeEpmDB(sqlBuilder.buildSql());
    }

    /**
     * Loads status rows for every flow and key pair in the two sets, computes each row's status
     * from its counters, and issues one update per distinct new status over all row ids that map
     * to it. Pairs with no stored row are skipped.
     */
    public static void updateNodeStatus(Set<Long> flowInsIdSet,Set<String> nodeKeySet){

        List<NodeStatusObj> statusObjs = selNodeStatusByFlowIns(flowInsIdSet, nodeKeySet);

        Map<Long,Map<String,NodeStatusObj>> nodeStatusMap = new HashMap<>(flowInsIdSet.size());
        for(NodeStatusObj statusObj : statusObjs){
            nodeStatusMap.computeIfAbsent(statusObj.getFlowInsId(),key -> new HashMap<>(16)).
                    put(statusObj.getNodeKey(),statusObj);
        }

        Map<InstanceStatus,List<Long>> updatedObjs = new HashMap<>(16);

        for(Long flowInsId : flowInsIdSet){

            Map<String, NodeStatusObj> nodeStatusObjMap = nodeStatusMap.get(flowInsId);

            if(nodeStatusObjMap != null){

                for(String nodeKey : nodeKeySet){

                    NodeStatusObj statusObj = nodeStatusObjMap.get(nodeKey);

                    if(statusObj != null){

                        // A null result means the row is already END with no remaining work; PRE
                        // and ING results are written even when the row already holds that status.
                        InstanceStatus status = switchNewStatus(statusObj);

                        if(status != null){
                            updatedObjs.computeIfAbsent(status,key->new ArrayList<>(16)).add(statusObj.getId());
                        }
                    }
                }
            }
        }


        if(updatedObjs.size()>0){

            updatedObjs.forEach((newStatus,ids) -> {

                UpdateSqlBuilder sqlBuilder = getNStatusUpSqlBuilder();

                sqlBuilder.addUpdate(NS_status_K,newStatus.name());

                sqlBuilder.addUpdate(NS_modifier_K, UserUtils.getUserId());
                sqlBuilder.addUpdate(NS_modifyDate_K, TimeServiceHelper.now());

                sqlBuilder.addInFilter(NS_id_K,ids);

                CommonServiceHelper.executeEpmDB(sqlBuilder.buildSql());
            });

        }

    }


    /**
     * Derives a node status from its counters. Not started 0 and in progress 0 give END, or null
     * if already END. Otherwise ended 0 and in progress 0 give PRE, for example 3 not started; any
     * ended or in-progress instance gives ING.
     */
    private static InstanceStatus switchNewStatus(NodeStatusObj statusObj){

        InstanceStatus newStatus = null;

        if(statusObj!=null){

            // Counters can go below zero through the deltas, so the checks use <= 0 instead of ==
            // 0.
            int subSum = statusObj.getIngInsSum() + statusObj.getNotStartInsSum();


            if(subSum <= 0){

                if(statusObj.getStatus() != InstanceStatus.END){
                    newStatus = InstanceStatus.END;
                }

            }else{
                if(statusObj.getEndInsSum() <= 0 && statusObj.getIngInsSum() <= 0){
                    newStatus = InstanceStatus.PRE;
                }else{
                    newStatus = InstanceStatus.ING;
                }
            }

        }

        return newStatus;

    }


    private static SelSqlBuilder getNInsSelSqlBuilder(){
        return new SelSqlBuilder(NodeInsTable);
    }

    private static DelSqlBuilder getNInsDelSqlBuilder(){
        return new DelSqlBuilder(NodeInsTable);
    }

    private static UpdateSqlBuilder getNInsUpSqlBuilder(){
        return new UpdateSqlBuilder(NodeInsTable);
    }

    private static SelSqlBuilder getNStatusSelSqlBuilder(){
        return new SelSqlBuilder(NodeStatusTable);
    }

    private static DelSqlBuilder getNStatusDelSqlBuilder(){
        return new DelSqlBuilder(NodeStatusTable);
    }

    private static UpdateSqlBuilder getNStatusUpSqlBuilder(){
        return new UpdateSqlBuilder(NodeStatusTable);
    }


    /**
     * Maps a row from the instance table onto a NodeInstance; the row must contain all ten
     * instance columns, and the new status is left unset.
     */
    public static NodeInstance toNodeIns(Row rowData){
        NodeInstance instance = new NodeInstance();

        instance.setFlowInstanceId(rowData.getLong(NI_flowInsId_K));
        instance.setRefObj(rowData.getLong(NI_refObj_K));
        instance.setNodeKey(rowData.getString(NI_nodeKey_K));
        instance.setTaskDimMember(rowData.getLong(NI_dimMember_K));

        instance.setId(rowData.getLong(NI_id_K));
        instance.setBeginTime(rowData.getDate(NI_createDate_K));
        instance.setStartUser(rowData.getLong(NI_creator_K));
        instance.setUpdateTime(rowData.getDate(NI_modifyDate_K));
        instance.setUpdateUser(rowData.getLong(NI_modifier_K));

        instance.setStatus(InstanceStatus.valueOf(rowData.getString(NI_status_K)));

        return instance;
    }


}
