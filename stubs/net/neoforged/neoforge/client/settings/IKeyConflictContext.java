// Stand-in for NeoForge's IKeyConflictContext: only what this mod calls.
package net.neoforged.neoforge.client.settings;

public interface IKeyConflictContext {
    boolean isActive();
}
