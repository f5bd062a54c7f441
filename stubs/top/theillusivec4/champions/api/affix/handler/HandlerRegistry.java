// Stand-in for Champions' HandlerRegistry: only what this mod calls.
package top.theillusivec4.champions.api.affix.handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.world.entity.LivingEntity;

public final class HandlerRegistry<D> {
    private final List<Map.Entry<Class<?>, Handler<D, ?>>> handlers = new ArrayList<>();

    public <E> void on(Class<E> type, Handler<D, E> handler) {
        handlers.add(Map.entry(type, handler));
    }

    /** Champions runs the handlers registered for the event's type. */
    @SuppressWarnings("unchecked")
    public void fire(LivingEntity champion, D data, int strength, Object event) {
        for (Map.Entry<Class<?>, Handler<D, ?>> entry : handlers) {
            if (entry.getKey().isInstance(event)) {
                ((Handler<D, Object>) entry.getValue()).handle(champion, data, strength, event);
            }
        }
    }

    @FunctionalInterface
    public interface Handler<D, E> {
        void handle(LivingEntity champion, D data, int strength, E event);
    }
}
