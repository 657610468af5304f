/*
 * Report node handler that adds nothing to ReportNodeHandler.
 */
package kd.epm.eb.business.bizflow.handler;

public class CommitNodeHandler extends ReportNodeHandler {
}
