// Stand-in for Minecraft's DefaultAttributes: the attribute suppliers registered per entity type.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
        AttributeSupplier monster = Monster.createMonsterAttributes().build();
        AttributeSupplier mob = Mob.createMobAttributes().build();
        SUPPLIERS.put(EntityType.PLAYER, Player.createAttributes().build());
        SUPPLIERS.put(EntityType.ARMOR_STAND, LivingEntity.createLivingAttributes().build());
        SUPPLIERS.put(EntityType.ZOMBIE, Zombie.createAttributes().build());
        SUPPLIERS.put(EntityType.HUSK, Zombie.createAttributes().build());
        SUPPLIERS.put(EntityType.DROWNED, Zombie.createAttributes().build());
        SUPPLIERS.put(EntityType.SKELETON, AbstractSkeleton.createAttributes().build());
        SUPPLIERS.put(EntityType.STRAY, AbstractSkeleton.createAttributes().build());
        for (EntityType<? extends LivingEntity> type : List.of(EntityType.CREEPER, EntityType.ENDERMAN, EntityType.SPIDER,
                EntityType.WITCH, EntityType.VEX, EntityType.WARDEN, EntityType.WITHER, EntityType.SLIME,
                EntityType.MAGMA_CUBE, EntityType.GHAST, EntityType.PHANTOM, EntityType.ENDER_DRAGON)) {
            SUPPLIERS.put(type, monster);
        }
        for (EntityType<? extends LivingEntity> type : List.of(EntityType.VILLAGER, EntityType.WANDERING_TRADER,
                EntityType.IRON_GOLEM, EntityType.PIG, EntityType.WOLF)) {
            SUPPLIERS.put(type, mob);
        }
    }

    private DefaultAttributes() {
    }

    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        return supplier != null ? supplier : LivingEntity.createLivingAttributes().build();
    }

    public static boolean hasSupplier(EntityType<?> type) { return SUPPLIERS.containsKey(type); }

    /** Records the supplier an attribute-creation event gave for a type (the loader's stand-in calls this). */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }
}
