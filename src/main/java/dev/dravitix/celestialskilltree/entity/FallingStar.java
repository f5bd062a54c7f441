package dev.dravitix.celestialskilltree.entity;

import dev.dravitix.celestialskilltree.api.SkillEvents;
import dev.dravitix.celestialskilltree.registry.ModEntities;
import dev.dravitix.celestialskilltree.registry.ModItems;
import dev.dravitix.celestialskilltree.registry.ModSounds;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * A shooting star crossing the sky. When it hits something, or runs out of time, it lands and
 * leaves a star fragment behind.
 */
public final class FallingStar extends Projectile {
    // Standard deviation of the landing point around the player, in blocks.
    private static final double LANDING_SPREAD = 24;
    // Starting height above the ground at the landing point, in blocks.
    private static final int MIN_HEIGHT = 50;
    /**
     * Starting height range before it is scaled by reach.
     */
    private static final int MAX_HEIGHT = 80;
    /**
     * Sideways speed per tick on each horizontal axis, in blocks, before a random sign is applied.
     */
    private static final double MIN_DRIFT = 0.3;
    private static final double MAX_DRIFT = 0.6;
    /**
     * Downward speed per tick, in blocks.
     */
    private static final double MIN_FALL = 0.7;
    private static final double MAX_FALL = 0.85;
    // A safety net for a star that never hits anything.
    private static final int MAX_LIFETIME_TICKS = 20 * 30;
    // How many columns to try before keeping none at all.
    private static final int SPAWN_ATTEMPTS = 8;
    // Lowest starting height above the ground, in blocks.
    private static final double CLOSEST_HEIGHT = 24;
    // Trail particles released for every tick the star actually moves.
    private static final int TRAIL_PARTICLES = 3;
    // How much of the star's own speed is handed to a trail particle, in the opposite direction.
    private static final double TRAIL_DRAG = 0.3;
    // The spread around that drifting motion, so the trail looks gas rather than a rail.
    private static final double TRAIL_JITTER = 0.05;
    /**
     * Impact sound volume; a volume above 1 makes the sound audible further away.
     */
    private static final float IMPACT_VOLUME = 4;
    /**
     * Particles per player in each impact burst.
     */
    private static final int IMPACT_SPARKS = 60;
    private static final int IMPACT_GLINTS = 20;
    /**
     * Client only: where the trail was last checked. It starts at zero, so the first client tick
     * counts as movement.
     */
    private Vec3 trailedFrom = Vec3.ZERO;

    public FallingStar(EntityType<? extends FallingStar> type, Level level) {
        super(type, level);
        // The star is drawn even outside the view frustum, because it is usually far away.
        this.noCulling = true;
    }

    /**
     * Launches a star somewhere near {@code player}, unless something vetoes it or no suitable
     * column is found.
     */
    public static Optional<FallingStar> spawnNear(ServerPlayer player) {
        if (!SkillEvents.allows(new SkillEvents.StarFalling(player))) {
            return Optional.empty();
        }
        for (int attempt = 0; attempt < SPAWN_ATTEMPTS; attempt++) {
            // Each further attempt narrows the spread and lowers the starting height.
            Optional<FallingStar> star = spawnWithin(player, 1.0 - (double) attempt / SPAWN_ATTEMPTS);
            if (star.isPresent()) {
                return star;
            }
        }
        return Optional.empty();
    }

    private static Optional<FallingStar> spawnWithin(ServerPlayer player, double reach) {
        ServerLevel level = player.serverLevel();
        RandomSource random = level.getRandom();

        Vec3 direction = new Vec3(drift(random), -Mth.nextDouble(random, MIN_FALL, MAX_FALL), drift(random));
        // Never start closer to the ground than CLOSEST_HEIGHT, however small the reach.
        double height = Math.max(CLOSEST_HEIGHT, Mth.nextInt(random, MIN_HEIGHT, MAX_HEIGHT) * reach);
        // For example, a height of 60 at a fall speed of 0.75 takes 80 ticks. The origin is moved
        // back by drift times ticks on each axis (0.5 × 80 = 40 blocks) so the path ends at the
        // centre of the landing column.
        double ticksToGround = height / -direction.y;

        int landingX = Mth.floor(player.getX() + random.nextGaussian() * LANDING_SPREAD * reach);
        int landingZ = Mth.floor(player.getZ() + random.nextGaussian() * LANDING_SPREAD * reach);
        // The start is measured from the terrain at the landing point rather than the player's level.
        double groundY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, landingX, landingZ);
        Vec3 origin = new Vec3(
                landingX + 0.5 - direction.x * ticksToGround,
                groundY + height,
                landingZ + 0.5 - direction.z * ticksToGround
        );
        // Both the landing column and the starting column must be in entity ticking chunks.
        if (!entitiesTickAt(level, landingX, landingZ) || !entitiesTickAt(level, Mth.floor(origin.x), Mth.floor(origin.z))) {
            return Optional.empty();
        }
        return Optional.of(launch(level, origin, direction));
    }

    /**
     * Puts a star on a fixed path, including its velocity, so a caller can aim one. It is left
     * to fly until it lands or expires.
     */
    public static FallingStar launch(ServerLevel level, Vec3 origin, Vec3 velocity) {
        FallingStar star = new FallingStar(ModEntities.FALLING_STAR.get(), level);
        star.setPos(origin);
        star.setDeltaMovement(velocity);
        level.addFreshEntity(star);
        return star;
    }

    private static boolean entitiesTickAt(ServerLevel level, int blockX, int blockZ) {
        // Only the column matters here; sea level is just a Y inside the world.
        return level.isPositionEntityTicking(new BlockPos(blockX, level.getSeaLevel(), blockZ));
    }

    /**
     * A signed sideways drift.
     */
    private static double drift(RandomSource random) {
        double sideways = Mth.nextDouble(random, MIN_DRIFT, MAX_DRIFT);
        return random.nextBoolean() ? sideways : -sideways;
    }

    @Override
    public void tick() {
        super.tick();
        // Clients only draw the trail. Movement and landing happen on the server, and clients
        // receive the position through entity sync.
        if (level().isClientSide()) {
            leaveTrail();
            return;
        }
        // Moving with MoverType.SELF sets the collision flags checked on the next line.
        move(MoverType.SELF, getDeltaMovement());
        // The lifetime is 20 × 30 = 600 ticks, which is 30 seconds at 20 ticks per second.
        if (horizontalCollision || verticalCollision || isInWater() || isInLava() || tickCount > MAX_LIFETIME_TICKS) {
            land();
        }
    }

    /**
     * Leaves drifting gas behind a star that is actually going somewhere.
     */
    private void leaveTrail() {
        boolean moved = !position().equals(trailedFrom);
        trailedFrom = position();
        // A star that did not move since the last tick leaves no trail.
        if (!moved) {
            return;
        }
        Vec3 motion = getDeltaMovement();
        for (int i = 0; i < TRAIL_PARTICLES; i++) {
            level().addAlwaysVisibleParticle(ParticleTypes.FIREWORK, true,
                    getX(), getY(), getZ(),
                    trailSpeed(motion.x), trailSpeed(motion.y), trailSpeed(motion.z));
        }
    }

    private double trailSpeed(double fallingSpeed) {
        // For example, a downward speed of -0.8 gives the particle +0.24 upward, plus jitter.
        return -fallingSpeed * TRAIL_DRAG + random.nextGaussian() * TRAIL_JITTER;
    }

    /**
     * Plays the impact, drops a star fragment where the flight ended and removes the star.
     */
    public ItemEntity land() {
        // Must only run on the server, because the level is cast to ServerLevel.
        ServerLevel level = (ServerLevel) level();
        level.playSound(null, getX(), getY(), getZ(), ModSounds.STAR_IMPACT.get(), SoundSource.AMBIENT, IMPACT_VOLUME, 1.0F);
        burst(level, ParticleTypes.FIREWORK, IMPACT_SPARKS, 0.15);
        burst(level, ParticleTypes.END_ROD, IMPACT_GLINTS, 0.05);

        // Dropped where the star came down, with a small upward toss.
        ItemEntity fragment = new ItemEntity(level, getX(), getY() + 0.25, getZ(),
                new ItemStack(ModItems.STAR_FRAGMENT.get()), 0, 0.2, 0);
        level.addFreshEntity(fragment);
        // The event fires after the fragment is in the world and before the star is removed.
        SkillEvents.post(new SkillEvents.StarLanded(level, fragment));
        discard();
        return fragment;
    }

    private void burst(ServerLevel level, ParticleOptions particle, int count, double spread) {
        // Particles are sent to every player in the level with the long-distance flag set, so
        // distant viewers also see the impact.
        for (ServerPlayer viewer : level.players()) {
            level.sendParticles(viewer, particle, true, getX(), getY() + 0.3, getZ(), count, 0.4, 0.4, 0.4, spread);
        }
    }

    /**
     * No synced fields; position and motion travel through the standard entity sync.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    // Rendered at any distance.
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        return true;
    }
}
