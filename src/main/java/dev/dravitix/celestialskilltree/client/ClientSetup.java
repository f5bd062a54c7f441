/*
 * Registers the mod's key mappings, the falling-star entity renderer and a deferred boss-bar style
 * hook during mod loading, then on each client tick drains key presses and reports tree viewing to
 * the server. ModEvents handles one-time loading events, while GameEvents reacts to every client
 * tick and to logout. The two static fields in GameEvents hold the last reported view, so a
 * TreeViewing payload goes out only when the open flag or sector changes. Logout clears them
 * together with viewer tags and synced skill state.
 */
package dev.dravitix.celestialskilltree.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.dravitix.celestialskilltree.client.render.FallingStarRenderer;
import dev.dravitix.celestialskilltree.client.screen.SkillTreeScreen;
import dev.dravitix.celestialskilltree.compat.enhancedbossbars.EnhancedBossBarsCompat;
import dev.dravitix.celestialskilltree.compat.supplementaries.CelestialGlobe;
import dev.dravitix.celestialskilltree.network.Payloads;
import dev.dravitix.celestialskilltree.registry.ModEntities;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import org.lwjgl.glfw.GLFW;

/** Client event wiring: keybinds, the falling-star renderer, and tree-view announcements. */
public final class ClientSetup {
	public static final KeyMapping OPEN_KEY = new KeyMapping("key.celestialskilltree.open",
			KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_O, "key.categories.celestialskilltree");

	public static final KeyMapping BOON_KEY = new KeyMapping("key.celestialskilltree.boon",
			KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G, "key.categories.celestialskilltree");

	private ClientSetup() {}


	@EventBusSubscriber(modid = "celestialskilltree", value = Dist.CLIENT)
	public static final class ModEvents {
		private ModEvents() {}

		@SubscribeEvent
		public static void keys(RegisterKeyMappingsEvent event) {
			event.register(OPEN_KEY);
			event.register(BOON_KEY);
			TreeKeys.ALL.forEach(event::register);
		}

		@SubscribeEvent
		public static void loaded(FMLLoadCompleteEvent event) {
			// enqueueWork runs the registration on the main thread after parallel mod loading, not
			// on the loading worker thread.
			event.enqueueWork(EnhancedBossBarsCompat::registerStyle);
		}

		@SubscribeEvent
		public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
			event.registerEntityRenderer(ModEntities.FALLING_STAR.get(), FallingStarRenderer::new);
		}
	}


	@EventBusSubscriber(modid = "celestialskilltree", value = Dist.CLIENT)
	public static final class GameEvents {
		/** How often, in game ticks, integrations are re-checked. */
		private static final int INTEGRATION_CHECK_TICKS = 100;
		/**
		 * Last view state sent to the server; compared each tick so unchanged views send nothing.
		 */
		private static boolean viewingTree;
		/**
		 * Empty means no sector, matching what tick passes when the tree screen is not open.
		 */
		private static String viewedSectorKey = "";

		private GameEvents() {}

		@SubscribeEvent
		public static void tick(ClientTickEvent.Post event) {
			// Tell the server when this client moves in or out of the tree or changes the
			// viewed sector; sent only on change.
			Minecraft minecraft = Minecraft.getInstance();
			boolean open = minecraft.screen instanceof SkillTreeScreen;
			String sectorKey = minecraft.screen instanceof SkillTreeScreen tree ? tree.viewedSectorKey() : "";
			announceTreeView(open, sectorKey);
			// Periodically make sure the Celestial Globe integration is still registered.
			if (minecraft.level != null && minecraft.level.getGameTime() % INTEGRATION_CHECK_TICKS == 0)
				CelestialGlobe.keepRegistered();
			// Drains every queued press. After the first press opens the screen, minecraft.screen
			// is no longer null, so extra presses queued in the same tick are discarded.
			while (OPEN_KEY.consumeClick()) {
				if (minecraft.player != null && minecraft.screen == null) ClientScreens.open(false);
			}
			while (BOON_KEY.consumeClick()) {
				// Requires no open screen, so pressing the key while typing in a menu does not use
				// the boon.
				if (minecraft.player != null && minecraft.screen == null)
					ClientRequests.send(new Payloads.UseBoon());
			}
		}

		private static void announceTreeView(boolean open, String sectorKey) {
			// Example: open with sector "a" on two ticks sends once; switching to "b" sends
			// TreeViewing(true, "b"); closing sends TreeViewing(false, "").
			if (open == viewingTree && sectorKey.equals(viewedSectorKey)) return;
			viewingTree = open;
			viewedSectorKey = sectorKey;
			ClientRequests.send(new Payloads.TreeViewing(open, sectorKey));
		}

		@SubscribeEvent
		public static void loggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
			viewingTree = false;
			viewedSectorKey = "";
			ClientViewers.clear();
			// Dropping synced state means the tree screen is not ready until the next server
			// pushes arrive.
			ClientSkillState.reset();
		}
	}
}
