package kd.epm.eb.olap.impl.execute.impl;

public class Evaluator {
}
