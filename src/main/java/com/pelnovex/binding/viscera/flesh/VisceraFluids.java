/*
 * Registers two fluids, bile and plasma, each as a fluid type, a source fluid, a flowing fluid, a
 * liquid block and a bucket. The holders refer to each other through the bileProperties() and
 * plasmaProperties() helpers, which tie type, source, flowing, bucket and block together. This
 * works because deferred holders are only resolved when the suppliers run, not while the static
 * fields initialize. Bile's type also hands every item entity moving through it to
 * BileBlock.digest. Calling init() loads the class and queues all of these registrations.
 */
package com.pelnovex.binding.viscera.flesh;

import com.pelnovex.binding.registry.ModBlocks;
import com.pelnovex.binding.registry.ModFluids;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.pathfinder.PathType;
import net.neoforged.neoforge.common.SoundActions;
import net.neoforged.neoforge.fluids.BaseFlowingFluid;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * The Viscera's fluids: fluid types, source and flowing fluids, blocks and buckets.
 */
public final class VisceraFluids {
    /**
     * Only holds static registrations and is never instantiated.
     */
    private VisceraFluids() {}

    // Bile: items moving through it are digested.
    public static final DeferredHolder<FluidType, FluidType> BILE_TYPE = ModFluids.FLUID_TYPES.register(
            "bile", () -> new FluidType(FluidType.Properties.create()
                    .descriptionId("block.binding.bile").canSwim(true).canDrown(true)
                    .canExtinguish(true).supportsBoating(true).canConvertToSource(false)
                    .fallDistanceModifier(0f).motionScale(0.008).density(1300).viscosity(2400)
                    .temperature(310).pathType(PathType.DAMAGE_OTHER)
                    .sound(SoundActions.BUCKET_FILL, SoundEvents.BUCKET_FILL)
                    .sound(SoundActions.BUCKET_EMPTY, SoundEvents.BUCKET_EMPTY)) {
                // super keeps the normal fluid drift for the item before digest is applied, so
                // items still move through bile while being digested.
                @Override
                public void setItemMovement(ItemEntity entity) {
                    super.setItemMovement(entity);
                    BileBlock.digest(entity);
                }
            });

    /**
     * The source and flowing fluids each call bileProperties(), so each gets its own Properties
     * object built from the same holders and settings.
     */
    public static final DeferredHolder<Fluid, BaseFlowingFluid.Source> BILE =
            ModFluids.FLUIDS.register("bile", () -> new BaseFlowingFluid.Source(bileProperties()));
    public static final DeferredHolder<Fluid, BaseFlowingFluid.Flowing> FLOWING_BILE =
            ModFluids.FLUIDS.register("flowing_bile", () -> new BaseFlowingFluid.Flowing(bileProperties()));

    /**
     * Starts from a full copy of water's block properties and only changes the map color to
     * yellow.
     */
    public static final DeferredBlock<LiquidBlock> BILE_BLOCK = ModBlocks.BLOCKS.register("bile",
            () -> new BileBlock(BILE.get(), BlockBehaviour.Properties.ofFullCopy(Blocks.WATER)
                    .mapColor(MapColor.COLOR_YELLOW)));

    /**
     * Holds one per stack, and an empty bucket is left behind when it is used in crafting.
     */
    public static final DeferredItem<BucketItem> BILE_BUCKET = ModItems.ITEMS.register("bile_bucket",
            () -> new BucketItem(BILE.get(), new Item.Properties().craftRemainder(Items.BUCKET).stacksTo(1)));

    /**
     * levelDecreasePerBlock(2) makes flow lose two levels per block, so from a source of 8 it goes
     * 6, 4, 2 and stops three blocks out. tickRate(20) means one flow update every 20 ticks.
     */
    private static BaseFlowingFluid.Properties bileProperties() {
        return new BaseFlowingFluid.Properties(BILE_TYPE, BILE, FLOWING_BILE)
                .bucket(BILE_BUCKET).block(BILE_BLOCK)
                .slopeFindDistance(3).levelDecreasePerBlock(2).tickRate(20);
    }

    // Plasma: warm and faintly luminous.
    public static final DeferredHolder<FluidType, FluidType> PLASMA_TYPE = ModFluids.FLUID_TYPES.register(
            "plasma", () -> new FluidType(FluidType.Properties.create()
                    .descriptionId("block.binding.plasma").canSwim(true).canDrown(true)
                    .canExtinguish(true).supportsBoating(true).canConvertToSource(false)
                    .fallDistanceModifier(0f).motionScale(0.01).density(1030).viscosity(1500)
                    .temperature(310).lightLevel(5)
                    .sound(SoundActions.BUCKET_FILL, SoundEvents.BUCKET_FILL)
                    .sound(SoundActions.BUCKET_EMPTY, SoundEvents.BUCKET_EMPTY)));

    /**
     * As with bile, source and flowing each build their own properties from plasmaProperties().
     */
    public static final DeferredHolder<Fluid, BaseFlowingFluid.Source> PLASMA =
            ModFluids.FLUIDS.register("plasma", () -> new BaseFlowingFluid.Source(plasmaProperties()));
    public static final DeferredHolder<Fluid, BaseFlowingFluid.Flowing> FLOWING_PLASMA =
            ModFluids.FLUIDS.register("flowing_plasma", () -> new BaseFlowingFluid.Flowing(plasmaProperties()));

    /**
     * Every state gives light 5, matching the fluid type's lightLevel(5).
     */
    public static final DeferredBlock<LiquidBlock> PLASMA_BLOCK = ModBlocks.BLOCKS.register("plasma",
            () -> new PlasmaBlock(PLASMA.get(), BlockBehaviour.Properties.ofFullCopy(Blocks.WATER)
                    .mapColor(MapColor.GOLD).lightLevel(s -> 5)));

    public static final DeferredItem<BucketItem> PLASMA_BUCKET = ModItems.ITEMS.register("plasma_bucket",
            () -> new BucketItem(PLASMA.get(), new Item.Properties().craftRemainder(Items.BUCKET).stacksTo(1)));

    /**
     * Same spread as bile, three blocks from a source, but tickRate(15) updates it every 15 ticks,
     * so it spreads sooner than bile's 20.
     */
    private static BaseFlowingFluid.Properties plasmaProperties() {
        return new BaseFlowingFluid.Properties(PLASMA_TYPE, PLASMA, FLOWING_PLASMA)
                .bucket(PLASMA_BUCKET).block(PLASMA_BLOCK)
                .slopeFindDistance(3).levelDecreasePerBlock(2).tickRate(15);
    }

    /**
     * Empty on purpose: calling it loads the class so the static registrations above run.
     */
    public static void init() {}
}
