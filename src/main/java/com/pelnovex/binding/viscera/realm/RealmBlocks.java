package com.pelnovex.binding.viscera.realm;

import com.pelnovex.binding.registry.ModBlocks;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Blocks of the Viscera realm.
 */
public final class RealmBlocks {
    /**
     * The class only holds registry entries and is never instantiated.
     */
    private RealmBlocks() {}

    /**
     * The mouth of a Great Pit: unbreakable, without collision, faintly lit,
     * and nothing spawns on it.
     */
    public static final DeferredBlock<GulletBlock> GULLET = ModBlocks.BLOCKS.register("gullet",
            () -> new GulletBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.CRIMSON_NYLIUM)
                    .strength(-1.0F, 3600000.0F)
                    .noCollission()
                    .lightLevel(state -> 3)
                    .sound(SoundType.SLIME_BLOCK)
                    .pushReaction(PushReaction.BLOCK)
                    .isValidSpawn((state, getter, pos, type) -> Blocks.never(state, getter, pos, type)))
    );

    /**
     * The item is registered under the block's own id, "gullet", so the gullet can exist as an
     * item.
     */
    public static final DeferredItem<BlockItem> GULLET_ITEM = ModItems.ITEMS.registerSimpleBlockItem("gullet", GULLET);

    /** Loads the class, so its entries are registered. */
    public static void init() {}
}
