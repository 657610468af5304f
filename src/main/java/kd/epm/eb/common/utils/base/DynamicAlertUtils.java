/*
 * Builds a modal show-parameter for the eb_dynamicalert form from the alert object and asks the
 * given view to open it.
 */
package kd.epm.eb.common.utils.base;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.pojo.DynamicAlertPojo;

/**
 * Opens the dynamic alert form (eb_dynamicalert) showing a title and a message.
 */
public final class DynamicAlertUtils {

    private DynamicAlertUtils() {
    }

    public static void openDynamicAlert(IFormView view, DynamicAlertPojo alert) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_dynamicalert");
        parameter.setCaption(alert.getTitleString());
        // The title string serves both as the window caption and as the "title" custom parameter;
        // the form receives title, message and operationType under those exact keys.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("title", alert.getTitleString());
        parameter.setCustomParam("message", alert.getMessageString());
        parameter.setCustomParam("operationType", alert.getOperationTypeString());
        view.showForm(parameter);
    }
}
