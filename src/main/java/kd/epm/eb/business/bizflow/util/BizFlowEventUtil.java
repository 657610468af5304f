/*
 * Runs flow events asynchronously on a task-flow thread pool through the message consumer, and
 * keeps a log row for each event so that unfinished events can be sent again. sendMessage makes
 * sure the event has a message id before handing it off. addEventLog stores a START row keyed by
 * that id in its own transaction. updateEventLogStatus later rewrites the status by the same key
 * with a raw SQL update. activateEvent reloads log rows by id, rebuilds each event from its stored
 * full JSON, marks it as resent and sends it again; addEventLog skips resent events, so a replay
 * adds no second row.
 */
package kd.epm.eb.business.bizflow.util;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.bizflow.BizFlowMesConsumer;
import kd.epm.eb.business.bizflow.pojo.event.EbFlowEvent;
import kd.epm.eb.business.bizflow.pojo.event.EventStatus;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.UserUtils;

public class BizFlowEventUtil {

    private static final Log log = LogFactory.getLog(BizFlowEventUtil.class);

    private static final String eventLogForm = "eb_taskfloweventlog";

    private static final String eventLogTable = "t_eb_taskfloweventlog";

    private static final String id_key = "id";

    private static final String flow_key = "taskflow";

    private static final String log_key = "eventinfo";

    private static final String eventKey_key = "eventkey";

    private static final String status_key = "status";

    private static final String modifier_key = "modifier";

    private static final String modifyDate_key = "modifydate";

    /**
     * Rows are matched on the event key (the message id), not on the row id, so every log row that
     * carries that key is updated.
     */
    private static final String eventLogUpSql = "update " + eventLogTable + " set " +
            "fstatus = ?," +
            "fmodifydate = ?," +
            "fmodifier = ? " +
            "where feventkey = ?";

    /**
     * 发送事件消息
     */
    public static void sendMessage(EbFlowEvent mesEvent) {
        // The id is set on the caller's own event object before the handoff, so the caller can
        // read it afterwards and it matches the key used by the event log.
        if (mesEvent.getMesId() == null) {
            mesEvent.setMesId(GlobalIdUtil.genStringId());
        }
        log.info("BizFlowEvent-sendMessage:" + mesEvent.getMesId());
        // Processing happens on a pool thread, so this method returns at once and exceptions
        // raised inside the consumer never reach the caller.
        EpmThreadPools.TASK_FLOW_POOL.execute(() -> BizFlowMesConsumer.getInstance().onMessage(mesEvent,null,false,null));
    }

    /**
     * 解析事件消息
     */
    public static EbFlowEvent readMessageObj(Object mesObj) {
        EbFlowEvent event = null;
        // Strings are parsed as JSON, and a parse failure is only logged, giving null. An event
        // object is returned as it is, and any other input, including null, also gives null.
        if (mesObj instanceof String) {
            try {
                event = SerializationUtils.fromJsonString((String) mesObj, EbFlowEvent.class);
            } catch (Exception e) {
                log.error(e);
            }
        } else if (mesObj instanceof EbFlowEvent) {
            event = (EbFlowEvent) mesObj;
        }
        return event;
    }

    /**
     * 流程事件记录
     */
    public static void addEventLog(EbFlowEvent flowEvent) {
        // Events marked as resent are skipped, so a replay from activateEvent reuses the original
        // log row instead of adding another.
        if (flowEvent != null && !flowEvent.isResend()) {
            try {
                Long flowId = flowEvent.getFlowId();
                String mesId = flowEvent.getMesId();
                DynamicObject newLog = BusinessDataServiceHelper.newDynamicObject(eventLogForm);
                newLog.set(id_key, GlobalIdUtil.genGlobalLongId());
                newLog.set(flow_key, flowId);
                newLog.set(status_key, EventStatus.START.name());
                newLog.set(eventKey_key, mesId);
                String logStr = SerializationUtils.toJsonString(flowEvent);
                // The full JSON goes into the "_tag" field, which activateEvent reads back, while
                // the plain field gets at most 200 characters. For example, a 350-character JSON
                // is stored whole in the tag and as its first 200 characters in eventinfo.
                newLog.set(log_key + "_tag", logStr);
                if (logStr.length() > 200) {
                    logStr = logStr.substring(0, 200);
                }
                newLog.set(log_key, logStr);
                // requiresNew commits the log row separately from the caller's transaction, so the
                // row stays even if the caller later rolls back.
                try (TXHandle txHandle = TX.requiresNew("addEventLog")) {
                    SaveServiceHelper.save(new DynamicObject[]{newLog});
                }
            } catch (Exception e) {
                // Failures are only logged, so a broken log write never stops the event flow that
                // called it.
                log.error("addEventLog:" + flowEvent.getMesId(), e);
            }
        }
    }

    /**
     * 更新事件状态
     */
    public static void updateEventLogStatus(String eventKey, EventStatus status){
        try {
            // This runs in its own transaction, like the insert, and any error is only logged.
            try (TXHandle txHandle = TX.requiresNew("updateEventLogStatus")) {
                CommonServiceHelper.executeEpmDB(eventLogUpSql,
                        new Object[]{status.name(), TimeServiceHelper.now(), UserUtils.getUserId(), eventKey});
            }
        } catch (Exception e) {
            log.error("updateEventLogStatus:" + eventKey,e);
        }
    }

    /**
     * 激活未完成事件
     */
    public static void activateEvent(Collection<Long> eventLogIds){
        // Only the status and the full JSON are loaded, which is all the replay needs.
        DynamicObject[] logObjs = BusinessDataServiceHelper.load(eventLogForm,status_key + "," + log_key + "_tag",
                new QFilter(id_key,"in",eventLogIds).toArray());
        for(DynamicObject logObj : logObjs){
            String status = logObj.getString(status_key);
            // Any status other than FINISH, including a missing one, causes the event to be sent
            // again.
            if (!EventStatus.FINISH.name().equals(status)) {
                String logStr = logObj.getString(log_key + "_tag");
                EbFlowEvent ebFlowEvent = BizFlowEventUtil.readMessageObj(logStr);
                if (ebFlowEvent != null) {
                    ebFlowEvent.setResend(true);
                    BizFlowEventUtil.sendMessage(ebFlowEvent);
                }
            }
        }
    }
}
