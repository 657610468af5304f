package kd.epm.eb.spread.template.afix;

public class FixTemplateModel {
}
