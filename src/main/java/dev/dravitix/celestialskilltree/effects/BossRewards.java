package dev.dravitix.celestialskilltree.effects;

import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.registry.ModAttachments;
import dev.dravitix.celestialskilltree.registry.ModItems;
import dev.dravitix.celestialskilltree.registry.ModTags;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.items.ItemHandlerHelper;

import net.minecraft.world.item.ItemStack;

/**
 * Star Fragments given to every real player who fought a boss tagged for first-kill fragments, once per player
 * and boss type. The types already rewarded are kept in a player attachment.
 */
@EventBusSubscriber(modid = "celestialskilltree")
public final class BossRewards {

    /**
     * Everyone who damaged each boss, removed when it dies. Keys are weak, so bosses that vanish otherwise leave
     * nothing behind here.
     */
    private static final Map<LivingEntity, Set<UUID>> PARTICIPANTS = new WeakHashMap<>();

    private BossRewards() {
    }

    /**
     * A server player that is not a fake player.
     */
    public static boolean isRealPlayer(final Object entity) {
        // Null and non-player entities give false.
        return entity instanceof ServerPlayer && !(entity instanceof FakePlayer);
    }

    @SubscribeEvent
    public static void onBossHurt(final LivingDamageEvent.Post event) {
        final LivingEntity boss = event.getEntity();

        // The causing entity is checked, so a player's projectile counts. Zero damage does not
        // join the fight.
        final boolean joinsTheFight = event.getNewDamage() > 0
                && !boss.level().isClientSide()
                && boss.getType().is(ModTags.FIRST_KILL_FRAGMENT)
                && isRealPlayer(event.getSource().getEntity());

        if (joinsTheFight) {
            // The set holds each fighter once, however many hits they land.
            PARTICIPANTS.computeIfAbsent(boss, fight -> new HashSet<>()).add(event.getSource().getEntity().getUUID());
        }
    }

    @SubscribeEvent
    public static void onBossDeath(final LivingDeathEvent event) {
        final LivingEntity boss = event.getEntity();
        // Zero or less turns rewards off, but the fight record below is still cleared.
        final int fragments = ServerConfig.BOSS_FRAGMENTS.get();

        final boolean rewarded = fragments > 0 && !boss.level().isClientSide()
                && boss.getType().is(ModTags.FIRST_KILL_FRAGMENT);

        // always clear it: the record is for this fight and should not outlive it
        final Set<UUID> fighters = new HashSet<>(Optional.ofNullable(PARTICIPANTS.remove(boss)).orElse(Set.of()));

        if (rewarded) {
            // The killer counts even if their damage was never recorded.
            if (isRealPlayer(event.getSource().getEntity())) fighters.add(event.getSource().getEntity().getUUID());
            fighters.stream()
                    .map(boss.getServer().getPlayerList()::getPlayer)
                    .filter(Objects::nonNull)
                    .forEach(fighter -> reward(fighter, boss, fragments));
        }
    }

    private static void reward(final ServerPlayer fighter, final LivingEntity boss, final int fragments) {
        // The registry id string, such as "minecraft:wither", keys the once-per-type record.
        final String type = BuiltInRegistries.ENTITY_TYPE.getKey(boss.getType()).toString();
        final Set<String> killed = fighter.getData(ModAttachments.BOSS_KILLS);

        // add returns false for a type already rewarded, which keeps it to once per player and
        // boss type. The set is written back after the change.
        if (killed.add(type)) {
            fighter.setData(ModAttachments.BOSS_KILLS, killed);
            ItemHandlerHelper.giveItemToPlayer(fighter, new ItemStack(ModItems.STAR_FRAGMENT.get(), fragments));
            fighter.sendSystemMessage(Component.translatable("message.celestialskilltree.boss_fragments",
                    fragments, boss.getDisplayName()));
        }
    }
}
