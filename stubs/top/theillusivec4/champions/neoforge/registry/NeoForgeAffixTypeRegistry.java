// Stand-in for Champions' NeoForgeAffixTypeRegistry: only what this mod calls.
package top.theillusivec4.champions.neoforge.registry;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import top.theillusivec4.champions.api.affix.AffixType;

public final class NeoForgeAffixTypeRegistry {
    public static final ResourceKey<Registry<AffixType<?>>> REGISTRY_KEY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("champions", "affix_type"));

    static {
        // Champions makes its registry while mods load; the loader then posts its RegisterEvent, as NeoForge does.
        BuiltInRegistries.registry(REGISTRY_KEY);
    }

    private NeoForgeAffixTypeRegistry() {
    }
}
