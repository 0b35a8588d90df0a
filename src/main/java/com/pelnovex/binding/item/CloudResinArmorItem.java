package com.pelnovex.binding.item;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;

/**
 * A piece of cloud resin armour. Worn as a full set it lets its wearer glide by holding sneak in
 * the air (see SkyEventHandler).
 */
public class CloudResinArmorItem extends ArmorItem {

    public CloudResinArmorItem(Holder<ArmorMaterial> material, Type type, Properties properties) {
        super(material, type, properties);
    }

    /** True when all four armour slots hold cloud resin. */
    public static boolean hasFullSet(Player player) {
        int worn = 0;
        for (ItemStack stack : player.getArmorSlots()) {
            if (stack.getItem() instanceof CloudResinArmorItem) worn++;
        }
        return worn >= 4;
    }
}
