/*
 * Reads and updates integration log rows through the OrmBuilder wrapper, and deletes detail log
 * rows with plain SQL. getFirstLogPj picks the earliest-created log of a scheme in one status.
 * allInsDone uses getLogPjByAction to decide whether any log of an action is still waiting or
 * running. markLogStatus goes through updateLogInfo to write the status, a trimmed message and the
 * modify time for one log id. The methods keep no state between calls.
 */
package kd.epm.eb.business.easupgrade.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.dataintegration.entity.IntegrationExecStatus;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.orm.EbIntegrationLog;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;

/**
 * 集成-日志辅助类
 *
 */
public class IntegrationLogHelper {
	/**
	 * fcreatedatefield is always added to the caller's fields because the loop compares creation
	 * times. Null is returned when no row matches. Because the test is strictly "<", the first of
	 * equal times wins: with times 300, 100, 100 the second row is kept.
	 */
	public static EbIntegrationLog getFirstLogPj(Long integrationSchemeId, IntegrationExecStatus status,
												 String... fields) {
		List<EbIntegrationLog> logList = OrmBuilder.clazz(EbIntegrationLog.class).field(fields)
				.fieldOne("fcreatedatefield").whereEqual("fintegrationid", integrationSchemeId)
				.whereEqual("fstatus", status.getVal()).toRowList();
		EbIntegrationLog ebIntegrationLog = null;
		// Seeded with Long.MAX_VALUE so the first row's time is always smaller and replaces it.
		Long createTime = Long.MAX_VALUE;
		for (EbIntegrationLog log : logList) {
			// 查询到的时间在当前时间之前，更新时间以及日志id
			if (log.getCreatedatefieldLong().compareTo(createTime) < 0) {
				ebIntegrationLog = log;
				createTime = log.getCreatedatefieldLong();
			}
		}

		return ebIntegrationLog;
	}

	/**
	 * Returns true when no log is WAIT or ING, and also when the action has no logs at all; it
	 * stops at the first pending log.
	 */
	public static boolean allInsDone(Long actionId) {
		boolean result = true;
		List<EbIntegrationLog> logPjByAction = getLogPjByAction(actionId);
		for (EbIntegrationLog log : logPjByAction) {
			if (IntegrationExecStatus.WAIT.getVal().equals(log.getStatusStr())
					|| IntegrationExecStatus.ING.getVal().equals(log.getStatusStr())) {
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * Loads only status and scheme id. A null query result becomes an empty list, so callers can
	 * loop without a null check.
	 */
	public static List<EbIntegrationLog> getLogPjByAction(Long actionId) {
		List<EbIntegrationLog> result = OrmBuilder.clazz(EbIntegrationLog.class)
				.field(new String[]{"fstatus", "fintegrationid"}).whereEqual("factionid", actionId)
				.toRowList();
		if (result == null) {
			result = new ArrayList<>(1);
		}
		return result;
	}

	/**
	 * fields and values are matched by position, so both arrays must have the same length and
	 * order.
	 */
	public static void updateLogInfo(Long logId, String[] fields, Object[] values) {
		OrmBuilder.clazz(EbIntegrationLog.class).setColumnString(fields).param(values).whereEqual("fid", logId).update();
	}

	public static void markLogStatus(Long mainLogId, String logStr, IntegrationExecStatus execStatus) {
		// Messages are cut to their first 100 characters, so a 250-character text is stored as 100
		// characters; null is stored as an empty string.
		if (logStr != null && logStr.length() > 100) {
			logStr = logStr.substring(0, 100);
		} else if (logStr == null) {
			logStr = "";
		}
		updateLogInfo(mainLogId, new String[]{"fstatus", "flogstr", "fmodifydatefield"},
				new Object[]{execStatus.getVal(), logStr, TimeServiceHelper.now()});
	}

	/**
	 * Passes a null message, so the stored log text is set to an empty string.
	 */
	public static void markLogStatus(Long mainLogId, IntegrationExecStatus execStatus) {
		markLogStatus(mainLogId, null, execStatus);
	}

	public static void delDetailLogByIntegration(Long integrationId) {
		// Nothing is deleted when the id fails IDUtils.isNotNull.
		if (IDUtils.isNotNull(integrationId)) {
			String sql = "delete from t_eb_integration_logdet where fintegrationid = " + integrationId;
			DB.execute(BgFormConstant.DBROUTE, sql, null);
		}
	}
}
