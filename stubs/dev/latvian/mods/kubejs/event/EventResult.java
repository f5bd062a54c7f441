// Stand-in for KubeJS's EventResult: only what this mod calls.
package dev.latvian.mods.kubejs.event;

import net.neoforged.bus.api.ICancellableEvent;

public final class EventResult {
    private final boolean cancelled;

    EventResult(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void applyCancel(ICancellableEvent event) {
        if (cancelled) {
            event.setCanceled(true);
        }
    }

    static final class Exit extends RuntimeException {
        Exit() {
            super(null, null, false, false);
        }
    }
}
