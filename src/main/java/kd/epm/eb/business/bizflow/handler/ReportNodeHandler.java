/*
 * Declares a node handler with no members of its own; all its behaviour comes from
 * AbstractNoteHandler.
 */
package kd.epm.eb.business.bizflow.handler;

public class ReportNodeHandler extends AbstractNoteHandler {


}
