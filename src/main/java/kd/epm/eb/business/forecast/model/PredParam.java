/*
 * Gathers the options of one run behind plain accessors with no checks. Unset booleans read false
 * and bpNum reads 0, while bpStart, bpEnd and both lists stay null until set; the list getters
 * return the stored list itself.
 */
package kd.epm.eb.business.forecast.model;

import java.io.Serializable;
import java.util.List;

/**
 * The request of a forecast run: the budget periods to forecast, the options and the targets and factors.
 */
public class PredParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean seasonal;
    private boolean holiday;
    private String unFill;
    private String useModel;
    /**
     * A boolean here, while PredictResult stores autoWrite as a String, so saving a run's setting
     * into a result row means formatting it.
     */
    private boolean autoWrite;
    /**
     * Kept apart from bpStart and bpEnd, which are full MemberDto objects with id, number, name
     * and scope; nothing here ties this count to them.
     */
    private int bpNum;
    private MemberDto bpStart;
    private MemberDto bpEnd;
    private List<PredTarget> targets;
    private List<PredFactor> factors;

    public boolean isSeasonal() {
        return seasonal;
    }

    public void setSeasonal(boolean seasonal) {
        this.seasonal = seasonal;
    }

    public boolean isHoliday() {
        return holiday;
    }

    public void setHoliday(boolean holiday) {
        this.holiday = holiday;
    }

    public String getUnFill() {
        return unFill;
    }

    public void setUnFill(String unFill) {
        this.unFill = unFill;
    }

    public String getUseModel() {
        return useModel;
    }

    public void setUseModel(String useModel) {
        this.useModel = useModel;
    }

    public boolean isAutoWrite() {
        return autoWrite;
    }

    public void setAutoWrite(boolean autoWrite) {
        this.autoWrite = autoWrite;
    }

    public int getBpNum() {
        return bpNum;
    }

    public void setBpNum(int bpNum) {
        this.bpNum = bpNum;
    }

    public MemberDto getBpStart() {
        return bpStart;
    }

    public void setBpStart(MemberDto bpStart) {
        this.bpStart = bpStart;
    }

    public MemberDto getBpEnd() {
        return bpEnd;
    }

    public void setBpEnd(MemberDto bpEnd) {
        this.bpEnd = bpEnd;
    }

    public List<PredTarget> getTargets() {
        return targets;
    }

    public void setTargets(List<PredTarget> targets) {
        this.targets = targets;
    }

    public List<PredFactor> getFactors() {
        return factors;
    }

    public void setFactors(List<PredFactor> factors) {
        this.factors = factors;
    }
}
