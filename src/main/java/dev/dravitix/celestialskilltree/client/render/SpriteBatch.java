package dev.dravitix.celestialskilltree.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * Batches rotated, tinted sprites into one draw call per texture per layer.
 * <p>
 * Colour multiplies the texture, alpha included, through the position/texture/colour shader, with
 * default alpha blending. Layers are drawn in enum order; within a layer, textures are drawn in
 * the order they were first used.
 * </p>
 */
public final class SpriteBatch {
   /**
    * Must match the eight values add() appends per sprite, or quad() reads misaligned data.
    */
   private static final int FLOATS_PER_SPRITE = 8;

   public enum Layer {
      BACK,
      GLOW,
      FRAME,
      ICON,
      FRONT
   }

   //Layer -> texture -> packed sprites [ centerX, centerY, radius, angle, red, green, blue, alpha, centerX, ... ]
   private final Map<Layer, Map<ResourceLocation, FloatArrayList>> layers = new EnumMap<>(Layer.class);

   /**
    * Every layer gets a map up front, so add() never finds a missing layer. The EnumMap iterates
    * layers in enum order, and each LinkedHashMap keeps textures in first-use order.
    */
   public SpriteBatch() {
      for (Layer layer : Layer.values()) {
         this.layers.put(layer, new LinkedHashMap<>());
      }
   }

   /**
    * Queues one rotated, coloured sprite for the next {@link #draw}.
    *
    * @param radius half width/height, at the current pose scale.
    * @param angle rotation in radians.
    */
   public void add(Layer layer, ResourceLocation texture, double centerX, double centerY, double radius, double angle, float red, float green, float blue, float alpha) {
      // Texture entries outlive draw(), which only empties them, so a texture keeps its first-use
      // position in later frames.
      FloatArrayList data = this.layers.get(layer).computeIfAbsent(texture, unused -> new FloatArrayList());
      data.add((float)centerX);
      data.add((float)centerY);
      data.add((float)radius);
      data.add((float)angle);
      data.add(red);
      data.add(green);
      data.add(blue);
      data.add(alpha);
   }

   /**
    * Queues one untinted, unrotated sprite for the next {@link #draw}.
    */
   public void add(Layer layer, ResourceLocation texture, double centerX, double centerY, double radius) {
      this.add(layer, texture, centerX, centerY, radius, 0.0, 1.0F, 1.0F, 1.0F, 1.0F);
   }

   /**
    * Flushes pending GUI draws, draws every layer in order, and clears the batch.
    */
   public void draw(GuiGraphics graphics) {
      // Flushes the GUI's pending draws first so they end up underneath the sprites.
      graphics.flush();

      // The pose is read once here, so sprites use the pose current at draw time, not at add time.
      Matrix4f pose = graphics.pose().last().pose();
      RenderSystem.enableBlend();
      RenderSystem.defaultBlendFunc();
      RenderSystem.setShader(GameRenderer::getPositionTexColorShader);

      for (Map<ResourceLocation, FloatArrayList> textures : this.layers.values()) {
         textures.forEach((texture, data) -> drawTexture(pose, texture, data));
         // Clearing keeps the keys and the array capacity for the next frame; drawTexture skips
         // the empty lists.
         textures.values().forEach(FloatArrayList::clear);
      }

      RenderSystem.disableBlend();
   }

   private static void drawTexture(Matrix4f pose, ResourceLocation texture, FloatArrayList data) {
      if (data.isEmpty()) {
         return;
      }
      RenderSystem.setShaderTexture(0, texture);

      BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
      // The backing array can be longer than the list, so the loop is bounded by size(), not by
      // the array length.
      float[] elements = data.elements();
      for (int i = 0; i < data.size(); i += FLOATS_PER_SPRITE) {
         quad(builder, pose, elements, i);
      }

      BufferUploader.drawWithShader(builder.buildOrThrow());
   }

   private static void quad(BufferBuilder builder, Matrix4f pose, float[] data, int offset) {
      float cx = data[offset];
      float cy = data[offset + 1];
      float halfSize = data[offset + 2];
      //Corner offsets along the sprite's local axes, rotated about the centre.
      float unitX = (float)Math.cos(data[offset + 3]) * halfSize;
      float unitY = (float)Math.sin(data[offset + 3]) * halfSize;

      float red = data[offset + 4];
      float green = data[offset + 5];
      float blue = data[offset + 6];
      float alpha = data[offset + 7];

      corner(builder, pose, cx - unitX + unitY, cy - unitY - unitX, 0.0F, 0.0F, red, green, blue, alpha);
      corner(builder, pose, cx - unitX - unitY, cy - unitY + unitX, 0.0F, 1.0F, red, green, blue, alpha);
      corner(builder, pose, cx + unitX - unitY, cy + unitY + unitX, 1.0F, 1.0F, red, green, blue, alpha);
      corner(builder, pose, cx + unitX + unitY, cy + unitY - unitX, 1.0F, 0.0F, red, green, blue, alpha);
   }

   private static void corner(BufferBuilder builder, Matrix4f pose, float x, float y, float u, float v, float red, float green, float blue, float alpha) {
      builder.addVertex(pose, x, y, 0.0F).setUv(u, v).setColor(red, green, blue, alpha);
   }
}
