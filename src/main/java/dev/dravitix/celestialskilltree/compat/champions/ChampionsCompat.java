package dev.dravitix.celestialskilltree.compat.champions;

import dev.dravitix.celestialskilltree.compat.OptionalEvents;
import dev.dravitix.celestialskilltree.compat.Reflection;
import dev.dravitix.celestialskilltree.effects.EliteMobs;

import java.util.Optional;

import net.minecraft.world.entity.monster.Monster;
import net.neoforged.fml.ModLoadingContext;

/**
 * Champions integration: registers the {@code astral} affix (a champion's hit steals the
 * player's newest node, on a cooldown) and the rival query. Newer builds expose
 * {@code ChampionsApi.get()}.isChampion, older ones store champions in an entity
 * attachment. The query is read through {@link Reflection} and guarded per mod.
 */
public final class ChampionsCompat {

    public static final String MOD_ID = "champions";

    private static final String API = "top.theillusivec4.champions.api.ChampionsApi";
    private static final String LEGACY_ATTACHMENT = "top.theillusivec4.champions.common.capability.ChampionAttachment";

    private ChampionsCompat() {
    }

    public static void register() {
        boolean hasApi = Reflection.exists(API);
        // Only the type for the path in use is required. Setup fails if that type is missing.
        Reflection.requireTypes(hasApi ? API : LEGACY_ATTACHMENT);
        if (hasApi) {
            // The astral affix is registered only when the newer API is present.
            AstralAffix.register(ModLoadingContext.get().getActiveContainer().getEventBus());
        }

        // hasApi is fixed at registration. If a query fails, the mob is not a rival.
        EliteMobs.registerRival(m -> OptionalEvents.guarded(MOD_ID, false,
                () -> hasApi ? isChampion(m) : isLegacyChampion(m)));
    }

    private static boolean isChampion(Monster m) {
        // The API instance is fetched again on every query.
        Object api = Reflection.callStatic(API, "get");
        return Reflection.call(api, "isChampion", m);
    }

    @SuppressWarnings("unchecked")
    private static boolean isLegacyChampion(Monster m) {
        Optional<Object> attachment =
                (Optional<Object>) Reflection.callStatic(LEGACY_ATTACHMENT, "getAttachment", m);
        // Both the attachment and its rank are Optionals. A champion needs a rank with a tier
        // above 0, and anything missing gives false.
        return attachment.map(a -> (Optional<?>) Reflection.call(Reflection.call(a, "getServer"), "getRank"))
                .flatMap(rank -> rank)
                .map(rank -> (int) Reflection.call(rank, "getTier") > 0)
                .orElse(false);
    }
}
