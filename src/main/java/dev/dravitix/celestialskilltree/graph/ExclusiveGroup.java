/*
 * Plain data record holding a group id, a name key, maxActive and the member ids.
 */
package dev.dravitix.celestialskilltree.graph;

import java.util.List;

public record ExclusiveGroup(String id, String nameKey, int maxActive, List<String> members) {}
