/*
 * Shared by every scheme of one run: the condition the run was started with, two scheme lists, the
 * member filters and a total data count. The constructor creates both scheme lists empty, so they
 * are null only if a setter passes null. getFilters reads through the condition and never returns
 * null.
 */
package kd.epm.eb.business.dataintegration.entity.context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.epm.eb.business.dataintegration.entity.AbstractDataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.business.dataintegration.entity.ExecuteCondition;
import kd.epm.eb.common.cache.impl.Member;

/**
 * The state of one integration run shared by all its schemes: the condition, the schemes to run directly or by callback, and the member filters.
 */
public class IntegrationContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private ExecuteCondition executeCondition;
    private List<AbstractDataIntegration> fiSysIntegrations;
    private List<AbstractDataIntegration> iscSysIntegrations;
    /**
     * Null until set, unlike the two scheme lists.
     */
    private Map<String, List<Member>> memberFilters;
    /**
     * An Integer, so null means no total has been set; IntegrationCusContext.setSynCount turns
     * such a null into 0.
     */
    private Integer totalDataCount;

    public IntegrationContext() {
        this.fiSysIntegrations = new ArrayList<>(16);
        this.iscSysIntegrations = new ArrayList<>(16);
    }

    /**
     * The member ranges the run was started with.
     */
    public List<DataIntegrationQuery> getFilters() {
        // A missing condition and a condition whose filters are null both yield a new empty list,
        // so callers can iterate without a null check.
        List<DataIntegrationQuery> filters = executeCondition == null ? null : executeCondition.getFilters();
        return filters == null ? new ArrayList<DataIntegrationQuery>() : filters;
    }

    public ExecuteCondition getExecuteCondition() {
        return executeCondition;
    }

    public void setExecuteCondition(ExecuteCondition executeCondition) {
        this.executeCondition = executeCondition;
    }

    public List<AbstractDataIntegration> getFiSysIntegrations() {
        return fiSysIntegrations;
    }

    public void setFiSysIntegrations(List<AbstractDataIntegration> fiSysIntegrations) {
        this.fiSysIntegrations = fiSysIntegrations;
    }

    public List<AbstractDataIntegration> getIscSysIntegrations() {
        return iscSysIntegrations;
    }

    public void setIscSysIntegrations(List<AbstractDataIntegration> iscSysIntegrations) {
        this.iscSysIntegrations = iscSysIntegrations;
    }

    public Map<String, List<Member>> getMemberFilters() {
        return memberFilters;
    }

    public void setMemberFilters(Map<String, List<Member>> memberFilters) {
        this.memberFilters = memberFilters;
    }

    public Integer getTotalDataCount() {
        return totalDataCount;
    }

    public void setTotalDataCount(Integer totalDataCount) {
        this.totalDataCount = totalDataCount;
    }
}
