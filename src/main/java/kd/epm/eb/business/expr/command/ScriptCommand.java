package kd.epm.eb.business.expr.command;

public class ScriptCommand {
}
