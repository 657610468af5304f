// Stand-in for the host platform's type kd.bos.cache.DistributeCacheHAPolicy: how a shared cache behaves on failure.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    private final boolean failover;
    private final boolean retry;

    public DistributeCacheHAPolicy(boolean failover, boolean retry) {
        this.failover = failover;
        this.retry = retry;
    }

    public boolean isFailover() {
        return failover;
    }

    public boolean isRetry() {
        return retry;
    }
}
