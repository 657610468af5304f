/*
 * Chooses the cube configuration for a model. A DynamicObject is first turned into a Model, and
 * then one of two factory methods runs. Each call builds a new ShrekConfig with its own LogStats,
 * so no two callers share a log.
 */
package kd.epm.eb.common.shrek.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.utils.LogStats;

/**
 * The cube configurations of the applications: budgeting (EB) models compute their parent members
 * on reading, the others store them.
 */
public final class ShrekConfigServiceHelper {

    private ShrekConfigServiceHelper() {
    }

    public static ShrekConfig getEBConfig() {
        return new ShrekConfig(MemberStorageTypes.DynamicCalc, new LogStats("budget-shrek-log : "));
    }

    public static ShrekConfig getBgMDConfig() {
        return new ShrekConfig(MemberStorageTypes.Stored, new LogStats("budget-shrek-log : "));
    }

    public static ShrekConfig getDefaultConfig(Model model) {
        // A null model falls back to the stored configuration, the same as a model that is not
        // built by EB.
        return model != null && model.isModelByEB() ? getEBConfig() : getBgMDConfig();
    }

    public static ShrekConfig getDefaultConfig(DynamicObject model) {
        return getDefaultConfig(Model.of(model));
    }
}
