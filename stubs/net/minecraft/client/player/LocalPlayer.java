// Stand-in for Minecraft's LocalPlayer: only what this mod calls.
// Its messages go to a listener the host sets.
package net.minecraft.client.player;

import com.mojang.logging.LogUtils;
import java.util.UUID;
import java.util.function.BiConsumer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    private static volatile BiConsumer<Component, Boolean> messageListener = (message, overlay) -> LogUtils
            .getLogger().info("[client{}] {}", overlay ? " action bar" : "", message.getString());
    public final ClientPacketListener connection;

    public LocalPlayer(ClientLevel level, UUID uuid, String name, ClientPacketListener connection) {
        super(level, uuid, name);
        this.connection = connection;
    }

    /** Sets where the messages shown to this client's player go ({@code true}: the action bar). */
    public static void setMessageListener(BiConsumer<Component, Boolean> listener) {
        messageListener = listener;
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        messageListener.accept(message, overlay);
    }
}
