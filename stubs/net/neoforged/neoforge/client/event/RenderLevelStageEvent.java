// Stand-in for NeoForge's RenderLevelStageEvent: only what this mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.DeltaTracker;
import net.neoforged.bus.api.Event;
import org.joml.Matrix4f;

/** The host renders nothing, so it never posts this; the mod's listener only compiles against it. */
public class RenderLevelStageEvent extends Event {
    private Stage stage;
    private DeltaTracker partialTick;
    private Matrix4f modelViewMatrix;

    public Stage getStage() {
        return stage;
    }

    public DeltaTracker getPartialTick() {
        return partialTick;
    }

    public Matrix4f getModelViewMatrix() {
        return modelViewMatrix;
    }

    public static final class Stage {
        public static final Stage AFTER_SKY = new Stage();

        private Stage() {
        }
    }
}
