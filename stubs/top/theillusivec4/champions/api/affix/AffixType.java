// Stand-in for Champions' AffixType: only what this mod calls.
package top.theillusivec4.champions.api.affix;

import top.theillusivec4.champions.api.affix.handler.HandlerRegistry;

public abstract class AffixType<D> {
    public abstract void registerHandlers(HandlerRegistry<D> registry);
}
