/*
 * Registers NeoForge's stock configuration screen as this mod's config screen factory, and is
 * loaded only on the client, so the mod list offers an in-game config editor.
 */
package dev.dravitix.celestialskilltree.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

@Mod(value = "celestialskilltree", dist = Dist.CLIENT)
public final class CelestialSkillTreeClient {
	public CelestialSkillTreeClient(ModContainer container) {
		container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
	}
}
