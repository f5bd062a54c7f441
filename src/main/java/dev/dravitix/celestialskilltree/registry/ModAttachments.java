/*
 * Registers the player's data attachments on one deferred register and gives typed accessors for
 * the skill state and the cooldowns. Each type pairs a factory for its default value with a codec
 * for saving. Boss kills are saved as a string list and rebuilt into a HashSet, and stolen nodes
 * are saved as a string-to-long map.
 */
package dev.dravitix.celestialskilltree.registry;

import com.mojang.serialization.Codec;

import dev.dravitix.celestialskilltree.progression.PlayerSkillState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Зарегистрированные типы {@link AttachmentType AttachmentTypes} игрока.
 *
 * <p>Состояние навыков ({@link PlayerSkillState}) при смерти не копируется; кулдауны,
 * убитые боссы и украденные узлы копируются ({@code copyOnDeath()}).
 */
public final class ModAttachments {
    /**
     * Every attachment type is registered under the "celestialskilltree" namespace.
     */
    public static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "celestialskilltree");

    /** Состояние навыков игрока. */
    public static final Supplier<AttachmentType<PlayerSkillState>> SKILLS = TYPES.register(
            "skills",
            () -> AttachmentType.builder(PlayerSkillState::new)
                    .serialize(StateCodecs.STATE)
                    .build());

    /** Кулдауны навыков. */
    public static final Supplier<AttachmentType<SkillCooldowns>> COOLDOWNS = TYPES.register(
            "cooldowns",
            () -> AttachmentType.builder(SkillCooldowns::new)
                    .serialize(SkillCooldowns.CODEC)
                    .copyOnDeath()
                    .build());

    /** Учтённые убийства боссов (хранятся списком строк). */
    public static final Supplier<AttachmentType<Set<String>>> BOSS_KILLS = TYPES.register(
            "boss_kills",
            () -> AttachmentType.<Set<String>>builder(HashSet::new)
                    .serialize(Codec.STRING.listOf().<Set<String>>xmap(HashSet::new, ArrayList::new))
                    .copyOnDeath()
                    .build());

    /** Украденные узлы: строковый ключ → значение {@code long}. */
    public static final Supplier<AttachmentType<Map<String, Long>>> STOLEN_NODES = TYPES.register(
            "stolen_nodes",
            () -> AttachmentType.<Map<String, Long>>builder(HashMap::new)
                    .serialize(Codec.unboundedMap(Codec.STRING, Codec.LONG)
                            .<Map<String, Long>>xmap(HashMap::new, Map::copyOf))
                    .copyOnDeath()
                    .build());

    private ModAttachments() {}

    /**
     * Must be called with the mod event bus; otherwise the types are never registered and the
     * suppliers below cannot resolve.
     */
    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
    }

    /**
     * `getData` creates the default PlayerSkillState through the builder's factory when the player
     * has none yet. Callers therefore always get a live object that they can mutate in place.
     */
    public static PlayerSkillState state(Player player) {
        return player.getData(SKILLS);
    }

    /**
     * Replaces the whole state object; mutations made through an earlier `state` reference no
     * longer affect the player afterwards.
     */
    public static void setState(Player player, PlayerSkillState state) {
        player.setData(SKILLS, state);
    }

    /**
     * Works like `state`: when the player has no cooldowns attachment yet, a fresh SkillCooldowns
     * is created.
     */
    public static SkillCooldowns cooldowns(Player player) {
        return player.getData(COOLDOWNS);
    }
}
