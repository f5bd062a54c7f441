package dev.dravitix.celestialskilltree.compat.ironsspellbooks;

import dev.dravitix.celestialskilltree.compat.OptionalEvents;
import dev.dravitix.celestialskilltree.compat.Reflection;
import dev.dravitix.celestialskilltree.effects.Triggers;
import dev.dravitix.celestialskilltree.graph.SkillEffect;
import dev.dravitix.celestialskilltree.registry.ModAttributes;
import dev.dravitix.celestialskilltree.server.Discoveries;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Iron's Spells 'n Spellbooks presence: on-spell-cast and on-mana-empty
 * triggers; casting a spell discovers its node, restore_mana tops up the
 * player's mana and blood_for_mana buys it with health.
 */
public final class IronsSpellbooksCompat {
	public static final String MOD_ID = "irons_spellbooks";
	private static final String EVENTS = "io.redspace.ironsspellbooks.api.events.";
	private static final String SPELL_DISCOVERY = "celestialskilltree:spell/";
	private static final String MAGIC_DATA = "io.redspace.ironsspellbooks.api.magic.MagicData";

	private IronsSpellbooksCompat() {
	}

	public static void register() {
		Reflection.requireTypes(MAGIC_DATA);
		OptionalEvents.listen(MOD_ID, EVENTS + "SpellOnCastEvent", IronsSpellbooksCompat::onSpellCast);
		OptionalEvents.listen(MOD_ID, EVENTS + "ChangeManaEvent", IronsSpellbooksCompat::onManaChange);
		OptionalEvents.listen(MOD_ID, EVENTS + "SpellCooldownAddedEvent$Pre", IronsSpellbooksCompat::onCooldownAdded);
		Triggers.registerAction("restore_mana", (player, action) ->
				OptionalEvents.guard(MOD_ID, () -> restoreMana(player, action)));
		Triggers.registerAction("blood_for_mana", (player, action) ->
				OptionalEvents.guard(MOD_ID, () -> payManaWithBlood(player, action)));
	}

	/** Casting a spell fires the cast trigger and reveals the spell's discovery node. */
	private static void onSpellCast(PlayerEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		Triggers.fire(player, "celestialskilltree:on_spell_cast", null);
		String spell = Reflection.call(event, "getSpellId");
		Discoveries.reveal(player, SPELL_DISCOVERY + spell.replace(':', '/'));
	}

	/** The empty trigger fires when mana crosses from above zero to zero or below. */
	private static void onManaChange(PlayerEvent event) {
		boolean emptied = (float) Reflection.call(event, "getOldMana") > 0
				&& (float) Reflection.call(event, "getNewMana") <= 0;
		if (emptied && event.getEntity() instanceof ServerPlayer player) {
			Triggers.fire(player, "celestialskilltree:on_mana_empty", null);
		}
	}

	/** Spell Echo: by the attribute's chance, the cooldown is cancelled. */
	private static void onCooldownAdded(Event event) {
		boolean echoes = Reflection.call(event, "getEntity") instanceof ServerPlayer player
				&& player.getRandom().nextDouble() < player.getAttributeValue(ModAttributes.SPELL_ECHO_CHANCE);
		if (echoes) {
			((ICancellableEvent) event).setCanceled(true);
		}
	}

	/** Blood Magic: pay in health at a 10:1 exchange; without enough health, no mana. */
	private static void payManaWithBlood(ServerPlayer player, SkillEffect.Action action) {
		float price = (float) (action.amount() / 10.0);
		if (player.getHealth() > price) {
			player.setHealth(player.getHealth() - price);
			restoreMana(player, action);
		}
	}

	private static void restoreMana(ServerPlayer player, SkillEffect.Action action) {
		Object magicData = Reflection.callStatic(MAGIC_DATA, "getPlayerMagicData", player);
		Reflection.call(magicData, "addMana", (float) action.amount());
	}
}
