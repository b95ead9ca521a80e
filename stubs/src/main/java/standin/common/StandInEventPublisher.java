/*
 * Stand-in for the host's EventPublisher: calls, synchronously, every public @EventListener method
 * of each registered listener whose single parameter type accepts the event.
 */
package standin.common;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandInEventPublisher implements EventPublisher {
    private static final Logger log = LoggerFactory.getLogger(StandInEventPublisher.class);

    private final List<Object> listeners = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, List<Method>> listenerMethods = new ConcurrentHashMap<>();

    @Override
    public void register(Object listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null");
        }
        synchronized (listeners) {
            if (listeners.stream().noneMatch(l -> l == listener)) {
                listeners.add(listener);
                log.debug("Event listener registered: {}", listener.getClass().getName());
            }
        }
    }

    @Override
    public void unregister(Object listener) {
        synchronized (listeners) {
            listeners.removeIf(l -> l == listener);
        }
    }

    @Override
    public void publish(Object event) {
        if (event == null) {
            throw new IllegalArgumentException("event must not be null");
        }
        int delivered = 0;
        for (Object listener : listeners) {
            for (Method method : methodsOf(listener.getClass())) {
                if (method.getParameterTypes()[0].isAssignableFrom(event.getClass())) {
                    delivered++;
                    try {
                        // The listener runs on the publishing thread, even for events the host
                        // would deliver on its own thread pool because they are marked for
                        // asynchronous dispatch.
                        method.invoke(listener, event);
                    } catch (InvocationTargetException e) {
                        log.error("Event listener {}.{} failed on {}", listener.getClass().getName(), method.getName(),
                                event.getClass().getName(), e.getCause());
                    } catch (IllegalAccessException | RuntimeException e) {
                        log.error("Cannot call event listener {}.{}", listener.getClass().getName(), method.getName(), e);
                    }
                }
            }
        }
        log.info("Event {} published to {} listener method(s)", event.getClass().getName(), delivered);
    }

    private List<Method> methodsOf(Class<?> type) {
        return listenerMethods.computeIfAbsent(type, t -> {
            List<Method> result = new ArrayList<>();
            for (Method m : t.getMethods()) {
                if (!m.isBridge() && m.getParameterCount() == 1 && m.isAnnotationPresent(EventListener.class)) {
                    m.trySetAccessible();
                    result.add(m);
                }
            }
            return result;
        });
    }
}
