package kd.epm.eb.business.expr.parse;

public class ScriptParseUtils {
}
