package kd.epm.eb.spread.template.dimension;

import kd.epm.eb.spread.template.IBaseEntry;

/**
 * A dimension as a template names it.
 */
public interface IDimension extends IBaseEntry {
}
