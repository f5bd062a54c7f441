package dev.dravitix.celestialskilltree.effects;

import dev.dravitix.celestialskilltree.api.SkillEvents;
import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.data.SkillTreeManager;
import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;
import dev.dravitix.celestialskilltree.graph.SkillNodeDefinition;
import dev.dravitix.celestialskilltree.progression.AllocationService;
import dev.dravitix.celestialskilltree.progression.Holdings;
import dev.dravitix.celestialskilltree.progression.LedgerService;
import dev.dravitix.celestialskilltree.progression.PlayerSkillState;
import dev.dravitix.celestialskilltree.registry.ModItems;
import dev.dravitix.celestialskilltree.registry.ModTags;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

/**
 * Monster spawns have a chance to become **elites** — rolled exactly once, the first
 * time the mob joins a level.
 *
 * <p>Rolling:
 * <ol>
 *   <li>Gates — wild/spawner filters, {@code neverConstellated} blacklist, one roll.</li>
 *   <li>Bonuses — own Health/Damage modifiers plus a random legal walk through the live graph.</li>
 *   <li>Mark — light purple name, entry in the radar team, UUID recorded in the
 *       persistent tag. Player kills of elites drop a {@code STAR_FRAGMENT}.</li>
 * </ol>
 *
 * <p>Stacking with rival systems: when {@link #registerRival} or {@link #registerNodeBonus}
 * has registrations, empowerment waits for the next tick and then decides exclusively/stacked
 * via {@code eliteStacking}.
 *
 * <p>A copy of an elite carries the persistent tag of the original; it is recognised by the
 * stored origin UUID and demoted.
 */
@EventBusSubscriber(modid = "celestialskilltree")
public final class EliteMobs {

    /**
     * Persistent-tag keys. Copies of the entity carry these along, which is what the origin-UUID
     * check depends on.
     */
    private static final String ROLLED_KEY = "celestialskilltree_elite_rolled";
    private static final String ELITE_KEY = "celestialskilltree_elite";
    private static final String ORIGINAL_KEY = "celestialskilltree_elite_original";
    private static final String RADAR_TEAM = "celestialskilltree_constellated";
    private static final String MODIFIER_KIND = "elite";

    /**
     * Built with the same key shape as compiled build sums, so a constellation sum with an equal
     * key id adds onto this modifier instead of creating a second one.
     */
    private static final CompiledBuild.AttributeKey BASE_HEALTH =
            CompiledBuild.sumKey("minecraft:generic.max_health", "add_multiplied_base");
    private static final CompiledBuild.AttributeKey BASE_DAMAGE =
            CompiledBuild.sumKey("minecraft:generic.attack_damage", "add_multiplied_base");

    /** Points granted to a random constellation before it is allocated. */
    private static final int CONSTELLATION_BUDGET = 1000;

    /**
     * Spawn types not listed here, such as spawn eggs, commands or breeding, never roll. Spawner
     * types are gated separately by config.
     */
    private static final Set<MobSpawnType> WILD_SPAWNS = EnumSet.of(MobSpawnType.NATURAL,
            MobSpawnType.CHUNK_GENERATION, MobSpawnType.STRUCTURE, MobSpawnType.PATROL,
            MobSpawnType.EVENT, MobSpawnType.REINFORCEMENT, MobSpawnType.JOCKEY);
    private static final Set<MobSpawnType> SPAWNER_SPAWNS =
            EnumSet.of(MobSpawnType.SPAWNER, MobSpawnType.TRIAL_SPAWNER);

    /** Rival systems that may claim the same monster register their claim here. */
    private static final List<Predicate<Monster>> RIVAL_CLAIMS = new CopyOnWriteArrayList<>();

    /** Per-mob extra empowerment nodes. */
    private static final List<ToIntFunction<Monster>> NODE_BONUSES = new CopyOnWriteArrayList<>();

    /**
     * EXCLUSIVE lets a rival's claim cancel empowerment; STACK empowers whether or not a rival has
     * claimed the monster.
     */
    public enum Stacking { EXCLUSIVE, STACK }

    private EliteMobs() {
    }

    /** Registers a rival system's test for whether it has claimed a fresh monster. */
    public static void registerRival(Predicate<Monster> hasClaimed) {
        // The copy-on-write lists let registration happen while join handlers are iterating.
        RIVAL_CLAIMS.add(hasClaimed);
    }

    /** Adds per-mob bonus empowerment nodes on top of {@code eliteMobNodes}. */
    public static void registerNodeBonus(ToIntFunction<Monster> extraNodes) {
        NODE_BONUSES.add(extraNodes);
    }

    /**
     * Config base plus every registered bonus. For example, 5 with bonuses of 2 and 0 gives 7. A
     * total of zero or less allocates only the starting root.
     */
    private static int nodeCount(Monster monster) {
        return ServerConfig.ELITE_MOB_NODES.get()
                + NODE_BONUSES.stream().mapToInt(bonus -> bonus.applyAsInt(monster)).sum();
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Mobs reloaded from disk were rolled, or skipped, when they first joined. Their radar
        // entry is restored in onReloadedElite.
        if (event.getLevel().isClientSide() || event.loadedFromDisk()) {
            return;
        }
        if (!(event.getEntity() instanceof Monster monster)
                || monster.getPersistentData().contains(ROLLED_KEY)) {
            return;
        }
        // These gates run before the rolled mark is written, so a mob that fails them stays
        // unmarked and is checked again on a later join.
        if (!mayBeConstellated(monster) || monster.getType().is(ModTags.NEVER_CONSTELLATED)) {
            return;
        }
        // The mark is set before the chance roll, so a failed roll is final and the mob never
        // rolls again.
        monster.getPersistentData().putBoolean(ROLLED_KEY, true);
        // nextDouble is in [0, 1). A chance of 0.05 makes about 5 in 100 elites, 0 makes none and
        // 1 makes every eligible mob an elite.
        if (monster.getRandom().nextDouble() >= ServerConfig.ELITE_MOB_CHANCE.get()) {
            return;
        }
        MinecraftServer server = monster.getServer();
        // Other mods act in their own join handlers; by the next tick their claims and
        // bonuses are in place on the monster.
        boolean otherModsActFirst = !RIVAL_CLAIMS.isEmpty() || !NODE_BONUSES.isEmpty();
        // Without a server the monster is empowered at once, and rival claims are never tested.
        if (otherModsActFirst && server != null) {
            server.tell(new TickTask(server.getTickCount(),
                    () -> empowerUnlessClaimed(monster)));
            return;
        }
        empower(monster, monster.getRandom(), nodeCount(monster));
    }

    /** Next-tick callback: skips empowerment when a rival claimed the monster under {@code exclusive}. */
    private static void empowerUnlessClaimed(Monster monster) {
        // Claims are tested only under EXCLUSIVE. STACK ignores them.
        boolean claimed = ServerConfig.ELITE_STACKING.get() == Stacking.EXCLUSIVE
                && RIVAL_CLAIMS.stream().anyMatch(claim -> claim.test(monster));
        // The monster may have died or been removed before the queued task runs.
        if (monster.isAlive() && !claimed) {
            empower(monster, monster.getRandom(), nodeCount(monster));
        }
    }

    private static boolean mayBeConstellated(Monster monster) {
        // The spawner test comes first, so a wild-typed mob standing on a spawner-tagged block
        // follows the spawner setting.
        return fromSpawner(monster) ? ServerConfig.ELITE_SPAWNER_MOBS.get()
                : WILD_SPAWNS.contains(monster.getSpawnType());
    }

    private static boolean fromSpawner(Mob mob) {
        // Standing on a COUNTS_AS_SPAWNER block marks a mob as spawner-born, whatever its spawn
        // type.
        return SPAWNER_SPAWNS.contains(mob.getSpawnType())
                || mob.level().getBlockState(mob.blockPosition().below())
                .is(ModTags.COUNTS_AS_SPAWNER);
    }

    /** Player kills of elites, and of tagged mobs not farmed from spawners, drop a STAR_FRAGMENT. */
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        LivingEntity entity = event.getEntity();
        // Damage tagged MACHINE_DAMAGE never counts as a player kill, even when a player is its
        // source.
        boolean killedByPlayer = BossRewards.isRealPlayer(event.getSource().getEntity())
                && !event.getSource().is(ModTags.MACHINE_DAMAGE);
        // Spawner origin counts as farmed only while spawner mobs are barred from becoming elites.
        boolean farmed = entity instanceof Mob mob && (fromSpawner(mob)
                && !ServerConfig.ELITE_SPAWNER_MOBS.get());
        boolean taggedKill = entity.getType().is(ModTags.ALWAYS_DROPS_FRAGMENT) && !farmed;
        // Elites drop whether farmed or not. Tagged types drop only when not farmed. Either way
        // the drop is a single fragment.
        if (!killedByPlayer || !(isElite(entity) || taggedKill)) {
            return;
        }
        event.getDrops().add(new ItemEntity(entity.level(), entity.getX(), entity.getY(),
                entity.getZ(), new ItemStack(ModItems.STAR_FRAGMENT.get())));
    }

    /**
     * An elite without a recorded origin UUID gets its own UUID recorded. One whose recorded
     * UUID differs from its own is a copy and is demoted.
     */
    @SubscribeEvent
    public static void onCopiedElite(EntityJoinLevelEvent event) {
        // Runs on every join, including reloads and dimension changes.
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof LivingEntity entity)
                || !isElite(entity)) {
            return;
        }
        // An elite without the key adopts its current UUID as its origin.
        if (!entity.getPersistentData().hasUUID(ORIGINAL_KEY)) {
            entity.getPersistentData().putUUID(ORIGINAL_KEY, entity.getUUID());
            return;
        }
        // A copy inherits the origin's tag but gets its own UUID, so a mismatch identifies it.
        if (!entity.getPersistentData().getUUID(ORIGINAL_KEY).equals(entity.getUUID())) {
            demote(entity);
        }
    }

    /** One of this class's modifiers, with the attribute and instance it sits on. */
    private record EliteModifier(Holder.Reference<Attribute> attribute,
                                 AttributeInstance instance, AttributeModifier modifier) {
    }

    /** Collects every elite modifier on the entity, across all attributes. */
    private static List<EliteModifier> eliteModifiers(LivingEntity monster) {
        List<EliteModifier> found = new ArrayList<>();
        // Every registered attribute is scanned because modifiers are matched by id, and
        // constellation bonuses can sit on any attribute.
        for (var attribute : BuiltInRegistries.ATTRIBUTE.holders().toList()) {
            AttributeInstance instance = monster.getAttribute(attribute);
            if (instance == null) {
                continue;
            }
            instance.getModifiers().stream()
                    .filter(modifier -> EffectEngine.isOwnModifier(modifier.id(), MODIFIER_KIND))
                    .forEach(modifier -> found.add(new EliteModifier(attribute, instance, modifier)));
        }
        return found;
    }

    /** Strips the elite modifiers and marks off a copy. */
    private static void demote(LivingEntity copy) {
        eliteModifiers(copy).forEach(owned -> owned.instance().removeModifier(owned.modifier().id()));
        copy.getPersistentData().remove(ELITE_KEY);
        copy.getPersistentData().remove(ORIGINAL_KEY);
        copy.setCustomName(null);
        // Health is clamped to the lowered maximum. For example, 60 health with max health
        // dropping to 20 becomes 20.
        copy.setHealth(Math.min(copy.getHealth(), copy.getMaxHealth()));
    }

    /** Puts elites loaded from disk back on the radar team. */
    @SubscribeEvent
    public static void onReloadedElite(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !event.loadedFromDisk()
                || !(event.getEntity() instanceof LivingEntity living) || !isElite(living)) {
            return;
        }
        joinRadarTeam(living);
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        // The scoreboard is server-wide, so an elite changing dimension keeps its team entry.
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof LivingEntity living)
                || !isElite(living) || living.getRemovalReason() == Entity.RemovalReason.CHANGED_DIMENSION) {
            return;
        }
        var scoreboard = event.getLevel().getScoreboard();
        PlayerTeam team = scoreboard.getPlayerTeam(RADAR_TEAM);
        // The entry is removed only when it belongs to the radar team. A team assigned elsewhere
        // is left alone.
        if (team != null && scoreboard.getPlayersTeam(event.getEntity().getScoreboardName()) == team) {
            scoreboard.removePlayerFromTeam(event.getEntity().getScoreboardName(), team);
        }
    }

    private static void joinRadarTeam(LivingEntity monster) {
        // Monsters already on any team are not moved.
        if (!ServerConfig.ELITE_RADAR_TEAM.get() || monster.getTeam() != null) {
            return;
        }
        Scoreboard scoreboard = monster.level().getScoreboard();
        PlayerTeam team = scoreboard.getPlayerTeam(RADAR_TEAM);
        if (team == null) {
            // The team is created on first use and colored light purple.
            team = scoreboard.addPlayerTeam(RADAR_TEAM);
            team.setColor(ChatFormatting.LIGHT_PURPLE);
        }
        scoreboard.addPlayerToTeam(monster.getScoreboardName(), team);
    }

    /** One elite modifier as attribute id, operation and amount. */
    public record Bonus(String attribute, AttributeModifier.Operation operation, double amount) {
    }

    /** Bonuses read live from the elite's modifiers, in attribute order. */
    public static List<Bonus> bonuses(LivingEntity monster) {
        // Order follows attribute registry iteration.
        return eliteModifiers(monster).stream()
                .map(owned -> new Bonus(owned.attribute().key().location().toString(),
                        owned.modifier().operation(), owned.modifier().amount()))
                .toList();
    }

    public static boolean isElite(LivingEntity entity) {
        // A null entity is never an elite.
        return entity != null && entity.getPersistentData().getBoolean(ELITE_KEY);
    }

    // ---- Tuning, debug, tests ----

    /**
     * Forces full empowerment, marking the monster as rolled. The random environmental chance
     * is {@link ServerConfig#ELITE_MOB_CHANCE}.
     *
     * @return {@code false} if no snapshot exists or the spawning event was denied
     */
    public static boolean constellate(Monster monster) {
        // The rolled mark stays even when empowerment returns false, so a later join won't roll
        // it.
        monster.getPersistentData().putBoolean(ROLLED_KEY, true);
        return empower(monster, monster.getRandom(), nodeCount(monster));
    }

    /**
     * Empowers a monster — bonuses and mark. First-join rolls and forced constellation both
     * arrive here.
     */
    public static boolean empower(Monster monster, RandomSource random, int nodeCount) {
        // Without a graph nothing is applied: no base bonuses and no mark.
        Optional<SkillGraphSnapshot> graph = SkillTreeManager.graph();
        // Listeners may change the node count, so it is read back from the event afterwards.
        SkillEvents.EliteSpawning spawning = new SkillEvents.EliteSpawning(monster, nodeCount);
        if (graph.isEmpty() || !SkillEvents.allows(spawning)) {
            return false;
        }

        // Both bonuses multiply the base value. For example, 0.5 on a base health of 20 adds 10.
        applyModifier(monster, BASE_HEALTH, ServerConfig.ELITE_HEALTH_BONUS.get());
        applyModifier(monster, BASE_DAMAGE, ServerConfig.ELITE_DAMAGE_BONUS.get());
        PlayerSkillState constellation =
                randomConstellation(graph.get(), random, spawning.getNodeCount());
        // Each compiled sum adds onto the elite modifier for its key.
        CompiledBuild.compile(graph.get(), constellation).attributeSums()
                .forEach((key, amount) -> applyModifier(monster, key, amount));
        // Full heal after max health rises. Otherwise a mob at 20 of a new 40 would stay at 20.
        monster.setHealth(monster.getMaxHealth());

        monster.setCustomName(Component.translatable("entity.celestialskilltree.elite",
                monster.getType().getDescription()).withStyle(ChatFormatting.LIGHT_PURPLE));
        monster.getPersistentData().putBoolean(ELITE_KEY, true);
        // The origin is recorded here so onCopiedElite sees a match for this very entity.
        monster.getPersistentData().putUUID(ORIGINAL_KEY, monster.getUUID());
        joinRadarTeam(monster);
        SkillEvents.post(new SkillEvents.EliteSpawned(monster));
        return true;
    }

    /** Adds the amount onto the elite modifier for the key, creating it if absent. */
    private static void applyModifier(Monster monster, CompiledBuild.AttributeKey key, double amount) {
        // An attribute id missing from the registry is skipped without effect.
        ResourceLocation id = EffectEngine.modifierId(MODIFIER_KIND, key.id());
        BuiltInRegistries.ATTRIBUTE.getHolder(
                        ResourceLocation.parse(key.attribute()))
                .map(monster::getAttribute)
                .ifPresent(instance -> addOrIncrease(instance, id, amount, EffectEngine.op(key.operation())));
    }

    private static void addOrIncrease(AttributeInstance instance, ResourceLocation id, double add,
                                      AttributeModifier.Operation operation) {
        // Amounts merge. An existing 0.5 plus 0.25 becomes 0.75. The old modifier is removed first
        // because its id may already be present.
        double old = Optional.ofNullable(instance.getModifier(id))
                .map(AttributeModifier::amount).orElse(0.0);
        instance.removeModifier(id);
        instance.addPermanentModifier(new AttributeModifier(id, old + add, operation));
    }

    /** Legal random walk: starts at a random root, then allocates random reachable nodes. */
    private static PlayerSkillState randomConstellation(SkillGraphSnapshot graph, RandomSource random,
                                                        int nodeCount) {
        PlayerSkillState constellation = new PlayerSkillState();
        LedgerService.grant(constellation, CONSTELLATION_BUDGET, CONSTELLATION_BUDGET, true);
        List<String> roots = graph.roots();
        // This requires at least one root, since nextInt(0) throws on an empty root list.
        AllocationService.confirm(graph, constellation,
                List.of(roots.get(random.nextInt(roots.size()))));
        // Allocates up to nodeCount nodes beyond the root, stopping early once nothing is
        // reachable.
        for (int n = 0; n < nodeCount; n++) {
            List<String> reachable = reachableNodes(graph, constellation);
            if (reachable.isEmpty()) {
                break;
            }
            AllocationService.confirm(graph, constellation,
                    List.of(reachable.get(random.nextInt(reachable.size()))));
        }
        return constellation;
    }

    /** Neighbours of the held nodes that the build could allocate right now. */
    private static List<String> reachableNodes(SkillGraphSnapshot graph, PlayerSkillState constellation) {
        Holdings holdings = Holdings.of(graph, constellation);
        Set<String> nextToHeld = new HashSet<>();
        // Candidates are neighbours of every held node, filtered to nodes not yet held and not
        // rejected by allocation rules.
        holdings.nodeIds().forEach(held -> nextToHeld.addAll(graph.neighbours(held)));
        return graph.nodes().values().stream()
                .filter(node -> nextToHeld.contains(node.id())
                        && !holdings.contains(node.id())
                        && AllocationService.rejectionOf(graph, node, holdings).isEmpty())
                .map(SkillNodeDefinition::id)
                .toList();
    }
}
