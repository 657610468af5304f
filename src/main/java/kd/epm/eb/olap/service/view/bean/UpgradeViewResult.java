/*
 * Holds the outcome of an upgrade run as three model lists plus two texts. Each list starts empty
 * and has no setter, so callers fill it by adding to the list its getter returns. That getter
 * hands back the field itself.
 */
package kd.epm.eb.olap.service.view.bean;

import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.common.cache.impl.Model;

/**
 * The outcome of upgrading old models to dimension views: models done before, done now and failed.
 */
public class UpgradeViewResult implements java.io.Serializable {

    private List<Model> alreadyUpgradeModel = new ArrayList<>(8);
    private List<Model> successModel = new ArrayList<>(8);
    private List<Model> failModel = new ArrayList<>(8);
    /**
     * Set apart from message, so a run can carry both a failure text and an ordinary note.
     */
    private String errorMessage;
    private String message;

    public List<Model> getAlreadyUpgradeModel() {
        return alreadyUpgradeModel;
    }

    public List<Model> getSuccessModel() {
        return successModel;
    }

    public List<Model> getFailModel() {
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
