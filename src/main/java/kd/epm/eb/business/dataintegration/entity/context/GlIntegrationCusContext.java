/*
 * Extends the per-scheme run state for a ledger read. toReadPeriods lists the periods,
 * currPeriodIndex points at the one being read, and currentPeriod holds it. The copy constructor
 * carries over counters and row lists from the generic context. The account type map and the
 * account id-to-number map sit alongside for use while rows are converted.
 */
package kd.epm.eb.business.dataintegration.entity.context;

import java.util.List;
import java.util.Map;
import kd.epm.eb.business.dataintegration.entity.GlPeriod;

/**
 * Run state of a general-ledger scheme: the periods to read one after another and the account lookups.
 */
public class GlIntegrationCusContext extends IntegrationCusContext {

    private List<GlPeriod> toReadPeriods;
    /**
     * Starts at 0, the first entry of toReadPeriods. Nothing here checks it against the list size
     * or keeps currentPeriod in step with it.
     */
    private int currPeriodIndex;
    private GlPeriod currentPeriod;
    private Map<String, Integer> accountType;
    private Map<Long, String> accountIdStrNumMap;

    public GlIntegrationCusContext(IntegrationCusContext source) {
        super(source);
    }

    public List<GlPeriod> getToReadPeriods() {
        return toReadPeriods;
    }

    public void setToReadPeriods(List<GlPeriod> toReadPeriods) {
        this.toReadPeriods = toReadPeriods;
    }

    public int getCurrPeriodIndex() {
        return currPeriodIndex;
    }

    public void setCurrPeriodIndex(int currPeriodIndex) {
        this.currPeriodIndex = currPeriodIndex;
    }

    public GlPeriod getCurrentPeriod() {
        return currentPeriod;
    }

    public void setCurrentPeriod(GlPeriod currentPeriod) {
        this.currentPeriod = currentPeriod;
    }

    public Map<String, Integer> getAccountType() {
        return accountType;
    }

    public void setAccountType(Map<String, Integer> accountType) {
        this.accountType = accountType;
    }

    public Map<Long, String> getAccountIdStrNumMap() {
        return accountIdStrNumMap;
    }

    public void setAccountIdStrNumMap(Map<Long, String> accountIdStrNumMap) {
        this.accountIdStrNumMap = accountIdStrNumMap;
    }
}
