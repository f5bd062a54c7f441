/*
 * Encodes and decodes saved player skill state with Mojang codecs. CORE maps sixteen fields, most
 * of them optional with defaults, so data with absent fields still decodes. STATE places the
 * disabled list in the same object as CORE's fields. On decode it runs restore first and then
 * withRestoredDisabled. Repaired ledgers are logged as warnings while the state is being built.
 */
package dev.dravitix.celestialskilltree.registry;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.dravitix.celestialskilltree.CelestialSkillTree;
import dev.dravitix.celestialskilltree.progression.Allocation;
import dev.dravitix.celestialskilltree.progression.PlayerSkillState;

import java.util.List;
import java.util.Optional;

/**
 * Codecs for the saved skill state. The core fields form one map codec; the disabled
 * list is layered on top and is optional.
 */
public final class StateCodecs {
    private StateCodecs() {}

    /**
     * node, paid and order are required. A missing rank decodes as 1.
     */
    public static final Codec<Allocation> ALLOCATION = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("node").forGetter(Allocation::nodeId),
            Codec.INT.optionalFieldOf("rank", 1).forGetter(Allocation::rank),
            Codec.INT.fieldOf("paid").forGetter(Allocation::paidCost),
            Codec.LONG.fieldOf("order").forGetter(Allocation::acquisitionIndex)
    ).apply(i, Allocation::new));

    /**
     * The schema field is always written as 1. The value read back is passed to restore, which
     * does not use it.
     */
    private static final MapCodec<PlayerSkillState> CORE = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.optionalFieldOf("schema", 1)
                    .forGetter(s -> 1),
            Codec.STRING.optionalFieldOf("tree", "celestialskilltree:main").forGetter(PlayerSkillState::treeId),
            Codec.STRING.optionalFieldOf("starting_root").forGetter(PlayerSkillState::startingRoot),
            ALLOCATION.listOf().optionalFieldOf("allocations", List.of()).forGetter(PlayerSkillState::orderedAllocations),
            Codec.LONG.optionalFieldOf("next_order", 0L).forGetter(PlayerSkillState::nextAcquisition),
            Codec.INT.optionalFieldOf("purchased", 0).forGetter(PlayerSkillState::purchasedPoints),
            Codec.INT.optionalFieldOf("net_granted", 0).forGetter(PlayerSkillState::netGrantedPoints),
            Codec.INT.optionalFieldOf("available", 0).forGetter(PlayerSkillState::availablePoints),
            Codec.LONG.optionalFieldOf("lifetime_spent", 0L).forGetter(PlayerSkillState::lifetimeSpent),
            Codec.LONG.optionalFieldOf("lifetime_refunded", 0L).forGetter(PlayerSkillState::lifetimeRefunded),
            Codec.LONG.optionalFieldOf("revision", 0L).forGetter(PlayerSkillState::stateRevision),
            Codec.STRING.optionalFieldOf("graph_fingerprint", "").forGetter(PlayerSkillState::reconciledFingerprint),
            Codec.STRING.listOf().optionalFieldOf("migrations", List.of()).forGetter(s -> List.copyOf(s.migrationMarkers())),
            Codec.STRING.listOf().optionalFieldOf("audit", List.of()).forGetter(PlayerSkillState::audit),
            Codec.STRING.optionalFieldOf("sign").forGetter(PlayerSkillState::sign),
            Codec.STRING.listOf().optionalFieldOf("discoveries", List.of()).forGetter(s -> List.copyOf(s.discoveries()))
    ).apply(i, StateCodecs::restore));

    /** Full state codec: the core fields plus the optional disabled list. */
    public static final Codec<PlayerSkillState> STATE = RecordCodecBuilder.create(i -> i.group(
            CORE.forGetter(s -> s),
            Codec.STRING.listOf().optionalFieldOf("disabled", List.of()).forGetter(s -> List.copyOf(s.disabled()))
    ).apply(i, PlayerSkillState::withRestoredDisabled));

    /**
     * Maps the sixteen decoded values onto PlayerSkillState.restore, turning an absent
     * starting_root into null, then attaches the sign and discoveries. If the resulting state
     * reports repairedOnLoad, a warning logs the stored purchased, granted and available counts
     * next to the repaired granted and available counts.
     */
    private static PlayerSkillState restore(int schema, String tree, Optional<String> startingRoot,
            List<Allocation> allocations, long nextOrder, int purchased, int netGranted, int available,
            long lifetimeSpent, long lifetimeRefunded, long revision, String fingerprint,
            List<String> migrations, List<String> audit, Optional<String> sign,
            List<String> discoveries) {
        PlayerSkillState restored = PlayerSkillState.restore(tree, startingRoot.orElse(null),
                allocations, nextOrder, purchased, netGranted, available, lifetimeSpent,
                lifetimeRefunded, revision, fingerprint, migrations, audit)
                .withRestoredSign(sign).withRestoredDiscoveries(discoveries);
        if (restored.repairedOnLoad()) {
            CelestialSkillTree.LOGGER.warn(
                    "Repaired an inconsistent skill point ledger (purchased {}, granted {}, available {}); now granted {}, available {}",
                    purchased, netGranted, available,
                    restored.netGrantedPoints(), restored.availablePoints());
        }
        return restored;
    }
}
