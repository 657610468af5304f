// Stand-in for the host platform's type kd.bos.report.IReportView.
package kd.bos.report;

import kd.bos.form.IFormView;

/** The view of a report page. */
public interface IReportView extends IFormView {
}
