package kd.epm.eb.business.analyzeReport.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.analysereport.pojo.MemberView;
import kd.epm.eb.common.analysereport.pojo.VarParams;

class AnalyseRptVarExecUtilTest {

    private static DynamicObject save(String entity, Object... kv) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    @Test
    void periodParametersShowTheOffsetPeriodOfThePageAndOthersThePageMember() {
        long model = save("epm_model", "number", "RVE_R2", "name", "RVE_R2").getLong("id");
        DynamicObject bp = save("epm_dimension", "model", model, "number", "BudgetPeriod", "name", "BudgetPeriod", "dseq", 1);
        DynamicObject entity = save("epm_dimension", "model", model, "number", "Entity", "name", "Entity", "dseq", 2);
        DynamicObject year = save("epm_bperiodmembertree", "model", model, "number", "FY2024", "name", "2024", "isleaf", false);
        for (int m = 1; m <= 3; m++) {
            save("epm_bperiodmembertree", "model", model, "number", "FY2024.M0" + m, "name", "2024 month " + m,
                    "parent", year.getLong("id"), "isleaf", true, "dseq", m);
        }
        save("epm_entitymembertree", "model", model, "number", "E1", "name", "Head office");
        long lastMonth = save("eb_dimensionparameter", "model", model, "dimension", bp, "offset", "-1", "name", "Last month").getLong("id");
        long thisMonth = save("eb_dimensionparameter", "model", model, "dimension", bp, "offset", "", "name", "This month").getLong("id");
        long org = save("eb_dimensionparameter", "model", model, "dimension", entity, "name", "Org").getLong("id");
        long unused = save("eb_dimensionparameter", "model", model, "dimension",
                save("epm_dimension", "model", model, "number", "Version", "dseq", 3), "name", "Version").getLong("id");

        VarParams params = new VarParams();
        params.setModelId(model);
        params.setParamIds(new HashSet<>(Arrays.asList(lastMonth, thisMonth, org, unused)));
        params.getPageDimMembers().put("BudgetPeriod", new MemberView("FY2024.M03", 0L));
        params.getPageDimMembers().put("Entity", new MemberView("E1", 0L));

        Map<Long, String> values = AnalyseRptVarExecUtil.executeVars(params).getParamVals();

        assertEquals("2024 month 2", values.get(lastMonth));
        assertEquals("2024 month 3", values.get(thisMonth));
        assertEquals("Head office", values.get(org));
        assertFalse(values.containsKey(unused));
    }
}
