package dev.dravitix.celestialskilltree.compat.l2hostility;

import dev.dravitix.celestialskilltree.compat.OptionalEvents;
import dev.dravitix.celestialskilltree.compat.Reflection;
import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.effects.BossRewards;
import dev.dravitix.celestialskilltree.effects.EliteMobs;
import dev.dravitix.celestialskilltree.server.Discoveries;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * L2Hostility: mobs with traits count as elite rivals, their level grants bonus nodes, and killing them reveals a
 * discovery for each of their traits.
 */
public final class L2HostilityCompat {

    public static final String MOD_ID = "l2hostility";

    /** Class holding L2Hostility's mob capability. */
    private static final String CAPABILITIES = "dev.xkmc.l2hostility.init.registrate.LHMiscs";

    /** Upper bound on bonus nodes granted by a mob's level. */
    private static final int MAX_EXTRA_NODES = 60;

    private L2HostilityCompat() {
    }

    /**
     * Wire the callbacks. A missing L2Hostility type fails here at startup rather than later during play.
     */
    public static void register() {
        Reflection.requireTypes(CAPABILITIES);

        EliteMobs.registerRival(monster -> OptionalEvents.guarded(MOD_ID, false, () -> hasTraits(monster)));
        EliteMobs.registerNodeBonus(monster -> OptionalEvents.guarded(MOD_ID, 0, () -> nodesForLevel(monster)));
        // LOWEST: reveal after every other death handler.
        NeoForge.EVENT_BUS.addListener(
                EventPriority.LOWEST,
                false,
                LivingDeathEvent.class,
                event -> OptionalEvents
                        .guard(
                                MOD_ID,
                                () -> revealSlainTraits(event)
                        ));
    }

    /** Each trait of a mob slain by a real player reveals that trait's kill discovery to the killer. */
    private static void revealSlainTraits(LivingDeathEvent event) {
        // The cast to ServerPlayer below assumes this check passes only for a server-side player.
        if (!BossRewards.isRealPlayer(event.getSource().getEntity())) {
            return;
        }
        ServerPlayer killer = (ServerPlayer) event.getSource().getEntity();
        // A mob without L2Hostility data reveals nothing; each trait it carries reveals its own
        // discovery.
        capability(event.getEntity()).ifPresent(
                found -> traitsOf(found).forEach(
                        trait -> Discoveries
                                .reveal(
                                        killer,
                                        killKey(trait)
                                )
                )
        );
    }

    /** The mob's traits as L2Hostility holds them. */
    @SuppressWarnings("unchecked")
    private static Set<?> traitsOf(Object found) {
        // Only the map's keys, the traits themselves, are used; the integer values are ignored.
        return (
                (Map<?, Integer>) Reflection
                        .field(
                                found,
                                "traits"
                        )
        ).keySet();
    }

    /** Discovery key for killing a mob that carries this trait. */
    private static String killKey(Object trait) {
        ResourceLocation id = Reflection.call(trait, "getRegistryName");
        // A trait registered as "ns:path" gives the key "celestialskilltree:kill/ns/path".
        return "celestialskilltree:kill/" + id.getNamespace() + "/" + id.getPath();
    }

    /** A mob with any trait counts as a rival. */
    private static boolean hasTraits(Monster monster) {
        return capability(monster).map(found -> !traitsOf(found).isEmpty()).orElse(false);
    }

    /** One bonus node per configured number of levels, capped; none when the setting is zero. */
    private static int nodesForLevel(Monster monster) {
        int levelsPerNode = ServerConfig.L2HOSTILITY_LEVELS_PER_NODE.get();
        // A mob without L2Hostility data counts as level 0 and so earns no bonus nodes.
        int level = capability(monster).map(found -> (int) Reflection.call(found, "getLevel")).orElse(0);
        // The zero check avoids dividing by zero. With 10 levels per node, level 250 gives 25
        // nodes, while level 900 gives 90, which is capped to 60.
        return levelsPerNode == 0 ? 0 : Math.min(MAX_EXTRA_NODES, level / levelsPerNode);
    }

    private static Optional<?> capability(LivingEntity mob) {
        Object mobCapability = Reflection
                .call(
                        Reflection.staticField(
                                CAPABILITIES,
                                "MOB"
                        ),
                        "type"
                );
        // An empty result means the mob carries no L2Hostility data; every caller relies on that
        // meaning.
        return Reflection.call(mobCapability, "getExisting", mob);
    }

}
