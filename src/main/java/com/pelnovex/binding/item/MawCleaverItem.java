package com.pelnovex.binding.item;

import com.pelnovex.binding.registry.ModMaterials;

import net.minecraft.world.item.SwordItem;

/**
 * The Maw Cleaver, a sword of the Maw's fangs. Struck with, it cuts like any sword; used on a
 * living thing, it tears a limb away (see anatomy.Tearing, which keys on this class).
 */
public class MawCleaverItem extends SwordItem {

    public MawCleaverItem(Properties properties) {
        super(ModMaterials.MAW_FANG_TIER, properties);
    }
}
