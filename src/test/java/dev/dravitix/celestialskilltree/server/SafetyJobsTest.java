/*
 * Checks what a build keeps through death and what a changed tree costs it. One test learns a
 * node, adds points and dies twice, once with keepOnDeath as the host starts it and once after
 * switching it off, comparing allocations, points, sign, max health and the client copy each time.
 * The other learns two nodes, reloads data with an extra pack that drops the crown node, and
 * checks the refund, the ledger, health and the fingerprint. It then keeps the saved world, breaks
 * the stored point count and starts a second host on it to see the repair on load.
 */
package dev.dravitix.celestialskilltree.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dravitix.celestialskilltree.HiddenStars;
import dev.dravitix.celestialskilltree.TestHost;
import dev.dravitix.celestialskilltree.client.ClientSkillState;
import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.data.SkillTreeManager;
import dev.dravitix.celestialskilltree.progression.PlayerSkillState;
import dev.dravitix.celestialskilltree.registry.ModAttachments;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Job 32: keepOnDeath, and a changed tree reconciled with refunds. */
class SafetyJobsTest {

    /**
     * The damage is far above any health the tests reach, so the player surely dies; callers read
     * state from the returned respawned player, not the one that died.
     */
    private static ServerPlayer dieAndRespawn(TestHost game) {
        game.player().hurt(game.player().damageSources().generic(), 1000.0F);
        return game.host().respawn(game.player());
    }

    @Test
    void theBuildSurvivesDeathOnlyWhileKeepOnDeathIsOn() {
        try (TestHost game = TestHost.start(32, HiddenStars.PACK)) {
            HiddenStars.learn(game, HiddenStars.CROWN);
            game.command("/celestialskilltree points add Dev 5");
            // The state is captured before death so the respawned player's copy can be compared
            // field by field.
            PlayerSkillState before = game.state();

            ServerPlayer kept = dieAndRespawn(game);
            assertEquals(before.orderedAllocations(), ModAttachments.state(kept).orderedAllocations());
            assertEquals(5, ModAttachments.state(kept).availablePoints());
            assertEquals(before.sign(), ModAttachments.state(kept).sign());
            // The kept build still raises max health to 26, while the wiped player below is back
            // at 20.
            assertEquals(26.0, kept.getMaxHealth(), 1e-6);
            // The client copy is refreshed on respawn and still lists the two allocations.
            assertEquals(2, ClientSkillState.state().orElseThrow().allocations().size());

            // With the setting off, the next death wipes allocations and available points alike.
            ServerConfig.KEEP_ON_DEATH.set(false);
            ServerPlayer fresh = dieAndRespawn(game);
            assertTrue(ModAttachments.state(fresh).allocations().isEmpty());
            assertEquals(0, ModAttachments.state(fresh).availablePoints());
            assertEquals(20.0, fresh.getMaxHealth(), 1e-6);
            assertTrue(ClientSkillState.state().orElseThrow().allocations().isEmpty());
        }
    }

    @Test
    void aTreeChangedUnderABuildRefundsTheNodesItLostAndABrokenSavedLedgerIsRepaired(@TempDir Path pack) throws Exception {
        Host.World world;
        try (TestHost game = TestHost.start(33, HiddenStars.PACK)) {
            HiddenStars.learn(game, HiddenStars.CROWN, HiddenStars.BANE);
            game.command("/celestialskilltree points add Dev 4");
            String fingerprint = SkillTreeManager.graph().orElseThrow().fingerprint();

            // A data pack now leaves Star Crown out (its mod is missing); /reload re-syncs every player.
            Path crown = pack.resolve("data/hiddenstars/skill_keystones/warrior/star_crown.json");
            Files.createDirectories(crown.getParent());
            Files.writeString(crown, "{\"requires_mods\": [\"absent_mod\"]}");
            game.host().reload(TestHost.pack(HiddenStars.PACK), pack);
            assertFalse(SkillTreeManager.graph().orElseThrow().contains(HiddenStars.CROWN));
            PlayerSkillState state = game.state();
            assertEquals(List.of(HiddenStars.HUB, HiddenStars.BANE), List.copyOf(state.allocations().keySet()));
            // The 4 points added before the reload plus 3 refunded for the lost crown node give 7.
            assertEquals(4 + 3, state.availablePoints());
            assertTrue(state.ledgerHolds());
            // Max health is recomputed from the remaining allocations at once, without a respawn.
            assertEquals(22.0, game.player().getMaxHealth(), 1e-6);
            assertEquals(state.allocations().keySet(), ClientSkillState.state().orElseThrow().allocations().keySet());
            // Reconciling records the new graph's fingerprint, so it no longer equals the one read
            // before the reload.
            assertFalse(fingerprint.equals(state.reconciledFingerprint()));
            // The world outlives the host so its saved player data can be edited and loaded again.
            world = game.host().world;
        }

        // A save whose ledger no longer balances is repaired when the player's data loads.
        CompoundTag saved = world.players.values().iterator().next()
                .getCompound("neoforge:attachments").getCompound("celestialskilltree:skills");
        // A count of -40 cannot balance against the allocations, so loading has to repair it.
        saved.putInt("available", -40);
        try (Host again = Host.start(world, TestHost.PLAYER)) {
            PlayerSkillState repaired = ModAttachments.state(again.player());
            // The repaired count is 0 while the bane allocation is kept, and the state reports
            // that it was repaired on load.
            assertEquals(0, repaired.availablePoints());
            assertTrue(repaired.ledgerHolds() && repaired.repairedOnLoad());
            assertTrue(repaired.isAllocated(HiddenStars.BANE));
        }
    }
}
