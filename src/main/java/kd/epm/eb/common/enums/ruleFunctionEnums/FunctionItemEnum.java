/*
 * Lists seven argument kinds, each keyed by its constant name in lower case; for example,
 * DIMEMBERRANGE has key "dimemberrange". No lookup by key is offered.
 */
package kd.epm.eb.common.enums.ruleFunctionEnums;

/**
 * The kinds of argument of a rule function.
 */
public enum FunctionItemEnum {

    ACCOUNT("account"),
    ATTRIBUTEVAL("attributeval"),
    DIMEMBER("dimember"),
    DIMEMBERRANGE("dimemberrange"),
    DIMENSIONLIST("dimensionlist"),
    RELATIONFUN("relationfun"),
    RETURNPERIOD("returnperiod");

    private final String key;

    FunctionItemEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
