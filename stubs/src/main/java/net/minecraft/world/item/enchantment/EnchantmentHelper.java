// Stand-in for Minecraft's EnchantmentHelper: reads enchantment levels and effects off stacks and equipment.
package net.minecraft.world.item.enchantment;

import java.util.function.Consumer;
import java.util.function.ObjIntConsumer;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    public static int getItemEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) {
        return stack.getEnchantmentLevel(enchantment);
    }

    /** The highest level of the enchantment over the entity's equipment in the slots it works in. */
    public static int getEnchantmentLevel(Holder<Enchantment> enchantment, LivingEntity entity) {
        int best = 0;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (enchantment.value().matchingSlot(slot)) {
                best = Math.max(best, getItemEnchantmentLevel(enchantment, entity.getItemBySlot(slot)));
            }
        }
        return best;
    }

    public static ItemEnchantments getEnchantmentsForCrafting(ItemStack stack) {
        return stack.getOrDefault(componentType(stack), ItemEnchantments.EMPTY);
    }

    private static DataComponentType<ItemEnchantments> componentType(ItemStack stack) {
        return stack.is(Items.ENCHANTED_BOOK) ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS;
    }

    public static ItemEnchantments updateEnchantments(ItemStack stack, Consumer<ItemEnchantments.Mutable> change) {
        DataComponentType<ItemEnchantments> type = componentType(stack);
        // A stack with no enchantment component gains one here; Minecraft leaves such a stack
        // unchanged and returns an empty list without calling change.
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(stack.getOrDefault(type, ItemEnchantments.EMPTY));
        change.accept(m);
        ItemEnchantments done = m.toImmutable();
        stack.set(type, done);
        return done;
    }

    public static void setEnchantments(ItemStack stack, ItemEnchantments enchantments) {
        stack.set(componentType(stack), enchantments);
    }

    public static boolean hasAnyEnchantments(ItemStack stack) {
        return !stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).isEmpty()
                || !stack.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY).isEmpty();
    }

    private static void forEach(ItemStack stack, ObjIntConsumer<Holder<Enchantment>> visit) {
        // The item's full list (an item may add built-in levels), read through the running server's registries.
        net.minecraft.server.MinecraftServer server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        ItemEnchantments all = server == null ? stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY)
                : stack.getAllEnchantments(server.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.ENCHANTMENT));
        for (var e : all.entrySet()) {
            visit.accept(e.getKey(), e.getIntValue());
        }
    }

    /** Whether any enchantment on the stack has this kind of effect. */
    public static boolean has(ItemStack stack, DataComponentType<?> effect) {
        boolean[] found = {false};
        forEach(stack, (enchantment, level) -> found[0] |= enchantment.value().hasEffect(effect));
        return found[0];
    }

    private static float sum(ItemStack stack, DataComponentType<LevelBasedValue> effect) {
        float[] total = {0.0F};
        forEach(stack, (enchantment, level) -> {
            LevelBasedValue value = enchantment.value().getEffect(effect);
            if (value != null) {
                total[0] += value.calculate(level);
            }
        });
        return total[0];
    }

    /** Protection points from the enchantments on every worn piece; none against damage that bypasses invulnerability. */
    public static float getDamageProtection(ServerLevel level, LivingEntity entity, DamageSource source) {
        // Armor slots are used here whatever slots the enchantment names, and damage that bypasses
        // invulnerability is ruled out in code; Minecraft checks each enchantment's own slots and
        // leaves such limits to its effect conditions.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return 0.0F;
        }
        float total = 0.0F;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.isArmor()) {
                total += sum(entity.getItemBySlot(slot), EnchantmentEffectComponents.DAMAGE_PROTECTION);
            }
        }
        return total;
    }

    public static float modifyDamage(ServerLevel level, ItemStack weapon, Entity target, DamageSource source, float damage) {
        // target and source are ignored, so every damage bonus counts against any target; in
        // Minecraft an effect's conditions can limit it, for instance to some kinds of mob.
        return damage + sum(weapon, EnchantmentEffectComponents.DAMAGE);
    }

    /** Each point of wear is kept off with the chance the enchantments give. */
    public static int processDurabilityChange(ServerLevel level, ItemStack stack, int amount) {
        float chance = Math.min(1.0F, sum(stack, EnchantmentEffectComponents.ITEM_DAMAGE));
        if (chance <= 0.0F) {
            return amount;
        }
        int kept = 0;
        for (int i = 0; i < amount; i++) {
            if (level.getRandom().nextFloat() >= chance) {
                kept++;
            }
        }
        return kept;
    }

    public static float modifyCrossbowChargingTime(ItemStack stack, LivingEntity entity, float seconds) {
        return Math.max(0.0F, seconds + sum(stack, EnchantmentEffectComponents.CROSSBOW_CHARGE_TIME));
    }

    /** Runs the post-attack effects of the attacker's and the victim's equipment. */
    public static void doPostAttackEffects(ServerLevel level, Entity victim, DamageSource source) {
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                postAttack(level, living.getItemBySlot(slot), victim, attacker);
            }
        } else {
            doPostAttackEffectsWithItemSource(level, victim, source, source.getWeaponItem());
        }
    }

    public static void doPostAttackEffectsWithItemSource(ServerLevel level, Entity victim, DamageSource source,
                                                         ItemStack weapon) {
        if (weapon != null && source.getEntity() != null) {
            postAttack(level, weapon, victim, source.getEntity());
        }
    }

    private static void postAttack(ServerLevel level, ItemStack stack, Entity victim, Entity attacker) {
        forEach(stack, (enchantment, lvl) -> {
            EnchantmentEntityEffect effect = enchantment.value().getEffect(EnchantmentEffectComponents.POST_ATTACK);
            if (effect != null) {
                effect.apply(level, lvl, victim, attacker);
            }
        });
    }
}
