package dev.dravitix.celestialskilltree.progression;

import java.util.Locale;

/**
 * The closed set of service rejection reasons.
 *
 * <p>Every reason maps to a lang key.</p>
 */
public enum RejectReason {
    /** Empty allocation input. */
    EMPTY_REQUEST,
    /** Too many node ids in one request. */
    REQUEST_TOO_LARGE,
    /** Node id is not in the active tree. */
    UNKNOWN_NODE,
    /** Already allocated. */
    ALREADY_ALLOCATED,
    /** Not linked to an allocated node. */
    NOT_CONNECTED,
    /** Requirements unmet. */
    REQUIREMENT_UNMET,
    /** Exclusivity conflict. */
    EXCLUSIVE_CONFLICT,
    /** Starting root required. */
    STARTING_ROOT_REQUIRED,
    /** A second starting root cannot be claimed. */
    MULTIPLE_STARTING_ROOTS,
    /** Skill points cannot cover the cost. */
    INSUFFICIENT_POINTS,
    /** Raw experience cannot cover the cost. */
    INSUFFICIENT_XP,
    /** The point limit is reached. */
    POINT_LIMIT_REACHED,
    /** Allocation is disabled by configuration. */
    PROGRESSION_DISABLED,
    /** Request stamped with a stale state revision. */
    STALE_STATE_REVISION,
    /** Request stamped with a stale graph revision. */
    STALE_GRAPH_REVISION,
    /** Duplicate request id. */
    DUPLICATE_REQUEST,
    /** Reset on an empty selection. */
    NOTHING_TO_RESET,
    /** The required reset item is absent. */
    MISSING_RESET_ITEM,
    /** Refund target is not allocated. */
    NOT_ALLOCATED,
    /** Refund target is the starting root (requires reset). */
    ROOT_NEEDS_RESET,
    /** Refunds disabled by configuration. */
    REFUND_DISABLED,
    /** Rate-limited; retry after the cool-down. */
    RATE_LIMITED,
    /** Buy/Max amount out of range. */
    INVALID_AMOUNT,
    /** Buy exceeds the safety limit; explicit override required. */
    OVER_LIMIT_NEEDS_OVERRIDE,
    /** The server could not provide a tree. */
    TREE_UNAVAILABLE,
    /** Node is undiscovered. */
    UNDISCOVERED,
    /** Node has been consumed. */
    CONSUMED,
    /** Community Mode: every point has been bought. */
    COMMUNITY_COMPLETE,
    /** Toggle target is not a toggleable node. */
    NOT_TOGGLEABLE,
    /** Action blocked. */
    BLOCKED;

    /** The lang key shown to the player. */
    public String translationKey() {
        return "error.celestialskilltree." + name().toLowerCase(Locale.ROOT);
    }
}
