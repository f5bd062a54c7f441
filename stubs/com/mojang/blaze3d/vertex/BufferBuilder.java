// Stand-in for Blaze3D's BufferBuilder: only what this mod calls.
// Vertices are dropped.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    public MeshData buildOrThrow() {
        return new MeshData();
    }
}
