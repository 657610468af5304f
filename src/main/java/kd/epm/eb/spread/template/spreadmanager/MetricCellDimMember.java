package kd.epm.eb.spread.template.spreadmanager;

public class MetricCellDimMember {
}
