package kd.epm.eb.business.ebupgrades.tasks.DimMemberUpgradesTask;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * The process dimension is removed by the upgrade; its members are kept in each model's context
 * (and in the backup table) so that the data upgrade can still read what they were.
 */
public class ProcessUpgradesTask extends ScenarioUpgradesTask {

    /**
     * Everything but the dimension is inherited from the scenario task, including rollback without
     * language rows.
     */
    @Override
    protected SysDimensionEnum getDimension() {
        return SysDimensionEnum.Process;
    }
}
