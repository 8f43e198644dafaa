package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Stand-in for Fabric API's Event: listeners in registration order, and an invoker that calls
 * each of them, so a host can fire the event.
 */
public final class Event<T> {
    private static final List<Event<?>> EVENTS = new CopyOnWriteArrayList<>();
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    /**
     * invokerFactory gets the live listener list and returns the listener that calls them all.
     */
    public Event(Function<List<T>, T> invokerFactory) {
        invoker = invokerFactory.apply(listeners);
        EVENTS.add(this);
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    public T invoker() {
        return invoker;
    }

    /**
     * Drops the listeners of every event, so a host can load a mod afresh in the same JVM.
     */
    public static void clearAll() {
        for (Event<?> event : EVENTS) {
            event.listeners.clear();
        }
    }
}
