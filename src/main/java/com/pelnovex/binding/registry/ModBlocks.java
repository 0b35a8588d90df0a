/*
 * Declares the mod's blocks as lazy DeferredBlock holders on one DeferredRegister under the
 * "binding" namespace. Loading the class only records a name and a supplier per block; each
 * supplier builds its block and property set when the register's entries are created. Many entries
 * compute light from a block-state property, so the owning block class must define that property.
 * Two private helpers build the shared cloud and rift property sets. Several suppliers call get()
 * on holders declared above them, so the order of declarations must be kept.
 */
package com.pelnovex.binding.registry;

import com.pelnovex.binding.block.AltarPartBlock;
import com.pelnovex.binding.block.BindingTableBlock;
import com.pelnovex.binding.block.BloodBlock;
import com.pelnovex.binding.block.CarvedEyeBlock;
import com.pelnovex.binding.block.CloudBlock;
import com.pelnovex.binding.block.CloudLeavesBlock;
import com.pelnovex.binding.block.CloudLogBlock;
import com.pelnovex.binding.block.DeepRiftBlock;
import com.pelnovex.binding.block.EldritchVeinsBlock;
import com.pelnovex.binding.block.IchorBlock;
import com.pelnovex.binding.block.IchoriteOreBlock;
import com.pelnovex.binding.block.LanternOfHopeBlock;
import com.pelnovex.binding.block.RiftHeartBlock;
import com.pelnovex.binding.block.RitualAltarBlock;
import com.pelnovex.binding.block.SigilBlock;
import com.pelnovex.binding.block.TentacleIdolBlock;
import com.pelnovex.binding.block.TentacleSproutBlock;
import com.pelnovex.binding.block.VoidGlassBlock;
import com.pelnovex.binding.block.WatchingEyeBlock;
import com.pelnovex.binding.hex.HexTotemBlock;
import com.pelnovex.binding.scrying.ScryingBowlBlock;
import com.pelnovex.binding.worldgen.ModTrees;

import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CeilingHangingSignBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.PressurePlateBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.WallHangingSignBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.Shapes;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Only static holders and two private helpers live here. Initialising the class builds no block,
 * so the fields can be referenced early, but calling get() on one before registration has run
 * throws.
 */
public class ModBlocks {
    /**
     * Every register call below adds an entry to this register in declaration order. Suppliers run
     * when the register creates its entries, not when this field is initialised.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("binding");

    /**
     * Light rises by 3 per TIER step from a base of 4, and Math.min caps it at the game's maximum
     * of 15: TIER 0 gives 4, TIER 3 gives 13, and TIER 4 would give 16, which is clamped to 15.
     * Resistance 1200 against a hardness of 5 makes it very hard to destroy by explosions while
     * still mineable.
     */
    public static final DeferredBlock<BindingTableBlock> BINDING_TABLE = BLOCKS.register("binding_table",
            () -> new BindingTableBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PURPLE)
                    .instrument(NoteBlockInstrument.BASEDRUM)
                    .requiresCorrectToolForDrops()
                    .lightLevel(s -> Math.min(15, 4 + s.getValue(BindingTableBlock.TIER) * 3))
                    .strength(5.0F, 1200.0F)));

    /**
     * Full-cube shape, so unlike the shaped altar parts it keeps occlusion. It glows at 7 only
     * while ACTIVE is true, which requires AltarPartBlock to define that property.
     */
    public static final DeferredBlock<AltarPartBlock> RUNE_STONE = BLOCKS.register("rune_stone",
            () -> new AltarPartBlock(AltarPartBlock.Kind.RUNE, Shapes.block(),
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.DEEPSLATE)
                            .instrument(NoteBlockInstrument.BASEDRUM)
                            .requiresCorrectToolForDrops()
                            .sound(SoundType.POLISHED_DEEPSLATE)
                            .lightLevel(s -> s.getValue(AltarPartBlock.ACTIVE) ? 7 : 0)
                            .strength(3.5F, 6.0F)));

    /**
     * Block.box works in sixteenths of a block, giving a 10x16x10 column centred on the block.
     * Because that shape leaves gaps, noOcclusion lets neighbouring faces still render.
     */
    public static final DeferredBlock<AltarPartBlock> ARCANE_PILLAR = BLOCKS.register("arcane_pillar",
            () -> new AltarPartBlock(AltarPartBlock.Kind.PILLAR,
                    Block.box(3, 0, 3, 13, 16, 13),
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.DEEPSLATE)
                            .instrument(NoteBlockInstrument.BASEDRUM)
                            .requiresCorrectToolForDrops()
                            .sound(SoundType.DEEPSLATE_BRICKS)
                            .noOcclusion()
                            .lightLevel(s -> s.getValue(AltarPartBlock.ACTIVE) ? 6 : 0)
                            .strength(3.5F, 6.0F)));

    /**
     * The shape joins a 14x4x14 base slab with an 8x12x8 column above it. Unlike the stone parts
     * it is never dark: light is 3 when idle and 12 when ACTIVE.
     */
    public static final DeferredBlock<AltarPartBlock> CRYSTAL_PYLON = BLOCKS.register("crystal_pylon",
            () -> new AltarPartBlock(AltarPartBlock.Kind.PYLON,
                    Shapes.or(Block.box(1, 0, 1, 15, 4, 15), Block.box(4, 4, 4, 12, 16, 12)),
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_PURPLE)
                            .requiresCorrectToolForDrops()
                            .sound(SoundType.AMETHYST)
                            .noOcclusion()
                            .lightLevel(s -> s.getValue(AltarPartBlock.ACTIVE) ? 12 : 3)
                            .strength(4.0F, 6.0F)));

    /**
     * A 12x3x12 plinth topped by an 8x13x8 column. It gets the highest altar hardness (10) and
     * resistance (1200), and its light of 4 idle and 15 active is the strongest of the altar
     * parts.
     */
    public static final DeferredBlock<AltarPartBlock> ECLIPSE_OBELISK = BLOCKS.register("eclipse_obelisk",
            () -> new AltarPartBlock(AltarPartBlock.Kind.OBELISK,
                    Shapes.or(Block.box(2, 0, 2, 14, 3, 14), Block.box(4, 3, 4, 12, 16, 12)),
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_BLACK)
                            .requiresCorrectToolForDrops()
                            .sound(SoundType.NETHERITE_BLOCK)
                            .noOcclusion()
                            .lightLevel(s -> s.getValue(AltarPartBlock.ACTIVE) ? 15 : 4)
                            .strength(10.0F, 1200.0F)));

    /**
     * DropExperienceBlock uses UniformInt.of(3, 7), so mining the ore yields 3 to 7 experience
     * inclusive. ofFullCopy takes every diamond ore property first, and the chained lightLevel
     * then replaces only the light, giving a constant 3.
     */
    public static final DeferredBlock<DropExperienceBlock> SIGILITE_ORE = BLOCKS.register("sigilite_ore",
            () -> new DropExperienceBlock(UniformInt.of(3, 7),
                    BlockBehaviour.Properties.ofFullCopy(Blocks.DIAMOND_ORE).lightLevel(s -> 3)));

    /**
     * Same experience range and light override as the stone variant. Copying deepslate diamond ore
     * carries over that block's hardness and sound instead.
     */
    public static final DeferredBlock<DropExperienceBlock> DEEPSLATE_SIGILITE_ORE = BLOCKS.register("deepslate_sigilite_ore",
            () -> new DropExperienceBlock(UniformInt.of(3, 7),
                    BlockBehaviour.Properties.ofFullCopy(Blocks.DEEPSLATE_DIAMOND_ORE).lightLevel(s -> 3)));

    /**
     * Starts from a full copy of the diamond block and only the map colour is replaced.
     */
    public static final DeferredBlock<Block> SIGILITE_BLOCK = BLOCKS.register("sigilite_block",
            () -> new Block(BlockBehaviour.Properties.ofFullCopy(Blocks.DIAMOND_BLOCK).mapColor(MapColor.COLOR_RED)));

    // ---- The Cloud family: cloud blocks and the cloud wood set.
    public static final DeferredBlock<CloudBlock> CLOUD = BLOCKS.register("cloud",
            () -> new CloudBlock(cloudProperties().mapColor(MapColor.SNOW)));

    /**
     * Shares the cloud property set from cloudProperties(). The chained mapColor and lightLevel
     * are applied after the helper returns, so they add to its settings rather than being
     * overwritten by them.
     */
    public static final DeferredBlock<CloudBlock> SUNLIT_CLOUD = BLOCKS.register("sunlit_cloud",
            () -> new CloudBlock(cloudProperties().mapColor(MapColor.GOLD).lightLevel(s -> 12)));

    /**
     * A plain Block that does not use cloudProperties(). It therefore keeps default occlusion,
     * spawning and suffocation behaviour, and its single strength argument sets hardness and
     * resistance both to 0.6.
     */
    public static final DeferredBlock<Block> CONDENSED_CLOUD = BLOCKS.register("condensed_cloud",
            () -> new Block(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.ICE)
                    .instrument(NoteBlockInstrument.FLUTE)
                    .strength(0.6F)
                    .sound(SoundType.SNOW)));

    /**
     * Tool-gated with hardness 5 and resistance 6. Without the correct tool, breaking it yields no
     * drops.
     */
    public static final DeferredBlock<Block> CLOUD_RESIN_BLOCK = BLOCKS.register("cloud_resin_block",
            () -> new Block(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_LIGHT_BLUE)
                    .instrument(NoteBlockInstrument.CHIME)
                    .requiresCorrectToolForDrops()
                    .strength(5.0F, 6.0F)
                    .sound(SoundType.AMETHYST)));

    /**
     * Copies the vanilla lantern, then fixes light at 15. PushReaction.DESTROY makes a piston
     * break it instead of moving it.
     */
    public static final DeferredBlock<LanternOfHopeBlock> LANTERN_OF_HOPE = BLOCKS.register("lantern_of_hope",
            () -> new LanternOfHopeBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.LANTERN)
                    .mapColor(MapColor.GOLD)
                    .lightLevel(s -> 15)
                    .pushReaction(PushReaction.DESTROY)));

    /**
     * The stripped log and wood pass null as the first CloudLogBlock argument. The plain log and
     * wood pass the holders of these stripped blocks in that position.
     */
    public static final DeferredBlock<CloudLogBlock> STRIPPED_CLOUD_LOG = BLOCKS.register("stripped_cloud_log",
            () -> new CloudLogBlock(null, BlockBehaviour.Properties.ofFullCopy(Blocks.STRIPPED_OAK_LOG).mapColor(MapColor.CLAY)));
    /**
     * Counterpart of the stripped log, copying stripped oak wood. It also passes null as the first
     * argument.
     */
    public static final DeferredBlock<CloudLogBlock> STRIPPED_CLOUD_WOOD = BLOCKS.register("stripped_cloud_wood",
            () -> new CloudLogBlock(null, BlockBehaviour.Properties.ofFullCopy(Blocks.STRIPPED_OAK_WOOD).mapColor(MapColor.CLAY)));
    /**
     * Receives the STRIPPED_CLOUD_LOG holder itself rather than its get() value. The stripped
     * block is therefore looked up through the holder later, not while this supplier runs.
     */
    public static final DeferredBlock<CloudLogBlock> CLOUD_LOG = BLOCKS.register("cloud_log",
            () -> new CloudLogBlock(STRIPPED_CLOUD_LOG, BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_LOG).mapColor(MapColor.CLAY)));
    /**
     * Pairs with STRIPPED_CLOUD_WOOD through its holder, in the same way the log pairs with the
     * stripped log.
     */
    public static final DeferredBlock<CloudLogBlock> CLOUD_WOOD = BLOCKS.register("cloud_wood",
            () -> new CloudLogBlock(STRIPPED_CLOUD_WOOD, BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_WOOD).mapColor(MapColor.CLAY)));

    /**
     * Oak plank properties with only the map colour changed. The stairs below use this block's
     * default state as their base.
     */
    public static final DeferredBlock<Block> CLOUD_PLANKS = BLOCKS.register("cloud_planks",
            () -> new Block(BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS).mapColor(MapColor.CLAY)));
    /**
     * CLOUD_PLANKS.get() is called inside the supplier, so the planks must be registered first.
     * Keeping the planks declared above the stairs ensures that; moving the stairs above them
     * would make get() throw.
     */
    public static final DeferredBlock<StairBlock> CLOUD_STAIRS = BLOCKS.register("cloud_stairs",
            () -> new StairBlock(CLOUD_PLANKS.get().defaultBlockState(),
                    BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_STAIRS).mapColor(MapColor.CLAY)));
    /**
     * Copies oak slab properties; only the map colour differs.
     */
    public static final DeferredBlock<SlabBlock> CLOUD_SLAB = BLOCKS.register("cloud_slab",
            () -> new SlabBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_SLAB).mapColor(MapColor.CLAY)));
    /**
     * Copies oak fence properties; only the map colour differs.
     */
    public static final DeferredBlock<FenceBlock> CLOUD_FENCE = BLOCKS.register("cloud_fence",
            () -> new FenceBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_FENCE).mapColor(MapColor.CLAY)));
    /**
     * Takes the shared ModWoodTypes.CLOUD wood type, which the sign blocks below use as well.
     */
    public static final DeferredBlock<FenceGateBlock> CLOUD_FENCE_GATE = BLOCKS.register("cloud_fence_gate",
            () -> new FenceGateBlock(ModWoodTypes.CLOUD,
                    BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_FENCE_GATE).mapColor(MapColor.CLAY)));
    /**
     * Uses the vanilla OAK block-set type, so the door's open/close sounds and interaction rules
     * match oak rather than a cloud-specific set.
     */
    public static final DeferredBlock<DoorBlock> CLOUD_DOOR = BLOCKS.register("cloud_door",
            () -> new DoorBlock(net.minecraft.world.level.block.state.properties.BlockSetType.OAK,
                    BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_DOOR).mapColor(MapColor.CLAY)));
    /**
     * Also uses the OAK block-set type, like the door.
     */
    public static final DeferredBlock<TrapDoorBlock> CLOUD_TRAPDOOR = BLOCKS.register("cloud_trapdoor",
            () -> new TrapDoorBlock(net.minecraft.world.level.block.state.properties.BlockSetType.OAK,
                    BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_TRAPDOOR).mapColor(MapColor.CLAY)));
    /**
     * 30 is the press duration in ticks, the same as a wooden button (1.5 seconds). No map colour
     * override is chained here, so it keeps oak's.
     */
    public static final DeferredBlock<ButtonBlock> CLOUD_BUTTON = BLOCKS.register("cloud_button",
            () -> new ButtonBlock(net.minecraft.world.level.block.state.properties.BlockSetType.OAK, 30,
                    BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_BUTTON)));
    /**
     * Uses the OAK block-set type, so which entities trigger the plate follows oak's rules.
     */
    public static final DeferredBlock<PressurePlateBlock> CLOUD_PRESSURE_PLATE = BLOCKS.register("cloud_pressure_plate",
            () -> new PressurePlateBlock(net.minecraft.world.level.block.state.properties.BlockSetType.OAK,
                    BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PRESSURE_PLATE).mapColor(MapColor.CLAY)));

    /**
     * The standing sign is the drop source for the wall sign below via lootFrom.
     */
    public static final DeferredBlock<StandingSignBlock> CLOUD_SIGN = BLOCKS.register("cloud_sign",
            () -> new StandingSignBlock(ModWoodTypes.CLOUD,
                    BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_SIGN).mapColor(MapColor.CLAY)));
    /**
     * lootFrom(CLOUD_SIGN) makes the wall variant use the standing sign's loot table. Breaking
     * either form therefore yields the same item.
     */
    public static final DeferredBlock<WallSignBlock> CLOUD_WALL_SIGN = BLOCKS.register("cloud_wall_sign",
            () -> new WallSignBlock(ModWoodTypes.CLOUD,
                    BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_WALL_SIGN).mapColor(MapColor.CLAY).lootFrom(CLOUD_SIGN)));
    /**
     * Ceiling hanging sign; the wall hanging sign below borrows its loot.
     */
    public static final DeferredBlock<CeilingHangingSignBlock> CLOUD_HANGING_SIGN = BLOCKS.register("cloud_hanging_sign",
            () -> new CeilingHangingSignBlock(ModWoodTypes.CLOUD,
                    BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_HANGING_SIGN).mapColor(MapColor.CLAY)));
    /**
     * Takes its loot table from CLOUD_HANGING_SIGN through lootFrom, mirroring how the wall sign
     * pairs with the standing sign.
     */
    public static final DeferredBlock<WallHangingSignBlock> CLOUD_WALL_HANGING_SIGN = BLOCKS.register("cloud_wall_hanging_sign",
            () -> new WallHangingSignBlock(ModWoodTypes.CLOUD,
                    BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_WALL_HANGING_SIGN).mapColor(MapColor.CLAY).lootFrom(CLOUD_HANGING_SIGN)));

    /**
     * Oak leaf properties recoloured to snow.
     */
    public static final DeferredBlock<CloudLeavesBlock> CLOUD_LEAVES = BLOCKS.register("cloud_leaves",
            () -> new CloudLeavesBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_LEAVES).mapColor(MapColor.SNOW)));
    /**
     * ModTrees.CLOUD is the tree grower the sapling uses when it grows.
     */
    public static final DeferredBlock<SaplingBlock> CLOUD_SAPLING = BLOCKS.register("cloud_sapling",
            () -> new SaplingBlock(ModTrees.CLOUD,
                    BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_SAPLING).mapColor(MapColor.SNOW)));
    /**
     * The first supplier returns the vanilla empty flower pot and the second is the sapling's
     * holder, which links this potted block to that plant.
     */
    public static final DeferredBlock<FlowerPotBlock> POTTED_CLOUD_SAPLING = BLOCKS.register("potted_cloud_sapling",
            () -> new FlowerPotBlock(() -> (FlowerPotBlock) Blocks.FLOWER_POT, CLOUD_SAPLING,
                    BlockBehaviour.Properties.ofFullCopy(Blocks.POTTED_OAK_SAPLING)));

    /**
     * noOcclusion plus false view-blocking and suffocation make the block behave like glass. It
     * also refuses mob spawns and does not conduct redstone. Despite that, it needs the correct
     * tool to drop and has resistance 9.
     */
    public static final DeferredBlock<VoidGlassBlock> VOID_GLASS = BLOCKS.register("void_glass",
            () -> new VoidGlassBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .instrument(NoteBlockInstrument.HAT)
                    .requiresCorrectToolForDrops()
                    .strength(3.0F, 9.0F)
                    .sound(SoundType.GLASS)
                    .noOcclusion()
                    .isValidSpawn((s, l, p, e) -> false)
                    .isRedstoneConductor((s, l, p) -> false)
                    .isSuffocating((s, l, p) -> false)
                    .isViewBlocking((s, l, p) -> false)));

    /**
     * Mobs cannot spawn on it. It uses slime block sounds and is breakable without any tool
     * requirement.
     */
    public static final DeferredBlock<WatchingEyeBlock> WATCHING_EYE = BLOCKS.register("watching_eye",
            () -> new WatchingEyeBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_RED)
                    .strength(2.0F, 6.0F)
                    .sound(SoundType.SLIME_BLOCK)
                    .isValidSpawn((s, l, p, e) -> false)));

    // ---- Veins: creeping growth without collision, destroyed when pushed.
    public static final DeferredBlock<EldritchVeinsBlock> ELDRITCH_VEINS = BLOCKS.register("eldritch_veins",
            () -> new EldritchVeinsBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_RED)
                    .replaceable()
                    .noCollission()
                    .strength(0.2F)
                    .sound(SoundType.SCULK_VEIN)
                    .pushReaction(PushReaction.DESTROY)));

    /**
     * Tool-gated ore with a constant light of 5. Any drop or experience behaviour lies in
     * IchoriteOreBlock, not in these properties.
     */
    public static final DeferredBlock<IchoriteOreBlock> ICHORITE_ORE = BLOCKS.register("ichorite_ore",
            () -> new IchoriteOreBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_YELLOW)
                    .instrument(NoteBlockInstrument.BASEDRUM)
                    .requiresCorrectToolForDrops()
                    .strength(4.5F, 9.0F)
                    .sound(SoundType.AMETHYST)
                    .lightLevel(s -> 5)));

    /**
     * ModFluids.BLOOD.get() runs when this supplier executes, so that fluid must already be
     * resolvable at block registration. The properties start as a full copy of water's and only
     * the map colour is replaced.
     */
    public static final DeferredBlock<BloodBlock> BLOOD = BLOCKS.register("blood",
            () -> new BloodBlock(ModFluids.BLOOD.get(),
                    BlockBehaviour.Properties.ofFullCopy(Blocks.WATER).mapColor(MapColor.COLOR_RED)));

    /**
     * Light switches between 3 when idle and 12 while ACTIVE, read from RitualAltarBlock's own
     * property. noOcclusion lets neighbouring faces render around it.
     */
    public static final DeferredBlock<RitualAltarBlock> RITUAL_ALTAR = BLOCKS.register("ritual_altar",
            () -> new RitualAltarBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .instrument(NoteBlockInstrument.BASEDRUM)
                    .requiresCorrectToolForDrops()
                    .strength(5.0F, 1200.0F)
                    .sound(SoundType.POLISHED_DEEPSLATE)
                    .noOcclusion()
                    .lightLevel(s -> s.getValue(RitualAltarBlock.ACTIVE) ? 12 : 3)));

    /**
     * Instant to break, replaceable, walk-through and destroyed by pistons. noLootTable means
     * breaking it drops nothing. LIT true gives light 7 and false gives 0.
     */
    public static final DeferredBlock<SigilBlock> SIGIL = BLOCKS.register("sigil",
            () -> new SigilBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_RED)
                    .noCollission()
                    .noOcclusion()
                    .instabreak()
                    .replaceable()
                    .sound(SoundType.SAND)
                    .pushReaction(PushReaction.DESTROY)
                    .noLootTable()
                    .lightLevel(s -> s.getValue(SigilBlock.LIT) ? 7 : 0)));

    // ---- The Abyss: its raw building material.

    public static final DeferredBlock<Block> DEEPSTONE = BLOCKS.register("deepstone",
            () -> new Block(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.TERRACOTTA_BLACK)
                    .instrument(NoteBlockInstrument.BASEDRUM)
                    .requiresCorrectToolForDrops()
                    .strength(3.0F, 6.0F)
                    .sound(SoundType.DEEPSLATE)));

    /**
     * A plain soft block with mud sounds and no tool requirement.
     */
    public static final DeferredBlock<Block> MIRE = BLOCKS.register("mire",
            () -> new Block(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.TERRACOTTA_GREEN)
                    .strength(0.6F)
                    .sound(SoundType.MUD)));

    /**
     * Slightly harder than raw deepstone (3.5 against 3.0). The brick stairs, slab, wall and
     * chiselled variant copy these properties.
     */
    public static final DeferredBlock<Block> DEEPSTONE_BRICKS = BLOCKS.register("deepstone_bricks",
            () -> new Block(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.TERRACOTTA_BLACK)
                    .instrument(NoteBlockInstrument.BASEDRUM)
                    .requiresCorrectToolForDrops()
                    .strength(3.5F, 6.0F)
                    .sound(SoundType.DEEPSLATE_BRICKS)));

    /**
     * Like BLOOD, it resolves its fluid through ModFluids when the supplier runs. It copies
     * water's properties, recolours them green and adds a constant light of 3.
     */
    public static final DeferredBlock<IchorBlock> ICHOR = BLOCKS.register("ichor",
            () -> new IchorBlock(ModFluids.ICHOR.get(),
                    BlockBehaviour.Properties.ofFullCopy(Blocks.WATER)
                            .mapColor(MapColor.COLOR_GREEN)
                            .lightLevel(s -> 3)));

    /**
     * Shares EldritchVeinsBlock with ELDRITCH_VEINS. It differs only by its green colour and a
     * constant light of 5.
     */
    public static final DeferredBlock<EldritchVeinsBlock> DEEP_VEINS = BLOCKS.register("deep_veins",
            () -> new EldritchVeinsBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GREEN)
                    .replaceable()
                    .noCollission()
                    .strength(0.2F)
                    .sound(SoundType.SCULK_VEIN)
                    .lightLevel(s -> 5)
                    .pushReaction(PushReaction.DESTROY)));

    /**
     * OffsetType.XZ shifts the rendered model horizontally by a fixed amount per position, so
     * neighbouring sprouts don't line up. It is replaceable, instabreak, non-colliding and
     * destroyed by pistons.
     */
    public static final DeferredBlock<TentacleSproutBlock> TENTACLE_SPROUT = BLOCKS.register("tentacle_sprout",
            () -> new TentacleSproutBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GREEN)
                    .replaceable()
                    .noCollission()
                    .instabreak()
                    .sound(SoundType.SLIME_BLOCK)
                    .offsetType(net.minecraft.world.level.block.state.BlockBehaviour.OffsetType.XZ)
                    .lightLevel(s -> 2)
                    .pushReaction(PushReaction.DESTROY)));

    /**
     * Another full-cube altar part, using Kind.TILE. It glows at 6 only while ACTIVE.
     */
    public static final DeferredBlock<AltarPartBlock> ABYSSAL_TILES = BLOCKS.register("abyssal_tiles",
            () -> new AltarPartBlock(AltarPartBlock.Kind.TILE, Shapes.block(),
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.TERRACOTTA_BLACK)
                            .instrument(NoteBlockInstrument.BASEDRUM)
                            .requiresCorrectToolForDrops()
                            .sound(SoundType.DEEPSLATE_TILES)
                            .lightLevel(s -> s.getValue(AltarPartBlock.ACTIVE) ? 6 : 0)
                            .strength(4.0F, 9.0F)));

    /**
     * A 12x16x12 column, so noOcclusion is needed. Light is 7 while ACTIVE and 0 otherwise.
     */
    public static final DeferredBlock<AltarPartBlock> ABYSSAL_PILLAR = BLOCKS.register("abyssal_pillar",
            () -> new AltarPartBlock(AltarPartBlock.Kind.ABYSSAL,
                    Block.box(2, 0, 2, 14, 16, 14),
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.TERRACOTTA_BLACK)
                            .instrument(NoteBlockInstrument.BASEDRUM)
                            .requiresCorrectToolForDrops()
                            .sound(SoundType.DEEPSLATE_BRICKS)
                            .noOcclusion()
                            .lightLevel(s -> s.getValue(AltarPartBlock.ACTIVE) ? 7 : 0)
                            .strength(4.0F, 9.0F)));

    /**
     * Light is CHARGE times 3 plus 2 when ACTIVE or 1 when not, for example CHARGE 2 and active
     * gives 8. With no clamp, the result stays within 0 to 15 only while CHARGE is at most 4. The
     * state must also carry AltarPartBlock.ACTIVE, or getValue throws.
     */
    public static final DeferredBlock<TentacleIdolBlock> TENTACLE_IDOL = BLOCKS.register("tentacle_idol",
            () -> new TentacleIdolBlock(
                    Shapes.or(Block.box(2, 0, 2, 14, 4, 14), Block.box(4, 4, 4, 12, 15, 12)),
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_GREEN)
                            .instrument(NoteBlockInstrument.BASEDRUM)
                            .requiresCorrectToolForDrops()
                            .sound(SoundType.SCULK_CATALYST)
                            .noOcclusion()
                            .lightLevel(s -> s.getValue(TentacleIdolBlock.CHARGE) * 3
                                    + (s.getValue(AltarPartBlock.ACTIVE) ? 2 : 1))
                            .strength(6.0F, 1200.0F)));

    // ---- Hex totem: a wooden block that glows while its GLOW value is above zero.
    public static final DeferredBlock<HexTotemBlock> HEX_TOTEM = BLOCKS.register("hex_totem",
            () -> new HexTotemBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BROWN)
                    .instrument(NoteBlockInstrument.BASS)
                    .strength(2.0F, 6.0F)
                    .sound(SoundType.WOOD)
                    .noOcclusion()
                    .lightLevel(s -> s.getValue(HexTotemBlock.GLOW) > 0 ? 6 : 0)
                    .pushReaction(PushReaction.BLOCK)));

    // ---- A placed scrying bowl, faintly lit while filled.
    public static final DeferredBlock<ScryingBowlBlock> SCRYING_BOWL = BLOCKS.register("scrying_bowl",
            () -> new ScryingBowlBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.TERRACOTTA_BLACK)
                    .instrument(NoteBlockInstrument.BASEDRUM)
                    .requiresCorrectToolForDrops()
                    .strength(2.5F, 6.0F)
                    .sound(SoundType.DEEPSLATE_BRICKS)
                    .noOcclusion()
                    .lightLevel(s -> s.getValue(ScryingBowlBlock.FILLED) ? 3 : 0)));

    // ---- The Abyss builds: stair/slab/wall sets for deepstone and its bricks.
    public static final DeferredBlock<StairBlock> DEEPSTONE_STAIRS = BLOCKS.register("deepstone_stairs",
            () -> new StairBlock(DEEPSTONE.get().defaultBlockState(), BlockBehaviour.Properties.ofFullCopy(DEEPSTONE.get())));
    /**
     * DEEPSTONE.get() inside the supplier relies on deepstone being registered earlier, which its
     * declaration above guarantees. ofFullCopy then copies its hardness, tool rule and sound.
     */
    public static final DeferredBlock<SlabBlock> DEEPSTONE_SLAB = BLOCKS.register("deepstone_slab",
            () -> new SlabBlock(BlockBehaviour.Properties.ofFullCopy(DEEPSTONE.get())));
    /**
     * forceSolidOn marks the wall as solid regardless of its thin shape, as vanilla walls are.
     */
    public static final DeferredBlock<WallBlock> DEEPSTONE_WALL = BLOCKS.register("deepstone_wall",
            () -> new WallBlock(BlockBehaviour.Properties.ofFullCopy(DEEPSTONE.get()).forceSolidOn()));

    /**
     * Both the stair base state and the copied properties come from DEEPSTONE_BRICKS, which must
     * therefore already be registered.
     */
    public static final DeferredBlock<StairBlock> DEEPSTONE_BRICK_STAIRS = BLOCKS.register("deepstone_brick_stairs",
            () -> new StairBlock(DEEPSTONE_BRICKS.get().defaultBlockState(), BlockBehaviour.Properties.ofFullCopy(DEEPSTONE_BRICKS.get())));
    /**
     * Full copy of the brick properties.
     */
    public static final DeferredBlock<SlabBlock> DEEPSTONE_BRICK_SLAB = BLOCKS.register("deepstone_brick_slab",
            () -> new SlabBlock(BlockBehaviour.Properties.ofFullCopy(DEEPSTONE_BRICKS.get())));
    /**
     * Brick wall with forceSolidOn, matching the plain deepstone wall.
     */
    public static final DeferredBlock<WallBlock> DEEPSTONE_BRICK_WALL = BLOCKS.register("deepstone_brick_wall",
            () -> new WallBlock(BlockBehaviour.Properties.ofFullCopy(DEEPSTONE_BRICKS.get()).forceSolidOn()));
    // Carved eye variant of the deepstone bricks; its light level comes from CarvedEyeBlock.
    public static final DeferredBlock<Block> CHISELED_DEEPSTONE_BRICKS = BLOCKS.register("chiseled_deepstone_bricks",
            () -> new CarvedEyeBlock(BlockBehaviour.Properties.ofFullCopy(DEEPSTONE_BRICKS.get())
                    .lightLevel(CarvedEyeBlock::light)));

    /**
     * The base state and properties come from DEEPSTONE_BRICKS, not from ABYSSAL_TILES. Only the
     * sound is switched to deepslate tiles.
     */
    public static final DeferredBlock<StairBlock> ABYSSAL_TILE_STAIRS = BLOCKS.register("abyssal_tile_stairs",
            () -> new StairBlock(DEEPSTONE_BRICKS.get().defaultBlockState(), BlockBehaviour.Properties.ofFullCopy(DEEPSTONE_BRICKS.get()).sound(SoundType.DEEPSLATE_TILES)));
    /**
     * Like the tile stairs, it copies the deepstone bricks and swaps only the sound.
     */
    public static final DeferredBlock<SlabBlock> ABYSSAL_TILE_SLAB = BLOCKS.register("abyssal_tile_slab",
            () -> new SlabBlock(BlockBehaviour.Properties.ofFullCopy(DEEPSTONE_BRICKS.get()).sound(SoundType.DEEPSLATE_TILES)));

    /**
     * A constant light of 15 with glass sounds; mobs cannot spawn on it.
     */
    public static final DeferredBlock<Block> SIGIL_LAMP = BLOCKS.register("sigil_lamp",
            () -> new Block(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PURPLE)
                    .instrument(NoteBlockInstrument.HAT)
                    .strength(0.5F)
                    .sound(SoundType.GLASS)
                    .lightLevel(s -> 15)
                    .isValidSpawn((s, l, p, e) -> false)));

    /**
     * A plain vanilla LanternBlock using lantern properties with light 12 and a green map colour.
     */
    public static final DeferredBlock<LanternBlock> ICHOR_LANTERN = BLOCKS.register("ichor_lantern",
            () -> new LanternBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.LANTERN)
                    .mapColor(MapColor.COLOR_GREEN)
                    .lightLevel(s -> 12)));

    // ---- Rifts: both share one unbreakable, non-colliding, loot-free property set.
    public static final DeferredBlock<DeepRiftBlock> DEEP_RIFT = BLOCKS.register("deep_rift",
            () -> new DeepRiftBlock(riftProperties()));

    /**
     * Gets its own property set from riftProperties(), not one shared instance with DEEP_RIFT.
     */
    public static final DeferredBlock<RiftHeartBlock> RIFT_HEART = BLOCKS.register("rift_heart",
            () -> new RiftHeartBlock(riftProperties()));

    /**
     * Builds a fresh Properties on every call, so a setting chained onto one rift's copy never
     * reaches the other.
     */
    private static BlockBehaviour.Properties riftProperties() {
        // Destroy time -1 makes the block unbreakable by normal mining, and resistance 3,600,000
        // withstands explosions. randomTicks enables random ticks for the block. emissiveRendering
        // draws it at full brightness regardless of surrounding light. PushReaction.BLOCK stops
        // pistons from moving it.
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_GREEN)
                .noCollission()
                .forceSolidOn()
                .randomTicks()
                .strength(-1.0F, 3_600_000.0F)
                .noLootTable()
                .noTerrainParticles()
                .lightLevel(s -> 12)
                .emissiveRendering((s, l, p) -> true)
                .sound(SoundType.GLASS)
                .pushReaction(PushReaction.BLOCK)
                .isValidSpawn((s, l, p, e) -> false)
                .isRedstoneConductor((s, l, p) -> false)
                .isSuffocating((s, l, p) -> false)
                .isViewBlocking((s, l, p) -> false);
    }

    /**
     * Also returns a fresh builder per call. It sets no map colour, so each cloud caller chains
     * its own.
     */
    private static BlockBehaviour.Properties cloudProperties() {
        // A single strength of 0.3 sets both hardness and resistance. noOcclusion together with
        // false suffocation and view-blocking lets players see and stand inside clouds, and mobs
        // cannot spawn on them.
        return BlockBehaviour.Properties.of()
                .instrument(NoteBlockInstrument.FLUTE)
                .strength(0.3F)
                .sound(SoundType.WOOL)
                .noOcclusion()
                .isValidSpawn((s, l, p, e) -> false)
                .isRedstoneConductor((s, l, p) -> false)
                .isSuffocating((s, l, p) -> false)
                .isViewBlocking((s, l, p) -> false);
    }
}
