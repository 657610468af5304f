/*
 * Serializable holder of the switches that steer one budget-control run; it starts in standard
 * mode with balance calculation on and every other switch off. Two accessors depend on the mode:
 * in flexible mode setOccAgain ignores its argument and stores true, and in standard mode
 * getDeductByEntry returns false. setOccAgain reads the mode at call time, so setStandard must be
 * called first for the mode to apply. getDeductByEntry reads the mode when it is called, so call
 * order does not matter there.
 */
package kd.epm.eb.control.impl;

import java.io.Serializable;

import kd.epm.eb.control.face.IControlManager;

/**
 * 预算管控管理器
 **/
public class ControlManagerImpl implements IControlManager, Serializable {

    private static final long serialVersionUID = 6652639400529280053L;

    // true 标准部署预算控制模式，false 柔性部署预算控制模式
    private boolean standard = true;

    @Override
    public boolean isStandard() {
        return standard;
    }

    @Override
    public void setStandard(boolean standard) {
        this.standard = standard;
    }

    private boolean returnBudget = false;

    @Override
    public boolean isReturnBudget() {
        return returnBudget;
    }

    @Override
    public void setReturnBudget(boolean returnBudget) {
        this.returnBudget = returnBudget;
    }

    private boolean isQueryBalance = false;

    @Override
    public boolean isQueryBalance() {
        return isQueryBalance;
    }

    @Override
    public void setQueryBalance(boolean isQueryBalance) {
        this.isQueryBalance = isQueryBalance;
    }

    /**
     * Balance calculation is the only check switched on by default.
     */
    private boolean calcBalance = true;

    @Override
    public boolean isCalcBalance() {
        return calcBalance;
    }

    @Override
    public void setCalcBalance(boolean calcBalance) {
        this.calcBalance = calcBalance;
    }

    private boolean occupation = false;

    @Override
    public boolean isOccupation() {
        return occupation;
    }

    @Override
    public void setOccupation(boolean occupation) {
        this.occupation = occupation;
    }

    private boolean execute = false;

    @Override
    public boolean isExecute() {
        return execute;
    }

    @Override
    public void setExecute(boolean execute) {
        this.execute = execute;
    }

    /**
     * Boxed flags such as this one start as false, but the setter accepts any value, including
     * null, and the getter returns whatever was stored.
     */
    private Boolean validBalance = false;

    @Override
    public Boolean isValidBalance() {
        return validBalance;
    }

    @Override
    public void setValidBalance(Boolean validBalance) {
        this.validBalance = validBalance;
    }

    private boolean isUserRequest = false;

    @Override
    public boolean isUserRequest() {
        return isUserRequest;
    }

    @Override
    public void setUserRequest(boolean isUserRequest) {
        this.isUserRequest = isUserRequest;
    }

    private Boolean isDelEntry = false;
    @Override
    public Boolean isDelentry() {
        return isDelEntry;
    }

    @Override
    public void setDelEntry(Boolean isDelEntry) {
        this.isDelEntry = isDelEntry;
    }

    private Boolean canOccAgain = false;
    private Boolean deductByEntry = false;

    /**
     * Stores the argument only in standard mode. For example, after setStandard(false),
     * setOccAgain(false) still stores true, and a later setStandard(true) leaves it true.
     */
    @Override
    public void setOccAgain(Boolean canOccAgain) {
        if(!this.standard){
            this.canOccAgain = Boolean.TRUE;
        }else {
            this.canOccAgain = canOccAgain;
        }
    }

    @Override
    public Boolean canOccAgain() {
        return canOccAgain;
    }

    @Override
    public void setDeductByEntry(Boolean deductByEntry) {
        this.deductByEntry = deductByEntry;
    }

    /**
     * The stored value is returned only in flexible mode.
     */
    @Override
    public Boolean getDeductByEntry() {
        return this.standard ? Boolean.FALSE : deductByEntry;
    }

    private boolean isNegativeOcc = false;

    @Override
    public boolean isNegativeOcc() {
        return isNegativeOcc;
    }

    @Override
    public void setNegativeOcc(boolean isNegativeOcc) {
        this.isNegativeOcc = isNegativeOcc;
    }
}
