package kd.epm.eb.business.DimensionView;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.olap.service.view.bean.UpgradeViewResult;

class ViewMemberUpgradeServiceTest {

    private static final DBRoute EPM = DBRoute.of("epm");

    private static void sql(String sql, Object... params) {
        DB.execute(EPM, sql, params);
    }

    private static long count(String sql, Object... params) {
        return DB.query(EPM, sql, params, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    private static List<String> numbers(List<Model> models) {
        return models.stream().map(Model::getNumber).collect(Collectors.toList());
    }

    @Test
    void upgradedModelsAreSkippedMultiDimModelsLoseTheirViewsAndBadModelsFail() {
        long ok = 8_540_001L;
        long eb = 8_540_002L;
        long bad = 8_540_003L;
        sql("insert into t_eb_model (fid, freporttype, fshownumber) values (?, '1', 'VMU_OK')", ok);
        sql("insert into t_eb_businessmodel (fid, fmodelid, fnumber) values (?, ?, 'BM_OK')", ok + 100, ok);
        sql("insert into t_eb_viewentry (fid, fdimensionid, fviewid, fviewgroupid) values (?, ?, ?, ?)", ok + 100, ok + 200, ok + 300, ok + 400);

        sql("insert into t_eb_model (fid, freporttype, fshownumber) values (?, '4', 'VMU_EB')", eb);
        sql("insert into t_eb_dimensionview (fid, fmodelid, fsource) values (?, ?, '1')", eb + 100, eb);
        sql("insert into t_eb_dimensionview (fid, fmodelid, fsource) values (?, ?, '1')", eb + 101, ok);

        sql("insert into t_eb_model (fid, freporttype, fshownumber) values (?, '1', 'VMU_BAD')", bad);
        sql("insert into t_eb_dimension (fid, fmodelid, fnumber) values (?, ?, 'Entity')", bad + 200, bad);
        sql("insert into t_eb_businessmodel (fid, fmodelid, fnumber) values (?, ?, 'BM_BAD')", bad + 100, bad);
        sql("insert into t_eb_viewentry (fid, fdimensionid) values (?, ?)", bad + 100, bad + 200);

        UpgradeViewResult result = ViewMemberUpgradeService.upgradeOldModel(Arrays.asList(ok, eb, bad));

        assertEquals(Arrays.asList("VMU_OK"), numbers(result.getAlreadyUpgradeModel()));
        assertEquals(Arrays.asList("VMU_EB"), numbers(result.getSuccessModel()));
        assertEquals(Arrays.asList("VMU_BAD"), numbers(result.getFailModel()));
        assertEquals("alreadyUpgradeModel:VMU_OK;successModel:VMU_EB;failModel:VMU_BAD;", result.getMessage());
        assertTrue(result.getErrorMessage().startsWith("VMU_BAD;traceId:"), result.getErrorMessage());
        assertEquals(0L, count("select count(*) from t_eb_dimensionview where fmodelid = ?", eb));
        assertEquals(1L, count("select count(*) from t_eb_dimensionview where fmodelid = ?", ok));
    }
}
