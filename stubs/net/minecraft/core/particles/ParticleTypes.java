// Stand-in for Minecraft's ParticleTypes: only what this mod calls.
package net.minecraft.core.particles;

public final class ParticleTypes {
    /**
     * Not registered here, unlike Minecraft's, which sit in the particle registry.
     */
    public static final SimpleParticleType END_ROD = new SimpleParticleType(false);
    public static final SimpleParticleType EXPLOSION = new SimpleParticleType(true);
    public static final SimpleParticleType FIREWORK = new SimpleParticleType(false);
    public static final SimpleParticleType GUST_EMITTER_SMALL = new SimpleParticleType(true);

    private ParticleTypes() {
    }
}
