package dev.dravitix.celestialskilltree.generation;

import dev.dravitix.celestialskilltree.graph.Vec2;

/**
 * The wheel everything lies on.
 *
 * <p>
 * Every class occupies one wedge, from the centre outwards, its axis turned
 * from the top by the class's index. Positions are given along the axis and
 * across it, and turned into place here.
 */
record Wheel(int classCount) {

    /** The step between slots along the trunk. */
    static final double TRUNK_STEP = 90.0;
    /** The step between slots along a rib. */
    static final double RIB_STEP = 80.0;
    /** How many trunk slots one ring takes. */
    static final int TRUNK_SLOTS_PER_RING = 3;
    /** The fewest slots a rib may have. */
    static final int MIN_RIB_SLOTS = 2;
    /** The smallest radius the hubs get. */
    private static final double MIN_HUB_RADIUS = TRUNK_STEP * 5.0;
    /** How far apart neighbouring hubs have to be kept. */
    private static final double MIN_HUB_SPACING = 300.0;
    /** Pointing up. */
    private static final double TOP = -Math.PI / 2.0;
    /** How far short of the wedge's edge the last rib slot stands, in rib steps. */
    private static final double TIP_CLEARANCE_IN_STEPS = 0.5;
    /** Every position is rounded to this many parts of a unit. */
    private static final double COORDINATE_PRECISION = 10.0;

    /** Half the angle of one wedge. */
    double halfAngle() {
        // For example, 8 classes give π/8, which is 22.5°.
        return Math.PI / classCount;
    }

    /**
     * The radius the hubs get: far enough out that neighbouring hubs are kept
     * apart and that the first ring has room for the shortest ribs.
     */
    double hubRadius() {
        // One class would give a half angle of π, which the formulas below do not handle.
        if (classCount < 2) return MIN_HUB_RADIUS;
        // Hubs at radius r on neighbouring axes are 2r·sin(half) apart. For 8 classes, 150 / 0.383
        // ≈ 392.
        double keepsHubsApart = MIN_HUB_SPACING / 2.0 / Math.sin(halfAngle());
        // The first ring needs room for 2.5 rib steps, which is 200, along its arc. For 8 classes
        // that means 200 / 0.393 - 270 ≈ 239, so MIN_HUB_RADIUS of 450 wins.
        double fitsTheFirstRib = (MIN_RIB_SLOTS + TIP_CLEARANCE_IN_STEPS) * RIB_STEP / halfAngle() - ringDepth();
        return Math.max(MIN_HUB_RADIUS, Math.max(keepsHubsApart, fitsTheFirstRib));
    }

    /** The radius of a trunk slot, counted outwards from the hub. */
    double trunkRadius(int trunkIndex) {
        return hubRadius() + trunkIndex * TRUNK_STEP;
    }

    double ringRadius(int ring) {
        return hubRadius() + ring * ringDepth();
    }

    /** How many rib slots fit to one side of the axis at {@code ring} without reaching the wedge's edge. */
    int ribCapacity(int ring) {
        // For 8 classes, ring 1 sits at 450 + 270 = 720, so the capacity is floor(720 * 0.393 / 80
        // - 0.5) = 3.
        return (int) Math.floor(ringRadius(ring) * halfAngle() / RIB_STEP - TIP_CLEARANCE_IN_STEPS);
    }

    /** How far apart the rings are: as far as the trunk slots of one ring reach. */
    private static double ringDepth() {
        // One ring depth is 3 * 90 = 270.
        return TRUNK_SLOTS_PER_RING * TRUNK_STEP;
    }
    /**
     * A point at {@code radius} from the centre, {@code arc} along the circle
     * from the class's axis.
     */
    Vec2 point(int classIndex, double radius, double arc) {
        // Dividing the arc length by the radius turns it into an angle.
        double angle = axis(classIndex) + arc / radius;
        return rounded(radius * Math.cos(angle), radius * Math.sin(angle));
    }

    /**
     * A point at {@code distance} from {@code origin}, at an angle measured
     * from the class's axis: for the crown, which fans out of its own stem.
     */
    Vec2 fanned(Vec2 origin, int classIndex, double distance, double degreesFromAxis) {
        double angle = axis(classIndex) + Math.toRadians(degreesFromAxis);
        return rounded(origin.x() + distance * Math.cos(angle),
                origin.y() + distance * Math.sin(angle));
    }

    private double axis(int classIndex) {
        return TOP + classIndex * 2.0 * halfAngle();
    }

    private static Vec2 rounded(double x, double y) {
        // Coordinates are rounded to 0.1, so the same inputs always give identical positions.
        return new Vec2(Math.round(x * COORDINATE_PRECISION) / COORDINATE_PRECISION,
                Math.round(y * COORDINATE_PRECISION) / COORDINATE_PRECISION);
    }
}
