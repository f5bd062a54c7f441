// Stand-in for Champions' ChampionsApi: only what this mod calls.
package top.theillusivec4.champions.api;

import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import top.theillusivec4.champions.api.affix.AffixType;
import top.theillusivec4.champions.api.affix.EmptyAffixData;
import top.theillusivec4.champions.api.affix.handler.HandlerRegistry;
import top.theillusivec4.champions.api.affix.handler.event.AttackEvent;

public final class ChampionsApi {
    private static final ChampionsApi INSTANCE = new ChampionsApi();
    private final Map<LivingEntity, Map<AffixType<?>, Integer>> champions = new WeakHashMap<>();

    private ChampionsApi() {
        NeoForge.EVENT_BUS.addListener(LivingIncomingDamageEvent.class, this::onAttack);
    }

    public static ChampionsApi get() {
        return INSTANCE;
    }

    public synchronized boolean isChampion(LivingEntity entity) {
        return champions.containsKey(entity);
    }

    /** Ranks the entity up to a champion with these affixes, each at its strength. */
    public synchronized void makeChampion(LivingEntity entity, Map<AffixType<?>, Integer> affixes) {
        champions.put(entity, Map.copyOf(affixes));
    }

    /** A champion's hit runs the attack handlers of each of its affixes. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void onAttack(LivingIncomingDamageEvent event) {
        if (event.getSource().getEntity() instanceof LivingEntity attacker && isChampion(attacker)) {
            champions.get(attacker).forEach((affix, strength) -> {
                HandlerRegistry handlers = new HandlerRegistry();
                ((AffixType) affix).registerHandlers(handlers);
                handlers.fire(attacker, new EmptyAffixData(), strength, new AttackEvent(event.getEntity()));
            });
        }
    }
}
