/*
 * Connects the mod's NeoForge API events to KubeJS server-script handlers in one event group.
 * forwardAll is called from the plugin's init and registers one bus listener per event class
 * through listen. listen wraps each dispatch in OptionalEvents.guard and checks hasListeners
 * before doing any work. Post-events go through forward, which builds a carrier record exposing
 * selected getters to scripts. Pre-events go through forwardCancellable, which always uses the
 * generic ApiKubeEvent carrier and writes the script result back onto the bus event.
 */
package dev.dravitix.celestialskilltree.compat.kubejs;

import com.google.gson.JsonObject;

import dev.latvian.mods.kubejs.event.EventGroup;
import dev.latvian.mods.kubejs.event.EventHandler;
import dev.latvian.mods.kubejs.event.KubeEvent;
import dev.latvian.mods.kubejs.script.ScriptType;
import dev.dravitix.celestialskilltree.api.SkillEvents;
import dev.dravitix.celestialskilltree.compat.OptionalEvents;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Bridges the mod's {@link SkillEvents} into KubeJS server-script events under the
 * {@code CelestialSkillTreeEvents} group — so
 * {@code CelestialSkillTreeEvents.nodesLearned(e => ...)} in a server script
 * fires whenever a player learns nodes. Posting is skipped when no script
 * listens to the matching handler.
 */
@SuppressWarnings({"deprecation", "unchecked"})
public final class SkillKubeEvents {
    // The group name is the global object scripts call handlers on, as in
    // CelestialSkillTreeEvents.pointsBought(e => ...); the handler constants below attach to it
    // when this class is initialised, which the plugin's reference to GROUP causes.
    static final EventGroup GROUP = EventGroup.of("CelestialSkillTreeEvents");
    // Used here only as the label passed to OptionalEvents.guard when a forwarded post fails.
    private static final String MOD_ID = "kubejs";

    // Each name becomes a script-visible method on the group, and the supplier names the carrier
    // class that handler passes to scripts.
    private static final EventHandler POINTS_BOUGHT = GROUP.server("pointsBought", () -> PointsBoughtKubeEvent.class);
    private static final EventHandler NODES_LEARNED = GROUP.server("nodesLearned", () -> NodesLearnedKubeEvent.class);
    // Refunds, resets and losses share NodesRemovedKubeEvent, so all three handlers see the same
    // player, node list and points-returned getters.
    private static final EventHandler NODES_REFUNDED = GROUP.server("nodesRefunded", () -> NodesRemovedKubeEvent.class);
    private static final EventHandler BUILD_RESET = GROUP.server("buildReset", () -> NodesRemovedKubeEvent.class);
    private static final EventHandler SKY_EVENT_CHANGED = GROUP.server("skyEventChanged", () -> SkyEventChangedKubeEvent.class);
    private static final EventHandler STAR_LANDED = GROUP.server("starLanded", () -> StarLandedKubeEvent.class);
    private static final EventHandler ELITE_SPAWNED = GROUP.server("eliteSpawned", () -> EliteSpawnedKubeEvent.class);
    private static final EventHandler CATALOG = GROUP.server("catalog", () -> CatalogKubeEvent.class);
    // These post-events have no dedicated wrapper, so scripts get the raw bus event through
    // getEvent and must read its fields themselves.
    private static final EventHandler POINTS_GRANTED = GROUP.server("pointsGranted", () -> ApiKubeEvent.class);
    private static final EventHandler NODES_LOST = GROUP.server("nodesLost", () -> NodesRemovedKubeEvent.class);
    private static final EventHandler DISCOVERIES_REVEALED = GROUP.server("discoveriesRevealed", () -> ApiKubeEvent.class);
    private static final EventHandler COMMUNITY_TIER_UNLOCKED = GROUP.server("communityTierUnlocked", () -> ApiKubeEvent.class);
    // hasResult lets a script return a result from these handlers; forwardCancellable turns that
    // result into cancellation of the real bus event.
    private static final EventHandler POINTS_BUYING = GROUP.server("pointsBuying", () -> ApiKubeEvent.class).hasResult();
    private static final EventHandler NODES_LEARNING = GROUP.server("nodesLearning", () -> ApiKubeEvent.class).hasResult();
    private static final EventHandler REFUND_REQUESTED = GROUP.server("refundRequested", () -> ApiKubeEvent.class).hasResult();
    private static final EventHandler ELITE_SPAWNING = GROUP.server("eliteSpawning", () -> ApiKubeEvent.class).hasResult();
    private static final EventHandler STAR_FALLING = GROUP.server("starFalling", () -> ApiKubeEvent.class).hasResult();
    private static final EventHandler FALLEN_STAR_DROPPING = GROUP.server("fallenStarDropping", () -> ApiKubeEvent.class).hasResult();
    private static final EventHandler TRIGGER_FIRING = GROUP.server("triggerFiring", () -> ApiKubeEvent.class).hasResult();

    /**
     * Generic carrier for the API events without a dedicated wrapper, exposing
     * the raw NeoForge {@code Event} to scripts.
     */
    public record ApiKubeEvent(Event event) implements KubeEvent {
        /**
         * Getter form of the record component, so scripts can read the wrapped bus event as a
         * property.
         */
        public Event getEvent() { return event; }
    }

    /** Carrier for {@code CatalogLoading}: scripts register content into its catalog. */
    public record CatalogKubeEvent(SkillEvents.CatalogLoading event) implements KubeEvent {
        /**
         * Each catalog method delegates straight to the catalog held by the loading event being
         * dispatched, so script edits land in that live catalog rather than a copy kept here.
         */
        public void addClass(String id, JsonObject definition) { event.getCatalog().addClass(id, definition); }
        public void removeClass(String id) { event.getCatalog().removeClass(id); }
        public void addTheme(String id, JsonObject definition) { event.getCatalog().addTheme(id, definition); }
        public void removeTheme(String id) { event.getCatalog().removeTheme(id); }
        public void addKeystone(String id, JsonObject definition) { event.getCatalog().addKeystone(id, definition); }
        public void removeKeystone(String id) { event.getCatalog().removeKeystone(id); }
        public void rules(JsonObject definition) { event.getCatalog().rules(definition); }
    }

    public record PointsBoughtKubeEvent(SkillEvents.PointsBought event) implements KubeEvent {
        public ServerPlayer getPlayer() { return event.getPlayer(); }
        public int getPoints() { return event.getPoints(); }
        public long getXpSpent() { return event.getXpSpent(); }
    }

    public record NodesLearnedKubeEvent(SkillEvents.NodesLearned event) implements KubeEvent {
        public ServerPlayer getPlayer() { return event.getPlayer(); }
        public List<String> getNodes() { return event.getNodes(); }
    }

    public record NodesRemovedKubeEvent(SkillEvents.NodesRemoved event) implements KubeEvent {
        public ServerPlayer getPlayer() { return event.getPlayer(); }
        public List<String> getNodes() { return event.getNodes(); }
        public int getPointsReturned() { return event.getPointsReturned(); }
    }

    public record SkyEventChangedKubeEvent(SkillEvents.SkyEventChanged event) implements KubeEvent {
        public MinecraftServer getServer() { return event.getServer(); }
        /**
         * Returns the ids of the sky events rather than the objects, so scripts compare plain
         * strings such as the value skyEvent() in the binding reports.
         */
        public String getBefore() { return event.getBefore().id(); }
        public String getNow() { return event.getNow().id(); }
    }

    public record StarLandedKubeEvent(SkillEvents.StarLanded event) implements KubeEvent {
        public ServerLevel getLevel() { return event.getLevel(); }
        public ItemEntity getFragment() { return event.getFragment(); }
    }

    public record EliteSpawnedKubeEvent(SkillEvents.EliteSpawned event) implements KubeEvent {
        public Monster getMonster() { return event.getMonster(); }
    }

    // Not instantiable; every member is static and state lives in the static handler fields.
    private SkillKubeEvents() {}

    /**
     * Registers a NeoForge listener for every API event; each one posts to its
     * KubeJS handler only while a script is subscribed.
     */
    static void forwardAll() {
        // Post-events: wrap and notify script handlers.
        forward(SkillEvents.PointsBought.class, POINTS_BOUGHT, PointsBoughtKubeEvent::new);
        forward(SkillEvents.NodesLearned.class, NODES_LEARNED, NodesLearnedKubeEvent::new);
        // NodesRefunded, BuildReset and NodesLost are accepted by the NodesRemovedKubeEvent
        // constructor, which requires them to be subtypes of SkillEvents.NodesRemoved.
        forward(SkillEvents.NodesRefunded.class, NODES_REFUNDED, NodesRemovedKubeEvent::new);
        forward(SkillEvents.BuildReset.class, BUILD_RESET, NodesRemovedKubeEvent::new);
        forward(SkillEvents.SkyEventChanged.class, SKY_EVENT_CHANGED, SkyEventChangedKubeEvent::new);
        forward(SkillEvents.StarLanded.class, STAR_LANDED, StarLandedKubeEvent::new);
        forward(SkillEvents.EliteSpawned.class, ELITE_SPAWNED, EliteSpawnedKubeEvent::new);
        // Scripts subscribed to catalog edit content only through the CatalogKubeEvent methods
        // while CatalogLoading is on the bus.
        forward(SkillEvents.CatalogLoading.class, CATALOG, CatalogKubeEvent::new);
        forward(SkillEvents.PointsGranted.class, POINTS_GRANTED, ApiKubeEvent::new);
        forward(SkillEvents.NodesLost.class, NODES_LOST, NodesRemovedKubeEvent::new);
        forward(SkillEvents.DiscoveriesRevealed.class, DISCOVERIES_REVEALED, ApiKubeEvent::new);
        forward(SkillEvents.CommunityTierUnlocked.class, COMMUNITY_TIER_UNLOCKED, ApiKubeEvent::new);
        // Pre-events: apply the scripts' cancellation back to the real event.
        forwardCancellable(SkillEvents.PointsBuying.class, POINTS_BUYING);
        forwardCancellable(SkillEvents.NodesLearning.class, NODES_LEARNING);
        forwardCancellable(SkillEvents.RefundRequested.class, REFUND_REQUESTED);
        forwardCancellable(SkillEvents.EliteSpawning.class, ELITE_SPAWNING);
        forwardCancellable(SkillEvents.StarFalling.class, STAR_FALLING);
        forwardCancellable(SkillEvents.FallenStarDropping.class, FALLEN_STAR_DROPPING);
        forwardCancellable(SkillEvents.TriggerFiring.class, TRIGGER_FIRING);
    }

    /** Forwards a post-event, wrapping it for KubeJS. */
    private static <E extends Event> void forward(Class<E> type, EventHandler handler, Function<E, KubeEvent> wrap) {
        // The wrap function runs inside the consumer handed to listen, so a carrier is built only
        // after the hasListeners check passes; the post result is discarded because these events
        // are not cancellable.
        listen(type, handler, event -> handler.post(ScriptType.SERVER, wrap.apply(event)));
    }

    /**
     * Forwards a cancellable pre-event and applies the handlers' result back to
     * the real event via {@code applyCancel}.
     */
    private static <E extends Event & ICancellableEvent> void forwardCancellable(Class<E> type, EventHandler handler) {
        // The bound on E requires ICancellableEvent, which is what lets applyCancel below act on
        // the bus event.
        listen(type, handler, event -> {
            // applyCancel copies a cancelling script result onto the same bus event, so the mod
            // code that posted it sees the event as cancelled; non-cancelling results leave it as
            // it was.
            handler.post(ScriptType.SERVER, new ApiKubeEvent(event)).applyCancel(event);
        });
    }

    /**
     * Shared listener shape: registers on the NeoForge bus, posts only when the
     * handler has script listeners, and contains any failure via
     * {@code OptionalEvents.guard}.
     */
    private static <E extends Event> void listen(Class<E> type, EventHandler handler, Consumer<E> post) {
        // The explicit class tells the bus which event type to deliver, and the guard label
        // includes its simple name, so a failure while forwarding PointsBought is reported as
        // "posting PointsBought".
        NeoForge.EVENT_BUS.addListener(type, event -> OptionalEvents.guard(MOD_ID, "posting " + type.getSimpleName(), () -> {
            // Skip building the carrier when no script handler exists.
            if (handler.hasListeners()) {
                // The bus calls this listener during the post, so for pre-events any cancellation
                // is already set when control returns to the code that posted the event.
                post.accept(event);
            }
        }));
    }
}
