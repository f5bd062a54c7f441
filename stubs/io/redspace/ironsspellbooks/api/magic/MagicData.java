// Stand-in for Iron's Spells 'n Spellbooks' MagicData: only what this mod calls.
package io.redspace.ironsspellbooks.api.magic;

import io.redspace.ironsspellbooks.api.events.ChangeManaEvent;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;

public final class MagicData {
    private static final Map<LivingEntity, MagicData> BY_ENTITY = new WeakHashMap<>();
    private final LivingEntity owner;
    private float mana;

    private MagicData(LivingEntity owner) {
        this.owner = owner;
    }

    public static synchronized MagicData getPlayerMagicData(LivingEntity entity) {
        return BY_ENTITY.computeIfAbsent(entity, MagicData::new);
    }

    public float getMana() {
        return mana;
    }

    /** A server player's mana changes through a ChangeManaEvent, whose listeners may adjust it. */
    public void setMana(float newMana) {
        mana = owner instanceof ServerPlayer player
                ? NeoForge.EVENT_BUS.post(new ChangeManaEvent(player, mana, newMana)).getNewMana() : newMana;
    }

    public void addMana(float amount) {
        setMana(mana + amount);
    }
}
