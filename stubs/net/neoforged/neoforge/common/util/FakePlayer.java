// Stand-in for NeoForge's FakePlayer: only what this mod calls.
package net.neoforged.neoforge.common.util;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** A server player no client drives (machines, automation). */
public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, String name) {
        // The UUID comes from the name. NeoForge's constructor takes a given profile.
        super(level.getServer(), level, UUID.nameUUIDFromBytes(("FakePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }
}
