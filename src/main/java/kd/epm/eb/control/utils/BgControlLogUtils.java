/*
 * Gathers the logging used during budget control. Plain text goes either into the LogStats text
 * buffer with a timestamp or straight to the platform log with the calling frame. Structured
 * ControlLog entries are appended to LogStats only when LogStats.isNeedDetailLog allows.
 * finishInfo writes the text buffer out in chunks, and saveDetailLog stores all entries as one
 * compressed row per globalId on a pool thread, purging old rows at most once every three days.
 * The remaining getters read switches and sizes from LogSignHelper groups and fall back to fixed
 * defaults on error.
 */
package kd.epm.eb.control.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.CommonShowDetail;
import kd.epm.eb.common.utils.CommonShowDetailEntry;
import kd.epm.eb.common.utils.ControlLog;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogSignHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;
import kd.epm.eb.control.eums.ControlLogTypeEnum;

import org.jetbrains.annotations.NotNull;

/**
 * 预算控制日志操作类
 *
 */
public class BgControlLogUtils {

	private static final Log log = LogFactory.getLog(BgControlLogUtils.class);

	/**
	 * Prefixes the message with one stack frame: the first whose class name contains epm.eb and is
	 * not this class, rendered as class.method(class:line) followed by CRLF. When no frame
	 * matches, the message is logged alone.
	 */
	public static void info(Log log, boolean isLog, String logInfo) {
		if (!isLog) {
			return;
		}
		StringBuilder stack = new StringBuilder();
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		if (stackTrace != null && stackTrace.length > 2) {
			for (int i = 0; i < stackTrace.length; ++i) {
				if (stackTrace[i].getClassName().indexOf("epm.eb") == -1
						|| stackTrace[i].getClassName().indexOf("BgControlLogUtils") != -1) continue;
				stack.append(String.format("%s.%s(%s:%s)%s", stackTrace[i].getClassName(),
						stackTrace[i].getMethodName(), stackTrace[i].getClassName(), stackTrace[i].getLineNumber(),
						"\r\n"));
				break;
			}
		}
		log.info(stack + logInfo);
	}

	public static void info(LogStats stats, boolean isLog, String logInfo) {
		if (!isLog) {
			return;
		}
		// When stats collects text lines, the message is buffered with a millisecond timestamp.
		// Otherwise it goes straight to this class's log with the caller-frame prefix.
		if (stats == null || stats.getLogs() == null) {
			BgControlLogUtils.info(log, isLog, logInfo);
		} else {
			stats.getLogs().add(getCurrTime() + " " + logInfo);
		}
	}

    /**
     * The supplier is called only when logging is on, so the message text is never built while
     * logging is off.
     */
    public static void infoThread(LogStats stats, boolean isLog, Supplier<String> supplier) {
        if (!isLog) {
            return;
        }
        if (stats == null || stats.getLogs() == null) {
            BgControlLogUtils.info(log, isLog, supplier.get());
        } else {
            // In the buffered case the text is built and appended on a new thread for each call,
            // so its place among the buffered lines is not tied to call order.
            new Thread() {
                @Override
                public void run() {
                    stats.getLogs().add(getCurrTime() + " " + supplier.get());
                };
            }.start();
        }
    }

	/**
	 * Convenience form that passes a line count of 1.
	 */
	public static void addDetail(@NotNull LogStats stats, @NotNull ControlLogTypeEnum logType, int result, String tips,
								 String showMessage, CommonShowDetail detail, boolean isFindParent) {
		addDetail(stats, logType, result, tips, showMessage, detail, isFindParent, 1);
	}

	public static void addDetail(@NotNull LogStats stats, @NotNull ControlLogTypeEnum logType, int result, String tips,
								 String showMessage, CommonShowDetail detail, boolean isFindParent, int lineCount) {
		// 日志检测
		if (!LogStats.isNeedDetailLog(stats) || logType == null) {
			return;
		}
		// A line count of 0 is stored as 1; any other value, negatives included, is kept as given.
		lineCount = lineCount == 0 ? 1 : lineCount;
		ControlLog log = new ControlLog();
		log.setType(logType.getNumber());
		log.setResult(result);
		log.setTips(tips);
		log.setShowMessage(showMessage);
		log.setDetail(detail);
		log.setFindParent(isFindParent);
		log.setLineCount(lineCount);
		stats.getControllogs().add(log);
	}

	/**
	 * Works like the form above but takes a titled map of detail tables instead of a single
	 * detail, and has no parent-search flag. The line count is stored as given, including 0.
	 */
	public static void addDetail(@NotNull LogStats stats, @NotNull ControlLogTypeEnum logType, int result, String tips,
								 String showMessage, String detailMapTitle, LinkedHashMap<String, CommonShowDetail> detailMap, int lineCount) {
		// 日志检测
		if (!LogStats.isNeedDetailLog(stats) || logType == null) {
			return;
		}
		ControlLog log = new ControlLog();
		log.setType(logType.getNumber());
		log.setResult(result);
		log.setTips(tips);
		log.setShowMessage(showMessage);
		log.setDetailMapTitle(detailMapTitle);
		log.setDetailMap(detailMap);
		log.setLineCount(lineCount);
		stats.getControllogs().add(log);
	}

	/**
	 * Looks up the display name of a registered business field in eb_bgcontrolbizreg by table and
	 * number, adding the type filter only when type is non-null. Returns an empty string if either
	 * key is blank, and falls back to the number itself when no row matches.
	 */
	public static String getBizRegName(String entityNumber, String number, String type) {
		if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(number)) {
			return "";
		}
		QFilter qf = new QFilter("fieldtable", "=", entityNumber);
		qf.and("number", "=", number);
		if (type != null) {
			qf.and("type", "=", type);
		}
		DynamicObject obj = QueryServiceHelper.queryOne("eb_bgcontrolbizreg", "name", qf.toArray());
		return obj == null ? number : obj.getString("name");
	}

	public static void finishInfo(LogStats stats, Log log) {
		if (stats == null || stats.getLogs() == null || stats.getLogs().isEmpty() || log == null) {
			return;
		}
		// Runs on the pool. Lines are joined with CRLF, and a chunk is written once it passes
		// 10000 characters. Each chunk starts with the finishInfo header, because the header is
		// added whenever the buffer is empty. Example: lines of 6000 characters each give one
		// chunk per two lines.
		EBThreadPoolExecutor.executeOnce(new Runnable() {
			@Override
			public void run() {
				StringBuilder string = new StringBuilder();
				for (String logLine : stats.getLogs()) {
					if (string.length() == 0) {
						string.append("budget-control-log : finishInfo ");
					}
					string.append("\r\n");
					string.append(logLine);
					if (string.length() > 10000) {
						log.info(string.toString());
						string.setLength(0);
					}
				}
				if (string.length() > 0) {
					log.info(string.toString());
				}
			}
		}, "finishInfo");
	}

	public static void saveDetailLog(Long globalId, LogStats stats, Log log) {
        if (stats == null || stats.getControllogs() == null || stats.getControllogs().isEmpty() || log == null) {
            return;
        }
        try {
            EBThreadPoolExecutor.executeOnce(() -> {
                // Locking the control-log list makes saves of the same stats run one at a time,
                // since the inner step reorders and appends to that list.
                synchronized (stats.getControllogs()) {
                    innerSaveDetailLog(globalId, stats, log);
                }
            }, "control-saveDetailLog");
        } catch (Throwable e) {
            // A failure in scheduling is only logged and is not rethrown.
            BgControlLogUtils.log.info("saveDetailLog-error{}", e);
        }
    }

    private static void innerSaveDetailLog(Long globalId, LogStats stats, Log log) {
        // All steps run in a new transaction of their own.
        try (TXHandle tx = TX.requiresNew("eb/control/savedetaillog")){
            log.info("begin-innerSaveDetailLog");
            deleteHistoryLog();
            log.info("end-deleteHistoryLog");
            if (stats.getControllogs() != null && !stats.getControllogs().isEmpty()) {
                ControlLog resultLog = null;
                // Scans from the end to find the last CONTROLRESULT entry, then moves it to the
                // end of the list so the result is saved last.
                for (int i = stats.getControllogs().size() - 1; i >= 0; i--) {
                    if (stats.getControllogs().get(i).getType().equals(ControlLogTypeEnum.CONTROLRESULT.getNumber())) {
                        resultLog = stats.getControllogs().get(i);
                        break;
                    }
                }
                if (resultLog != null) {
                    stats.getControllogs().remove(resultLog);
                    stats.getControllogs().add(resultLog);
                }
                // The result entry carries one table: the stats summary first, then every buffered
                // text line, one per row.
                CommonShowDetail detail = new CommonShowDetail("");
                CommonShowDetailEntry entry = detail.getEntry("", "");
                entry.addColumn("log", ResManager.loadKDString("控制过程日志", "ControlLog_Log", "epm-eb-business"));
                entry.getDatas().add(new Object[]{stats.toString()});
                if (stats.getLogs() != null) {
                    stats.getLogs().forEach(f -> {
                        entry.getDatas().add(new Object[]{f});
                    });
                }
                // With no result entry, a new CONTROLRESULT entry is created through addDetail,
                // which applies the isNeedDetailLog check again.
                if (resultLog == null) {
                    addDetail(stats, ControlLogTypeEnum.CONTROLRESULT, 0, "", ControlException.requestBudget(""), detail, false);
                } else {
                    resultLog.setDetail(detail);
                }
                SqlBuilder sql = new SqlBuilder();
                // The operation log is flagged as having logs. The old detail row for this id is
                // deleted before the insert, so each globalId keeps a single row holding the
                // GZip-compressed JSON of all control logs.
                sql.append("UPDATE t_eb_bgcontroloperlog Set fhaslogs = '1' WHERE fid = ?", globalId);
                DB.execute(BgBaseConstant.epm, sql);
                sql = new SqlBuilder();
                sql.append("DELETE FROM t_eb_bgcontrollogdetail WHERE FID = ?", globalId);
                DB.execute(BgBaseConstant.epm, sql);
                sql = new SqlBuilder();
                String json = JSONUtils.toString(stats.getControllogs());
                sql.append("INSERT INTO t_eb_bgcontrollogdetail(fid, fcreatedate, flogs) values(?,?,?)",
                        globalId, new Date(), ObjectSerialUtil.compress4GZipByte(json));
                DB.execute(BgBaseConstant.epm, sql);
            }
            log.info("end-innerSaveDetailLog");
        }
	}

    public static final String DELETE_HISTORY_LOG = "DELETE_HISTORY_LOG";
	private static void deleteHistoryLog() {
		// The last purge time is kept in the cache under this key. Example: with the last purge on
		// day 100 of this year, day 102 gives a difference of 2 and skips, while day 103 purges. A
		// different year, or no cached time, always purges.
		Date lastData = (Date) CacheServiceHelper.get(DELETE_HISTORY_LOG, Date.class);
		Calendar calendar = Calendar.getInstance();
		int thisYear = calendar.get(Calendar.YEAR);
		int thisDay = calendar.get(Calendar.DAY_OF_YEAR);
		// 是否需要删除历史数据
		boolean needDelete = true;
		if (lastData != null) {
			calendar.setTime(lastData);
			// 上次删除时间
			int lastYear = calendar.get(Calendar.YEAR);
			int lastDay = calendar.get(Calendar.DAY_OF_YEAR);
			if (lastYear == thisYear && (thisDay - lastDay) < 3) {
				needDelete = false;
			}
		}
		if (needDelete) {
			// 保存天数
			int day = getDeleteDay();
			calendar = Calendar.getInstance();
			// Removes rows older than the keep period, counted back from now; the default period
			// is 30 days.
			calendar.add(Calendar.DAY_OF_YEAR, 0 - day);
			SqlBuilder sql = new SqlBuilder();
			sql.append("Delete FROM t_eb_bgcontrollogdetail Where FCreateDate < ?", calendar.getTime());
			DB.execute(BgBaseConstant.epm, sql);
			// The time is cached only after the delete has run.
			CacheServiceHelper.put(DELETE_HISTORY_LOG, new Date());
		}
	}

	/**
	 * Builds yyyy-MM-dd HH:mm:ss.SSS in local time. The month gets 1 added because Calendar months
	 * start at 0.
	 */
	private static String getCurrTime() {
		StringBuilder time = new StringBuilder();
		Calendar calendar = Calendar.getInstance();
		time.append(calendar.get(Calendar.YEAR)).append("-").append(getTime(2, calendar.get(Calendar.MONTH) + 1))
				.append("-").append(getTime(2, calendar.get(Calendar.DAY_OF_MONTH))).append(" ")
				.append(getTime(2, calendar.get(Calendar.HOUR_OF_DAY))).append(":")
				.append(getTime(2, calendar.get(Calendar.MINUTE))).append(":")
				.append(getTime(2, calendar.get(Calendar.SECOND))).append(".")
				.append(getTime(3, calendar.get(Calendar.MILLISECOND)));
		return time.toString();
	}

	/**
	 * Left-pads with zeros to width 2 or 3; for example, (3, 7) gives 007 and (2, 12) gives 12.
	 * Any other width returns null.
	 */
	private static String getTime(int sign, int value) {
		switch (sign) {
			case 2:
				if (value < 10) {
					return "0" + value;
				} else {
					return String.valueOf(value);
				}
			case 3:
				if (value < 10) {
					return "00" + value;
				} else if (value < 100) {
					return "0" + value;
				} else {
					return String.valueOf(value);
				}
		}
		return null;
	}

	/**
	 * 获取日志保存天数
	 */
	public static int getDeleteDay() {
		// Reads the first value the BudgetControlDeleteLog group yields as a day count. An empty
		// group or any failure, a non-numeric value included, gives 30.
		try {
			Set<String> logs = LogSignHelper.getLogSignByGropNum("BudgetControlDeleteLog");
			if (logs == null || logs.isEmpty()) {
				return 30;
			}
			return Integer.parseInt(logs.iterator().next());
		} catch (Throwable ex) {
			BgControlLogUtils.log.info("BgControlLogUtils-getDeleteDay", ex);
			return 30;
		}
	}
	
	/**
	 * Any failure while reading the sign counts as false.
	 */
	public static boolean isNeedLog() {
        try {
			return LogSignHelper.needLog("BudgetControlLog", "NeedLog");
		} catch (Throwable ex) {
			BgControlLogUtils.log.info("BgControlLogUtils-isNeedLog", ex);
			return false;
		}
	}

	/**
	 * Follows the same pattern as getDeleteDay, with a default of 20000.
	 */
	public static int getLogMaxLength() {
		try {
			Set<String> logs = LogSignHelper.getLogSignByGropNum("BudgetControlLogMaxLength");
			if (logs == null || logs.isEmpty()) {
				return 20000;
			}
			return Integer.parseInt(logs.iterator().next());
		} catch (Throwable ex) {
			BgControlLogUtils.log.info("BgControlLogUtils-BudgetControlLogMaxLength", ex);
			return 20000;
		}
	}


	public static boolean isMergeEntry() {
		try {
			return LogSignHelper.needLog("BudgetControlMergeEntry", "NeedMerge");
		} catch (Throwable ex) {
			BgControlLogUtils.log.info("BgControlLogUtils-isNeedLog", ex);
			return false;
		}
	}

	public static boolean isQueryAllOrg() {
		try {
			return LogSignHelper.needLog("BudgetControlDimensionOrg", "NeedQueryAllOrg");
		} catch (Throwable ex) {
			BgControlLogUtils.log.info("BgControlLogUtils-isQueryAllOrg", ex);
			return false;
		}
	}

	/**
	 * Falls through to the default of 100 when the group is empty or reading fails.
	 */
	public static Integer getWarningDataSize() {
		try {
			Set<String> logs = LogSignHelper.getLogSignByGropNum("BudgetControlWarningDataSize");
			if (logs == null || logs.isEmpty()) {
				;
			} else {
				return Integer.parseInt(logs.iterator().next());
			}
		} catch (Throwable ex) {
			BgControlLogUtils.log.info("BgControlLogUtils-getWarningDataSize", ex);
		}
		return 100;
	}

	/**
	 * Follows the same pattern, with a default of 50000.
	 */
	public static Integer getVersionConstrastGptSize() {
		try {
			Set<String> logs = LogSignHelper.getLogSignByGropNum("VersionConstrastGptSize");
			if (logs == null || logs.isEmpty()) {
				;
			} else {
				return Integer.parseInt(logs.iterator().next());
			}
		} catch (Throwable ex) {
			BgControlLogUtils.log.info("BgControlLogUtils-getVersionConstrastGptSize", ex);
		}
		return 50000;
	}
}
