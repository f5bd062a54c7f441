package dev.dravitix.celestialskilltree.client.render;

/**
 * Procedural curves for the tree screen (ring, arc, spoke, sparkle), all emitted as segments into a
 * {@link LineBatch}. Curves are drawn as chains of short straight segments.
 */
public final class Shapes {
   /**
    * Segments per full circle; arcs get a proportional share, with a minimum of two.
    */
   private static final int RING_SEGMENTS = 64;

   private Shapes() {
   }

   /**
    * A circle of the given radius around the centre, stroked with the given colour.
    */
   public static void ring(LineBatch batch, double centerX, double centerY, double radius, float width, int argb) {
      arc(batch, centerX, centerY, radius, 0.0, Math.PI * 2.0, width, argb);
   }

   /**
    * Just a part of a circle, from one angle to another (radians).
    */
   public static void arc(LineBatch batch, double centerX, double centerY, double radius, double fromAngle, double toAngle, float width, int argb) {
      // Sweep size sets the segment count: a full turn gets 64, a half turn ceil(32) = 32, and any
      // short arc at least 2. The absolute value lets toAngle be below fromAngle, which draws the
      // arc the other way.
      int segments = Math.max(2, (int)Math.ceil(RING_SEGMENTS * Math.abs(toAngle - fromAngle) / (Math.PI * 2.0)));
      for (int i = 0; i < segments; i++) {
         // Both ends are computed from the index rather than accumulated, so each segment's start
         // uses the same expression as the previous segment's end and the chain has no gaps.
         double start = fromAngle + (toAngle - fromAngle) * i / segments;
         double end = fromAngle + (toAngle - fromAngle) * (i + 1) / segments;
         batch.segment(centerX + Math.cos(start) * radius, centerY + Math.sin(start) * radius, centerX + Math.cos(end) * radius, centerY + Math.sin(end) * radius, width, argb);
      }
   }

   /**
    * A straight radial line between two radii from the centre, at a given angle (radians).
    */
   public static void spoke(LineBatch batch, double centerX, double centerY, double angle, double fromRadius, double toRadius, float width, int argb) {
      batch.segment(centerX + Math.cos(angle) * fromRadius, centerY + Math.sin(angle) * fromRadius, centerX + Math.cos(angle) * toRadius, centerY + Math.sin(angle) * toRadius, width, argb);
   }

   /**
    * A tiny four-pointed star of light: a cross of two segments with a small square core.
    */
   public static void sparkle(LineBatch batch, double centerX, double centerY, double size, int argb) {
      // Stroke width is 35% of the arm length, but never under 1: size 10 gives 3.5, size 2 gives
      // 1.0. The same value is the half-size of the core square.
      float arm = (float)Math.max(1.0, size * 0.35);
      batch.segment(centerX - size, centerY, centerX + size, centerY, arm, argb);
      batch.segment(centerX, centerY - size, centerX, centerY + size, arm, argb);
      batch.rect((float)(centerX - arm), (float)(centerY - arm), (float)(centerX + arm), (float)(centerY + arm), argb);
   }

   /**
    * An ARGB colour with its alpha replaced (0 fully transparent, 1 fully opaque).
    */
   public static int withAlpha(int argb, double alpha) {
      // Alpha is clamped to [0, 1] before scaling, so 0.5 becomes round(127.5) = 128 and 1.7
      // becomes 255.
      int clamped = (int)Math.round(255.0 * Math.max(0.0, Math.min(1.0, alpha)));
      // The mask drops any alpha already in the input, keeping only its RGB.
      return clamped << 24 | argb & 0xFFFFFF;
   }
}
