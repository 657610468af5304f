/*
 * Static helper that passes report-generation log text to CommonServiceHelper.handleLogBySign
 * under one fixed sign.
 */
package kd.epm.eb.business.analyzeReport.service;

import kd.bos.logging.Log;
import kd.epm.eb.common.utils.CommonServiceHelper;

/**
 * 分析报告 Word 生成的公共处理。
 */
public final class AnalyzeRptWebOfficeCommon {

    private AnalyzeRptWebOfficeCommon() {
    }

    /**
     * 生成报告的过程日志，只在开启了“AnalyzeRptWebOffice”日志标识时记录
     */
    public static void doLog(String info, Log log) {
        CommonServiceHelper.handleLogBySign(log, "AnalyzeRptWebOffice", () -> info, "AnalyzeRptWebOffice", "doReplace");
    }
}
