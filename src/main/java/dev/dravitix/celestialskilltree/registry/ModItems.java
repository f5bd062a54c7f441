/*
 * Registers the mod's items in the celestialskilltree namespace through one deferred register, and
 * adds seven entries to the Tools and Utilities creative tab, three of which come from ModBlocks.
 * register must be given the mod event bus: that binds the DeferredItem handles and attaches the
 * tab listener. The handles resolve only once registration has run, so the tab listener can accept
 * them safely. The nested orb item works only on the server: it tells the client to open the
 * screen and records the use. It leaves its stack intact.
 */
package dev.dravitix.celestialskilltree.registry;

import dev.dravitix.celestialskilltree.network.Payloads;
import dev.dravitix.celestialskilltree.server.Gestures;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Item registry: the {@link OrbOfReconfiguration}, the redeemable resources
 * ({@link StarFragmentItem}, {@link FallenStarItem}, {@link LivingFragmentItem})
 * and the {@link StellarAmmoItem}.
 */
public final class ModItems {
    private ModItems() {}

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("celestialskilltree");

    /**
     * registerItem passes these properties to the OrbOfReconfiguration constructor: rare, and
     * stacks of at most 16.
     */
    public static final DeferredItem<Item> ORB_OF_RECONFIGURATION = ITEMS.registerItem(
            "orb_of_reconfiguration", OrbOfReconfiguration::new,
            new Item.Properties().stacksTo(16).rarity(Rarity.RARE));

    // --- Redeemable resources ----------------------------------------------

    /** +1 unallocated point per right-click; consumed on use. */
    public static final DeferredItem<Item> STAR_FRAGMENT = ITEMS.registerItem(
            "star_fragment", StarFragmentItem::new,
            new Item.Properties().rarity(Rarity.UNCOMMON).fireResistant());

    /**
     * Single-item stacks with epic rarity. This item is registered but is not added in creativeTab
     * below, so it does not appear in Tools and Utilities.
     */
    public static final DeferredItem<Item> FALLEN_STAR = ITEMS.registerItem(
            "fallen_star", FallenStarItem::new,
            new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant());

    /**
     * Single-item stacks, unlike STAR_FRAGMENT, which keeps the default stack size.
     */
    public static final DeferredItem<Item> LIVING_FRAGMENT = ITEMS.registerItem(
            "living_fragment", LivingFragmentItem::new,
            new Item.Properties().stacksTo(1).rarity(Rarity.RARE).fireResistant());

    /** Consumable: grants shots whose projectiles deal bonus damage. */
    public static final DeferredItem<Item> STELLAR_AMMO = ITEMS.registerItem(
            "stellar_ammo", StellarAmmoItem::new,
            new Item.Properties().rarity(Rarity.UNCOMMON).fireResistant());

    /**
     * Both hooks go on the mod bus. This must run before the registry events fire, or the deferred
     * handles stay unbound.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        modBus.addListener(ModItems::creativeTab);
    }

    private static void creativeTab(BuildCreativeModeTabContentsEvent event) {
        // Entries go only to the Tools and Utilities tab; events for every other tab key pass
        // through untouched.
        if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
            event.accept(ORB_OF_RECONFIGURATION);
            event.accept(STAR_FRAGMENT);
            event.accept(LIVING_FRAGMENT);
            event.accept(STELLAR_AMMO);
            event.accept(ModBlocks.STELLAR_CONDENSER_ITEM);
            event.accept(ModBlocks.COMMUNITY_BASIN_ITEM);
            event.accept(ModBlocks.TELESCOPE_ITEM);
        }
    }

    /**
     * On use the server tells the player's client to open the skill screen and records
     * the gesture. The orb is not consumed.
     */
    public static final class OrbOfReconfiguration extends Item {
        public OrbOfReconfiguration(Properties props) {
            super(props);
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            // Only the server instance sends the packet and records the gesture. The client
            // instance skips both but still returns success below.
            if (player instanceof ServerPlayer serverPlayer) {
                PacketDistributor.sendToPlayer(serverPlayer, new Payloads.OpenScreen(true));
                Gestures.orbUsed(serverPlayer);
            }
            // sidedSuccess hands back the unchanged stack, so the orb is never consumed. On the
            // client it yields the arm-swing result; on the server it does not.
            return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide());
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
            tooltip.add(Component.translatable("item.celestialskilltree.orb_of_reconfiguration.tooltip"));
        }

        /**
         * Always shows the enchantment glint, whatever the stack's data.
         */
        @Override
        public boolean isFoil(ItemStack stack) {
            return true;
        }
    }
}
