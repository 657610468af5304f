package kd.epm.eb.spread.report.excel.entity.request;

public class ReportExportDataRequest {
}
