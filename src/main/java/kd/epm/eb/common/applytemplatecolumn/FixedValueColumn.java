/*
 * A column kind that adds no fields or methods to BaseColumn.
 */
package kd.epm.eb.common.applytemplatecolumn;

public class FixedValueColumn extends BaseColumn {
}
