package com.pelnovex.binding.servant;

import com.pelnovex.binding.registry.ModItems;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Registers the Servant's items through {@link com.pelnovex.binding.registry.ModItems}. The spawn
 * eggs are registered in {@link ServantEntities}.
 */
public final class ServantItems {
    private ServantItems() {
    }

    /**
     * One per stack, since each whistle carries its own FOLDED component.
     */
    public static final DeferredItem<VoidwingWhistleItem> VOIDWING_WHISTLE =
            ModItems.ITEMS.register("voidwing_whistle",
                    () -> new VoidwingWhistleItem(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));

    /**
     * Only forces this class to load so VOIDWING_WHISTLE registers.
     */
    static void init() {
    }
}
