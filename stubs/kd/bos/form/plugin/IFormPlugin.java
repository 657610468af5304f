// Stand-in for the host platform's type kd.bos.form.plugin.IFormPlugin.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

/** Code attached to a form: it is given the view it works on. */
public interface IFormPlugin {
    void setView(IFormView view);

    IFormView getView();
}
