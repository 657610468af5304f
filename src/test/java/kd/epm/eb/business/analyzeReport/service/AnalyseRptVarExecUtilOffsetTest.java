/*
 * Builds a model with a single budget period member, FY2024.M01, and a period parameter that asks
 * for five periods earlier, then expects executeVars to throw KDBizException.
 */
package kd.epm.eb.business.analyzeReport.service;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static kd.epm.eb.TestStore.save;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.analysereport.pojo.MemberView;
import kd.epm.eb.common.analysereport.pojo.VarParams;

/** An offset outside the budget periods is a user error, not an NPE. */
class AnalyseRptVarExecUtilOffsetTest {

    @Test
    void anOffsetOutsideTheBudgetPeriodsIsAUserError() {
        long model = save("epm_model", "number", "RVE_R2B").getLong("id");
        DynamicObject bp = save("epm_dimension", "model", model, "number", "BudgetPeriod", "dseq", 1);
        save("epm_bperiodmembertree", "model", model, "number", "FY2024.M01", "name", "M01", "isleaf", true);
        // With only one period saved, an offset of -5 from FY2024.M01 has no period to land on.
        long p = save("eb_dimensionparameter", "model", model, "dimension", bp, "offset", "-5", "name", "Long ago").getLong("id");
        VarParams params = new VarParams();
        params.setModelId(model);
        params.setParamIds(Collections.singleton(p));
        // The page's BudgetPeriod member is the base that the offset is applied to.
        params.getPageDimMembers().put("BudgetPeriod", new MemberView("FY2024.M01", 0L));
        assertThrows(KDBizException.class, () -> AnalyseRptVarExecUtil.executeVars(params));
    }
}
