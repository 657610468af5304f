package kd.epm.eb.spread.baseplugin;

public class AbstractReportPlugin {
}
