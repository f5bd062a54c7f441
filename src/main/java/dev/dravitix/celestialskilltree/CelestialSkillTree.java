/*
 * Sets up the mod when the loader builds it: registers each content registry on the mod event bus,
 * hooks network setup as a bus listener, registers the server and client config specs, then adds
 * the fluid XP wallet before optional integrations run.
 */
package dev.dravitix.celestialskilltree;

import com.mojang.logging.LogUtils;

import dev.dravitix.celestialskilltree.compat.Integrations;
import dev.dravitix.celestialskilltree.config.ClientConfig;
import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.network.NetworkSetup;
import dev.dravitix.celestialskilltree.registry.ModAttachments;
import dev.dravitix.celestialskilltree.registry.ModAttributes;
import dev.dravitix.celestialskilltree.registry.ModBlocks;
import dev.dravitix.celestialskilltree.registry.ModEntities;
import dev.dravitix.celestialskilltree.registry.ModItems;
import dev.dravitix.celestialskilltree.registry.ModSounds;
import dev.dravitix.celestialskilltree.server.FluidXpWallet;
import dev.dravitix.celestialskilltree.server.XpWallets;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;

/**
 * Mod entry point. Builds the registries and wires configs/network.
 */
@Mod(CelestialSkillTree.MODID)
public final class CelestialSkillTree {
    public static final String MODID = "celestialskilltree";
    /**
     * Shared logger that other classes can use through this public field.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The loader passes in the mod event bus and this mod's container; everything below runs once,
     * at construction.
     */
    public CelestialSkillTree(IEventBus modBus, ModContainer container) {
        // Registries
        ModAttributes.register(modBus);
        ModAttachments.register(modBus);
        ModBlocks.register(modBus);
        ModItems.register(modBus);
        ModEntities.register(modBus);
        ModSounds.register(modBus);

        // Network
        modBus.addListener(NetworkSetup::register);

        // Configs
        container.registerConfig(ModConfig.Type.SERVER, ServerConfig.SPEC);
        // SERVER and CLIENT types each take their own spec.
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);

        // Built-in liquid currency, registered before integrations.
        XpWallets.register(new FluidXpWallet());

        // Optional-mod compat.
        Integrations.register();
    }
}
