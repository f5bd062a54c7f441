/*
 * Immutable description of one skill-tree node: its placement, display keys, cost and rank limit,
 * requirements, effects, tags and traits. withCost returns a copy that differs only in cost.
 * isRoot and ranked answer from the type and maxRank components alone.
 */
package dev.dravitix.celestialskilltree.graph;

import java.util.List;
import java.util.Optional;
import java.util.Set;

// The component order is the order GraphCodec writes. An empty descriptionKey describes the effects instead.
public record SkillNodeDefinition(
        String id, String tree, String sector, NodeType type, Vec2 position,
        String nameKey, String descriptionKey, String icon, String frame,
        int cost, int maxRank, Requirements requirements, List<SkillEffect> effects,
        Set<String> tags, String cluster, Optional<String> exclusiveGroup, NodeTraits traits) {

    /**
     * Passes every other component through unchanged. Adding a component to the record changes the
     * canonical constructor, so this call must be updated too or it won't compile.
     */
    public SkillNodeDefinition withCost(int cost) {
        return new SkillNodeDefinition(this.id, this.tree, this.sector, this.type, this.position, this.nameKey,
                this.descriptionKey, this.icon, this.frame, cost, this.maxRank, this.requirements, this.effects,
                this.tags, this.cluster, this.exclusiveGroup, this.traits);
    }

    public boolean isRoot() {
        return this.type == NodeType.ROOT;
    }

    public boolean ranked() {
        // A maxRank of 0 or 1 both count as unranked; for example, maxRank 3 gives true.
        return this.maxRank > 1;
    }
}
