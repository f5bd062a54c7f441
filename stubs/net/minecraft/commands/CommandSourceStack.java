// Stand-in for Minecraft's CommandSourceStack: only what this mod and the host call.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    /** Receives every message a command sends back to its source. */
    @FunctionalInterface
    public interface Listener {
        void message(CommandSourceStack source, Component message, boolean failure);
    }

    private static volatile Listener listener = (source, message, failure) -> LogUtils.getLogger()
            .info("[{}] {}{}", source.textName, failure ? "failure: " : "", message.getString());

    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final Entity entity;
    private final int permissionLevel;
    private final String textName;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Entity entity,
            int permissionLevel, String textName) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
    }

    /** Sets where command feedback goes (the host prints it, tests record it). */
    public static void setListener(Listener newListener) {
        listener = newListener;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /**
     * allowLogging is ignored and every message goes to the listener; Minecraft's stack can also
     * broadcast it to operators and sends nothing back to a silent source.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        listener.message(this, message.get(), false);
    }

    public void sendFailure(Component message) {
        listener.message(this, message, true);
    }
}
