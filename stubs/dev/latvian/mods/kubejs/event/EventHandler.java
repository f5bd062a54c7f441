// Stand-in for KubeJS's EventHandler: only what this mod calls.
package dev.latvian.mods.kubejs.event;

import dev.latvian.mods.kubejs.script.ScriptType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class EventHandler {
    private final List<Consumer<? super KubeEvent>> listeners = new CopyOnWriteArrayList<>();
    private boolean hasResult;

    EventHandler() {
    }

    public EventHandler hasResult() {
        hasResult = true;
        return this;
    }

    public boolean hasListeners() {
        return !listeners.isEmpty();
    }

    public void listen(Consumer<? super KubeEvent> listener) {
        listeners.add(listener);
    }

    public EventResult post(ScriptType type, KubeEvent event) {
        for (Consumer<? super KubeEvent> listener : listeners) {
            try {
                listener.accept(event);
            } catch (EventResult.Exit exit) {
                return new EventResult(hasResult);
            }
        }
        return new EventResult(false);
    }
}
