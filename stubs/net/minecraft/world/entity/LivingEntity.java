// Stand-in for Minecraft's LivingEntity: only what this mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorptionAmount;
    protected float lastHurt;
    public int hurtTime;
    public int deathTime;
    protected boolean dead;
    private ItemStack useItem = ItemStack.EMPTY;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        this.attributes = new AttributeMap(supplier != null ? supplier : createLivingAttributes().build());
        this.health = getMaxHealth();
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.MAX_ABSORPTION)
                .add(Attributes.STEP_HEIGHT).add(Attributes.SCALE).add(Attributes.GRAVITY)
                .add(Attributes.SAFE_FALL_DISTANCE).add(Attributes.FALL_DAMAGE_MULTIPLIER).add(Attributes.JUMP_STRENGTH);
    }

    // --- attributes ---------------------------------------------------------------------------

    public AttributeMap getAttributes() {
        return attributes;
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    // --- health -------------------------------------------------------------------------------

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.clamp(health, 0.0F, getMaxHealth());
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void setAbsorptionAmount(float amount) {
        absorptionAmount = Math.clamp(amount, 0.0F, (float) getAttributeValue(Attributes.MAX_ABSORPTION));
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    public void heal(float amount) {
        LivingHealEvent event = NeoForge.EVENT_BUS.post(new LivingHealEvent(this, amount));
        amount = event.isCanceled() ? 0.0F : event.getAmount();
        if (amount > 0.0F && health > 0.0F) {
            setHealth(health + amount);
        }
    }

    public boolean isInvulnerableTo(DamageSource source) {
        // The entity's invulnerable flag and fall-damage-immune entity types are ignored here,
        // unlike Minecraft, whose check also honours both.
        return isRemoved() || source.is(DamageTypeTags.IS_FIRE) && fireImmune();
    }

    /** NeoForge's order: incoming damage, shield block, invulnerability frames, armor and effects, absorption, death. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide() || isDeadOrDying()) {
            return false;
        }
        if (source.is(DamageTypeTags.IS_FIRE) && hasEffect(MobEffects.FIRE_RESISTANCE)) {
            return false;
        }
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (incoming.isCanceled()) {
            return false;
        }
        amount = incoming.getAmount();
        boolean blocked = false;
        if (amount > 0.0F && isDamageSourceBlocked(source)) {
            // Blocking here costs the shield no durability, whereas Minecraft damages the raised
            // shield by the blocked amount.
            LivingShieldBlockEvent block = NeoForge.EVENT_BUS.post(new LivingShieldBlockEvent(this, source, true));
            if (!block.isCanceled() && block.getBlocked()) {
                amount = 0.0F;
                blocked = true;
            }
        }
        // Sources tagged BYPASSES_COOLDOWN still respect these frames here; Minecraft lets them
        // skip the check.
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) {
                return false;
            }
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(source, amount);
            hurtTime = 10;
        }
        // Death follows at once here; Minecraft first lets a held Totem of Undying cancel it.
        if (isDeadOrDying()) {
            die(source);
        }
        return !blocked || amount > 0.0F;
    }

    protected void actuallyHurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) {
            return;
        }
        // Armor always reduces the damage here, even for sources tagged BYPASSES_ARMOR, which
        // Minecraft exempts; worn armor also takes no wear.
        float armor = (float) getAttributeValue(Attributes.ARMOR);
        float toughness = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        float reduced = Math.clamp(armor - amount / (2.0F + toughness / 4.0F), armor * 0.2F, 20.0F);
        amount *= 1.0F - reduced / 25.0F;
        MobEffectInstance resistance = getEffect(MobEffects.DAMAGE_RESISTANCE);
        // Resistance is skipped on BYPASSES_INVULNERABILITY here; Minecraft checks
        // BYPASSES_RESISTANCE and BYPASSES_EFFECTS instead.
        if (resistance != null && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            amount = Math.max(amount * (25 - (resistance.getAmplifier() + 1) * 5) / 25.0F, 0.0F);
        }
        float absorbed = Math.min(amount, absorptionAmount);
        setAbsorptionAmount(absorptionAmount - absorbed);
        amount -= absorbed;
        if (amount != 0.0F) {
            setHealth(health - amount);
        }
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, amount));
    }

    public void die(DamageSource source) {
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled() || isRemoved() || dead) {
            return;
        }
        dead = true;
        // Only the stacks dropEquipment adds fall here; Minecraft also rolls the loot table and
        // drops experience.
        if (!level().isClientSide()) {
            List<ItemEntity> drops = new ArrayList<>();
            dropEquipment(drops);
            if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops)).isCanceled()) {
                drops.forEach(level()::addFreshEntity);
            }
        }
    }

    /** What this entity leaves behind on death, before LivingDropsEvent sees the list. */
    protected void dropEquipment(List<ItemEntity> drops) {
    }

    public void knockback(double strength, double x, double z) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength > 0.0) {
            Vec3 motion = getDeltaMovement();
            Vec3 push = new Vec3(x, 0.0, z).normalize().scale(strength);
            // The upward push applies even in mid-air here, and no LivingKnockBackEvent is posted;
            // Minecraft lifts only grounded entities and posts that event.
            setDeltaMovement(motion.x / 2.0 - push.x, Math.min(0.4, motion.y / 2.0 + strength), motion.z / 2.0 - push.z);
        }
    }

    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) {
            return false;
        }
        Vec3 from = getEyePosition();
        Vec3 to = other.getEyePosition();
        if (to.distanceTo(from) > 128.0) {
            return false;
        }
        Vec3 step = to.subtract(from).normalize().scale(0.1);
        // Any non-air block on the 0.1-step path blocks sight here; Minecraft ray-casts against
        // block collision shapes, so blocks without collision do not block it.
        for (Vec3 at = from; at.distanceToSqr(to) > 0.01; at = at.add(step)) {
            if (!level().getBlockState(BlockPos.containing(at.x, at.y, at.z)).isAir()) {
                return false;
            }
            if (at.distanceToSqr(from) > to.distanceToSqr(from)) {
                break;
            }
        }
        return true;
    }

    public boolean swinging;
    public InteractionHand swingingArm;

    public void swing(InteractionHand hand) {
        swinging = true;
        swingingArm = hand;
    }

    // --- effects ------------------------------------------------------------------------------

    public Collection<MobEffectInstance> getActiveEffects() {
        return Collections.unmodifiableCollection(activeEffects.values());
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    public boolean addEffect(MobEffectInstance instance) {
        return addEffect(instance, null);
    }

    public boolean addEffect(MobEffectInstance instance, Entity source) {
        // No MobEffectEvent is posted and canBeAffected is not asked here, unlike Minecraft with
        // NeoForge.
        MobEffectInstance current = activeEffects.get(instance.getEffect());
        if (current == null) {
            activeEffects.put(instance.getEffect(), instance);
            instance.getEffect().value().addAttributeModifiers(attributes, instance.getAmplifier());
            return true;
        }
        if (current.update(instance)) {
            onEffectUpdated(current);
            return true;
        }
        return false;
    }

    private void onEffectUpdated(MobEffectInstance instance) {
        MobEffect effect = instance.getEffect().value();
        effect.removeAttributeModifiers(attributes);
        effect.addAttributeModifiers(attributes, instance.getAmplifier());
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance removed = activeEffects.remove(effect);
        if (removed == null) {
            return false;
        }
        removed.getEffect().value().removeAttributeModifiers(attributes);
        return true;
    }

    public boolean removeAllEffects() {
        boolean any = !activeEffects.isEmpty();
        List.copyOf(activeEffects.keySet()).forEach(this::removeEffect);
        return any;
    }

    protected void tickEffects() {
        for (Holder<MobEffect> effect : List.copyOf(activeEffects.keySet())) {
            MobEffectInstance instance = activeEffects.get(effect);
            if (!instance.tick(this, () -> onEffectUpdated(instance))) {
                removeEffect(effect);
            }
        }
    }

    // --- equipment ----------------------------------------------------------------------------

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public Iterable<ItemStack> getArmorSlots() {
        return List.of(getItemBySlot(EquipmentSlot.FEET), getItemBySlot(EquipmentSlot.LEGS),
                getItemBySlot(EquipmentSlot.CHEST), getItemBySlot(EquipmentSlot.HEAD));
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public void startUsingItem(InteractionHand hand) {
        // No use duration is set and no LivingEntityUseItemEvent.Start is posted here, unlike
        // Minecraft with NeoForge.
        useItem = getItemInHand(hand);
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public boolean isBlocking() {
        // Blocking starts the moment a shield is raised here; Minecraft waits five ticks of use.
        return isUsingItem() && useItem.getUseAnimation() == UseAnim.BLOCK;
    }

    /** A raised shield stops damage coming from in front. */
    public boolean isDamageSourceBlocked(DamageSource source) {
        Vec3 from = source.getSourcePosition();
        // Sources tagged BYPASSES_SHIELD and piercing arrows are still blocked here, unlike
        // Minecraft.
        if (!isBlocking() || from == null) {
            return false;
        }
        Vec3 toSource = position().subtract(from);
        return new Vec3(toSource.x, 0.0, toSource.z).normalize().dot(getLookAngle()) < 0.0;
    }

    /** Posts LivingEquipmentChangeEvent for every slot whose stack changed since the last tick. */
    private void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack last = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
            ItemStack now = getItemBySlot(slot);
            // Item attribute modifiers are not applied on change here, so worn armor leaves ARMOR
            // unchanged, unlike Minecraft.
            if (last.getCount() != now.getCount() || !ItemStack.isSameItemSameComponents(last, now)) {
                NeoForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, last, now));
                lastEquipment.put(slot, now.copy());
            }
        }
    }

    // --- ticking ------------------------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide()) {
            detectEquipmentUpdates();
        }
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
        if (isDeadOrDying() && ++deathTime >= 20 && !level().isClientSide()) {
            remove(RemovalReason.KILLED);
        }
        tickEffects();
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        // Only health and attributes persist here; Minecraft also saves active effects,
        // absorption, and hurt and death timers.
        tag.putFloat("Health", health);
        tag.put("attributes", attributes.save());
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        attributes.load(tag.getList("attributes", net.minecraft.nbt.Tag.TAG_COMPOUND));
        setHealth(tag.getFloat("Health"));
    }
}
