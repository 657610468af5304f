/*
 * Exports template variable references by attaching each reference row to its template's export
 * row under VAR_REFS. It also adds the referenced variable's number as varnumber. The constructor
 * must receive the already built template rows, so that selOtherInfo can find a template row by
 * number.
 */
package kd.epm.eb.business.analyzeReport.impexp.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;

/**
 * 模板变量引用（eb_analysevarsel）的导出：每条引用挂到所属模板的导出行下（varRefs），
 * 引用的变量以编码（varnumber）记录，便于导入后按编码重新关联。
 */
public class TempVarRefExportHandler extends ARptExportHandler {

    /**
     * Package-visible key under which each template row collects its reference rows.
     */
    static final String VAR_REFS = "varRefs";

    /**
     * Maps template number to template export row. A repeated number keeps the last row, and rows
     * without a number are left out.
     */
    private final Map<String, Map<String, Object>> templateRows = new HashMap<>(16);

    public TempVarRefExportHandler(List<Map<String, Object>> allTempRowData) {
        for (Map<String, Object> row : allTempRowData) {
            Object number = row.get("number");
            if (number != null) {
                templateRows.put(number.toString(), row);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void selOtherInfo(DynamicObject obj, Map<String, Object> rowData) {
        String varType = obj.getString("vartype");
        VariableTypeEnum typeEnum = VariableTypeEnum.getVariableTypeByNumber(varType);
        long varId = refId(obj, "var");
        // An unknown variable type or a missing variable id leaves varnumber unset.
        if (typeEnum != null && varId != 0L) {
            // Runs one query per reference row.
            DynamicObject var = QueryServiceHelper.queryOne(typeEnum.getMetadata(), "id,number",
                    new QFilter[]{new QFilter("id", "=", varId)});
            if (var != null) {
                rowData.put("varnumber", var.getString("number"));
            }
        }
        DynamicObject template = obj.getDynamicObject("rpttemp");
        // A reference whose template is missing, or is not among the exported rows, is not
        // attached anywhere.
        Map<String, Object> templateRow = template == null ? null : templateRows.get(template.getString("number"));
        if (templateRow != null) {
            ((List<Map<String, Object>>) templateRow.computeIfAbsent(VAR_REFS, k -> new ArrayList<Map<String, Object>>(8)))
                    .add(rowData);
        }
    }

    private long refId(DynamicObject obj, String key) {
        // The field may hold a loaded object or a raw id. Anything else counts as 0, which means
        // no variable.
        Object value = obj.get(key);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }
}
