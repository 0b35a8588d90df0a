/*
 * Registers the binding namespace's entity types through one DeferredRegister, and each supplier
 * runs EntityType.Builder only when registration fires. For each type the builder sets the
 * constructor used as factory and the spawn category. It also sets the hitbox width and height in
 * blocks, how far away clients track the entity, and how often position updates are sent. Some
 * types add fire immunity or noSave. MONSTER types count toward the hostile spawn cap.
 */
package com.pelnovex.binding.registry;

import com.pelnovex.binding.entity.BloodTearEntity;
import com.pelnovex.binding.entity.DriftingPillarEntity;
import com.pelnovex.binding.entity.EldritchTentacleEntity;
import com.pelnovex.binding.entity.GazerEntity;
import com.pelnovex.binding.entity.GraspingTentacleEntity;
import com.pelnovex.binding.entity.IchorGlobEntity;
import com.pelnovex.binding.entity.MawEntity;
import com.pelnovex.binding.entity.MireStalkerEntity;
import com.pelnovex.binding.entity.SeveredHeadEntity;
import com.pelnovex.binding.entity.SeveredLimbEntity;
import com.pelnovex.binding.entity.TentacleHookEntity;
import com.pelnovex.binding.entity.UnblinkingEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModEntities {

    /**
     * Holders here stay empty until this register's registration has run.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "binding");

    /**
     * clientTrackingRange counts chunks, so 8 means 128 blocks. updateInterval(2) sends movement
     * every 2 ticks, ten times a second. The string passed to build matches the registry name.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SeveredHeadEntity>> SEVERED_HEAD =
            ENTITY_TYPES.register("severed_head", () -> EntityType.Builder
                    .<SeveredHeadEntity>of(SeveredHeadEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F)
                    .clientTrackingRange(8)
                    .updateInterval(2)
                    .build("severed_head"));

    public static final DeferredHolder<EntityType<?>, EntityType<SeveredLimbEntity>> SEVERED_LIMB =
            ENTITY_TYPES.register("severed_limb", () -> EntityType.Builder
                    .<SeveredLimbEntity>of(SeveredLimbEntity::new, MobCategory.MISC)
                    .sized(0.45F, 0.3F)
                    .clientTrackingRange(8)
                    .updateInterval(2)
                    .build("severed_limb"));

    /**
     * A 1.8 by 9 block hitbox; position is synced only every 20 ticks, which is once a second.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<EldritchTentacleEntity>> ELDRITCH_TENTACLE =
            ENTITY_TYPES.register("eldritch_tentacle", () -> EntityType.Builder
                    .<EldritchTentacleEntity>of(EldritchTentacleEntity::new, MobCategory.MISC)
                    .sized(1.8F, 9.0F)
                    .clientTrackingRange(10)
                    .updateInterval(20)
                    .fireImmune()
                    .build("eldritch_tentacle"));

    /**
     * noSave keeps it out of chunk data, so it is gone once its chunk unloads and reloads. It
     * syncs position every 40 ticks, every two seconds.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GraspingTentacleEntity>> GRASPING_TENTACLE =
            ENTITY_TYPES.register("grasping_tentacle", () -> EntityType.Builder
                    .<GraspingTentacleEntity>of(GraspingTentacleEntity::new, MobCategory.MISC)
                    .sized(0.4F, 1.6F)
                    .clientTrackingRange(8)
                    .updateInterval(40)
                    .fireImmune()
                    .noSave()
                    .build("grasping_tentacle"));

    /**
     * Without an updateInterval call the builder default applies; the eyes sit at 1.9 of the 2.2
     * block height.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MireStalkerEntity>> MIRE_STALKER =
            ENTITY_TYPES.register("mire_stalker", () -> EntityType.Builder
                    .<MireStalkerEntity>of(MireStalkerEntity::new, MobCategory.MONSTER)
                    .sized(0.9F, 2.2F)
                    .eyeHeight(1.9F)
                    .clientTrackingRange(10)
                    .build("mire_stalker"));

    /**
     * A 4 by 7 block hitbox with eyes at 6.0. Tracking 12 chunks lets clients see it up to 192
     * blocks away.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MawEntity>> MAW =
            ENTITY_TYPES.register("maw", () -> EntityType.Builder
                    .<MawEntity>of(MawEntity::new, MobCategory.MONSTER)
                    .sized(4.0F, 7.0F)
                    .eyeHeight(6.0F)
                    .fireImmune()
                    .clientTrackingRange(12)
                    .build("maw"));

    /**
     * Tracked within 6 chunks, 96 blocks, and synced every 10 ticks, twice a second.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<IchorGlobEntity>> ICHOR_GLOB =
            ENTITY_TYPES.register("ichor_glob", () -> EntityType.Builder
                    .<IchorGlobEntity>of(IchorGlobEntity::new, MobCategory.MISC)
                    .sized(0.4F, 0.4F)
                    .clientTrackingRange(6)
                    .updateInterval(10)
                    .build("ichor_glob"));

    /**
     * updateInterval(1) syncs every tick; noSave means it never survives a chunk reload.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TentacleHookEntity>> TENTACLE_HOOK =
            ENTITY_TYPES.register("tentacle_hook", () -> EntityType.Builder
                    .<TentacleHookEntity>of(TentacleHookEntity::new, MobCategory.MISC)
                    .sized(0.3F, 0.3F)
                    .noSave()
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .build("tentacle_hook"));

    /**
     * A 4.2 block cube with the eye at its middle, 2.1, synced every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<UnblinkingEntity>> UNBLINKING =
            ENTITY_TYPES.register("unblinking", () -> EntityType.Builder
                    .<UnblinkingEntity>of(UnblinkingEntity::new, MobCategory.MONSTER)
                    .sized(4.2F, 4.2F)
                    .eyeHeight(2.1F)
                    .fireImmune()
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .build("unblinking"));

    /**
     * The eye height of 0.4 is half of its 0.8 block height; the default sync interval applies.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GazerEntity>> GAZER =
            ENTITY_TYPES.register("gazer", () -> EntityType.Builder
                    .<GazerEntity>of(GazerEntity::new, MobCategory.MONSTER)
                    .sized(0.8F, 0.8F)
                    .eyeHeight(0.4F)
                    .fireImmune()
                    .clientTrackingRange(10)
                    .build("gazer"));

    /**
     * Uses the same tracking range and sync rate as ICHOR_GLOB: 6 chunks and every 10 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BloodTearEntity>> BLOOD_TEAR =
            ENTITY_TYPES.register("blood_tear", () -> EntityType.Builder
                    .<BloodTearEntity>of(BloodTearEntity::new, MobCategory.MISC)
                    .sized(0.35F, 0.35F)
                    .clientTrackingRange(6)
                    .updateInterval(10)
                    .build("blood_tear"));

    /**
     * Synced every 200 ticks, once every ten seconds, and not saved with its chunk.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DriftingPillarEntity>> DRIFTING_PILLAR =
            ENTITY_TYPES.register("drifting_pillar", () -> EntityType.Builder
                    .<DriftingPillarEntity>of(DriftingPillarEntity::new, MobCategory.MISC)
                    .sized(1.2F, 1.2F)
                    .clientTrackingRange(10)
                    .updateInterval(200)
                    .fireImmune()
                    .noSave()
                    .build("drifting_pillar"));
}
