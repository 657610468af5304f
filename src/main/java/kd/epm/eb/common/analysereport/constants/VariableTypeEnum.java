package kd.epm.eb.common.analysereport.constants;

/**
 * Kinds of analysis report variables: number, name and the entity that stores them.
 */
public enum VariableTypeEnum {
    /**
     * The middle value is fixed text that is returned as is, while the last names the entity where
     * variables of that kind are stored.
     */
    Combination("Combination", "维度组合", "eb_dimcombinationentity"),
    Condition("Condition", "判断条件", "eb_judgecondition"),
    Function("Function", "函数", "eb_analyzereportfuntion"),
    Parameter("Parameter", "期间参数", "eb_dimensionparameter"),
    RptSection("RptSection", "报表切片", "eb_rptsection");

    private final String number;
    private final String name;
    private final String metadata;

    VariableTypeEnum(String number, String name, String metadata) {
        this.number = number;
        this.name = name;
        this.metadata = metadata;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getMetadata() {
        return metadata;
    }

    /**
     * Matches the number exactly and case-sensitively, so "Condition" gives Condition but
     * "condition" gives null; any unknown value, including null, also gives null.
     */
    public static VariableTypeEnum getVariableTypeByNumber(String value) {
        for (VariableTypeEnum e : values()) {
            if (e.number.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
