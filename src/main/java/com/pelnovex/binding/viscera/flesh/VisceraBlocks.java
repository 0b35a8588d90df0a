/*
 * Declares the Viscera's flesh, bone, ore, organ and other blocks as deferred holders, each
 * created through block(). That method registers the block, registers a plain block item under the
 * same id, and adds the holder to ALL. The flesh() and bone() helpers give the shared base
 * properties that each entry then adjusts. Many entries take their light level from glow(), which
 * reads the GLOW state property, so those block classes need GLOW in their state definition.
 * Calling init() loads the class, which runs every registration in declaration order.
 */
package com.pelnovex.binding.viscera.flesh;

import com.pelnovex.binding.registry.ModBlocks;
import com.pelnovex.binding.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.registries.DeferredBlock;

/**
 * The Viscera blocks. Each one is registered together with a simple block item.
 */
public final class VisceraBlocks {
    /**
     * Only holds static registrations and is never instantiated.
     */
    private VisceraBlocks() {}

    /** Flesh blocks of the Viscera. */
    public static final TagKey<Block> VISCERA_FLESH = TagKey.create(
            Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("binding", "viscera_flesh"));

    /** Organ blocks of the Viscera. */
    public static final TagKey<Block> VISCERA_ORGANS = TagKey.create(
            Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("binding", "viscera_organs"));

    /** Entities native to the Viscera. */
    public static final TagKey<EntityType<?>> NATIVES = TagKey.create(
            Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("binding", "viscera_natives"));

    /**
     * Every holder made by block() is appended here, in declaration order. Java runs static
     * initializers top to bottom, so this list must stay above the first block() call or that call
     * would add to a null list.
     */
    public static final List<DeferredBlock<? extends Block>> ALL = new ArrayList<>();

    /** Light level carried by the block state, on top of the block's own. */
    public static final IntegerProperty GLOW = IntegerProperty.create("glow", 0, 15);

    /**
     * The light level is the larger of the fixed minimum and the state's GLOW value: own 3 with
     * GLOW 0 gives 3, and with GLOW 10 gives 10. getValue throws if the state lacks GLOW, so use
     * this only with blocks that declare the property.
     */
    public static ToIntFunction<BlockState> glow(int own) {
        return state -> Math.max(own, state.getValue(GLOW));
    }

    // --- flesh ---

    public static final DeferredBlock<Block> FLESH = block("flesh",
            () -> new FleshBlock(flesh(MapColor.COLOR_RED, 1.2f).lightLevel(glow(0))));

    /**
     * No collision, no occlusion, not view-blocking, not suffocating and not a redstone conductor,
     * so entities pass through and light and vision are unaffected; a piston push breaks it.
     */
    public static final DeferredBlock<Block> FLESH_MEMBRANE = block("flesh_membrane",
            () -> new FleshMembraneBlock(flesh(MapColor.COLOR_PINK, 0.3f)
                    .sound(FleshSounds.MEMBRANE).noCollission().noOcclusion()
                    .isViewBlocking((s, l, p) -> false)
                    .isSuffocating((s, l, p) -> false)
                    .isRedstoneConductor((s, l, p) -> false)
                    .pushReaction(PushReaction.DESTROY)
                    .lightLevel(glow(0))));

    /**
     * The holder is typed as RotatedPillarBlock although the instance is a GlowPillarBlock, so
     * callers only see the pillar API.
     */
    public static final DeferredBlock<RotatedPillarBlock> SINEW_BLOCK = block("sinew_block",
            () -> new GlowPillarBlock(flesh(MapColor.TERRACOTTA_PINK, 1.6f).lightLevel(glow(0))));

    /**
     * A friction of 0.98, as with ice, makes entities slide far across it.
     */
    public static final DeferredBlock<Block> FATTY_TISSUE = block("fatty_tissue",
            () -> new FattyTissueBlock(flesh(MapColor.SAND, 0.8f).friction(0.98f).lightLevel(glow(0))));

    public static final DeferredBlock<Block> GUM = block("gum",
            () -> new GlowBlock(flesh(MapColor.COLOR_PINK, 1.0f).lightLevel(glow(0))));

    // --- bone ---

    public static final DeferredBlock<RotatedPillarBlock> BONE_MASS = block("bone_mass",
            () -> new GlowPillarBlock(bone(2.0f).lightLevel(glow(0))));

    /**
     * There is no glow() light here, so its state does not need GLOW.
     */
    public static final DeferredBlock<Block> BONE_MASS_BRICKS = block("bone_mass_bricks",
            () -> new Block(bone(2.0f)));

    /**
     * BONE_MASS_BRICKS.get() runs inside the supplier at registration time. It relies on the
     * bricks entry being registered earlier, which the declaration order above provides.
     */
    public static final DeferredBlock<StairBlock> BONE_MASS_BRICK_STAIRS = block("bone_mass_brick_stairs",
            () -> new GlowStairBlock(BONE_MASS_BRICKS.get().defaultBlockState(), bone(2.0f).lightLevel(glow(0))));

    public static final DeferredBlock<SlabBlock> BONE_MASS_BRICK_SLAB = block("bone_mass_brick_slab",
            () -> new SlabBlock(bone(2.0f)));

    /**
     * forceSolidOn makes the wall count as solid for support checks even though its shape is not a
     * full cube.
     */
    public static final DeferredBlock<WallBlock> BONE_MASS_BRICK_WALL = block("bone_mass_brick_wall",
            () -> new WallBlock(bone(2.0f).forceSolidOn()));

    public static final DeferredBlock<Block> ENAMEL = block("enamel",
            () -> new Block(bone(3.0f).mapColor(MapColor.QUARTZ).sound(SoundType.CALCITE)));

    /**
     * A piston push breaks the spike instead of moving it.
     */
    public static final DeferredBlock<ToothSpikeBlock> TOOTH_SPIKE = block("tooth_spike",
            () -> new ToothSpikeBlock(bone(1.5f).mapColor(MapColor.QUARTZ)
                    .sound(FleshSounds.TOOTH).noOcclusion().pushReaction(PushReaction.DESTROY)));

    /**
     * Breaking it drops between 0 and 2 experience inclusive.
     */
    public static final DeferredBlock<Block> MARROW_DEPOSIT = block("marrow_deposit",
            () -> new DropExperienceBlock(UniformInt.of(0, 2), bone(2.5f)));

    // --- ores ---

    public static final DeferredBlock<Block> CRUORITE_ORE = block("cruorite_ore",
            () -> new DropExperienceBlock(UniformInt.of(2, 5),
                    flesh(MapColor.COLOR_RED, 3.0f).sound(FleshSounds.FLESHY_ORE)
                            .requiresCorrectToolForDrops()));

    /** Storage block of cruorite. */
    public static final DeferredBlock<Block> CRUORITE_BLOCK = block("cruorite_block",
            () -> new Block(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.CRIMSON_NYLIUM).strength(5.0f, 6.0f)
                    .requiresCorrectToolForDrops().sound(SoundType.AMETHYST)));

    /**
     * Uses bone() properties, so the correct tool is required for drops.
     */
    public static final DeferredBlock<Block> MARROWBONE_BLOCK = block("marrowbone_block",
            () -> new GlowBlock(bone(3.0f).lightLevel(glow(0))));

    // --- organs ---

    public static final DeferredBlock<Block> HEART_BLOCK = block("heart_block",
            () -> new HeartBlock(flesh(MapColor.COLOR_RED, 1.5f).lightLevel(glow(0))));

    /**
     * Brain, lung, kidney and liver set no glow() light level.
     */
    public static final DeferredBlock<Block> BRAIN_BLOCK = block("brain_block",
            () -> new Block(flesh(MapColor.COLOR_PINK, 1.0f)));

    public static final DeferredBlock<Block> LUNG_BLOCK = block("lung_block",
            () -> new LungBlock(flesh(MapColor.COLOR_PINK, 1.0f)));

    public static final DeferredBlock<Block> KIDNEY_BLOCK = block("kidney_block",
            () -> new Block(flesh(MapColor.TERRACOTTA_RED, 1.2f)));

    public static final DeferredBlock<Block> LIVER_BLOCK = block("liver_block",
            () -> new Block(flesh(MapColor.TERRACOTTA_BROWN, 1.2f)));

    // --- rest of the stock ---

    public static final DeferredBlock<RotatedPillarBlock> INTESTINE_BLOCK = block("intestine_block",
            () -> new GlowPillarBlock(flesh(MapColor.TERRACOTTA_PINK, 1.2f).lightLevel(glow(0))));

    /**
     * With glow(3) it gives at least light 3 even when GLOW is 0.
     */
    public static final DeferredBlock<Block> EYE_CLUSTER = block("eye_cluster",
            () -> new GlowBlock(flesh(MapColor.COLOR_RED, 1.0f).lightLevel(glow(3))));

    /**
     * With glow(2) it gives at least light 2.
     */
    public static final DeferredBlock<RotatedPillarBlock> ARTERY = block("artery",
            () -> new GlowPillarBlock(flesh(MapColor.COLOR_RED, 1.2f).lightLevel(glow(2))));

    /**
     * Registers the block supplier under id, registers a simple block item for the same holder,
     * and records the holder in ALL. The returned holder keeps the concrete type B.
     */
    public static <B extends Block> DeferredBlock<B> block(String id, Supplier<B> block) {
        DeferredBlock<B> holder = ModBlocks.BLOCKS.register(id, block);
        ModItems.ITEMS.registerSimpleBlockItem(id, holder);
        ALL.add(holder);
        return holder;
    }

    /**
     * Flesh base: the given map color, strength used for both hardness and blast resistance, and
     * the flesh sound. It needs no specific tool for drops.
     */
    private static BlockBehaviour.Properties flesh(MapColor color, float strength) {
        return BlockBehaviour.Properties.of()
                .mapColor(color).strength(strength).sound(FleshSounds.FLESH);
    }

    /**
     * Bone base: sand map color, the given strength, the bone block sound, and drops only with the
     * correct tool. Later builder calls such as mapColor or sound replace these defaults, as
     * ENAMEL and TOOTH_SPIKE do.
     */
    private static BlockBehaviour.Properties bone(float strength) {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.SAND).strength(strength).requiresCorrectToolForDrops()
                .sound(SoundType.BONE_BLOCK);
    }

    /**
     * Empty on purpose: calling it forces class loading, which runs every static block()
     * registration before the registers are used.
     */
    public static void init() {}
}
