/*
 * Turns a calculation request into one cube query over the same model, dataset, members, views and
 * options, and passes that query with the request's rules to the report service, returning its
 * cells.
 */
package kd.epm.eb.olap.service.biztemplate;

import java.util.List;

import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.service.OlapReportService;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * The query step of a business flow: reads the request's scope with its rules worked out.
 */
public class QueryBizTemplate {

    public static QueryBizTemplate newInstance() {
        return new QueryBizTemplate();
    }

    public List<BGCell> doService(AlgoCalcRequest request) {
        // The query's selectDims stays at its empty default here.
        QueryRequest query = new QueryRequest(request.getModelId(), request.getDatasetId(), request.getMemberInfo());
        query.setViewMap(request.getViewMap());
        query.setOptions(request.getOptions());
        return OlapReportService.getInstance().reportQuery(null, request.getRules(), java.util.Collections.singletonList(query));
    }
}
