/*
 * Injects a celestial globe into Supplementaries by writing a dynamic proxy into the hidden static
 * name cache of its globe manager. keepRegistered does nothing unless that mod is loaded;
 * otherwise it checks the cache and, when the first name is missing, builds one proxy and stores
 * it under all four names. The proxy answers rendering calls with Supplementaries' standard globe
 * model and a texture picked from the sky event currently held in ClientSkillState.
 */
package dev.dravitix.celestialskilltree.compat.supplementaries;

import dev.dravitix.celestialskilltree.client.ClientSkillState;
import dev.dravitix.celestialskilltree.compat.OptionalEvents;
import dev.dravitix.celestialskilltree.compat.Reflection;
import dev.dravitix.celestialskilltree.progression.SkyEvent;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

/**
 * Adds a celestial globe to Supplementaries by putting a GlobeRenderData proxy into its globe name
 * cache under several names. The texture follows the current sky event from ClientSkillState.
 */
public final class CelestialGlobe {
    public static final String MOD_ID = "supplementaries";
    private static final String MANAGER = "net.mehvahdjukaar.supplementaries.client.GlobeManager";
    private static final String RENDER_DATA = "net.mehvahdjukaar.supplementaries.client.GlobeRenderData";
    private static final String MODEL = "net.mehvahdjukaar.supplementaries.client.GlobeManager$Model";
    private static final List<String> NAMES = List.of(
            "celestial", "celeste", "celestial globe", "globo celeste");
    private static final Map<SkyEvent, ResourceLocation> TEXTURES = Map.of(
            SkyEvent.NONE, texture("celestial"),
            SkyEvent.ECLIPSE, texture("celestial_eclipse"),
            SkyEvent.STAR_SHOWER, texture("celestial_star_shower"));

    private CelestialGlobe() {}

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath(
                "celestialskilltree", "textures/entity/globes/" + name + ".png");
    }

    /** Re-adds the globe whenever Supplementaries' name cache no longer holds it. */
    public static void keepRegistered() {
        if (!ModList.get().isLoaded(MOD_ID)) {
            return;
        }
        OptionalEvents.guard(MOD_ID, CelestialGlobe::registerIfForgotten);
    }

    private static void registerIfForgotten() {
        Map<String, Object> globesByName = Reflection.hiddenStaticField(
                MANAGER, "NAME_CACHE");
        // Only the first name is checked, so if just the other aliases were removed they are not
        // put back.
        if (globesByName.containsKey(NAMES.get(0))) { return; }
        // One proxy instance is shared by all four names.
        Object globe = celestialGlobe();
        NAMES.forEach(name -> globesByName.put(name, globe));
    }

    private static Object celestialGlobe() {
        Class<?> contract = Reflection.type(RENDER_DATA);
        // The standard GLOBE model is read once here and captured by the handler for every later
        // getModel call on this proxy.
        Object standardModel = Reflection.staticField(MODEL, "GLOBE");
        return Proxy.newProxyInstance(contract.getClassLoader(), new Class<?>[]{contract},
                (proxy, method, arguments) ->
                        answer(proxy, method, arguments, standardModel));
    }

    // equals/hashCode reach the proxy handler too; every other call answers with the globe's name.
    private static Object answer(Object proxy, Method method, Object[] arguments, Object model) {
        return switch (method.getName()) {
            // Looked up on every call, so the texture follows sky event changes without rebuilding
            // the proxy; a sky event with no entry in TEXTURES yields null.
            case "getTexture" -> TEXTURES.get(ClientSkillState.worldRules().skyEvent());
            case "getModel" -> model;
            // Identity equality, paired with the identity hash below, keeps equals and hashCode
            // consistent for the proxy.
            case "equals" -> proxy == arguments[0];
            case "hashCode" -> System.identityHashCode(proxy);
            default -> "CelestialGlobe";
        };
    }
}
