// Stand-in for KubeJS's KubeEvent: only what this mod calls.
package dev.latvian.mods.kubejs.event;

public interface KubeEvent {
    default void cancel() {
        throw new EventResult.Exit();
    }
}
