package dev.dravitix.celestialskilltree.compat.kubejs;

import dev.latvian.mods.kubejs.event.EventGroupRegistry;
import dev.latvian.mods.kubejs.plugin.KubeJSPlugin;
import dev.latvian.mods.kubejs.script.BindingRegistry;
import dev.latvian.mods.kubejs.script.ScriptType;
import dev.dravitix.celestialskilltree.compat.OptionalEvents;

/**
 * KubeJS plugin: wires the {@code CelestialSkillTreeEvents.*} handlers and the
 * {@code CelestialSkillTree} binding into KubeJS. Every step runs through
 * {@code OptionalEvents.guard("kubejs", ...)}, so a failure in the integration
 * is contained instead of breaking the mod.
 */
public final class CelestialSkillTreePlugin implements KubeJSPlugin {
    public static final String MOD_ID = "kubejs";
    private static final String BINDING_NAME = "CelestialSkillTree";

    @Override
    public void registerEvents(EventGroupRegistry registry) {
        OptionalEvents.guard(MOD_ID, "event registration", () -> registry.register(SkillKubeEvents.GROUP));
    }

    @Override
    public void registerBindings(BindingRegistry bindings) {
        OptionalEvents.guard(MOD_ID, "binding registration", () -> {
            // Only server scripts get the binding. Startup and client scripts never see
            // CelestialSkillTree, which matches the server-only handlers in SkillKubeEvents.
            if (bindings.type() == ScriptType.SERVER) {
                bindings.add(BINDING_NAME, SkillsBinding.class);
            }
        });
    }

    @Override
    public void init() {
        // Each call adds new NeoForge listeners, so this must run only once per load or every
        // event would post twice.
        OptionalEvents.guard(MOD_ID, "event forwarding", SkillKubeEvents::forwardAll);
    }
}
