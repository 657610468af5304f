/*
 * Entry point for submitting and withdrawing bills. Each call delegates to a fresh AdjustSubmitOp
 * or AdjustUnSubmitOp and writes one info log built with LogStats, opened before the work and
 * closed after it.
 */
package kd.epm.eb.business.adjust;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.LogStats;

/**
 * 预算调整单、调剂单操作 <br>
 */
public class AdjustOp {

    private final static Log log = LogFactory.getLog(AdjustOp.class);

    /**
     * Returns a new instance on each call, since the class holds no state.
     */
    public static AdjustOp get() {
        return new AdjustOp();
    }

    /**
     * 提交预算调整单、调剂单
     *
     * @param bills 预算调整单、调剂单列表
     */
    public void submit(DynamicObject[] bills) {
        LogStats stats = new LogStats("adjustBill submit log:");
        AdjustSubmitOp.get().submit(bills);
        stats.add("adjustBill submit end.");
        log.info(stats.toString());
    }

    /**
     * 撤销提交预算调整、调剂单
     *
     * @param bills 预算调整、调剂单列表
     */
    public void unSubmit(DynamicObject[] bills) {
        LogStats stats = new LogStats("adjustBill unsubmit log:");
        AdjustUnSubmitOp.get().unSubmit(bills);
        stats.add("adjustBill unsubmit end.");
        log.info(stats.toString());
    }

}
