/*
 * Acts as another mod listening on the event bus. Before the host starts, it registers one
 * recording listener for every concrete event class nested in `SkillEvents`, plus a
 * `CatalogLoading` listener that edits the catalog. The first test drives payloads, commands,
 * ticks and damage in a fixed order and asserts the exact sequence of posted events and some of
 * their contents. The second test sets `veto`, so every cancellable event is cancelled, and checks
 * that each vetoed action leaves the state and world unchanged. Each test gets a fresh host, and
 * both listeners leave the static bus afterwards.
 */
package dev.dravitix.celestialskilltree.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.dravitix.celestialskilltree.TestHost;
import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.data.SkillTreeManager;
import dev.dravitix.celestialskilltree.effects.EliteMobs;
import dev.dravitix.celestialskilltree.entity.FallingStar;
import dev.dravitix.celestialskilltree.network.Payloads;
import dev.dravitix.celestialskilltree.progression.PlayerSkillState;
import dev.dravitix.celestialskilltree.registry.FallenStarItem;
import dev.dravitix.celestialskilltree.registry.ModAttachments;
import dev.dravitix.celestialskilltree.registry.ModAttributes;
import dev.dravitix.celestialskilltree.server.FallenStars;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Another mod listening on NeoForge.EVENT_BUS to every SkillEvents event, and vetoing the cancellable ones. */
class SkillEventsApiTest {
    /**
     * The warrior root, the keystone the catalog edit adds, and the discovery key that keystone's
     * `hidden_until` names.
     */
    private static final String HUB = "celestialskilltree:warrior/hub";
    private static final String SECRET = "api:warrior/secret";
    private static final String KEY = "minecraft:story/mine_stone";

    /**
     * Filled in posting order; both tests assert on it by class name.
     */
    private final List<Event> seen = new ArrayList<>();
    private boolean veto;
    private final Consumer<Event> listener = event -> {
        seen.add(event);
        // Events are recorded before any cancel, so vetoed events still appear in `seen`.
        if (veto && event instanceof ICancellableEvent cancellable) cancellable.setCanceled(true);
    };
    /** A pack's edit: a boon on the warrior hub (heal on the boon key) and a hidden keystone. */
    private final Consumer<SkillEvents.CatalogLoading> catalog = event -> {
        // The class JSON is deep-copied before editing, and the edited copy is then registered
        // again under the same id.
        JsonObject warrior = event.getCatalog().sources().classes().get("celestialskilltree:warrior").getAsJsonObject().deepCopy();
        // The hub gains a heal of 4 on the boon key, which the first test sees as health going
        // from 10 to 14.
        warrior.getAsJsonObject("hub").getAsJsonArray("effects").add(JsonParser.parseString(
                "{type:trigger,trigger:'celestialskilltree:on_boon_key',action:{type:heal,amount:4}}"));
        event.getCatalog().addClass("celestialskilltree:warrior", warrior);
        // The keystone is hidden until `KEY`, which the first test later reveals and which yields
        // `DiscoveriesRevealed`.
        event.getCatalog().addKeystone(SECRET, JsonParser.parseString("{schema_version:1,class:'celestialskilltree:warrior',"
                + "name:n,text:t,icon:'minecraft:textures/item/stick.png',hidden_until:'" + KEY + "'}"));
    };
    private TestHost game;

    /**
     * The cast is unchecked, but each class passes the `Event` assignability check first.
     */
    @SuppressWarnings("unchecked")
    @BeforeEach
    void start() {
        // Abstract event bases are skipped, so only the concrete events get the listener.
        for (Class<?> type : SkillEvents.class.getClasses()) {
            if (Event.class.isAssignableFrom(type) && !Modifier.isAbstract(type.getModifiers())) {
                NeoForge.EVENT_BUS.addListener((Class<Event>) type, listener);
            }
        }
        // Both listeners must be on the bus before the host starts, because `CatalogLoading` is
        // posted while the tree loads at start.
        NeoForge.EVENT_BUS.addListener(SkillEvents.CatalogLoading.class, catalog);
        game = TestHost.start(7);
    }

    @AfterEach
    void stop() {
        // The bus is static, so a listener left registered would also record events from later
        // tests.
        game.close();
        NeoForge.EVENT_BUS.unregister(listener);
        NeoForge.EVENT_BUS.unregister(catalog);
    }

    @Test
    void aListenerReceivesEachEventWhereTheModPostsIt() {
        assertTrue(SkillTreeManager.graph().orElseThrow().contains(SECRET), "CatalogLoading's edit reaches the tree");
        ServerPlayer player = game.player();
        String trunk = trunk();
        // Granting points posts `PointsGranted` and gives the points the confirmation spends.
        game.command("/celestialskilltree points add Dev 5");
        // The 30 levels pay for the bought points.
        player.setExperienceLevels(30);
        // Each request carries the current state revision, and allocation requests also carry the
        // tree revision.
        game.send(new Payloads.BuyPoint(UUID.randomUUID(), revision(), 2));
        // Both nodes go in one confirmation, which posts one `NodesLearned` holding both in order.
        game.send(new Payloads.ConfirmAllocation(UUID.randomUUID(), revision(), SkillTreeManager.revision(), List.of(HUB, trunk)));
        player.setHealth(10);
        // Healing 4 from health 10 gives the 14 asserted next.
        game.send(new Payloads.UseBoon());
        assertEquals(14, player.getHealth(), "the hub's boon healed");
        game.send(new Payloads.RequestRefund(UUID.randomUUID(), revision(), SkillTreeManager.revision(), trunk));
        player.getAbilities().instabuild = true;
        game.send(new Payloads.RequestReset(UUID.randomUUID(), revision(), SkillTreeManager.revision()));
        // After the reset, each unlock command posts its own `NodesLearned`, which gives the two
        // in a row in the expected list.
        game.command("/celestialskilltree unlock Dev " + HUB);
        game.command("/celestialskilltree unlock Dev " + trunk);
        game.command("/celestialskilltree discoveries reveal Dev " + KEY);
        game.command("/celestialskilltree eclipse start");
        // The large community amount unlocks two tiers, which posts `CommunityTierUnlocked` twice.
        game.command("/celestialskilltree community add 1000000");
        game.command("/celestialskilltree constellate");
        game.command("/celestialskilltree star Dev");
        // Ticking stops at `StarLanded` or after 700 ticks, so a star that never lands still lets
        // the order check fail instead of hanging.
        for (int tick = 0; tick < 700 && !has(SkillEvents.StarLanded.class); tick++) game.tick(1);
        // A crit chance of 1 makes the next hit post `TreeCriticalHit`.
        player.getAttribute(ModAttributes.CRIT_CHANCE).setBaseValue(1);
        zombie().hurt(player.damageSources().playerAttack(player), 2);
        // With drop mode `ALWAYS`, the fatal hit posts `FallenStarDropping` and then `NodesLost`,
        // which holds only the trunk.
        ServerConfig.DROP_STAR_ON_DEATH.set(FallenStars.Mode.ALWAYS);
        player.hurt(player.damageSources().generic(), 1000);

        // The order must match exactly: an extra, missing or reordered event fails.
        assertEquals(List.of("CatalogLoading", "PointsGranted", "PointsBuying", "PointsBought", "NodesLearning", "NodesLearned",
                "TriggerFiring", "RefundRequested", "NodesRefunded", "BuildReset", "NodesLearned", "NodesLearned",
                "DiscoveriesRevealed", "SkyEventChanged", "CommunityTierUnlocked", "CommunityTierUnlocked", "EliteSpawning",
                "EliteSpawned", "StarFalling", "StarLanded", "TreeCriticalHit", "FallenStarDropping", "NodesLost"),
                seen.stream().map(event -> event.getClass().getSimpleName()).toList());
        assertEquals(List.of(HUB, trunk), first(SkillEvents.NodesLearned.class).getNodes());
        assertEquals(2, first(SkillEvents.PointsBought.class).getPoints());
        assertEquals(List.of(trunk), first(SkillEvents.NodesRefunded.class).getNodes());
        assertEquals("celestialskilltree:on_boon_key", first(SkillEvents.TriggerFiring.class).getTrigger());
        assertEquals(List.of(trunk), first(SkillEvents.NodesLost.class).getNodes());
        assertTrue(EliteMobs.isElite(first(SkillEvents.EliteSpawned.class).getMonster()));
        assertTrue(first(SkillEvents.StarLanded.class).getFragment().isAlive());
    }

    @Test
    void theModHonoursEachVeto() {
        ServerPlayer player = game.player();
        PlayerSkillState state = ModAttachments.state(player);
        game.command("/celestialskilltree points add Dev 5");
        // The veto is still off here, so the hub and trunk are learned and there are two
        // allocations.
        game.send(new Payloads.ConfirmAllocation(UUID.randomUUID(), revision(), SkillTreeManager.revision(), List.of(HUB, trunk())));
        veto = true;
        player.setExperienceLevels(30);
        game.send(new Payloads.BuyPoint(UUID.randomUUID(), revision(), 1));
        // The purchase was vetoed, so no points were added and no levels were taken.
        assertEquals(0, state.purchasedPoints());
        assertEquals(30, player.experienceLevel);
        // This asks for a trunk neighbour other than the hub, a node next to the held ones, so
        // only the veto stops it.
        game.send(new Payloads.ConfirmAllocation(UUID.randomUUID(), revision(), SkillTreeManager.revision(),
                List.of(SkillTreeManager.graph().orElseThrow().neighbours(trunk()).stream().filter(id -> !id.equals(HUB)).findFirst().orElseThrow())));
        game.send(new Payloads.RequestRefund(UUID.randomUUID(), revision(), SkillTreeManager.revision(), trunk()));
        assertEquals(2, state.allocations().size(), "neither the learning nor the refund went through");
        player.setHealth(10);
        game.send(new Payloads.UseBoon());
        assertEquals(10, player.getHealth(), "the boon's heal was vetoed");
        // The vetoed `StarFalling` turns into this message and spawns no star.
        assertEquals(List.of("No falling star could reach Dev."), game.command("/celestialskilltree star Dev"));
        assertTrue(entities(FallingStar.class).isEmpty());
        assertEquals(List.of("No creature could be constellated."), game.command("/celestialskilltree constellate"));
        // The vetoed `EliteSpawning` must leave no live monster.
        assertTrue(entities(Monster.class).isEmpty(), "the vetoed monster is discarded");
        ServerConfig.DROP_STAR_ON_DEATH.set(FallenStars.Mode.ALWAYS);
        player.hurt(player.damageSources().generic(), 1000);
        // Because the drop was vetoed, the death removed no allocation.
        assertEquals(2, state.allocations().size(), "the fallen star did not drop");
        assertTrue(entities(ItemEntity.class).stream().noneMatch(item -> item.getItem().getItem() instanceof FallenStarItem));
        // Exactly these seven cancellable events were cancelled, in this order.
        assertEquals(List.of("PointsBuying", "NodesLearning", "RefundRequested", "TriggerFiring", "StarFalling", "EliteSpawning",
                "FallenStarDropping"), seen.stream().filter(ICancellableEvent.class::isInstance)
                .filter(event -> ((ICancellableEvent) event).isCanceled()).map(event -> event.getClass().getSimpleName()).toList());
    }

    /** The warrior hub's one neighbour. */
    private static String trunk() {
        // The first neighbour the graph yields; this throws if the hub has none.
        return SkillTreeManager.graph().orElseThrow().neighbours(HUB).iterator().next();
    }

    private long revision() {
        return game.state().stateRevision();
    }

    private boolean has(Class<?> type) {
        return seen.stream().anyMatch(type::isInstance);
    }

    private <E> E first(Class<E> type) {
        return seen.stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    private Monster zombie() {
        // The zombie appears at the player's position, so the next hit reaches it.
        return (Monster) EntityType.ZOMBIE.spawn(game.player().serverLevel(), game.player().blockPosition(), MobSpawnType.COMMAND);
    }

    private <T extends Entity> List<T> entities(Class<T> type) {
        List<T> found = new ArrayList<>();
        game.player().serverLevel().getAllEntities().forEach(entity -> {
            // Entities already removed are skipped, so discarded monsters and picked-up items are
            // not counted.
            if (type.isInstance(entity) && !entity.isRemoved()) found.add(type.cast(entity));
        });
        return found;
    }
}
