package dev.dravitix.celestialskilltree.effects;

import dev.dravitix.celestialskilltree.graph.SkillEffect;

import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.npc.Npc;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * The active actions skill effects can trigger, kept out of {@link EffectEngine}.
 */
final class BoonActions {

    /**
     * Knockback strength of a gust or pull.
     */
    private static final double GUST_STRENGTH = 1.2;
    /**
     * How close something has to be before a burst reaches it.
     */
    private static final double BURST_RADIUS = 4.0;
    /**
     * How far behind the target the blink lands.
     */
    private static final double BLINK_DISTANCE = 1.5;
    /**
     * Upward speed of the chaos launch outcome.
     */
    private static final double CHAOS_LAUNCH_SPEED = 1.0;
    /**
     * How long the chaos fire outcome burns — five seconds.
     */
    private static final int CHAOS_BURN_TICKS = 100;
    /**
     * The number of possible chaos outcomes.
     */
    private static final int CHAOS_OUTCOMES = 4;
    /**
     * Invulnerability ticks granted after cheating death.
     */
    private static final int CHEAT_DEATH_INVULNERABLE_TICKS = 40;
    /**
     * The tag a raised ally carries.
     */
    private static final String RAISED_TAG = "celestialskilltree.raised";
    /**
     * How many raised allies a player keeps at once; the oldest is dismissed to make room.
     */
    private static final int MAX_RAISED_ALLIES = 3;
    /**
     * How far around the player existing raised allies are looked for.
     */
    private static final double RAISED_SEARCH_RADIUS = 64.0;

    private BoonActions() {
    }

    /**
     * Throws every foe nearby away from the player, the way a wind charge does.
     */
    static void gust(final ServerPlayer player, final double radius) {
        // A factor of 1 keeps the direction from foe to player. Knockback pushes the entity
        // opposite that direction, away from the player.
        shove(player, radius, 1);
        player.serverLevel().sendParticles(ParticleTypes.GUST_EMITTER_SMALL, player.getX(), player.getY(0.5),
                player.getZ(), 1, 0, 0, 0, 0);
        player.level().playSound(null, player.blockPosition(), SoundEvents.WIND_CHARGE_BURST.value(),
                SoundSource.PLAYERS, 1, 1);
    }

    /**
     * Draws every foe nearby toward the player.
     */
    static void pull(final ServerPlayer player, final double radius) {
        // A factor of -1 flips the direction, so foes are pushed toward the player.
        shove(player, radius, -1);
        player.level().playSound(null, player.blockPosition(), SoundEvents.TRIDENT_RIPTIDE_1.value(),
                SoundSource.PLAYERS, 1, 1);
    }

    private static void shove(final ServerPlayer player, final double radius, final int awayFromPlayer) {
        for (final LivingEntity near : enemiesAround(player, radius)) {
            near.knockback(GUST_STRENGTH,
                    awayFromPlayer * (player.getX() - near.getX()),
                    awayFromPlayer * (player.getZ() - near.getZ()));
        }
    }

    /**
     * Applies the action's mob effect to every foe within the action's amount of blocks around the player.
     */
    static void areaEffect(final ServerPlayer player, final SkillEffect.Action action) {
        // A malformed id throws from parse. A well-formed id missing from the registry does
        // nothing.
        final ResourceLocation key = ResourceLocation.parse(action.effect());
        // Here the action's amount is the radius in blocks, not a strength.
        BuiltInRegistries.MOB_EFFECT.getHolder(key).ifPresent(holder -> enemiesAround(player, action.amount())
                .forEach(near -> near.addEffect(new MobEffectInstance(holder, action.durationTicks(),
                        action.amplifier()), player)));
    }

    /**
     * Sets the player's health, puts out fire and clears fall distance.
     */
    static void cheatDeath(final ServerPlayer player, final double health) {
        player.setHealth((float) health);
        player.clearFire();
        player.resetFallDistance();
        // brief invulnerability so the next hit does not kill again at once
        player.invulnerableTime = CHEAT_DEATH_INVULNERABLE_TICKS;
    }

    /**
     * Sets the target's upward speed.
     */
    static void launch(final LivingEntity target, final double speed) {
        // Horizontal motion is kept and only the vertical speed is replaced.
        target.setDeltaMovement(target.getDeltaMovement().x, speed, target.getDeltaMovement().z);
        // make the new motion get sent to the client
        target.hurtMarked = true;
    }

    /**
     * Strikes the target with a visual-only lightning bolt and deals lightning damage from the player.
     */
    static void smite(final ServerPlayer player, final LivingEntity target, final double damage) {
        // Creation can return null. The damage below is still dealt without the bolt.
        final LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(player.level());
        if (bolt != null) {
            bolt.moveTo(target.position());
            // Visual only, so the bolt itself neither damages nor ignites anything; the damage
            // comes from the hurt call.
            bolt.setVisualOnly(true);
            player.level().addFreshEntity(bolt);
        }

        target.hurt(player.damageSources().source(DamageTypes.LIGHTNING_BOLT, player), (float) damage);
    }

    /**
     * Sends the player forward along their look direction.
     */
    static void lunge(final ServerPlayer player, final double speed) {
        // The whole motion is replaced, vertical included, so looking up sends the player upward.
        player.setDeltaMovement(player.getLookAngle().scale(speed));
        player.hurtMarked = true;
    }

    /**
     * One random outcome: a smite, a launch, setting the target on fire, or a burst.
     */
    static void chaos(final ServerPlayer player, final LivingEntity target, final double damage) {
        // nextInt gives 0 to 3. If the outcome count is raised without adding cases, the extra
        // values all fall to burst.
        switch (player.getRandom().nextInt(CHAOS_OUTCOMES)) {
            case 0 -> smite(player, target, damage);
            case 1 -> launch(target, CHAOS_LAUNCH_SPEED);
            case 2 -> target.igniteForTicks(CHAOS_BURN_TICKS);
            // Passing the target as the fallen entity centres the burst on it and keeps the burst
            // from damaging it.
            default -> burst(player, target, damage);
        }
    }

    /**
     * Places a cobweb at the target's feet, if the spot is air and the player may place there.
     */
    static void web(final ServerPlayer player, final LivingEntity target) {
        final Level level = target.level();
        final BlockPos at = target.blockPosition();
        // Only air is replaced, so an existing block is never overwritten.
        if (level.getBlockState(at).isAir() && mayPlace(player, level, at)) {
            level.setBlockAndUpdate(at, Blocks.COBWEB.defaultBlockState());
        }
    }

    /**
     * Whether the player may place a block here: their own build rights first, then anything that listens to
     * block placement.
     */
    private static boolean mayPlace(final ServerPlayer player, final Level level, final BlockPos pos) {
        if (!player.mayBuild() || !player.mayInteract(level, pos)) {
            return false;
        }

        // Posts a placement event as if the player placed the block, with the block below as the
        // one placed against, so protection listeners can cancel it.
        final BlockSnapshot replaced = BlockSnapshot.create(level.dimension(), level, pos);
        final BlockEvent.EntityPlaceEvent asIfPlacedBy =
                new BlockEvent.EntityPlaceEvent(replaced, level.getBlockState(pos.below()), player);
        return !NeoForge.EVENT_BUS.post(asIfPlacedBy).isCanceled();
    }

    private static List<LivingEntity> enemiesAround(final ServerPlayer player, final double radius) {
        // The box is inflated on each axis, so it is a box and not a sphere; corners reach farther
        // than the radius.
        return player.level().getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(radius), other -> isFoe(other, player));
    }

    /**
     * An explosion around the fallen entity (or the player when there is none) that hurts every foe nearby
     * except the fallen one.
     */
    static void burst(final ServerPlayer player, final LivingEntity fallen, final double damage) {
        // fallen may be null, and then the player is the centre.
        final Entity center = fallen != null ? fallen : player;
        final DamageSource source = player.damageSources().explosion(player, player);

        for (final LivingEntity near : player.level().getEntitiesOfClass(LivingEntity.class,
                center.getBoundingBox().inflate(BURST_RADIUS),
                other -> other != fallen && isFoe(other, player))) {
            near.hurt(source, (float) damage);
        }

        player.serverLevel().sendParticles(ParticleTypes.EXPLOSION, center.getX(), center.getY(0.5),
                center.getZ(), 1, 0, 0, 0, 0);
        player.level().playSound(null, center.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 1, 1);
    }

    /**
     * Teleports the player behind the target, facing it, unless the spot is blocked.
     */
    static void blinkBehind(final ServerPlayer player, final LivingEntity target) {
        // Vertical look is flattened out. Looking straight up or down leaves a zero vector, so the
        // spot becomes the target's own position.
        final Vec3 behind = target.position().subtract(
                target.getLookAngle().multiply(1, 0, 1).normalize().scale(BLINK_DISTANCE));

        // The player's box is moved to the spot and tested first, so a blocked spot cancels the
        // whole blink.
        if (!player.level().noCollision(player, player.getBoundingBox().move(behind.subtract(player.position())))) {
            return;
        }

        player.teleportTo(behind.x, behind.y, behind.z);
        player.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
        player.level().playSound(null, player.blockPosition(), SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.PLAYERS, 1, 1);
    }

    /**
     * Adds one level of the action's effect to the player, up to the action's amplifier.
     */
    static void stackEffect(final ServerPlayer player, final SkillEffect.Action action) {
        BuiltInRegistries.MOB_EFFECT.getHolder(ResourceLocation.parse(action.effect())).ifPresent(holder -> {
            final MobEffectInstance current = player.getEffect(holder);
            // The first use gives level 0 and each repeat adds one, capped at the amplifier. With
            // amplifier 2 the levels go 0, 1, 2, 2. Each use also resets the duration.
            final int level = current == null ? 0 : Math.min(action.amplifier(), current.getAmplifier() + 1);
            player.addEffect(new MobEffectInstance(holder, action.durationTicks(), level));
        });
    }

    /**
     * Spawns a tamed ally of the action's entity type at the fallen entity (or the player), with strength for
     * the action's duration. Types that cannot be tamed spawn nothing.
     */
    static void raiseAlly(final ServerPlayer player, final SkillEffect.Action action, final LivingEntity fallen) {
        final Entity origin = fallen != null ? fallen : player;
        final Entity raised = BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.parse(action.effect()))
                .map(type -> type.create(player.serverLevel())).orElse(null);

        // Covers an unknown id, a null create and a type that cannot be tamed. The created entity
        // is never added in these cases.
        if (!(raised instanceof TamableAnimal ally)) {
            return;
        }

        // Runs before the new ally is added, so the new ally is never counted or discarded.
        dismissOldestRaised(player);

        ally.moveTo(origin.position());
        ally.tame(player);
        // The tag, together with ownership, is how dismissOldestRaised finds this ally later.
        ally.addTag(RAISED_TAG);

        // Amplifier 0 is the first level of the effect.
        ally.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, action.durationTicks(), 0));
        player.serverLevel().addFreshEntity(ally);
    }

    /**
     * Discards the player's oldest raised allies so the cap is kept once a new one joins.
     */
    private static void dismissOldestRaised(final ServerPlayer player) {
        // Only allies within the search radius count toward the cap. Sorting by ticks lived,
        // highest first, puts the oldest first.
        final List<TamableAnimal> raised = player.serverLevel().getEntitiesOfClass(TamableAnimal.class,
                        player.getBoundingBox().inflate(RAISED_SEARCH_RADIUS),
                        ally -> ally.getTags().contains(RAISED_TAG) && ally.isOwnedBy(player)).stream()
                .sorted(Comparator.comparingInt((final TamableAnimal ally) -> ally.tickCount).reversed())
                .toList();

        // leave a place for the one about to be raised
        raised.stream().limit(Math.max(0, raised.size() - MAX_RAISED_ALLIES + 1)).forEach(Entity::discard);
    }

    /**
     * Any live entity other than the player, armor stands, NPCs, owned entities, and players the player is not
     * allowed to harm.
     */
    private static boolean isFoe(final LivingEntity other, final ServerPlayer player) {
        // Any owned entity, including the player's own pets and raised allies, is a bystander.
        final boolean bystander = other == player
                || !other.isAlive()
                || other instanceof ArmorStand
                || other instanceof Npc
                || other instanceof OwnableEntity owned && owned.getOwnerUUID() != null;

        // Other players count as foes only when the player may harm them.
        return !bystander && (!(other instanceof Player victim) || player.canHarmPlayer(victim));
    }
}
