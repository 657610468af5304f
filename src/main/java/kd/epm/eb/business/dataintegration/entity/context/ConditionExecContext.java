/*
 * Carries a ledger balance row into condition executors. They read rowData through fieldKeyMap,
 * which maps a condition field key to a row column, and turn organisation ids into numbers with
 * glOrgIdNumMap. Every field is set by a setter and may be null; the executors treat a null row as
 * having no value.
 */
package kd.epm.eb.business.dataintegration.entity.context;

import java.util.Map;

/**
 * What the conditions of a ledger mapping group are tested on: the balance row, the names of its fields and the organisation numbers.
 */
public class ConditionExecContext extends kd.epm.eb.business.analyzeReport.context.ConditionContext {

    private Map<String, Object> rowData;
    private Map<String, String> fieldKeyMap;
    private Map<Long, String> glOrgIdNumMap;
    /**
     * Links the row back to the state of the ledger run it belongs to.
     */
    private GlIntegrationCusContext glCusContext;

    public Map<String, Object> getRowData() {
        return rowData;
    }

    public void setRowData(Map<String, Object> rowData) {
        this.rowData = rowData;
    }

    public Map<String, String> getFieldKeyMap() {
        return fieldKeyMap;
    }

    public void setFieldKeyMap(Map<String, String> fieldKeyMap) {
        this.fieldKeyMap = fieldKeyMap;
    }

    public Map<Long, String> getGlOrgIdNumMap() {
        return glOrgIdNumMap;
    }

    public void setGlOrgIdNumMap(Map<Long, String> glOrgIdNumMap) {
        this.glOrgIdNumMap = glOrgIdNumMap;
    }

    public GlIntegrationCusContext getGlCusContext() {
        return glCusContext;
    }

    public void setGlCusContext(GlIntegrationCusContext glCusContext) {
        this.glCusContext = glCusContext;
    }
}
