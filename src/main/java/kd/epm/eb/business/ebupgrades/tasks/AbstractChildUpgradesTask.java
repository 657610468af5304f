package kd.epm.eb.business.ebupgrades.tasks;

import kd.epm.eb.business.ebupgrades.interfaces.AbstractUpgradesTask;

/**
 * A part of a group task (one dimension's members within the dimension upgrade); it is given the
 * group's contexts by the group task and run in the same steps.
 */
public abstract class AbstractChildUpgradesTask extends AbstractUpgradesTask {
}
