/*
 * Exercises the mod's KubeJS integration the way a server script would. It marks kubejs as loaded,
 * lets the loader build the plugins, attaches listeners to the CelestialSkillTreeEvents group,
 * then starts a test world and checks each listener's effect and each binding method. The catalog
 * listener removes a keystone and replaces the warrior class before the tree is used, the
 * pointsBuying listener cancels purchases, and the other two record what they see in script. The
 * static running flag gates every listener because they stay registered after the test, and the
 * finally block restores the default mod list for later tests.
 */
package dev.dravitix.celestialskilltree.compat.kubejs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import dev.dravitix.celestialskilltree.TestHost;
import dev.dravitix.celestialskilltree.api.SkillEvents;
import dev.dravitix.celestialskilltree.data.SkillTreeManager;
import dev.dravitix.celestialskilltree.network.Payloads;
import dev.dravitix.celestialskilltree.registry.ModAttachments;
import dev.latvian.mods.kubejs.event.EventGroup;
import dev.latvian.mods.kubejs.plugin.KubeJSPlugins;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Monster;
import net.neoforged.fml.ModList;

import org.junit.jupiter.api.Test;

import standin.ModLoader;

/** A KubeJS server script: its listeners on the CelestialSkillTreeEvents group, and the CelestialSkillTree binding. */
class KubeJsApiTest {
    private static final String HUB = "celestialskilltree:warrior/hub";
    /**
     * The loaded-mod list that other tests run with, put back when this test ends.
     */
    private static final List<String> DEFAULT_MODS = List.of("minecraft", "neoforge", "celestialskilltree");
    /** The script's listeners stay with KubeJS for the JVM; they act only while this test runs. */
    private static boolean running;

    @Test
    void aScriptReceivesCancelsAndEditsThroughTheEventGroupAndQueriesTheBinding() throws ReflectiveOperationException {
        List<String> script = new ArrayList<>();
        // Marked loaded before ModLoader.get runs, so the integration counts kubejs as present and
        // the integrations command later reports it active.
        ModList.get().setLoaded(List.of("minecraft", "neoforge", "celestialskilltree", "kubejs"));
        running = true;
        try {
            ModLoader.get(); // the game loads its mods, KubeJS its plugins, before a script runs
            assertTrue(KubeJSPlugins.getAll().stream().anyMatch(CelestialSkillTreePlugin.class::isInstance));
            EventGroup events = KubeJSPlugins.group("CelestialSkillTreeEvents");
            // Catalog edits must be attached before the game starts so they shape the tree it
            // loads; the replaced warrior class gives the trunk one armor point and the hub a
            // kubejs:on_script trigger that heals 4.
            events.get("catalog").listen(event -> {
                if (!running) return;
                SkillKubeEvents.CatalogKubeEvent catalog = (SkillKubeEvents.CatalogKubeEvent) event;
                catalog.removeKeystone("celestialskilltree:ranger/sniper");
                // The JSON uses Gson's lenient syntax, with unquoted keys and bare words as string
                // values.
                catalog.addClass("celestialskilltree:warrior", JsonParser.parseString("{name:'skill.celestialskilltree.warrior.name',"
                        + "icon:'minecraft:textures/item/iron_sword.png',trunk:{name:t,effects:[{type:attribute,attribute:'minecraft:generic.armor',operation:add_value,amount:1}]},hub:{text:x,effects:"
                        + "[{type:trigger,trigger:'kubejs:on_script',action:{type:heal,amount:4}}]}}").getAsJsonObject());
            });
            events.get("nodesLearned").listen(event -> {
                if (running) script.add("learned " + ((SkillKubeEvents.NodesLearnedKubeEvent) event).getNodes());
            });
            events.get("pointsBuying").listen(event -> {
                // Cancelling here is what stops the BuyPoint payload below, leaving
                // purchasedPoints at 0.
                if (running) event.cancel();
            });
            events.get("triggerFiring").listen(event -> {
                // Records the trigger id from the wrapped API event, which shows that fireTrigger
                // reached the event group.
                if (running) script.add(((SkillEvents.TriggerFiring) ((SkillKubeEvents.ApiKubeEvent) event).event()).getTrigger());
            });

            try (TestHost game = TestHost.start(5)) {
                ServerPlayer player = game.player();
                // Proof that the catalog listener ran before the tree was built.
                assertFalse(SkillTreeManager.graph().orElseThrow().contains("celestialskilltree:ranger/sniper"));
                assertEquals(List.of("1 integrations installed:", "kubejs: active"), game.command("/celestialskilltree integrations"));
                // Allocates the hub through the client's confirm payload with the current state
                // and tree revisions; this is what fires nodesLearned with the hub.
                game.send(new Payloads.ConfirmAllocation(UUID.randomUUID(), ModAttachments.state(player).stateRevision(),
                        SkillTreeManager.revision(), List.of(HUB)));
                // Gives the player levels to pay with, so a purchase count of zero afterwards
                // comes from the script's cancel.
                player.setExperienceLevels(30);
                game.send(new Payloads.BuyPoint(UUID.randomUUID(), ModAttachments.state(player).stateRevision(), 1));
                assertEquals(0, ModAttachments.state(player).purchasedPoints(), "the script cancelled the purchase");

                assertEquals(true, call("hasNode", player, HUB));
                assertEquals(List.of(HUB), call("learnedNodes", player));
                assertEquals(ModAttachments.state(player).availablePoints(), call("availablePoints", player));
                assertEquals(ModAttachments.state(player).sign().orElseThrow(), call("sign", player));
                call("setExtraSign", player, true);
                assertEquals(true, call("hasExtraSign", player));
                game.command("/celestialskilltree eclipse start");
                assertEquals("eclipse", call("skyEvent"));
                Monster zombie = EntityType.ZOMBIE.spawn(player.serverLevel(), player.blockPosition(), MobSpawnType.COMMAND);
                assertEquals(false, call("isConstellated", zombie));
                // From 10 health the hub's heal of 4 gives 14, so the boon fired is the one the
                // catalog listener put on the hub.
                player.setHealth(10);
                call("fireTrigger", player, "kubejs:on_script");
                assertEquals(14, player.getHealth(), "fireTrigger ran the hub's boon");
                // nodesLearned fired on the confirm and triggerFiring on the fireTrigger call, in
                // that order; the cancelled purchase adds nothing.
                assertEquals(List.of("learned [" + HUB + "]", "kubejs:on_script"), script);
            }
        } finally {
            running = false;
            // Runs even when an assertion fails, so later tests do not see kubejs as loaded.
            ModList.get().setLoaded(DEFAULT_MODS);
        }
    }

    /** What the script's {@code CelestialSkillTree.name(args)} calls on the bound class. */
    private static Object call(String name, Object... args) throws ReflectiveOperationException {
        // Looks up public methods of the bound class by name and argument count only and invokes
        // the first match statically; two methods with the same name and arity cannot be told
        // apart, and no match throws NoSuchMethodException.
        for (Method method : ((Class<?>) KubeJSPlugins.binding("CelestialSkillTree")).getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) return method.invoke(null, args);
        }
        throw new NoSuchMethodException(name);
    }
}
