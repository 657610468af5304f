/*
 * Report component for fixed templates. It adds no behaviour of its own and passes every
 * constructor argument straight to DynamicReportService.
 */
package kd.epm.eb.business.analysiscanvas.query.report;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.ReportModel;
import kd.epm.eb.spread.template.ITemplateModel;

/**
 * 固定模板的报表组件。固定模板的行列成员在模板里已经确定，由页面缓存中的表格管理器给出
 * 每行每列的维度成员，取数、写回的流程与动态模板相同，只是不展开行列成员。
 */
public class FixReportService extends DynamicReportService {

    public FixReportService(String itemId,
                            AnalysisCanvasBox canvasBox,
                            ReportModel reportModel,
                            ITemplateModel templateModel,
                            IFormView formView) {
        super(itemId, canvasBox, reportModel, templateModel, formView);
    }
}
