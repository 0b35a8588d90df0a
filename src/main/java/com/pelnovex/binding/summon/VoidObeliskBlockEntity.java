/*
 * Block entity for the Void Obelisk, adding no state beyond the base class.
 */
package com.pelnovex.binding.summon;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** The Void Obelisk's block entity. */
public class VoidObeliskBlockEntity extends BlockEntity {

    public VoidObeliskBlockEntity(BlockPos pos, BlockState state) {
        // The type is read from a deferred holder, so construction needs registration finished.
        super((BlockEntityType<?>) SummonBlocks.VOID_OBELISK_ENTITY.get(), pos, state);
    }
}
