/*
 * Pairs one decomposition detail with one decomposition record, so a single query result can carry
 * both. Either side stays null until its setter is called, so readers should check before using
 * it.
 */
package kd.epm.eb.common.decompose.entity;

public class AdjustDecomposeQueryVO {
    private AdjustDecomposeDetail adjustDecomposeDetail;
    private AdjustDecomposeRecord adjustDecomposeRecord;

    public AdjustDecomposeDetail getAdjustDecomposeDetail() {
        return adjustDecomposeDetail;
    }

    public void setAdjustDecomposeDetail(AdjustDecomposeDetail adjustDecomposeDetail) {
        this.adjustDecomposeDetail = adjustDecomposeDetail;
    }

    public AdjustDecomposeRecord getAdjustDecomposeRecord() {
        return adjustDecomposeRecord;
    }

    public void setAdjustDecomposeRecord(AdjustDecomposeRecord adjustDecomposeRecord) {
        this.adjustDecomposeRecord = adjustDecomposeRecord;
    }

}
