/*
 * Checks that spell and movement mods fire the tree's triggers: Iron's Spellbooks casts, mana and
 * cooldowns, Ars Nouveau cast and resolve, and ParCool moves. Each test signs the player for its
 * mod, posts that mod's events on the NeoForge bus, and compares the ordered ids in Bridges.FIRED.
 * Bridges.uninstall runs after each test.
 */
package dev.dravitix.celestialskilltree.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrex.parcool.api.action.ParCoolActionEvent;
import com.alrex.parcool.common.action.impl.Breakfall;
import com.alrex.parcool.common.action.impl.Dodge;
import com.alrex.parcool.common.action.impl.WallJump;
import com.hollingsworth.arsnouveau.api.event.SpellCastEvent;
import com.hollingsworth.arsnouveau.api.event.SpellResolveEvent;

import dev.dravitix.celestialskilltree.TestHost;
import dev.dravitix.celestialskilltree.registry.ModAttachments;
import dev.dravitix.celestialskilltree.registry.ModAttributes;

import io.redspace.ironsspellbooks.api.events.SpellCooldownAddedEvent;
import io.redspace.ironsspellbooks.api.events.SpellOnCastEvent;
import io.redspace.ironsspellbooks.api.magic.MagicData;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SpellBridgesTest {

    @AfterEach
    void uninstall() {
        Bridges.uninstall();
    }

    @Test
    void anIronsSpellFiresTheCastTriggerWhoseActionsFillManaAndEmptyManaAndSpellEchoFollow() {
        try (TestHost game = Bridges.start(1, "irons_spellbooks")) {
            Bridges.sign(game, "irons_spellbooks");
            ServerPlayer player = game.player();
            MagicData magic = MagicData.getPlayerMagicData(player);
            float health = player.getHealth();

            NeoForge.EVENT_BUS.post(new SpellOnCastEvent(player, "irons_spellbooks:fireball"));
            // One cast records on_spell_cast twice, and the mana and health checks below follow
            // from the actions those triggers run.
            assertEquals(List.of("celestialskilltree:on_spell_cast", "celestialskilltree:on_spell_cast"), Bridges.FIRED);
            assertEquals(25.0F, magic.getMana()); // restore_mana 5, and blood_for_mana 20 bought with 2 health
            assertEquals(health - 2.0F, player.getHealth());
            assertTrue(ModAttachments.state(player).discoveries().contains("celestialskilltree:spell/irons_spellbooks/fireball"));
            // At 2 health, blood_for_mana cannot be paid, so only restore_mana adds its 5: 25 + 5
            // = 30.
            player.setHealth(2.0F);
            NeoForge.EVENT_BUS.post(new SpellOnCastEvent(player, "irons_spellbooks:fireball"));
            assertEquals(30.0F, magic.getMana()); // too little health left to pay for more
            assertEquals(2.0F, player.getHealth());

            // The first set drops mana from 30 to 0 and fires on_mana_empty. The second starts at
            // 0 and fires nothing, giving 2 + 2 + 1 = 5 entries.
            magic.setMana(0.0F);
            magic.setMana(0.0F);
            assertEquals("celestialskilltree:on_mana_empty", Bridges.FIRED.getLast());
            assertEquals(5, Bridges.FIRED.size()); // only the fall from above zero empties it

            // At the default echo chance the cooldown goes ahead. Once the chance is 1.0, the Pre
            // event is cancelled, so no cooldown is added.
            assertFalse(NeoForge.EVENT_BUS.post(new SpellCooldownAddedEvent.Pre(player)).isCanceled());
            player.getAttribute(ModAttributes.SPELL_ECHO_CHANCE).setBaseValue(1.0);
            assertTrue(NeoForge.EVENT_BUS.post(new SpellCooldownAddedEvent.Pre(player)).isCanceled());
        }
    }

    @Test
    void anArsNouveauCastAndResolveFireTheirTriggers() {
        try (TestHost game = Bridges.start(2, "ars_nouveau")) {
            Bridges.sign(game, "ars_nouveau");
            // The cast is posted before the resolve, and FIRED keeps that order.
            NeoForge.EVENT_BUS.post(new SpellCastEvent(game.player()));
            NeoForge.EVENT_BUS.post(new SpellResolveEvent.Post(game.player()));
            assertEquals(List.of("celestialskilltree:on_glyph_cast", "celestialskilltree:on_spell_resolve"), Bridges.FIRED);
        }
    }

    @Test
    void parCoolMovesFireTheirTriggers() {
        try (TestHost game = Bridges.start(3, "parcool")) {
            Bridges.sign(game, "parcool");
            // The moves are posted in the order wall jump, breakfall, dodge, and FIRED keeps that
            // order. A breakfall is recorded as on_roll.
            List.of(new WallJump(), new Breakfall(), new Dodge())
                    .forEach(move -> NeoForge.EVENT_BUS.post(new ParCoolActionEvent.Start.Post(game.player(), move)));
            assertEquals(List.of("celestialskilltree:on_wall_jump", "celestialskilltree:on_roll",
                    "celestialskilltree:on_dodge"), Bridges.FIRED);
        }
    }
}
