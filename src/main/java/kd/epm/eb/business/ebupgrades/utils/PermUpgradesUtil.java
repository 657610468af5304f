package kd.epm.eb.business.ebupgrades.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Permission helpers of the model upgrade.
 */
public class PermUpgradesUtil {

    private static final PermUpgradesUtil INSTANCE = new PermUpgradesUtil();

    public static PermUpgradesUtil getInstance() {
        return INSTANCE;
    }

    private PermUpgradesUtil() {
    }

    /**
     * The managers of each model: the users listed in the model's permission entries
     * (epm_modelperm), each once, in the order found. Models without managers are left out.
     */
    public Map<Long, List<Long>> getModelManagers(List<Long> modelIds) {
        // A null or empty id list returns an empty map without querying.
        Map<Long, List<Long>> result = new HashMap<>(16);
        if (modelIds == null || modelIds.isEmpty()) {
            return result;
        }
        // One row per user of each permission entry; a row whose entry has no user reads 0 and is
        // skipped.
        for (DynamicObject row : QueryServiceHelper.query("epm_modelperm", "model,modelpermentry.eusers.id as userid",
                new QFilter("model", "in", modelIds).toArray())) {
            long userId = row.getLong("userid");
            if (userId == 0L) {
                continue;
            }
            List<Long> users = result.computeIfAbsent(row.getLong("model"), k -> new ArrayList<>(4));
            // Keeps each user once per model, in the order first seen.
            if (!users.contains(userId)) {
                users.add(userId);
            }
        }
        return result;
    }
}
