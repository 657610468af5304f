package kd.epm.eb.business.examinev2.check;

public class ExamineReportRowCutHandler {
}
