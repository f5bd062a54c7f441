package dev.dravitix.celestialskilltree.effects;

import dev.dravitix.celestialskilltree.api.SkillEvents;
import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.graph.SkillEffect;
import dev.dravitix.celestialskilltree.registry.ModAttachments;
import dev.dravitix.celestialskilltree.registry.ModAttributes;
import dev.dravitix.celestialskilltree.registry.ModTags;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;

/**
 * Wires the skill tree into combat: damage-taken reductions, dodge and damage-dealt bonuses apply at
 * incoming damage, lifesteal and the damage triggers run after damage has landed, and further
 * listeners handle critical hits, shield blocks, deaths and healing.
 *
 * <p>Every modifier effect carries a {@code scope} naming the damage it touches — a bundled combat
 * class ({@code "melee"} / {@code "magic"} / {@code "projectile"} / {@code "fire"}), a damage type
 * tag, or anything else for all damage. One predicate, {@link #inScope}, decides membership for both
 * the dealt and the taken side.
 */
@EventBusSubscriber(modid = "celestialskilltree")
public final class CombatEvents {

    /** Distance past which a shot counts as long-range (blocks). */
    private static final double LONG_RANGE = 12.0;

    /** Low-health bars. */
    private static final float LOW_HEALTH_BONUS_THRESHOLD = 0.5f;
    /**
     * Fraction of max health, so with 20 max health the low-health trigger bar sits at 6.
     */
    private static final float LOW_HEALTH_TRIGGER_THRESHOLD = 0.3f;

    /** Bounds on the damage multiplier so stacked modifiers cannot zero, invert or explode damage. */
    private static final double DAMAGE_FLOOR = 0.05;
    /**
     * Only the taken side clamps to both bounds; the dealt side applies just the floor, so
     * attacker bonuses can exceed 3x.
     */
    private static final double DAMAGE_CEILING = 3.0;


    /**
     * Game time of each player's last vanilla crit, by UUID; entries leave only through forget, so
     * without it every UUID seen stays.
     */
    private static final Map<UUID, Long> VANILLA_CRIT_TICK = new HashMap<>();

    private CombatEvents() {}

    // --- scope predicates (shared by the damage maths) -------------------------------------------

    /** A direct melee player-attack — not a throw, a thorn, or an arrow striking by proximity. */
    static boolean melee(DamageSource source, ServerPlayer player) {
        // Requiring the player as the direct entity rules out anything thrown or shot, whose
        // direct entity is the projectile.
        return source.getEntity() == player
                && source.getDirectEntity() == player
                && source.is(DamageTypes.PLAYER_ATTACK);
    }

    /** Flies as a projectile: a projectile damage tag, or the mod's counts-as-projectile tag. */
    static boolean byProjectile(DamageSource source) {
        return source.is(DamageTypeTags.IS_PROJECTILE)
                || source.is(ModTags.COUNTS_AS_PROJECTILE);
    }

    /**
     * A shot this player fired. When the player is the direct entity, only the counts-as-projectile
     * tag qualifies.
     */
    static boolean projectile(DamageSource source, ServerPlayer player) {
        // A player striking directly with a projectile-tagged vanilla type does not count; only
        // the mod's tag makes such a hit a shot.
        boolean withProjectile = source.getDirectEntity() == player
                ? source.is(ModTags.COUNTS_AS_PROJECTILE)
                : byProjectile(source);
        return source.getEntity() == player && withProjectile;
    }

    /** A strike from a weapon — melee or a projectile this player fired. */
    static boolean weapon(DamageSource source, ServerPlayer player) {
        return melee(source, player) || projectile(source, player);
    }

    /**
     * Whether {@code source} feeds the given damage-modifier {@code scope}. {@code dealt} selects the
     * attacker's perspective (a deliberate weapon strike) over the victim's (anything that hurt the
     * player) — they differ for the melee and projectile scopes.
     */
    static boolean inScope(String scope, DamageSource source, ServerPlayer player, boolean dealt) {
        // Tag scopes skip the weapon gate below, so on the dealt side they match any damage
        // carrying the tag, weapon or not.
        if (SkillEffect.isTagScope(scope)) return source.is(ModTags.damageTag(SkillEffect.tagOf(scope)));
        // non-tag scopes but magic only count weapon strikes when dealt
        if (dealt && !scope.equals("magic") && !weapon(source, player)) return false;
        // Taken side: any projectile hit counts, whoever fired it.
        boolean projectile = byProjectile(source);
        return switch (scope) {
            case "fire" -> source.is(DamageTypeTags.IS_FIRE);
            case "magic" -> source.is(ModTags.MAGIC);
            case "projectile" -> dealt ? projectile(source, player) : projectile;
            // Taken melee is any living direct attacker that is not a projectile hit, so a mob's
            // bite counts.
            case "melee" -> dealt
                    ? melee(source, player)
                    : source.getDirectEntity() instanceof LivingEntity && !projectile;
            // Any other scope string, including an unrecognised one, matches all damage; on the
            // dealt side it is still limited to weapon strikes.
            default -> true;
        };
    }

    // --- origin capture (projectile range) -------------------------------------------------------

    /** Distance from a projectile's recorded origin to the struck entity, or {@code -1} if unknown. */
    static double shotDistance(DamageSource source, LivingEntity victim) {
        // Returns -1 for melee or for a projectile with no recorded origin; callers only reward
        // distances above LONG_RANGE, so -1 never qualifies.
        Entity direct = source.getDirectEntity();
        if (direct == null || !direct.getPersistentData().contains(ORIGIN_KEY)) return -1.0;
        CompoundTag tag = direct.getPersistentData().getCompound(ORIGIN_KEY);
        Vec3 origin = new Vec3(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"));
        // Straight-line distance from launch point to the victim's position, not the length of the
        // flight path.
        return origin.distanceTo(victim.position());
    }

    /** Records the origin of every projectile a player owns when it enters a server level. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // The owner is checked once, at join time; a projectile with no player owner then gets no
        // origin.
        if (!event.getLevel().isClientSide() && event.getEntity() instanceof Projectile projectile
                && projectile.getOwner() instanceof ServerPlayer) {
            rememberOrigin(projectile);
        }
    }

    /**
     * Records where a projectile is born, so a later hit can measure how far it flew. An origin that
     * is already recorded is kept.
     */
    public static void rememberOrigin(Entity projectile) {
        // Keeping an existing origin means a projectile loaded again from saved data keeps its
        // launch point instead of restarting its distance.
        if (projectile.getPersistentData().contains(ORIGIN_KEY)) return;
        CompoundTag tag = new CompoundTag();
        tag.putDouble("x", projectile.getX());
        tag.putDouble("y", projectile.getY());
        tag.putDouble("z", projectile.getZ());
        projectile.getPersistentData().put(ORIGIN_KEY, tag);
    }

    // --- crit detection --------------------------------------------------------------------------

    /** Notes the tick vanilla crits a player, so the tree's own crit roll never double-counts it. */
    @SubscribeEvent
    public static void onVanillaCrit(CriticalHitEvent event) {
        if (event.isCriticalHit() && event.getEntity() instanceof ServerPlayer player) {
            // Read back by exact game-time equality, so the mark only suppresses the tree's roll
            // within this same tick.
            VANILLA_CRIT_TICK.put(player.getUUID(), player.serverLevel().getGameTime());
        }
    }

    // --- incoming-damage reductions, dodge and bonuses (pre-armor) -------------------------------

    /** The defender's reductions and dodge first, then the attacking player's bonuses. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) return; // everything here touches server-side stats
        DamageSource source = event.getSource();
        // A dodge ends the hit here, so attacker bonuses and the crit roll are skipped; in PvP the
        // defender's multiplier is applied before the attacker's.
        if (victim instanceof ServerPlayer defender && !defend(event, defender, source)) return;
        // Self-inflicted damage never gets attack bonuses.
        if (source.getEntity() instanceof ServerPlayer attacker && attacker != victim) {
            attack(event, attacker, victim, source);
        }
    }

    /**
     * The defender's side of an incoming hit: roll dodge (cancels, ends the call). Otherwise scale the
     * amount by the damage-taken modifiers first and the resistances last.
     */
    private static boolean defend(LivingIncomingDamageEvent event, ServerPlayer defender, DamageSource source) {
        if (dodges(defender, source)) {
            event.setCanceled(true);
            defender.level().playSound(null, defender.blockPosition(), SoundEvents.PLAYER_ATTACK_NODAMAGE,
                    SoundSource.PLAYERS, 0.8f, 1.4f);
            // The attacker passed to the trigger may be null for sourceless damage.
            Triggers.fire(defender, "on_dodge", livingAttacker(source));
            return false;
        }
        EffectEngine.DamageContext context = new EffectEngine.DamageContext(livingAttacker(source), shotDistance(source, defender));
        // Example: modifiers +0.2, magic resistance 0.3 on a magic hit, damage reduction 0.1 gives
        // 1 + 0.2 - 0.3 - 0.1 = 0.8, so 10 damage becomes 8; a total of -2 clamps to 0.05.
        double taken = 1.0
                + modifierSum(defender, source, false, context)
                + (source.is(ModTags.MAGIC) ? -EffectEngine.attributeValue(defender, ModAttributes.MAGIC_RESISTANCE) : 0.0)
                - EffectEngine.attributeValue(defender, ModAttributes.DAMAGE_REDUCTION);
        // An exact 1.0 leaves the amount untouched rather than round-tripping it through a
        // multiply.
        if (taken != 1.0) {
            double multiplier = Math.max(DAMAGE_FLOOR, Math.min(DAMAGE_CEILING, taken));
            event.setAmount((float) (event.getAmount() * multiplier));
        }
        return true;
    }

    /** Whether the defender dodges this strike. */
    private static boolean dodges(ServerPlayer defender, DamageSource source) {
                // Only evadable strikes — no void, /kill, or self-inflicted damage.
        boolean applies = !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && (source.getDirectEntity() instanceof LivingEntity || byProjectile(source))
                && source.getEntity() != defender;
        // nextDouble is in [0, 1), so a chance of 1 or more always dodges an evadable strike.
        double chance = EffectEngine.attributeValue(defender, ModAttributes.DODGE_CHANCE);
        return applies && chance > 0.0 && defender.getRandom().nextDouble() < chance;
    }

    /**
     * The attacker's side: class-gated damage bonuses and a custom critical roll. Melee and a
     * projectile this player fired get their class bonuses; other damage only applies its modifiers.
     */
    private static void attack(LivingIncomingDamageEvent event, ServerPlayer attacker,
            LivingEntity victim, DamageSource source) {
        boolean melee = melee(source, attacker);
        boolean spell = source.is(ModTags.SPELL_DAMAGE);
        // Melee passes -1 so no range condition can hold for it.
        double distance = melee ? -1.0 : shotDistance(source, victim);
        double modifier = modifierSum(attacker, source, true, new EffectEngine.DamageContext(victim, distance));
        if (melee) {
            modifier += meleeBonus(attacker);
        } else if (projectile(source, attacker)) {
            modifier += projectileBonus(attacker, source, distance);
        } else if (modifier == 0.0 && !spell) {
            return;
        }
        // Example: modifier 0.5 makes 10 damage 15; a modifier of -2 is floored at 0.05, giving
        // 0.5.
        float dealt = (float) (event.getAmount() * Math.max(DAMAGE_FLOOR, 1.0 + modifier));
        // Only melee and spell damage roll the tree's critical hit.
        event.setAmount(melee || spell ? dealt * criticalMultiplier(attacker, victim, spell) : dealt);
    }

    private static double meleeBonus(ServerPlayer attacker) {
        ItemStack held = attacker.getMainHandItem();
        double modifier = 0.0;
        // An item that is both light and heavy gets both bonuses.
        if (WeaponClasses.isLight(held)) modifier += EffectEngine.attributeValue(attacker, ModAttributes.LIGHT_WEAPON_DAMAGE);
        if (WeaponClasses.isHeavy(held)) modifier += EffectEngine.attributeValue(attacker, ModAttributes.HEAVY_WEAPON_DAMAGE);
        // Strictly below half of max health; exactly half gets no bonus.
        if (attacker.getHealth() < attacker.getMaxHealth() * LOW_HEALTH_BONUS_THRESHOLD) {
            modifier += EffectEngine.attributeValue(attacker, ModAttributes.LOW_HEALTH_DAMAGE);
        }
        return modifier;
    }

    /** Class bonuses for a shot the player fired, with the arrow's firing weapon picking theirs. */
    private static double projectileBonus(ServerPlayer attacker, DamageSource source, double distance) {
        double modifier = EffectEngine.attributeValue(attacker, ModAttributes.PROJECTILE_DAMAGE);
        // Strictly beyond 12 blocks; an unknown origin (-1) never qualifies.
        if (distance > LONG_RANGE) modifier += EffectEngine.attributeValue(attacker, ModAttributes.LONG_RANGE_DAMAGE);
        if (source.getDirectEntity() instanceof AbstractArrow arrow) {
            // The weapon that fired the arrow decides between the crossbow and the charged-shot bonus.
            ItemStack firing = arrow.getWeaponItem();
            // The crossbow check comes first, so a crit arrow from a crossbow earns only the
            // crossbow bonus; a null firing weapon falls through to the charged-shot check.
            if (firing != null && firing.is(ModTags.itemTag(ServerConfig.CROSSBOW_TAG.get()))) {
                modifier += EffectEngine.attributeValue(attacker, ModAttributes.CROSSBOW_DAMAGE);
            } else if (arrow.isCritArrow()) {
                modifier += EffectEngine.attributeValue(attacker, ModAttributes.CHARGED_SHOT_DAMAGE);
            }
        }
        return modifier;
    }

    /**
     * The critical multiplier for one hit: a custom roll, or {@code 1.0} when the roll fails or
     * vanilla already crit this tick. A critting spell also fires the dedicated
     * {@code celestialskilltree:on_spell_crit} channel on top of the shared {@code on_crit} one.
     */
    private static float criticalMultiplier(ServerPlayer attacker, LivingEntity victim, boolean spell) {
        // Spells ignore vanilla crits, so a spell always rolls the tree's crit.
        boolean vanilla = !spell && VANILLA_CRIT_TICK.getOrDefault(attacker.getUUID(), -1L)
                == attacker.serverLevel().getGameTime();
        double chance = EffectEngine.attributeValue(attacker, ModAttributes.CRIT_CHANCE);
        // A vanilla crit this tick blocks the tree's roll, so the two never stack.
        boolean crit = !vanilla && chance > 0.0 && attacker.getRandom().nextDouble() < chance;
        if (crit) {
            attacker.level().playSound(null, victim.blockPosition(), SoundEvents.PLAYER_ATTACK_CRIT,
                    SoundSource.PLAYERS, 1.0f, 1.2f);
        }
        // on_crit also fires for a vanilla crit, but the returned multiplier stays 1.0 since
        // vanilla applies its own.
        if (crit || vanilla) Triggers.fire(attacker, "on_crit", victim);
        if (crit && spell) Triggers.fire(attacker, "celestialskilltree:on_spell_crit", victim);
        if (!crit) return 1.0f;
        // Example: CRIT_DAMAGE 0.5 gives a 1.5x multiplier.
        float multiplier = (float) (1.0 + EffectEngine.attributeValue(attacker, ModAttributes.CRIT_DAMAGE));
        // Announces the tree's critical hit — see SkillEvents.TreeCriticalHit.
        SkillEvents.post(new SkillEvents.TreeCriticalHit(attacker, victim, multiplier));
        return multiplier;
    }

    // --- dealt/taken post-hooks: lifesteal + the damage triggers ----------------------------------

    /**
     * The post-hit hooks read the damage that actually landed ({@link LivingDamageEvent.Post#getNewDamage})
     * so a fully absorbed hit neither heals the attacker nor trips the victim's low-health trigger.
     * Attacker and victim are both handled here.
     */
    @SubscribeEvent
    public static void onDamagePost(LivingDamageEvent.Post event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) return;
        float dealt = event.getNewDamage();
        // A hit that landed nothing grants no lifesteal and fires no damage triggers.
        if (dealt <= 0.0f) return;
        DamageSource source = event.getSource();
        if (source.getEntity() instanceof ServerPlayer attacker && attacker != victim) {
            afterDealingDamage(attacker, victim, source, dealt);
        }
        // A player this hit killed gets neither on_hurt nor on_low_health.
        if (victim instanceof ServerPlayer hurt && hurt.isAlive()) afterTakingDamage(hurt, source, dealt);
    }

    /** Lifesteal on melee/spell damage, {@code on_full_charge_hit} on a charged shot. */
    private static void afterDealingDamage(ServerPlayer attacker, LivingEntity victim,
            DamageSource source, float dealt) {
        if (melee(source, attacker) || source.is(ModTags.SPELL_DAMAGE)) {
            // Heals a fraction of landed damage: 8 dealt at 0.25 heals 2; the cooldown is only
            // consumed when the fraction is positive.
            double fraction = EffectEngine.attributeValue(attacker, ModAttributes.LIFESTEAL);
            // Rate-limited through the lifesteal cooldown.
            boolean ready = fraction > 0.0 && ModAttachments.cooldowns(attacker)
                    .tryUse("lifesteal", attacker.serverLevel().getGameTime(),
                            ServerConfig.LIFESTEAL_COOLDOWN_TICKS.get());
            if (ready) attacker.heal((float) (dealt * fraction));
        } else if (projectile(source, attacker)
                && source.getDirectEntity() instanceof AbstractArrow arrow && arrow.isCritArrow()) {
            Triggers.fire(attacker, "on_full_charge_hit", victim);
        }
    }

    /**
     * Fires the taken-damage channels: {@code on_hurt} on every hit, and {@code on_low_health} once
     * when the hit drops the bar across the threshold.
     */
    private static void afterTakingDamage(ServerPlayer hurt, DamageSource source, float dealt) {
        Triggers.fire(hurt, "on_hurt", livingAttacker(source));
        float threshold = hurt.getMaxHealth() * LOW_HEALTH_TRIGGER_THRESHOLD;
        float health = hurt.getHealth();
        // health + dealt is the health before the hit, so this fires only on the hit that crosses
        // the bar: with max 20 (bar 6), 10 down to 5 fires, 5 down to 3 does not.
        if (health + dealt >= threshold && health < threshold) {
            Triggers.fire(hurt, "on_low_health", null);
        }
    }

    // --- combat triggers: shield block, killing blow ----------------------------------------------

    /** {@code on_block}: the defender's shield actually blocked this hit. */
    @SubscribeEvent
    public static void onShieldBlock(LivingShieldBlockEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer blocker)) return;
        // Only a block that actually happened counts.
        if (!event.getBlocked()) return;
        Triggers.fire(blocker, "on_block", livingAttacker(event.getDamageSource()));
    }

    /**
     * Fatal blow: a dying player fires {@code celestialskilltree:on_fatal_blow}, and the death is
     * cancelled if the player has health left afterwards. It runs at HIGHEST so it acts before
     * lower-priority death handlers.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFatalBlow(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The trigger fires first so its effects can restore health before the check below.
        Triggers.fire(player, "celestialskilltree:on_fatal_blow", null);
        // A cancelled death is not delivered to default listeners such as onDeath, so a saved
        // player awards no kill.
        if (player.getHealth() > 0.0f) event.setCanceled(true);
    }

    // --- combat triggers: kills -------------------------------------------------------------------

    /**
     * Fires the kill channels — the general {@code on_kill} with the victim as target, and
     * {@code on_projectile_kill} when the killing blow was a shot the player fired.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        if (!(event.getSource().getEntity() instanceof ServerPlayer attacker)) return;
        // A player killing themselves earns no kill trigger.
        if (event.getSource().getEntity() == event.getEntity()) return; // self-kill, not a reward
        Triggers.fire(attacker, "on_kill", event.getEntity());
        if (projectile(event.getSource(), attacker)) {
            // The projectile-kill channel carries no target.
            Triggers.fire(attacker, "on_projectile_kill", null);
        }
    }

    // --- healing received -------------------------------------------------------------------------

    /** {@code healing_received} scales every heal the player receives — potions, regen, golden apples. */
    @SubscribeEvent
    public static void onHeal(LivingHealEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        double bonus = EffectEngine.attributeValue(player, ModAttributes.HEALING_RECEIVED);
        if (bonus == 0.0) return;
        // Example: bonus 0.2 turns a 4 heal into 4.8; a bonus below -1 clamps the heal to 0
        // instead of damaging.
        event.setAmount((float) Math.max(0.0, event.getAmount() * (1.0 + bonus)));
    }

    /** Drops a logged-out player's crit bookkeeping. */
    public static void forget(UUID player) {
        VANILLA_CRIT_TICK.remove(player);
    }

    /** The living entity that dealt the damage, or {@code null}. */
    private static LivingEntity livingAttacker(DamageSource source) {
        return source.getEntity() instanceof LivingEntity living ? living : null;
    }

    /**
     * The total {@code amount} of every live damage-modifier on {@code dealt} side of the strike,
     * optionally subject to its condition ({@code scope} is checked by {@link #inScope}). Sources are
     * walled off by {@link CompiledBuild} so that a disabled node cannot contribute.
     */
    private static double modifierSum(ServerPlayer player, DamageSource source,
            boolean dealt, EffectEngine.DamageContext context) {
        double sum = 0.0;
        // Each atom belongs to one side only; the dealt flag must match before scope or condition
        // is checked.
        for (CompiledBuild.Keyed<SkillEffect.DamageModifier> keyed : EffectEngine.build(player).damage()) {
            SkillEffect.DamageModifier modifier = keyed.effect();
            // A modifier with no condition always applies once side and scope match.
            boolean live = modifier.dealt() == dealt
                    && inScope(modifier.scope(), source, player, dealt)
                    && modifier.condition().map(condition -> EffectEngine.holds(player, condition, context)).orElse(true);
            // Amounts add up, so +0.2 and -0.1 give 0.1.
            if (live) sum += modifier.amount();
        }
        return sum;
    }

    /** Entity-persistent-data key holding a player projectile's launch origin (x/y/z doubles). */
    static final String ORIGIN_KEY = "celestialskilltree_origin";
}
