package dev.dravitix.celestialskilltree;

import static org.junit.jupiter.api.Assertions.assertTrue;


import java.util.Map;

/**
 * Hidden warrior keystones, each standing alone once its discovery key is known: the shipped Diamond Heart (+4 max
 * health, an advancement), and the test pack {@value #PACK}'s Creeper Bane (+1 attack damage, a creeper kill) and
 * Star Crown (+4 max health, a worn telescope).
 */
public final class HiddenStars {
    public static final String PACK = "hiddenstars";
    public static final String HEART = "celestialskilltree:warrior/diamond_heart";
    public static final String BANE = "hiddenstars:warrior/creeper_bane";
    public static final String CROWN = "hiddenstars:warrior/star_crown";
    public static final String HEART_KEY = "minecraft:story/mine_diamond";
    public static final String BANE_KEY = "celestialskilltree:kill/minecraft/creeper";
    public static final String CROWN_KEY = "celestialskilltree:worn/celestialskilltree/telescope";
    /** The warrior class's root: +2 max health. */
    public static final String HUB = "celestialskilltree:warrior/hub";

    private HiddenStars() {}

    /**
     * Only the three keystones above have a key. Any other node given to learn has no key here.
     */
    private static final Map<String, String> KEYS = Map.of(HEART, HEART_KEY, BANE, BANE_KEY, CROWN, CROWN_KEY);

    /** An admin gives the player the warrior hub, then reveals and unlocks these keystones in order. */
    public static void learn(TestHost game, String... keystones) {
        // The hub is unlocked first, before any keystone.
        unlock(game, HUB);
        for (String keystone : keystones) {
            // A hidden keystone is revealed through its discovery key before the unlock is
            // attempted.
            game.command("/celestialskilltree discoveries reveal " + TestHost.PLAYER + " " + KEYS.get(keystone));
            unlock(game, keystone);
        }
    }

    /** The owner's unlock command, at no cost (the starting root is free, other nodes' cost is granted). */
    public static void unlock(TestHost game, String node) {
        // The hub is the free starting root, so only other nodes get grant_cost. The assert
        // message names the node that failed.
        game.command("/celestialskilltree unlock " + TestHost.PLAYER + " " + node + (node.equals(HUB) ? "" : " grant_cost"));
        assertTrue(game.state().isAllocated(node), node);
    }
}
