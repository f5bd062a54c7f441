// Stand-in for Minecraft's Entity: only what this mod calls.
package net.minecraft.world.entity;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.ScoreHolder;
import net.neoforged.neoforge.attachment.AttachmentHolder;

public abstract class Entity extends AttachmentHolder implements ScoreHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final DamageSources DAMAGE_SOURCES = new DamageSources();

    protected final RandomSource random = RandomSource.create();
    private final EntityType<?> type;
    private final Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private CompoundTag persistentData;
    private final Set<String> tags = new LinkedHashSet<>();
    private Component customName;
    private RemovalReason removalReason;
    private int remainingFireTicks;
    private boolean sprinting;
    private boolean shiftKeyDown;
    private boolean glowingTag;
    protected boolean wasTouchingWater;
    protected boolean wasInLava;
    public int tickCount;
    public int invulnerableTime;
    public boolean hurtMarked;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean noCulling;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        // The builder is dropped after defineSynchedData, so no synched data is kept, while
        // Minecraft builds and stores the entity's data from it.
        defineSynchedData(new SynchedEntityData.Builder());
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public MinecraftServer getServer() {
        return level.getServer();
    }

    public RandomSource getRandom() {
        return random;
    }

    public DamageSources damageSources() {
        // Every entity shares one instance here, while Minecraft returns the level's own
        // DamageSources.
        return DAMAGE_SOURCES;
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    // --- position and motion ------------------------------------------------------------------

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public double getY(double fraction) {
        return position.y + getBbHeight() * fraction;
    }

    public Vec3 position() {
        return position;
    }

    public Vec3 getPosition(float partialTick) {
        // The partialTick argument is ignored, while Minecraft interpolates from the previous
        // tick's position.
        return position;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void moveTo(Vec3 pos) {
        setPos(pos);
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void setYRot(float yRot) {
        // NaN and infinity are stored too, while Minecraft rejects non-finite rotations.
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double cos = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cos, -Math.sin(pitch), Math.cos(yaw) * cos);
    }

    public float getEyeHeight() {
        return type.getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getY() + getEyeHeight(), getZ());
    }

    public void lookAt(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == EntityAnchorArgument.Anchor.EYES ? getEyePosition() : position;
        double dx = target.x - from.x;
        double dy = target.y - from.y;
        double dz = target.z - from.z;
        setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        // Neither angle is wrapped into -180..180 here, unlike Minecraft, so looking from the
        // origin toward (-1, 0, -1) gives a yaw of -225 where Minecraft gives 135.
        setYRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F);
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(getX() - half, getY(), getZ() - half, getX() + half, getY() + getBbHeight(), getZ() + half);
    }

    public double distanceToSqr(Vec3 pos) {
        return position.distanceToSqr(pos);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    /** Moves by the motion, stopping in front of the first solid block on the way. */
    public void move(MoverType type, Vec3 motion) {
        horizontalCollision = false;
        verticalCollision = false;
        // The entity moves in steps of at most a quarter block and stops at the last air position
        // before any non-air block, while Minecraft clips each axis against collision shapes and
        // slides along walls.
        int steps = Math.max(1, (int) Math.ceil(motion.length() * 4));
        Vec3 step = motion.scale(1.0 / steps);
        for (int i = 0; i < steps; i++) {
            Vec3 next = position.add(step);
            if (!level.getBlockState(BlockPos.containing(next.x, next.y, next.z)).isAir()) {
                BlockPos here = blockPosition();
                BlockPos there = BlockPos.containing(next.x, next.y, next.z);
                verticalCollision = here.getY() != there.getY();
                horizontalCollision = here.getX() != there.getX() || here.getZ() != there.getZ();
                return;
            }
            position = next;
        }
    }

    public HitResult pick(double range, float partialTick, boolean fluids) {
        Vec3 from = getEyePosition();
        Vec3 look = getLookAngle();
        BlockPos previous = BlockPos.containing(from.x, from.y, from.z);
        // The ray is sampled every 0.05 blocks and fluids and partialTick are ignored, while
        // Minecraft's clip finds the exact face crossing.
        for (double d = 0; d <= range; d += 0.05) {
            Vec3 at = from.add(look.scale(d));
            BlockPos pos = BlockPos.containing(at.x, at.y, at.z);
            if (!pos.equals(previous) && !level.getBlockState(pos).isAir()) {
                return new BlockHitResult(at, faceBetween(pos, previous), pos, false);
            }
            previous = pos;
        }
        Vec3 end = from.add(look.scale(range));
        return BlockHitResult.miss(end, Direction.UP, BlockPos.containing(end.x, end.y, end.z));
    }

    private static Direction faceBetween(BlockPos hit, BlockPos from) {
        for (Direction direction : Direction.values()) {
            if (hit.relative(direction).equals(from)) {
                return direction;
            }
        }
        return Direction.UP;
    }

    // --- state --------------------------------------------------------------------------------

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isInWater() {
        return wasTouchingWater;
    }

    public boolean isInLava() {
        return wasInLava;
    }

    public boolean isInWaterOrRain() {
        return isInWater() || level.isRainingAt(blockPosition());
    }

    public boolean fireImmune() {
        return type.fireImmune();
    }

    public void setRemainingFireTicks(int ticks) {
        remainingFireTicks = ticks;
    }

    public void igniteForTicks(int ticks) {
        if (remainingFireTicks < ticks) {
            setRemainingFireTicks(ticks);
        }
    }

    public void clearFire() {
        setRemainingFireTicks(0);
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0 && !fireImmune();
    }

    public void resetFallDistance() {
    }

    public boolean isCurrentlyGlowing() {
        return glowingTag;
    }

    public void setGlowingTag(boolean glowing) {
        glowingTag = glowing;
    }

    public boolean isAttackable() {
        return true;
    }

    public boolean shouldRenderAtSqrDistance(double distance) {
        // Always true, while Minecraft compares the distance with a range derived from the
        // bounding box size.
        return true;
    }

    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isSpectator() {
        return false;
    }

    // --- removal ------------------------------------------------------------------------------

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) {
            // Only the first reason is recorded, while Minecraft also tells the level, which then
            // stops tracking the entity.
            removalReason = reason;
        }
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION
    }

    // --- names, tags, teams -------------------------------------------------------------------

    public boolean addTag(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    public Set<String> getTags() {
        return tags;
    }

    public void setCustomName(Component name) {
        customName = name;
    }

    public Component getCustomName() {
        return customName;
    }

    public Component getName() {
        return customName != null ? customName : type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    @Override
    public String getScoreboardName() {
        return getStringUUID();
    }

    public PlayerTeam getTeam() {
        return level.getScoreboard().getPlayersTeam(getScoreboardName());
    }

    public void sendSystemMessage(Component message) {
    }

    // --- ticking ------------------------------------------------------------------------------

    public void tick() {
        baseTick();
    }

    public void baseTick() {
        // Runs on both sides and handles only fire, while Minecraft's baseTick does this only on
        // the server, among many other checks.
        if (remainingFireTicks > 0) {
            if (fireImmune()) {
                setRemainingFireTicks(Math.max(0, remainingFireTicks - 4));
            } else {
                if (remainingFireTicks % 20 == 0 && !isInLava()) {
                    hurt(damageSources().onFire(), 1.0F);
                }
                setRemainingFireTicks(remainingFireTicks - 1);
            }
        }
    }

    // --- saving -------------------------------------------------------------------------------

    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.putUUID("UUID", uuid);
        // Position is saved as X, Y and Z doubles rather than Minecraft's Pos list, and motion,
        // rotation and the custom name are not saved.
        tag.putDouble("X", getX());
        tag.putDouble("Y", getY());
        tag.putDouble("Z", getZ());
        tag.putInt("Fire", remainingFireTicks);
        if (persistentData != null) {
            tag.put("NeoForgeData", persistentData.copy());
        }
        CompoundTag attachments = serializeAttachments();
        if (!attachments.isEmpty()) {
            tag.put("neoforge:attachments", attachments);
        }
        net.minecraft.nbt.ListTag tagList = new net.minecraft.nbt.ListTag();
        tags.forEach(t -> tagList.add(net.minecraft.nbt.StringTag.valueOf(t)));
        tag.put("Tags", tagList);
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        uuid = tag.getUUID("UUID");
        setPos(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
        remainingFireTicks = tag.getInt("Fire");
        if (tag.contains("NeoForgeData")) {
            persistentData = tag.getCompound("NeoForgeData").copy();
        }
        if (tag.contains("neoforge:attachments")) {
            deserializeAttachments(tag.getCompound("neoforge:attachments"));
        }
        tags.clear();
        net.minecraft.nbt.ListTag tagList = tag.getList("Tags", net.minecraft.nbt.Tag.TAG_STRING);
        for (int i = 0; i < tagList.size(); i++) {
            tags.add(tagList.getString(i));
        }
        readAdditionalSaveData(tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }
}
