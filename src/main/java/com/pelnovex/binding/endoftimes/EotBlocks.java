/*
 * Registers the blocks of The End of Times in the shared ModBlocks.BLOCKS register and block items
 * for some of them in ModItems.ITEMS. Each block is built inside a supplier lambda, so no Block
 * object exists until the deferred register runs. The item fields pass the block holders declared
 * above them, and calling init() is what loads the class and runs these static registrations. No
 * mob can spawn on any of these blocks, because every one sets isValidSpawn to Blocks.never.
 */
package com.pelnovex.binding.endoftimes;

import com.pelnovex.binding.registry.ModBlocks;
import com.pelnovex.binding.registry.ModItems;
import com.pelnovex.binding.viscera.flesh.FleshSounds;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;

public final class EotBlocks {
    private EotBlocks() {
    }

    /**
     * The hardness is 3 and the blast resistance is 9. Because of requiresCorrectToolForDrops,
     * breaking it without a suitable tool yields nothing.
     */
    public static final DeferredBlock<Block> VOID_STONE = ModBlocks.BLOCKS.register("void_stone",
            () -> new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK)
                    .instrument(NoteBlockInstrument.BASEDRUM).requiresCorrectToolForDrops()
                    .strength(3.0F, 9.0F).sound(SoundType.DEEPSLATE)
                    .isValidSpawn((state, level, pos, type) -> Blocks.never(state, level, pos, type))));

    /**
     * A hardness of -1 makes the block unbreakable in survival, and the huge resistance stops
     * explosions from removing it. noCollission lets entities pass through it. PushReaction.BLOCK
     * stops pistons from moving it. It glows at light level 8 with emissive rendering, and it
     * never drops anything. No item is registered for it in this class.
     */
    public static final DeferredBlock<VoidCurrentBlock> VOID_CURRENT = ModBlocks.BLOCKS.register("void_current",
            () -> new VoidCurrentBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE)
                    .noCollission().noOcclusion().noLootTable()
                    .strength(-1.0F, 3_600_000.0F)
                    .lightLevel(state -> 8).emissiveRendering((state, level, pos) -> true)
                    .pushReaction(PushReaction.BLOCK)
                    .isValidSpawn((state, level, pos, type) -> Blocks.never(state, level, pos, type))
                    .isRedstoneConductor((state, level, pos) -> false)
                    .isSuffocating((state, level, pos) -> false)
                    .isViewBlocking((state, level, pos) -> false)
                    .sound(SoundType.AMETHYST_CLUSTER)));

    // The parts of the Great Eyeball: sclera, iris, pupil membrane, retina
    // and optic nerve.
    public static final DeferredBlock<Block> SCLERA = ModBlocks.BLOCKS.register("sclera",
            () -> new Block(BlockBehaviour.Properties.of().mapColor(MapColor.TERRACOTTA_WHITE)
                    .strength(1.5F, 4.0F).sound(FleshSounds.FLESH)
                    .isValidSpawn((state, level, pos, type) -> Blocks.never(state, level, pos, type))));

    /**
     * Same hardness and sound as SCLERA, but it gives off light level 3.
     */
    public static final DeferredBlock<Block> IRIS = ModBlocks.BLOCKS.register("iris",
            () -> new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_GREEN)
                    .strength(1.5F, 4.0F).sound(FleshSounds.FLESH).lightLevel(state -> 3)
                    .isValidSpawn((state, level, pos, type) -> Blocks.never(state, level, pos, type))));

    /**
     * There is no collision, and it is neither suffocating nor view-blocking, so an entity can
     * stand inside the membrane without taking damage or having its view blacked out. Its hardness
     * of 0.6 makes it much softer than the other eye parts.
     */
    public static final DeferredBlock<PupilMembraneBlock> PUPIL_MEMBRANE = ModBlocks.BLOCKS.register("pupil_membrane",
            () -> new PupilMembraneBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK)
                    .noCollission().noOcclusion().strength(0.6F, 2.0F)
                    .sound(SoundType.HONEY_BLOCK)
                    .isValidSpawn((state, level, pos, type) -> Blocks.never(state, level, pos, type))
                    .isRedstoneConductor((state, level, pos) -> false)
                    .isSuffocating((state, level, pos) -> false)
                    .isViewBlocking((state, level, pos) -> false)));

    /**
     * Light level 6 makes it the brightest of the breakable eye parts.
     */
    public static final DeferredBlock<Block> RETINA = ModBlocks.BLOCKS.register("retina",
            () -> new Block(BlockBehaviour.Properties.of().mapColor(MapColor.CRIMSON_NYLIUM)
                    .strength(1.5F, 4.0F).sound(FleshSounds.FLESH).lightLevel(state -> 6)
                    .isValidSpawn((state, level, pos, type) -> Blocks.never(state, level, pos, type))));

    /**
     * Slightly softer than the other flesh parts, at hardness 1.2 and resistance 3.
     */
    public static final DeferredBlock<Block> OPTIC_NERVE = ModBlocks.BLOCKS.register("optic_nerve",
            () -> new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PINK)
                    .strength(1.2F, 3.0F).sound(FleshSounds.FLESH)
                    .isValidSpawn((state, level, pos, type) -> Blocks.never(state, level, pos, type))));

    // A socket that can hold an Eye; it glows brighter while the Eye is in
    // place.
    public static final DeferredBlock<EyeSocketBlock> EYE_SOCKET = ModBlocks.BLOCKS.register("eye_socket",
            () -> new EyeSocketBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE)
                    .strength(-1.0F, 3_600_000.0F).noLootTable().sound(FleshSounds.FLESH)
                    .lightLevel(state -> state.getValue(EyeSocketBlock.EYE) ? 11 : 3)
                    .pushReaction(PushReaction.BLOCK)
                    .isValidSpawn((state, level, pos, type) -> Blocks.never(state, level, pos, type))));

    /**
     * Uses default item properties. VOID_CURRENT and EYE_SOCKET get no item in this class, so
     * neither has an inventory form here.
     */
    public static final DeferredItem<BlockItem> VOID_STONE_ITEM = ModItems.ITEMS.registerSimpleBlockItem(
            "void_stone", VOID_STONE, new Item.Properties());

    public static final DeferredItem<BlockItem> SCLERA_ITEM = ModItems.ITEMS.registerSimpleBlockItem(
            "sclera", SCLERA, new Item.Properties());

    public static final DeferredItem<BlockItem> IRIS_ITEM = ModItems.ITEMS.registerSimpleBlockItem(
            "iris", IRIS, new Item.Properties());

    public static final DeferredItem<BlockItem> PUPIL_MEMBRANE_ITEM = ModItems.ITEMS.registerSimpleBlockItem(
            "pupil_membrane", PUPIL_MEMBRANE, new Item.Properties());

    public static final DeferredItem<BlockItem> RETINA_ITEM = ModItems.ITEMS.registerSimpleBlockItem(
            "retina", RETINA, new Item.Properties());

    public static final DeferredItem<BlockItem> OPTIC_NERVE_ITEM = ModItems.ITEMS.registerSimpleBlockItem(
            "optic_nerve", OPTIC_NERVE, new Item.Properties());

    // Calling this loads the class so the registrations above are made.
    static void init() {
    }
}
