package dev.dravitix.celestialskilltree.client.render;

import dev.dravitix.celestialskilltree.progression.SkyEvent;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * How a sky event recolours the world around the player, kept as one shared intensity.
 * <p>
 * The intensity ramps up and down around each event instead of snapping on and off, and the
 * renderers read both which event is shown and how strong it currently is.
 * </p>
 */
public final class SkyTint {
   /**
    * Change in strength per client tick; a full ramp takes 100 ticks.
    */
   private static final float FADE_PER_TICK = 0.01F;

   //Target colours for each event and how far toward them vanilla's colours are blended at full strength.
   private static final Vec3 ECLIPSE_SKY = rgb(0x0B0714);
   private static final Vec3 ECLIPSE_CLOUDS = rgb(0x1A1326);
   private static final double ECLIPSE_SKY_WEIGHT = 0.92;
   private static final double ECLIPSE_CLOUD_WEIGHT = 0.90;
   //Cap on sky light during a full eclipse.
   private static final float ECLIPSE_SKY_LIGHT = 0.25F;
   //Minimum star brightness during a full eclipse.
   private static final float ECLIPSE_STARS = 0.50F;

   private static final Vec3 SHOWER_SKY = rgb(0x14234A);
   private static final Vec3 SHOWER_CLOUDS = rgb(0xDEC25F);
   private static final double SHOWER_SKY_WEIGHT = 0.45;
   private static final double SHOWER_CLOUD_WEIGHT = 0.20;

   private static SkyEvent shown = SkyEvent.NONE;
   private static float strength;
   private static float previousStrength;

   private SkyTint() {
   }

   /**
    * Walks the effect toward {@code active} by one step, called on each client tick.
    * <p>
    * A new event only starts rising once the previous one has fully faded out, so an old tint
    * never snaps into a new colour.
    * </p>
    */
   public static void tick(SkyEvent active) {
      previousStrength = strength;
      // A different event can take over only once strength is exactly 0. Until then the old event
      // keeps falling. For example, an eclipse at 0.6 takes 60 ticks to fade out before a star
      // shower starts its 100-tick rise. The clamp makes an exact 0 reachable.
      boolean rising = active != SkyEvent.NONE && (active == shown || strength == 0.0F);
      if (rising) {
         // While falling, shown keeps the old event, so its colours fade out rather than
         // switching.
         shown = active;
      }
      strength = Mth.clamp(strength + (rising ? FADE_PER_TICK : -FADE_PER_TICK), 0.0F, 1.0F);
   }

   /**
    * Whether anything here, the eclipse's moon especially, is worth drawing right now.
    */
   public static boolean active() {
      // Still counts as active on the tick strength first hits 0, so the last interpolated frames
      // of the fade are drawn.
      return strength > 0.0F || previousStrength > 0.0F;
   }

   public static float eclipseStrength(float partialTick) {
      return shown == SkyEvent.ECLIPSE ? strength(partialTick) : 0.0F;
   }

   /**
    * The fog colour, blended toward the shown event's sky tint.
    */
   public static Vec3 sky(Vec3 vanilla, float partialTick) {
      return switch (shown) {
         case NONE -> vanilla;
         case ECLIPSE -> vanilla.lerp(ECLIPSE_SKY, strength(partialTick) * ECLIPSE_SKY_WEIGHT);
         case STAR_SHOWER -> vanilla.lerp(SHOWER_SKY, strength(partialTick) * SHOWER_SKY_WEIGHT);
      };
   }

   /**
    * The cloud colour, blended toward the shown event's cloud tint.
    */
   public static Vec3 clouds(Vec3 vanilla, float partialTick) {
      return switch (shown) {
         case NONE -> vanilla;
         case ECLIPSE -> vanilla.lerp(ECLIPSE_CLOUDS, strength(partialTick) * ECLIPSE_CLOUD_WEIGHT);
         case STAR_SHOWER -> vanilla.lerp(SHOWER_CLOUDS, strength(partialTick) * SHOWER_CLOUD_WEIGHT);
      };
   }

   /**
    * Caps the sky light during the eclipse, eased in with its strength.
    */
   public static float skyLight(float vanilla, float partialTick) {
      // Only ever lowers the light. Vanilla 1.0 at strength 0.5 gives lerp(0.5, 1.0, 0.25) =
      // 0.625; vanilla below 0.25 is unchanged.
      return Mth.lerp(eclipseStrength(partialTick), vanilla, Math.min(vanilla, ECLIPSE_SKY_LIGHT));
   }

   /**
    * Star brightness: the eclipse raises it to a floor, the star shower amplifies it up to full.
    */
   public static float starBrightness(float vanilla, float partialTick) {
      return switch (shown) {
         case NONE -> vanilla;
         // At full strength the stars are at least 0.5 bright; brighter vanilla values are kept.
         case ECLIPSE -> Math.max(vanilla, ECLIPSE_STARS * strength(partialTick));
         // At full strength the vanilla brightness doubles, capped at 1.
         case STAR_SHOWER -> Math.min(1.0F, vanilla * (1.0F + strength(partialTick)));
      };
   }

   /**
    * Drops the effect at once, with no fade-out.
    */
   public static void clear() {
      shown = SkyEvent.NONE;
      strength = 0.0F;
      previousStrength = 0.0F;
   }

   private static float strength(float partialTick) {
      // Blends between the last two ticks' values so the fade moves smoothly between client ticks.
      return Mth.lerp(partialTick, previousStrength, strength);
   }

   private static Vec3 rgb(int color) {
      // Splits 0xRRGGBB into channels in 0..1.
      return new Vec3((color >> 16 & 0xFF) / 255.0, (color >> 8 & 0xFF) / 255.0, (color & 0xFF) / 255.0);
   }
}
