package kd.epm.eb.business.report.service;

public interface IReportSubmitService {
}
