package dev.dravitix.celestialskilltree.compat.champions;

import dev.dravitix.celestialskilltree.effects.StolenNodes;
import dev.dravitix.celestialskilltree.registry.ModAttachments;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

import top.theillusivec4.champions.api.affix.AffixType;
import top.theillusivec4.champions.api.affix.EmptyAffixData;
import top.theillusivec4.champions.api.affix.handler.HandlerRegistry;
import top.theillusivec4.champions.api.affix.handler.event.AttackEvent;
import top.theillusivec4.champions.neoforge.registry.NeoForgeAffixTypeRegistry;

/**
 * Champions affix: a champion's attack on a player steals that player's newest node for a
 * time that scales with the affix strength. Registered through a {@link DeferredRegister}
 * from {@code ChampionsCompat#register}.
 *
 * <p>Steals are gated by a per-player cooldown, so rapid attacks cannot strip many nodes
 * at once.
 */
public final class AstralAffix extends AffixType<EmptyAffixData> {

    private static final String NAME = "astral";
    /** Seconds a node stays stolen per point of affix strength. */
    private static final int SECONDS_PER_STRENGTH = 15;
    private static final String COOLDOWN_KEY = "celestialskilltree:astral_affix";
    private static final int STEAL_COOLDOWN_TICKS = 100;

    static void register(IEventBus modBus) {
        // Registering under this namespace gives the affix the id celestialskilltree:astral.
        DeferredRegister<AffixType<?>> affixes = DeferredRegister.create(
                NeoForgeAffixTypeRegistry.REGISTRY_KEY, "celestialskilltree");
        affixes.register(NAME, AstralAffix::new);
        affixes.register(modBus);
    }

    @Override
    public void registerHandlers(HandlerRegistry<EmptyAffixData> registry) {
        registry.on(AttackEvent.class, (champion, data, strength, attack) -> {
            // The cooldown is only consulted once the target is a server player.
            if (attack.target() instanceof ServerPlayer player && offCooldown(player)) {
                // A strength of zero or below is treated as 1. For example, strength 3 steals the
                // node for 45 seconds.
                StolenNodes.stealNewest(player, Math.max(1, strength) * SECONDS_PER_STRENGTH);
            }
        });
    }

    private static boolean offCooldown(ServerPlayer player) {
        return ModAttachments.cooldowns(player)
                .tryUse(COOLDOWN_KEY, player.serverLevel().getGameTime(), STEAL_COOLDOWN_TICKS);
    }
}
