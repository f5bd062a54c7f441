// Stand-in for FML's ModLoadingContext: only what this mod calls.
package net.neoforged.fml;

public final class ModLoadingContext {
    /**
     * One instance for all threads; FML's is per-thread.
     */
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private ModContainer active;

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public ModContainer getActiveContainer() {
        return active;
    }

    public void setActiveContainer(ModContainer container) {
        this.active = container;
    }
}
