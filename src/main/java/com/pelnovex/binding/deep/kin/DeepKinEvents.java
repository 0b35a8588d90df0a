package com.pelnovex.binding.deep.kin;

import com.pelnovex.binding.entity.IchorGlobEntity;
import com.pelnovex.binding.registry.ModDimensions;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.VanillaGameEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Event hooks for the Deep's creatures: the Muffled effect, the Keener's hearing,
 * friendly fire and targeting among kin, and the wild spawn count.
 */
public class DeepKinEvents {

    /**
     * Muffled: while the effect runs, every game event caused by the affected living
     * entity is cancelled, so nothing that hunts by sound hears it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onSoundMade(VanillaGameEvent event) {
        // Only events caused by a living entity carrying the effect are cancelled. Events with no
        // cause pass.
        if (event.getCause() instanceof LivingEntity living
                && living.hasEffect(DeepKinEffects.MUFFLED)) {
            event.setCanceled(true);
        }
    }

    /**
     * Passes every game event on to the Keeners (see {@link KeenerEntity#soundDuringKeen});
     * runs at low priority so earlier handlers get to cancel first.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public void onSoundHeard(VanillaGameEvent event) {
        // Events on a client level are not passed on.
        if (event.getLevel() instanceof ServerLevel serverLevel) {
            KeenerEntity.soundDuringKeen(
                    serverLevel, event.getVanillaEvent(), event.getEventPosition(), event.getCause());
        }
    }

    /** Ichor globs shot by deep-kin do not damage anything of the Deep. */
    @SubscribeEvent
    public void onIchorHit(LivingIncomingDamageEvent event) {
        DamageSource source = event.getSource();
        // Here the shooter must be a DeepKinEntity, unlike DeepKinEntity.hurt, which accepts any
        // kin. The victim may be any kin, including a Mire Stalker or the Maw.
        if (source.getDirectEntity() instanceof IchorGlobEntity
                && source.getEntity() instanceof DeepKinEntity
                && DeepKinEntity.isDeepKin(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /** Nothing of the Deep takes a deep-kin as its target. */
    @SubscribeEvent
    public void onTarget(LivingChangeTargetEvent event) {
        // This only protects DeepKinEntity targets. Mire Stalkers and the Maw can still be
        // targeted by kin.
        if (event.getNewAboutToBeSetTarget() instanceof DeepKinEntity
                && DeepKinEntity.isDeepKin(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    // --- The Deep's wild spawn count ---

    /** Natural spawns in the Eldritch Deep per entity id since counting began; lock on the map itself. */
    static final Map<String, Integer> WILD_SPAWNS = new TreeMap<>();
    /**
     * This lives in memory only and is not saved with the world. Until a reset it stays 0.
     */
    static long countingSince;

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onFinalizeSpawn(FinalizeSpawnEvent event) {
        // LOWEST priority sees cancellations made by other handlers. Chunk-generation spawns are
        // not counted.
        if (event.isSpawnCancelled() || event.getSpawnType() != MobSpawnType.NATURAL) return;
        Level level = event.getEntity().level();
        if (level.dimension() != ModDimensions.ELDRITCH_DEEP) return;
        // This key is the full id with its namespace, unlike census, which shows the path only.
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(event.getEntity().getType()).toString();
        // The command reads and clears the map under this same lock.
        synchronized (WILD_SPAWNS) {
            WILD_SPAWNS.merge(id, 1, Integer::sum);
        }
    }

}
