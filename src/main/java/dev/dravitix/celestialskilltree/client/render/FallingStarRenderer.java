/*
 * Renders a FallingStar as two full-bright translucent quads: a velocity-trailing streak ribbon
 * and a camera-facing head. render derives the ribbon's width axis from the velocity and the
 * camera direction. It skips the streak when that axis degenerates, and always draws the head
 * after it. Both shapes pass through vertex, which writes white, unshaded, fully lit vertices.
 * shouldRender enlarges the culling box so the streak reaching beyond the entity is not culled
 * early.
 */
package dev.dravitix.celestialskilltree.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.dravitix.celestialskilltree.entity.FallingStar;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * The head is a camera-facing emissive quad; the streak is a ribbon trailing opposite the velocity, turned
 * to face the camera and textured by {@code star_streak.png}. Both are drawn at full brightness.
 */
public final class FallingStarRenderer extends EntityRenderer<FallingStar> {
    private static final ResourceLocation HEAD = texture("falling_star");
    private static final ResourceLocation STREAK = texture("star_streak");
    private static final RenderType HEAD_TYPE = RenderType.entityTranslucentEmissive(HEAD);
    private static final RenderType STREAK_TYPE = RenderType.entityTranslucentEmissive(STREAK);

    /**
     * The head is 1.5 blocks square; the streak is 7 blocks long and 0.5 blocks wide.
     */
    private static final float HEAD_SIZE = 1.5F;
    private static final double STREAK_LENGTH = 7.0;
    private static final double STREAK_HALF_WIDTH = 0.25;
    /**
     * The cross product's length is |tail|·|camera|·sin(angle). It falls below this threshold when
     * the star is nearly still or moves almost straight along the line of sight.
     */
    private static final double MIN_DIRECTION_SQR = 1.0e-6;

    public FallingStarRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("celestialskilltree", "textures/entity/" + name + ".png");
    }

    @Override
    public void render(FallingStar star, float entityYaw, float partialTicks, PoseStack pose,
                       MultiBufferSource buffers, int packedLight) {
        // The camera vector uses the partial-tick interpolated position, so the ribbon turns
        // smoothly between ticks.
        Vec3 tailDirection = star.getDeltaMovement().reverse();
        Vec3 cameraDirection = entityRenderDispatcher.camera.getPosition().subtract(star.getPosition(partialTicks));
        // The width axis is perpendicular to both the tail and the view direction, which turns the
        // ribbon's face toward the camera.
        Vec3 width = tailDirection.cross(cameraDirection);
        if (width.lengthSqr() > MIN_DIRECTION_SQR) {
            // Skip the streak when the star is not moving or moves straight along the view direction.
            renderStreak(pose.last(), buffers.getBuffer(STREAK_TYPE),
                    tailDirection.normalize().scale(STREAK_LENGTH), width.normalize());
        }
        renderHead(pose, buffers.getBuffer(HEAD_TYPE));
    }

    private void renderStreak(PoseStack.Pose pose, VertexConsumer consumer, Vec3 tail, Vec3 width) {
        Vec3 side = width.scale(STREAK_HALF_WIDTH);
        // The corners go around the quad: both head corners, then both tail corners. u runs across
        // the width and v runs from head (0) to tail (1).
        Vec3[] positions = new Vec3[] {side, side.reverse(), tail.subtract(side), tail.add(side)};
        float[][] uvs = new float[][] {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        for (int index = 0; index < positions.length; index++) {
            vertex(consumer, pose, positions[index], uvs[index]);
        }
    }

    /**
     * Rotating by the camera orientation billboards the quad. The pop restores the pose for
     * anything drawn after.
     */
    private void renderHead(PoseStack pose, VertexConsumer consumer) {
        pose.pushPose();
        pose.mulPose(entityRenderDispatcher.cameraOrientation());
        pose.scale(HEAD_SIZE, HEAD_SIZE, HEAD_SIZE);
        PoseStack.Pose transform = pose.last();
        // The lower corners take v=1, so the texture appears upright on screen.
        vertex(consumer, transform, new Vec3(-0.5, -0.5, 0), new float[] {0, 1});
        vertex(consumer, transform, new Vec3(0.5, -0.5, 0), new float[] {1, 1});
        vertex(consumer, transform, new Vec3(0.5, 0.5, 0), new float[] {1, 0});
        vertex(consumer, transform, new Vec3(-0.5, 0.5, 0), new float[] {0, 0});
        pose.popPose();
    }

    /**
     * Color -1 is opaque white, leaving the texture untinted. FULL_BRIGHT ignores the packedLight
     * passed to render.
     */
    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, Vec3 position, float[] uv) {
        consumer.addVertex(pose, (float) position.x, (float) position.y, (float) position.z)
                .setColor(-1)
                .setUv(uv[0], uv[1])
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(pose, 0, 1, 0);
    }

    @Override
    public boolean shouldRender(FallingStar star, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        // Each side grows by 8.5 blocks (7 + 1.5), covering the full streak and head around the
        // entity.
        return frustum.isVisible(star.getBoundingBox().inflate(STREAK_LENGTH + HEAD_SIZE));
    }

    @Override
    public ResourceLocation getTextureLocation(FallingStar star) {
        return HEAD;
    }
}
