/*
 * Carries the shared state for formula evaluation: a variable-parse context, OLAP values, and page
 * dimension members by String key. Fields have plain accessors except logSigns.
 */
package kd.epm.eb.business.analyzeReport.context;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.analysereport.pojo.MemberView;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.utils.LogSignHelper;

/**
 * <p>公式dql，sql， dmx运算上下文
 */
public class FunctionExecContext {

    private VarParseContext varParseContext;

    private Map<Long, Map<MembersKey, Object>> olapData;

    private Map<String, MemberView> pageDimNums;

    private Set<String> logSigns;

    public Set<String> getLogSigns() {
        // logSigns is loaded on first use from the "RptFunctionExec" group and has no setter. If
        // the helper returns null, every call looks it up again.
        if (logSigns == null) this.logSigns = LogSignHelper.getLogSignByGropNum("RptFunctionExec") ;
        return logSigns;
    }

    public VarParseContext getVarParseContext() {
        return varParseContext;
    }

    public void setVarParseContext(VarParseContext varParseContext) {
        this.varParseContext = varParseContext;
    }

    public Map<Long, Map<MembersKey, Object>> getOlapData() {
        return olapData;
    }

    public void setOlapData(Map<Long, Map<MembersKey, Object>> olapData) {
        this.olapData = olapData;
    }

    public Map<String, MemberView> getPageDimNums() {
        return pageDimNums;
    }

    public void setPageDimNums(Map<String, MemberView> pageDimNums) {
        this.pageDimNums = pageDimNums;
    }
}
