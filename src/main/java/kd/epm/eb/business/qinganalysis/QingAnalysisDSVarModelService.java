/*
 * Collects, for one model, the values assigned to report variables across all its light-analysis
 * data sources. It reads the rows that QingAnalysisDSVarService stores and returns dimension
 * number -> variable number -> member number; when two data sources give the same dimension and
 * variable, the row read later overwrites the earlier one.
 */
package kd.epm.eb.business.qinganalysis;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The values given to report variables in a model's light-analysis data sources, as
 * dimension -> variable -> member number. A value is kept as JSON with the member's "number".
 */
public class QingAnalysisDSVarModelService {

    private static final QingAnalysisDSVarModelService INSTANCE = new QingAnalysisDSVarModelService();

    public static QingAnalysisDSVarModelService getInstance() {
        return INSTANCE;
    }

    private QingAnalysisDSVarModelService() {
    }

    public Map<String, Map<String, String>> getModelVarConf(Long modelId) {
        Map<String, Map<String, String>> result = new HashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query(QingAnalysisDSVarService.ENTITY, QingAnalysisDSVarService.FIELDS,
                new QFilter("model", "=", modelId).toArray())) {
            String json = row.getString("variablejson");
            // Unassigned rows, saved with empty JSON, are skipped here.
            if (json == null || json.trim().isEmpty()) {
                continue;
            }
            // A value starting with "{" is parsed and its "number" taken, e.g. {"number":"M01"}
            // gives M01; any other text is the number itself, trimmed.
            String number = json.trim().startsWith("{") ? JSON.parseObject(json).getString("number") : json.trim();
            // JSON without a "number" leaves the variable out.
            if (number != null) {
                result.computeIfAbsent(row.getString("dimnumber"), k -> new HashMap<>(8)).put(row.getString("varnumber"), number);
            }
        }
        return result;
    }
}
