// Stand-in for Blaze3D's MeshData: only what this mod calls.
package com.mojang.blaze3d.vertex;

public class MeshData {
}
