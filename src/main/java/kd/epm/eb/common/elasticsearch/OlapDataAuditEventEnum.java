package kd.epm.eb.common.elasticsearch;

/**
 * The events that write budget data, recorded with each saved change; the description is the form id
 * the change is audited under.
 */
public enum OlapDataAuditEventEnum {
    /**
     * Constant names differ from their form ids, so match recorded events by getDesc, not name().
     */
    Adjust("eb_adjustbill"),
    AdjustDecompose("eb_decomposeadjust"),
    AnalysisCanvas("eb_analysiscanvas"),
    BizRule("eb_bizruleset"),
    BudgetControl("eb_bgcontrolrecord"),
    CurrencyConvert("eb_currencyconvert"),
    DataGather("eb_datagather"),
    DataUpload("eb_dataupload"),
    OffsetExecute("eb_offsetexecute"),
    PredictWrite("eb_predictwrite"),
    Report("eb_bgapplybill");

    private final String desc;

    OlapDataAuditEventEnum(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
