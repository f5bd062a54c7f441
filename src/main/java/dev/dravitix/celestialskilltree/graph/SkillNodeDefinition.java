package dev.dravitix.celestialskilltree.graph;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * One node of a tree. The component order is the order {@link GraphCodec} writes.
 *
 * @param tree           the id of the tree the node belongs to
 * @param sector         the id of its {@link Sector}
 * @param nameKey        a translation key or plain text
 * @param descriptionKey the written description, or {@code ""} to describe the effects instead
 * @param icon           a texture id
 * @param frame          the name of the frame texture
 * @param cost           the points one rank costs
 * @param maxRank        how many ranks it has; 1 when unranked
 * @param tags           the tags {@code #tag} requirements and searches match
 * @param cluster        the theme or class the node was drawn from
 * @param exclusiveGroup the id of the {@link ExclusiveGroup} it belongs to, if any
 */
public record SkillNodeDefinition(
        String id, String tree, String sector, NodeType type, Vec2 position,
        String nameKey, String descriptionKey, String icon, String frame,
        int cost, int maxRank, Requirements requirements, List<SkillEffect> effects,
        Set<String> tags, String cluster, Optional<String> exclusiveGroup, NodeTraits traits) {

    /** This node at another cost. */
    public SkillNodeDefinition withCost(int cost) {
        return new SkillNodeDefinition(this.id, this.tree, this.sector, this.type, this.position, this.nameKey,
                this.descriptionKey, this.icon, this.frame, cost, this.maxRank, this.requirements, this.effects,
                this.tags, this.cluster, this.exclusiveGroup, this.traits);
    }

    /** Whether this is a root a player can start from. */
    public boolean isRoot() {
        return this.type == NodeType.ROOT;
    }

    /** Whether the node has more than one rank. */
    public boolean ranked() {
        return this.maxRank > 1;
    }
}
