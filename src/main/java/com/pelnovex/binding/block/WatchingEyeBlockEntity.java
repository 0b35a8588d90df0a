/*
 * Defines a block entity bound to the WATCHING_EYE type, with no saved data or tick logic of its
 * own.
 */
package com.pelnovex.binding.block;

import com.pelnovex.binding.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class WatchingEyeBlockEntity extends BlockEntity {

  public WatchingEyeBlockEntity(BlockPos pos, BlockState state) {
    super(ModBlockEntities.WATCHING_EYE.get(), pos, state);
  }
}
