package kd.epm.eb.common.analysereport.pojo.functions;

/**
 * The value of a function variable: a table ({@link FunctionTableResult}) or a text ({@link FunctionStrResult}).
 */
public abstract class FunctionResult {
}
