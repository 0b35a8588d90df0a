// Stand-in for Minecraft's FlowerPotBlock: a pot, empty or holding a plant, and the empty pot's table of plants to pots.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Unlike Minecraft's pot, using it does nothing here, so a plant is never put in or taken out;
 * only the table from plants to potted blocks is kept.
 */
public class FlowerPotBlock extends Block {
    private final Map<ResourceLocation, Supplier<? extends Block>> fullPots;
    @Nullable
    private final Supplier<FlowerPotBlock> emptyPot;
    private final Supplier<? extends Block> potted;

    public FlowerPotBlock(@Nullable Supplier<FlowerPotBlock> emptyPot, Supplier<? extends Block> potted,
            BlockBehaviour.Properties properties) {
        super(properties);
        this.emptyPot = emptyPot;
        this.potted = potted;
        this.fullPots = emptyPot == null ? new HashMap<>() : Map.of();
    }

    public FlowerPotBlock(Block potted, BlockBehaviour.Properties properties) {
        this(potted == Blocks.AIR ? null : () -> (FlowerPotBlock) Blocks.FLOWER_POT, () -> potted, properties);
        ResourceLocation plant = BuiltInRegistries.BLOCK.getKey(potted);
        if (potted != Blocks.AIR && plant != null) {
            ((FlowerPotBlock) Blocks.FLOWER_POT).addPlant(plant, () -> this);
        }
    }

    @Override
    protected MapCodec<? extends FlowerPotBlock> codec() {
        return RecordCodecBuilder.mapCodec(instance -> instance.group(propertiesCodec()).apply(instance, p -> new FlowerPotBlock(emptyPot, potted, p)));
    }

    public Block getPotted() {
        return potted.get();
    }

    public FlowerPotBlock getEmptyPot() {
        return emptyPot == null ? this : emptyPot.get();
    }

    /** Adds a plant (by its id) and the potted block it makes, to the empty pot's table. */
    public void addPlant(ResourceLocation flower, Supplier<? extends Block> fullPot) {
        if (getEmptyPot() != this) {
            throw new IllegalArgumentException("Cannot add plant to non-empty pot: " + this);
        }
        fullPots.put(flower, fullPot);
    }

    public Map<ResourceLocation, Supplier<? extends Block>> getFullPotsView() {
        return java.util.Collections.unmodifiableMap(fullPots);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Block.box(5.0, 0.0, 5.0, 11.0, 6.0, 11.0);
    }
}
