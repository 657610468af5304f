/*
 * Tests AnalyseRptVarExecUtil.executeVars for dimension parameters and for ranking functions, and
 * checks that AnalyseRptGenUtil.replaceVar writes a function's result text into a report bookmark.
 * The first test sets page members for BudgetPeriod and Entity. It checks that a period parameter
 * resolves to the page period moved by its offset, and that an Entity parameter resolves to the
 * page member's name. A parameter whose dimension has no page member gets no value. The second
 * test builds an OrderFunction from a filter, a sort setting and a show layout, and saves its step
 * data. It then executes the function by id and compares the text of the first three member
 * combinations.
 */
package kd.epm.eb.business.analyzeReport.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static kd.epm.eb.TestStore.save;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.WebOffice;
import kd.epm.eb.common.analysereport.AnalyseWebOfficeVarEntity;
import kd.epm.eb.common.analysereport.constants.FieldTypeEnum;
import kd.epm.eb.common.analysereport.constants.FunctionShowType;
import kd.epm.eb.common.analysereport.constants.SortWayEnum;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.analysereport.pojo.AnalyseRptEntity;
import kd.epm.eb.common.analysereport.pojo.MemberView;
import kd.epm.eb.common.analysereport.pojo.VarParams;
import kd.epm.eb.common.analysereport.pojo.functions.FunctionStrResult;
import kd.epm.eb.common.analysereport.pojo.functions.OrderFunction;
import kd.epm.eb.common.analysereport.pojo.functions.steps.FieldLayout;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberFilter;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberInfo;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberRange;
import kd.epm.eb.common.analysereport.pojo.functions.steps.ShowLayout;
import kd.epm.eb.common.analysereport.pojo.functions.steps.SortWay;

class AnalyseRptVarExecUtilTest {

    @Test
    void periodParametersShowTheOffsetPeriodOfThePageAndOthersThePageMember() {
        long model = save("epm_model", "number", "RVE_R2", "name", "RVE_R2").getLong("id");
        DynamicObject bp = save("epm_dimension", "model", model, "number", "BudgetPeriod", "name", "BudgetPeriod", "dseq", 1);
        DynamicObject entity = save("epm_dimension", "model", model, "number", "Entity", "name", "Entity", "dseq", 2);
        // FY2024 is a non-leaf parent, and its three monthly leaves carry dseq 1 to 3.
        DynamicObject year = save("epm_bperiodmembertree", "model", model, "number", "FY2024", "name", "2024", "isleaf", false);
        for (int m = 1; m <= 3; m++) {
            save("epm_bperiodmembertree", "model", model, "number", "FY2024.M0" + m, "name", "2024 month " + m,
                    "parent", year.getLong("id"), "isleaf", true, "dseq", m);
        }
        save("epm_entitymembertree", "model", model, "number", "E1", "name", "Head office");
        // An offset of "-1" from the page member FY2024.M03 resolves to FY2024.M02, so the value
        // is "2024 month 2".
        long lastMonth = save("eb_dimensionparameter", "model", model, "dimension", bp, "offset", "-1", "name", "Last month").getLong("id");
        // An empty offset resolves to the page period itself, giving "2024 month 3".
        long thisMonth = save("eb_dimensionparameter", "model", model, "dimension", bp, "offset", "", "name", "This month").getLong("id");
        // This parameter has no offset field, and its value is the name of the Entity page member
        // E1.
        long org = save("eb_dimensionparameter", "model", model, "dimension", entity, "name", "Org").getLong("id");
        // The Version dimension gets no page member in params, so this parameter's id is missing
        // from the result map.
        long unused = save("eb_dimensionparameter", "model", model, "dimension",
                save("epm_dimension", "model", model, "number", "Version", "dseq", 3), "name", "Version").getLong("id");

        VarParams params = new VarParams();
        params.setModelId(model);
        params.setParamIds(new HashSet<>(Arrays.asList(lastMonth, thisMonth, org, unused)));
        params.getPageDimMembers().put("BudgetPeriod", new MemberView("FY2024.M03", 0L));
        params.getPageDimMembers().put("Entity", new MemberView("E1", 0L));

        // getParamVals maps each parameter id to the name of the member it resolved to.
        Map<Long, String> values = AnalyseRptVarExecUtil.executeVars(params).getParamVals();

        assertEquals("2024 month 2", values.get(lastMonth));
        assertEquals("2024 month 3", values.get(thisMonth));
        assertEquals("Head office", values.get(org));
        assertFalse(values.containsKey(unused));
    }

    /**
     * Builds a filter range for one dimension, with one MemberInfo per member number in the order
     * given.
     */
    private static MemberRange range(String dim, String... members) {
        MemberRange range = new MemberRange();
        range.setDimNum(dim);
        for (String m : members) {
            MemberInfo info = new MemberInfo();
            info.setMembNum(m);
            range.getMemberInfoList().add(info);
        }
        return range;
    }

    /**
     * Builds a dimension field at the given position. Only position 0 gets "/" after it, which is
     * what produces text such as "North/Sales".
     */
    private static FieldLayout field(String dim, int location) {
        FieldLayout field = new FieldLayout();
        field.setFieldType(FieldTypeEnum.DIMMENSION.getValue());
        field.setShowField(dim);
        field.setLocation(location);
        field.setPreText("");
        field.setBackText(location == 0 ? "/" : "");
        return field;
    }

    @Test
    void rankingFunctionsShowTheFirstMemberCombinationsInOrder() {
        long model = save("epm_model", "number", "RVE_R2F", "name", "RVE_R2F").getLong("id");
        save("epm_dimension", "model", model, "number", "Entity", "name", "Entity", "dseq", 1);
        save("epm_dimension", "model", model, "number", "Account", "name", "Account", "dseq", 2);
        save("epm_entitymembertree", "model", model, "number", "E1", "name", "North");
        save("epm_entitymembertree", "model", model, "number", "E2", "name", "South");
        save("epm_accountmembertree", "model", model, "number", "A1", "name", "Sales");
        save("epm_accountmembertree", "model", model, "number", "A2", "name", "Costs");

        OrderFunction function = new OrderFunction();
        function.setMemberFilter(new MemberFilter());
        // The members are listed as E2, E1 and A2, A1, yet the expected text starts with E1
        // (North) and A1 (Sales), so the output does not follow the listing order.
        function.getMemberFilter().getMemberRanges().add(range("Entity", "E2", "E1"));
        function.getMemberFilter().getMemberRanges().add(range("Account", "A2", "A1"));
        function.setSortWay(new SortWay());
        function.getSortWay().setSortWay(SortWayEnum.NULL.getVal());
        function.setShowLayout(new ShowLayout());
        function.getShowLayout().getFieldLayoutList().addAll(Arrays.asList(field("Entity", 0), field("Account", 1)));
        // Four combinations are possible but only three are shown, so South/Costs is left out. In
        // TEXT mode the shown combinations are joined with the fill text ";".
        function.getShowLayout().setShowAmount(3);
        function.getShowLayout().setShowWay(FunctionShowType.TEXT.getVal());
        function.getShowLayout().setFillWayText(";");
        // The function is stored by its step data string in allstepdata_tag, and executeVars is
        // given only the saved id.
        long id = save("eb_analyzereportfuntion", "model", model, "number", "RANK1", "allstepdata_tag",
                function.getStepDataStr()).getLong("id");

        VarParams params = new VarParams();
        params.setModelId(model);
        params.getFunctionIds().add(id);
        // getFunctionVals is keyed by function id; for this function the value is a
        // FunctionStrResult that holds the joined text.
        FunctionStrResult result = (FunctionStrResult) AnalyseRptVarExecUtil.executeVars(params).getFunctionVals().get(id);
        assertEquals("North/Sales;North/Costs;South/Sales", result.getShowStr());

        // a report's bookmark of the function is filled with the same text
        AnalyseWebOfficeVarEntity var = new AnalyseWebOfficeVarEntity();
        var.setId(id);
        var.setVarKey("rank");
        // The Function type number makes replaceVar treat this variable as a function and look it
        // up by the id set above.
        var.setVarType(VariableTypeEnum.Function.getNumber());
        AnalyseRptEntity report = new AnalyseRptEntity();
        report.setModelId(model);
        report.setRptTemp(new AnalyseRptEntity.RptTemp());
        WebOffice word = new WebOffice();
        List<String> errors = new ArrayList<>();
        // The bookmark set contains only "rank", which matches the variable key. Problems are
        // collected into errors rather than thrown.
        AnalyseRptGenUtil.getInstance().replaceVar("", errors, Collections.singleton("rank"), report,
                Collections.singletonList(var), new HashMap<>(), new HashMap<>(), word);
        // If the bookmark text differs, the failure message shows the collected errors.
        assertEquals(result.getShowStr(), word.getMarks().get(0).getValue(), errors.toString());
    }
}
