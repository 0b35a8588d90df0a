// Stand-in for Minecraft's EnchantmentEffectComponents: the kinds of effect an enchantment can carry.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.util.Unit;

public final class EnchantmentEffectComponents {
    /** Points of damage protection, added up over worn pieces. */
    public static final DataComponentType<LevelBasedValue> DAMAGE_PROTECTION = DataComponentType.<LevelBasedValue>builder().build();
    /** Damage added to an attack with the enchanted weapon. */
    public static final DataComponentType<LevelBasedValue> DAMAGE = DataComponentType.<LevelBasedValue>builder().build();
    /** Chance that one point of wear is ignored. */
    public static final DataComponentType<LevelBasedValue> ITEM_DAMAGE = DataComponentType.<LevelBasedValue>builder().build();
    /** Seconds added to a crossbow's charge time. */
    public static final DataComponentType<LevelBasedValue> CROSSBOW_CHARGE_TIME = DataComponentType.<LevelBasedValue>builder().build();
    /** What happens to the victim after an attack. */
    public static final DataComponentType<EnchantmentEntityEffect> POST_ATTACK = DataComponentType.<EnchantmentEntityEffect>builder().build();
    public static final DataComponentType<Unit> PREVENT_EQUIPMENT_DROP = DataComponentType.<Unit>builder().build();
    public static final DataComponentType<Unit> PREVENT_ARMOR_CHANGE = DataComponentType.<Unit>builder().build();

    private EnchantmentEffectComponents() {
    }
}
