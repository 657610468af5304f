package kd.epm.eb.business.ebupgrades.tasks.DimMemberUpgradesTask;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * Accounts stay, but the upgrade moves data between dimensions around them; their members as they
 * were are kept in each model's context (and in the backup table) for the later steps and for
 * rolling back.
 */
public class AccountUpgradesTask extends ScenarioUpgradesTask {

    /**
     * Only the dimension differs from the scenario task; backup, keeping the old members and
     * rollback are inherited unchanged.
     */
    @Override
    protected SysDimensionEnum getDimension() {
        return SysDimensionEnum.Account;
    }
}
