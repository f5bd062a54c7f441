// Stand-in for Minecraft's ServerPlayer: only what this mod calls.
package net.minecraft.server.level;

import com.mojang.logging.LogUtils;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    /** Receives every message sent to a player; {@code overlay} marks action-bar text. */
    @FunctionalInterface
    public interface MessageListener {
        void message(ServerPlayer player, Component message, boolean overlay);
    }

    /**
     * Minecraft sends system and action-bar messages to the player's client as packets, while this
     * stub hands every message to this static listener, which by default only logs it.
     */
    private static volatile MessageListener listener = (player, message, overlay) -> LogUtils.getLogger()
            .info("[to {}] {}{}", player.getScoreboardName(), overlay ? "(action bar) " : "", message.getString());

    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name) {
        super(level, uuid, name);
        this.server = server;
    }

    /** Sets where player messages go (the host prints them, tests record them). */
    public static void setMessageListener(MessageListener newListener) {
        listener = newListener;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        listener.message(this, message, overlay);
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        sendSystemMessage(message, overlay);
    }

    public PlayerAdvancements getAdvancements() {
        return server.getPlayerList().getPlayerAdvancements(this);
    }

    public void setExperienceLevels(int level) {
        experienceLevel = level;
    }

    public void setExperiencePoints(int points) {
        float needed = getXpNeededForNextLevel();
        experienceProgress = Math.clamp(points / needed, 0.0F, (needed - 1.0F) / needed);
    }

    /**
     * This method is empty here, while Minecraft sends the sound to this player's client.
     */
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }
}
