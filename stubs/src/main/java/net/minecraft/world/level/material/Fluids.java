// Stand-in for Minecraft's Fluids: the game's own fluids, registered.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidType;

public final class Fluids {
    static final FluidType EMPTY_TYPE = new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.air")
            .canSwim(false).canDrown(false).motionScale(1.0));
    static final FluidType WATER_TYPE = new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.water")
            .canSwim(true).canDrown(true).canExtinguish(true).supportsBoating(true).canConvertToSource(true)
            .fallDistanceModifier(0.0F).motionScale(0.014));
    static final FluidType LAVA_TYPE = new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.lava")
            .canSwim(false).canDrown(false).lightLevel(15).density(3000).viscosity(6000).temperature(1300)
            .motionScale(0.0023333333333333335));

    /**
     * getHeight is not overridden, so an empty state with empty fluid above reports 1.0 here,
     * whereas Minecraft's empty fluid always reports a height of 0.
     */
    public static final Fluid EMPTY = register("empty", new Fluid() {
        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public int getAmount(FluidState state) {
            return 0;
        }
    });
    public static final FlowingFluid FLOWING_WATER = register("flowing_water", new Vanilla("water", false, 5));
    public static final FlowingFluid WATER = register("water", new Vanilla("water", true, 5));
    public static final FlowingFluid FLOWING_LAVA = register("flowing_lava", new Vanilla("lava", false, 30));
    public static final FlowingFluid LAVA = register("lava", new Vanilla("lava", true, 30));

    private Fluids() {
    }

    private static <T extends Fluid> T register(String name, T fluid) {
        return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(name), fluid);
    }

    /** Water or lava, in its source or flowing form. */
    private static final class Vanilla extends FlowingFluid {
        private final String kind;
        private final boolean source;
        private final int tickDelay;

        Vanilla(String kind, boolean source, int tickDelay) {
            this.kind = kind;
            this.source = source;
            this.tickDelay = tickDelay;
        }

        @Override
        public Fluid getFlowing() {
            return kind.equals("water") ? FLOWING_WATER : FLOWING_LAVA;
        }

        @Override
        public Fluid getSource() {
            return kind.equals("water") ? WATER : LAVA;
        }

        @Override
        public boolean isSource(FluidState state) {
            // A falling state of the source fluid is not a source here, whereas Minecraft's source
            // water and lava report every one of their states as a source.
            return source && !state.isFalling();
        }

        @Override
        protected float getExplosionResistance() {
            return 100.0F;
        }

        @Override
        public FluidType getFluidType() {
            return kind.equals("water") ? WATER_TYPE : LAVA_TYPE;
        }

        @Override
        public int getTickDelay(LevelReader level) {
            // The level is ignored, so lava waits 30 ticks everywhere, whereas Minecraft's lava
            // waits 10 ticks in ultrawarm dimensions such as the Nether.
            return tickDelay;
        }

        @Override
        public Item getBucket() {
            return kind.equals("water") ? Items.WATER_BUCKET : Items.LAVA_BUCKET;
        }

        @Override
        public boolean isSame(Fluid other) {
            return other == getSource() || other == getFlowing();
        }

        /** The game's own fluid tags: water and lava hold both forms of their fluid. */
        @Override
        public boolean is(net.minecraft.tags.TagKey<Fluid> tag) {
            return super.is(tag) || tag.equals(kind.equals("water") ? net.minecraft.tags.FluidTags.WATER : net.minecraft.tags.FluidTags.LAVA);
        }

        @Override
        public BlockState createLegacyBlock(FluidState state) {
            return liquidBlockFor(kind.equals("water") ? Blocks.WATER.defaultBlockState() : Blocks.LAVA.defaultBlockState(),
                    state);
        }
    }
}
