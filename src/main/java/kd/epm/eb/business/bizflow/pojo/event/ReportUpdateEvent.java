/*
 * Reports that reports or approval bills changed state, including rollback, for RptUpdateHandler
 * to turn into node events.
 */
package kd.epm.eb.business.bizflow.pojo.event;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;

/**
 * @description 报表状态更新事件，已审批、已提交、撤回
 */

@JsonTypeName("ReportUpdateEvent")
public class ReportUpdateEvent extends BizEvent {

    // 是否审批单，否的话就报表
    private boolean isApproveBill;

    // 报表或审批单id
    private List<Long> rptOrBillIds;

    /**
     * The default is false, the forward case. When true, RptUpdateHandler handles only END
     * instances and sends ROLLBACK events.
     */
    private boolean isRollback = false;

    public boolean isApproveBill() {
        return isApproveBill;
    }

    public void setApproveBill(boolean approveBill) {
        isApproveBill = approveBill;
    }

    /**
     * Whether these ids are reports or approval bills depends on isApproveBill; bill ids are
     * expanded to report ids before use.
     */
    public List<Long> getRptOrBillIds() {
        return rptOrBillIds;
    }

    public void setRptOrBillIds(List<Long> rptOrBillIds) {
        this.rptOrBillIds = rptOrBillIds;
    }

    public boolean isRollback() {
        return isRollback;
    }

    public void setRollback(boolean rollback) {
        isRollback = rollback;
    }
}
