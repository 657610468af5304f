// Stand-in for the host platform's type kd.bos.form.control.Control.
package kd.bos.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/** A control on a page: its key, and the view and data model it belongs to. */
public class Control {

    private String key;
    private IFormView view;
    private IDataModel model;
    private LocaleString caption;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        if (model == null && view != null) {
            return view.getModel();
        }
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }
}
