package kd.epm.eb.business.expr.command.face;

public interface ScriptParse {
}
