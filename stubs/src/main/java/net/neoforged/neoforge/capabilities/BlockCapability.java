// Stand-in for NeoForge's BlockCapability: a kind of handler (items, ...) that a block at a position can offer.
package net.neoforged.neoforge.capabilities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class BlockCapability<T, C> {
    /** How a block entity offers the handler for a context (a side, or null). */
    @FunctionalInterface
    public interface Provider<T, C> {
        @Nullable
        T get(BlockEntity blockEntity, @Nullable C context);
    }

    private final ResourceLocation name;
    private final Provider<T, C> provider;

    private BlockCapability(ResourceLocation name, Provider<T, C> provider) {
        this.name = name;
        this.provider = provider;
    }

    public static <T, C> BlockCapability<T, C> create(ResourceLocation name, Provider<T, C> provider) {
        return new BlockCapability<>(name, provider);
    }

    public ResourceLocation name() {
        return name;
    }

    /** The handler the block entity at {@code pos} offers, or null if there is none. */
    @Nullable
    public T getCapability(Level level, BlockPos pos, @Nullable C context) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity == null ? null : provider.get(blockEntity, context);
    }
}
