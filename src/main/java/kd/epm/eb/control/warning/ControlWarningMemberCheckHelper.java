/*
 * Checks whether the JVM heap is too full to continue, using a ratio threshold from the log-sign
 * setting group "ControlWaringCheckMember". getCheckMemberPercent reads that threshold, and
 * checkMember compares it with (total - free) / max heap. When the first reading is over the
 * threshold, it waits three seconds and reads again. Only if the second reading is still over does
 * it throw a KDBizException. Any other Throwable, inside either method, is logged and swallowed.
 */
package kd.epm.eb.control.warning;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogSignHelper;

public class ControlWarningMemberCheckHelper {
    private static final Log log = LogFactory.getLog(ControlWarningMemberCheckHelper.class);

    /**
     * Same as the two-argument form with the flag on, so thresholds below 0.6 never trigger a
     * check.
     */
    public static void checkMember(Double usePercent) {
        checkMember(usePercent, true);
    }

    public static void checkMember(Double usePercent, boolean isCheckusePercent) {
        try {
            if (usePercent == null) {
                return;
            }
            // With the flag on, a threshold such as 0.5 returns at once. With the flag off, any
            // non-null threshold is compared.
            if (isCheckusePercent && usePercent < 0.6D) {
                return;
            }
            long free = Runtime.getRuntime().freeMemory();
            long total = Runtime.getRuntime().totalMemory();
            long max = Runtime.getRuntime().maxMemory();
            // Used heap as a share of the maximum heap. For example, total 800 MB, free 200 MB and
            // max 1000 MB give 600 / 1000 = 0.6.
            double usePercent_current = (double) (total - free) / max;
            log.info("budget-control-warning-log : free=" + free + ";total=" + total + ";max=" + max + ";usePercent=" + usePercent_current);
            if (usePercent_current > usePercent) {
                log.info("budget-control-warning-log : start gc");
                try {
                    // The pause gives the JVM time to free memory, so only the second reading
                    // decides whether to throw.
                    Thread.sleep(3000L);
                } catch (InterruptedException e) {
                    log.info("budget-control-warning-log : Thread-sleep" + e);
                }
                free = Runtime.getRuntime().freeMemory();
                total = Runtime.getRuntime().totalMemory();
                max = Runtime.getRuntime().maxMemory();
                usePercent_current = (double) (total - free) / max;
                log.info("budget-control-warning-log :  after gc free=" + free + ";total=" + total + ";max=" + max + ";usePercent=" + usePercent_current);
                if (usePercent_current > usePercent)
                    throw new KDBizException(ResManager.loadKDString("系统内存不足，无法支持指定的操作。", "ControlWarningMemberCheckHelper_1", "epm-eb-business", new Object[0]));
            }
        } catch (KDBizException e) {
            // Rethrown here so the Throwable clause below cannot swallow the memory error meant
            // for the caller.
            throw e;
        } catch (Throwable e) {
            log.info("budget-control-warning-log : ControlWarningMemberCheckHelper-exception" + e);
        }
    }

    public static Double getCheckMemberPercent() {
        try {
            // Only the first value in the set's iteration order is parsed. An empty set, or text
            // that is not a number, yields null, and checkMember treats null as "do not check".
            Set<String> percent = LogSignHelper.getLogSignByGropNum("ControlWaringCheckMember");
            log.info("budget-control-warning-log : ControlWarningMemberCheckHelper-getCheckMemberPercent" + JSONUtils.toString(percent));
            if (percent == null || percent.isEmpty())
                return null;
            return Double.valueOf(Double.parseDouble(percent.iterator().next()));
        } catch (Throwable ex) {
            log.info("budget-control-warning-log : ControlWarningMemberCheckHelper-getCheckMemberPercent" + ex);
            return null;
        }
    }
}
