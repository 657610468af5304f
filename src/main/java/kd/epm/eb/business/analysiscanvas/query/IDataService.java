/*
 * Contract for per-component data services, used in two phases. buildQueryDim merges what a
 * component needs into the shared QueryDto list; after the queries run, processQueryResult writes
 * the results back to the items. Both calls receive the same item, filter and dto lists plus the
 * operation type and calculation parameters, and getInstance picks the implementation from the
 * component type.
 */
package kd.epm.eb.business.analysiscanvas.query;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.query.chart.BarLineChartDataService;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.business.analysiscanvas.query.chart.PieChartDataService;
import kd.epm.eb.business.analysiscanvas.query.table.Table2DataService;

/**
 * 组件数据服务：先把组件要查的维度成员合并进 QueryDto 列表，查询完成后再把结果写回组件。
 */
public interface IDataService {

    /**
     * 构建查询维度成员
     */
    void buildQueryDim(List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> dtoList,
                       AnalysisCanvasConstants.OptType optType, JSONObject calcParam);

    /**
     * 处理查询结果
     */
    void processQueryResult(List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> dtoList,
                            AnalysisCanvasConstants.OptType optType, JSONObject calcParam);

    /**
     * 按组件类型（图表再按图表类型）取数据服务；没有查询的组件类型返回 null。
     */
    static IDataService getInstance(CustomItem item, AnalysisCanvasBox canvasBox, IFormView formView) {
        String type = item.getType();
        // A missing type yields no service, because a switch on a null String would throw
        // NullPointerException.
        if (type == null) {
            return null;
        }
        switch (type) {
            case AnalysisCanvasConstants.TYPE_CHART:
                // If the chart config cannot be read, chartType becomes null and the chart falls
                // through to the bar/line service.
                ChartModel chartModel = ModelHelper.getModel(item, ChartModel.class);
                String chartType = chartModel == null ? null : chartModel.getType();
                if (AnalysisCanvasConstants.CHART_PIE.equals(chartType)
                        || AnalysisCanvasConstants.CHART_ANNULAR.equals(chartType)
                        || AnalysisCanvasConstants.CHART_PROGRESS.equals(chartType)) {
                    return new PieChartDataService(canvasBox, formView);
                }
                // Map charts get no service here, so they are not queried through this path.
                if (AnalysisCanvasConstants.CHART_MAP.equals(chartType)) {
                    return null;
                }
                // Any other chart type, including an unknown or null one, is handled by the
                // bar/line service.
                return new BarLineChartDataService(canvasBox, formView);
            case AnalysisCanvasConstants.TYPE_SLIDER:
                return new SliderDataService(canvasBox, formView);
            case AnalysisCanvasConstants.TYPE_DUPONT_NODE:
                return new DupontDataService(canvasBox, formView);
            case AnalysisCanvasConstants.TYPE_TABLE2:
                return new Table2DataService(canvasBox, formView);
            case AnalysisCanvasConstants.TYPE_PREDICT:
                return new PredictDataService(canvasBox, formView);
            // Other component types get no data service.
            default:
                return null;
        }
    }
}
