// Stand-in for KubeJS's ScriptType: only what this mod calls.
package dev.latvian.mods.kubejs.script;

public enum ScriptType {
    SERVER
}
