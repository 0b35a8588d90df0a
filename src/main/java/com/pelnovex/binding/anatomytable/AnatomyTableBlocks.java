/*
 * Registers everything the anatomy table needs with the mod's deferred registers: the block, its
 * item, the block entity type bound to that block, the menu type and the DISSECTED item component.
 * The static holders resolve only after registration has run, so the values are read through get()
 * at use time. init() has an empty body; calling it loads the class and so runs these static
 * registrations.
 */
package com.pelnovex.binding.anatomytable;

import com.pelnovex.binding.registry.ModBlockEntities;
import com.pelnovex.binding.registry.ModBlocks;
import com.pelnovex.binding.registry.ModDataComponents;
import com.pelnovex.binding.registry.ModItems;
import com.pelnovex.binding.registry.ModMenus;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * The table, its item, its block entity, its menu, and the data component a corpse wears to remember which of its
 * organs are already on the slab.
 */
public final class AnatomyTableBlocks {

    private AnatomyTableBlocks() {}

    /**
     * PushReaction.BLOCK stops pistons from moving the table, and noOcclusion keeps it from hiding
     * the faces of the blocks around it.
     */
    public static final DeferredBlock<AnatomyTableBlock> ANATOMY_TABLE = ModBlocks.BLOCKS.register("anatomy_table",
            () -> new AnatomyTableBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.TERRACOTTA_WHITE)
                    .strength(2.5f)
                    .sound(com.pelnovex.binding.viscera.flesh.FleshSounds.FLESH)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK)));

    public static final DeferredItem<BlockItem> ANATOMY_TABLE_ITEM =
            ModItems.ITEMS.registerSimpleBlockItem("anatomy_table", ANATOMY_TABLE);

    /**
     * The entity type is valid only on ANATOMY_TABLE, and build(null) gives it no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AnatomyTableBlockEntity>>
            ANATOMY_TABLE_ENTITY = ModBlockEntities.BLOCK_ENTITIES.register("anatomy_table",
            () -> BlockEntityType.Builder.of(AnatomyTableBlockEntity::new, ANATOMY_TABLE.get()).build(null));

    public static final DeferredHolder<MenuType<?>, MenuType<AnatomyTableMenu>> MENU =
            ModMenus.MENUS.register("anatomy_table", () -> IMenuTypeExtension.create((containerId, inventory,
                                                                                      extraData) -> new AnatomyTableMenu(containerId, inventory,
                    extraData != null ? extraData.readBlockPos() : inventory.player.blockPosition())));

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Dissection>> DISSECTED =
            ModDataComponents.DATA_COMPONENTS.registerComponentType("dissected",
                    builder -> builder.persistent(Dissection.CODEC).networkSynchronized(Dissection.STREAM_CODEC));

    /**
     * Calling this has no effect beyond loading the class, which runs the static registrations
     * above.
     */
    static void init() {}
}
