package kd.epm.eb.common.shrek.domain;

import kd.bos.olap.metadata.MemberStorageTypes;
import kd.epm.eb.common.utils.LogStats;

/**
 * How members are declared in a cube: their default storage type, and the log of the run.
 */
public class ShrekConfig {

    /**
     * Given to non-leaf members when they are declared; leaves are declared without it.
     */
    private final MemberStorageTypes defaultStorageType;
    /**
     * Both helpers in ShrekConfigServiceHelper always set one.
     */
    private final LogStats stats;

    public ShrekConfig(MemberStorageTypes defaultStorageType, LogStats stats) {
        this.defaultStorageType = defaultStorageType;
        this.stats = stats;
    }

    public MemberStorageTypes getDefaultStorageType() {
        return defaultStorageType;
    }

    public LogStats getStats() {
        return stats;
    }
}
