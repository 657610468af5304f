/*
 * Extends the per-scheme run state with the cursor of a consolidation read: an index into the
 * periods, the year/period pair now being read, and a map from dimension number to column position
 * in the returned rows. It is built from an existing context, so counters and row lists set
 * earlier carry over.
 */
package kd.epm.eb.business.dataintegration.entity.context;

import java.util.Map;
import kd.epm.eb.business.dataintegration.entity.BcmPYParam;

/**
 * Run state of a consolidation scheme: the year/period being read and the column of each dimension in the rows returned.
 */
public class BcmIntegrationCusContext extends IntegrationCusContext {

    private int currentPeriodIndex;
    private BcmPYParam currentPY;
    private Map<String, Integer> dimIndex;

    public BcmIntegrationCusContext(IntegrationCusContext source) {
        super(source);
    }

    public int getCurrentPeriodIndex() {
        return currentPeriodIndex;
    }

    public void setCurrentPeriodIndex(int currentPeriodIndex) {
        this.currentPeriodIndex = currentPeriodIndex;
    }

    public BcmPYParam getCurrentPY() {
        return currentPY;
    }

    public void setCurrentPY(BcmPYParam currentPY) {
        this.currentPY = currentPY;
    }

    public Map<String, Integer> getDimIndex() {
        return dimIndex;
    }

    public void setDimIndex(Map<String, Integer> dimIndex) {
        this.dimIndex = dimIndex;
    }
}
