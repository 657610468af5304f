package kd.epm.eb.business.qinganalysis.processor;

public class DataProviderProcessor implements IQingAnalysisDSProcessor {
}
