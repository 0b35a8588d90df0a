// Stand-in for Minecraft's EntityType: a factory for one kind of entity, with its size, category and flags.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.MagmaCube;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Stray;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.LlamaSpit;
import net.minecraft.world.entity.projectile.ShulkerBullet;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootTable;

public class EntityType<T extends Entity> implements net.minecraft.world.level.entity.EntityTypeTest<Entity, T> {
    public static final EntityType<AreaEffectCloud> AREA_EFFECT_CLOUD = register("area_effect_cloud",
            Builder.<AreaEffectCloud>of(AreaEffectCloud::new, MobCategory.MISC).fireImmune().sized(6.0F, 0.5F));
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand",
            Builder.<ArmorStand>of(ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F).eyeHeight(1.7775F));
    public static final EntityType<Arrow> ARROW = register("arrow",
            Builder.<Arrow>of(Arrow::new, MobCategory.MISC).sized(0.5F, 0.5F).eyeHeight(0.13F));
    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = register("block_display",
            Builder.<Display.BlockDisplay>of(Display.BlockDisplay::new, MobCategory.MISC).sized(0.0F, 0.0F));
    public static final EntityType<?> BOGGED = register("bogged",
            Builder.of(PlainCreatures.Skeleton::new, MobCategory.MONSTER).sized(0.6F, 1.99F));
    public static final EntityType<?> CAMEL = register("camel",
            Builder.of(PlainCreatures.Animal::new, MobCategory.CREATURE).sized(1.7F, 2.375F));
    public static final EntityType<?> CAT = register("cat",
            Builder.of(PlainCreatures.Animal::new, MobCategory.CREATURE).sized(0.6F, 0.7F));
    /**
     * Built with Spider's constructor, so this type yields plain Spider objects; the game's cave
     * spider type builds CaveSpider, a Spider subclass.
     */
    public static final EntityType<?> CAVE_SPIDER = register("cave_spider",
            Builder.<Spider>of(Spider::new, MobCategory.MONSTER).sized(0.7F, 0.5F));
    public static final EntityType<Creeper> CREEPER = register("creeper",
            Builder.<Creeper>of(Creeper::new, MobCategory.MONSTER).sized(0.6F, 1.7F));
    public static final EntityType<Drowned> DROWNED = register("drowned",
            Builder.<Drowned>of(Drowned::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<?> ELDER_GUARDIAN = register("elder_guardian",
            Builder.of(PlainCreatures.Monster::new, MobCategory.MONSTER).sized(1.9975F, 1.9975F));
    public static final EntityType<EnderDragon> ENDER_DRAGON = register("ender_dragon",
            Builder.<EnderDragon>of(EnderDragon::new, MobCategory.MONSTER).fireImmune().sized(16.0F, 8.0F));
    public static final EntityType<EnderMan> ENDERMAN = register("enderman",
            Builder.<EnderMan>of(EnderMan::new, MobCategory.MONSTER).sized(0.6F, 2.9F).eyeHeight(2.55F));
    public static final EntityType<EvokerFangs> EVOKER_FANGS = register("evoker_fangs",
            Builder.<EvokerFangs>of(EvokerFangs::new, MobCategory.MISC).sized(0.5F, 0.8F));
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb",
            Builder.<ExperienceOrb>of(ExperienceOrb::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<FishingHook> FISHING_BOBBER = register("fishing_bobber",
            Builder.<FishingHook>of(FishingHook::new, MobCategory.MISC).noSave().noSummon().sized(0.25F, 0.25F));
    public static final EntityType<LargeFireball> FIREBALL = register("fireball",
            Builder.<LargeFireball>of(LargeFireball::new, MobCategory.MISC).sized(1.0F, 1.0F));
    public static final EntityType<?> FOX = register("fox",
            Builder.of(PlainCreatures.Animal::new, MobCategory.CREATURE).sized(0.6F, 0.7F));
    public static final EntityType<Ghast> GHAST = register("ghast",
            Builder.<Ghast>of(Ghast::new, MobCategory.MONSTER).fireImmune().sized(4.0F, 4.0F));
    public static final EntityType<?> GIANT = register("giant",
            Builder.of(PlainCreatures.Monster::new, MobCategory.MONSTER).sized(3.6F, 12.0F));
    public static final EntityType<?> GLOW_SQUID = register("glow_squid",
            Builder.of(PlainCreatures.WaterAnimal::new, MobCategory.UNDERGROUND_WATER_CREATURE).sized(0.8F, 0.8F));
    public static final EntityType<Husk> HUSK = register("husk",
            Builder.<Husk>of(Husk::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<?> ILLUSIONER = register("illusioner",
            Builder.of(PlainCreatures.Illager::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<IronGolem> IRON_GOLEM = register("iron_golem",
            Builder.<IronGolem>of(IronGolem::new, MobCategory.MISC).sized(1.4F, 2.7F));
    public static final EntityType<ItemEntity> ITEM = register("item",
            Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).eyeHeight(0.2125F));
    public static final EntityType<ItemFrame> ITEM_FRAME = register("item_frame",
            Builder.<ItemFrame>of(ItemFrame::new, MobCategory.MISC).sized(0.5F, 0.5F).eyeHeight(0.0F));
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt",
            Builder.<LightningBolt>of(LightningBolt::new, MobCategory.MISC).noSave().sized(0.0F, 0.0F));
    public static final EntityType<LlamaSpit> LLAMA_SPIT = register("llama_spit",
            Builder.<LlamaSpit>of(LlamaSpit::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<MagmaCube> MAGMA_CUBE = register("magma_cube",
            Builder.<MagmaCube>of(MagmaCube::new, MobCategory.MONSTER).fireImmune().sized(0.52F, 0.52F));
    public static final EntityType<Phantom> PHANTOM = register("phantom",
            Builder.<Phantom>of(Phantom::new, MobCategory.MONSTER).sized(0.9F, 0.5F));
    public static final EntityType<Pig> PIG = register("pig",
            Builder.<Pig>of(Pig::new, MobCategory.CREATURE).sized(0.9F, 0.9F));
    public static final EntityType<ThrownPotion> POTION = register("potion",
            Builder.<ThrownPotion>of(ThrownPotion::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<?> RABBIT = register("rabbit",
            Builder.of(PlainCreatures.Animal::new, MobCategory.CREATURE).sized(0.4F, 0.5F));
    public static final EntityType<ShulkerBullet> SHULKER_BULLET = register("shulker_bullet",
            Builder.<ShulkerBullet>of(ShulkerBullet::new, MobCategory.MISC).sized(0.3125F, 0.3125F));
    public static final EntityType<Skeleton> SKELETON = register("skeleton",
            Builder.<Skeleton>of(Skeleton::new, MobCategory.MONSTER).sized(0.6F, 1.99F).eyeHeight(1.74F));
    public static final EntityType<Slime> SLIME = register("slime",
            Builder.<Slime>of(Slime::new, MobCategory.MONSTER).sized(0.52F, 0.52F));
    public static final EntityType<SmallFireball> SMALL_FIREBALL = register("small_fireball",
            Builder.<SmallFireball>of(SmallFireball::new, MobCategory.MISC).sized(0.3125F, 0.3125F));
    public static final EntityType<Snowball> SNOWBALL = register("snowball",
            Builder.<Snowball>of(Snowball::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<Spider> SPIDER = register("spider",
            Builder.<Spider>of(Spider::new, MobCategory.MONSTER).sized(1.4F, 0.9F).eyeHeight(0.65F));
    public static final EntityType<Stray> STRAY = register("stray",
            Builder.<Stray>of(Stray::new, MobCategory.MONSTER).sized(0.6F, 1.99F).eyeHeight(1.74F));
    public static final EntityType<Vex> VEX = register("vex",
            Builder.<Vex>of(Vex::new, MobCategory.MONSTER).fireImmune().sized(0.4F, 0.8F).eyeHeight(0.51875F));
    public static final EntityType<Villager> VILLAGER = register("villager",
            Builder.<Villager>of(Villager::new, MobCategory.MISC).sized(0.6F, 1.95F).eyeHeight(1.62F));
    public static final EntityType<WanderingTrader> WANDERING_TRADER = register("wandering_trader",
            Builder.<WanderingTrader>of(WanderingTrader::new, MobCategory.CREATURE).sized(0.6F, 1.95F).eyeHeight(1.62F));
    public static final EntityType<Warden> WARDEN = register("warden",
            Builder.<Warden>of(Warden::new, MobCategory.MONSTER).sized(0.9F, 2.9F).fireImmune());
    public static final EntityType<Witch> WITCH = register("witch",
            Builder.<Witch>of(Witch::new, MobCategory.MONSTER).sized(0.6F, 1.95F).eyeHeight(1.62F));
    public static final EntityType<WitherBoss> WITHER = register("wither",
            Builder.<WitherBoss>of(WitherBoss::new, MobCategory.MONSTER).fireImmune().sized(0.9F, 3.5F));
    public static final EntityType<Wolf> WOLF = register("wolf",
            Builder.<Wolf>of(Wolf::new, MobCategory.CREATURE).sized(0.6F, 0.85F).eyeHeight(0.68F));
    public static final EntityType<?> ZOGLIN = register("zoglin",
            Builder.of(PlainCreatures.Monster::new, MobCategory.MONSTER).sized(1.3965F, 1.4F));
    public static final EntityType<Zombie> ZOMBIE = register("zombie",
            Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    /**
     * No tracking range or update interval is set, so players get the builder's defaults of 5 and
     * 3; the game's player type sets 32 and 2.
     */
    public static final EntityType<Player> PLAYER = register("player",
            Builder.<Player>createNothing(MobCategory.MISC).noSave().noSummon().sized(0.6F, 1.8F).eyeHeight(1.62F));

    /** The rest of the game's creatures that the mod names by id, each of the plain class of its kind. */
    static {
        register("allay", Builder.of(PlainCreatures.Creature::new, MobCategory.CREATURE).sized(0.35F, 0.6F));
        register("armadillo", Builder.of(PlainCreatures.Animal::new, MobCategory.CREATURE).sized(0.7F, 0.65F));
        register("axolotl", Builder.of(PlainCreatures.Animal::new, MobCategory.AXOLOTLS).sized(0.75F, 0.42F));
        register("bat", Builder.of(PlainCreatures.Creature::new, MobCategory.AMBIENT).sized(0.5F, 0.9F));
        register("bee", Builder.of(PlainCreatures.Animal::new, MobCategory.CREATURE).sized(0.7F, 0.6F));
        register("blaze", Builder.of(PlainCreatures.Monster::new, MobCategory.MONSTER).fireImmune().sized(0.6F, 1.8F));
        register("breeze", Builder.of(PlainCreatures.Monster::new, MobCategory.MONSTER).sized(0.6F, 1.77F));
        register("chicken", Builder.of(PlainCreatures.Animal::new, MobCategory.CREATURE).sized(0.4F, 0.7F));
        register("cod", Builder.of(PlainCreatures.WaterAnimal::new, MobCategory.WATER_AMBIENT).sized(0.5F, 0.3F));
        register("cow", Builder.of(PlainCreatures.Animal::new, MobCategory.CREATURE).sized(0.9F, 1.4F));
        register("dolphin", Builder.of(PlainCreatures.WaterAnimal::new, MobCategory.WATER_CREATURE).sized(0.9F, 0.6F));
        register("donkey", Builder.of(PlainCreatures.Animal::new, MobCategory.CREATURE).sized(1.3964844F, 1.5F));
        register("endermite", Builder.of(PlainCreatures.Monster::new, MobCategory.MONSTER).sized(0.4F, 0.3F));
        register("evoker", Builder.of(PlainCreatures.Illager::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
        register("frog", Builder.of(PlainCreatures.Animal::new, MobCategory.CREATURE).sized(0.5F, 0.5F));
        register("goat", Builder.of(PlainCreatures.Animal::new, MobCategory.CREATURE).sized(0.9F, 1.3F));
        register("guardian", Builder.of(PlainCreatures.Monster::new, MobCategory.MONSTER).sized(0.85F, 0.85F));
        register("hoglin", Builder.of(PlainCreatures.Animal::new, MobCategory.MONSTER).sized(1.3964844F, 1.4F));
        register("horse", Builder.of(PlainCreatures.Animal::new, MobCategory.CREATURE).sized(1.3964844F, 1.6F));
        register("llama", Builder.of(PlainCreatures.Animal::new, MobCategory.CREATURE).sized(0.9F, 1.87F));
        register("mooshroom", Builder.of(PlainCreatures.Animal::new, MobCategory.CREATURE).sized(0.9F, 1.4F));
        register("mule", Builder.of(PlainCreatures.Animal::new, MobCategory.CREATURE).sized(1.3964844F, 1.6F));
        register("ocelot", Builder.of(PlainCreatures.Animal::new, MobCategory.CREATURE).sized(0.6F, 0.7F));
        register("panda", Builder.of(PlainCreatures.Animal::new, MobCategory.CREATURE).sized(1.3F, 1.25F));
        register("parrot", Builder.of(PlainCreatures.Animal::new, MobCategory.CREATURE).sized(0.5F, 0.9F));
        register("piglin", Builder.of(PlainCreatures.Piglin::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
        register("piglin_brute", Builder.of(PlainCreatures.Piglin::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
        register("pillager", Builder.of(PlainCreatures.Illager::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
        register("polar_bear", Builder.of(PlainCreatures.Animal::new, MobCategory.CREATURE).sized(1.4F, 1.4F));
        register("pufferfish", Builder.of(PlainCreatures.WaterAnimal::new, MobCategory.WATER_AMBIENT).sized(0.7F, 0.7F));
        register("ravager", Builder.of(PlainCreatures.Monster::new, MobCategory.MONSTER).sized(1.95F, 2.2F));
        register("salmon", Builder.of(PlainCreatures.WaterAnimal::new, MobCategory.WATER_AMBIENT).sized(0.7F, 0.4F));
        register("sheep", Builder.of(PlainCreatures.Animal::new, MobCategory.CREATURE).sized(0.9F, 1.3F));
        register("shulker", Builder.of(PlainCreatures.Monster::new, MobCategory.MONSTER).fireImmune().sized(1.0F, 1.0F));
        register("silverfish", Builder.of(PlainCreatures.Monster::new, MobCategory.MONSTER).sized(0.4F, 0.3F));
        register("skeleton_horse", Builder.of(PlainCreatures.Animal::new, MobCategory.CREATURE).sized(1.3964844F, 1.6F));
        register("sniffer", Builder.of(PlainCreatures.Animal::new, MobCategory.CREATURE).sized(1.9F, 1.75F));
        register("snow_golem", Builder.of(PlainCreatures.Golem::new, MobCategory.MISC).sized(0.7F, 1.9F));
        register("squid", Builder.of(PlainCreatures.WaterAnimal::new, MobCategory.WATER_CREATURE).sized(0.8F, 0.8F));
        register("strider", Builder.of(PlainCreatures.Animal::new, MobCategory.CREATURE).fireImmune().sized(0.9F, 1.7F));
        register("tadpole", Builder.of(PlainCreatures.WaterAnimal::new, MobCategory.CREATURE).sized(0.4F, 0.3F));
        register("trader_llama", Builder.of(PlainCreatures.Animal::new, MobCategory.CREATURE).sized(0.9F, 1.87F));
        register("tropical_fish", Builder.of(PlainCreatures.WaterAnimal::new, MobCategory.WATER_AMBIENT).sized(0.5F, 0.4F));
        register("turtle", Builder.of(PlainCreatures.Animal::new, MobCategory.CREATURE).sized(1.2F, 0.4F));
        register("vindicator", Builder.of(PlainCreatures.Illager::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
        register("wither_skeleton", Builder.of(PlainCreatures.Skeleton::new, MobCategory.MONSTER).fireImmune().sized(0.7F, 2.4F));
        register("zombie_horse", Builder.of(PlainCreatures.Animal::new, MobCategory.CREATURE).sized(1.3964844F, 1.6F));
        // Both this id and the next build plain Zombie objects here, where the game uses
        // ZombieVillager and ZombifiedPiglin, each a Zombie subclass.
        register("zombie_villager", Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
        register("zombified_piglin", Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).fireImmune().sized(0.6F, 1.95F));
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final boolean serialize;
    private final boolean summon;
    private final boolean fireImmune;
    private final boolean canSpawnFarFromPlayer;
    private final int clientTrackingRange;
    private final int updateInterval;
    private final EntityDimensions dimensions;
    @Nullable
    private String descriptionId;
    @Nullable
    private final String builtName;

    public EntityType(EntityFactory<T> factory, MobCategory category, boolean serialize, boolean summon,
                      boolean fireImmune, boolean canSpawnFarFromPlayer, int clientTrackingRange, int updateInterval,
                      EntityDimensions dimensions, @Nullable String builtName) {
        this.factory = factory;
        this.category = category;
        this.serialize = serialize;
        this.summon = summon;
        this.fireImmune = fireImmune;
        this.canSpawnFarFromPlayer = canSpawnFarFromPlayer;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.dimensions = dimensions;
        this.builtName = builtName;
    }

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        EntityType<T> type = builder.build(name);
        Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name), type);
        return type;
    }

    @Nullable
    public static ResourceLocation getKey(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    public static Optional<EntityType<?>> byString(String key) {
        ResourceLocation location = ResourceLocation.tryParse(key);
        return location == null ? Optional.empty() : BuiltInRegistries.ENTITY_TYPE.getOptional(location);
    }

    public static Optional<Entity> create(CompoundTag tag, Level level) {
        // An id that fails to parse or is not registered gives an empty result with nothing
        // logged; the game's method also logs a warning that it skipped the entity.
        return byString(tag.getString(Entity.ID_TAG)).map(type -> type.create(level)).map(entity -> {
            entity.load(tag);
            return entity;
        });
    }

    @Nullable
    public static Entity loadEntityRecursive(CompoundTag tag, Level level, java.util.function.Function<Entity, Entity> onLoad) {
        // Passengers stored in the tag are not read; the game's method also loads each passenger
        // the same way and mounts it on the entity before returning.
        return create(tag, level).map(onLoad).orElse(null);
    }

    @Nullable
    public T create(Level level) { return factory.create(this, level); }

    @Nullable
    public T create(ServerLevel level, @Nullable Consumer<T> configure, BlockPos pos, MobSpawnType spawnType,
                    boolean alignToGround, boolean offsetFromCollision) {
        T entity = create(level);
        if (entity == null) return null;
        // alignToGround lifts the entity by a flat 1.0 block, and offsetFromCollision is ignored;
        // the game computes the lift from block collision shapes under the position, searching one
        // block further down when the second flag is set. Example: a spawn at block y 64 with
        // alignToGround lands at y 65.0 here.
        double y = pos.getY() + (alignToGround ? 1.0 : 0.0);
        // The yaw is nextFloat() times 360, in [0, 360); the game wraps it into [-180, 180) first.
        entity.moveTo(pos.getX() + 0.5, y, pos.getZ() + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
        if (entity instanceof Mob mob) {
            mob.yHeadRot = mob.getYRot();
            mob.yBodyRot = mob.getYRot();
            net.neoforged.neoforge.event.EventHooks.finalizeMobSpawn(mob, level,
                    level.getCurrentDifficultyAt(mob.blockPosition()), spawnType, null);
        }
        if (configure != null) configure.accept(entity);
        return entity;
    }

    @Nullable
    public T spawn(ServerLevel level, BlockPos pos, MobSpawnType spawnType) {
        return spawn(level, (Consumer<T>) null, pos, spawnType, false, false);
    }

    @Nullable
    public T spawn(ServerLevel level, @Nullable Consumer<T> configure, BlockPos pos, MobSpawnType spawnType,
                   boolean alignToGround, boolean offsetFromCollision) {
        T entity = create(level, configure, pos, spawnType, alignToGround, offsetFromCollision);
        if (entity != null) level.addFreshEntityWithPassengers(entity);
        return entity;
    }

    @Nullable
    public T spawn(ServerLevel level, @Nullable ItemStack stack, @Nullable Player player, BlockPos pos,
                   MobSpawnType spawnType, boolean alignToGround, boolean offsetFromCollision) {
        // The stack and player are ignored; the game builds a configure step from them that copies
        // the stack's custom name and stored entity data onto the new entity.
        return spawn(level, (Consumer<T>) null, pos, spawnType, alignToGround, offsetFromCollision);
    }

    public EntityDimensions getDimensions() { return dimensions; }

    public net.minecraft.world.phys.AABB getSpawnAABB(double x, double y, double z) {
        // Uses the plain width and height, since this stub keeps no spawnDimensionsScale; the game
        // multiplies both by that scale. Example: width 0.6 at x 10 gives x from 9.7 to 10.3.
        float half = getWidth() / 2.0F;
        return new net.minecraft.world.phys.AABB(x - half, y, z - half, x + half, y + getHeight(), z + half);
    }

    public float getWidth() { return dimensions.width(); }

    public float getHeight() { return dimensions.height(); }

    public MobCategory getCategory() { return category; }

    public boolean canSerialize() { return serialize; }

    public boolean canSummon() { return summon; }

    public boolean fireImmune() { return fireImmune; }

    public boolean canSpawnFarFromPlayer() { return canSpawnFarFromPlayer; }

    public int clientTrackingRange() { return clientTrackingRange; }

    public int updateInterval() { return updateInterval; }

    @Nullable
    public String getEncodeId() {
        ResourceLocation key = getKey(this);
        return serialize && key != null ? key.toString() : null;
    }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation key = getKey(this);
            descriptionId = key != null ? "entity." + key.getNamespace() + "." + key.getPath().replace('/', '.')
                    : "entity.unregistered." + (builtName == null ? "unnamed" : builtName);
        }
        return descriptionId;
    }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    public String toShortString() {
        ResourceLocation key = getKey(this);
        return key == null ? String.valueOf(builtName) : key.getPath();
    }

    @Override
    public String toString() { return getDescriptionId(); }

    public ResourceKey<LootTable> getDefaultLootTable() {
        ResourceLocation key = getKey(this);
        ResourceLocation location = key == null ? ResourceLocation.withDefaultNamespace("empty")
                : key.withPrefix("entities/");
        return ResourceKey.create(Registries.LOOT_TABLE, location);
    }

    public Holder.Reference<EntityType<?>> builtInRegistryHolder() {
        return BuiltInRegistries.ENTITY_TYPE.getHolderOrThrow(
                ResourceKey.create(Registries.ENTITY_TYPE, getKey(this)));
    }

    public boolean is(TagKey<EntityType<?>> tag) { return getKey(this) != null && builtInRegistryHolder().is(tag); }

    public boolean is(net.minecraft.core.HolderSet<EntityType<?>> set) {
        return getKey(this) != null && set.contains(builtInRegistryHolder());
    }

    @Nullable
    @SuppressWarnings("unchecked")
    @Override
    public T tryCast(Entity entity) { return entity.getType() == this ? (T) entity : null; }

    @Override
    public Class<? extends Entity> getBaseClass() { return Entity.class; }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        @Nullable
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private boolean serialize = true;
        private boolean summon = true;
        private boolean fireImmune;
        private boolean canSpawnFarFromPlayer;
        /**
         * No registration in this stub changes these defaults, so every type here reports a
         * tracking range of 5 and an update interval of 3, where the game gives many types their
         * own values.
         */
        private int clientTrackingRange = 5;
        private int updateInterval = 3;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
            this.canSpawnFarFromPlayer = category == MobCategory.CREATURE || category == MobCategory.MISC;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>((type, level) -> null, category);
        }

        public Builder<T> sized(float width, float height) {
            this.dimensions = EntityDimensions.scalable(width, height).withEyeHeight(height * 0.85F);
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.dimensions = dimensions.withEyeHeight(eyeHeight);
            return this;
        }

        public Builder<T> noSummon() {
            this.summon = false;
            return this;
        }

        public Builder<T> noSave() {
            this.serialize = false;
            return this;
        }

        public Builder<T> fireImmune() {
            this.fireImmune = true;
            return this;
        }

        public Builder<T> canSpawnFarFromPlayer() {
            this.canSpawnFarFromPlayer = true;
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        public Builder<T> updateInterval(int interval) {
            this.updateInterval = interval;
            return this;
        }

        public Builder<T> setTrackingRange(int range) { return clientTrackingRange(range); }

        public Builder<T> setUpdateInterval(int interval) { return updateInterval(interval); }

        /**
         * Ignores the flag; NeoForge's builder stores it so the built type reports whether it
         * should receive velocity updates.
         */
        public Builder<T> setShouldReceiveVelocityUpdates(boolean value) { return this; }

        /**
         * Ignores the blocks; the game's builder keeps them as blocks that are not treated as
         * dangerous for this type.
         */
        public Builder<T> immuneTo(net.minecraft.world.level.block.Block... blocks) { return this; }

        /**
         * This method and the next two ignore their arguments, so no type here has passenger or
         * vehicle attachment points; the game's builder records them in the type's dimensions.
         */
        public Builder<T> passengerAttachments(float... offsets) { return this; }

        public Builder<T> ridingOffset(float offset) { return this; }

        public Builder<T> vehicleAttachment(net.minecraft.world.phys.Vec3 attachment) { return this; }

        /**
         * Ignores the scale; the game's builder stores it for getSpawnAABB, so spawn boxes here
         * never use a scale.
         */
        public Builder<T> spawnDimensionsScale(float scale) { return this; }

        public EntityType<T> build(@Nullable String name) {
            return new EntityType<>(factory, category, serialize, summon, fireImmune, canSpawnFarFromPlayer,
                    clientTrackingRange, updateInterval, dimensions, name);
        }
    }
}
