/*
 * Contract for running one report section against its execution context and returning the section
 * result.
 */
package kd.epm.eb.business.analyzeReport.execute;

import kd.epm.eb.business.analyzeReport.context.RptSectionExecContext;
import kd.epm.eb.common.analysereport.pojo.section.RptSectionExecResult;

public interface IRptSectionExecutor {

    RptSectionExecResult execute(RptSectionExecContext context);

}
