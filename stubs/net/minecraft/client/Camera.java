// Stand-in for Minecraft's Camera: only what this mod calls.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    /**
     * Always the origin in this stub; Minecraft's camera follows its entity.
     */
    private Vec3 position = new Vec3(0, 0, 0);

    public Vec3 getPosition() {
        return position;
    }
}
