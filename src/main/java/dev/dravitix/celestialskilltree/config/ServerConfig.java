/*
 * Declares the server-side settings as one NeoForge ModConfigSpec, built in a single static
 * initializer and exposed as public static value handles grouped into nine sections: progression,
 * costs, lifecycle, tuning, caps, tags, limits, events and integrations. Other code reads the
 * current setting through each handle's get(), so a reloaded file takes effect on the next read.
 * progression() bundles the purchase toggle, the point limit and the four curve terms into a
 * ProgressionService.Settings holding an XpCurve. Two private validators screen the free-text
 * string entries: tag ids must parse as resource locations, and the objective name must use a
 * fixed character set. All handles are assigned before SPEC is built, which happens last.
 */
package dev.dravitix.celestialskilltree.config;

import dev.dravitix.celestialskilltree.effects.EliteMobs;
import dev.dravitix.celestialskilltree.graph.GraphParser;
import dev.dravitix.celestialskilltree.progression.AllocationService;
import dev.dravitix.celestialskilltree.progression.ProgressionService;
import dev.dravitix.celestialskilltree.progression.XpCurve;
import dev.dravitix.celestialskilltree.server.FallenStars;

import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Server configuration: progression economy, point costs, lifecycle rules,
 * balance caps and networking limits.
 */
public final class ServerConfig {

    /**
     * Built at the end of the static block, after every handle below has been defined. The handles
     * are only readable once this spec has been loaded for the server.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Purchase economy. The range bounds on the integer and double entries keep the curve terms
     * non-negative and the base at least one.
     */
    public static final ModConfigSpec.BooleanValue XP_PURCHASE_ENABLED;
    public static final ModConfigSpec.IntValue POINT_LIMIT;
    public static final ModConfigSpec.IntValue CURVE_BASE;
    public static final ModConfigSpec.IntValue CURVE_LINEAR;
    public static final ModConfigSpec.IntValue CURVE_QUADRATIC;
    public static final ModConfigSpec.DoubleValue CURVE_DISCOUNT;

    /**
     * Per-node-type overrides. The sentinel -1 sits inside each range, so "keep the tree's own
     * cost" is a legal stored value rather than a correction.
     */
    public static final ModConfigSpec.IntValue COST_MINOR;
    public static final ModConfigSpec.IntValue COST_NOTABLE;
    public static final ModConfigSpec.IntValue COST_KEYSTONE;
    public static final ModConfigSpec.IntValue COST_ROOT;

    /**
     * Reset and refund rules. The two orb flags are independent, so refunds can be free while full
     * resets still need an orb.
     */
    public static final ModConfigSpec.BooleanValue KEEP_ON_DEATH;
    public static final ModConfigSpec.BooleanValue ORB_REQUIRED_FOR_RESET;
    public static final ModConfigSpec.BooleanValue ALLOW_NODE_REFUNDS;
    public static final ModConfigSpec.BooleanValue ORB_REQUIRED_FOR_NODE_REFUND;
    public static final ModConfigSpec.DoubleValue ATTRIBUTE_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue CAP_MULTIPLIER;

    /**
     * Upper limits on tree-granted stats, scaled together by CAP_MULTIPLIER.
     */
    public static final ModConfigSpec.DoubleValue CAP_CRIT_CHANCE;
    public static final ModConfigSpec.DoubleValue CAP_DODGE_CHANCE;
    public static final ModConfigSpec.DoubleValue CAP_LIFESTEAL;
    public static final ModConfigSpec.DoubleValue CAP_DAMAGE_REDUCTION;
    public static final ModConfigSpec.DoubleValue CAP_MAGIC_RESISTANCE;
    public static final ModConfigSpec.DoubleValue CAP_MOVEMENT_SPEED;
    public static final ModConfigSpec.IntValue LIFESTEAL_COOLDOWN_TICKS;

    /**
     * Tag ids stored as strings and checked by isResourceId on load, so a malformed id never
     * reaches the parser that reads them.
     */
    public static final ModConfigSpec.ConfigValue<String> LIGHT_WEAPON_TAG;
    public static final ModConfigSpec.ConfigValue<String> HEAVY_WEAPON_TAG;
    public static final ModConfigSpec.ConfigValue<String> CROSSBOW_TAG;
    public static final ModConfigSpec.ConfigValue<String> MINING_TOOL_TAG;

    /**
     * Per-player request throttling. The batch size can only be lowered from its engine-defined
     * maximum, never raised above it.
     */
    public static final ModConfigSpec.IntValue MAX_REQUESTS_PER_SECOND;
    public static final ModConfigSpec.IntValue MAX_BATCH_SIZE;

    /**
     * Event and integration settings. Most 0-means-off entries use a lower bound of 0 so the
     * disabled state is a valid value.
     */
    public static final ModConfigSpec.BooleanValue SHOOTING_STARS_ENABLED;
    public static final ModConfigSpec.IntValue SHOOTING_STAR_AVERAGE_MINUTES;
    public static final ModConfigSpec.DoubleValue ELITE_MOB_CHANCE;
    public static final ModConfigSpec.BooleanValue ECLIPSE_ENABLED;
    public static final ModConfigSpec.BooleanValue COMMUNITY_ENABLED;
    public static final ModConfigSpec.EnumValue<FallenStars.Mode> DROP_STAR_ON_DEATH;
    public static final ModConfigSpec.IntValue ECLIPSE_AVERAGE_DAYS;
    public static final ModConfigSpec.IntValue ELITE_MOB_NODES;
    public static final ModConfigSpec.BooleanValue ELITE_SPAWNER_MOBS;
    public static final ModConfigSpec.BooleanValue ELITE_RADAR_TEAM;
    public static final ModConfigSpec.BooleanValue ELITE_BOSS_BAR;
    public static final ModConfigSpec.IntValue BOSS_FRAGMENTS;
    public static final ModConfigSpec.IntValue FAMILIAR_SWAP_COOLDOWN_SECONDS;
    public static final ModConfigSpec.IntValue L2HOSTILITY_LEVELS_PER_NODE;
    public static final ModConfigSpec.DoubleValue RELIC_XP_SHARE;
    public static final ModConfigSpec.IntValue LIVING_FRAGMENT_XP_PER_LEVEL;
    public static final ModConfigSpec.IntValue LIVING_FRAGMENT_POINTS;
    public static final ModConfigSpec.DoubleValue ELITE_HEALTH_BONUS;
    public static final ModConfigSpec.DoubleValue ELITE_DAMAGE_BONUS;
    public static final ModConfigSpec.IntValue CURSED_RING_POINTS;
    public static final ModConfigSpec.DoubleValue PET_TREE_SHARE;
    public static final ModConfigSpec.IntValue LIQUID_XP_MB_PER_POINT;
    public static final ModConfigSpec.IntValue CONDENSER_XP_PER_FRAGMENT;
    public static final ModConfigSpec.IntValue BASIN_MB_PER_TICK;
    public static final ModConfigSpec.IntValue STELLAR_AMMO_SHOTS;
    public static final ModConfigSpec.ConfigValue<String> LAST_LIFE_OBJECTIVE;
    public static final ModConfigSpec.IntValue LAST_LIFE_SCORE;
    public static final ModConfigSpec.DoubleValue STELLAR_AMMO_BONUS;
    public static final ModConfigSpec.BooleanValue REDIRECT_TO_APOTHIC_ATTRIBUTES;
    public static final ModConfigSpec.BooleanValue REDIRECT_TO_PUFFISH_ATTRIBUTES;
    public static final ModConfigSpec.BooleanValue REDIRECT_TO_L2_DAMAGE_TRACKER;
    public static final ModConfigSpec.EnumValue<EliteMobs.Stacking> ELITE_STACKING;
    public static final ModConfigSpec.BooleanValue ECLIPSE_MONSTERS_SPAWN;
    public static final ModConfigSpec.BooleanValue STAR_SHOWER_ENABLED;
    public static final ModConfigSpec.IntValue STAR_SHOWER_AVERAGE_DAYS;
    public static final ModConfigSpec.IntValue STAR_SHOWER_STARS_PER_MINUTE;

    /** Characters accepted in a scoreboard objective name; empty is allowed and disables the feature. */
    private static final Pattern OBJECTIVE_NAME = Pattern.compile("[A-Za-z0-9_.+-]*");

    /**
     * Static holder only. All state lives in the static handles and the built SPEC.
     */
    private ServerConfig() {
    }

    static {
        // One builder collects every entry. Each push opens a section that its matching pop
        // closes, and the builder comment() attaches only to the very next define, which is why
        // curveLinear and curveQuadratic carry no text of their own.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        b.comment("Skill point purchases with vanilla experience").push("progression");
        XP_PURCHASE_ENABLED = b.comment("Allow 'Buy Skill Point' with raw vanilla XP")
                .define("xpPurchaseEnabled", true);
        // The default equals the upper bound, so out of the box purchases are limited only by the
        // maximum the range allows.
        POINT_LIMIT = b.comment("Maximum points a player can earn through purchases (and grants without override)")
                .defineInRange("pointLimit", 10_000, 1, 10_000);
        // The formula text documents all four curve entries together. By that formula, the
        // defaults give 100 XP for the first point (p = 0) and 100 + 200 + 200 = 500 XP when p is
        // 10.
        CURVE_BASE = b.comment("nextPointCost(p) = ceil((base + linear*p + quadratic*p^2) * (1 - discount)), p = points bought so far")
                .defineInRange("curveBase", 100, 1, 1_000_000);
        CURVE_LINEAR = b.defineInRange("curveLinear", 20, 0, 1_000_000);
        CURVE_QUADRATIC = b.defineInRange("curveQuadratic", 2, 0, 1_000_000);
        // Capping the discount at 0.9 keeps the factor (1 - discount) at 0.1 or more. With base at
        // least 1, the formula's ceiling can then never reach 0; for example, base 1 at 0.9
        // discount gives ceil(0.1) = 1.
        CURVE_DISCOUNT = b.comment("Global discount fraction, 0.0 - 0.9")
                .defineInRange("curveDiscount", 0.0D, 0.0D, 0.9D);
        b.pop();

        b.comment("Point cost per node type; -1 keeps the cost written in the tree data")
                .push("costs");
        // The upper bound comes from GraphParser.MAX_COST, so an override cannot exceed what the
        // tree data itself may declare.
        COST_MINOR = b.defineInRange("minor", -1, -1, GraphParser.MAX_COST);
        COST_NOTABLE = b.defineInRange("notable", -1, -1, GraphParser.MAX_COST);
        COST_KEYSTONE = b.defineInRange("keystone", -1, -1, GraphParser.MAX_COST);
        COST_ROOT = b.comment("Cost of additional roots reached through the graph (the starting root is always free)")
                .defineInRange("root", -1, -1, GraphParser.MAX_COST);
        b.pop();

        b.push("lifecycle");
        KEEP_ON_DEATH = b.comment("Keep skill progression after death")
                .define("keepOnDeath", true);
        ORB_REQUIRED_FOR_RESET = b.comment("Players need an Orb of Reconfiguration to reset (operators can always use the command)")
                .define("orbRequiredForReset", true);
        ALLOW_NODE_REFUNDS = b.comment("Allow refunding a single skill (together with the allocations that depend on it) without a full reset")
                .define("allowNodeRefunds", true);
        ORB_REQUIRED_FOR_NODE_REFUND = b.comment("Also consume an Orb of Reconfiguration for a single-skill refund")
                .define("orbRequiredForNodeRefund", false);
        b.pop();

        b.comment("Scaling of everything the tree grants").push("tuning");
        // A 0.0 multiplier is within range and would zero every granted attribute amount.
        ATTRIBUTE_MULTIPLIER = b.comment("Multiplies the amount of every attribute effect granted by the tree (1.0 = as designed)")
                .defineInRange("attributeMultiplier", 1.0D, 0.0D, 10.0D);
        CAP_MULTIPLIER = b.comment("Multiplies every cap below (1.0 = as configured)")
                .defineInRange("capMultiplier", 1.0D, 0.0D, 10.0D);
        b.pop();

        b.comment("Caps on what the tree itself grants; equipment and other mods are never clamped")
                .push("caps");
        // The ranges differ by stat. Crit chance and lifesteal may be set up to 1.0, while dodge,
        // damage reduction and magic resistance stop at 0.9, so their configured cap stays below
        // full avoidance.
        CAP_CRIT_CHANCE = b.defineInRange("critChance", 0.5D, 0.0D, 1.0D);
        CAP_DODGE_CHANCE = b.defineInRange("dodgeChance", 0.3D, 0.0D, 0.9D);
        CAP_LIFESTEAL = b.defineInRange("lifesteal", 0.1D, 0.0D, 1.0D);
        CAP_DAMAGE_REDUCTION = b.defineInRange("damageReduction", 0.4D, 0.0D, 0.9D);
        CAP_MAGIC_RESISTANCE = b.defineInRange("magicResistance", 0.6D, 0.0D, 0.9D);
        CAP_MOVEMENT_SPEED = b.comment("Maximum total movement-speed multiplier bonus granted by the tree")
                .defineInRange("movementSpeed", 0.5D, 0.0D, 2.0D);
        // Measured in server ticks. At 20 ticks per second, the default of 10 is half a second and
        // the maximum of 200 is ten seconds.
        LIFESTEAL_COOLDOWN_TICKS = b.defineInRange("lifestealCooldownTicks", 10, 0, 200);
        b.pop();

        b.comment("Item classification tags").push("tags");
        // The third argument is the validator. A value it rejects is not accepted as stored and
        // falls back to the default shown here.
        LIGHT_WEAPON_TAG = b.define("lightWeapons", "celestialskilltree:light_weapons", ServerConfig::isResourceId);
        HEAVY_WEAPON_TAG = b.define("heavyWeapons", "celestialskilltree:heavy_weapons", ServerConfig::isResourceId);
        CROSSBOW_TAG = b.define("crossbows", "celestialskilltree:crossbows", ServerConfig::isResourceId);
        MINING_TOOL_TAG = b.define("miningTools", "celestialskilltree:mining_tools", ServerConfig::isResourceId);
        b.pop();

        b.comment("Network abuse limits").push("limits");
        MAX_REQUESTS_PER_SECOND = b.defineInRange("maxRequestsPerSecond", 10, 1, 100);
        // The default is the maximum, AllocationService.MAX_BATCH, so this setting can only
        // tighten the batch limit.
        MAX_BATCH_SIZE = b.defineInRange("maxBatchSize", AllocationService.MAX_BATCH, 1, AllocationService.MAX_BATCH);
        b.pop();

        b.comment("World events").push("events");
        SHOOTING_STARS_ENABLED = b.comment("At night, a falling star occasionally crosses the sky near a player in the Overworld and leaves a star fragment")
                .define("shootingStarsEnabled", true);
        // The range runs from one minute up to 1440, a full day's worth of minutes.
        SHOOTING_STAR_AVERAGE_MINUTES = b.comment("Average minutes of night between two shooting stars, per player")
                .defineInRange("shootingStarAverageMinutes", 30, 1, 1440);
        ELITE_MOB_CHANCE = b.comment("Chance that a newly spawned monster is Constellated (stronger, drops a star fragment); 0 disables")
                .defineInRange("eliteMobChance", 0.02D, 0.0D, 1.0D);
        // The upper bound of 60 matches the hostility-based ceiling described in
        // l2hostilityLevelsPerNode, so neither path can grant more than 60 extra skills.
        ELITE_MOB_NODES = b.comment("How many random skills beyond a hub a Constellated monster receives")
                .defineInRange("eliteMobNodes", 8, 0, 60);
        ELITE_HEALTH_BONUS = b.comment("Extra maximum health of a Constellated monster on top of its constellation (0.5 = +50%)")
                .defineInRange("eliteHealthBonus", 0.5D, 0.0D, 10.0D);
        ELITE_DAMAGE_BONUS = b.comment("Extra attack damage of a Constellated monster on top of its constellation (0.25 = +25%)")
                .defineInRange("eliteDamageBonus", 0.25D, 0.0D, 10.0D);
        ELITE_SPAWNER_MOBS = b.comment("Monsters from spawners and trial spawners may be Constellated; leaving this on with a mob farm turns it into a star fragment farm")
                .define("eliteSpawnerMobs", false);
        ELITE_RADAR_TEAM = b.comment("Constellated monsters join the light purple scoreboard team 'celestialskilltree_constellated', so radar mods such as Xaero's Minimap list them in their own team category")
                .define("eliteRadarTeam", true);
        ELITE_BOSS_BAR = b.comment("A Constellated monster shows a purple boss bar to players within 24 blocks who can see it; Enhanced Boss Bars draws it with this mod's own frame")
                .define("eliteBossBar", true);
        BOSS_FRAGMENTS = b.comment("Star fragments a player receives the first time they kill each monster of #celestialskilltree:first_kill_fragment (bosses); 0 disables")
                .defineInRange("bossFragments", 2, 0, 16);
        // Measured in seconds. The default of 600 is ten minutes, and the maximum of 86400 is one
        // real day; 0 removes the cooldown.
        FAMILIAR_SWAP_COOLDOWN_SECONDS = b.comment("Occultism: seconds a familiar needs before it can swap saved builds with its owner again (sneak and use an Orb of Reconfiguration on it; the orb is not consumed)")
                .defineInRange("familiarSwapCooldownSeconds", 600, 0, 86400);
        L2HOSTILITY_LEVELS_PER_NODE = b.comment("L2Hostility: a Constellated monster learns one more skill of its constellation for every this many hostility levels (at most 60 extra); 0 disables")
                .defineInRange("l2hostilityLevelsPerNode", 10, 0, 1000);
        RELIC_XP_SHARE = b.comment("Relics: fraction of the experience a relic gains that its bearer also receives as ordinary experience, the currency skill points are bought with; 0 disables")
                .defineInRange("relicXpShare", 0.25D, 0.0D, 10.0D);
        // With the defaults, a fragment needs 5 × 500 = 2500 witnessed experience to be fully
        // grown, after which it is worth livingFragmentPoints points.
        LIVING_FRAGMENT_XP_PER_LEVEL = b.comment("Experience a Living Fragment must witness for each of its 5 levels; it grows with the experience orbs its carrier picks up (the experience is not taken)")
                .defineInRange("livingFragmentXpPerLevel", 500, 1, 1_000_000);
        LIVING_FRAGMENT_POINTS = b.comment("Skill points a fully grown Living Fragment is worth")
                .defineInRange("livingFragmentPoints", 2, 1, 100);
        CURSED_RING_POINTS = b.comment("Enigmatic Legacy+: skill points lent while the Ring of the Seven Curses is worn; taking the ring off takes them back and, if they were already spent, resets the whole build; 0 disables")
                .defineInRange("cursedRingPoints", 5, 0, 100);
        PET_TREE_SHARE = b.comment("Fraction of the owner's tree bonuses to health, attack damage, armor, toughness, movement speed and knockback resistance that tamed creatures of #celestialskilltree:inherits_tree receive (Ice and Fire dragons, Companions); 0 disables")
                .defineInRange("petTreeShare", 0.25D, 0.0D, 1.0D);
        // With the default of 20, a full 1000 mb bucket counts as 50 experience points toward a
        // purchase.
        LIQUID_XP_MB_PER_POINT = b.comment("Millibuckets of a #c:experience fluid worth one experience point (20 is the convention of Create, Mekanism, Industrial Foregoing and others). Tanks and buckets carried in the inventory then count towards buying skill points; 0 disables")
                .defineInRange("liquidXpMbPerPoint", 20, 0, 10_000);
        // Together with liquidXpMbPerPoint, this sets the fluid cost of a fragment: with the
        // defaults, 4000 × 20 = 80000 mb.
        CONDENSER_XP_PER_FRAGMENT = b.comment("Experience points of liquid experience a Stellar Condenser turns into one Star Fragment. This automates skill points: every fragment is one point. 0 disables the condenser")
                .defineInRange("condenserXpPerFragment", 4000, 0, 10_000_000);
        // The lower bound of 1 avoids a zero rate. The stated 200 seconds follows from the
        // defaults: 80000 mb at 20 mb per tick is 4000 ticks, which is 200 seconds at 20 ticks per
        // second.
        BASIN_MB_PER_TICK = b.comment("Millibuckets of liquid experience a Stellar Condenser or a Community Basin absorbs per tick; with the defaults a fragment takes 200 seconds")
                .defineInRange("basinMbPerTick", 20, 1, 100_000);
        STELLAR_AMMO_SHOTS = b.comment("Gunshots one Stellar Ammo empowers; a shot is spent when a bullet of #celestialskilltree:counts_as_projectile hits")
                .defineInRange("stellarAmmoShots", 24, 1, 1000);
        STELLAR_AMMO_BONUS = b.comment("Extra damage of a gunshot empowered by Stellar Ammo (0.5 = +50%)")
                .defineInRange("stellarAmmoBonus", 0.5D, 0.0D, 10.0D);
        // Validated by isObjectiveName, which accepts the empty default. Spaces and other symbols
        // outside the pattern are rejected.
        LAST_LIFE_OBJECTIVE = b.comment("Lives mods (Third Life and the like): scoreboard objective holding each player's remaining lives; while a player's score equals lastLifeScore they carry a second birth sign, the one opposite their own. Empty disables; /celestialskilltree extrasign and the KubeJS binding grant the same sign by hand")
                .define("lastLifeObjective", "", ServerConfig::isObjectiveName);
        // The range includes negative scores, so a lives objective that counts down below zero can
        // still be matched.
        LAST_LIFE_SCORE = b.comment("Score of lastLifeObjective that means the player is on their last life")
                .defineInRange("lastLifeScore", 1, -1_000_000, 1_000_000);
        ECLIPSE_ENABLED = b.comment("Some days the moon covers the sun from dawn to dusk: resets and refunds need no Orb of Reconfiguration")
                .define("eclipseEnabled", true);
        ECLIPSE_AVERAGE_DAYS = b.comment("Average number of game days between two eclipses")
                .defineInRange("eclipseAverageDays", 20, 1, 1000);
        ECLIPSE_MONSTERS_SPAWN = b.comment("During an eclipse the Overworld is as dark as night: monsters spawn on the surface and undead do not burn")
                .define("eclipseMonstersSpawn", true);
        STAR_SHOWER_ENABLED = b.comment("Some nights are a star shower: falling stars are far more frequent")
                .define("starShowerEnabled", true);
        STAR_SHOWER_AVERAGE_DAYS = b.comment("Average number of game days between two star showers")
                .defineInRange("starShowerAverageDays", 12, 1, 1000);
        STAR_SHOWER_STARS_PER_MINUTE = b.comment("Falling stars per minute, per player, during a star shower")
                .defineInRange("starShowerStarsPerMinute", 4, 1, 60);
        // defineEnum stores the constant's name. A name that matches no FallenStars.Mode constant
        // is invalid, and OFF is the fallback.
        DROP_STAR_ON_DEATH = b.comment("On death the newest stand-alone skill drops as a Fallen Star: its owner can take it back,",
                "anyone else gains its points. OFF, PVP_ONLY (killed by another player) or ALWAYS")
                .defineEnum("dropStarOnDeath", FallenStars.Mode.OFF);
        COMMUNITY_ENABLED = b.comment("Players may donate XP to the server-wide constellation; each tier reached rewards everyone")
                .define("communityEnabled", true);
        b.pop();

        b.comment("Optional mod integrations").push("integrations");
        REDIRECT_TO_APOTHIC_ATTRIBUTES = b.comment("With Apothic Attributes installed, skills that grant critical chance, critical damage, dodge,",
                "lifesteal, mining speed and healing received raise the Apothic attribute instead of this mod's own,",
                "so each stat is rolled once and shown as one number")
                .define("redirectToApothicAttributes", true);
        REDIRECT_TO_PUFFISH_ATTRIBUTES = b.comment("With Pufferfish's Attributes installed, skills that grant lifesteal, mining speed, healing received and",
                "projectile damage raise the Pufferfish attribute instead of this mod's own; Apothic Attributes wins where both overlap")
                .define("redirectToPuffishAttributes", true);
        REDIRECT_TO_L2_DAMAGE_TRACKER = b.comment("With L2DamageTracker installed and Apothic Attributes absent, skills that grant critical chance and",
                "critical damage raise its Weapon Crit Rate and Weapon Crit Damage instead of this mod's own")
                .define("redirectToL2DamageTracker", true);
        // As with dropStarOnDeath, only names of EliteMobs.Stacking constants are valid, and
        // EXCLUSIVE is the default.
        ELITE_STACKING = b.comment("EXCLUSIVE: a monster that Champions or L2Hostility already made special is never Constellated too.",
                "STACK: the rolls are independent and one monster may be all of them")
                .defineEnum("eliteStacking", EliteMobs.Stacking.EXCLUSIVE);
        b.pop();

        // Called after the last pop, so every section is closed. Building earlier would leave the
        // handles defined below it out of the spec.
        SPEC = b.build();
    }

    /**
     * Builds a new snapshot on each call, reading every value at that moment. Callers holding an
     * older Settings keep the old curve until they call again.
     */
    public static ProgressionService.Settings progression() {
        return new ProgressionService.Settings(
                XP_PURCHASE_ENABLED.get(),
                POINT_LIMIT.get(),
                new XpCurve(CURVE_BASE.get(), CURVE_LINEAR.get(), CURVE_QUADRATIC.get(), CURVE_DISCOUNT.get()));
    }

    /**
     * The type pattern rejects non-String values such as numbers or lists before the regex runs. A
     * String passes only if every character matches the pattern, because matches() tests the whole
     * input.
     */
    private static boolean isObjectiveName(Object value) {
        return value instanceof String name && OBJECTIVE_NAME.matcher(name).matches();
    }

    /**
     * tryParse returns null instead of throwing on malformed input. For example,
     * "celestialskilltree:light_weapons" passes, while "Bad Tag" fails on the uppercase letters
     * and the space.
     */
    private static boolean isResourceId(Object value) {
        return value instanceof String id && ResourceLocation.tryParse(id) != null;
    }
}
