package kd.epm.eb.common.analysereport.pojo.functions;

/**
 * The value of a function variable: a table ({@link FunctionTableResult}), a text ({@link FunctionStrResult}), or
 * nothing (this class itself).
 */
public class FunctionResult {
}
