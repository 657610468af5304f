package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;

/**
 * Parameters of a gather run started by hand: the calling application, the period and the batch size for queries.
 */
public class DataGatherHandCallParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String appNum;
    private String periodNum;
    /**
     * A primitive int, so an unset batch size reads as 0. Callers using it as a batch size need a
     * positive value.
     */
    private int sqlBatch;

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public String getPeriodNum() {
        return periodNum;
    }

    public void setPeriodNum(String periodNum) {
        this.periodNum = periodNum;
    }

    public int getSqlBatch() {
        return sqlBatch;
    }

    public void setSqlBatch(int sqlBatch) {
        this.sqlBatch = sqlBatch;
    }
}
