package dev.dravitix.celestialskilltree.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import dev.dravitix.celestialskilltree.client.ClientSkillState;
import dev.dravitix.celestialskilltree.config.ClientConfig;
import dev.dravitix.celestialskilltree.progression.SkyEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;

/**
 * The visual half of the global sky events (see {@link SkyTint} for the fade itself).
 * The fog colour is tinted via {@link ViewportEvent.ComputeFogColor}, and during the eclipse a moon
 * with a spinning ray corona is painted over the sun after the sky pass. Only the overworld shows
 * the events.
 */
@EventBusSubscriber(modid = "celestialskilltree", value = Dist.CLIENT)
public final class SkyEventRenderer {
   private static final ResourceLocation MOON = texture("eclipse_moon");
   private static final ResourceLocation CORONA = texture("eclipse_corona");
   private static final ResourceLocation RAYS = texture("eclipse_rays");

   /**
    * How far out from the camera the eclipse quads sit.
    */
   private static final float SKY_DISTANCE = 100.0F;
   /**
    * Half-size of the moon and corona quads.
    */
   private static final float ECLIPSE_SIZE = 30.0F;
   /**
    * Half-size of the rotating ray burst behind the moon.
    */
   private static final float RAYS_SIZE = 45.0F;
   /**
    * Half-size of a second, smaller ray layer spinning the other way.
    */
   private static final float INNER_RAYS_SIZE = 34.0F;
   /**
    * How strong that inner ray layer is relative to the outer one.
    */
   private static final float INNER_RAYS_ALPHA = 0.6F;
   /**
    * Starting angle of the inner rays relative to the outer ones.
    */
   private static final float INNER_RAYS_OFFSET_DEGREES = 22.5F;
   /**
    * The ray bursts' slow turn, in degrees per game tick.
    */
   private static final float RAYS_DEGREES_PER_TICK = 0.15F;
   /**
    * The inner ray layer turns the other way and slower.
    */
   private static final float INNER_RAYS_DEGREES_PER_TICK = -0.075F;
   /**
    * Period after which the animation clock wraps; both ray layers complete whole turns in it.
    */
   private static final int SPIN_PERIOD_TICKS = 4800;
   /**
    * How fast the corona pulses, in radians per tick.
    */
   private static final float PULSE_SPEED = 0.06F;
   /**
    * How deep the corona's pulse goes, 0 meaning no pulse at all and 1 pulsing all the way out.
    */
   private static final float PULSE_DEPTH = 0.25F;
   /**
    * How far from the sun the eclipse starts at zero strength, in degrees of travel.
    */
   private static final float APPROACH_DEGREES = 25.0F;
   /**
    * One full turn overhead, the whole way around the dome.
    */
   private static final float FULL_TURN_DEGREES = 360.0F;

   private SkyEventRenderer() {
   }

   private static ResourceLocation texture(String name) {
      return ResourceLocation.fromNamespaceAndPath("celestialskilltree", "textures/environment/" + name + ".png");
   }

   @SubscribeEvent
   public static void onClientTick(ClientTickEvent.Post event) {
      ClientLevel level = Minecraft.getInstance().level;
      // Outside the overworld, or with no level loaded, NONE is fed in so a running event fades
      // out instead of freezing at its current strength.
      boolean inOverworld = level != null && level.dimension() == Level.OVERWORLD;
      SkyTint.tick(inOverworld ? ClientSkillState.worldRules().skyEvent() : SkyEvent.NONE);
   }

   @SubscribeEvent
   public static void onFogColor(ViewportEvent.ComputeFogColor event) {
      // While no event is fading in or out, the fog colour is left untouched.
      if (!SkyTint.active()) {
         return;
      }
      var tinted = SkyTint.sky(new Vec3(event.getRed(), event.getGreen(), event.getBlue()), (float)event.getPartialTick());
      event.setRed((float)tinted.x);
      event.setGreen((float)tinted.y);
      event.setBlue((float)tinted.z);
   }

   @SubscribeEvent
   public static void onRenderStage(RenderLevelStageEvent event) {
      ClientLevel level = Minecraft.getInstance().level;
      // Only the after-sky stage draws the moon, so it lands on top of the sky and under the
      // world.
      if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY || level == null || !SkyTint.active()) {
         return;
      }
      float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
      float strength = SkyTint.eclipseStrength(partialTick);
      // eclipseStrength is 0 unless the eclipse is the shown event, so a star shower never draws
      // the moon here.
      if (strength <= 0.0F) {
         return;
      }
      // Time of day runs 0 to 1 over a full cycle and becomes 0 to 360 degrees. At strength 0.5
      // the moon sits (1 - 0.5) * 25 = 12.5 degrees off the sun, and at full strength it lies
      // right over it.
      float sunAngle = level.getTimeOfDay(partialTick) * FULL_TURN_DEGREES;
      //The moon starts offset from the sun and slides over it as strength rises.
      Matrix4f overSun = overSun(event.getModelViewMatrix(), sunAngle + (1.0F - strength) * APPROACH_DEGREES);
      //Rain fades the eclipse out.
      float visibility = 1.0F - level.getRainLevel(partialTick);
      // Depth writes stay off while the sky quads draw and are turned back on at the end, so the
      // quads never occlude the world drawn after them.
      RenderSystem.depthMask(false);
      RenderSystem.enableBlend();
      RenderSystem.setShader(GameRenderer::getPositionTexShader);
      // The additive corona goes down first. The blend function is then reset so the moon is
      // alpha-blended over the glow's centre.
      drawCorona(overSun, visibility * strength, animationTime(level, partialTick));
      RenderSystem.defaultBlendFunc();
      drawQuad(overSun, MOON, ECLIPSE_SIZE, visibility * strength);
      // drawQuad leaves its alpha in the shader colour, so it is reset to opaque white before
      // later passes run.
      RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
      RenderSystem.disableBlend();
      RenderSystem.depthMask(true);
   }

   /**
    * Leaves the additive blend function set; the caller must restore it.
    */
   private static void drawCorona(Matrix4f overSun, float glow, float time) {
      //Additive blending for the glow layers.
      RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
      drawQuad(spun(overSun, time * RAYS_DEGREES_PER_TICK), RAYS, RAYS_SIZE, glow);
      drawQuad(spun(overSun, INNER_RAYS_OFFSET_DEGREES + time * INNER_RAYS_DEGREES_PER_TICK), RAYS, INNER_RAYS_SIZE, glow * INNER_RAYS_ALPHA);
      drawQuad(overSun, CORONA, ECLIPSE_SIZE, glow * pulse(time));
   }

   private static float animationTime(ClientLevel level, float partialTick) {
      // The clock wraps at 4800 ticks so the float stays small and keeps its precision. Over that
      // period the outer rays turn 4800 * 0.15 = 720 degrees and the inner ones -360, so both
      // return to their start. Reduced motion freezes the time at 0.
      return ClientConfig.REDUCED_MOTION.get() ? 0.0F : level.getGameTime() % SPIN_PERIOD_TICKS + partialTick;
   }

   private static float pulse(float time) {
      // The sine is mapped to 0..1, so the corona's alpha swings between 1.0 and 0.75. With time
      // frozen at 0 it holds at 0.875.
      return 1.0F - PULSE_DEPTH * (0.5F + 0.5F * Mth.sin(time * PULSE_SPEED));
   }

   private static Matrix4f overSun(Matrix4f modelView, float angleDegrees) {
      //Turns into the sky frame, then tilts along the sun's path by the given angle.
      PoseStack pose = new PoseStack();
      pose.mulPose(modelView);
      // Order matters: the yaw into the sky frame is applied before the tilt, so the tilt turns
      // about the already-yawed X axis.
      pose.mulPose(Axis.YP.rotationDegrees(-90));
      pose.mulPose(Axis.XP.rotationDegrees(angleDegrees));
      return pose.last().pose();
   }

   private static Matrix4f spun(Matrix4f overSun, float degrees) {
      //The quads lie at a fixed local Y, so turning about Y spins them in place over the sun.
      return new Matrix4f(overSun).rotateY(degrees * (float)(Math.PI / 180.0));
   }

   private static void drawQuad(Matrix4f matrix, ResourceLocation texture, float size, float alpha) {
      RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, alpha);
      RenderSystem.setShaderTexture(0, texture);
      // Each quad is its own draw call, because texture and shader colour change between quads.
      BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
      // The quad lies flat at local Y = 100, facing back along Y toward the camera; a half-size of
      // 30 at that distance sets its apparent size.
      buffer.addVertex(matrix, -size, SKY_DISTANCE, -size).setUv(0.0F, 0.0F);
      buffer.addVertex(matrix, size, SKY_DISTANCE, -size).setUv(1.0F, 0.0F);
      buffer.addVertex(matrix, size, SKY_DISTANCE, size).setUv(1.0F, 1.0F);
      buffer.addVertex(matrix, -size, SKY_DISTANCE, size).setUv(0.0F, 1.0F);
      BufferUploader.drawWithShader(buffer.buildOrThrow());
   }
}
