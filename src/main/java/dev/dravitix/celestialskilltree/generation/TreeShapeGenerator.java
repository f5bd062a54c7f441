package dev.dravitix.celestialskilltree.generation;

import dev.dravitix.celestialskilltree.generation.TreeShape.Link;
import dev.dravitix.celestialskilltree.generation.TreeShape.LinkKind;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/**
 * Draws the tree's skeleton from a {@link ShapeRequest}.
 *
 * <p>
 * The wheel is divided into one wedge per class, laid out by {@link Wheel}.
 * Everything is deterministic geometry, no randomness at all. In each wedge,
 * from the hub outwards: a trunk whose last slot is the keystone stem, ribs
 * branching off the trunk to both sides ring by ring, the keystone crown
 * fanned out around the stem, and a portal off to the side where the class is
 * paired.
 */
public final class TreeShapeGenerator {

    /** The most keystones a class's crown holds. */
    public static final int MAX_KEYSTONES = 100;
    /** How many keystones stand in the first crown row. */
    private static final int FIRST_ROW_KEYSTONES = 3;
    /** How far from the stem the second crown row stands. */
    private static final double SECOND_ROW_KEYSTONE_DISTANCE = 250.0;
    /** The lanes of the second crown row, in the order they are filled. */
    private static final double[] SECOND_ROW_KEYSTONE_DEGREES = {-20, 20, -60, 60, -80, 80};
    /** The slots the hub itself occupies. */
    private static final int HUB_SLOTS = 1;
    /** The slots spent on the stem the crown stands on. */
    private static final int CROWN_STEM_SLOTS = 1;
    /** How far from the stem the first crown row stands. */
    private static final double KEYSTONE_DISTANCE = 130.0;
    /** The angle between neighbouring keystones of the first crown row. */
    private static final double KEYSTONE_SPREAD_DEGREES = 40;
    /** How much further out every further keystone row sits. */
    private static final double OUTER_ROW_DISTANCE_STEP = 120.0;
    /** The arc length between neighbouring keystones of an outer row. */
    private static final double OUTER_ROW_SPACING = 100.0;
    /** The widest an outer row may spread to either side of the class axis. */
    private static final double OUTER_ROW_HALF_ARC_DEGREES = 85.0;
    /** How far out of phase every outer row is with the one before it, as a fraction of the stagger range. */
    private static final double OUTER_ROW_STAGGER = 0.146;
    /** Free gap kept to the neighbouring wedge. */
    private static final double NEIGHBOUR_CLEARANCE = 45.0;
    /** The smallest stagger of an outer row, in steps. */
    private static final double MIN_STAGGER = 0.15;
    /** The range the stagger of the outer rows swings across, in steps. */
    private static final double STAGGER_RANGE = 0.2;
    /** Where the portal sits, off to the side of the class. */
    private static final double PORTAL_ARC_OFFSET = 110.0;
    /** How many trunk steps past its anchor the portal stands. */
    private static final double PORTAL_TRUNK_OFFSET = 1.5;

    /**
     * A ring: trunk slots plus {@code slotsPerSide} nodes on either rib.
     */
    private record RingPlan(int ring, int slotsPerSide, boolean reachesBoundary) {}

    /** Where a keystone stands, relative to the stem and the class axis. */
    private record CrownSpot(double distance, double degrees) {}

    /** Two classes joined by a portal. */
    record PortalPair(int first, int second) {
        boolean joins(int classIndex) {
            return first == classIndex || second == classIndex;
        }
    }

    private TreeShapeGenerator() {}

    /**
     * Builds every class of the request, then links neighbouring classes and
     * portal pairs.
     */
    public static TreeShape generate(ShapeRequest request) {

        Wheel wheel = new Wheel(request.classes().size());
        List<ClassShape> classes = new ArrayList<>();
        List<Link> links = new ArrayList<>();

        // Portal pairing depends only on the class count, so the same count always gives the same
        // pairs.
        List<PortalPair> portalPairs = request.portals() ? portalPairs(wheel.classCount()) : List.of();

        for (int index = 0; index < request.classes().size(); index++) {
            int classIndex = index;
            // This is how many pairs name this class. Only the class at half the count can appear
            // in two pairs, so a class never gets more than two portals.
            int portals = (int) portalPairs.stream()
                    .filter(pair -> pair.joins(classIndex))
                    .count();
            classes.add(buildClass(wheel, index, request.classes().get(index), portals, links));
        }

        linkNeighbours(classes, links);
        linkPortals(classes, portalPairs, links);
        return new TreeShape(List.copyOf(classes), List.copyOf(links));
    }

    /**
     * Which classes are joined by a portal: every class with the one across the
     * wheel. An odd class count leaves the last class without a partner, so it
     * is paired with the class at half the count.
     */
    static List<PortalPair> portalPairs(int classCount) {
        // For 5 classes, half is 2 and the pairs are (0,2), (1,3) and then (4,2). For 1 class no
        // pair is made.
        int half = classCount / 2;
        List<PortalPair> pairs = new ArrayList<>();
        for (int index = 0; index < half; index++) {
            pairs.add(new PortalPair(index, index + half));
        }
        boolean oneClassLeftOver = classCount > 1 && classCount % 2 == 1;
        if (oneClassLeftOver) {
            pairs.add(new PortalPair(classCount - 1, half));
        }
        return pairs;
    }

    /**
     * Splits what the budget leaves after hub, stem and keystones into rings,
     * from the hub outwards, each as wide as its ribs have room for, until a
     * ring would get fewer than the fewest rib slots.
     */
    private static List<RingPlan> planRings(Wheel wheel, ShapeRequest.ClassBudget budget) {
        // For example, a budget of 100 with 3 keystones leaves 100 - 1 - 1 - 3 = 95 for the rings.
        int afterHubAndCrown = budget.skills() - HUB_SLOTS - CROWN_STEM_SLOTS - keystoneCount(budget);
        List<RingPlan> rings = new ArrayList<>();
        int ring = 1;
        while (true) {
            int capacity = wheel.ribCapacity(ring);
            // Three slots go to the trunk, and the rest is split evenly between the two ribs with
            // integer division. For example, 95 leaves (95 - 3) / 2 = 46 per side before the
            // capacity cap.
            int slotsPerSide = Math.min(capacity, (afterHubAndCrown - Wheel.TRUNK_SLOTS_PER_RING) / 2);
            // A leftover too small for two ribs of MIN_RIB_SLOTS is dropped and never placed.
            if (slotsPerSide < Wheel.MIN_RIB_SLOTS) {
                return rings;
            }
            // A rib reaches the wedge boundary only when the wedge's room, not the budget, limited
            // it. Neighbour bridges look for exactly that flag.
            rings.add(new RingPlan(ring, slotsPerSide, slotsPerSide == capacity));
            afterHubAndCrown -= Wheel.TRUNK_SLOTS_PER_RING + 2 * slotsPerSide;
            ring++;
        }
    }

    /** The keystones a class gets: those it holds, up to the crown's limit and what the budget leaves. */
    private static int keystoneCount(ShapeRequest.ClassBudget budget) {
        // Budgets below 2 make this negative; the max(0, …) below then gives no keystones.
        int fitsTheBudget = budget.skills() - HUB_SLOTS - CROWN_STEM_SLOTS;  //All but the hub and a stem to stand on
        return Math.max(0, Math.min(MAX_KEYSTONES, Math.min(budget.keystones(), fitsTheBudget)));
    }

    private static ClassShape buildClass(Wheel wheel, int index, ShapeRequest.ClassBudget budget, int portalCount, List<Link> links) {

        List<RingPlan> rings = planRings(wheel, budget);

        Slot hub = new Slot(index + "/hub", SlotKind.HUB, wheel.point(index, wheel.hubRadius(), 0.0));
        List<Slot> trunk = buildTrunk(wheel, index, hub, rings.size(), links);

        List<Rib> ribs = new ArrayList<>();
        for (RingPlan plan : rings) {
            // Ring n anchors on the last of its three trunk slots. For ring 1 that is index 2,
            // trunk_3.
            Slot anchor = trunk.get(plan.ring() * Wheel.TRUNK_SLOTS_PER_RING - 1);  //Ring anchor
            for (Rib.Side side : Rib.Side.values()) {
                ribs.add(buildRib(wheel, index, plan, side, anchor, links));
            }
        }

        // The last trunk slot is always the stem. With no rings the trunk is just that one slot.
        List<Slot> keystones = buildKeystones(wheel, index, trunk.get(trunk.size() - 1), keystoneCount(budget), links);

        List<Slot> portals = new ArrayList<>();
        for (int number = 0; number < portalCount; number++) {
            portals.add(buildPortal(wheel, index, trunk, rings.size(), number, links));
        }

        return new ClassShape(index, hub, List.copyOf(trunk), List.copyOf(ribs), List.copyOf(keystones), List.copyOf(portals));
    }

    /**
     * Builds the trunk outwards from the hub: the trunk slots of every ring and
     * one more for the crown's stem.
     */
    private static List<Slot> buildTrunk(Wheel wheel, int index, Slot hub, int ringCount, List<Link> links) {
        List<Slot> trunk = new ArrayList<>();
        Slot previous = hub;
        // For example, 4 rings give 4 * 3 + 1 = 13 trunk slots.
        int length = ringCount * Wheel.TRUNK_SLOTS_PER_RING + 1;  //The last slot is the crown's stem
        for (int position = 1; position <= length; position++) {
            Slot slot = new Slot(index + "/trunk_" + position, SlotKind.TRUNK,
                    wheel.point(index, wheel.trunkRadius(position), 0.0));
            links.add(new Link(previous.key(), slot.key(), LinkKind.PATH));
            trunk.add(slot);
            previous = slot;
        }
        return trunk;
    }

    private static Rib buildRib(Wheel wheel, int index, RingPlan plan, Rib.Side side, Slot anchor, List<Link> links) {
        List<Slot> slots = new ArrayList<>();
        Slot previous = anchor;
        for (int position = 1; position <= plan.slotsPerSide(); position++) {
            // The outermost rib slot is marked RIB_END; neighbour bridges attach at a rib's tip.
            SlotKind kind = position == plan.slotsPerSide() ? SlotKind.RIB_END : SlotKind.RIB;
            String key = index + "/rib_" + plan.ring() + side.label() + "_" + position;
            // The arc is a length along the ring circle, signed by side, so slot n sits n * 80
            // units off the axis.
            double arc = side.direction() * position * Wheel.RIB_STEP;
            Slot slot = new Slot(key, kind, wheel.point(index, wheel.ringRadius(plan.ring()), arc));
            links.add(new Link(previous.key(), slot.key(), LinkKind.PATH));
            slots.add(slot);
            previous = slot;
        }
        return new Rib(plan.ring(), side, List.copyOf(slots), plan.reachesBoundary());
    }

    /**
     * The crown: every keystone linked straight to the stem, standing in rows
     * that grow outwards.
     */
    private static List<Slot> buildKeystones(Wheel wheel, int index, Slot stem, int count, List<Link> links) {
        List<Slot> keystones = new ArrayList<>();
        List<CrownSpot> spots = crownSpots(wheel, stem, count);
        for (int position = 0; position < count; position++) {
            CrownSpot spot = spots.get(position);
            Slot slot = new Slot(index + "/keystone_" + (position + 1), SlotKind.KEYSTONE,
                    wheel.fanned(stem.position(), index, spot.distance(), spot.degrees()));
            links.add(new Link(stem.key(), slot.key(), LinkKind.PATH));
            keystones.add(slot);
        }
        return keystones;
    }

    /**
     * Where the crown stands: a first row of up to three keystones centred on
     * the axis, then the fixed lanes of the second row, then as many outer rows
     * as the rest takes.
     */
    private static List<CrownSpot> crownSpots(Wheel wheel, Slot stem, int count) {
        List<CrownSpot> spots = new ArrayList<>();
        int firstRow = Math.min(count, FIRST_ROW_KEYSTONES);
        for (int position = 0; position < firstRow; position++) {
            // The first row is centred on the axis: 1 keystone at 0°, 2 at ±20°, 3 at -40°, 0° and
            // 40°.
            spots.add(new CrownSpot(KEYSTONE_DISTANCE, (position - (firstRow - 1) / 2.0) * KEYSTONE_SPREAD_DEGREES));
        }

        // At most six keystones sit in the second row, in the listed lane order, all at distance
        // 250.
        for (int position = 0; position < SECOND_ROW_KEYSTONE_DEGREES.length && spots.size() < count; position++) {
            spots.add(new CrownSpot(SECOND_ROW_KEYSTONE_DISTANCE, SECOND_ROW_KEYSTONE_DEGREES[position]));
        }

        //Every further row stands one step further out than the one before.
        double distance = SECOND_ROW_KEYSTONE_DISTANCE;
        int row = 0;
        while (spots.size() < count) {
            distance += OUTER_ROW_DISTANCE_STEP;
            List<CrownSpot> cells = outerRow(wheel, stem, distance, row);
            // The last row is usually partial. outerRow sorts centre-first, so the keystones take
            // the spots closest to the axis.
            spots.addAll(cells.subList(0, Math.min(count - spots.size(), cells.size())));
            row++;
        }
        return spots;
    }

    /**
     * One outer row: as many evenly spaced spots as fit within the widest
     * angle, shifted by a stagger that changes from row to row, centre spots
     * first.
     */
    private static List<CrownSpot> outerRow(Wheel wheel, Slot stem, double distance, int row) {
        // The fixed arc spacing becomes an angle at this distance. At 370: 100 / 370 rad ≈ 15.5°.
        double stepDegrees = Math.toDegrees(OUTER_ROW_SPACING / distance);

        // At least one spot per row, so the loop in crownSpots always makes progress and cannot
        // spin forever.
        int capacity = Math.max(1, (int) (2 * widestAngle(wheel, stem, distance) / stepDegrees));
        // The stagger stays between 0.15 and 0.35 of a step. Row 0 is shifted by 0.15 steps, row 1
        // by 0.15 + 0.2 * 0.146 ≈ 0.179 steps.
        double stagger = (MIN_STAGGER + STAGGER_RANGE * ((row * OUTER_ROW_STAGGER) % 1.0)) * stepDegrees;

        List<CrownSpot> cells = new ArrayList<>();
        for (int cell = 0; cell < capacity; cell++ ) {
            cells.add(new CrownSpot(distance, (cell - (capacity - 1) / 2.0) * stepDegrees + stagger));
        }

        //Centre spots are filled first.
        cells.sort(Comparator.comparingDouble(candidate -> Math.abs(candidate.degrees())));
        return cells;

    }
    /**
     * How far to either side of the axis an outer row may spread at this
     * distance from the stem, keeping clear of the neighbouring wedges and
     * never beyond the outer row's limit.
     */
    private static double widestAngle(Wheel wheel, Slot stem, double distance) {
        // With a single class there is no neighbouring wedge to keep clear of.
        if (wheel.classCount() < 2) return OUTER_ROW_HALF_ARC_DEGREES;
        double half = wheel.halfAngle();
        double stemRadius = Math.hypot(stem.position().x(), stem.position().y());
        // The room is capped at 1 so asin stays defined. It cannot fall below -1, because the 45
        // clearance is smaller than the first outer distance of 370.
        double room = Math.min(1.0, (stemRadius * Math.sin(half) - NEIGHBOUR_CLEARANCE) / distance);
        return Math.min(OUTER_ROW_HALF_ARC_DEGREES, Math.toDegrees(half + Math.asin(room)));
    }

    //The portal hangs off the trunk about halfway out, to the side of the class.
    private static Slot buildPortal(Wheel wheel, int index, List<Slot> trunk, int ringCount, int number, List<Link> links) {
        // Integer division puts the anchor at the last slot before the middle ring. For 5 rings: 5
        // / 2 * 3 = 6, which is trunk_7. With no rings it is the stem.
        int trunkSlotsBefore = ringCount / 2 * Wheel.TRUNK_SLOTS_PER_RING;
        // The anchor is trunkSlotsBefore + 1 steps out, so the portal stands half a trunk step
        // beyond it.
        double radius = wheel.trunkRadius(0) + (trunkSlotsBefore + PORTAL_TRUNK_OFFSET) * Wheel.TRUNK_STEP;
        Rib.Side side = number == 0 ? Rib.Side.CLOCKWISE : Rib.Side.COUNTER_CLOCKWISE;  //Second portal goes to the other side
        // Keys are "portal" and "portal_2". linkPortals hands them out in that order.
        String key = index + "/portal" + (number == 0 ? "" : "_" + (number + 1));
        Slot portal = new Slot(key, SlotKind.PORTAL, wheel.point(index, radius, side.direction() * PORTAL_ARC_OFFSET));
        links.add(new Link(trunk.get(trunkSlotsBefore).key(), portal.key(), LinkKind.PATH));
        return portal;
    }

    /**
     * Wires the classes together in a circle: every class to the next, through
     * the tips of facing ribs where they both reach the boundary.
     */
    private static void linkNeighbours(List<ClassShape> classes, List<Link> links) {
        for (int index = 0; index < classes.size(); index++) {
            ClassShape current = classes.get(index);
            ClassShape next = classes.get((index + 1) % classes.size());
            // A lone class closes its wheel onto itself, so that link is an ordinary PATH, not a
            // BRIDGE.
            boolean alone = current == next;                            // one class in total, it closes on itself
            // With two classes the second pass may still add a boundary bridge, but it never adds
            // a fallback link.
            boolean secondPassOverTheSamePair = classes.size() == 2 && index == 1;   // the same pair, back the other way
            boolean bridged = linkInnermostFacingRibs(current, next,
                    alone ? LinkKind.PATH : LinkKind.BRIDGE,
                    true, links);
            // When no facing ribs meet at the boundary, the classes are still
            // joined some other way, so no class is left without a neighbour.
            if (!bridged && !alone && !secondPassOverTheSamePair) {
                linkWithoutSharedBoundary(current, next, links);
            }
        }
    }

    /**
     * Links the tip of the innermost clockwise rib of one class to the tip of
     * the facing counter-clockwise rib of the same ring in the next class,
     * optionally only where both reach the boundary.
     */
    private static boolean linkInnermostFacingRibs(ClassShape current, ClassShape next, LinkKind kind, boolean onlyAtBoundary, List<Link> links) {
        // Ribs are listed ring by ring from the hub, so the first match is the innermost facing
        // pair.
        for (Rib rib : current.ribs()) {
            Optional<Rib> facing = next.rib(rib.ring(), Rib.Side.COUNTER_CLOCKWISE);
            boolean meets = rib.side() == Rib.Side.CLOCKWISE
                    && facing.isPresent()
                    && (!onlyAtBoundary || (rib.reachesBoundary() && facing.get().reachesBoundary()));
            if (meets) {
                links.add(new Link(rib.tip().key(), facing.get().tip().key(), kind));
                return true;
            }
        }
        return false;
    }

    private static void linkWithoutSharedBoundary(ClassShape current, ClassShape next, List<Link> links) {
        if (!linkInnermostFacingRibs(current, next, LinkKind.BRIDGE, false, links)) {
            // When the two classes share no ring at all, their hubs are joined directly.
            links.add(new Link(current.hub().key(), next.hub().key(), LinkKind.BRIDGE));
        }
    }

    /**
     * Links the portals of every pair, each class handing out its portals in
     * order.
     */
    private static void linkPortals(List<ClassShape> classes, List<PortalPair> pairs, List<Link> links) {
        // Pairs are taken in portalPairs order. For 5 classes, class 2 uses its first portal for
        // (0,2) and portal_2 for (4,2).
        int[] used = new int[classes.size()];
        for (PortalPair pair : pairs) {
            Slot first = classes.get(pair.first()).portals().get(used[pair.first()]++);
            Slot second = classes.get(pair.second()).portals().get(used[pair.second()]++);
            links.add(new Link(first.key(), second.key(), LinkKind.PORTAL));
        }
    }
}
