/*
 * Exercises the sky events through real ticks: shooting stars with their landing and fragment
 * drop, and the eclipse and star shower both by command and by schedule. Each test gets a fresh
 * host, player and overworld from the BeforeEach hook, and the AfterEach hook closes the host.
 * Tests move the world clock with setDayTime and then tick, so that the per-tick checks notice the
 * new time. Helpers find falling stars around the player, send a reset request the way the client
 * would, and run the clock over midnight.
 */
package dev.dravitix.celestialskilltree.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dravitix.celestialskilltree.TestHost;
import dev.dravitix.celestialskilltree.client.ClientRequests;
import dev.dravitix.celestialskilltree.client.ClientSkillState;
import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.data.SkillTreeManager;
import dev.dravitix.celestialskilltree.data.WorldSkillData;
import dev.dravitix.celestialskilltree.entity.FallingStar;
import dev.dravitix.celestialskilltree.network.Payloads;
import dev.dravitix.celestialskilltree.progression.SkyEvent;
import dev.dravitix.celestialskilltree.registry.ModAttachments;
import dev.dravitix.celestialskilltree.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 21 and 31: shooting stars, and the eclipse and the star shower. */
class SkyJobsTest {
    /**
     * Ticks in one Minecraft day; the day number is dayTime / DAY.
     */
    private static final long DAY = 24_000;
    /**
     * Time of day the tests use for night, after sunset in the vanilla day cycle.
     */
    private static final long NIGHT = 13_000;

    private TestHost game;
    private ServerPlayer dev;
    private ServerLevel overworld;

    @BeforeEach
    void start() {
        game = TestHost.start(3);
        dev = game.player();
        overworld = game.server().overworld();
    }

    @AfterEach
    void close() {
        game.close();
    }

    @Test
    void atNightAShootingStarFallsNearThePlayerLandsAndLeavesAStarFragment() {
        ServerConfig.SHOOTING_STAR_AVERAGE_MINUTES.set(1);
        overworld.setDayTime(NIGHT);
        FallingStar star = null;
        // Polls once per simulated second for up to 600 seconds and stops as soon as a star
        // exists; at an average of one a minute, ten minutes leaves a wide margin.
        for (int second = 0; second < 600 && star == null; second++) {
            game.tick(20);
            star = fallingStars().stream().findFirst().orElse(null);
        }
        assertTrue(star != null, "a star within ten minutes of night");
        // When a star appears, the player is also sent a gesture pointing at the sky.
        assertTrue(game.host().payloads(dev).contains(new Payloads.Gesture(dev.getUUID(), "point_at_sky")));
        assertTrue(Math.abs(star.getX() - dev.getX()) < 150 && Math.abs(star.getZ() - dev.getZ()) < 150);

        // The ground under the point it falls towards.
        Vec3 motion = star.getDeltaMovement();
        // Ticks until the star reaches the world's bottom at its current speed: at y 200 with
        // minimum height -64 and a downward speed of 2 per tick, that is (200 + 64) / 2 = 132.
        double ticks = (star.getY() - overworld.getMinBuildHeight()) / -motion.y;
        // Moving x and z on by the same number of ticks gives the column the star falls into.
        BlockPos ground = BlockPos.containing(star.getX() + motion.x * ticks, overworld.getMinBuildHeight() - 1,
                star.getZ() + motion.z * ticks);
        overworld.setBlockAndUpdate(ground, Blocks.STONE.defaultBlockState());
        double startY = star.getY();
        game.tick(5);
        assertTrue(star.getY() < startY, "it falls");
        // Five ticks past the estimate cover the fraction dropped by the int cast.
        game.tick((int) ticks + 5);

        assertTrue(star.isRemoved());
        // Searches 1.5 blocks around the ground block, so a slight drift in the landing point
        // still counts.
        List<ItemEntity> fragments = overworld.getEntitiesOfClass(ItemEntity.class, new AABB(ground).inflate(1.5),
                item -> item.getItem().is(ModItems.STAR_FRAGMENT.get()));
        assertEquals(1, fragments.size(), "a fragment where it came down");
    }

    @Test
    void starsFallOnlyAtNightOrInAShowerAndOnlyWhileEnabled() {
        ServerConfig.SHOOTING_STAR_AVERAGE_MINUTES.set(1);
        overworld.setDayTime(0);
        // Ten simulated minutes of daytime must bring no star at all.
        for (int second = 0; second < 600; second++) { // ten minutes of day: about ten stars, were it night
            game.tick(20);
            assertTrue(fallingStars().isEmpty(), "none by day");
        }

        // At 60 stars a minute a shower brings about one a second, and requiring only three in
        // five seconds leaves room for randomness.
        ServerConfig.STAR_SHOWER_STARS_PER_MINUTE.set(60);
        game.command("/celestialskilltree shower start");
        game.tick(20 * 5);
        assertTrue(fallingStars().size() >= 3, "a shower brings one a second, by day too: " + fallingStars().size());

        ServerConfig.SHOOTING_STARS_ENABLED.set(false);
        // Stars already falling are discarded, so any star seen afterwards was spawned after the
        // switch.
        fallingStars().forEach(FallingStar::discard);
        game.tick(20 * 10);
        assertTrue(fallingStars().isEmpty(), "switched off");
    }

    @Test
    void anEclipseByCommandIsAnnouncedForbidsSleepingAndLiftsTheOrbForAResetUntilStopped() {
        // A root node is unlocked so that a reset has something to remove.
        String root = SkillTreeManager.graph().orElseThrow().roots().getFirst();
        game.command("/celestialskilltree unlock Dev " + root);

        game.command("/celestialskilltree eclipse start");
        assertEquals(SkyEvent.ECLIPSE, SkyEvents.current());
        assertTrue(game.messages().contains("An eclipse darkens the sky!"));
        assertEquals(SkyEvent.ECLIPSE, ClientSkillState.worldRules().skyEvent());
        assertFalse(ClientSkillState.economy().orbRequired());

        // Posting the event runs the sleep listeners at once; during the eclipse the problem comes
        // back as OTHER_PROBLEM.
        CanPlayerSleepEvent sleep = NeoForge.EVENT_BUS.post(new CanPlayerSleepEvent(dev, null));
        assertEquals(Player.BedSleepingProblem.OTHER_PROBLEM, sleep.getProblem());
        game.host().deliver();
        assertTrue(game.messages().contains("[action bar] You cannot sleep during an eclipse."));

        // The client reports no orb requirement during the eclipse, and the reset goes through
        // with no orb.
        reset();
        assertTrue(ModAttachments.state(dev).allocations().isEmpty(), "reset with no orb at hand");
        ServerPlayer rival = game.host().join("Rival");
        // A player who joins mid-eclipse gets the announcement too.
        assertTrue(game.host().messages(rival).contains("An eclipse darkens the sky!"), "told on joining");

        game.command("/celestialskilltree eclipse stop");
        assertEquals(SkyEvent.NONE, SkyEvents.current());
        assertTrue(game.messages().contains("The eclipse has passed."));
        assertEquals(SkyEvent.NONE, ClientSkillState.worldRules().skyEvent());
        // Once the eclipse is over no listener sets a problem, so getProblem stays null.
        assertEquals(null, NeoForge.EVENT_BUS.post(new CanPlayerSleepEvent(dev, null)).getProblem());
        game.command("/celestialskilltree unlock Dev " + root);
        reset();
        // After the eclipse the same reset is refused, because the orb is required again.
        assertFalse(ModAttachments.state(dev).allocations().isEmpty(), "an orb is needed again");
    }

    @Test
    void theEclipseAndTheShowerComeOnTheirScheduledDayAndGoAtItsEnd() {
        ServerConfig.ECLIPSE_AVERAGE_DAYS.set(1);
        ServerConfig.STAR_SHOWER_AVERAGE_DAYS.set(1);
        game.command("/celestialskilltree eclipse stop"); // clears the schedule: both come again tomorrow
        assertEquals(1, WorldSkillData.of(game.server()).eclipseDay());
        assertEquals(1, WorldSkillData.of(game.server()).showerDay());
        assertEquals(SkyEvent.NONE, SkyEvents.current());

        // Crossing into day 1, the scheduled day, starts the eclipse.
        nextMorning();
        assertEquals(SkyEvent.ECLIPSE, SkyEvents.current());
        assertTrue(game.messages().contains("An eclipse darkens the sky!"));
        // Nightfall on day 1 ends the eclipse and starts the scheduled shower.
        overworld.setDayTime(DAY + NIGHT);
        game.tick(20);
        assertEquals(SkyEvent.STAR_SHOWER, SkyEvents.current());
        assertTrue(game.messages().containsAll(List.of("The eclipse has passed.", "A star shower lights up the sky!")));
        // Dawn of day 1 ends the shower.
        overworld.setDayTime(DAY + 23_500); // dawn: the night is over
        game.tick(20);
        assertEquals(SkyEvent.NONE, SkyEvents.current());
        assertTrue(game.messages().contains("The star shower has ended."));
        nextMorning();
        // Once day 2 begins, the next eclipse is scheduled for day 3.
        assertEquals(3, WorldSkillData.of(game.server()).eclipseDay(), "the next one is scheduled");
    }

    /** Runs the clock over midnight into the morning. */
    private void nextMorning() {
        // Rounds down to the start of the current day, adds a day and steps back 30 ticks: from
        // 13000 that is 23970, and 60 ticks carry it to 24030, just into day 1.
        overworld.setDayTime((overworld.getDayTime() / DAY + 1) * DAY - 30);
        game.tick(60);
    }

    private void reset() {
        // Sends the client's current state and graph revisions, so the request is not refused as
        // stale.
        ClientRequests.send(new Payloads.RequestReset(ClientRequests.newRequest(),
                ClientSkillState.state().orElseThrow().stateRevision(), ClientSkillState.graphRevision()));
        game.host().deliver();
    }

    private List<FallingStar> fallingStars() {
        // A box reaching 300 blocks out from the player, well past the 150 blocks within which
        // stars are expected to appear.
        return overworld.getEntitiesOfClass(FallingStar.class, dev.getBoundingBox().inflate(300));
    }
}
