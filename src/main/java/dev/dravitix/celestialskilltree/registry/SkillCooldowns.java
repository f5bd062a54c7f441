package dev.dravitix.celestialskilltree.registry;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;

/**
 * Cooldown book keyed by string: each key maps to the time at which it may be used
 * again. Expired entries are pruned once the map reaches {@link #MAX_ENTRIES}.
 */
public final class SkillCooldowns {
    public static final Codec<SkillCooldowns> CODEC =
            Codec.unboundedMap(Codec.STRING, Codec.LONG).xmap(SkillCooldowns::new, c -> c.expiry);

    private static final int MAX_ENTRIES = 512;
    private final Map<String, Long> expiry;

    public SkillCooldowns() {
        this(Map.of());
    }

    private SkillCooldowns(Map<String, Long> entries) {
        this.expiry = new HashMap<>(entries);
    }

    /**
     * Attempts to use a cooldown keyed by {@code key}. Returns {@code true} and, for a
     * positive cooldown, records the next-allowed time if the key is off cooldown at
     * {@code now}; returns {@code false} if it is still cooling down, recording nothing.
     *
     * @param key           stable cooldown identifier
     * @param now           current time, in the same unit as {@code cooldownTicks}
     * @param cooldownTicks length of the cooldown, added to {@code now}
     */
    public boolean tryUse(String key, long now, int cooldownTicks) {
        Long until = expiry.get(key);
        // The check is strict, so a key is usable again exactly at its expiry. Used at 100 with a
        // cooldown of 20, it is blocked through 119 and free at 120.
        if (until != null && until > now) {
            return false;
        }
        // Pruning runs only at the cap. If every entry is still live, nothing is removed and the
        // map can exceed 512.
        if (expiry.size() >= MAX_ENTRIES) {
            expiry.values().removeIf(t -> t <= now);
        }
        // A zero or negative cooldown records nothing, yet the use still succeeds.
        if (cooldownTicks > 0) {
            expiry.put(key, now + cooldownTicks);
        }
        return true;
    }

    public void clear() {
        expiry.clear();
    }
}
