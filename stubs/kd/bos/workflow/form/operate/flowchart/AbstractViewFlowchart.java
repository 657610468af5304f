// Stand-in for the host platform's type kd.bos.workflow.form.operate.flowchart.AbstractViewFlowchart.
package kd.bos.workflow.form.operate.flowchart;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/** Opens the flow chart of a bill's process. */
public class AbstractViewFlowchart {

    public static final String FLOWCHART_FORM = "wf_flowchart";

    private String billId;

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    /** Shows the chart form of the bill in a dialog of the view. */
    public void showFlowchart(IFormView view) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(FLOWCHART_FORM);
        p.setCustomParam("businessKey", billId);
        p.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(p);
    }
}
