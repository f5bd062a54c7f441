/*
 * Gathers skill effects that come from outside the tree into one map keyed by source, first the
 * player's sign if its id resolves, then each community tier that the given community XP has
 * reached.
 */
package dev.dravitix.celestialskilltree.effects;

import dev.dravitix.celestialskilltree.data.SkillTreeManager;
import dev.dravitix.celestialskilltree.graph.SkillEffect;
import dev.dravitix.celestialskilltree.progression.PlayerSkillState;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Effects from sources outside the tree, keyed by source: `sign/<id>` for the player's sign,
 * `community/<id>` for reached community-goal tiers.
 */
public final class ExtraEffects {

    private ExtraEffects() {
    }

    public static Map<String, List<SkillEffect>> of(PlayerSkillState state, long communityXp) {
        Map<String, List<SkillEffect>> sources = new LinkedHashMap<>();
        state.sign().flatMap(SkillTreeManager::sign)
                .ifPresent(sign -> sources.put("sign/" + sign.id(), sign.effects()));
        // A tier counts as reached once the XP meets its requirement, so 500 XP reaches a tier
        // needing exactly 500. The LinkedHashMap keeps tiers in the order communityTiers() lists
        // them, after the sign entry.
        SkillTreeManager.communityTiers().stream()
                .filter(tier -> communityXp >= tier.xpRequired())
                .forEach(tier -> sources.put("community/" + tier.id(), tier.effects()));
        return sources;
    }
}
