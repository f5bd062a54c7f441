// Stand-in for Blaze3D's BufferUploader: only what this mod calls.
// Drawing: no-op.
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private BufferUploader() {}

    public static void drawWithShader(MeshData mesh) {}
}
