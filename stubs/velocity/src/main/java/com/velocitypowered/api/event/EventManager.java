// Stand-in for Velocity's EventManager: calls the @Subscribe methods of registered listeners by event type.
package com.velocitypowered.api.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.LoggerFactory;

public final class EventManager {
    private record Handler(Object listener, Method method) {
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public void register(Object plugin, Object listener) {
        for (Method m : listener.getClass().getDeclaredMethods()) {
            if (m.isAnnotationPresent(Subscribe.class) && m.getParameterCount() == 1) {
                m.setAccessible(true); // listener classes may be package-private
                handlers.add(new Handler(listener, m));
            }
        }
    }

    /** Calls every handler whose parameter accepts the event, in registration order, and returns the event. */
    public <E> E fire(E event) {
        for (Handler h : handlers) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                LoggerFactory.getLogger("events").error("{} failed on {}", h.method(), event, e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event;
    }
}
