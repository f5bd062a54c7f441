// Stand-in for Minecraft's ExperienceOrb: only what this mod calls.
package net.minecraft.world.entity;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;

public class ExperienceOrb extends Entity {
    private int value;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityType.EXPERIENCE_ORB, level);
        setPos(x, y, z);
        this.value = value;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public int getValue() {
        return value;
    }

    /** A player picks the orb up: PlayerXpEvent.PickupXp may veto, else its value becomes experience. */
    public void playerTouch(Player player) {
        if (level().isClientSide() || isRemoved()) {
            return;
        }
        if (NeoForge.EVENT_BUS.post(new PlayerXpEvent.PickupXp(player, this)).isCanceled()) {
            return;
        }
        // The whole value goes to the player at once in this stub; Minecraft also waits out the
        // player's pickup cooldown and spends part of the value repairing Mending gear first.
        if (value > 0) {
            player.giveExperiencePoints(value);
        }
        discard();
    }
}
