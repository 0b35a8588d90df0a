/*
 * Registers five spoils entity types on ModEntities.ENTITY_TYPES as deferred holders. Each builder
 * supplier runs only when that register fires, so get() is usable only after registration. Calling
 * init loads the class, which runs these static registrations.
 */
package com.pelnovex.binding.spoils;

import com.pelnovex.binding.registry.ModEntities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Entity types of the spoils.
 */
public final class SpoilsEntities {

    private SpoilsEntities() {}

    /**
     * Unlike the other four, undertow is not fire-immune and omits noSummon and noSave, so it can
     * be summoned and is saved with its chunk. It is tracked within 4 chunks and sends updates
     * every 20 ticks; the explicit type argument types the builder as UndertowEntity.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<UndertowEntity>> UNDERTOW =
            ModEntities.ENTITY_TYPES.register("undertow", () -> EntityType.Builder
                    .<UndertowEntity>of(UndertowEntity::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f)
                    .eyeHeight(0.13f)
                    .clientTrackingRange(4)
                    .updateInterval(20)
                    .build("undertow"));

    /**
     * noSave keeps the whirlpool out of saved chunks, and noSummon keeps it out of the summon
     * command. It is tracked within 8 chunks and updates every 10 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WhirlpoolEntity>> WHIRLPOOL =
            ModEntities.ENTITY_TYPES.register("whirlpool", () -> EntityType.Builder
                    .of(WhirlpoolEntity::new, MobCategory.MISC)
                    .sized(0.5f, 0.25f)
                    .fireImmune()
                    .noSummon()
                    .noSave()
                    .clientTrackingRange(8)
                    .updateInterval(10)
                    .build("whirlpool"));

    /**
     * Updates every 2 ticks, more often than the whirlpool and wave but less than the lash.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GlyphRingEntity>> GLYPH_RING =
            ModEntities.ENTITY_TYPES.register("glyph_ring", () -> EntityType.Builder
                    .of(GlyphRingEntity::new, MobCategory.MISC)
                    .sized(0.25f, 0.1f)
                    .fireImmune()
                    .noSummon()
                    .noSave()
                    .clientTrackingRange(8)
                    .updateInterval(2)
                    .build("glyph_ring"));

    /**
     * Shares the glyph ring's size, but updates only every 20 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WaveEntity>> WAVE =
            ModEntities.ENTITY_TYPES.register("wave", () -> EntityType.Builder
                    .of(WaveEntity::new, MobCategory.MISC)
                    .sized(0.25f, 0.1f)
                    .fireImmune()
                    .noSummon()
                    .noSave()
                    .clientTrackingRange(8)
                    .updateInterval(20)
                    .build("wave"));

    /**
     * With an update interval of 1, its position is sent every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LashEntity>> LASH =
            ModEntities.ENTITY_TYPES.register("lash", () -> EntityType.Builder
                    .of(LashEntity::new, MobCategory.MISC)
                    .sized(0.25f, 0.1f)
                    .fireImmune()
                    .noSummon()
                    .noSave()
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .build("lash"));

    /**
     * Deliberately empty; calling it loads the class and runs the registrations above.
     */
    static void init() {}
}
