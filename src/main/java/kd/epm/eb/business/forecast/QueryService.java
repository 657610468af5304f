package kd.epm.eb.business.forecast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCanvasDatasetService;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * Reads the model data a forecast is shown with.
 */
public class QueryService {

    private static final QueryService INSTANCE = new QueryService();

    public static QueryService getInstance() {
        return INSTANCE;
    }

    private QueryService() {
    }

    /**
     * The cells of the dataset for the members asked, keyed by their members in the dataset's
     * dimension order. The sandbox a forecast wrote in is read when one is given.
     */
    public Map<MembersKey, BGCell> queryCurrData(long modelId, long datasetId, Long sandboxId,
                                                 Map<String, Set<String>> queryDim, Map<String, Long> dimViewMap) {
        QueryRequest request = new QueryRequest(modelId, datasetId, queryDim);
        request.setViewMap(dimViewMap);
        AnalysisCanvasDataset canvasDataset = IDUtils.isEmptyLong(sandboxId) ? null
                : AnalysisCanvasDatasetService.getInstance().load(sandboxId, datasetId);
        // A sandbox that never held data of the dataset has no sandbox cube: the base data is read.
        if (canvasDataset != null) {
            AnalysisContext analysisContext = new AnalysisContext(canvasDataset.getAnalysisCubeId(),
                    canvasDataset.getCanvasId(), sandboxId, canvasDataset.getSeq());
            analysisContext.getAnalysisCubeMap().put(datasetId, canvasDataset.getAnalysisCubeNum());
            Options options = new Options();
            options.setUseAnalysis(true);
            options.setAnalysisContext(analysisContext);
            request.setOptions(options);
        }
        List<String> dims = new ArrayList<>(queryDim.keySet());
        Map<MembersKey, BGCell> result = new HashMap<>(16);
        for (BGCell cell : OlapCommService.getInstance().queryList(request)) {
            result.put(key(cell.getMemberMap(), dims), cell);
        }
        return result;
    }

    private static MembersKey key(Map<String, String> members, List<String> dims) {
        Object[] keys = new Object[dims.size()];
        for (int i = 0; i < dims.size(); i++) {
            keys[i] = members.get(dims.get(i));
        }
        return new MembersKey(keys);
    }

    /**
     * The value of one cell divided by the data unit (rounded to 10 decimals); zero when the cell is
     * missing or empty.
     */
    public Object getCellValue(IModelCacheHelper modelCache, Map<String, String> cellMembers, List<String> sortedDimList,
                               Map<MembersKey, BGCell> cells, BigDecimal dataUnit) {
        BGCell found = null;
        for (BGCell cell : cells.values()) {
            boolean match = true;
            for (String dim : sortedDimList) {
                String wanted = cellMembers.get(dim);
                if (wanted != null && !wanted.equals(cell.getMemberMap().get(dim))) {
                    match = false;
                    break;
                }
            }
            if (match) {
                found = cell;
                break;
            }
        }
        Object value = found == null ? null : found.getValue();
        BigDecimal number;
        if (value instanceof BigDecimal) {
            number = (BigDecimal) value;
        } else if (value instanceof Number) {
            number = new BigDecimal(value.toString());
        } else {
            number = BigDecimal.ZERO;
        }
        if (dataUnit != null && dataUnit.signum() != 0) {
            number = number.divide(dataUnit, 10, RoundingMode.HALF_UP);
        }
        return number;
    }
}
