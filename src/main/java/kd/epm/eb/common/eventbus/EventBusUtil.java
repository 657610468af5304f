package kd.epm.eb.common.eventbus;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;

import kd.epm.eb.common.thread.EpmThreadPools;

/**
 * The module's event bus: listeners ({@code @Subscribe} methods) registered here receive the events posted, in
 * the event thread pool.
 */
public class EventBusUtil {

    private static final EventBus BUS = new AsyncEventBus("epm-eb-events", task -> EpmThreadPools.EVENT_POOL.execute(task));

    private EventBusUtil() {
    }

    /** Registers the {@code @Subscribe} methods of the listener. */
    public static void register(Object listener) {
        BUS.register(listener);
    }

    /** Hands the event to the listeners of its type, without waiting for them. */
    public static void asyncPost(Object event) {
        BUS.post(event);
    }
}
