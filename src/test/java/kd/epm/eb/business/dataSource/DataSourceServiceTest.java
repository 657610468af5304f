/*
 * Inserts a model row directly into t_eb_model and records its cached cube version, then calls
 * updateDataSource twice with different ports, users and modifiers. Every epbs_datasource record
 * must end up holding the second call's connection URL, user and modifier. The model's cached cube
 * version must have risen by exactly 2, one step for each call.
 */
package kd.epm.eb.business.dataSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.cache.Cache;

/** The cube server is repointed on every data source, and every model's cube version is raised. */
class DataSourceServiceTest {

    private static DynamicObject[] sources() {
        // A null filter loads every data source record with only the listed fields.
        return BusinessDataServiceHelper.load("epbs_datasource", "id,dataconnect,serveraddress,port,username,modifier", null);
    }

    @Test
    void everyDataSourcePointsAtTheNewServer() {
        DB.execute(BgBaseConstant.epm, "insert into t_eb_model (fid, fnumber) values (?, ?)", new Object[]{10401L, "DS-M"});
        // A null result means no version was cached yet, and the difference below counts it as 0.
        String before = Cache.get().get("eb_cube_version_10401");

        DataSourceService.get().updateDataSource("localhost", "8899", "olap", "secret", 10L);
        DataSourceService.get().updateDataSource("localhost", "8898", "olap2", "secret", 11L);

        DynamicObject[] sources = sources();
        assertTrue(sources.length >= 1);
        for (DynamicObject source : sources) {
            assertEquals("http://localhost:8898/bos-olap-webserver/services/httpolap", source.getString("dataconnect"));
            assertEquals("olap2", source.getString("username"));
            assertEquals(11L, source.getLong("modifier"));
        }
        // Worked number: with no earlier version, two updates leave the cached version at 2, so
        // raised = 2 − 0.
        long raised = Long.parseLong(Cache.get().get("eb_cube_version_10401")) - (before == null ? 0L : Long.parseLong(before));
        assertEquals(2L, raised);
    }
}
