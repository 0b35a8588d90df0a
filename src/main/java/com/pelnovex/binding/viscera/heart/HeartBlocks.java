package com.pelnovex.binding.viscera.heart;

import com.pelnovex.binding.registry.ModBlockEntities;
import com.pelnovex.binding.registry.ModBlocks;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * The living heart. A 3x3x3 body in the world: the core block carries the block entity, the
 * other twenty-six are shells.
 */
public final class HeartBlocks {
    /** The core. */
    public static final DeferredBlock<GreatHeartBlock> GREAT_HEART = ModBlocks.BLOCKS.register("great_heart",
            () -> new GreatHeartBlock(heart().lightLevel(state -> 12)));

    /** Every other part of the body. */
    public static final DeferredBlock<GreatHeartShellBlock> GREAT_HEART_SHELL = ModBlocks.BLOCKS.register("great_heart_shell",
            () -> new GreatHeartShellBlock(heart().randomTicks()));

    /**
     * Bound only to the core block. Shells have no block entity, so anything that needs the heart
     * goes through the core.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GreatHeartBlockEntity>> GREAT_HEART_ENTITY =
            ModBlockEntities.BLOCK_ENTITIES.register("great_heart",
                    () -> BlockEntityType.Builder.of(GreatHeartBlockEntity::new, GREAT_HEART.get()).build(null));

    private HeartBlocks() {
    }

    /** Shared properties of every body block: unbreakable, see-through, never a spawn spot. */
    private static BlockBehaviour.Properties heart() {
        // PushReaction.BLOCK stops pistons from moving any part, which would separate it from the
        // offsets the body depends on.
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_RED)
                .strength(-1.0F, 3.6E6F) // no tool breaks it, no explosion outscales it
                .sound(SoundType.SLIME_BLOCK)
                .noOcclusion()
                .isViewBlocking((state, level, pos) -> false)
                .isSuffocating((state, level, pos) -> false)
                .isRedstoneConductor((state, level, pos) -> false)
                .isValidSpawn((state, level, pos, type) -> false)
                .pushReaction(PushReaction.BLOCK);
    }

    /**
     * Empty; calling it loads this class, so the registrations above run.
     */
    public static void init() {
    }
}
