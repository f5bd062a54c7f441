package dev.dravitix.celestialskilltree.client;

import dev.dravitix.celestialskilltree.compat.OptionalEvents;
import dev.dravitix.celestialskilltree.compat.Reflection;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.neoforged.fml.ModList;

/**
 * Plays gestures via Player Animator when it is loaded. Without it, a vanilla arm
 * swing stands in; if the animation is not registered, nothing plays.
 */
public final class PlayerGestures {
	private static final String ANIMATOR = "playeranimator";
	private static final String ACCESS = "dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess";
	private static final String REGISTRY = "dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry";

	/** Animation layer priority used for gestures. */
	private static final int LAYER_PRIORITY = 4200;


	private PlayerGestures() {}

	/** Plays the named gesture on the given player. */
	public static void play(UUID subject, String name) {
		Minecraft minecraft = Minecraft.getInstance();
		// tryBuild gives null for a name that is not a valid resource path, such as one with
		// uppercase letters or spaces. Then nothing plays.
		ResourceLocation id = ResourceLocation.tryBuild("celestialskilltree", name);
		if (id == null || minecraft.level == null) return;
		// getPlayerByUUID yields null for a player no longer loaded nearby, so gate the
		// cast on a real match before touching animation or swing calls.
		if (!(minecraft.level.getPlayerByUUID(subject) instanceof AbstractClientPlayer player)) return;
		// All animator access goes through reflection, so this class loads even when Player
		// Animator is absent.
		if (ModList.get().isLoaded(ANIMATOR))
			OptionalEvents.guard(ANIMATOR, () -> animate(player, id));
		else
			// Without the animator, an ordinary arm swing stands in for the gesture.
			player.swing(InteractionHand.MAIN_HAND);
	}

	private static void animate(AbstractClientPlayer player, ResourceLocation id) {
		// Animations are looked up under this mod's namespace.
		Object animation = Reflection.callStatic(REGISTRY, "getAnimation", id);
		if (animation == null) return; // unregistered: play nothing
		Object layers = Reflection.callStatic(ACCESS, "getPlayerAnimLayer", player);
		// Removing the layer at this priority first makes a new gesture replace one still playing
		// instead of stacking.
		Reflection.call(layers, "removeLayer", LAYER_PRIORITY);
		Reflection.call(layers, "addAnimLayer", LAYER_PRIORITY, Reflection.call(animation, "playAnimation"));
	}
}
