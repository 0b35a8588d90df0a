// Stand-in for Minecraft's DefaultAttributes: the attribute suppliers registered per entity type.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;

public final class DefaultAttributes {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    static {
        SUPPLIERS.put(EntityType.PLAYER, Player.createAttributes().build());
        SUPPLIERS.put(EntityType.ARMOR_STAND, LivingEntity.createLivingAttributes().build());
        SUPPLIERS.put(EntityType.ZOMBIE, Zombie.createAttributes().build());
        SUPPLIERS.put(EntityType.HUSK, Zombie.createAttributes().build());
        SUPPLIERS.put(EntityType.DROWNED, Zombie.createAttributes().build());
        SUPPLIERS.put(EntityType.SKELETON, AbstractSkeleton.createAttributes().build());
        SUPPLIERS.put(EntityType.STRAY, AbstractSkeleton.createAttributes().build());
        SUPPLIERS.put(EntityType.SPIDER, monster(16.0, 0.3, 2.0).build());
        SUPPLIERS.put(EntityType.CREEPER, monster(20.0, 0.25, 2.0).build());
        SUPPLIERS.put(EntityType.ENDERMAN, monster(40.0, 0.3, 7.0).add(Attributes.FOLLOW_RANGE, 64.0).build());
        SUPPLIERS.put(EntityType.WITCH, monster(26.0, 0.25, 2.0).build());
        SUPPLIERS.put(EntityType.VEX, monster(14.0, 0.7, 4.0).build());
        SUPPLIERS.put(EntityType.WARDEN, monster(500.0, 0.3, 30.0).add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.ATTACK_KNOCKBACK, 1.5).build());
        SUPPLIERS.put(EntityType.WITHER, monster(300.0, 0.6, 2.0).add(Attributes.FLYING_SPEED, 0.6)
                .add(Attributes.FOLLOW_RANGE, 40.0).add(Attributes.ARMOR, 4.0).build());
        SUPPLIERS.put(EntityType.SLIME, monster(1.0, 0.2, 2.0).build());
        SUPPLIERS.put(EntityType.MAGMA_CUBE, monster(1.0, 0.2, 2.0).build());
        SUPPLIERS.put(EntityType.GHAST, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 10.0)
                .add(Attributes.FOLLOW_RANGE, 100.0).build());
        SUPPLIERS.put(EntityType.PHANTOM, monster(20.0, 0.7, 2.0).build());
        SUPPLIERS.put(EntityType.ENDER_DRAGON, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 200.0).build());
        SUPPLIERS.put(EntityType.VILLAGER, Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.5)
                .add(Attributes.FOLLOW_RANGE, 48.0).build());
        SUPPLIERS.put(EntityType.WANDERING_TRADER, Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.5).build());
        SUPPLIERS.put(EntityType.IRON_GOLEM, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 100.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25).add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.ATTACK_DAMAGE, 15.0).build());
        SUPPLIERS.put(EntityType.PIG, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 10.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25).build());
        SUPPLIERS.put(EntityType.WOLF, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 8.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3).add(Attributes.ATTACK_DAMAGE, 4.0).build());
        creatures(3.0, "cod", "salmon", "pufferfish", "tropical_fish", "rabbit");
        creatures(4.0, "chicken", "snow_golem");
        creatures(6.0, "bat", "parrot", "tadpole");
        creatures(8.0, "sheep");
        creatures(10.0, "cow", "mooshroom", "squid", "glow_squid", "dolphin", "bee", "cat", "ocelot", "fox", "frog",
                "goat");
        creatures(12.0, "armadillo");
        creatures(14.0, "axolotl", "sniffer");
        creatures(15.0, "horse", "donkey", "mule", "skeleton_horse", "zombie_horse", "llama", "trader_llama");
        creatures(20.0, "allay", "panda", "strider");
        creatures(30.0, "polar_bear", "turtle");
        creatures(32.0, "camel");
        monsters(8.0, "silverfish", "endermite");
        monsters(12.0, "cave_spider");
        monsters(16.0, "piglin");
        monsters(20.0, "blaze");
        monsters(24.0, "pillager", "vindicator", "evoker");
        monsters(30.0, "guardian", "breeze", "shulker");
        monsters(32.0, "illusioner");
        monsters(40.0, "hoglin", "zoglin");
        monsters(50.0, "piglin_brute");
        monsters(80.0, "elder_guardian");
        monsters(100.0, "ravager", "giant");
        for (String name : new String[]{"zombie_villager", "zombified_piglin"}) {
            put(type(name), Zombie.createAttributes().build());
        }
        for (String name : new String[]{"bogged", "wither_skeleton"}) {
            put(type(name), AbstractSkeleton.createAttributes().build());
        }
    }

    /** The game's creatures that the mod names only by id, each with its health. */
    private static void creatures(double health, String... names) {
        for (String name : names) {
            put(type(name), Mob.createMobAttributes().add(Attributes.MAX_HEALTH, health)
                    .add(Attributes.MOVEMENT_SPEED, 0.25).build());
        }
    }

    private static void monsters(double health, String... names) {
        for (String name : names) put(type(name), monster(health, 0.25, 3.0).build());
    }

    @SuppressWarnings("unchecked")
    private static EntityType<? extends LivingEntity> type(String name) {
        return (EntityType<? extends LivingEntity>) BuiltInRegistries.ENTITY_TYPE.get(
                ResourceLocation.withDefaultNamespace(name));
    }

    private static AttributeSupplier.Builder monster(double health, double speed, double damage) {
        return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, health).add(Attributes.MOVEMENT_SPEED, speed)
                .add(Attributes.ATTACK_DAMAGE, damage);
    }

    private DefaultAttributes() {
    }

    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        // A type with no registered supplier gets fresh plain living-entity defaults in this stub.
        // In Minecraft the map lookup gives null instead.
        return supplier != null ? supplier : LivingEntity.createLivingAttributes().build();
    }

    public static boolean hasSupplier(EntityType<?> type) { return SUPPLIERS.containsKey(type); }

    /** Records the supplier an attribute-creation event gave for a type (the loader's stand-in calls this). */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }
}
