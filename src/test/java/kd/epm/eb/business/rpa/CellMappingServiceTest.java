/*
 * Checks how CellMappingService splits mapped cells for one sheet. getFloatArea turns each float
 * info of a template area into a cell range. saveMappingCell then saves the cells as runs, each
 * run either plain or inside one float range, with an index map of the float runs. The spread
 * manager must be built from the template before either call.
 */
package kd.epm.eb.business.rpa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;

/** The mapped cells of a sheet are saved in runs of plain cells and of each float range of the template's area. */
class CellMappingServiceTest {

    @Test
    void mappedCellsAreGroupedByTheFloatRangesOfTheArea() {
        // The area starts at B2. row_offset 3 to rowEnd_offset 4 with col_offset 1 gives rows 5–6
        // from column C to F, that is C5:F6, and row_offset 6 gives C8:F8. The float infos are
        // listed out of order, but the result is ordered C5:F6 then C8:F8.
        FixTemplateModel template = TemplateModelJSONUtil.parseFixTemplateModel("{\"areaRanges\":[{\"areaRange\":\"B2:F9\","
                + "\"rowdims\":[\"Account\"],\"coldims\":[\"Period\"],\"floatInfos\":["
                + "{\"row_offset\":6,\"rowEnd_offset\":6,\"col_offset\":1},{\"row_offset\":3,\"rowEnd_offset\":4,\"col_offset\":1}]}]}");
        FixSpreadManager spread = new FixSpreadManager();
        spread.buildReportManager(template);
        Map<String, List<String>> areas = CellMappingService.getFloatArea(spread, template);
        assertEquals(Collections.singletonMap("B2:F9", Arrays.asList("C5:F6", "C8:F8")), areas);

        JSONObject cells = new JSONObject();
        // Read as zero-based row#column, "4#3" and "5#3" fall on rows 5–6 inside C5:F6 and "7#4"
        // falls on row 8 inside C8:F8. "2#2" and "6#2" are outside both ranges.
        for (String ebCell : new String[]{"2#2", "4#3", "5#3", "6#2", "7#4"}) {
            cells.put(ebCell, new JSONObject().fluentPut("ebCell", ebCell).fluentPut("excelSheet", "S1"));
        }
        // The cells are saved for sheet 7301 of integration 7300 and read back by those ids.
        CellMappingService.saveMappingCell(cells, 7301L, 7300L, spread, areas, "{}");

        JSONObject saved = JSON.parseObject(QueryServiceHelper.queryOne("eb_rpa_integration_cell", "mapping",
                new QFilter("rpaintegration", "=", 7300L).and(new QFilter("sheet", "=", 7301L)).toArray()).getString("mapping"));
        // Runs are numbered 0 to 3 in order. Plain runs are keyed g_<run> and float runs
        // f_<run>_<float index>, so 6#2 starts a new plain run between the two float runs.
        assertEquals("[g_0=[2#2], f_1_0=[4#3, 5#3], g_2=[6#2], f_3_1=[7#4]]", saved.getJSONArray("data").stream()
                .map(o -> ((JSONObject) o).getString("key") + "=" + ((JSONObject) o).getJSONArray("cells").stream()
                        .map(c -> ((JSONObject) c).getString("ebCell")).collect(Collectors.toList()))
                .collect(Collectors.toList()).toString());
        // floatIndexMap keeps the range and the float index for each float run key, here C8:F8 and
        // 1 for f_3_1.
        assertEquals("C8:F8", saved.getJSONObject("floatIndexMap").getJSONObject("f_3_1").getString("area"));
        assertEquals(1, saved.getJSONObject("floatIndexMap").getJSONObject("f_3_1").getIntValue("index"));
    }
}
