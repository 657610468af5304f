/*
 * The column kind chosen for type "Date"; it adds no fields to BaseColumn.
 */
package kd.epm.eb.common.applytemplatecolumn;

public class DateColumn extends BaseColumn {
}
