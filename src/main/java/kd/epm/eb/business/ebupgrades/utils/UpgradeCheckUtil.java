/*
 * Maps each upgrade check item to its own check implementation. Any item outside the listed cases
 * makes the lookup fail with a business exception.
 */
package kd.epm.eb.business.ebupgrades.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.ebupgrades.check.impl.AdjustBillUpgradeCheck;
import kd.epm.eb.business.ebupgrades.check.impl.AuditReportEbUpgradeCheck;
import kd.epm.eb.business.ebupgrades.check.impl.BizRuleEbUpgradeCheck;
import kd.epm.eb.business.ebupgrades.check.impl.BudgetPeriodEbUpgradesCheck;
import kd.epm.eb.business.ebupgrades.check.impl.BudgetTemplateEbUpgradeCheck;
import kd.epm.eb.business.ebupgrades.check.impl.ChangeTypeEbUpgradeCheck;
import kd.epm.eb.business.ebupgrades.check.impl.DataCollectionEbUpgradeCheck;
import kd.epm.eb.business.ebupgrades.check.impl.InternalCompanyEbUpgradeCheck;
import kd.epm.eb.business.ebupgrades.check.impl.TemplateUsePeriodEbUpgradeCheck;
import kd.epm.eb.business.ebupgrades.check.impl.UnCommitReportEbUpgradeCheck;
import kd.epm.eb.business.ebupgrades.constants.EbUpgradeCheckItem;
import kd.epm.eb.business.ebupgrades.interfaces.EbUpgradeCheck;

public class UpgradeCheckUtil {

    /**
     * Returns a new check object on every call; nothing is cached or shared between callers. An
     * item with no case here reaches default and throws KDBizException. A null item throws
     * NullPointerException, because a switch on an enum does that for null.
     */
    public static EbUpgradeCheck getInstance(EbUpgradeCheckItem upgradeCheckItem) {
        switch (upgradeCheckItem) {
            case BUDGETPERIOD:
                return new BudgetPeriodEbUpgradesCheck();
            case INTERNALCOMPANY:
                return 	new InternalCompanyEbUpgradeCheck();
            case CHANGETYPE:
                return new ChangeTypeEbUpgradeCheck();
            case BUDGETTEMPLATE:
                return new BudgetTemplateEbUpgradeCheck();
            case TEMPLATEUSEPERIOD:
                return new TemplateUsePeriodEbUpgradeCheck();
            case DATACOLLECTION:
                return new DataCollectionEbUpgradeCheck();
            case UNCOMMITREPORT:
                return new UnCommitReportEbUpgradeCheck();
            case BIZRULE:
                return new BizRuleEbUpgradeCheck();
            case AUDITREPORT:
                return new AuditReportEbUpgradeCheck();
            case ADJUSTBILL:
                return new AdjustBillUpgradeCheck();
            default:
                throw new KDBizException(ResManager.loadKDString("未找到对应升级检查项。", "UpgradeCheckUtil_1", "epm-eb-formplugin"));
        }
    }

}
