/*
 * Defines a sword with ordinary sword behaviour whose only change is its tooltip, built by a
 * shared helper from the "second_hand" key and the Iris Glass spoil.
 */
package com.pelnovex.binding.spoils;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;

/**
 * The Second Hand: an Iris Glass sword.
 */
public class SecondHandItem extends SwordItem {
    public static final float ECHO = 0.6f;

    /**
     * Tier and properties go unchanged to the sword base class; nothing else is set up here.
     */
    public SecondHandItem(Tier tier, Properties properties) {
        super(tier, properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        SpoilsText.weapon("second_hand", Spoil.IRISGLASS, tooltip);
    }
}
