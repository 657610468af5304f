// Stand-in for the host platform's type kd.bos.form.FormConfig.
package kd.bos.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The runtime settings of a form: its id, caption and the entity it edits. */
public class FormConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private String formId;
    private String entityTypeId;
    private String caption;
    private final List<String> plugins = new ArrayList<>();
    private String modelType = "BaseFormModel";


    public FormConfig(String formId, String entityTypeId) {
        this.formId = formId;
        this.entityTypeId = entityTypeId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    /** The class names of the plugins attached to the form. */
    public List<String> getPlugins() {
        return plugins;
    }

    /** The kind of form: "BaseFormModel", "BillFormModel", "ListModel" or "DynamicFormModel". */
    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
