package dev.dravitix.celestialskilltree.compat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dravitix.celestialskilltree.TestHost;
import dev.dravitix.celestialskilltree.api.SkillEvents;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;

import standin.ModLoader;

/**
 * Runs the mod with stand-ins of other mods installed: the mod list names them before their bridges register through
 * {@link Integrations#register()}, the path the mod's constructor takes. The mod loads once per JVM, so each bridge
 * registers once, the first time a test installs its mod; between tests the mod list names none of them again.
 */
final class Bridges {
    private static final List<String> BASE = List.of("minecraft", "neoforge", "celestialskilltree");
    /**
     * Mods whose bridges have already registered in this JVM.
     */
    private static final Set<String> REGISTERED = ConcurrentHashMap.newKeySet();
    /** The triggers of the player's build that fired, in order. */
    static final List<String> FIRED = new CopyOnWriteArrayList<>();

    static {
        NeoForge.EVENT_BUS.addListener(SkillEvents.TriggerFiring.class, event -> FIRED.add(event.getTrigger()));
    }

    private Bridges() {}

    /**
     * Installs the mods, registers the bridges not yet registered, and starts a world on which they are loaded;
     * {@code /celestialskilltree integrations} lists each bridged one as active.
     */
    static TestHost start(long seed, String... mods) {
        ModLoader.get();
        // add() is false for mods seen before, so register() only finds mods that are newly named.
        ModList.get().setLoaded(Stream.concat(BASE.stream(), Stream.of(mods).filter(REGISTERED::add)).toList());
        Integrations.register();
        // Now name every requested mod, including those registered by an earlier test, so the
        // world sees them all loaded.
        ModList.get().setLoaded(Stream.concat(BASE.stream(), Stream.of(mods)).toList());
        // Each test sees only the triggers it caused.
        FIRED.clear();
        TestHost game = TestHost.start(seed, "bridgetest");
        List<String> listed = game.command("/celestialskilltree integrations");
        // Only mods that have a bridge are expected in the integrations list.
        Stream.of(mods).filter(Integrations.modIds()::contains)
                .forEach(mod -> assertTrue(listed.contains(mod + ": active"), mod + " not active in " + listed));
        return game;
    }

    /** Gives the player the test pack's sign for this mod (packs/bridgetest, its sign loaded only with the mod). */
    static void sign(TestHost game, String mod) {
        game.command("/celestialskilltree sign set " + TestHost.PLAYER + " bridgetest:" + mod);
    }

    /** The mod list names no other mod again. */
    static void uninstall() {
        ModList.get().setLoaded(BASE);
    }
}
