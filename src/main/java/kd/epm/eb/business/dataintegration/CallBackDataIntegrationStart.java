/*
 * Resumes a data integration run when an external system calls back for a custom input scheme.
 * getInstance turns the callback's trigger id into a scheme id, finds that scheme's log still in
 * ING status, restores the execute condition the first run cached under the log's action id, and
 * narrows it to that one scheme. run then goes through the base pipeline with three changes: the
 * scheme is moved onto the direct handler path, no new log is inserted and no scheme lock is
 * taken. Afterwards the cached condition is deleted once every log of the action is done.
 */
package kd.epm.eb.business.dataintegration;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.dataintegration.entity.ExecuteCondition;
import kd.epm.eb.business.dataintegration.entity.IntegrationExecStatus;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationContext;
import kd.epm.eb.business.dataintegration.service.DataIntegrationDataService;
import kd.epm.eb.business.easupgrade.utils.IntegrationLogHelper;
import kd.epm.eb.common.orm.EbIntegrationLog;
import kd.epm.eb.common.utils.base.DistributeSessionlessCacheUtils;

import org.apache.commons.collections4.MapUtils;

public class CallBackDataIntegrationStart extends DataIntegrationStart {

    private Map<String, Object> callbackMap;
    private Long currentSchemeId;

    private CallBackDataIntegrationStart(ExecuteCondition executeCondition) {
        super(executeCondition);
    }


    public static CallBackDataIntegrationStart getInstance(Map<String, Object> callbackMap) {
        Long triggerId = MapUtils.getLong(callbackMap, "trigger_id");
        Long schemeId = DataIntegrationDataService.getInstance().getDataIntegrationId(triggerId);
        // Only a log in ING status matches, which is the status the base class sets just before it
        // hands a custom scheme to syncData.
        EbIntegrationLog ebIntegrationLog = IntegrationLogHelper.getFirstLogPj(schemeId, IntegrationExecStatus.ING, "factionid", "fid");
        if (ebIntegrationLog == null) {
            throw new KDBizException(String.format("get log fail-scheme:%s,trigger:%s", schemeId, triggerId));
        }
        ExecuteCondition executeCondition = getExecConditionFromCache(ebIntegrationLog.getActionIdLong());
        Set<Long> schemeIds = Sets.newHashSet(schemeId);
        // Narrowing the target to this one scheme makes buildContext load only it, even though the
        // cached condition may list several.
        executeCondition.setTargetSchemeIds(schemeIds);
        executeCondition.setActionId(ebIntegrationLog.getActionIdLong());
        CallBackDataIntegrationStart start = new CallBackDataIntegrationStart(executeCondition);
        start.setCallbackMap(callbackMap);
        start.currentSchemeId = schemeId;
        // Registers the existing log id, so handlers update that log; insertMainLog is skipped, so
        // no other id would be there.
        start.getLogIdMap().put(schemeId, ebIntegrationLog.getIdLong());
        return start;
    }

    @Override
    protected IntegrationContext buildContext() {
        IntegrationContext context = super.buildContext();
        // Moves the callback-type schemes into the direct list and empties the callback list, so
        // run processes them through handlers and never calls syncData or re-caches the condition
        // again.
        context.getFiSysIntegrations().clear();
        context.getFiSysIntegrations().addAll(context.getIscSysIntegrations());
        context.getIscSysIntegrations().clear();
        // Taken from the callback's "total_count"; MapUtils gives null when the key is absent.
        context.setTotalDataCount(MapUtils.getInteger(getCallbackMap(), "total_count"));
        return context;
    }

    @Override
    public void run(boolean async) {
        super.run(async);
        // 检查全部值，看是否可以删缓存
        checkAndDelContext();
    }

    @Override
    protected void insertMainLog(IntegrationContext context) {
        // 不用插日志
    }


    private void checkAndDelContext() {
        Long actionId = getActionId();
        if (currentSchemeId != null
            && IntegrationLogHelper.allInsDone(actionId)) {
            DistributeSessionlessCacheUtils.remove("DATA_INTEGRATION_QUERY_LIST" + actionId);
        }
    }

    public void setCallbackMap(Map<String, Object> callbackMap) {
        this.callbackMap = callbackMap;
    }

    /**
     * Creates an empty map on first use, so buildContext can read "total_count" even when no map
     * was set.
     */
    public Map<String, Object> getCallbackMap() {
        if (callbackMap == null) {
            callbackMap = new HashMap<>();
        }
        return callbackMap;
    }

    @Override
    protected DLock getSchemeLock(Long integrationSchemeId) {
        // 回调场景不加锁
        return null;
    }
}
