/*
 * Covers the birth sign from its choice to its screen, and the opposite sign borrowed on the last
 * life. The first test recomputes the expected sign from the world day and the player's UUID,
 * counts the join announcement, checks the attribute boost, and opens the tree screen to click
 * through to the sign screen. It then restarts the host to prove the sign and boost come back from
 * saved data with no second announcement. The second test creates the configured scoreboard
 * objective, sets it to the last-life score and ticks past the periodic check, expecting the
 * borrowed sign's boost and a gained message, then raises the score and expects both undone. The
 * helper finds which attribute a sign changes from its first effect.
 */
package dev.dravitix.celestialskilltree.server;

import static dev.dravitix.celestialskilltree.TestHost.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dravitix.celestialskilltree.TestHost;
import dev.dravitix.celestialskilltree.client.screen.BirthSignScreen;
import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.data.SkillTreeManager;
import dev.dravitix.celestialskilltree.graph.SkillEffect;
import dev.dravitix.celestialskilltree.graph.SkillSign;
import dev.dravitix.celestialskilltree.progression.WorldClock;
import dev.dravitix.celestialskilltree.registry.ModAttachments;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.scores.ScoreAccess;
import net.minecraft.world.scores.Scoreboard;

import org.junit.jupiter.api.Test;

/** Jobs 11 and 12: the birth sign given on the first join and shown on the sign screen; the borrowed second sign. */
class SignJobsTest {

    @Test
    void aNewPlayerIsBornUnderTheSignOfDayAndIdOnceAndTheSignScreenShowsIt() {
        try (TestHost game = TestHost.start(11)) {
            ServerPlayer player = game.player();
            String sign = ModAttachments.state(player).sign().orElseThrow();
            List<String> signs = SkillTreeManager.sortedSignIds();
            long day = WorldClock.day(player.serverLevel().getDayTime());
            // The expected index is (day + UUID hash) floorMod the number of signs, which stays in
            // range for a negative sum: on day 0 with hash -7 and 12 signs it gives 5, where %
            // would give -7.
            assertEquals(signs.get(Math.floorMod(day + player.getUUID().hashCode(), signs.size())), sign);
            String name = text(SkillSign.nameKey(sign));
            String description = text(SkillTreeManager.sign(sign).orElseThrow().descriptionKey());
            // Exactly one message names the sign, so the first join announces it once.
            assertEquals(1, game.messages().stream().filter(line -> line.contains(name)).count());
            AttributeInstance boosted = attribute(player, sign);
            // The boost shows as a gap between the attribute's base value and its total value.
            assertNotEquals(boosted.getBaseValue(), boosted.getValue());

            game.command("/celestialskilltree open");
            String signButton = Component.translatable("gui.celestialskilltree.sign").getString();
            // Clicks just inside the top-left corner of the button whose label matches the
            // translated sign text; if no such button exists nothing is clicked and the screen
            // check below fails.
            game.screen().children().stream().filter(button -> button.getMessage().getString().equals(signButton))
                    .findFirst().ifPresent(button -> game.client().click(button.getX() + 1, button.getY() + 1));
            assertInstanceOf(BirthSignScreen.class, game.screen());
            assertTrue(game.screenText().containsAll(List.of(name, description)));

            // The restarted host loads the same player again, so the sign must come from saved
            // data rather than a new draw, and no join message may name it.
            try (TestHost again = game.restart()) {
                assertEquals(sign, ModAttachments.state(again.player()).sign().orElseThrow());
                assertTrue(again.messages().stream().noneMatch(line -> line.contains(name)));
                // Compared with the base value read in the first session, because the restarted
                // player has a new attribute instance.
                assertNotEquals(boosted.getBaseValue(), attribute(again.player(), sign).getValue());
            }
        }
    }

    @Test
    void onTheLastLifeThePlayerBorrowsTheOppositeSignUntilALifeComesBack() {
        try (TestHost game = TestHost.start(12)) {
            // The name set here must match the objective created on the scoreboard below.
            ServerConfig.LAST_LIFE_OBJECTIVE.set("lives"); // a lives mod's objective (the next start loads the default)
            ServerPlayer player = game.player();
            String own = ModAttachments.state(player).sign().orElseThrow();
            // The sign this player would borrow, which must differ from their own.
            SkillSign borrowed = ExtraSign.of(ModAttachments.state(player)).orElseThrow();
            assertNotEquals(own, borrowed.id());
            AttributeInstance boosted = attribute(player, borrowed.id());
            double before = boosted.getValue();
            String gained = text("message.celestialskilltree.extra_sign.gained", text(SkillSign.nameKey(borrowed.id())));

            Scoreboard scoreboard = player.getScoreboard();
            ScoreAccess lives = scoreboard.getOrCreatePlayerScore(player,
                    scoreboard.addObjective("lives", Component.literal("Lives")));
            // A score equal to the configured last-life value puts the player on their last life;
            // the 40 ticks give the periodic check a chance to see it.
            lives.set(ServerConfig.LAST_LIFE_SCORE.get());
            game.tick(40);
            assertNotEquals(before, boosted.getValue());
            assertTrue(game.messages().contains(gained));

            // One above the last-life score counts as a life regained, so the borrowed sign and
            // its boost are removed.
            lives.set(ServerConfig.LAST_LIFE_SCORE.get() + 1);
            game.tick(40);
            assertEquals(before, boosted.getValue());
            assertTrue(game.messages().contains(
                    text("message.celestialskilltree.extra_sign.lost", text(SkillSign.nameKey(borrowed.id())))));
        }
    }

    /** The attribute the sign's first effect changes. */
    private static AttributeInstance attribute(ServerPlayer player, String sign) {
        // The cast expects the sign's first effect to be an attribute effect; any other kind
        // throws ClassCastException, and an unknown sign throws from orElseThrow.
        SkillEffect.Attribute effect = (SkillEffect.Attribute) SkillTreeManager.sign(sign).orElseThrow().effects().get(0);
        return player.getAttribute(
                BuiltInRegistries.ATTRIBUTE.getHolder(ResourceLocation.parse(effect.attribute())).orElseThrow());
    }
}
