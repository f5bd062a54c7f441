/*
 * Activates the optional integrations and reports on their state. A fixed table ties each mod id
 * to its registration action. register() runs only the actions whose mod is loaded, and it runs
 * each one through OptionalEvents.guard, so a failure switches that integration off instead of
 * aborting startup. installed() and logSummary() read the loaded mods together with the disabled
 * set kept in OptionalEvents, so their answer depends on what has failed so far.
 */
package dev.dravitix.celestialskilltree.compat;

import dev.dravitix.celestialskilltree.CelestialSkillTree;
import dev.dravitix.celestialskilltree.compat.apotheosis.ApotheosisCompat;
import dev.dravitix.celestialskilltree.compat.arsnouveau.ArsNouveauCompat;
import dev.dravitix.celestialskilltree.compat.bettercombat.BetterCombatCompat;
import dev.dravitix.celestialskilltree.compat.bettermobcombat.BetterMobCombatCompat;
import dev.dravitix.celestialskilltree.compat.champions.ChampionsCompat;
import dev.dravitix.celestialskilltree.compat.curios.CuriosCompat;
import dev.dravitix.celestialskilltree.compat.dummmmmmy.DummmmmmyCompat;
import dev.dravitix.celestialskilltree.compat.enigmaticlegacy.EnigmaticLegacyCompat;
import dev.dravitix.celestialskilltree.compat.forbiddenarcanus.ForbiddenArcanusCompat;
import dev.dravitix.celestialskilltree.compat.ironsspellbooks.IronsSpellbooksCompat;
import dev.dravitix.celestialskilltree.compat.l2hostility.L2HostilityCompat;
import dev.dravitix.celestialskilltree.compat.mowziesmobs.MowziesMobsCompat;
import dev.dravitix.celestialskilltree.compat.occultism.OccultismCompat;
import dev.dravitix.celestialskilltree.compat.pandora.PandoraCompat;
import dev.dravitix.celestialskilltree.compat.parcool.ParCoolCompat;
import dev.dravitix.celestialskilltree.compat.relics.RelicsCompat;
import dev.dravitix.celestialskilltree.compat.reliquary.ReliquaryCompat;
import dev.dravitix.celestialskilltree.compat.scguns.ScorchedGunsCompat;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.neoforged.fml.ModList;

/** Integration entry points, activated when their mod is present at runtime. */
public final class Integrations {
    /**
     * Keys must be exact mod ids as the mod list reports them. Map.ofEntries rejects duplicate
     * keys when the class initializes and gives no iteration order, so registrations run in no
     * fixed order.
     */
    private static final Map<String, Runnable> REGISTRATION_BY_MOD = Map.ofEntries(
            Map.entry("irons_spellbooks", IronsSpellbooksCompat::register),
            Map.entry("ars_nouveau", ArsNouveauCompat::register),
            Map.entry("parcool", ParCoolCompat::register),
            Map.entry("scguns", ScorchedGunsCompat::register),
            Map.entry("dummmmmmy", DummmmmmyCompat::register),
            Map.entry("bettercombat", BetterCombatCompat::register),
            Map.entry("curios", CuriosCompat::register),
            Map.entry("pandora", PandoraCompat::register),
            Map.entry("mowziesmobs", MowziesMobsCompat::register),
            Map.entry("champions", ChampionsCompat::register),
            Map.entry("l2hostility", L2HostilityCompat::register),
            Map.entry("occultism", OccultismCompat::register),
            Map.entry("apotheosis", ApotheosisCompat::register),
            Map.entry("better_mob_combat_reimagined", BetterMobCombatCompat::register),
            Map.entry("relics", RelicsCompat::register),
            Map.entry("enigmaticlegacyplus", EnigmaticLegacyCompat::register),
            Map.entry("forbidden_arcanus", ForbiddenArcanusCompat::register),
            Map.entry("reliquary", ReliquaryCompat::register));

    private Integrations() {}

    /** The mods with a compat entry point. */
    public static Set<String> modIds() {
        // This is the key set of an immutable map, so callers cannot change it; kubejs is not part
        // of it.
        return REGISTRATION_BY_MOD.keySet();
    }

    /** Every loaded optional mod (plus KubeJS), mapped to whether its side is still active. */
    public static Map<String, Boolean> installed() {
        // A TreeMap keeps the result sorted by mod id, so the log line lists mods in a stable
        // order.
        Map<String, Boolean> active = new TreeMap<>();
        // kubejs is added so that it is reported even though it has no registration here; it
        // counts as active unless OptionalEvents has disabled it under that name.
        Stream.concat(REGISTRATION_BY_MOD.keySet().stream(), Stream.of("kubejs"))
                .filter(ModList.get()::isLoaded)
                .forEach(mod -> active.put(mod, !OptionalEvents.isDisabled(mod)));
        return active;
    }

    /** Logs the active/off status in one greppable line. */
    public static void logSummary() {
        // Calling installed() once means both lists come from the same snapshot, even if a side is
        // disabled in the meantime.
        Map<String, Boolean> installed = installed();
        List<String> off = installed.entrySet().stream()
                .filter(entry -> !entry.getValue())
                .map(Map.Entry::getKey)
                .toList();
        // For example, with curios active and relics disabled, this logs "Integrations active:
        // [curios]; switched off: [relics]".
        CelestialSkillTree.LOGGER.info(
                "Integrations active: {}; switched off: {}",
                installed.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).toList(),
                off.isEmpty() ? "none" : off);
    }

    public static void register() {
        REGISTRATION_BY_MOD.forEach((mod, registration) -> {
            // guard disables the mod at once on a LinkageError or Reflection.Failure and counts
            // other runtime failures, so one broken integration does not stop the rest of the
            // loop.
            if (ModList.get().isLoaded(mod)) OptionalEvents.guard(mod, registration);
        });
    }
}
