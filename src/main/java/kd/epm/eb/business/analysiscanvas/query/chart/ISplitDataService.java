/*
 * Second query pass for chart split values. buildSplitQueryDim adds the split lookups to the
 * QueryDto list, and processQuerySplitResult reads them back into the item; getInstance decides
 * whether a chart has splits at all.
 */
package kd.epm.eb.business.analysiscanvas.query.chart;

import java.util.List;

import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;

/**
 * 图表的序值（标线、仪表分段）二次查询。
 */
public interface ISplitDataService {

    /**
     * 构建序值查询维度
     */
    void buildSplitQueryDim(CustomItem item, List<QueryDto> dtoList);

    /**
     * 处理序值查询结果
     */
    void processQuerySplitResult(CustomItem item, List<QueryDto> dtoList);

    /**
     * 带序值的图表（柱、线、柱线、排序柱、仪表）返回序值服务，其余图表返回 null。
     */
    static ISplitDataService getInstance(AnalysisCanvasBox canvasBox, CustomItem item) {
        // Non-chart components never have split values.
        if (!AnalysisCanvasConstants.TYPE_CHART.equals(item.getType())) {
            return null;
        }
        ChartModel chartModel = ModelHelper.getModel(item, ChartModel.class);
        // An unreadable chart config also yields no split service.
        if (chartModel == null) {
            return null;
        }
        String chartType = chartModel.getType();
        if (AnalysisCanvasConstants.CHART_BAR.equals(chartType)
                || AnalysisCanvasConstants.CHART_LINE.equals(chartType)
                || AnalysisCanvasConstants.CHART_BARLINE.equals(chartType)
                || AnalysisCanvasConstants.CHART_SORT_BAR.equals(chartType)
                || AnalysisCanvasConstants.CHART_GAUGE.equals(chartType)) {
            // The service is built without a form view here, so the split methods get a null view.
            return new BarLineChartDataService(canvasBox, null);
        }
        return null;
    }
}
