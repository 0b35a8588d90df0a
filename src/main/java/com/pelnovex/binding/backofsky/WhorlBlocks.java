/*
 * Registers the Whorl's blocks, the block entity type shared by its three Door sockets, and one
 * block item for each block, through the deferred registers held in ModBlocks, ModBlockEntities
 * and ModItems. Two property builders set the shared behaviour: stone for the breakable masonry
 * and held for unbreakable fixtures, and socket adds a state-driven light level on top of held.
 * Every registration call runs when the class is loaded, while the suppliers run later as the
 * registries fill, which is why some suppliers may call get() on holders declared above them.
 * tabOrder and socketOf read those holders, so they only give results once registration has
 * finished.
 */
package com.pelnovex.binding.backofsky;

import com.pelnovex.binding.backofsky.door.DoorSocketBlock;
import com.pelnovex.binding.backofsky.door.DoorSocketBlockEntity;
import com.pelnovex.binding.backofsky.door.DoorStoneBlock;
import com.pelnovex.binding.oldone.OldOne;
import com.pelnovex.binding.registry.ModBlockEntities;
import com.pelnovex.binding.registry.ModBlocks;
import com.pelnovex.binding.registry.ModItems;

import java.util.List;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Every block the Whorl uses, the block entity of its sockets, and the block items for them.
 */
public final class WhorlBlocks {

    /**
     * Everything here is static, so the class is never instantiated.
     */
    private WhorlBlocks() {}

    /**
     * Each call builds a new Properties object, so a block that chains further settings onto it
     * never shares state with another block. Hardness is 1.5 and blast resistance 6.0, and the
     * block drops itself only when mined with the right tool.
     */
    private static BlockBehaviour.Properties stone() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.TERRACOTTA_WHITE).instrument(NoteBlockInstrument.BASEDRUM)
                .requiresCorrectToolForDrops().strength(1.5F, 6.0F).sound(SoundType.CALCITE);
    }

    /**
     * A block that cannot be broken, blown up or pushed, drops nothing and lets nothing spawn on it.
     */
    private static BlockBehaviour.Properties held(MapColor shade, SoundType sound) {
        // A hardness of -1 makes survival mining impossible. The 3,600,000 resistance makes
        // explosions leave it standing, and PushReaction.BLOCK stops pistons moving it. The spawn
        // predicate delegates to Blocks.never, which rejects every mob type.
        return BlockBehaviour.Properties.of()
                .mapColor(shade).strength(-1.0F, 3_600_000.0F).noLootTable().sound(sound).pushReaction(PushReaction.BLOCK)
                .isValidSpawn((state, level, pos, type) -> Blocks.never(state, level, pos, type));
    }

    public static final DeferredBlock<Block> WHORLSTONE = ModBlocks.BLOCKS.register("whorlstone", () -> new Block(stone()));

    public static final DeferredBlock<Block> WHORLSTONE_BRICKS =
            ModBlocks.BLOCKS.register("whorlstone_bricks", () -> new Block(stone()));

    /**
     * The stairs copy the bricks' default state as their base state. This only works because
     * WHORLSTONE_BRICKS was added to the same deferred register earlier and is resolved by the
     * time this supplier runs.
     */
    public static final DeferredBlock<WhorlStairBlock> WHORLSTONE_BRICK_STAIRS = ModBlocks.BLOCKS.register("whorlstone_brick_stairs",
            () -> new WhorlStairBlock(WHORLSTONE_BRICKS.get().defaultBlockState(), stone()));

    public static final DeferredBlock<SlabBlock> WHORLSTONE_BRICK_SLAB =
            ModBlocks.BLOCKS.register("whorlstone_brick_slab", () -> new SlabBlock(stone()));

    public static final DeferredBlock<Block> WHORLSTONE_TILES =
            ModBlocks.BLOCKS.register("whorlstone_tiles", () -> new Block(stone()));

    public static final DeferredBlock<RotatedPillarBlock> WHORLSTONE_PILLAR =
            ModBlocks.BLOCKS.register("whorlstone_pillar", () -> new RotatedPillarBlock(stone()));

    /** Glass that shines at full light and lets nothing spawn on it. */
    public static final DeferredBlock<Block> STARGLASS = ModBlocks.BLOCKS.register("starglass",
            () -> new Block(BlockBehaviour.Properties.of().mapColor(MapColor.SNOW).strength(1.5F, 6.0F)
                    .requiresCorrectToolForDrops().sound(SoundType.GLASS).lightLevel(state -> 15)
                    .isValidSpawn((state, level, pos, type) -> Blocks.never(state, level, pos, type))));

    /**
     * Unlike the held fixtures, the lamp can be broken, with hardness 3.5, and a piston push
     * destroys it instead of moving it. forceSolidOn keeps it counted as solid even though
     * noOcclusion lets light and view pass.
     */
    public static final DeferredBlock<StarLampBlock> STAR_LAMP = ModBlocks.BLOCKS.register("star_lamp",
            () -> new StarLampBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL).forceSolidOn()
                    .strength(3.5F).requiresCorrectToolForDrops().sound(SoundType.LANTERN)
                    .lightLevel(state -> 14).noOcclusion().pushReaction(PushReaction.DESTROY)));

    /** Unbreakable black glass that neither suffocates nor blocks the view. */
    public static final DeferredBlock<CupolaGlassBlock> CUPOLA_GLASS = ModBlocks.BLOCKS.register("cupola_glass",
            () -> new CupolaGlassBlock(held(MapColor.COLOR_BLACK,
                    SoundType.GLASS).noOcclusion()
                    .isRedstoneConductor((s, l, p) -> false).isSuffocating((s, l, p) -> false).isViewBlocking((s, l, p) -> false)));

    /** Bright when lit, dim otherwise. */
    public static final DeferredBlock<WaylightBlock> WAYLIGHT = ModBlocks.BLOCKS.register("waylight",
            () -> new WaylightBlock(held(MapColor.TERRACOTTA_WHITE, SoundType.LANTERN)
                    .noOcclusion().lightLevel(state -> state.getValue(WaylightBlock.LIT) ? 14 : 4)));

    /**
     * Built on held, so it is unbreakable, and it gives a constant light level of 7 whatever its
     * state.
     */
    public static final DeferredBlock<UpdraftVentBlock> UPDRAFT_VENT = ModBlocks.BLOCKS.register("updraft_vent",
            () -> new UpdraftVentBlock(held(MapColor.COLOR_LIGHT_BLUE,
                    SoundType.COPPER).lightLevel(state -> 7)));

    /** Dim when it shows the mark, bright when lit, dark otherwise. */
    public static final DeferredBlock<DoorStoneBlock> DOOR_STONE = ModBlocks.BLOCKS.register("door_stone",
            () -> new DoorStoneBlock(held(MapColor.TERRACOTTA_WHITE, SoundType.DEEPSLATE_TILES)
                    .lightLevel(state -> state.getValue(DoorStoneBlock.SPOKE) == DoorStoneBlock.Spoke.MARK ? 4
                            : state.getValue(DoorStoneBlock.LIT) ? 10 : 0)));

    /** The Door's sockets, one for each Old One that has one. */
    public static final DeferredBlock<DoorSocketBlock> GLOBE_SOCKET =
            ModBlocks.BLOCKS.register("globe_socket", () -> new DoorSocketBlock(OldOne.YOG_SOTHOTH, socket(MapColor.COLOR_PURPLE)));

    /**
     * Like the globe socket, this one differs only in its owner and map colour, and all three
     * share socket().
     */
    public static final DeferredBlock<DoorSocketBlock> PEARL_SOCKET =
            ModBlocks.BLOCKS.register("pearl_socket", () -> new DoorSocketBlock(OldOne.DREAMER, socket(MapColor.COLOR_CYAN)));

    public static final DeferredBlock<DoorSocketBlock> HEART_SOCKET =
            ModBlocks.BLOCKS.register("heart_socket", () -> new DoorSocketBlock(OldOne.MOTHER, socket(MapColor.COLOR_RED)));

    /**
     * The light level follows the socket's STATE: for example EMPTY gives 5, FILLED gives 9 and
     * SPENT gives 0. The switch has no default, so adding a new state constant stops this from
     * compiling until it is given a level. It is called only from inside the socket suppliers, so
     * declaring it after the fields that use it is fine.
     */
    private static BlockBehaviour.Properties socket(MapColor shade) {
        return held(shade, SoundType.DEEPSLATE_TILES).noOcclusion()
                .lightLevel(state -> switch (state.getValue(DoorSocketBlock.STATE)) {
                    case EMPTY -> 5;
                    case FILLED -> 9;
                    case SPENT -> 0;
                });
    }

    public static final DeferredBlock<SleepersVeilBlock> SLEEPERS_VEIL = ModBlocks.BLOCKS.register("sleepers_veil",
            () -> new SleepersVeilBlock(held(MapColor.COLOR_LIGHT_GRAY, SoundType.WOOL)
                    .noOcclusion().lightLevel(state -> 10)
                    .isRedstoneConductor((s, l, p) -> false).isSuffocating((s, l, p) -> false).isViewBlocking((s, l, p) -> false)));

    /**
     * One block entity type serves all three socket blocks. Its supplier calls get() on them, so
     * it must run after the block registry has filled. Passing null to build means no data-fixer
     * type is attached.
     */
    public static final DeferredHolder<BlockEntityType<?>,
            BlockEntityType<DoorSocketBlockEntity>> DOOR_SOCKET_ENTITY =
            ModBlockEntities.BLOCK_ENTITIES.register("door_socket",
                    () -> BlockEntityType.Builder
                            .of(DoorSocketBlockEntity::new, GLOBE_SOCKET.get(), PEARL_SOCKET.get(), HEART_SOCKET.get())
                            .build(null));

    // The block items, each with the rarity it is shown with.

    public static final DeferredItem<BlockItem> WHORLSTONE_ITEM = item("whorlstone", WHORLSTONE, Rarity.COMMON);
    public static final DeferredItem<BlockItem> WHORLSTONE_BRICKS_ITEM = item("whorlstone_bricks", WHORLSTONE_BRICKS, Rarity.COMMON);
    public static final DeferredItem<BlockItem> WHORLSTONE_BRICK_STAIRS_ITEM = item("whorlstone_brick_stairs", WHORLSTONE_BRICK_STAIRS, Rarity.COMMON);
    public static final DeferredItem<BlockItem> WHORLSTONE_BRICK_SLAB_ITEM = item("whorlstone_brick_slab", WHORLSTONE_BRICK_SLAB, Rarity.COMMON);
    public static final DeferredItem<BlockItem> WHORLSTONE_TILES_ITEM = item("whorlstone_tiles", WHORLSTONE_TILES, Rarity.COMMON);
    public static final DeferredItem<BlockItem> WHORLSTONE_PILLAR_ITEM = item("whorlstone_pillar", WHORLSTONE_PILLAR, Rarity.COMMON);
    public static final DeferredItem<BlockItem> STARGLASS_ITEM = item("starglass", STARGLASS, Rarity.UNCOMMON);
    public static final DeferredItem<BlockItem> STAR_LAMP_ITEM = item("star_lamp", STAR_LAMP, Rarity.UNCOMMON);
    public static final DeferredItem<BlockItem> CUPOLA_GLASS_ITEM = item("cupola_glass", CUPOLA_GLASS, Rarity.RARE);
    public static final DeferredItem<BlockItem> WAYLIGHT_ITEM = item("waylight", WAYLIGHT, Rarity.RARE);
    public static final DeferredItem<BlockItem> UPDRAFT_VENT_ITEM = item("updraft_vent", UPDRAFT_VENT, Rarity.RARE);
    public static final DeferredItem<BlockItem> DOOR_STONE_ITEM = item("door_stone", DOOR_STONE, Rarity.RARE);
    /**
     * The three socket items are the only ones marked EPIC. The other items run from COMMON
     * masonry through UNCOMMON glass and lamp to RARE fixtures.
     */
    public static final DeferredItem<BlockItem> GLOBE_SOCKET_ITEM = item("globe_socket", GLOBE_SOCKET, Rarity.EPIC);
    public static final DeferredItem<BlockItem> PEARL_SOCKET_ITEM = item("pearl_socket", PEARL_SOCKET, Rarity.EPIC);
    public static final DeferredItem<BlockItem> HEART_SOCKET_ITEM = item("heart_socket", HEART_SOCKET, Rarity.EPIC);
    public static final DeferredItem<BlockItem> SLEEPERS_VEIL_ITEM = item("sleepers_veil", SLEEPERS_VEIL, Rarity.RARE);

    /**
     * Registers a plain BlockItem under the given id with only a rarity set. Every call above
     * passes the block's own id, so each item shares its block's name.
     */
    private static DeferredItem<BlockItem> item(String id, DeferredBlock<? extends Block> block, Rarity rarity) {
        return ModItems.ITEMS.registerSimpleBlockItem(id, block, new Item.Properties().rarity(rarity));
    }

    /** The Whorl's block items in the order the creative tab shows them. */
    public static List<DeferredItem<BlockItem>> tabOrder() {
        // List.of returns an unmodifiable list in declaration order. A block item that is
        // registered but left out of this list is simply absent from the order.
        return List.of(WHORLSTONE_ITEM, WHORLSTONE_BRICKS_ITEM, WHORLSTONE_BRICK_STAIRS_ITEM, WHORLSTONE_BRICK_SLAB_ITEM,
                WHORLSTONE_TILES_ITEM, WHORLSTONE_PILLAR_ITEM, STARGLASS_ITEM, STAR_LAMP_ITEM, CUPOLA_GLASS_ITEM,
                WAYLIGHT_ITEM, UPDRAFT_VENT_ITEM, DOOR_STONE_ITEM, GLOBE_SOCKET_ITEM, PEARL_SOCKET_ITEM, HEART_SOCKET_ITEM,
                SLEEPERS_VEIL_ITEM);
    }

    /** The socket for {@code one}; the oldest has none. */
    public static Block socketOf(OldOne one) {
        // The switch covers every OldOne constant with no default, so a new constant fails to
        // compile here. OLDEST always throws rather than returning a block. Each branch calls
        // get(), so this is only valid after registration.
        return switch (one) {
            case YOG_SOTHOTH -> GLOBE_SOCKET.get();
            case DREAMER -> PEARL_SOCKET.get();
            case MOTHER -> HEART_SOCKET.get();
            case OLDEST -> throw new IllegalArgumentException("the Door has no socket for the one behind it");
        };
    }

    /**
     * Loads this class, which registers everything declared above.
     */
    static void init() {}
}
