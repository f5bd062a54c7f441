package dev.dravitix.celestialskilltree.client;

import dev.dravitix.celestialskilltree.client.screen.SkillTreeScreen;

import net.minecraft.client.Minecraft;

/**
 * Opens the skill-tree screen client-side. The screen builds its view from
 * {@link ClientSkillState}.
 */
public final class ClientScreens {
	private ClientScreens() {}

	/** Opens the screen viewing "under the real sky". */
	public static void stargaze() {
		Minecraft.getInstance().setScreen(SkillTreeScreen.underTheRealSky());
	}

	/**
	 * Opens the skill tree. {@code resetMode} pops the reset panel on top.
	 */
	public static void open(boolean resetMode) {
		Minecraft minecraft = Minecraft.getInstance();
		SkillTreeScreen screen = new SkillTreeScreen();
		// setScreen initialises the screen first, so the reset panel is opened on top of a fully
		// built screen rather than being wiped by init.
		minecraft.setScreen(screen);
		if (resetMode) screen.openResetPanel();
	}
}
