/*
 * Sends report update events for approval bills through the biz-flow event channel, one event per
 * call, with all given bill ids copied into a list. The audit and un-audit variants differ only in
 * the rollback flag, which only the un-audit path sets.
 */
package kd.epm.eb.business.taskflow;

import java.util.ArrayList;
import java.util.Set;

import kd.epm.eb.business.bizflow.pojo.event.ReportUpdateEvent;
import kd.epm.eb.business.bizflow.util.BizFlowEventUtil;

public class TaskFlowPublisher {
	/**
	 * (反审核)推送报表更新事件
	 */
	public static void publishMessageForUnAudit(Set<Long> billIds) {
		ReportUpdateEvent reportUpdateEvent = new ReportUpdateEvent();
		reportUpdateEvent.setRptOrBillIds(new ArrayList<>(billIds));
		reportUpdateEvent.setApproveBill(true);
		reportUpdateEvent.setRollback(true);
		BizFlowEventUtil.sendMessage(reportUpdateEvent);
	}

	/**
	 * (审核)推送报表更新事件
	 */
	public static void publishMessageForAudit(Set<Long> billIds) {
		ReportUpdateEvent reportUpdateEvent = new ReportUpdateEvent();
		reportUpdateEvent.setRptOrBillIds(new ArrayList<>(billIds));
		reportUpdateEvent.setApproveBill(true);
		BizFlowEventUtil.sendMessage(reportUpdateEvent);
	}
}
