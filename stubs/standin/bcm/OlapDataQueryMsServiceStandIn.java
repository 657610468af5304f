// Stand-in for the outside consolidation product's micro-service fi/bcm OlapDataQueryMsService: queries the
// cube of a consolidation model (ConsolidationCube). Registered in outside-services.properties in stubs/.
package standin.bcm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.olap.dataSources.DimensionFilterItem;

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
        List<DimensionFilterItem> filter = new ArrayList<>(allowed.size());
        allowed.forEach((dim, members) -> filter.add(new DimensionFilterItem(dim, new ArrayList<>(members))));
        Set<String> shown = new LinkedHashSet<>(query.getJSONArray("showDims").toJavaList(String.class));
        List<Object> datas = new ArrayList<>();
        for (Object[] sum : ConsolidationCube.cube(modelNumber).select(new ArrayList<>(shown),
                Collections.singletonList(ConsolidationCube.MEASURE), filter, true)) {
            // the cube gives the value first, then the shown members
            List<Object> row = new ArrayList<>(Arrays.asList(sum).subList(1, sum.length));
            row.add(sum[0]);
            datas.add(row);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("datas", datas);
        data.put("dimension", shown);
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }
}
