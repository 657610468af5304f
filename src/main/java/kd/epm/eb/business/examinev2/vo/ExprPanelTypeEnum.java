package kd.epm.eb.business.examinev2.vo;

/**
 * Kinds of the pieces a rule's expression is shown as.
 */
public enum ExprPanelTypeEnum {
    /** a member combination with its value */
    Member,
    /** an operator or a function name */
    Operator,
    /** a constant */
    Constant,
    /** a bracket */
    Bracket
}
