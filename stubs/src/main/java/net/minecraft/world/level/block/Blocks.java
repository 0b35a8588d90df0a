// Stand-in for Minecraft's Blocks: the game's own blocks that the mod names, registered under their ids.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.grower.TreeGrower;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.block.state.properties.WoodType;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * Each field is built and registered as the class loads: register puts the block into
 * BuiltInRegistries.BLOCK under the default namespace and returns it. Most fields start from one
 * of the presets at the bottom (stone, wood, soil, plant, flower, glass) and then add or override
 * single settings. Static fields run top to bottom, so each stair field has to come after the
 * block whose default state and properties it copies; otherwise it would read null at class load.
 * Many blocks with their own behaviour in Minecraft are plain Block here, so they have only the
 * listed properties.
 */
public final class Blocks {
    public static final Block AIR = register("air", new AirBlock(BlockBehaviour.Properties.of().replaceable().noCollission().noLootTable().air()));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, BlockBehaviour.Properties.of().mapColor(MapColor.WATER).replaceable().noCollission().strength(100.0F).pushReaction(PushReaction.DESTROY).noLootTable().liquid()));
    public static final Block FIRE = register("fire", new FireBlock(plant().lightLevel(s -> 15).replaceable()));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, BlockBehaviour.Properties.of().mapColor(MapColor.FIRE).lightLevel(s -> 15).replaceable().noCollission().strength(100.0F).pushReaction(PushReaction.DESTROY).noLootTable().liquid()));
    /**
     * A plain Block here, where Minecraft uses a flower block that checks the block below it, so
     * this stub can exist on any block.
     */
    public static final Block ALLIUM = register("allium", new Block(flower()));
    public static final Block AMETHYST_BLOCK = register("amethyst_block", new Block(stone(1.5F).sound(SoundType.AMETHYST)));
    public static final Block AMETHYST_CLUSTER = register("amethyst_cluster", new Block(stone(1.5F).noOcclusion().sound(SoundType.AMETHYST_CLUSTER).lightLevel(s -> 5)));
    public static final Block ANDESITE = register("andesite", new Block(stone(1.5F)));
    public static final Block AZURE_BLUET = register("azure_bluet", new Block(flower()));
    public static final Block BARREL = register("barrel", new BarrelBlock(wood(2.5F)));
    public static final Block BEDROCK = register("bedrock", new Block(stone(-1.0F).strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block BELL = register("bell", new BellBlock(stone(5.0F).mapColor(MapColor.GOLD).noOcclusion()));
    public static final Block BIRCH_FENCE = register("birch_fence", new FenceBlock(wood(2.0F)));
    public static final Block BLACKSTONE = register("blackstone", new Block(stone(1.5F)));
    /**
     * A plain Block in this stub, so sand does not fall as Minecraft's sand does.
     */
    public static final Block SAND = register("sand", new Block(soil(0.5F).mapColor(MapColor.SAND).sound(SoundType.SAND)));
    public static final Block CANDLE = register("candle", new CandleBlock(BlockBehaviour.Properties.of().mapColor(MapColor.SAND).noOcclusion().strength(0.1F).sound(SoundType.CANDLE).lightLevel(CandleBlock::lightLevel).pushReaction(PushReaction.DESTROY)));
    public static final Block BLACK_CANDLE = register("black_candle", new CandleBlock(BlockBehaviour.Properties.of().mapColor(MapColor.SAND).noOcclusion().strength(0.1F).sound(SoundType.CANDLE).lightLevel(CandleBlock::lightLevel).pushReaction(PushReaction.DESTROY)));
    public static final Block BLACK_STAINED_GLASS = register("black_stained_glass", new TransparentBlock(glass()));
    public static final Block BLACK_WALL_BANNER = register("black_wall_banner", new WallBannerBlock(DyeColor.BLACK, wood(1.0F).noCollission()));
    public static final Block BLACK_WOOL = register("black_wool", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.WOOL).strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block BLUE_WALL_BANNER = register("blue_wall_banner", new WallBannerBlock(DyeColor.BLUE, wood(1.0F).noCollission()));
    public static final Block BONE_BLOCK = register("bone_block", new RotatedPillarBlock(stone(2.0F).sound(SoundType.BONE_BLOCK)));
    public static final Block BOOKSHELF = register("bookshelf", new Block(wood(1.5F)));
    public static final Block BRAIN_CORAL_WALL_FAN = register("brain_coral_wall_fan", new BaseCoralWallFanBlock(plant().mapColor(MapColor.COLOR_PINK)));
    public static final Block BROWN_CANDLE = register("brown_candle", new CandleBlock(BlockBehaviour.Properties.of().mapColor(MapColor.SAND).noOcclusion().strength(0.1F).sound(SoundType.CANDLE).lightLevel(CandleBlock::lightLevel).pushReaction(PushReaction.DESTROY)));
    public static final Block BROWN_CARPET = register("brown_carpet", new CarpetBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOL).strength(0.1F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block BROWN_MUSHROOM = register("brown_mushroom", new Block(flower().lightLevel(s -> 1)));
    public static final Block BROWN_TERRACOTTA = register("brown_terracotta", new Block(stone(1.5F)));
    public static final Block BROWN_WALL_BANNER = register("brown_wall_banner", new WallBannerBlock(DyeColor.BROWN, wood(1.0F).noCollission()));
    public static final Block BROWN_WOOL = register("brown_wool", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.WOOL).strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block BUBBLE_CORAL_WALL_FAN = register("bubble_coral_wall_fan", new BaseCoralWallFanBlock(plant().mapColor(MapColor.COLOR_PINK)));
    /**
     * Here cactus is a plain Block with no collision and no random ticks, unlike Minecraft's
     * cactus block. That block has a collision box, grows on random ticks and hurts entities that
     * touch it.
     */
    public static final Block CACTUS = register("cactus", new Block(plant().noCollission().strength(0.4F)));
    public static final Block CALCITE = register("calcite", new Block(stone(0.75F).sound(SoundType.CALCITE)));
    public static final Block CAMPFIRE = register("campfire", new CampfireBlock(true, 1, wood(2.0F).noOcclusion().lightLevel(s -> s.getValue(CampfireBlock.LIT) ? 15 : 0)));
    public static final Block CARTOGRAPHY_TABLE = register("cartography_table", new Block(wood(2.5F)));
    /**
     * A plain Block in this stub, so using it opens no crafting menu as it does in Minecraft.
     */
    public static final Block CRAFTING_TABLE = register("crafting_table", new Block(wood(2.5F)));
    public static final Block CARVED_PUMPKIN = register("carved_pumpkin", new Block(wood(1.0F).mapColor(MapColor.COLOR_ORANGE)));
    public static final Block CAULDRON = register("cauldron", new Block(stone(2.0F).noOcclusion()));
    public static final Block CHAIN = register("chain", new ChainBlock(stone(5.0F).noOcclusion().sound(SoundType.CHAIN)));
    public static final Block CHEST = register("chest", new ChestBlock(wood(2.5F)));
    public static final Block CHISELED_POLISHED_BLACKSTONE = register("chiseled_polished_blackstone", new Block(stone(1.5F)));
    public static final Block CHISELED_STONE_BRICKS = register("chiseled_stone_bricks", new Block(stone(1.5F)));
    public static final Block CLAY = register("clay", new Block(soil(0.6F).mapColor(MapColor.CLAY)));
    public static final Block COAL_ORE = register("coal_ore", new Block(stone(3.0F)));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(soil(0.5F)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(stone(1.5F)));
    /**
     * A plain Block here, so it does not slow entities inside it as Minecraft's cobweb does; only
     * its properties match.
     */
    public static final Block COBWEB = register("cobweb", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.WOOL).noCollission().requiresCorrectToolForDrops().strength(4.0F).pushReaction(PushReaction.DESTROY)));
    public static final Block COCOA = register("cocoa", new CocoaBlock(plant().randomTicks()));
    public static final Block COPPER_ORE = register("copper_ore", new Block(stone(3.0F)));
    public static final Block CORNFLOWER = register("cornflower", new Block(flower()));
    public static final Block CRACKED_POLISHED_BLACKSTONE_BRICKS = register("cracked_polished_blackstone_bricks", new Block(stone(1.5F)));
    public static final Block CRACKED_STONE_BRICKS = register("cracked_stone_bricks", new Block(stone(1.5F)));
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", new Block(stone(50.0F).strength(50.0F, 1200.0F).lightLevel(s -> 10)));
    public static final Block CYAN_WALL_BANNER = register("cyan_wall_banner", new WallBannerBlock(DyeColor.CYAN, wood(1.0F).noCollission()));
    public static final Block DANDELION = register("dandelion", new Block(flower()));
    public static final Block DARK_OAK_FENCE = register("dark_oak_fence", new FenceBlock(wood(2.0F)));
    public static final Block DARK_PRISMARINE = register("dark_prismarine", new Block(stone(1.5F)));
    public static final Block DARK_PRISMARINE_SLAB = register("dark_prismarine_slab", new SlabBlock(stone(2.0F)));
    public static final Block DARK_PRISMARINE_STAIRS = register("dark_prismarine_stairs", new StairBlock(DARK_PRISMARINE.defaultBlockState(), BlockBehaviour.Properties.ofFullCopy(DARK_PRISMARINE)));
    public static final Block DEAD_BRAIN_CORAL_BLOCK = register("dead_brain_coral_block", new Block(stone(1.5F)));
    public static final Block DEAD_BRAIN_CORAL_FAN = register("dead_brain_coral_fan", new BaseCoralPlantTypeBlock(plant()));
    public static final Block DEAD_BUSH = register("dead_bush", new Block(plant().replaceable()));
    public static final Block DEAD_FIRE_CORAL = register("dead_fire_coral", new BaseCoralPlantTypeBlock(plant()));
    public static final Block DEAD_HORN_CORAL_BLOCK = register("dead_horn_coral_block", new Block(stone(1.5F)));
    public static final Block DEAD_HORN_CORAL_FAN = register("dead_horn_coral_fan", new BaseCoralPlantTypeBlock(plant()));
    public static final Block DEAD_TUBE_CORAL = register("dead_tube_coral", new BaseCoralPlantTypeBlock(plant()));
    public static final Block DEAD_TUBE_CORAL_BLOCK = register("dead_tube_coral_block", new Block(stone(1.5F)));
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", new Block(stone(3.0F)));
    public static final Block DIAMOND_BLOCK = register("diamond_block", new Block(stone(5.0F).mapColor(MapColor.DIAMOND).sound(SoundType.METAL)));
    public static final Block DIAMOND_ORE = register("diamond_ore", new Block(stone(3.0F)));
    public static final Block DIORITE_WALL = register("diorite_wall", new WallBlock(stone(2.0F).forceSolidOn()));
    public static final Block DIRT = register("dirt", new Block(soil(0.5F)));
    public static final Block DIRT_PATH = register("dirt_path", new Block(soil(0.65F)));
    public static final Block DRIPSTONE_BLOCK = register("dripstone_block", new Block(stone(1.5F).sound(SoundType.DRIPSTONE_BLOCK)));
    public static final Block FERN = register("fern", new Block(plant().replaceable()));
    public static final Block FLOWER_POT = register("flower_pot", new FlowerPotBlock(AIR, BlockBehaviour.Properties.of().instabreak().noOcclusion().pushReaction(PushReaction.DESTROY)));
    public static final Block GILDED_BLACKSTONE = register("gilded_blackstone", new Block(stone(1.5F).sound(SoundType.GILDED_BLACKSTONE)));
    public static final Block GLASS_PANE = register("glass_pane", new IronBarsBlock(glass()));
    public static final Block GOLD_ORE = register("gold_ore", new Block(stone(3.0F)));
    /**
     * A plain Block in this stub, so it never spreads to dirt or turns back into dirt, unlike
     * Minecraft's grass block.
     */
    public static final Block GRASS_BLOCK = register("grass_block", new Block(soil(0.6F).mapColor(MapColor.GRASS).sound(SoundType.GRASS)));
    /**
     * Like SAND, a plain Block here, so it does not fall as Minecraft's gravel does.
     */
    public static final Block GRAVEL = register("gravel", new Block(soil(0.6F).sound(SoundType.GRAVEL)));
    public static final Block GRAY_WALL_BANNER = register("gray_wall_banner", new WallBannerBlock(DyeColor.GRAY, wood(1.0F).noCollission()));
    public static final Block GREEN_WALL_BANNER = register("green_wall_banner", new WallBannerBlock(DyeColor.GREEN, wood(1.0F).noCollission()));
    public static final Block HANGING_ROOTS = register("hanging_roots", new Block(plant().replaceable()));
    public static final Block HORN_CORAL_WALL_FAN = register("horn_coral_wall_fan", new BaseCoralWallFanBlock(plant().mapColor(MapColor.COLOR_PINK)));
    public static final Block IRON_BARS = register("iron_bars", new IronBarsBlock(stone(5.0F).noOcclusion().sound(SoundType.METAL)));
    public static final Block IRON_ORE = register("iron_ore", new Block(stone(3.0F)));
    public static final Block KELP = register("kelp", new KelpBlock(plant().randomTicks()));
    public static final Block KELP_PLANT = register("kelp_plant", new KelpPlantBlock(plant()));
    public static final Block LANTERN = register("lantern", new LanternBlock(stone(3.5F).noOcclusion().sound(SoundType.LANTERN).lightLevel(s -> 15)));
    public static final Block LECTERN = register("lectern", new LecternBlock(wood(2.5F)));
    public static final Block LIGHT = register("light", new LightBlock(BlockBehaviour.Properties.of().replaceable().strength(-1.0F, 3600000.8F).noLootTable().noOcclusion().lightLevel(s -> s.getValue(LightBlock.LEVEL))));
    public static final Block LIGHT_BLUE_WALL_BANNER = register("light_blue_wall_banner", new WallBannerBlock(DyeColor.LIGHT_BLUE, wood(1.0F).noCollission()));
    public static final Block LIGHT_GRAY_WALL_BANNER = register("light_gray_wall_banner", new WallBannerBlock(DyeColor.LIGHT_GRAY, wood(1.0F).noCollission()));
    public static final Block LIGHT_GRAY_WOOL = register("light_gray_wool", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.WOOL).strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block LIME_WALL_BANNER = register("lime_wall_banner", new WallBannerBlock(DyeColor.LIME, wood(1.0F).noCollission()));
    public static final Block MAGENTA_WALL_BANNER = register("magenta_wall_banner", new WallBannerBlock(DyeColor.MAGENTA, wood(1.0F).noCollission()));
    /**
     * A plain Block here, so standing on it does no damage, unlike Minecraft's magma block; only
     * its light level of 3 carries over.
     */
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(stone(0.5F).lightLevel(s -> 3)));
    public static final Block MELON = register("melon", new Block(wood(1.0F).mapColor(MapColor.COLOR_LIGHT_GREEN)));
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", new Block(stone(1.5F)));
    public static final Block MOSSY_COBBLESTONE_WALL = register("mossy_cobblestone_wall", new WallBlock(stone(2.0F).forceSolidOn()));
    public static final Block MOSSY_STONE_BRICKS = register("mossy_stone_bricks", new Block(stone(1.5F)));
    public static final Block MOSSY_STONE_BRICK_STAIRS = register("mossy_stone_brick_stairs", new StairBlock(MOSSY_STONE_BRICKS.defaultBlockState(), BlockBehaviour.Properties.ofFullCopy(MOSSY_STONE_BRICKS)));
    public static final Block MOSS_CARPET = register("moss_carpet", new CarpetBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOL).strength(0.1F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block MUD = register("mud", new Block(soil(0.5F).sound(SoundType.MUD)));
    public static final Block MYCELIUM = register("mycelium", new Block(soil(0.6F).mapColor(MapColor.COLOR_PURPLE).sound(SoundType.GRASS)));
    public static final Block NETHER_WART = register("nether_wart", new NetherWartBlock(plant().randomTicks().mapColor(MapColor.COLOR_RED)));
    public static final Block NETHER_WART_BLOCK = register("nether_wart_block", new Block(wood(1.0F).mapColor(MapColor.COLOR_RED).sound(SoundType.WART_BLOCK)));
    public static final Block OAK_BUTTON = register("oak_button", new ButtonBlock(BlockSetType.OAK, 30, BlockBehaviour.Properties.of().noCollission().strength(0.5F).pushReaction(PushReaction.DESTROY)));
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(BlockSetType.OAK, wood(3.0F).noOcclusion().pushReaction(PushReaction.DESTROY)));
    public static final Block OAK_FENCE = register("oak_fence", new FenceBlock(wood(2.0F)));
    public static final Block OAK_FENCE_GATE = register("oak_fence_gate", new FenceGateBlock(WoodType.OAK, wood(2.0F).forceSolidOn()));
    public static final Block OAK_HANGING_SIGN = register("oak_hanging_sign", new CeilingHangingSignBlock(WoodType.OAK, wood(1.0F).noCollission().forceSolidOn()));
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).strength(0.2F).randomTicks().sound(SoundType.GRASS).noOcclusion().ignitedByLava().pushReaction(PushReaction.DESTROY).isValidSpawn((s, l, p, t) -> false).isSuffocating((s, l, p) -> false).isViewBlocking((s, l, p) -> false)));
    public static final Block OAK_LOG = register("oak_log", new RotatedPillarBlock(wood(2.0F)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(wood(2.0F)));
    public static final Block OAK_PRESSURE_PLATE = register("oak_pressure_plate", new PressurePlateBlock(BlockSetType.OAK, wood(0.5F).noCollission().forceSolidOn().pushReaction(PushReaction.DESTROY)));
    public static final Block OAK_SAPLING = register("oak_sapling", new SaplingBlock(TreeGrower.OAK, plant().randomTicks()));
    public static final Block OAK_SIGN = register("oak_sign", new StandingSignBlock(WoodType.OAK, wood(1.0F).noCollission().forceSolidOn()));
    public static final Block OAK_SLAB = register("oak_slab", new SlabBlock(wood(2.0F)));
    public static final Block OAK_STAIRS = register("oak_stairs", new StairBlock(OAK_PLANKS.defaultBlockState(), BlockBehaviour.Properties.ofFullCopy(OAK_PLANKS)));
    public static final Block OAK_TRAPDOOR = register("oak_trapdoor", new TrapDoorBlock(BlockSetType.OAK, wood(3.0F).noOcclusion()));
    public static final Block OAK_WALL_HANGING_SIGN = register("oak_wall_hanging_sign", new WallHangingSignBlock(WoodType.OAK, wood(1.0F).noCollission().forceSolidOn()));
    public static final Block OAK_WALL_SIGN = register("oak_wall_sign", new WallSignBlock(WoodType.OAK, wood(1.0F).noCollission().forceSolidOn()));
    public static final Block OAK_WOOD = register("oak_wood", new RotatedPillarBlock(wood(2.0F)));
    public static final Block OBSIDIAN = register("obsidian", new Block(stone(50.0F).strength(50.0F, 1200.0F)));
    public static final Block ORANGE_WALL_BANNER = register("orange_wall_banner", new WallBannerBlock(DyeColor.ORANGE, wood(1.0F).noCollission()));
    public static final Block OXEYE_DAISY = register("oxeye_daisy", new Block(flower()));
    public static final Block PACKED_ICE = register("packed_ice", new Block(stone(0.5F).mapColor(MapColor.ICE).friction(0.98F)));
    public static final Block PACKED_MUD = register("packed_mud", new Block(soil(1.0F).sound(SoundType.PACKED_MUD)));
    public static final Block PEARLESCENT_FROGLIGHT = register("pearlescent_froglight", new RotatedPillarBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PINK).strength(0.3F).lightLevel(s -> 15).sound(SoundType.FROGLIGHT)));
    public static final Block PINK_PETALS = register("pink_petals", new Block(plant()));
    public static final Block PINK_WALL_BANNER = register("pink_wall_banner", new WallBannerBlock(DyeColor.PINK, wood(1.0F).noCollission()));
    public static final Block PINK_WOOL = register("pink_wool", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.WOOL).strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block PODZOL = register("podzol", new Block(soil(0.5F).mapColor(MapColor.PODZOL)));
    public static final Block POLISHED_ANDESITE = register("polished_andesite", new Block(stone(1.5F)));
    public static final Block POLISHED_BLACKSTONE = register("polished_blackstone", new Block(stone(1.5F)));
    public static final Block POLISHED_BLACKSTONE_BRICKS = register("polished_blackstone_bricks", new Block(stone(1.5F)));
    public static final Block POLISHED_BLACKSTONE_BRICK_SLAB = register("polished_blackstone_brick_slab", new SlabBlock(stone(2.0F)));
    public static final Block POLISHED_BLACKSTONE_BRICK_STAIRS = register("polished_blackstone_brick_stairs", new StairBlock(POLISHED_BLACKSTONE_BRICKS.defaultBlockState(), BlockBehaviour.Properties.ofFullCopy(POLISHED_BLACKSTONE_BRICKS)));
    public static final Block POLISHED_BLACKSTONE_BRICK_WALL = register("polished_blackstone_brick_wall", new WallBlock(stone(2.0F).forceSolidOn()));
    public static final Block POLISHED_BLACKSTONE_STAIRS = register("polished_blackstone_stairs", new StairBlock(POLISHED_BLACKSTONE.defaultBlockState(), BlockBehaviour.Properties.ofFullCopy(POLISHED_BLACKSTONE)));
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate", new Block(stone(3.5F).sound(SoundType.POLISHED_DEEPSLATE)));
    public static final Block POLISHED_DIORITE = register("polished_diorite", new Block(stone(1.5F)));
    public static final Block POLISHED_DIORITE_SLAB = register("polished_diorite_slab", new SlabBlock(stone(2.0F)));
    public static final Block POLISHED_DIORITE_STAIRS = register("polished_diorite_stairs", new StairBlock(POLISHED_DIORITE.defaultBlockState(), BlockBehaviour.Properties.ofFullCopy(POLISHED_DIORITE)));
    public static final Block POPPY = register("poppy", new Block(flower()));
    public static final Block POTTED_OAK_SAPLING = register("potted_oak_sapling", new FlowerPotBlock(OAK_SAPLING, BlockBehaviour.Properties.of().instabreak().noOcclusion().pushReaction(PushReaction.DESTROY)));
    public static final Block SNOW = register("snow", new SnowLayerBlock(soil(0.1F).mapColor(MapColor.SNOW).sound(SoundType.SNOW).replaceable()));
    public static final Block POWDER_SNOW = register("powder_snow", new Block(soil(0.25F).mapColor(MapColor.SNOW).sound(SoundType.POWDER_SNOW).noCollission()));
    public static final Block PRISMARINE = register("prismarine", new Block(stone(1.5F)));
    public static final Block PRISMARINE_BRICKS = register("prismarine_bricks", new Block(stone(1.5F)));
    public static final Block PRISMARINE_STAIRS = register("prismarine_stairs", new StairBlock(PRISMARINE.defaultBlockState(), BlockBehaviour.Properties.ofFullCopy(PRISMARINE)));
    public static final Block PRISMARINE_WALL = register("prismarine_wall", new WallBlock(stone(2.0F).forceSolidOn()));
    public static final Block PUMPKIN = register("pumpkin", new Block(wood(1.0F).mapColor(MapColor.COLOR_ORANGE)));
    public static final Block PURPLE_CANDLE = register("purple_candle", new CandleBlock(BlockBehaviour.Properties.of().mapColor(MapColor.SAND).noOcclusion().strength(0.1F).sound(SoundType.CANDLE).lightLevel(CandleBlock::lightLevel).pushReaction(PushReaction.DESTROY)));
    public static final Block PURPLE_CARPET = register("purple_carpet", new CarpetBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOL).strength(0.1F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block PURPLE_WALL_BANNER = register("purple_wall_banner", new WallBannerBlock(DyeColor.PURPLE, wood(1.0F).noCollission()));
    public static final Block PURPLE_WOOL = register("purple_wool", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.WOOL).strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block QUARTZ_PILLAR = register("quartz_pillar", new RotatedPillarBlock(stone(2.0F)));
    public static final Block RED_BED = register("red_bed", new BedBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOL).sound(SoundType.WOOD).strength(0.2F).noOcclusion().ignitedByLava().pushReaction(PushReaction.DESTROY)));
    public static final Block RED_CANDLE = register("red_candle", new CandleBlock(BlockBehaviour.Properties.of().mapColor(MapColor.SAND).noOcclusion().strength(0.1F).sound(SoundType.CANDLE).lightLevel(CandleBlock::lightLevel).pushReaction(PushReaction.DESTROY)));
    public static final Block RED_MUSHROOM = register("red_mushroom", new Block(flower()));
    public static final Block RED_SANDSTONE = register("red_sandstone", new Block(stone(0.8F)));
    public static final Block RED_WALL_BANNER = register("red_wall_banner", new WallBannerBlock(DyeColor.RED, wood(1.0F).noCollission()));
    public static final Block RED_WOOL = register("red_wool", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.WOOL).strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block SANDSTONE = register("sandstone", new Block(stone(0.8F).mapColor(MapColor.SAND)));
    public static final Block SEAGRASS = register("seagrass", new SeagrassBlock(plant().replaceable()));
    public static final Block SEA_LANTERN = register("sea_lantern", new Block(stone(0.3F).sound(SoundType.GLASS).lightLevel(s -> 15)));
    public static final Block SEA_PICKLE = register("sea_pickle", new SeaPickleBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GREEN).lightLevel(s -> s.getValue(SeaPickleBlock.WATERLOGGED) ? 3 + 3 * s.getValue(SeaPickleBlock.PICKLES) : 0).sound(SoundType.SLIME_BLOCK).noOcclusion().pushReaction(PushReaction.DESTROY)));
    public static final Block SHORT_GRASS = register("short_grass", new Block(plant().replaceable()));
    public static final Block SKELETON_SKULL = register("skeleton_skull", new SkullBlock(SkullBlock.Types.SKELETON, BlockBehaviour.Properties.of().strength(1.0F).pushReaction(PushReaction.DESTROY)));
    public static final Block SMOOTH_BASALT = register("smooth_basalt", new Block(stone(1.25F).sound(SoundType.BASALT)));
    public static final Block SMOOTH_STONE = register("smooth_stone", new Block(stone(1.5F)));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(soil(0.2F).mapColor(MapColor.SNOW).sound(SoundType.SNOW)));
    public static final Block SOUL_LANTERN = register("soul_lantern", new LanternBlock(stone(3.5F).noOcclusion().sound(SoundType.LANTERN).lightLevel(s -> 10)));
    /**
     * The 0.4 speed factor slows walkers as in Minecraft. This stub's plain Block lacks the soul
     * sand block class, so it has none of that class's own behaviour.
     */
    public static final Block SOUL_SAND = register("soul_sand", new Block(soil(0.5F).sound(SoundType.SOUL_SAND).speedFactor(0.4F)));
    public static final Block SOUL_SOIL = register("soul_soil", new Block(soil(0.5F).sound(SoundType.SOUL_SOIL)));
    public static final Block SPRUCE_FENCE = register("spruce_fence", new FenceBlock(wood(2.0F)));
    public static final Block SPRUCE_LOG = register("spruce_log", new RotatedPillarBlock(wood(2.0F)));
    public static final Block SPRUCE_PLANKS = register("spruce_planks", new Block(wood(2.0F)));
    public static final Block SPRUCE_SLAB = register("spruce_slab", new SlabBlock(wood(2.0F)));
    public static final Block SPRUCE_STAIRS = register("spruce_stairs", new StairBlock(SPRUCE_PLANKS.defaultBlockState(), BlockBehaviour.Properties.ofFullCopy(SPRUCE_PLANKS)));
    /**
     * A plain stone Block here, not a piston, so it never extends or pulls blocks as Minecraft's
     * sticky piston does.
     */
    public static final Block STICKY_PISTON = register("sticky_piston", new Block(stone(1.5F)));
    public static final Block STONE = register("stone", new Block(stone(1.5F)));
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(stone(1.5F)));
    public static final Block STONE_BRICK_SLAB = register("stone_brick_slab", new SlabBlock(stone(2.0F)));
    public static final Block STRIPPED_OAK_LOG = register("stripped_oak_log", new RotatedPillarBlock(wood(2.0F)));
    public static final Block STRIPPED_OAK_WOOD = register("stripped_oak_wood", new RotatedPillarBlock(wood(2.0F)));
    public static final Block STRIPPED_SPRUCE_LOG = register("stripped_spruce_log", new RotatedPillarBlock(wood(2.0F)));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new SweetBerryBushBlock(plant().randomTicks()));
    public static final Block TALL_GRASS = register("tall_grass", new Block(plant().replaceable()));
    public static final Block TUBE_CORAL_WALL_FAN = register("tube_coral_wall_fan", new BaseCoralWallFanBlock(plant().mapColor(MapColor.COLOR_PINK)));
    public static final Block TUFF = register("tuff", new Block(stone(1.5F).sound(SoundType.TUFF)));
    public static final Block WAXED_COPPER_GRATE = register("waxed_copper_grate", new TransparentBlock(glass().sound(SoundType.COPPER)));
    public static final Block WAXED_CUT_COPPER = register("waxed_cut_copper", new Block(stone(3.0F).sound(SoundType.COPPER)));
    public static final Block WAXED_CUT_COPPER_SLAB = register("waxed_cut_copper_slab", new SlabBlock(stone(2.0F)));
    public static final Block WAXED_EXPOSED_CUT_COPPER = register("waxed_exposed_cut_copper", new Block(stone(3.0F).sound(SoundType.COPPER)));
    public static final Block WAXED_EXPOSED_CUT_COPPER_SLAB = register("waxed_exposed_cut_copper_slab", new SlabBlock(stone(2.0F)));
    public static final Block WAXED_EXPOSED_CUT_COPPER_STAIRS = register("waxed_exposed_cut_copper_stairs", new StairBlock(WAXED_EXPOSED_CUT_COPPER.defaultBlockState(), BlockBehaviour.Properties.ofFullCopy(WAXED_EXPOSED_CUT_COPPER)));
    public static final Block WAXED_OXIDIZED_CUT_COPPER = register("waxed_oxidized_cut_copper", new Block(stone(3.0F).sound(SoundType.COPPER)));
    public static final Block WHITE_CANDLE = register("white_candle", new CandleBlock(BlockBehaviour.Properties.of().mapColor(MapColor.SAND).noOcclusion().strength(0.1F).sound(SoundType.CANDLE).lightLevel(CandleBlock::lightLevel).pushReaction(PushReaction.DESTROY)));
    public static final Block WHITE_CARPET = register("white_carpet", new CarpetBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOL).strength(0.1F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block WHITE_WALL_BANNER = register("white_wall_banner", new WallBannerBlock(DyeColor.WHITE, wood(1.0F).noCollission()));
    public static final Block WHITE_WOOL = register("white_wool", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.WOOL).strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block WITHER_ROSE = register("wither_rose", new Block(flower()));
    public static final Block YELLOW_WALL_BANNER = register("yellow_wall_banner", new WallBannerBlock(DyeColor.YELLOW, wood(1.0F).noCollission()));

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }

    /** A spawn test that lets nothing spawn. */
    public static Boolean never(BlockState state, BlockGetter level, BlockPos pos, EntityType<?> type) {
        return false;
    }

    /** A state test that is never true. */
    public static boolean never(BlockState state, BlockGetter level, BlockPos pos) {
        return false;
    }

    /** A state test that is always true. */
    public static boolean always(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    private static BlockBehaviour.Properties stone(float strength) {
        return BlockBehaviour.Properties.of().mapColor(MapColor.STONE).instrument(NoteBlockInstrument.BASEDRUM)
                .requiresCorrectToolForDrops().strength(strength, 6.0F);
    }

    private static BlockBehaviour.Properties wood(float strength) {
        return BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).instrument(NoteBlockInstrument.BASS)
                .strength(strength, 3.0F).sound(SoundType.WOOD).ignitedByLava();
    }

    private static BlockBehaviour.Properties soil(float strength) {
        return BlockBehaviour.Properties.of().mapColor(MapColor.DIRT).strength(strength).sound(SoundType.GRAVEL);
    }

    private static BlockBehaviour.Properties plant() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollission().instabreak().sound(SoundType.GRASS)
                .pushReaction(PushReaction.DESTROY);
    }

    private static BlockBehaviour.Properties flower() {
        return plant().offsetType(BlockBehaviour.OffsetType.XZ);
    }

    private static BlockBehaviour.Properties glass() {
        return BlockBehaviour.Properties.of().strength(0.3F).sound(SoundType.GLASS).noOcclusion()
                .isValidSpawn((s, l, p, t) -> false).isRedstoneConductor(Blocks::never).isSuffocating(Blocks::never)
                .isViewBlocking(Blocks::never);
    }
}
