// Stand-in for Minecraft's TreeGrower: which configured tree a sapling grows into (a secondary one by chance).
package net.minecraft.world.level.block.grower;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

public final class TreeGrower {
    /**
     * OAK is given no flower variants here, while Minecraft fills its two flower slots with the
     * oak and fancy oak variants that carry bee nests.
     */
    public static final TreeGrower OAK = new TreeGrower("oak", 0.1F, Optional.empty(), Optional.empty(),
            Optional.of(key("oak")), Optional.of(key("fancy_oak")), Optional.empty(), Optional.empty());

    private final String name;
    private final float secondaryChance;
    private final Optional<ResourceKey<ConfiguredFeature<?, ?>>> megaTree;
    private final Optional<ResourceKey<ConfiguredFeature<?, ?>>> secondaryMegaTree;
    private final Optional<ResourceKey<ConfiguredFeature<?, ?>>> tree;
    private final Optional<ResourceKey<ConfiguredFeature<?, ?>>> secondaryTree;
    private final Optional<ResourceKey<ConfiguredFeature<?, ?>>> flowers;
    private final Optional<ResourceKey<ConfiguredFeature<?, ?>>> secondaryFlowers;

    public TreeGrower(String name, float secondaryChance, Optional<ResourceKey<ConfiguredFeature<?, ?>>> megaTree,
            Optional<ResourceKey<ConfiguredFeature<?, ?>>> secondaryMegaTree, Optional<ResourceKey<ConfiguredFeature<?, ?>>> tree,
            Optional<ResourceKey<ConfiguredFeature<?, ?>>> secondaryTree, Optional<ResourceKey<ConfiguredFeature<?, ?>>> flowers,
            Optional<ResourceKey<ConfiguredFeature<?, ?>>> secondaryFlowers) {
        this.name = name;
        this.secondaryChance = secondaryChance;
        this.megaTree = megaTree;
        this.secondaryMegaTree = secondaryMegaTree;
        this.tree = tree;
        this.secondaryTree = secondaryTree;
        this.flowers = flowers;
        this.secondaryFlowers = secondaryFlowers;
    }

    private static ResourceKey<ConfiguredFeature<?, ?>> key(String name) {
        return ResourceKey.create(Registries.CONFIGURED_FEATURE, ResourceLocation.withDefaultNamespace(name));
    }

    public String name() {
        return name;
    }

    /** The tree to grow: the secondary one with its chance, else the main one. */
    private Optional<ResourceKey<ConfiguredFeature<?, ?>>> pick(RandomSource random) {
        // Only the plain and secondary tree slots are read: Minecraft also tries the 2x2 mega tree
        // first and switches to the flower variants when flowers are near. With no main tree, the
        // secondary one is used here, where Minecraft grows nothing.
        if (secondaryTree.isPresent() && random.nextFloat() < secondaryChance) {
            return secondaryTree;
        }
        return tree.isPresent() ? tree : secondaryTree;
    }

    /** Replaces the sapling with the chosen tree; puts the sapling back when the tree does not fit. */
    public boolean growTree(ServerLevel level, ChunkGenerator generator, BlockPos pos, BlockState state, RandomSource random) {
        Optional<ResourceKey<ConfiguredFeature<?, ?>>> key = pick(random);
        if (key.isEmpty()) {
            return false;
        }
        var holder = level.registryAccess().registryOrThrow(Registries.CONFIGURED_FEATURE).getHolder(key.get());
        if (holder.isEmpty()) {
            return false;
        }
        ConfiguredFeature<?, ?> feature = holder.get().value();
        // Clears the cell to air, while Minecraft puts the cell's fluid there, so a waterlogged
        // sapling keeps its water.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_NONE);
        if (feature.place(level, generator, random, pos)) {
            return true;
        }
        level.setBlock(pos, state, Block.UPDATE_NONE);
        return false;
    }
}
