/*
 * Prepares rows for export. The export service reads each object's field values by the column
 * setup, then calls selOtherInfo once per object to add extra data, then calls handleData once on
 * the full row list. Subclasses override these two hooks, and exportedNumbers is the state they
 * share. getIgnoreFields names the fields that are left out of export.
 */
package kd.epm.eb.business.analyzeReport.impexp.handler;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 分析报告导出的行处理：导出服务按列配置取出每个对象的字段值后，交给处理器补充字段之外的信息（selOtherInfo），
 * 全部行取完后再整体处理（handleData）。默认忽略体系、业务模型与创建、修改信息等不随导出迁移的字段，
 * 记录导出对象的 id 与编码，导出行按编码排序。
 */
public class ARptExportHandler {

    /**
     * Keeps insertion order, and a repeated id overwrites its earlier number.
     */
    private final Map<Long, String> exportedNumbers = new LinkedHashMap<>(16);

    /**
     * 不导出的字段
     */
    public Set<String> getIgnoreFields() {
        // A new set is built on every call, so a caller can add to it without affecting later
        // calls.
        Set<String> ignoreFields = new HashSet<>(8);
        ignoreFields.add("model");
        ignoreFields.add("bizmodel");
        ignoreFields.add("creator");
        ignoreFields.add("createtime");
        ignoreFields.add("modifier");
        ignoreFields.add("modifytime");
        return ignoreFields;
    }

    /**
     * 补充一行的信息；默认记录对象的 id 与编码
     */
    public void selOtherInfo(DynamicObject obj, Map<String, Object> rowData) {
        Object number = rowData.get("number");
        // Uses the number already in the row and falls back to the object's own field only when
        // the row has none.
        exportedNumbers.put(obj.getLong("id"), number == null ? obj.getString("number") : number.toString());
    }

    /**
     * 全部行取完后的处理；默认按编码排序
     */
    public void handleData(List<Map<String, Object>> rowsData) {
        // Sorts in place by plain string order, so "10" comes before "9". Rows without a number
        // sort first, as empty text.
        rowsData.sort(Comparator.comparing(row -> row.get("number") == null ? "" : row.get("number").toString()));
    }

    /**
     * 已导出对象的 id -> 编码
     */
    protected Map<Long, String> getExportedNumbers() {
        return exportedNumbers;
    }
}
