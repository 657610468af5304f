package kd.epm.eb.business.easupgrade.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Rows and filters of a scheme reading a source budget system (EAS): its ids and numbers through local copies of its tables. */
class EASDataIntegrationUtilTest {

    @Test
    void sourceIdsBecomeNumbersAndFilterNumbersBecomeIds() {
        long easdb = 12101L;
        // The source tables are reached through a route named "eas" plus the source database id.
        DBRoute eas = DBRoute.of("eas" + easdb);
        DB.execute(eas, "insert into t_org_baseunit (fid, fnumber) values (121011, 'E1'), (121012, 'E2')");
        // This maps source number Project to field F5, which makes f5 a user-defined dimension.
        DB.execute(eas, "insert into t_mbg_mbgdim (fsrcnumber, freffield) values ('Project', 'F5')");

        // as the custom handler reads a source row: org id to number, user-defined "dim:number" to the number
        List<String> sources = EASDataIntegrationUtil.getDimSources(Arrays.asList("forgunit,f5", "f2"), s -> s);
        // Row keys carry one more "f" than the source name, so "forgunit" is read from
        // "fforgunit".
        Map<String, String> row = new HashMap<>();
        row.put("fforgunit", "121012");
        row.put("ff5", "Project:P1");
        row.put("ff2", "A1");
        EASDataIntegrationUtil.convertEasData(Collections.singletonList(row), sources,
                EASDataIntegrationUtil.getIdNumberMapFromEas(sources, easdb));
        assertEquals("E2", row.get("fforgunit"));
        assertEquals("P1", row.get("ff5"));
        assertEquals("A1", row.get("ff2"));

        Map<String, List<String>> filter = new LinkedHashMap<>();
        filter.put("f2", Collections.singletonList("A1"));
        filter.put("forgunit", Arrays.asList("E1", "E9"));
        filter.put("f5", Collections.singletonList("P1"));
        // Filters go the other way. Known org numbers become ids and unknown ones such as E9 stay
        // as given. f2 gains the prefix "Acc:", and f5 gains the source number "Project:".
        EASDataIntegrationUtil.convertFilterParamMap(filter, easdb);
        assertEquals(Collections.singletonList("Acc:A1"), filter.get("f2"));
        assertEquals(Arrays.asList("121011", "E9"), filter.get("forgunit"));
        assertEquals(Collections.singletonList("Project:P1"), filter.get("f5"));
    }
}
