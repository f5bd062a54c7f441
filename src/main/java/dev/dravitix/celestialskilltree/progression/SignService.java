package dev.dravitix.celestialskilltree.progression;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.random.RandomGenerator;

/** Sign assignment and rerolls. */
public final class SignService {
    private SignService() {
    }

    /**
     * Assign a deterministic default sign, derived from the world day and the
     * player id, when the player has none yet.
     */
    public static Optional<String> assignIfMissing(PlayerSkillState state,
                                                   List<String> sortedSignIds,
                                                   long worldDay, UUID playerId) {
        if (state.sign().isPresent() || sortedSignIds.isEmpty()) return Optional.empty();
        // The sign is the same for the same day and player. The list must be sorted so the index
        // picks the same id every time. `floorMod` keeps the index non-negative even when
        // `hashCode` is negative. For example, day 10, hash -13 and 12 signs give `floorMod(-3,
        // 12) = 9`.
        String signId = sortedSignIds.get(Math.floorMod(worldDay + playerId.hashCode(),
                sortedSignIds.size()));
        state.setSign(signId);
        state.bumpRevision();
        state.log("born under sign " + signId + " on day " + worldDay);
        return Optional.of(signId);
    }

    /** Set a sign explicitly. Allowed even with spent points. */
    public static void set(PlayerSkillState state, String signId) {
        // There is no check that `signId` is in any sign list.
        state.setSign(signId);
        state.bumpRevision();
        state.log("sign set to " + signId);
    }

    /** Reroll a random different sign; spending is untouched. */
    public static Optional<String> reroll(PlayerSkillState state, List<String> signIds,
                                          RandomGenerator random) {
        // With no current sign, every id is a candidate.
        var others = signIds.stream()
                .filter(id -> state.sign().filter(id::equals).isEmpty())
                .toList();
        // This is empty when the list is empty or contains only the current sign.
        if (others.isEmpty()) return Optional.empty();
        String signId = others.get(random.nextInt(others.size()));
        set(state, signId);
        return Optional.of(signId);
    }
}
