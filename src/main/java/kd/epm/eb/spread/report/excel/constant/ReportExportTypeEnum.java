package kd.epm.eb.spread.report.excel.constant;

public enum ReportExportTypeEnum {
    ;
}
