package dev.dravitix.celestialskilltree.api;

import dev.dravitix.celestialskilltree.generation.CatalogEditor;
import dev.dravitix.celestialskilltree.progression.SkyEvent;

import java.util.List;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The public events of Celestial Skill Tree, posted on {@link NeoForge#EVENT_BUS} so other mods
 * can react to the skill tree. Cancellable ones are posted through {@link #allows}.
 */
public final class SkillEvents {
  /**
   * This class only holds static helpers and event types and is never instantiated.
   */
  private SkillEvents() {}

  /**
   * Post an event; returns the (possibly listener-mutated) event. Use {@link #allows} where a
   * listener is meant to be able to cancel.
   */
  public static <E extends Event> E post(E event) {
    // NeoForge returns the same event instance once every listener has run, so the caller sees any
    // field a listener changed, such as the node count of EliteSpawning.
    return NeoForge.EVENT_BUS.post(event);
  }

  /**
   * Post a cancellable event and report whether no listener cancelled it.
   */
  public static <E extends Event & ICancellableEvent> boolean allows(E event) {
    // True means go ahead. When this returns false the caller must skip the action, because a
    // cancelled event has no other effect.
    return !post(event).isCanceled();
  }

  // --- Lifecycle ------------------------------------------------------------

  /**
   * Base for every event about one player. Server side only.
   */
  public abstract static class OfPlayer extends Event {
    /**
     * This is always a ServerPlayer, which is why these events are posted on the server only.
     */
    private final ServerPlayer player;

    protected OfPlayer(ServerPlayer player) {
      this.player = player;
    }

    public ServerPlayer getPlayer() {
      return player;
    }
  }

  /**
   * A player bought research points.
   */
  public static final class PointsBought extends OfPlayer {
    private final int points;
    private final long xpSpent;

    public PointsBought(ServerPlayer player, int points, long xpSpent) {
      super(player);
      this.points = points;
      this.xpSpent = xpSpent;
    }

    /**
     * Research points granted.
     */
    public int getPoints() {
      return points;
    }

    /**
     * XP spent on them.
     */
    public long getXpSpent() {
      return xpSpent;
    }
  }

  /**
   * A player learned one or more nodes.
   */
  public static final class NodesLearned extends OfPlayer {
    private final List<String> nodes;

    public NodesLearned(ServerPlayer player, List<String> nodes) {
      super(player);
      // List.copyOf takes an immutable snapshot, so listeners cannot change the caller's list and
      // later changes by the caller do not show here. It throws NullPointerException on a null
      // list or a null element.
      this.nodes = List.copyOf(nodes);
    }

    public List<String> getNodes() {
      return nodes;
    }
  }

  /**
   * Base for events where nodes were removed from a player.
   */
  public static abstract class NodesRemoved extends OfPlayer {
    private final List<String> nodes;
    private final int pointsReturned;

    protected NodesRemoved(ServerPlayer player, List<String> nodes, int pointsReturned) {
      super(player);
      // This makes the same immutable, null-rejecting copy as NodesLearned.
      this.nodes = List.copyOf(nodes);
      this.pointsReturned = pointsReturned;
    }

    /**
     * The removed nodes.
     */
    public List<String> getNodes() {
      return nodes;
    }

    /**
     * Points handed back. Zero on a loss.
     */
    public int getPointsReturned() {
      return pointsReturned;
    }
  }

  /**
   * A player lost nodes without getting points back.
   */
  public static final class NodesLost extends NodesRemoved {
    public NodesLost(ServerPlayer player, List<String> nodes) {
      // A loss always reports zero points returned, so listeners can tell it apart from a refund
      // or a reset only by the event type.
      super(player, nodes, 0);
    }
  }

  /**
   * A player's nodes were refunded.
   */
  public static final class NodesRefunded extends NodesRemoved {
    public NodesRefunded(ServerPlayer player, List<String> nodes, int pointsReturned) {
      super(player, nodes, pointsReturned);
    }
  }

  /**
   * A player reset their build.
   */
  public static final class BuildReset extends NodesRemoved {
    public BuildReset(ServerPlayer player, List<String> nodes, int pointsReturned) {
      super(player, nodes, pointsReturned);
    }
  }

  // --- World ----------------------------------------------------------------

  /**
   * The sky event changed.
   */
  public static final class SkyEventChanged extends Event {
    private final MinecraftServer server;
    private final SkyEvent before;
    private final SkyEvent now;

    public SkyEventChanged(MinecraftServer server, SkyEvent before, SkyEvent now) {
      this.server = server;
      this.before = before;
      this.now = now;
    }

    public MinecraftServer getServer() {
      return server;
    }

    public SkyEvent getBefore() {
      return before;
    }

    public SkyEvent getNow() {
      return now;
    }
  }

  /**
   * A falling star has landed and left a fragment.
   */
  public static final class StarLanded extends Event {
    private final ServerLevel level;
    private final ItemEntity fragment;

    public StarLanded(ServerLevel level, ItemEntity fragment) {
      this.level = level;
      this.fragment = fragment;
    }

    public ServerLevel getLevel() {
      return level;
    }

    /**
     * The fragment the star left.
     */
    public ItemEntity getFragment() {
      return fragment;
    }
  }

  // --- Combat ---------------------------------------------------------------

  /**
   * A player landed a skill-tree critical hit.
   */
  public static final class TreeCriticalHit extends OfPlayer {
    private final LivingEntity victim;
    private final float multiplier;

    public TreeCriticalHit(ServerPlayer player, LivingEntity victim, float multiplier) {
      super(player);
      this.victim = victim;
      this.multiplier = multiplier;
    }

    public LivingEntity getVictim() {
      return victim;
    }

    public float getMultiplier() {
      return multiplier;
    }
  }

  // --- Catalogue ------------------------------------------------------------

  /**
   * The skill catalogue is loading; listeners can edit it through {@link #getCatalog()}.
   */
  public static final class CatalogLoading extends Event {
    private final CatalogEditor catalog;

    public CatalogLoading(CatalogEditor catalog) {
      this.catalog = catalog;
    }

    public CatalogEditor getCatalog() {
      return catalog;
    }
  }

  // --- Loot -----------------------------------------------------------------

  /**
   * An elite monster spawned.
   */
  public static final class EliteSpawned extends Event {
    private final Monster monster;

    public EliteSpawned(Monster monster) {
      this.monster = monster;
    }

    public Monster getMonster() {
      return monster;
    }
  }

  /**
   * An elite monster is about to spawn. Cancellable; a listener may also change its node count.
   */
  public static final class EliteSpawning extends Event implements ICancellableEvent {
    private final Monster monster;
    /**
     * This is not final so that listeners can change it through setNodeCount. The constructor
     * stores its argument unclamped.
     */
    private int nodeCount;

    public EliteSpawning(Monster monster, int nodeCount) {
      this.monster = monster;
      this.nodeCount = nodeCount;
    }

    public Monster getMonster() {
      return monster;
    }

    public int getNodeCount() {
      return nodeCount;
    }

    /**
     * Negative counts are clamped to zero.
     */
    public void setNodeCount(int nodeCount) {
      // For example, setNodeCount(-3) stores 0, while a positive value is stored as given.
      this.nodeCount = Math.max(0, nodeCount);
    }
  }

  /** How a grant reached the player, see {@link PointsGranted#getSource}. */
  public enum GrantSource {
    /** A command. */
    COMMAND,
    /** An item. */
    ITEM,
    /** Another mod. */
    INTEGRATION
  }

  /**
   * Points were granted to a player.
   */
  public static final class PointsGranted extends OfPlayer {
    private final int points;
    private final GrantSource source;

    public PointsGranted(ServerPlayer player, int points, GrantSource source) {
      super(player);
      this.points = points;
      this.source = source;
    }

    public int getPoints() {
      return points;
    }

    public GrantSource getSource() {
      return source;
    }
  }

  /**
   * Discoveries were revealed to {@link #getPlayer()}.
   */
  public static final class DiscoveriesRevealed extends OfPlayer {
    private final Set<String> keys;

    public DiscoveriesRevealed(ServerPlayer player, Set<String> keys) {
      super(player);
      // Set.copyOf drops duplicate keys, rejects null, and makes no promise about iteration order.
      this.keys = Set.copyOf(keys);
    }

    /**
     * The revealed catalogue keys.
     */
    public Set<String> getKeys() {
      return keys;
    }
  }

  // --- Community ------------------------------------------------------------

  /**
   * The community tree unlocked a tier.
   */
  public static final class CommunityTierUnlocked extends Event {
    private final MinecraftServer server;
    private final String tierId;

    public CommunityTierUnlocked(MinecraftServer server, String tierId) {
      this.server = server;
      this.tierId = tierId;
    }

    public MinecraftServer getServer() {
      return server;
    }

    public String getTierId() {
      return tierId;
    }
  }

  // --- What a mod can disallow ------------------------------------------------------

  /**
   * A player is about to buy research points.
   */
  public static final class PointsBuying extends OfPlayer implements ICancellableEvent {
    private final int count;

    public PointsBuying(ServerPlayer player, int count) {
      super(player);
      this.count = count;
    }

    /**
     * How many points are being bought.
     */
    public int getCount() {
      return count;
    }
  }

  /**
   * A player is about to learn nodes.
   */
  public static final class NodesLearning extends OfPlayer implements ICancellableEvent {
    private final List<String> nodes;

    public NodesLearning(ServerPlayer player, List<String> nodes) {
      super(player);
      this.nodes = List.copyOf(nodes);
    }

    /**
     * What would be learned.
     */
    public List<String> getNodes() {
      return nodes;
    }
  }

  /**
   * A player wants to refund a node.
   */
  public static final class RefundRequested extends OfPlayer implements ICancellableEvent {
    private final String node;
    private final List<String> nodesRemoved;
    private final int pointsReturned;

    public RefundRequested(ServerPlayer player, String node, List<String> nodesRemoved,
        int pointsReturned) {
      super(player);
      this.node = node;
      // The listed nodes are copied immutably, as in NodesLearned, so a listener sees exactly what
      // would be removed.
      this.nodesRemoved = List.copyOf(nodesRemoved);
      this.pointsReturned = pointsReturned;
    }

    public String getNode() {
      return node;
    }

    /**
     * Every node the refund would remove.
     */
    public List<String> getNodesRemoved() {
      return nodesRemoved;
    }

    /**
     * Total; see {@link NodesRemoved#getPointsReturned}.
     */
    public int getPointsReturned() {
      return pointsReturned;
    }
  }

  /**
   * A fallen star is about to drop for a player.
   */
  public static final class FallenStarDropping extends OfPlayer implements ICancellableEvent {
    private final String node;

    public FallenStarDropping(ServerPlayer player, String node) {
      super(player);
      this.node = node;
    }

    public String getNode() {
      return node;
    }
  }

  /**
   * A star is about to fall for a player.
   */
  public static final class StarFalling extends OfPlayer implements ICancellableEvent {
    public StarFalling(ServerPlayer player) {
      super(player);
    }
  }

  /**
   * A trigger is about to fire an action for a player.
   */
  public static final class TriggerFiring extends OfPlayer implements ICancellableEvent {
    private final String trigger;
    private final String action;

    private final LivingEntity target;

    public TriggerFiring(ServerPlayer player, String trigger, String action,
        LivingEntity target) {
      super(player);
      this.trigger = trigger;
      this.action = action;
      this.target = target;
    }

    /**
     * The trigger that fired.
     */
    public String getTrigger() {
      return trigger;
    }

    /**
     * The action that would fire in the player's name.
     */
    public String getAction() {
      return action;
    }

    /**
     * The target entity.
     */
    public LivingEntity getTarget() {
      return target;
    }
  }
}
