// Stand-in for the outside integration hub's micro-service isc/iscb ISCDataCopyService: registers a table as a
// metadata schema, and runs a data copy (isc_data_copy, started by its trigger) from its source schema to its
// target schema with the copy's column mapping and filters; when the copy ends it calls the trigger's
// OnTaskSuccess event handlers. Registered in outside-services.properties in stubs/.
package standin.isc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ISCDataCopyServiceStandIn {

    private static final String EPM = "@epm";
    private static final DBRoute ROUTE = DBRoute.of("epm");
    private static final String MSVC = "msvc://";

    /**
     * Registers (or refreshes) "table@epm" of the data source as a metadata schema whose properties are the
     * table's columns, and gives the schema's id.
     */
    public Long syncMetaData(String dsNumber, String type, String objectName) {
        IntegrationHub.record("ISCDataCopyService.syncMetaData(" + dsNumber + "," + type + "," + objectName + ")");
        DynamicObject ds = BusinessDataServiceHelper.loadSingle("isc_data_source", "id,number",
                new QFilter[]{new QFilter("number", "=", dsNumber)});
        DynamicObject schema = BusinessDataServiceHelper.loadSingle("isc_metadata_schema", "id",
                new QFilter[]{new QFilter("number", "=", objectName)});
        schema = schema == null ? BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema")
                : BusinessDataServiceHelper.loadSingle(schema.getPkValue(), "isc_metadata_schema");
        schema.set("number", objectName);
        schema.set("name", objectName);
        schema.set("type", type);
        schema.set("group", ds);
        DynamicObjectCollection props = schema.getDynamicObjectCollection("prop_entryentity");
        props.clear();
        String table = objectName.endsWith(EPM) ? objectName.substring(0, objectName.length() - EPM.length()) : objectName;
        for (FieldInfo field : DB.getFieldInfo(ROUTE, table)) {
            DynamicObject prop = props.addNew();
            prop.set("prop_name", field.getFieldName());
            prop.set("prop_label", field.getFieldName());
            prop.set("data_type", field.getDataType());
            prop.set("is_primary_key", Boolean.FALSE);
        }
        SaveServiceHelper.save(new DynamicObject[]{schema});
        return schema.getLong("id");
    }

    /**
     * Runs the data copy of the trigger: reads the source schema's rows, keeps those the copy's "in" filters
     * allow (their values come as JSON arrays in params under the filter's variable), maps the columns and
     * writes the rows to the target schema. Then each OnTaskSuccess event handler of the trigger (a micro-service
     * "msvc://cloud.app.Service.method") is called with {"trigger_id": trigger id, "total_count": rows}.
     * Answers {"success": true, "total_count": rows}, or success false with a "msg".
     */
    public Map<String, Object> syncExecute(String triggerNumber, Map<String, Object> params) {
        IntegrationHub.record("ISCDataCopyService.syncExecute(" + triggerNumber + "," + JSON.toJSONString(params) + ")");
        Map<String, Object> result = new HashMap<>();
        DynamicObject trigger = BusinessDataServiceHelper.loadSingle("isc_data_copy_trigger", "id,data_copy,event_handlers",
                new QFilter[]{new QFilter("number", "=", triggerNumber)});
        if (trigger == null || trigger.getDynamicObject("data_copy") == null) {
            result.put("success", Boolean.FALSE);
            result.put("msg", "no data copy started by trigger " + triggerNumber);
            return result;
        }
        DynamicObject copy = BusinessDataServiceHelper.loadSingle(trigger.getDynamicObject("data_copy").getPkValue(), "isc_data_copy");
        String source = copy.getDynamicObject("source_schema").getString("number");
        String target = copy.getDynamicObject("target_schema").getString("number");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : read(source)) {
            if (passes(row, copy.getDynamicObjectCollection("filter_entries"), params)) {
                Map<String, Object> out = new LinkedHashMap<>();
                for (DynamicObject mapping : copy.getDynamicObjectCollection("mapping_entries")) {
                    out.put(mapping.getString("mapping_tar_column"), value(row, mapping.getString("mapping_src_column")));
                }
                rows.add(out);
            }
        }
        write(target, rows);
        result.put("success", Boolean.TRUE);
        result.put("total_count", rows.size());
        for (DynamicObject handler : trigger.getDynamicObjectCollection("event_handlers")) {
            if ("OnTaskSuccess".equals(handler.getString("datacopy_event"))) {
                String[] address = handler.getString("event_handler").substring(MSVC.length()).split("\\.");
                Map<String, Object> event = new HashMap<>();
                event.put("trigger_id", trigger.getLong("id"));
                event.put("total_count", rows.size());
                DispatchServiceHelper.invokeBizService(address[0], address[1], address[2], address[3], event);
            }
        }
        return result;
    }

    private static List<Map<String, Object>> read(String schema) {
        if (!schema.endsWith(EPM)) {
            return new ArrayList<>(IntegrationHub.table(schema));
        }
        String table = schema.substring(0, schema.length() - EPM.length());
        return DB.query(ROUTE, "select * from " + table, rs -> {
            List<Map<String, Object>> list = new ArrayList<>();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= n; i++) {
                    row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                list.add(row);
            }
            return list;
        });
    }

    private static void write(String schema, List<Map<String, Object>> rows) {
        if (!schema.endsWith(EPM)) {
            IntegrationHub.table(schema).addAll(rows);
            return;
        }
        if (rows.isEmpty()) {
            return;
        }
        String table = schema.substring(0, schema.length() - EPM.length());
        List<String> columns = new ArrayList<>(rows.get(0).keySet());
        StringBuilder sql = new StringBuilder("insert into ").append(table).append(" (").append(String.join(",", columns))
                .append(") values (");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        List<Object[]> params = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            params.add(row.values().toArray());
        }
        DB.executeBatch(ROUTE, sql.append(")").toString(), params);
    }

    private static boolean passes(Map<String, Object> row, DynamicObjectCollection filters, Map<String, Object> params) {
        for (DynamicObject filter : filters) {
            Object values = params == null ? null : params.get(filter.getString("filter_value_var"));
            if (values == null || !"in".equalsIgnoreCase(filter.getString("filter_compare"))) {
                continue;
            }
            Set<String> allowed = new HashSet<>(JSON.parseArray(values.toString(), String.class));
            Object v = value(row, filter.getString("filter_column"));
            if (v == null || !allowed.contains(v.toString())) {
                return false;
            }
        }
        return true;
    }

    private static Object value(Map<String, Object> row, String column) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (e.getKey().equalsIgnoreCase(column)) {
                return e.getValue();
            }
        }
        return null;
    }
}
