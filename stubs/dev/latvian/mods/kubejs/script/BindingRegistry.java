// Stand-in for KubeJS's BindingRegistry: only what this mod calls.
package dev.latvian.mods.kubejs.script;

public interface BindingRegistry {
    ScriptType type();

    void add(String name, Object value);
}
