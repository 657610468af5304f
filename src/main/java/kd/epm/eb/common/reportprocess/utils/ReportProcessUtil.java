package kd.epm.eb.common.reportprocess.utils;

public class ReportProcessUtil {
}
