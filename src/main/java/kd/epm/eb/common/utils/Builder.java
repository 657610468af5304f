/*
 * Records setter calls with their values, then replays them in order on a new object each time
 * build runs.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Builds an object: made by its constructor, then each value set through its setter.
 */
public class Builder<T> {

    private final Supplier<T> constructor;
    private final List<Consumer<T>> setters = new ArrayList<>();

    private Builder(Supplier<T> constructor) {
        this.constructor = constructor;
    }

    public static <T> Builder<T> of(Supplier<T> constructor) {
        return new Builder<>(constructor);
    }

    public <V> Builder<T> with(BiConsumer<T, V> setter, V value) {
        // The value is captured now and applied only at build time.
        setters.add(t -> setter.accept(t, value));
        return this;
    }

    public T build() {
        // Each build creates a new object and reapplies every recorded setter in order. So one
        // builder can produce several objects, and a later with on the same setter overrides an
        // earlier one.
        T t = constructor.get();
        for (Consumer<T> setter : setters) {
            setter.accept(t);
        }
        return t;
    }
}
