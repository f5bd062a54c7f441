/*
 * Checks that config changes reach the code that reads them. Changed server costs and curve values
 * take effect only once a server config reload is posted; the reload bumps the tree revision and
 * syncs the new graph to the client. Client preferences change the tree screen's tooltips and zoom
 * on the next render. Reloads are simulated by posting ModConfigEvent.Reloading for the mod's
 * config of the chosen type on the mod bus.
 */
package dev.dravitix.celestialskilltree.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dravitix.celestialskilltree.TestHost;
import dev.dravitix.celestialskilltree.client.ClientSkillState;
import dev.dravitix.celestialskilltree.data.SkillTreeManager;
import dev.dravitix.celestialskilltree.graph.NodeType;
import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.ModLoader;

/** Jobs 45 and 34: the server's tuning after its config reloads, and the client preferences the tree screen reads. */
class ConfigJobsTest {

    @Test
    void aChangedServerValueTakesEffectOnceTheServerConfigReloads() {
        try (TestHost game = TestHost.start(31)) {
            String root = "celestialskilltree:warrior/hub";
            SkillGraphSnapshot tree = SkillTreeManager.graph().orElseThrow();
            // Sorting picks the alphabetically first MINOR neighbour of the hub, so the choice is
            // deterministic.
            String minor = tree.neighbours(root).stream().filter(id -> tree.nodes().get(id).type() == NodeType.MINOR)
                    .sorted().findFirst().orElseThrow();
            int revision = SkillTreeManager.revision();
            // These values are set in memory; nothing rebuilds until the server reload below.
            ServerConfig.COST_MINOR.set(4);
            ServerConfig.CURVE_BASE.set(250);

            // A client reload must leave the tree alone, so the revision stays put.
            reload(ModConfig.Type.CLIENT);
            game.tick(1);
            assertEquals(revision, SkillTreeManager.revision());
            reload(ModConfig.Type.SERVER);
            game.tick(1);
            // One server reload bumps the revision by exactly one and pushes the new cost to the
            // client's copy of the graph.
            assertEquals(revision + 1, SkillTreeManager.revision());
            assertEquals(4, SkillTreeManager.graph().orElseThrow().nodes().get(minor).cost());
            assertEquals(4, ClientSkillState.graph().orElseThrow().nodes().get(minor).cost());
            // With a curve base of 250, the first purchased point, index 0, costs 250.
            assertEquals(250, ClientSkillState.curve().cost(0));

            game.command("/celestialskilltree points set Dev 4");
            game.command("/celestialskilltree unlock Dev " + root);
            // The unlock answer reports 4 points for the minor, the cost taken from the reloaded
            // config.
            assertEquals(List.of("Unlocked " + minor + " for Dev (4 points)."), game.command("/celestialskilltree unlock Dev " + minor));
        }
    }

    @Test
    void theClientPreferencesChangeHowTheTreeScreenZoomsAndExplains() {
        try (TestHost game = TestHost.start(32)) {
            Minecraft client = game.client();
            game.command("/celestialskilltree open");
            game.screenText();
            // Search the keystone: the view centres on it at reading zoom, under the mouse.
            client.keyPress(GLFW.GLFW_KEY_LEFT_CONTROL);
            client.pressKey(GLFW.GLFW_KEY_F);
            client.keyRelease(GLFW.GLFW_KEY_LEFT_CONTROL);
            client.typeText("Juggernaut");
            client.pressKey(GLFW.GLFW_KEY_ENTER);
            client.pressKey(GLFW.GLFW_KEY_ESCAPE);
            // This is the centre of the GUI-scaled window, where the search left the found
            // keystone; integer division drops a half pixel on odd sizes.
            double x = client.getWindow().getGuiScaledWidth() / 2;
            double y = client.getWindow().getGuiScaledHeight() / 2;
            client.mouseMove(x, y);
            List<String> brief = game.screenText();
            // Before any preference changes, the tooltip is brief with a shift hint and the zoom
            // sits at the reading level of 1.00.
            assertTrue(brief.contains("Hold Shift for details") && brief.contains("Zoom 1.00×"), brief.toString());

            // The change shows on the next screen text without any reload event.
            ClientConfig.DETAILED_TOOLTIPS.set(true);
            List<String> detailed = game.screenText();
            assertFalse(detailed.contains("Hold Shift for details"), detailed.toString());
            assertTrue(detailed.stream().anyMatch(line -> line.startsWith("+4 ")), detailed.toString());

            // Zoom steps multiply: with a step of 1.5 and a maximum of 2.0, one scroll goes from
            // 1.00 to 1.50, and the next would reach 2.25 but is held at 2.00.
            ClientConfig.ZOOM_STEP.set(1.5);
            ClientConfig.ZOOM_MAX.set(2.0);
            client.scroll(x, y, 1);
            assertTrue(game.screenText().contains("Zoom 1.50×"), game.screenText().toString());
            client.scroll(x, y, 1);
            assertTrue(game.screenText().contains("Zoom 2.00×"), game.screenText().toString());
        } finally {
            // Loading the spec again puts back the client values this test changed, so later tests
            // start from the stored values.
            ClientConfig.SPEC.load();
        }
    }

    private static void reload(ModConfig.Type type) {
        ModLoader mod = ModLoader.get();
        // Takes the mod's first config of that type; orElseThrow fails the test if none is
        // registered.
        ModConfig config = mod.container.getConfigs().stream().filter(c -> c.getType() == type).findFirst().orElseThrow();
        mod.modBus.post(new ModConfigEvent.Reloading(config));
    }
}
