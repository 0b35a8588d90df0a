/*
 * Defines a see-through block with no behaviour beyond TransparentBlock.
 */
package com.pelnovex.binding.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Void Glass: a see-through block. */
public class VoidGlassBlock extends TransparentBlock {

  /**
   * simpleCodec rebuilds the block from its properties alone, since it has no other fields.
   */
  public static final MapCodec<VoidGlassBlock> CODEC = simpleCodec(VoidGlassBlock::new);

  public VoidGlassBlock(BlockBehaviour.Properties properties) {
    super(properties);
  }

  @Override
  protected MapCodec<? extends VoidGlassBlock> codec() {
    return CODEC;
  }
}
