package kd.epm.eb.business.expr.command.impl;

public class ScriptAggParse extends AbstractParse {
}
