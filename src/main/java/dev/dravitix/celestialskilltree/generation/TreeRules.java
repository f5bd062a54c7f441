package dev.dravitix.celestialskilltree.generation;

/**
 * The rules the tree is drawn by.
 *
 * <p>
 * Nothing here names a source: the tree knows skills and themes, not the mods
 * behind them, so the rules stay about skill counts, themes and the like.
 */
public record TreeRules(
        /** How many skills a class takes when its definition names no count of its own. */
        int nodesPerClass,
        /** The most classes on the wheel. */
        int maxClasses,
        /** The fewest themes a skill needs to earn a class of its own. */
        int minThemesForOwnClass,
        /** The most copies of the same skill a class fills in. */
        int maxCopiesPerSkill,
        /** True: a new world seed reshuffles the tree. False: the tree is identical in every world, whatever the seed. */
        boolean varyBySeed,
        /** Whether paired classes are joined by portals. */
        boolean portals) {

    /**
     * These are the allowed bounds for the record's fields. The record itself does not check them.
     */
    public static final int MIN_NODES_PER_CLASS = 12;
    public static final int MAX_NODES_PER_CLASS = 130;
    public static final int DEFAULT_NODES_PER_CLASS = 100;
    public static final int MAX_CLASSES = 16;
    public static final int MAX_THEMES_FOR_OWN_CLASS = 32;
    public static final int MAX_COPIES_PER_SKILL = 20;

    /**
     * Defaults: 100 skills per class, at most 10 classes, 4 themes for a class of its own, 5
     * copies per skill, seed variation on, portals on.
     */
    public static final TreeRules DEFAULT = new TreeRules(
            DEFAULT_NODES_PER_CLASS, 10, 4, 5, true, true);
}
