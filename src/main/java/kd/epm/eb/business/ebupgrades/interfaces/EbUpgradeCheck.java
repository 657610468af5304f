package kd.epm.eb.business.ebupgrades.interfaces;

import java.util.List;

import kd.epm.eb.business.ebupgrades.pojo.EbUpgradeCheckResultPojo;

/**
 * One item checked before models are upgraded; it gives one result per model.
 */
public interface EbUpgradeCheck {

    /**
     * An implementation may return null when beforeCheck fails.
     */
    List<EbUpgradeCheckResultPojo> upgradeCheck(List<Long> modelList);

    /**
     * There must be models to check, none of them empty.
     */
    default boolean beforeCheck(List<Long> modelList) {
        if (modelList == null || modelList.isEmpty()) {
            return false;
        }
        for (Long modelId : modelList) {
            // One null or 0 id rejects the whole list, not just that model.
            if (modelId == null || modelId == 0L) {
                return false;
            }
        }
        return true;
    }
}
