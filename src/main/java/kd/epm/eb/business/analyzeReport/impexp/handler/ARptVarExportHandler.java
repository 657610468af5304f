/*
 * Adds a fixed export context and a batch lookup that turns referenced object ids into numbers.
 * Subclasses call the lookup in handleData before the base sort runs.
 */
package kd.epm.eb.business.analyzeReport.impexp.handler;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.analysereport.pojo.VarExportContext;

/**
 * 分析报告变量（期间参数等）的导出处理，带导出上下文（体系、业务模型）。
 * 子类按需把引用的其他变量 id 转成编码，便于导入到其他体系。
 */
public class ARptVarExportHandler extends ARptExportHandler {

    private final VarExportContext varExportContext;

    public ARptVarExportHandler(VarExportContext varExportContext) {
        this.varExportContext = varExportContext;
    }

    public VarExportContext getVarExportContext() {
        return varExportContext;
    }

    /**
     * 查询变量对象的编码：id -> 编码
     */
    protected Map<Long, String> queryNumbers(String entityName, Collection<Long> ids) {
        // The map is sized to the id count. Ids with no matching record are absent from it, so
        // callers must allow a missing number.
        Map<Long, String> numbers = new HashMap<>(ids.size());
        // No ids means no query, and an empty map is returned.
        if (ids.isEmpty()) {
            return numbers;
        }
        // One query covers all ids and reads only id and number.
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, "id,number",
                new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject row : rows) {
            numbers.put(row.getLong("id"), row.getString("number"));
        }
        return numbers;
    }
}
