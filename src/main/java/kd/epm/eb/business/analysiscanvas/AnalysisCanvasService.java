/*
 * Loads one canvas row from eb_analysiscanvas by id and copies its id, number, name, item and page
 * columns into an AnalysisCanvas. The service is a singleton held by InnerClass.
 */
package kd.epm.eb.business.analysiscanvas;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvas;

/**
 * 分析画布表 eb_analysiscanvas 的读取。
 */
public class AnalysisCanvasService {

    private static final String ENTITY_NAME = "eb_analysiscanvas";

    private static final String FIELDS = "id,number,name,item,page";

    private static class InnerClass {
        private static final AnalysisCanvasService instance = new AnalysisCanvasService();
    }

    public static AnalysisCanvasService getInstance() {
        return InnerClass.instance;
    }

    private AnalysisCanvasService() {
    }

    /**
     * 按 id 读取画布，不存在时返回 null。
     */
    public AnalysisCanvas load(Long canvasId) {
        // A null id returns null without querying, the same result as an id with no row, so
        // callers must handle null in both cases.
        if (canvasId == null) {
            return null;
        }
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(ENTITY_NAME, FIELDS,
                new QFilter[]{new QFilter("id", "=", canvasId)});
        if (dynamicObject == null) {
            return null;
        }
        AnalysisCanvas canvas = new AnalysisCanvas();
        canvas.setId(dynamicObject.getLong("id"));
        canvas.setNumber(dynamicObject.getString("number"));
        canvas.setName(dynamicObject.getString("name"));
        // item and page are copied as raw text; nothing here parses them.
        canvas.setItem(dynamicObject.getString("item"));
        canvas.setPage(dynamicObject.getString("page"));
        return canvas;
    }
}
