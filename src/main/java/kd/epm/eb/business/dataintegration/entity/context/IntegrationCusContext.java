package kd.epm.eb.business.dataintegration.entity.context;

import java.util.List;

/**
 * The working state of one scheme while it runs: the rows read from the source in the current
 * batch, the rows converted for the target, and the counters that end up in its log.
 */
public class IntegrationCusContext {

    @SuppressWarnings("rawtypes")
    private List sourceRowData;
    @SuppressWarnings("rawtypes")
    private List targetRowData;
    /**
     * The counters start at 0.
     */
    private int successCnt;
    private int failCnt;
    private int synCount;
    /** Source rows that stand for one counted row (a row of several values counts once). */
    private int sourceDataCountDiv = 1;
    /** Whether the rows read are added to the synchronized count (false when the source gave a total). */
    private boolean calculateSynCount = true;

    public IntegrationCusContext() {
    }

    /**
     * Starts from the state of another context, so that a scheme-specific context can take over
     * the counters set up before it.
     */
    public IntegrationCusContext(IntegrationCusContext source) {
        // A null source leaves the defaults: a divisor of 1, and rows are counted.
        if (source != null) {
            // The row lists are shared, not copied, so a change through either context shows in
            // both. The counters are copied by value.
            this.sourceRowData = source.sourceRowData;
            this.targetRowData = source.targetRowData;
            this.successCnt = source.successCnt;
            this.failCnt = source.failCnt;
            this.synCount = source.synCount;
            this.sourceDataCountDiv = source.sourceDataCountDiv;
            this.calculateSynCount = source.calculateSynCount;
        }
    }

    @SuppressWarnings("rawtypes")
    public List getSourceRowData() {
        return sourceRowData;
    }

    @SuppressWarnings("rawtypes")
    public void setSourceRowData(List sourceRowData) {
        this.sourceRowData = sourceRowData;
    }

    @SuppressWarnings("rawtypes")
    public List getTargetRowData() {
        return targetRowData;
    }

    @SuppressWarnings("rawtypes")
    public void setTargetRowData(List targetRowData) {
        this.targetRowData = targetRowData;
    }

    public int getSuccessCnt() {
        return successCnt;
    }

    public void setSuccessCnt(int successCnt) {
        this.successCnt = successCnt;
    }

    public int getFailCnt() {
        return failCnt;
    }

    public void setFailCnt(int failCnt) {
        this.failCnt = failCnt;
    }

    public int getSynCount() {
        return synCount;
    }

    /** A missing total counts as none. */
    public void setSynCount(Integer synCount) {
        // Unboxing a null Integer would throw NullPointerException, hence the check.
        this.synCount = synCount == null ? 0 : synCount;
    }

    public int getSourceDataCountDiv() {
        return sourceDataCountDiv;
    }

    public void setSourceDataCountDiv(int sourceDataCountDiv) {
        this.sourceDataCountDiv = sourceDataCountDiv;
    }

    public boolean isCalculateSynCount() {
        return calculateSynCount;
    }

    public void setCalculateSynCount(boolean calculateSynCount) {
        this.calculateSynCount = calculateSynCount;
    }
}
