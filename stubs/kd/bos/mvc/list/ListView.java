// Stand-in for the host platform's type kd.bos.mvc.list.ListView.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

/** A list page: the bill form it lists comes from its show parameter. */
public class ListView extends FormView {

    public ListView(ListShowParameter parameter, IDataModel model) {
        super(parameter, model);
    }

    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }
}
