package kd.epm.eb.common.params;

/**
 * The model parameters read by the module: number and the value used while a model has not set it.
 */
public enum ParamEnum {
    /** audit trails used by adjustments (json: adjust_small = audit trail member id) */
    BG001("BG001", ""),
    /** adjust bill: negative amounts allowed */
    BG003("BG003", "false"),
    /** audit trails used by adjust postings (json: adjust_small = audit trail member id) */
    BG004("BG004", ""),
    /** adjust-posting bill: negative amounts allowed */
    BG006("BG006", "false"),
    /** data lock on approve bill submit (json: datalockswitch, audittrail) */
    BG011("BG011", ""),
    /** rule execution: rules may run on part of the graph */
    BG019("BG019", "false"),
    /** rule execution message receiver (json: userid) */
    BG021("BG021", ""),
    /** task deploy list shows the new layout */
    BG032("BG032", "false"),
    /** reject on report enabled */
    BG034("BG034", "false"),
    /** examine check page size */
    BG045("BG045", "1000"),
    /** examine property relation */
    BG046("BG046", ""),
    /** new workflow enabled */
    BG050("BG050", "false"),
    /** adjust bill: the same object may borrow in and transfer out */
    BG051("BG051", "false"),
    /** adjust bill: data outside the budget forms allowed */
    BG052("BG052", "false"),
    /** adjust-posting bill: the same object may borrow in and transfer out */
    BG053("BG053", "false"),
    /** adjust-posting bill: data outside the budget forms allowed */
    BG054("BG054", "false"),
    /** chart: most horizontal-axis items */
    P007("P007", "12"),
    /** chart: most series */
    P008("P008", "10");

    /**
     * The number is the value matched in the number field of eb_modelparameter.
     */
    private final String number;
    private final String defaultValue;

    ParamEnum(String number, String defaultValue) {
        this.number = number;
        this.defaultValue = defaultValue;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Text in every case: "false" for flags, digits for counts, and "" where the value is JSON.
     * getInt parses this default when the stored value is not a number, so a "" or "false" default
     * makes it throw NumberFormatException.
     */
    public String getDefaultValue() {
        return defaultValue;
    }
}
