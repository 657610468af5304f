/*
 * Bundles the title, message text and operation type of one alert as three independent strings;
 * nothing checks them or ties them together, and each stays null until its setter runs.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * The title, message and operation of a dynamic alert.
 */
public class DynamicAlertPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String titleString;
    private String messageString;
    /**
     * The operation type is a free string, not an enum, so any value a caller sets is stored
     * exactly as given.
     */
    private String operationTypeString;

    public String getTitleString() {
        return titleString;
    }

    public void setTitleString(String titleString) {
        this.titleString = titleString;
    }

    public String getMessageString() {
        return messageString;
    }

    public void setMessageString(String messageString) {
        this.messageString = messageString;
    }

    public String getOperationTypeString() {
        return operationTypeString;
    }

    public void setOperationTypeString(String operationTypeString) {
        this.operationTypeString = operationTypeString;
    }
}
