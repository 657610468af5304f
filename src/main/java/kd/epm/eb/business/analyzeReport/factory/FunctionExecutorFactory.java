/*
 * Turns a stored function record into an OrderFunction and its executor, and collects into
 * VarParams every dimension group and judge condition the function refers to. selectParams walks
 * the function's member filter, sort settings and display layout, and hands condition items to
 * ConditionExecutorFactory.selectParams. getExecutor maps the function type to an executor.
 */
package kd.epm.eb.business.analyzeReport.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.analyzeReport.execute.IFunctionExecutor;
import kd.epm.eb.business.analyzeReport.execute.OrderFunctionExecutor;
import kd.epm.eb.common.analysereport.constants.FieldTypeEnum;
import kd.epm.eb.common.analysereport.pojo.VarParams;
import kd.epm.eb.common.analysereport.pojo.functions.Function;
import kd.epm.eb.common.analysereport.pojo.functions.OrderFunction;
import kd.epm.eb.common.analysereport.pojo.functions.steps.FieldLayout;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberFilter;
import kd.epm.eb.common.analysereport.pojo.functions.steps.ShowLayout;
import kd.epm.eb.common.analysereport.pojo.functions.steps.SortWay;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 自定义函数执行器的创建。函数 eb_analyzereportfuntion 的各步骤（成员筛选、排序方式、展示方式）以 JSON 存于
 * allstepdata_tag；目前函数均为排序函数（OrderFunction）。
 */
public class FunctionExecutorFactory {

    private FunctionExecutorFactory() {
    }

    /**
     * 按函数对象创建执行器；varParams 不为空时把函数引用的维度组、判断条件加入参数，使之一并解析
     */
    public static IFunctionExecutor parserAndSelParam(DynamicObject obj, VarParams varParams) {
        // Every record becomes an OrderFunction; the stored step JSON is handed over as text.
        OrderFunction function = new OrderFunction();
        function.setModelId(refId(obj, "model"));
        function.setNumber(obj.getString("number"));
        function.setStepData(obj.getString("allstepdata_tag"));
        if (varParams != null) {
            selectParams(varParams, function);
        }
        return getExecutor(function);
    }

    /**
     * The model field may hold the referenced object, whose id is read, or a bare id value
     * converted by IDUtils.toLong.
     */
    private static long refId(DynamicObject obj, String key) {
        Object value = obj.get(key);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return IDUtils.toLong(value);
    }

    /**
     * 把函数引用的维度组、判断条件加入参数
     */
    public static void selectParams(VarParams varParams, Function function) {
        // Functions other than OrderFunction add nothing to the parameters.
        if (!(function instanceof OrderFunction)) {
            return;
        }
        OrderFunction orderFunction = (OrderFunction) function;
        MemberFilter memberFilter = orderFunction.getMemberFilter();
        if (memberFilter != null) {
            ConditionExecutorFactory.selectParams(varParams, memberFilter.getFilterCondition());
        }
        SortWay sortWay = orderFunction.getSortWay();
        if (sortWay != null) {
            // The sort basis is a dimension group id, registered alongside the groups compared by
            // the sort condition.
            if (sortWay.getSortAccord() != null) {
                varParams.getDimMemberGroupIds().add(sortWay.getSortAccord());
            }
            ConditionExecutorFactory.selectParams(varParams, sortWay.getSortCondition());
        }
        ShowLayout showLayout = orderFunction.getShowLayout();
        if (showLayout != null && showLayout.getFieldLayoutList() != null) {
            for (FieldLayout fieldLayout : showLayout.getFieldLayoutList()) {
                // Each display column is registered by its type: a DIMGROUP field's showField is
                // taken as a dimension group id and a CONDITION field's as a condition id; columns
                // of other types add nothing.
                if (FieldTypeEnum.DIMGROUP.getValue().equals(fieldLayout.getFieldType())) {
                    varParams.getDimMemberGroupIds().add(IDUtils.toLong(fieldLayout.getShowField()));
                } else if (FieldTypeEnum.CONDITION.getValue().equals(fieldLayout.getFieldType())) {
                    varParams.getConditionIds().add(IDUtils.toLong(fieldLayout.getShowField()));
                }
            }
        }
    }

    /**
     * 函数的执行器；不支持的函数类型返回 null
     */
    public static IFunctionExecutor getExecutor(Function function) {
        // parserAndSelParam always builds an OrderFunction and so always gets an executor here;
        // other callers can receive null.
        if (function instanceof OrderFunction) {
            return new OrderFunctionExecutor((OrderFunction) function);
        }
        return null;
    }
}
