package dev.dravitix.celestialskilltree.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;

/**
 * A batched quad primitive: line segments and rectangles collected into one buffer and drawn with a single
 * draw call. Each segment is emitted as one quad (4 vertices) in the pose captured at construction.
 */
public final class LineBatch {
    /**
     * Degenerate segments collapse to no quad - a zero-length direction has no normal.
     */
    private static final double MIN_LENGTH = 0.0001;

    /**
     * Captured once; pose changes made after construction do not affect this batch.
     */
    private final Matrix4f pose;
    private final FloatArrayList positions = new FloatArrayList();
    private final IntArrayList colors = new IntArrayList();

    public LineBatch(GuiGraphics gfx) {
        // Flush pending GUI draws so this batch lands over them
        gfx.flush();
        // Copied, so later push and pop on the shared pose stack cannot alter the captured matrix.
        this.pose = new Matrix4f(gfx.pose().last().pose());
    }

    public void segment(double x0, double y0, double x1, double y1, float width, int argb) {
        double dx = x1 - x0;
        double dy = y1 - y0;
        double length = Math.sqrt(dx * dx + dy * dy);
        if (length < MIN_LENGTH) {
            return;
        }
        float half = width / 2;
        // (alongX, alongY) is the unit direction times half the width, and (-alongY, alongX) is
        // its normal. Example: (0,0) to (10,0) at width 2 yields corners (-1,1), (11,1), (11,-1),
        // (-1,-1).
        float alongX = (float) (dx / length * half);
        float alongY = (float) (dy / length * half);
        // Both ends are extended by half the width so joined segments meet without gaps
        float startX = (float) x0 - alongX;
        float startY = (float) y0 - alongY;
        float endX = (float) x1 + alongX;
        float endY = (float) y1 + alongY;
        quad(startX - alongY, startY + alongX, endX - alongY, endY + alongX, endX + alongY, endY - alongX,
                startX + alongY, startY - alongX, argb);
    }

    public void rect(float x0, float y0, float x1, float y1, int argb) {
        quad(x0, y0, x0, y1, x1, y1, x1, y0, argb);
    }

    private void quad(float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy, int argb) {
        // Eight floats and one colour per quad, so positions always holds 8 times as many entries
        // as colors.
        positions.addElements(positions.size(), new float[]{ax, ay, bx, by, cx, cy, dx, dy});
        colors.add(argb);
    }

    public void draw() {
        if (colors.isEmpty()) {
            return;
        }
        BufferBuilder buffer = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // The backing array may be longer than its size. Reads are bounded by colors.size(), not
        // by this array's length.
        float[] xy = positions.elements();
        for (int index = 0; index < colors.size(); index++) {
            int argb = colors.getInt(index);
            for (int corner = 0; corner < 4; corner++) {
                // Example: quad 2, corner 3 reads x at (2 * 4 + 3) * 2 = 22 and y at 23.
                int at = (index * 4 + corner) * 2;
                buffer.addVertex(pose, xy[at], xy[at + 1], 0.0F).setColor(argb);
            }
        }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Quad winding follows each segment's direction, so face culling is off while the buffer
        // draws.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        // The lists are not cleared, so a second draw() emits the same quads again.
        BufferUploader.drawWithShader(buffer.buildOrThrow());
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }
}
