package kd.epm.eb.business.qinganalysis.processor;

public interface IQingAnalysisDSProcessor {
}
