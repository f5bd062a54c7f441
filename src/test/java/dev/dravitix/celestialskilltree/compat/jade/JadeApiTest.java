/*
 * Drives the mod's Jade plugin without Jade itself. The test builds the annotated plugin, catches
 * every provider it registers through stub common and client registrations into four lists, then
 * replays Jade's two steps by hand. For each target, the server data providers whose registered
 * class matches fill one tag. Each client component whose class matches and whose uid was added as
 * a config enabled by default then reads a copy of that tag and appends lines, kept as plain
 * strings. A test world sets up a player with learned nodes, a plain and an elite zombie, and two
 * basin blocks, and checks the lines each one yields.
 */
package dev.dravitix.celestialskilltree.compat.jade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dravitix.celestialskilltree.TestHost;
import dev.dravitix.celestialskilltree.config.ServerConfig;
import dev.dravitix.celestialskilltree.data.SkillTreeManager;
import dev.dravitix.celestialskilltree.effects.EliteMobs;
import dev.dravitix.celestialskilltree.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.junit.jupiter.api.Test;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.config.IPluginConfig;

/** Jade with the mod: it finds the @WailaPlugin, registers its providers and asks them for what a player looks at. */
class JadeApiTest {
    /**
     * The record components are named after the interface's getters, so the generated accessors
     * implement getEntity and getServerData; the other EntityAccessor methods come from the
     * interface's defaults.
     */
    private record Target(Entity getEntity, CompoundTag getServerData) implements EntityAccessor {
    }

    /**
     * Block counterpart of Target, used both for the server step with null data and for the client
     * step with the filled tag.
     */
    private record Basin(BlockEntity getBlockEntity, CompoundTag getServerData) implements BlockAccessor {
    }

    /**
     * Each entry pairs the class a provider was registered for with the provider, and each list
     * keeps registration order, which is the order tooltip lines are appended in.
     */
    private final List<Map.Entry<Class<?>, IServerDataProvider<EntityAccessor>>> entityData = new ArrayList<>();
    private final List<Map.Entry<Class<?>, IServerDataProvider<BlockAccessor>>> blockData = new ArrayList<>();
    /**
     * Client components, filled by registerClient and read only by the two tooltip helpers.
     */
    private final List<Map.Entry<Class<?>, IEntityComponentProvider>> entityLines = new ArrayList<>();
    private final List<Map.Entry<Class<?>, IBlockComponentProvider>> blockLines = new ArrayList<>();
    /**
     * Only keys registered with a default of true are kept, so a component whose uid is missing
     * here counts as switched off and is skipped.
     */
    private final List<ResourceLocation> configs = new ArrayList<>();

    @Test
    void theProvidersShowAPlayersSignAnElitesBonusesAndABasinsProgress() throws ReflectiveOperationException {
        // This is the annotation Jade looks for; without it the providers below would never be
        // registered in a real game, even though the rest of this test could still pass.
        assertTrue(JadePlugin.class.isAnnotationPresent(WailaPlugin.class));
        // Built through the public no-argument constructor, as a reflective loader would, so the
        // test fails if that constructor is missing or not public.
        JadePlugin plugin = JadePlugin.class.getConstructor().newInstance();
        // Only the two data registration methods are overridden, and each call is recorded in the
        // order it arrives.
        plugin.register(new IWailaCommonRegistration() {
            @Override
            public void registerEntityDataProvider(IServerDataProvider<EntityAccessor> provider, Class<? extends Entity> type) {
                entityData.add(Map.entry(type, provider));
            }

            @Override
            public void registerBlockDataProvider(IServerDataProvider<BlockAccessor> provider, Class<? extends BlockEntity> type) {
                blockData.add(Map.entry(type, provider));
            }
        });
        // Besides the two component registrations, only addConfig is captured, because tooltip
        // uses it to decide which components are switched on.
        plugin.registerClient(new IWailaClientRegistration() {
            @Override
            public void addConfig(ResourceLocation key, boolean defaultValue) {
                if (defaultValue) configs.add(key);
            }

            @Override
            public void registerEntityComponent(IEntityComponentProvider provider, Class<? extends Entity> type) {
                entityLines.add(Map.entry(type, provider));
            }

            @Override
            public void registerBlockComponent(IBlockComponentProvider provider, Class<? extends Block> type) {
                blockLines.add(Map.entry(type, provider));
            }
        });

        try (TestHost game = TestHost.start(9)) {
            String hub = "celestialskilltree:warrior/hub";
            game.command("/celestialskilltree points add Dev 3");
            game.command("/celestialskilltree unlock Dev " + hub);
            // The neighbour is taken from the loaded graph rather than named, so the test follows
            // whatever id the tree data gives the hub's first neighbour.
            game.command("/celestialskilltree unlock Dev " + SkillTreeManager.graph().orElseThrow().neighbours(hub).iterator().next());
            assertEquals(List.of("Sign: The Hare", "Spent points: 1"), tooltip(game.player()));

            ServerLevel level = game.player().serverLevel();
            // A freshly spawned zombie is not elite, so no provider adds a line and the expected
            // list is empty.
            assertEquals(List.of(), tooltip(EntityType.ZOMBIE.spawn(level, game.player().blockPosition(), MobSpawnType.COMMAND)));
            // After constellate, the elite is found by scanning all entities in the level for the
            // first living one that EliteMobs reports as elite.
            game.command("/celestialskilltree constellate");
            LivingEntity elite = StreamSupport.stream(level.getAllEntities().spliterator(), false)
                    .filter(entity -> entity instanceof LivingEntity living && EliteMobs.isElite(living))
                    .map(LivingEntity.class::cast).findFirst().orElseThrow();
            List<String> lines = tooltip(elite);
            assertEquals("Constellation bonuses:", lines.getFirst());
            // There is one header line plus one line per bonus, capped at 8: an elite with 11
            // bonuses shows 9 lines, and one with 3 bonuses shows 4.
            assertEquals(Math.min(8, EliteMobs.bonuses(elite).size()), lines.size() - 1);
            // A bonus line is the attribute's translated name followed by a signed percentage, so
            // a 50% max health bonus reads as the name plus " +50.0%".
            assertTrue(lines.contains(Component.translatable(Attributes.MAX_HEALTH.value().getDescriptionId()).getString() + " +50.0%"));

            // Both blocks are given 7 points' worth of liquid XP; the condenser also names the
            // configured XP per fragment, while the community basin reports the same amount as
            // waiting.
            assertEquals("Absorbed 7 points; " + ServerConfig.CONDENSER_XP_PER_FRAGMENT.get() + " XP per fragment", tooltip(level, new BlockPos(0, 64, 0), ModBlocks.STELLAR_CONDENSER.get()));
            assertEquals("Waiting: 7 points", tooltip(level, new BlockPos(2, 64, 0), ModBlocks.COMMUNITY_BASIN.get()));
        }
    }

    /** Jade on the server fills the data of the entity looked at; on the client each enabled component adds its lines. */
    private List<String> tooltip(Entity entity) {
        // One tag is shared by every matching server provider, so a later provider sees, and can
        // overwrite, keys written by an earlier one.
        CompoundTag data = new CompoundTag();
        // Matching uses the entity's runtime class, so a provider registered for LivingEntity also
        // serves zombies and players.
        entityData.stream().filter(entry -> entry.getKey().isInstance(entity))
                .forEach(entry -> entry.getValue().appendServerData(data, new Target(entity, null)));
        List<String> lines = new ArrayList<>();
        // Components are filtered by class and by being enabled by default, and each gets its own
        // copy of the tag so one component's edits cannot reach the next.
        entityLines.stream().filter(entry -> entry.getKey().isInstance(entity) && configs.contains(entry.getValue().getUid()))
                .forEach(entry -> entry.getValue().appendTooltip(line -> lines.add(line.getString()),
                        new Target(entity, data.copy()), new IPluginConfig() {}));
        return lines;
    }

    /** As above for a basin block whose saved block entity has absorbed 7 points' worth of liquid XP. */
    private String tooltip(ServerLevel level, BlockPos pos, Block block) {
        // Flag 3 updates neighbours and sends the change to clients; the block entity exists only
        // once the block is placed.
        level.setBlock(pos, block.defaultBlockState(), 3);
        BlockEntity basin = level.getBlockEntity(pos);
        // The absorbed amount is injected by a save, edit and load round trip, so the block
        // entity's own loading code parses absorbed_mb; at, say, 100 mB per point this stores 700.
        CompoundTag saved = basin.saveWithoutMetadata(level.getServer().registryAccess());
        saved.putLong("absorbed_mb", 7L * ServerConfig.LIQUID_XP_MB_PER_POINT.get());
        basin.loadWithComponents(saved, level.getServer().registryAccess());
        CompoundTag data = new CompoundTag();
        blockData.stream().filter(entry -> entry.getKey().isInstance(basin))
                .forEach(entry -> entry.getValue().appendServerData(data, new Basin(basin, null)));
        List<String> lines = new ArrayList<>();
        // Block components are matched against the Block, not the block entity, because they are
        // registered for Block classes.
        blockLines.stream().filter(entry -> entry.getKey().isInstance(block) && configs.contains(entry.getValue().getUid()))
                .forEach(entry -> entry.getValue().appendTooltip(line -> lines.add(line.getString()),
                        new Basin(basin, data.copy()), new IPluginConfig() {}));
        // Joining with newlines makes the single-line expectations also prove that exactly one
        // line was added.
        return String.join("\n", lines);
    }
}
