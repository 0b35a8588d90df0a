/*
 * Registers two liquids, blood and ichor, each as one FluidType holding physical and sound
 * settings plus a source and a flowing Fluid. Both fluids of a pair are built from one properties
 * method. That method ties together the type, both fluid holders, the bucket item and the liquid
 * block, so each piece can reach the others. The properties methods read the static holder fields,
 * so they must run from inside the suppliers, after every field has been assigned.
 */
package com.pelnovex.binding.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.common.SoundActions;
import net.neoforged.neoforge.fluids.BaseFlowingFluid;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public class ModFluids {

    /**
     * FluidType and Fluid live in separate registries, so each pair needs an entry in both
     * registers.
     */
    public static final DeferredRegister<FluidType> FLUID_TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.FLUID_TYPES, "binding");

    public static final DeferredRegister<Fluid> FLUIDS =
            DeferredRegister.create(Registries.FLUID, "binding");

    /**
     * Compared with water's defaults, density is 1060 vs 1000, viscosity 1800 vs 1000, and
     * temperature 310 vs 300 kelvin. A fallDistanceModifier of 0 clears fall distance, and
     * motionScale 0.01 pushes entities less than water's 0.014. canConvertToSource(false) stops
     * two sources from forming a new one.
     */
    public static final DeferredHolder<FluidType, FluidType> BLOOD_TYPE =
            FLUID_TYPES.register("blood", () -> new FluidType(FluidType.Properties.create()
                    .descriptionId("block.binding.blood")
                    .canSwim(true)
                    .canDrown(true)
                    .canExtinguish(true)
                    .supportsBoating(true)
                    .canConvertToSource(false)
                    .fallDistanceModifier(0.0F)
                    .motionScale(0.01)
                    .density(1060)
                    .viscosity(1800)
                    .temperature(310)
                    .sound(SoundActions.BUCKET_FILL, SoundEvents.BUCKET_FILL)
                    .sound(SoundActions.BUCKET_EMPTY, SoundEvents.BUCKET_EMPTY)));

    public static final DeferredHolder<Fluid, BaseFlowingFluid.Source> BLOOD =
            FLUIDS.register("blood", () -> new BaseFlowingFluid.Source(properties()));

    public static final DeferredHolder<Fluid, BaseFlowingFluid.Flowing> FLOWING_BLOOD =
            FLUIDS.register("flowing_blood", () -> new BaseFlowingFluid.Flowing(properties()));

    /**
     * Called once per fluid, so the Source and the Flowing each get their own equal Properties.
     * slopeFindDistance 3 searches three blocks for a drop, where water uses 4.
     * levelDecreasePerBlock 2 drops two levels per block, so the flow reaches about half as far as
     * water. tickRate 15 means 0.75 s per spread step.
     */
    private static BaseFlowingFluid.Properties properties() {
        // Holders, not resolved values, are passed in, so the fluids can refer to each other and
        // to the bucket and block before those exist.
        return new BaseFlowingFluid.Properties(BLOOD_TYPE, BLOOD, FLOWING_BLOOD)
                .bucket(ModItems.BLOOD_BUCKET)
                .block(ModBlocks.BLOOD)
                .slopeFindDistance(3)
                .levelDecreasePerBlock(2)
                .tickRate(15);
    }

    // --- Ichor: thick, slow, faintly luminous. ---

    public static final DeferredHolder<FluidType, FluidType> ICHOR_TYPE =
            FLUID_TYPES.register("ichor", () -> new FluidType(FluidType.Properties.create()
                    .descriptionId("block.binding.ichor")
                    .canSwim(true)
                    .canDrown(true)
                    .canExtinguish(true)
                    .supportsBoating(true)
                    .canConvertToSource(false)
                    .fallDistanceModifier(0.0F)
                    .motionScale(0.007)
                    .density(1500)
                    .viscosity(3200)
                    .temperature(290)
                    .lightLevel(3)
                    .sound(SoundActions.BUCKET_FILL, SoundEvents.BUCKET_FILL)
                    .sound(SoundActions.BUCKET_EMPTY, SoundEvents.BUCKET_EMPTY)));

    public static final DeferredHolder<Fluid, BaseFlowingFluid.Source> ICHOR =
            FLUIDS.register("ichor", () -> new BaseFlowingFluid.Source(ichorProperties()));

    public static final DeferredHolder<Fluid, BaseFlowingFluid.Flowing> FLOWING_ICHOR =
            FLUIDS.register("flowing_ichor", () -> new BaseFlowingFluid.Flowing(ichorProperties()));

    /**
     * Ichor spreads slower than blood: one step every 25 ticks, 1.25 s, searching only 2 blocks
     * for a downhill path.
     */
    private static BaseFlowingFluid.Properties ichorProperties() {
        return new BaseFlowingFluid.Properties(ICHOR_TYPE, ICHOR, FLOWING_ICHOR)
                .bucket(ModItems.ICHOR_BUCKET)
                .block(ModBlocks.ICHOR)
                .slopeFindDistance(2)
                .levelDecreasePerBlock(2)
                .tickRate(25);
    }
}
