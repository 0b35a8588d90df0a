package com.pelnovex.binding.item;

import com.pelnovex.binding.spoils.SpoilsText;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemAttributeModifiers;

/**
 * The Maw hide armour set: helmet, chestplate, leggings and boots, each with its own power line in the
 * tooltip. The leggings also add water movement efficiency.
 */
public class MawHideArmorItem extends ArmorItem {
    // Id of the leggings' swim modifier.
    private static final ResourceLocation SWIM = ResourceLocation.fromNamespaceAndPath("binding",
            "maw_hide_leggings_swim");

    /**
     * Built on first request. An item's type never changes, so the cached value stays correct.
     */
    private ItemAttributeModifiers modifiers;

    public MawHideArmorItem(Holder<ArmorMaterial> material, Type type, Properties props) {
        super(material, type, props);
    }

    /** How many pieces of the Maw's hide a living entity wears. */
    public static int worn(LivingEntity entity) {
        int n = 0;
        // Any Maw hide piece in an armour slot counts, whatever its type.
        for (ItemStack s : entity.getArmorSlots())
            if (s.getItem() instanceof MawHideArmorItem) n++;
        return n;
    }

    /** True when the entity wears the supplied slot from the Maw's hide. */
    public static boolean wearing(LivingEntity entity, Type type) {
        for (ItemStack s : entity.getArmorSlots())
            if (s.getItem() instanceof MawHideArmorItem a && a.getType() == type) return true;
        return false;
    }

    /** True when all four pieces of the Maw's hide are worn. */
    public static boolean fullSet(LivingEntity entity) {
        // Needs four Maw hide pieces in the armour slots. Any type counts toward that number.
        return worn(entity) >= 4;
    }

    /** The material's modifiers, plus the swim bonus on the leggings; built once and cached. */
    @Override
    public ItemAttributeModifiers getDefaultAttributeModifiers() {
        if (modifiers == null) {
            var base = super.getDefaultAttributeModifiers();
            // Only the leggings get the extra 0.5 water movement efficiency, applied while in the
            // legs slot. Other pieces keep the material's modifiers unchanged.
            modifiers = getType() == Type.LEGGINGS
                    ? base.withModifierAdded(Attributes.WATER_MOVEMENT_EFFICIENCY, new AttributeModifier(SWIM, 0.5,
                            AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.LEGS)
                    : base;
        }
        return modifiers;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        String slot = switch (getType()) {
            case HELMET -> "helmet";
            case CHESTPLATE -> "chestplate";
            case LEGGINGS -> "leggings";
            // Any type other than helmet, chestplate or leggings uses the boots key.
            default -> "boots";
        };
        // Only the chestplate's key takes an argument, the number 5. The other power keys get
        // none.
        Object[] args = getType() == Type.CHESTPLATE ? new Object[]{SpoilsText.num(5.0)} : new Object[0];
        tip.add(Component.translatable("item.binding.maw_hide_" + slot + ".power", args)
                .withStyle(ChatFormatting.GOLD));
        tip.add(Component.translatable("item.binding.maw_hide_armor.set").withStyle(ChatFormatting.DARK_GREEN));
    }
}
