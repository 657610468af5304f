package kd.epm.eb.olap.service.view.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of upgrading old models to dimension views: models done before, done now and failed.
 */
public class UpgradeViewResult implements java.io.Serializable {

    private List<Long> alreadyUpgradeModel = new ArrayList<>(8);
    private List<Long> successModel = new ArrayList<>(8);
    private List<Long> failModel = new ArrayList<>(8);
    private String errorMessage;
    private String message;

    public List<Long> getAlreadyUpgradeModel() {
        return alreadyUpgradeModel;
    }

    public List<Long> getSuccessModel() {
        return successModel;
    }

    public List<Long> getFailModel() {
        return failModel;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
