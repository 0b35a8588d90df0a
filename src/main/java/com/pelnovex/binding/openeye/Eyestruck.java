package com.pelnovex.binding.openeye;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.neoforged.neoforge.common.Tags;

/**
 * What the Open Eye does to monsters: a marked ("Eyestruck") monster gets
 * {@linkplain #HEALTH more health} and {@linkplain #DAMAGE more damage}, and its death can
 * drop skylashes. Bosses, {@linkplain #SPARED tagged types} and structure or chunk-generation
 * spawns are never marked.
 *
 * <p>{@linkplain #is Marking is permanent}: the mark is kept in the mob's persistent data.
 */
final class Eyestruck {

    private Eyestruck() {
    }

    /** Persistent-data key set on a marked mob. */
    static final String TAG = "binding_eyestruck";

    /** Extra max health and attack damage, as a multiple of the base value. */
    static final double HEALTH = 0.4;
    static final double DAMAGE = 0.3;
    static final float EXPERIENCE = 1.5F;
    /** Chance of a skylash drop, plus this much more per looting level. */
    static final float LASH = 0.06F;
    static final float LASH_LOOTING = 0.02F;

    static final ResourceLocation HEALTH_ID = id("open_eye_health");
    static final ResourceLocation DAMAGE_ID = id("open_eye_damage");

    /** Entity types that are never marked. */
    static final TagKey<EntityType<?>> SPARED = TagKey.create(Registries.ENTITY_TYPE, id("never_eyestruck"));

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("binding", path);
    }

    static boolean is(Entity entity) {
        return entity.getPersistentData().getBoolean(TAG);
    }

    /** Marks a monster once: boosts its health and damage and heals it to the new maximum. */
    static void mark(Mob mob) {
        // Only Enemy mobs are marked. The is() check keeps a second mark from re-healing the mob.
        if (!(mob instanceof Enemy) || spared(mob) || is(mob)) {
            return;
        }
        // The mark is set first; the boosts below also skip any modifier already present.
        mob.getPersistentData().putBoolean(TAG, true);
        // ADD_MULTIPLIED_BASE scales only the base value: a base of 20 health gains 8, to 28; a
        // base of 3 damage gains 0.9, to 3.9.
        boost(mob.getAttribute(Attributes.MAX_HEALTH), HEALTH_ID, HEALTH);
        boost(mob.getAttribute(Attributes.ATTACK_DAMAGE), DAMAGE_ID, DAMAGE);
        // Marking a hurt mob leaves it at the new full health.
        mob.setHealth(mob.getMaxHealth());
    }

    /** Bosses, types in {@link #SPARED}, and structure or chunk-generation spawns. */
    private static boolean spared(Mob mob) {
        MobSpawnType how = mob.getSpawnType();
        return mob.getType().is(Tags.EntityTypes.BOSSES)
                || mob.getType().is(SPARED)
                || how == MobSpawnType.STRUCTURE || how == MobSpawnType.CHUNK_GENERATION;
    }

    private static void boost(AttributeInstance attribute, ResourceLocation id, double amount) {
        // Mobs without attack damage get no attribute here and are skipped. The id check keeps the
        // boost from stacking.
        if (attribute == null || attribute.hasModifier(id)) {
            return;
        }
        attribute.addPermanentModifier(
                new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }

    /**
     * Rolls the dead mob's own loot table into {@code into}, plus skylashes: one or two for a mob
     * that led a band, otherwise a chance of one that grows with looting.
     */
    static void drops(ServerLevel level, LivingEntity dead, DamageSource source, List<ItemEntity> into) {
        LootTable table = level.getServer().reloadableRegistries().getLootTable(dead.getLootTable());
        LootParams.Builder params = new LootParams.Builder(level)
                .withParameter(LootContextParams.THIS_ENTITY, dead)
                .withParameter(LootContextParams.ORIGIN, dead.position())
                .withParameter(LootContextParams.DAMAGE_SOURCE, source)
                .withOptionalParameter(LootContextParams.ATTACKING_ENTITY, source.getEntity())
                .withOptionalParameter(LootContextParams.DIRECT_ATTACKING_ENTITY, source.getDirectEntity());
        // Kill credit wins over the damage source's entity; with neither a player, no luck or
        // last-player parameter is given.
        Player player = dead.getKillCredit() instanceof Player p ? p
                : source.getEntity() instanceof Player p ? p : null;
        if (player != null) {
            params = params.withParameter(LootContextParams.LAST_DAMAGE_PLAYER, player).withLuck(player.getLuck());
        }
        // The ENTITY parameter set requires THIS_ENTITY, ORIGIN and DAMAGE_SOURCE, all given
        // above.
        for (ItemStack stack : table.getRandomItems(params.create(LootContextParamSets.ENTITY))) {
            add(dead, stack, into);
        }
        // A mob that led a band always drops one or two skylashes.
        int lashes = 0;
        if (EyeMarch.ledABand(dead)) {
            lashes = 1 + level.random.nextInt(2);
        } else if (level.random.nextFloat() < LASH + LASH_LOOTING * looting(level, source)) {
            lashes = 1;
        }
        if (lashes > 0) {
            add(dead, new ItemStack(OpenEyeItems.SKYLASH.get(), lashes), into);
        }
    }

    private static int looting(ServerLevel level, DamageSource source) {
        // Looting counts only when the source's entity is living; otherwise it adds nothing.
        if (!(source.getEntity() instanceof LivingEntity killer)) {
            return 0;
        }
        Holder<Enchantment> looting = level.registryAccess()
                .registryOrThrow(Registries.ENCHANTMENT)
                .getHolderOrThrow(Enchantments.LOOTING);
        return EnchantmentHelper.getEnchantmentLevel(looting, killer);
    }

    private static void add(LivingEntity dead, ItemStack stack, List<ItemEntity> into) {
        if (stack.isEmpty()) {
            return;
        }
        // Spawned 0.3 above the mob's feet with the default pickup delay. Items are only collected
        // here; the caller adds them to the world.
        ItemEntity item = new ItemEntity(dead.level(), dead.getX(), dead.getY() + 0.3, dead.getZ(), stack);
        item.setDefaultPickUpDelay();
        into.add(item);
    }
}
