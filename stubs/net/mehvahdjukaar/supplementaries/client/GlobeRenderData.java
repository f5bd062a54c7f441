// Stand-in for Supplementaries' GlobeRenderData: only what this mod calls.
package net.mehvahdjukaar.supplementaries.client;

import net.minecraft.resources.ResourceLocation;

public interface GlobeRenderData {
    GlobeManager.Model getModel();

    ResourceLocation getTexture();
}
