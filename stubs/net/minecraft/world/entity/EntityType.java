// Stand-in for Minecraft's EntityType: only what this mod calls.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = living("player",
            Builder.<Player>createNothing(MobCategory.MISC).sized(0.6F, 1.8F).eyeHeight(1.62F), Player.createAttributes());
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt",
            Builder.of(LightningBolt::new, MobCategory.MISC).sized(0.0F, 0.0F));
    public static final EntityType<ItemEntity> ITEM = register("item",
            Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb",
            Builder.<ExperienceOrb>of(ExperienceOrb::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<Arrow> ARROW = register("arrow",
            Builder.<Arrow>of(Arrow::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<ArmorStand> ARMOR_STAND = living("armor_stand",
            Builder.of(ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F), LivingEntity.createLivingAttributes());
    /**
     * monster() never sets fireImmune, so the wither and the warden are not fire-immune here as
     * they are in Minecraft, and each monster is a bare Monster subclass instead of Minecraft's
     * own class such as Zombie.
     */
    public static final EntityType<Monster> ZOMBIE = monster("zombie", 0.6F, 1.95F, Monster.createMonsterAttributes()
            .add(Attributes.FOLLOW_RANGE, 35.0).add(Attributes.MOVEMENT_SPEED, 0.23).add(Attributes.ATTACK_DAMAGE, 3.0)
            .add(Attributes.ARMOR, 2.0));
    public static final EntityType<Monster> SKELETON = monster("skeleton", 0.6F, 1.99F,
            Monster.createMonsterAttributes().add(Attributes.MOVEMENT_SPEED, 0.25));
    public static final EntityType<Monster> SPIDER = monster("spider", 1.4F, 0.9F,
            Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 16.0).add(Attributes.MOVEMENT_SPEED, 0.3));
    public static final EntityType<Monster> CREEPER = monster("creeper", 0.6F, 1.7F,
            Monster.createMonsterAttributes().add(Attributes.MOVEMENT_SPEED, 0.25));
    public static final EntityType<Monster> WITHER = monster("wither", 0.9F, 3.5F, Monster.createMonsterAttributes()
            .add(Attributes.MAX_HEALTH, 300.0).add(Attributes.MOVEMENT_SPEED, 0.6).add(Attributes.FOLLOW_RANGE, 40.0)
            .add(Attributes.ARMOR, 4.0));
    public static final EntityType<Monster> WARDEN = monster("warden", 0.9F, 2.9F, Monster.createMonsterAttributes()
            .add(Attributes.MAX_HEALTH, 500.0).add(Attributes.MOVEMENT_SPEED, 0.3).add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
            .add(Attributes.ATTACK_KNOCKBACK, 1.5).add(Attributes.ATTACK_DAMAGE, 30.0));
    public static final EntityType<Monster> ELDER_GUARDIAN = monster("elder_guardian", 1.9975F, 1.9975F,
            Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 80.0).add(Attributes.MOVEMENT_SPEED, 0.3)
                    .add(Attributes.ATTACK_DAMAGE, 8.0));
    /**
     * The dragon is a bare Mob here, where Minecraft creates its EnderDragon class.
     */
    public static final EntityType<Mob> ENDER_DRAGON = living("ender_dragon",
            Builder.<Mob>of((type, level) -> new Mob(type, level) { }, MobCategory.MONSTER).sized(16.0F, 8.0F).fireImmune(),
            Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 200.0));
    public static final EntityType<TamableAnimal> WOLF = tamable("wolf", 0.6F, 0.85F, Animal.createAnimalAttributes()
            .add(Attributes.MOVEMENT_SPEED, 0.3).add(Attributes.MAX_HEALTH, 8.0).add(Attributes.ATTACK_DAMAGE, 4.0));
    public static final EntityType<TamableAnimal> CAT = tamable("cat", 0.6F, 0.7F, Animal.createAnimalAttributes()
            .add(Attributes.MAX_HEALTH, 10.0).add(Attributes.MOVEMENT_SPEED, 0.3).add(Attributes.ATTACK_DAMAGE, 3.0));
    public static final EntityType<TamableAnimal> PARROT = tamable("parrot", 0.5F, 0.9F, Animal.createAnimalAttributes()
            .add(Attributes.MAX_HEALTH, 6.0).add(Attributes.MOVEMENT_SPEED, 0.2).add(Attributes.ATTACK_DAMAGE, 3.0));

    private final EntityFactory<T> factory;
    private final float width;
    private final float height;
    private final float eyeHeight;
    private final boolean fireImmune;
    private String descriptionId;

    /**
     * The category is accepted but not kept, while Minecraft's type stores it for getCategory.
     */
    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, float eyeHeight,
            boolean fireImmune) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
        this.fireImmune = fireImmune;
    }

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name), builder.build(name));
    }

    private static <T extends LivingEntity> EntityType<T> living(String name, Builder<T> builder,
            AttributeSupplier.Builder attributes) {
        EntityType<T> type = register(name, builder);
        DefaultAttributes.put(type, attributes.build());
        return type;
    }

    private static EntityType<Monster> monster(String name, float width, float height, AttributeSupplier.Builder attributes) {
        return living(name, Builder.<Monster>of((type, level) -> new Monster(type, level) { }, MobCategory.MONSTER)
                .sized(width, height), attributes);
    }

    private static EntityType<TamableAnimal> tamable(String name, float width, float height,
            AttributeSupplier.Builder attributes) {
        // Each of these is a bare TamableAnimal subclass, where Minecraft creates Wolf, Cat or
        // Parrot.
        return living(name, Builder.<TamableAnimal>of((type, level) -> new TamableAnimal(type, level) { },
                MobCategory.CREATURE).sized(width, height), attributes);
    }

    public T create(Level level) {
        // This stub always calls the factory, while Minecraft returns null when the level's
        // feature flags do not enable the type.
        return factory.create(this, level);
    }

    /** Creates the entity at the block's centre, marks how it spawned and adds it to the level. */
    public T spawn(ServerLevel level, BlockPos pos, MobSpawnType spawnType) {
        T entity = create(level);
        if (entity == null) {
            return null;
        }
        // Minecraft also runs finalizeSpawn on mobs here, which can add equipment and pick
        // variants, while this stub only records the spawn type.
        entity.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
        if (entity instanceof Mob mob) {
            mob.setSpawnType(spawnType);
        }
        level.addFreshEntity(entity);
        return entity;
    }

    public boolean is(TagKey<EntityType<?>> tag) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return id != null && BuiltInRegistries.ENTITY_TYPE.isInTag(tag, id);
    }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
            descriptionId = id == null ? "entity.unregistered" : "entity." + id.getNamespace() + "." + id.getPath();
        }
        return descriptionId;
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getEyeHeight() {
        return eyeHeight;
    }

    public boolean fireImmune() {
        return fireImmune;
    }

    @Override
    public String toString() {
        return getDescriptionId();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;
        private float eyeHeight = -1.0F;
        private boolean fireImmune;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>((type, level) -> null, category);
        }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.eyeHeight = eyeHeight;
            return this;
        }

        public Builder<T> fireImmune() {
            this.fireImmune = true;
            return this;
        }

        /**
         * This setting is ignored here, as is updateInterval below, while Minecraft stores both on
         * the type for entity tracking.
         */
        public Builder<T> clientTrackingRange(int chunks) {
            return this;
        }

        public Builder<T> updateInterval(int ticks) {
            return this;
        }

        public EntityType<T> build(String id) {
            return new EntityType<>(factory, category, width, height, eyeHeight >= 0.0F ? eyeHeight : height * 0.85F,
                    fireImmune);
        }
    }
}
