package dev.dravitix.celestialskilltree.registry;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/** Access to the {@code PlayerPersisted} compound inside the player's persistent data. */
public final class PersistedPlayerData {
    private PersistedPlayerData() {}

    public static CompoundTag read(Player player) {
        // NeoForge copies the "PlayerPersisted" subtree across death and respawn. When the key is
        // absent, a fresh empty compound is returned that is not stored yet.
        return player.getPersistentData().getCompound("PlayerPersisted");
    }

    /** Reads the subtree, lets {@code change} mutate it, writes it back. */
    public static void update(Player player, Consumer<CompoundTag> change) {
        CompoundTag persisted = read(player);
        change.accept(persisted);
        // The write-back is needed because a freshly created compound from read is detached from
        // the player.
        player.getPersistentData().put("PlayerPersisted", persisted);
    }
}
