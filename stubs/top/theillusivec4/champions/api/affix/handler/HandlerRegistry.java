// Stand-in for Champions' HandlerRegistry: only what this mod calls.
package top.theillusivec4.champions.api.affix.handler;

import net.minecraft.world.entity.LivingEntity;

public final class HandlerRegistry<D> {
    public <E> void on(Class<E> type, Handler<D, E> handler) {
    }

    @FunctionalInterface
    public interface Handler<D, E> {
        void handle(LivingEntity champion, D data, int strength, E event);
    }
}
