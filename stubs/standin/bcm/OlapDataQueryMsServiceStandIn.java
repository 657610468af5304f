// Stand-in for the outside consolidation product's micro-service fi/bcm OlapDataQueryMsService: queries the
// cube of a consolidation model (ConsolidationCube). Registered in outside-services.properties in stubs/.
package standin.bcm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class OlapDataQueryMsServiceStandIn {

    /**
     * The cells whose members equal the fixed dimensions ("fixDim") and lie in the filters' members ("filters":
     * dim, val), summed by the members of the shown dimensions ("showDims"). Answers {"success": true, "data":
     * {"datas": rows of the shown members then the value, "dimension": the shown dimensions in row order}}.
     */
    public Map<String, Object> queryData(String modelNumber, String queryJson) {
        JSONObject query = JSON.parseObject(queryJson);
        Map<String, Set<String>> allowed = new HashMap<>();
        for (Object f : query.getJSONArray("filters")) {
            JSONObject range = (JSONObject) f;
            allowed.computeIfAbsent(range.getString("dim"), k -> new HashSet<>()).addAll(range.getJSONArray("val").toJavaList(String.class));
        }
        JSONObject fix = query.getJSONObject("fixDim");
        if (fix != null) {
            fix.forEach((dim, member) -> allowed.computeIfAbsent(dim, k -> new HashSet<>()).add(String.valueOf(member)));
        }
        Set<String> shown = new LinkedHashSet<>(query.getJSONArray("showDims").toJavaList(String.class));
        Map<List<String>, BigDecimal> sums = new LinkedHashMap<>();
        for (ConsolidationCube.Cell cell : new ArrayList<>(ConsolidationCube.cells(modelNumber))) {
            boolean in = true;
            for (Map.Entry<String, Set<String>> e : allowed.entrySet()) {
                if (!e.getValue().contains(cell.members.get(e.getKey()))) {
                    in = false;
                    break;
                }
            }
            if (in) {
                List<String> key = new ArrayList<>(shown.size());
                shown.forEach(dim -> key.add(cell.members.get(dim)));
                sums.merge(key, cell.value, BigDecimal::add);
            }
        }
        List<Object> datas = new ArrayList<>(sums.size());
        sums.forEach((members, value) -> {
            List<Object> row = new ArrayList<>(members);
            row.add(value);
            datas.add(row);
        });
        Map<String, Object> data = new HashMap<>();
        data.put("datas", datas);
        data.put("dimension", shown);
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }
}
