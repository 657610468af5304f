/*
 * Collects the results of evaluating a report's variables, with each map keyed by a Long id and
 * kept in insertion order. Conditions and parameters give text, functions give a FunctionResult,
 * dimension-member groups give a DimGroupResult, and report sections give an Apache POI Sheet of
 * their data. errorInfo holds messages as text next to the values, so one result can carry both.
 */
package kd.epm.eb.common.analysereport.pojo;

import java.util.LinkedHashMap;
import java.util.ArrayList;
import org.apache.poi.ss.usermodel.Sheet;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupResult;
import kd.epm.eb.common.analysereport.pojo.functions.FunctionResult;

public class VarValues {
    private Map<Long, String> conditionVals = new LinkedHashMap<>();
    /**
     * Starts empty. getErrorInfo returns this list itself, so callers can add messages to it
     * directly.
     */
    private List<String> errorInfo = new ArrayList<>();
    private Map<Long,FunctionResult> functionVals = new LinkedHashMap<>();
    private Map<Long,DimGroupResult> memberGroupVals = new LinkedHashMap<>();
    private Map<Long,String> paramVals = new LinkedHashMap<>();
    private Map<Long, Sheet> rptSectionsData = new LinkedHashMap<>();

    public Map<Long, String> getConditionVals() {
        return conditionVals;
    }

    public void setConditionVals(Map<Long, String> conditionVals) {
        this.conditionVals = conditionVals;
    }

    public List<String> getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(List<String> errorInfo) {
        this.errorInfo = errorInfo;
    }

    public Map<Long,FunctionResult> getFunctionVals() {
        return functionVals;
    }

    public void setFunctionVals(Map<Long,FunctionResult> functionVals) {
        this.functionVals = functionVals;
    }

    public Map<Long,DimGroupResult> getMemberGroupVals() {
        return memberGroupVals;
    }

    public void setMemberGroupVals(Map<Long,DimGroupResult> memberGroupVals) {
        this.memberGroupVals = memberGroupVals;
    }

    public Map<Long,String> getParamVals() {
        return paramVals;
    }

    public void setParamVals(Map<Long,String> paramVals) {
        this.paramVals = paramVals;
    }

    public Map<Long, Sheet> getRptSectionsData() {
        return rptSectionsData;
    }

    public void setRptSectionsData(Map<Long, Sheet> rptSectionsData) {
        this.rptSectionsData = rptSectionsData;
    }

}
