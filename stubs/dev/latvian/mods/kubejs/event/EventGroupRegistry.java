// Stand-in for KubeJS's EventGroupRegistry: only what this mod calls.
package dev.latvian.mods.kubejs.event;

@FunctionalInterface
public interface EventGroupRegistry {
    void register(EventGroup group);
}
