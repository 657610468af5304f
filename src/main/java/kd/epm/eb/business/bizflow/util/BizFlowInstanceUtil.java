/*
 * Reads and writes rows of the flow-instance table and maps between flow ids and instance ids.
 * Each query method builds a SELECT with an IN filter and fills its result inside a row callback
 * passed to queryDataSetByDB. The single-id methods wrap the collection versions, and
 * getFowIdByInsId inverts the grouped map from getFlowIdMapByInsId. addBizFlowInstance can return
 * an instance that already exists for the flow before it inserts a new PRE row stamped with the
 * current user and time. delFlowInsById deletes rows by instance id.
 */
package kd.epm.eb.business.bizflow.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.bizflow.pojo.BizFlowInstance;
import kd.epm.eb.business.bizflow.pojo.InstanceStatus;
import kd.epm.eb.business.db.DelSqlBuilder;
import kd.epm.eb.business.db.SelSqlBuilder;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.UserUtils;

public class BizFlowInstanceUtil {

    private static final String table = "t_eb_flowinstance";

    private static final String id_key = "fid";

    private static final String flowId_key = "fflowid";

    private static final String upDate_key = "fmodifydate";

    private static final String upUser_key = "fmodifier";

    private static final String ver_key = "fversion";

    private static final String startDate_key = "fstartdate";

    private static final String startUser_key = "fstartor";

    private static final String status_key = "fstatus";

    private static final String insertSql = "insert into t_eb_flowinstance(" +
            "fid,fflowid,fstatus,fmodifydate,fstartdate,fmodifier,fstartor,fversion" +
            ") values(?,?,?,?,?,?,?,?)";

    /**
     * 根据id查询审批流实例
     */
    public static BizFlowInstance getInstanceById(Long id) {
        // If no row matches, this returns null. Otherwise it returns the first instance in query
        // order.
        List<BizFlowInstance> instances = getInstanceById(Collections.singletonList(id));
        if (CollectionUtils.isNotEmpty(instances)) {
            return instances.get(0);
        }
        return null;
    }

    /**
     * 根据id查询审批流实例
     */
    public static List<BizFlowInstance> getInstanceById(Collection<Long> ids) {
        List<BizFlowInstance> result = new ArrayList<>(ids.size());
        SelSqlBuilder selSqlBuilder = new SelSqlBuilder(table);
        selSqlBuilder.addFieldKeys(id_key, flowId_key, upDate_key, upUser_key, ver_key, startUser_key, startDate_key, status_key);
        selSqlBuilder.addInFilter(id_key, ids);
        CommonServiceHelper.queryDataSetByDB(null ,selSqlBuilder.buildSql(), rowData -> {
            BizFlowInstance instance = new BizFlowInstance();
            instance.setFlowId(rowData.getLong(flowId_key));
            instance.setId(rowData.getLong(id_key));
            // Enum valueOf throws if the stored status is null or is not the name of an
            // InstanceStatus constant, and that aborts the whole read.
            instance.setStatus(InstanceStatus.valueOf(rowData.getString(status_key)));
            instance.setBeginTime(rowData.getDate(startDate_key));
            instance.setUpdateTime(rowData.getDate(upDate_key));
            instance.setStartUser(rowData.getLong(startUser_key));
            instance.setUpdateUser(rowData.getLong(upUser_key));
            instance.setVersion(rowData.getLong(ver_key));
            result.add(instance);
        });
        return result;
    }

    /**
     * 根据流程id获取审批流实例
     */
    public static List<Long> getFlowInsByFlowId(Long flowId) {
        Map<Long, List<Long>> flowInsMapByFlowId = getFlowInsMapByFlowId(Collections.singletonList(flowId));
        // A flow with no instances gets a fresh empty list, which is not added to any map.
        return flowInsMapByFlowId.getOrDefault(flowId, new ArrayList<>(1));
    }

    /**
     * 根据流程id获取流程和审批流实例的对应关系
     */
    public static Map<Long, List<Long>> getFlowInsMapByFlowId(Collection<Long> flowIds) {
        Map<Long, List<Long>> result = new HashMap<>(16);
        SelSqlBuilder sb = new SelSqlBuilder(table);
        sb.addFieldKeys(id_key, flowId_key);
        sb.addInFilter(flowId_key, flowIds);
        CommonServiceHelper.queryDataSetByDB(null ,sb.buildSql(), rowData -> {
            Long insId = rowData.getLong(id_key);
            Long flowId = rowData.getLong(flowId_key);
            // Rows are grouped by flow id, each list keeping its instance ids in the order the
            // query returns them.
            result.computeIfAbsent(flowId, key -> new ArrayList<>(16)).add(insId);
        });
        return result;
    }

    /**
     * 根据实例id查询流程id
     */
    public static Map<Long, Long> getFowIdByInsId(Collection<Long> insIds) {
        // The grouping is turned around so each instance id points to its flow. For example,
        // {10:[1,2]} becomes {1:10, 2:10}.
        Map<Long, List<Long>> flowIdMapByInsId = getFlowIdMapByInsId(insIds);
        Map<Long, Long> result = new HashMap<>(16);
        flowIdMapByInsId.forEach((flowId, flowInsIdList) ->
                flowInsIdList.forEach(flowInsId -> result.put(flowInsId, flowId)));
        return result;
    }

    /**
     * 获取流程和审批流实例的对应关系
     */
    public static Map<Long, List<Long>> getFlowIdMapByInsId(Collection<Long> insIds) {
        Map<Long, List<Long>> result = new HashMap<>(16);
        // An empty input returns an empty map without running a query.
        if (insIds.size() > 0) {
            SelSqlBuilder sb = new SelSqlBuilder(table);
            sb.addFieldKeys(id_key, flowId_key);
            sb.addInFilter(id_key, insIds);
            CommonServiceHelper.queryDataSetByDB(null ,sb.buildSql(), rowData -> {
                Long insId = rowData.getLong(id_key);
                Long flowId = rowData.getLong(flowId_key);
                result.computeIfAbsent(flowId, key -> new ArrayList<>(16)).add(insId);
            });
        }
        return result;
    }

    /**
     * 创建审批流实例
     *
     * @param unique 唯一的
     */
    public static Long addBizFlowInstance(Long flowId, Long version, boolean unique) {
        // With unique set, the first existing instance id found for the flow is returned and
        // nothing is inserted. Without it, a new instance is always created.
        if (unique) {
            Map<Long, List<Long>> flowInsMapByFlowId = getFlowInsMapByFlowId(Collections.singletonList(flowId));
            if (!flowInsMapByFlowId.isEmpty()) {
                List<Long> insId = flowInsMapByFlowId.get(flowId);
                if (CollectionUtils.isNotEmpty(insId)) {
                    return insId.get(0);
                }
            }
        }
        Date now = TimeServiceHelper.now();
        Long user = UserUtils.getUserId();
        Long id = GlobalIdUtil.genGlobalLongId();
        // The new row starts in PRE status. Its start and modify dates share the same timestamp,
        // and its starter and modifier are the same current user. The caller's version is stored
        // as given, and the insert runs on the DBROUTE route.
        DB.execute(BgFormConstant.DBROUTE, insertSql, new Object[]{
                id, flowId, InstanceStatus.PRE.name(),
                now, now,
                user, user, version
        });
        return id;
    }

    /**
     * 删除审批流实例
     */
    public static void delFlowInsById(Collection<Long> flowInsIds) {
        // A null or empty collection does nothing, so no DELETE without an id filter is ever sent.
        if (CollectionUtils.isNotEmpty(flowInsIds)) {
            DelSqlBuilder sqlBuilder = new DelSqlBuilder(table);
            sqlBuilder.addInFilter(id_key, flowInsIds);
            CommonServiceHelper.executeEpmDB(sqlBuilder.buildSql());
        }
    }
}
