package kd.epm.eb.common.eventbus;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;

import kd.epm.eb.common.thread.EpmThreadPools;

/**
 * The module's event bus: listeners ({@code @Subscribe} methods) registered here receive the events posted, in
 * the event thread pool. The module's own listeners are named in {@code eventbus.properties} on the classpath
 * and registered when the bus is first used.
 */
public class EventBusUtil {

    /**
     * AsyncEventBus runs listener calls on the event pool, so post returns without waiting for
     * them.
     */
    private static final EventBus BUS = new AsyncEventBus("epm-eb-events", task -> EpmThreadPools.EVENT_POOL.execute(task));

    static {
        Properties listeners = new Properties();
        try (InputStream in = EventBusUtil.class.getResourceAsStream("/eventbus.properties")) {
            if (in != null) {
                listeners.load(in);
            }
            for (String name : listeners.stringPropertyNames()) {
                // Each value names a class with a public static no-argument getInstance, and its
                // result is registered. The keys are ignored.
                BUS.register(Class.forName(listeners.getProperty(name).trim()).getMethod("getInstance").invoke(null));
            }
        } catch (IOException | ReflectiveOperationException e) {
            // This fails class initialization, so every later use of EventBusUtil throws.
            throw new IllegalStateException("cannot register the listeners of eventbus.properties", e);
        }
    }

    private EventBusUtil() {
    }

    /** Hands the event to the listeners of its type, without waiting for them. */
    public static void asyncPost(Object event) {
        BUS.post(event);
    }
}
