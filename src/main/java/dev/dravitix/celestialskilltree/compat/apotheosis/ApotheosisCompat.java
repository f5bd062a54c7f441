package dev.dravitix.celestialskilltree.compat.apotheosis;

import dev.dravitix.celestialskilltree.compat.OptionalEvents;
import dev.dravitix.celestialskilltree.compat.Reflection;
import dev.dravitix.celestialskilltree.effects.BorrowedNodes;
import dev.dravitix.celestialskilltree.effects.EliteMobs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Apotheosis integration: keystone affixes on a player's equipment lend the matching nodes,
 * and Apotheosis bosses count as rivals. {@code Reflection.requireTypes} fails setup if the
 * {@code AffixHelper} type this bridge reflects into is missing.
 * The player's equipment is walked with {@code LivingEntity#getItemBySlot}; nothing here
 * passes a whole {@code Player} into Apotheosis.
 */
public final class ApotheosisCompat {

    public static final String MOD_ID = "apotheosis";

    private static final String AFFIX_HELPER = "dev.shadowsoffire.apotheosis.affix.AffixHelper";
    private static final String KEYSTONE_FOLDER = "keystone/";
    private static final String BOSS_KEY = "apoth.boss";

    private ApotheosisCompat() {
    }

    public static void register() {
        Reflection.requireTypes(AFFIX_HELPER);
        // A mob is a rival when its persistent data holds the boss key.
        EliteMobs.registerRival(m -> m.getPersistentData().contains(BOSS_KEY));
        // If the lookup fails, List.of() is returned, so a failure lends no nodes.
        BorrowedNodes.registerLender(player -> OptionalEvents.guarded(MOD_ID, List.of(), () -> keystonesOnEquipment(player)));
    }

    private static Collection<String> keystonesOnEquipment(Player player) {
        List<String> keystones = new ArrayList<>();
        // Every slot is walked, hands included. Empty stacks are skipped, so getAffixes is only
        // called on real items.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = player.getItemBySlot(slot);
            if (!stack.isEmpty()) {
                keystones.addAll(keystonesOf(stack));
            }
        }
        return keystones;
    }

    @SuppressWarnings("unchecked")
    private static List<String> keystonesOf(ItemStack stack) {
        Map<?, ?> affixes = (Map<?, ?>) Reflection.callStatic(AFFIX_HELPER, "getAffixes", stack);
        // Each affix key is a holder whose id is read through getId. Only ids whose path starts
        // with "keystone/" count, and that prefix is cut off. For example, "ns:keystone/focus"
        // lends "ns:focus".
        return affixes.keySet().stream()
                .map(holder -> (ResourceLocation) Reflection.call(holder, "getId"))
                .filter(id -> id.getPath().startsWith(KEYSTONE_FOLDER))
                .map(id -> id.getNamespace() + ':' + id.getPath().substring(KEYSTONE_FOLDER.length()))
                .toList();
    }
}
