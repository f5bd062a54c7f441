/*
 * Flips the disabled flag of an allocated, toggleable node. rejection checks in order that the
 * node exists in the graph, is allocated and is toggleable. toggle changes state only when
 * rejection is empty.
 */
package dev.dravitix.celestialskilltree.progression;

import dev.dravitix.celestialskilltree.graph.SkillGraphSnapshot;
import dev.dravitix.celestialskilltree.graph.SkillNodeDefinition;

import java.util.Optional;

/** Node toggling. */
public final class ToggleService {
    private ToggleService() {
    }

    /** The rejection reason, or empty when the toggle would be accepted. */
    public static Optional<RejectReason> rejection(SkillGraphSnapshot graph, PlayerSkillState state,
                                                   String nodeId) {
        Optional<SkillNodeDefinition> node = graph.node(nodeId);
        if (node.isEmpty()) return Optional.of(RejectReason.UNKNOWN_NODE);
        if (!state.isAllocated(nodeId)) return Optional.of(RejectReason.NOT_ALLOCATED);
        return node.get().traits().toggleable()
                ? Optional.empty() : Optional.of(RejectReason.NOT_TOGGLEABLE);
    }

    public static Optional<RejectReason> toggle(SkillGraphSnapshot graph, PlayerSkillState state,
                                                String nodeId) {
        var rejection = rejection(graph, state, nodeId);
        if (rejection.isEmpty()) {
            state.setDisabled(nodeId, !state.isDisabled(nodeId));
            state.bumpRevision();
            // The flag is read after flipping, so the log names the new state.
            state.log((state.isDisabled(nodeId) ? "disabled " : "enabled ") + nodeId);
        }
        // The same rejection is returned whether or not the state changed, and an empty result
        // means the toggle took effect.
        return rejection;
    }
}
