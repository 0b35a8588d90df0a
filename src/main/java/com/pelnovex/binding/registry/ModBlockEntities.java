/*
 * Registers five block entity types in the binding namespace, pairing each block entity
 * constructor with the single block from ModBlocks that may host it. The suppliers read the
 * ModBlocks holders only when the block entity type registry fires, which comes after blocks are
 * registered. BLOCK_ENTITIES must still be added to the mod event bus for any of these holders to
 * resolve.
 */
package com.pelnovex.binding.registry;

import com.pelnovex.binding.block.BindingTableBlockEntity;
import com.pelnovex.binding.block.RiftHeartBlockEntity;
import com.pelnovex.binding.block.RitualAltarBlockEntity;
import com.pelnovex.binding.block.WatchingEyeBlockEntity;
import com.pelnovex.binding.hex.HexTotemBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModBlockEntities {

    /**
     * Every entry calls build(null), which passes no data-fixer type, so saved data for these
     * entities gets no datafixer upgrades.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "binding");

    /**
     * The block given to Builder.of is the only block this type reports as valid, so the entity
     * belongs only on a binding table block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BindingTableBlockEntity>> BINDING_TABLE =
            BLOCK_ENTITIES.register("binding_table",
                    () -> BlockEntityType.Builder.of(
                            BindingTableBlockEntity::new,
                            (Block) ModBlocks.BINDING_TABLE.get()
                    ).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RitualAltarBlockEntity>> RITUAL_ALTAR =
            BLOCK_ENTITIES.register("ritual_altar",
                    () -> BlockEntityType.Builder.of(
                            RitualAltarBlockEntity::new,
                            (Block) ModBlocks.RITUAL_ALTAR.get()
                    ).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HexTotemBlockEntity>> HEX_TOTEM =
            BLOCK_ENTITIES.register("hex_totem",
                    () -> BlockEntityType.Builder.of(
                            HexTotemBlockEntity::new,
                            (Block) ModBlocks.HEX_TOTEM.get()
                    ).build(null));

    /**
     * Each constructor reference must match the factory shape Builder.of expects, which takes a
     * block position and a block state.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RiftHeartBlockEntity>> RIFT_HEART =
            BLOCK_ENTITIES.register("rift_heart",
                    () -> BlockEntityType.Builder.of(
                            RiftHeartBlockEntity::new,
                            (Block) ModBlocks.RIFT_HEART.get()
                    ).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WatchingEyeBlockEntity>> WATCHING_EYE =
            BLOCK_ENTITIES.register("watching_eye",
                    () -> BlockEntityType.Builder.of(
                            WatchingEyeBlockEntity::new,
                            (Block) ModBlocks.WATCHING_EYE.get()
                    ).build(null));
}
